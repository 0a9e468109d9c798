// flat ground at a fixed height over a rectangle of the cell
public final class CollisionBounds extends CollisionShape {
   private float height;

   public CollisionBounds( float minX, float maxX, float minZ, float maxZ, float height ) {
      super( minX, maxX, minZ, maxZ );
      this.height = height;
   }

   /**
    * Outside the rectangle the height is -Float.MAX_VALUE, lower than any real ground height.
    */
   protected final float heightAt( float x, float z ) {
      return inside( x, z, 0.0F ) ? height : -Float.MAX_VALUE;
   }

   public final boolean canPlace( SoftBody s, int idx ) {
      // Entries idx+4 and idx+6 hold the point's x and z; subtracting the origin gives cell
      // coordinates, tested with no margin.
      if ( !inside( s.points[ idx + 4 ] - originX, s.points[ idx + 6 ] - originZ, 0.0F ) ) return false;

      // The ground is flat, so the point lands at the fixed height with a straight-up normal (0,
      // 1, 0).
      land( s, idx, height, 0.0F, 1.0F, 0.0F );
      return true;
   }
}
