// the line along the middle of the road, from the start to the finish (world coordinates):
// waypoints of the car controller, path of the fly-throughs
public final class TrackSpline {
   public int count;

   private float[] points;
   // distance along the line at each point
   private float[] distance;
   private float length;

   public TrackSpline() {
      clear();
   }

   public final void begin() {
      points = new float[ 3 * 16 ];
      distance = null;
      count = 0;
      length = 0.0F;
   }

   public final void addPoint( float x, float y, float z ) {
      if ( points == null ) begin();
      if ( 3 * count + 3 > points.length ) {
         float[] temp = new float[ points.length * 2 ];
         System.arraycopy( points, 0, temp, 0, 3 * count );
         points = temp;
      }
      points[ 3 * count ] = x;
      points[ 3 * count + 1 ] = y;
      points[ 3 * count + 2 ] = z;
      count++;
   }

   public final void finish() {
      if ( points == null ) begin();
      if ( count == 0 ) addPoint( 0.0F, 0.0F, 0.0F );

      float[] temp = new float[ 3 * count ];
      System.arraycopy( points, 0, temp, 0, 3 * count );
      points = temp;

      distance = new float[ count ];
      length = 0.0F;
      for ( int i = 1; i < count; i++ ) {
         float dx = points[ 3 * i ] - points[ 3 * i - 3 ];
         float dy = points[ 3 * i + 1 ] - points[ 3 * i - 2 ];
         float dz = points[ 3 * i + 2 ] - points[ 3 * i - 1 ];
         length += (float) Math.sqrt( dx * dx + dy * dy + dz * dz );
         distance[ i ] = length;
      }
   }

   public final void clear() {
      points = null;
      distance = null;
      count = 0;
      length = 0.0F;
   }

   // coordinate axis (0 x, 1 y, 2 z) of point i
   public final float point( int i, int axis ) {
      return points[ 3 * i + axis ];
   }

   // length of the line in world units
   public final float getLength() {
      return length;
   }

   // pose at share t (0 start .. 1 finish) of the length: on the line, +z along the way, +y up, +x to the left
   public final CameraPose sample( float t, CameraPose pose ) {
      if ( pose == null ) pose = new CameraPose();
      if ( distance == null ) finish();

      if ( t < 0.0F ) t = 0.0F;
      if ( t > 1.0F ) t = 1.0F;
      float at = t * length;

      // segment i .. i + 1 holding the distance
      int i = 0;
      while ( i < count - 2 && distance[ i + 1 ] < at ) i++;

      float x, y, z, dx, dy, dz;
      if ( count < 2 ) {
         x = points[ 0 ]; y = points[ 1 ]; z = points[ 2 ];
         dx = 0.0F; dy = 0.0F; dz = 1.0F;
      } else {
         float span = distance[ i + 1 ] - distance[ i ];
         float f = span > 0.0F ? ( at - distance[ i ] ) / span : 0.0F;
         if ( f < 0.0F ) f = 0.0F;
         if ( f > 1.0F ) f = 1.0F;

         dx = points[ 3 * i + 3 ] - points[ 3 * i ];
         dy = points[ 3 * i + 4 ] - points[ 3 * i + 1 ];
         dz = points[ 3 * i + 5 ] - points[ 3 * i + 2 ];
         x = points[ 3 * i ] + dx * f;
         y = points[ 3 * i + 1 ] + dy * f;
         z = points[ 3 * i + 2 ] + dz * f;

         // near a point the heading turns smoothly into the next segment's
         if ( f > 0.5F && i + 2 < count ) {
            float w = f - 0.5F;
            dx = dx * ( 1.0F - w ) / span + ( points[ 3 * i + 6 ] - points[ 3 * i + 3 ] ) * w / Math.max( distance[ i + 2 ] - distance[ i + 1 ], 0.001F );
            dy = dy * ( 1.0F - w ) / span + ( points[ 3 * i + 7 ] - points[ 3 * i + 4 ] ) * w / Math.max( distance[ i + 2 ] - distance[ i + 1 ], 0.001F );
            dz = dz * ( 1.0F - w ) / span + ( points[ 3 * i + 8 ] - points[ 3 * i + 5 ] ) * w / Math.max( distance[ i + 2 ] - distance[ i + 1 ], 0.001F );
         } else if ( f < 0.5F && i > 0 ) {
            float w = 0.5F - f;
            float before = Math.max( distance[ i ] - distance[ i - 1 ], 0.001F );
            dx = dx * ( 1.0F - w ) / Math.max( span, 0.001F ) + ( points[ 3 * i ] - points[ 3 * i - 3 ] ) * w / before;
            dy = dy * ( 1.0F - w ) / Math.max( span, 0.001F ) + ( points[ 3 * i + 1 ] - points[ 3 * i - 2 ] ) * w / before;
            dz = dz * ( 1.0F - w ) / Math.max( span, 0.001F ) + ( points[ 3 * i + 2 ] - points[ 3 * i - 1 ] ) * w / before;
         }
      }

      // forward, flattened: the pose stays upright
      float len = (float) Math.sqrt( dx * dx + dz * dz );
      if ( len < 0.0001F ) {
         dx = 0.0F;
         dz = 1.0F;
      } else {
         dx /= len;
         dz /= len;
      }

      // columns: left = up x forward = (dz, 0, -dx), up, forward
      int[] m = pose.m;
      m[ 0 ] = (int) ( dz * 4096.0F ); m[ 1 ] = 0;    m[ 2 ] = (int) ( dx * 4096.0F );  m[ 3 ] = (int) x;
      m[ 4 ] = 0;                      m[ 5 ] = 4096; m[ 6 ] = 0;                       m[ 7 ] = (int) y;
      m[ 8 ] = (int) ( -dx * 4096.0F ); m[ 9 ] = 0;   m[ 10 ] = (int) ( dz * 4096.0F ); m[ 11 ] = (int) z;
      return pose;
   }
}
