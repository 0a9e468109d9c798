// a round wall around (centreX, centreZ), only inside a rectangle of the cell (the bend of a curve):
// keepInside = points stay within the radius (outer wall), else they stay out of it (inner wall)
public final class CollisionCylinder extends CollisionShape {
   private float radius;
   private float centreX;
   private float centreZ;
   private boolean keepInside;

   public CollisionCylinder( float minX, float maxX, float minZ, float maxZ, float radius, float centreX, float centreZ, boolean keepInside ) {
      super( minX, maxX, minZ, maxZ );
      this.radius = radius;
      this.centreX = centreX;
      this.centreZ = centreZ;
      this.keepInside = keepInside;
   }

   public final boolean canPlace( SoftBody s, int idx ) {
      float r = s.points[ idx ];
      float x = s.points[ idx + 4 ] - originX;
      float z = s.points[ idx + 6 ] - originZ;
      if ( !inside( x, z, 0.0F ) ) return false;

      float dx = x - centreX;
      float dz = z - centreZ;
      float d = (float) Math.sqrt( dx * dx + dz * dz );
      if ( d < 0.001F ) {
         dx = 1.0F;
         dz = 0.0F;
      } else {
         dx /= d;
         dz /= d;
      }

      if ( keepInside ) {
         if ( d > radius - r ) push( s, idx, -dx, -dz, d - ( radius - r ) );
      } else {
         if ( d < radius + r ) push( s, idx, dx, dz, radius + r - d );
      }
      return false;
   }
}
