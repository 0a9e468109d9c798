// the track's cell grid: cell (gx, gz) has its centre at (4096 * gx, 4096 * gz) and spans 2048 around it;
// each cell has a model (or none) and a collision set (shared between the cells mapped to it)
public final class LevelMesh {
   private static final TrackListener[] NONE = new TrackListener[ 0 ];

   private GraphNode[] cells;
   private CollisionShape[][] sets;
   private int[] setOfCell;
   private int width;
   private int depth;
   private int viewRange;

   // cell walk of query / nextConstraints
   private int fromX, toX, toZ;
   private int cellX, cellZ;

   // collisionMap: set index per cell (null = no collisions); viewRange: cells drawn around the camera
   public LevelMesh( GraphNode[] cells, int[] collisionMap, CollisionShape[][] sets, int width, int depth, int viewRange ) {
      this.cells = cells;
      this.width = width;
      this.depth = depth;
      // At least the camera's own cell and its neighbours are drawn.
      this.viewRange = Math.max( 1, viewRange );

      // own copies without the empty places a broken line of the level file leaves
      int count = sets == null ? 0 : sets.length;
      this.sets = new CollisionShape[ count ][];
      for ( int i = 0; i < count; i++ ) {
         int n = 0;
         if ( sets[ i ] != null ) {
            for ( int j = 0; j < sets[ i ].length; j++ ) {
               if ( sets[ i ][ j ] != null ) n++;
            }
         }
         this.sets[ i ] = new CollisionShape[ n ];
         n = 0;
         if ( sets[ i ] != null ) {
            for ( int j = 0; j < sets[ i ].length; j++ ) {
               if ( sets[ i ][ j ] != null ) this.sets[ i ][ n++ ] = sets[ i ][ j ];
            }
         }
      }

      setOfCell = new int[ width * depth ];
      for ( int i = 0; i < setOfCell.length; i++ ) {
         // Cells beyond the map given have index -1, meaning no collisions.
         setOfCell[ i ] = collisionMap != null && i < collisionMap.length ? collisionMap[ i ] : -1;
      }

      fromX = toX = cellX = 0;
      // toZ = -1 makes the walk complete before the first query.
      toZ = -1;
      cellZ = 0;
   }

   private static int cellOf( int v ) {
      // Rounds to the nearest cell centre. The arithmetic shift floors negatives: 2047 gives 0,
      // 2048 gives 1, -2049 gives -1.
      return ( v + 2048 ) >> 12;
   }

   // the collision set of a cell, placed at the cell's centre
   private CollisionShape[] setAt( int gx, int gz ) {
      int i = setOfCell[ gx + gz * width ];
      // An index outside the sets means no collisions for that cell.
      if ( i < 0 || i >= sets.length ) return null;

      CollisionShape[] set = sets[ i ];
      // The shapes are shared, so this re-places them for this cell. A set returned earlier for
      // another cell of the same index now sits here.
      for ( int j = 0; j < set.length; j++ ) {
         set[ j ].moveTo( gx << 12, gz << 12 );
      }
      return set;
   }

   // ground height at world x, z (the highest ground there, 0 off the map or where there is none)
   public final int heightAt( int x, int z ) {
      int gx = cellOf( x ), gz = cellOf( z );
      if ( gx < 0 || gz < 0 || gx >= width || gz >= depth ) return 0;

      CollisionShape[] set = setAt( gx, gz );
      if ( set == null ) return 0;

      int best = Integer.MIN_VALUE;
      for ( int j = 0; j < set.length; j++ ) {
         // Integer.MAX_VALUE puts no cap on the height.
         int h = set[ j ].floorHeight( x, z, Integer.MAX_VALUE );
         if ( h > best ) best = h;
      }
      return best == Integer.MIN_VALUE ? 0 : best;
   }

   // draws the cells within viewRange of the camera
   public final void render( Camera camera, Game game ) {
      if ( camera == null || cells == null ) return;

      int gx = cellOf( camera.getWorldX() ), gz = cellOf( camera.getWorldZ() );
      // Clamped to the grid, so a camera off the map draws only the edge cells in range.
      int x0 = Math.max( 0, gx - viewRange ), x1 = Math.min( width - 1, gx + viewRange );
      int z0 = Math.max( 0, gz - viewRange ), z1 = Math.min( depth - 1, gz + viewRange );

      for ( int z = z0; z <= z1; z++ ) {
         for ( int x = x0; x <= x1; x++ ) {
            GraphNode cell = cells[ x + z * width ];
            if ( cell != null ) {
               // The cell is refreshed before it is culled and queued.
               cell.refresh( false );
               cell.render( camera, game );
            }
         }
      }
   }

   // starts a walk over the cells touching the square of half size r around world x, z
   public final void query( int x, int z, int r ) {
      fromX = Math.max( 0, cellOf( x - r ) );
      toX = Math.min( width - 1, cellOf( x + r ) );
      cellZ = Math.max( 0, cellOf( z - r ) );
      toZ = Math.min( depth - 1, cellOf( z + r ) );
      cellX = fromX;
      // An empty column range must end the walk too. An empty row range already does, since cellZ
      // > toZ.
      if ( fromX > toX ) toZ = -1;
   }

   public final boolean isComplete() {
      return cellZ > toZ;
   }

   // the collision set of the next cell of the walk (empty for a cell without one)
   public final TrackListener[] nextConstraints() {
      if ( isComplete() ) return NONE;

      // Taken before advancing. Callers must finish with this set before the next call, which may
      // move the same shapes to another cell.
      CollisionShape[] set = setAt( cellX, cellZ );

      // The walk goes row by row: x runs fastest, then z.
      if ( ++cellX > toX ) {
         cellX = fromX;
         cellZ++;
      }
      return set == null ? NONE : set;
   }
}
