// a solid block (rock, pillar, house) over a rectangle of the cell: points leave it through the nearest side
public final class CollisionRect extends CollisionShape {

   public CollisionRect( float minX, float maxX, float minZ, float maxZ ) {
      super( minX, maxX, minZ, maxZ );
   }

   public final boolean canPlace( SoftBody s, int idx ) {
      float r = s.points[ idx ];
      float x = s.points[ idx + 4 ] - originX;
      float z = s.points[ idx + 6 ] - originZ;
      if ( !inside( x, z, r ) ) return false;

      // depth to each side, the smallest wins
      float toMinX = x - ( minX - r );
      float toMaxX = ( maxX + r ) - x;
      float toMinZ = z - ( minZ - r );
      float toMaxZ = ( maxZ + r ) - z;
      float best = Math.min( Math.min( toMinX, toMaxX ), Math.min( toMinZ, toMaxZ ) );

      if ( best == toMinX ) push( s, idx, -1.0F, 0.0F, toMinX );
      else if ( best == toMaxX ) push( s, idx, 1.0F, 0.0F, toMaxX );
      else if ( best == toMinZ ) push( s, idx, 0.0F, -1.0F, toMinZ );
      else push( s, idx, 0.0F, 1.0F, toMaxZ );
      return false;
   }
}
