// a piece of a track cell's collision set, in cell coordinates (cell centre = 0,0; the cell spans -2048..2048)
// LevelMesh moves it to the cell's centre before use, since one set serves every cell mapped to it.
// canPlace keeps one point of a SoftBody out of the shape (float 0 of the point is its radius).
// Walls never end the search; a floor returns true for a point above or on it, so in a set the walls come first.
public abstract class CollisionShape implements TrackListener {
   // share of the speed along a wall lost when a point scrapes it
   protected static final float WALL_FRICTION = 0.1F;
   // a point this close above the ground still touches it (the give of a tyre)
   protected static final float CONTACT = 8.0F;

   protected float originX;
   protected float originZ;
   protected float minX;
   protected float maxX;
   protected float minZ;
   protected float maxZ;

   protected CollisionShape( float minX, float maxX, float minZ, float maxZ ) {
      // The corners may be given in either order.
      this.minX = Math.min( minX, maxX );
      this.maxX = Math.max( minX, maxX );
      this.minZ = Math.min( minZ, maxZ );
      this.maxZ = Math.max( minZ, maxZ );
   }

   // places the shape at a cell centre (world x, z)
   public void moveTo( int x, int z ) {
      originX = x;
      originZ = z;
   }

   // floor height at world x, z if this shape is ground there and not above maxY, else Integer.MIN_VALUE
   public int floorHeight( int x, int z, int maxY ) {
      float h = heightAt( x - originX, z - originZ );
      // The first test catches shapes that are no ground here; the second catches ground above the
      // caller's cap.
      if ( h == -Float.MAX_VALUE || h > maxY ) return Integer.MIN_VALUE;
      return (int) h;
   }

   // ground height at cell coordinates, -Float.MAX_VALUE where this shape is no ground
   protected float heightAt( float x, float z ) {
      return -Float.MAX_VALUE;
   }

   protected final boolean inside( float x, float z, float margin ) {
      return x >= minX - margin && x <= maxX + margin && z >= minZ - margin && z <= maxZ + margin;
   }

   // lifts point idx onto a surface of height h with the unit normal (nx, ny, nz): no speed into it, a ground contact.
   // The lift itself gives no speed.
   protected static void land( SoftBody s, int idx, float h, float nx, float ny, float nz ) {
      float[] p = s.points;
      // Penetration below the surface: p[idx] is the point's radius and p[idx + 5] its height. For
      // example, h = 100, radius 10 and height 105 give depth 5, so the point is lifted to 110.
      float depth = h + p[ idx ] - p[ idx + 5 ];
      // A point more than CONTACT above the surface is not touching it; one within CONTACT still
      // counts as grounded.
      if ( depth < -CONTACT ) return;

      // Speed is current position (idx + 4..6) minus previous position (idx + 7..9). vn < 0 means
      // the point moves into the surface.
      float vn = ( p[ idx + 4 ] - p[ idx + 7 ] ) * nx + ( p[ idx + 5 ] - p[ idx + 8 ] ) * ny + ( p[ idx + 6 ] - p[ idx + 9 ] ) * nz;
      if ( depth > 0.0F ) {
         // Current and previous positions are lifted together, so their difference, and with it
         // the speed, stays the same.
         p[ idx + 5 ] += depth;
         p[ idx + 8 ] += depth;
      }
      if ( vn < 0.0F ) {
         // Moving the previous position by n * vn takes exactly the inward part out of the speed.
         p[ idx + 7 ] += nx * vn;
         p[ idx + 8 ] += ny * vn;
         p[ idx + 9 ] += nz * vn;
      }
      // Ten floats per point, so idx / 10 is the point's number.
      s.grounded[ idx / 10 ] = true;
   }

   // pushes point idx by depth along the horizontal unit normal (nx, nz): no speed into the wall, some lost along it.
   // The push itself gives no speed.
   protected static void push( SoftBody s, int idx, float nx, float nz, float depth ) {
      float[] p = s.points;
      float vx = p[ idx + 4 ] - p[ idx + 7 ];
      float vz = p[ idx + 6 ] - p[ idx + 9 ];
      float vn = vx * nx + vz * nz;
      if ( vn < 0.0F ) {
         vx -= nx * vn;
         vz -= nz * vn;
      }
      vx *= 1.0F - WALL_FRICTION;
      vz *= 1.0F - WALL_FRICTION;

      p[ idx + 4 ] += nx * depth;
      p[ idx + 6 ] += nz * depth;
      // The previous position is rebuilt from the pushed one, so the push adds no speed and only
      // the damped, non-inward speed remains.
      p[ idx + 7 ] = p[ idx + 4 ] - vx;
      p[ idx + 9 ] = p[ idx + 6 ] - vz;
   }
}
