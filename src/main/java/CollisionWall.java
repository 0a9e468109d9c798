// a wall filling a rectangle of the cell, open toward one side:
// side 0 = +x, 1 = +z, 2 = -x, 3 = -z; a point inside goes back out through that face, however deep it got
public final class CollisionWall extends CollisionShape {
   private short side;

   public CollisionWall( float minX, float maxX, float minZ, float maxZ, short side ) {
      super( minX, maxX, minZ, maxZ );
      this.side = side;
   }

   public final boolean canPlace( SoftBody s, int idx ) {
      float r = s.points[ idx ];
      float x = s.points[ idx + 4 ] - originX;
      float z = s.points[ idx + 6 ] - originZ;

      switch ( side ) {
         case 0:
            if ( x < minX || x >= maxX + r || z < minZ || z > maxZ ) return false;
            push( s, idx, 1.0F, 0.0F, maxX + r - x );
            break;
         case 1:
            if ( z < minZ || z >= maxZ + r || x < minX || x > maxX ) return false;
            push( s, idx, 0.0F, 1.0F, maxZ + r - z );
            break;
         case 2:
            if ( x > maxX || x <= minX - r || z < minZ || z > maxZ ) return false;
            push( s, idx, -1.0F, 0.0F, x - ( minX - r ) );
            break;
         default:
            if ( z > maxZ || z <= minZ - r || x < minX || x > maxX ) return false;
            push( s, idx, 0.0F, -1.0F, z - ( minZ - r ) );
            break;
      }
      return false;
   }
}
