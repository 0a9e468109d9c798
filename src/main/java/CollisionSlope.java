// ground rising evenly across the cell: from lowY at one end of [from, to] to highY at the other,
// toward dir (0 = +x, 1 = +z, 2 = -x, 3 = -z); it spans the whole cell across
public final class CollisionSlope extends CollisionShape {
   private float lowY;
   private float highY;
   private short dir;

   public CollisionSlope( float from, float to, float lowY, float highY, short dir ) {
      super( ( dir & 1 ) == 0 ? from : -2048.0F, ( dir & 1 ) == 0 ? to : 2048.0F,
             ( dir & 1 ) == 0 ? -2048.0F : from, ( dir & 1 ) == 0 ? 2048.0F : to );
      this.lowY = lowY;
      this.highY = highY;
      this.dir = dir;
   }

   // share 0..1 of the way up at cell coordinates
   private float share( float x, float z ) {
      switch ( dir ) {
         case 0: return ( x - minX ) / ( maxX - minX );
         case 1: return ( z - minZ ) / ( maxZ - minZ );
         case 2: return ( maxX - x ) / ( maxX - minX );
         default: return ( maxZ - z ) / ( maxZ - minZ );
      }
   }

   protected final float heightAt( float x, float z ) {
      if ( !inside( x, z, 0.0F ) ) return -Float.MAX_VALUE;
      return lowY + ( highY - lowY ) * share( x, z );
   }

   public final boolean canPlace( SoftBody s, int idx ) {
      float x = s.points[ idx + 4 ] - originX;
      float z = s.points[ idx + 6 ] - originZ;
      if ( !inside( x, z, 0.0F ) ) return false;

      // normal: up, leaning away from the rise
      float rise = highY - lowY;
      float run = ( dir & 1 ) == 0 ? maxX - minX : maxZ - minZ;
      float nx = 0.0F, nz = 0.0F;
      switch ( dir ) {
         case 0: nx = -rise; break;
         case 1: nz = -rise; break;
         case 2: nx = rise; break;
         default: nz = rise; break;
      }
      float len = (float) Math.sqrt( nx * nx + run * run + nz * nz );

      land( s, idx, lowY + rise * share( x, z ), nx / len, run / len, nz / len );
      return true;
   }
}
