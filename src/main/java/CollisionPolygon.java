// ground on a triangle (x, y, z of three corners, cell coordinates); the rectangle bounds it
public final class CollisionPolygon extends CollisionShape {
   private float x0, z0, x1, z1, x2, z2;
   // plane: y = a + b * x + c * z
   private float a, b, c;
   private float nx, ny, nz;
   private float area;

   public CollisionPolygon( float minX, float maxX, float minZ, float maxZ,
                            float x0, float y0, float z0, float x1, float y1, float z1, float x2, float y2, float z2 ) {
      super( minX, maxX, minZ, maxZ );
      this.x0 = x0; this.z0 = z0;
      this.x1 = x1; this.z1 = z1;
      this.x2 = x2; this.z2 = z2;

      // normal = (v1 - v0) x (v2 - v0), turned upward
      float ux = x1 - x0, uy = y1 - y0, uz = z1 - z0;
      float vx = x2 - x0, vy = y2 - y0, vz = z2 - z0;
      nx = uy * vz - uz * vy;
      ny = uz * vx - ux * vz;
      nz = ux * vy - uy * vx;
      if ( ny < 0.0F ) {
         nx = -nx; ny = -ny; nz = -nz;
      }
      float len = (float) Math.sqrt( nx * nx + ny * ny + nz * nz );
      area = ux * vz - uz * vx;
      if ( len < 0.0001F || ny < 0.0001F ) {
         // upright or degenerate: no ground
         nx = 0.0F; ny = 1.0F; nz = 0.0F;
         area = 0.0F;
      } else {
         nx /= len; ny /= len; nz /= len;
      }
      b = -nx / ny;
      c = -nz / ny;
      a = y0 - b * x0 - c * z0;
   }

   private boolean over( float x, float z ) {
      if ( area == 0.0F || !inside( x, z, 0.0F ) ) return false;
      // barycentric weights of the x,z projection
      float w1 = ( ( x - x0 ) * ( z2 - z0 ) - ( z - z0 ) * ( x2 - x0 ) ) / area;
      float w2 = ( ( z - z0 ) * ( x1 - x0 ) - ( x - x0 ) * ( z1 - z0 ) ) / area;
      return w1 >= -0.001F && w2 >= -0.001F && w1 + w2 <= 1.001F;
   }

   protected final float heightAt( float x, float z ) {
      return over( x, z ) ? a + b * x + c * z : -Float.MAX_VALUE;
   }

   public final boolean canPlace( SoftBody s, int idx ) {
      float x = s.points[ idx + 4 ] - originX;
      float z = s.points[ idx + 6 ] - originZ;
      if ( !over( x, z ) ) return false;

      land( s, idx, a + b * x + c * z, nx, ny, nz );
      return true;
   }
}
