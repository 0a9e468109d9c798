// distance link between two points of a SoftBody, or two such links solved together
// (a link and its mirror image: solving them at once keeps a symmetric body from turning by itself)
public final class BodyConstraint {
   private float[] points;
   private int[] ends;
   private float[] restLength;
   private float stiffness;
   private float[] move = new float[ 6 ];

   // pointA, pointB: point numbers (10 floats each); stiffness 0..1 = share of the error removed per step
   public BodyConstraint( float[] points, int pointA, int pointB, float stiffness ) {
      this( points, pointA, pointB, -1, -1, stiffness );
   }

   // a second link pointC - pointD (pointC < 0: none) solved at the same time as pointA - pointB
   public BodyConstraint( float[] points, int pointA, int pointB, int pointC, int pointD, float stiffness ) {
      this.points = points;
      this.stiffness = stiffness;
      if ( pointC < 0 ) {
         // The ends are float offsets (point number * 10), not point numbers.
         ends = new int[] { pointA * 10, pointB * 10 };
      } else {
         ends = new int[] { pointA * 10, pointB * 10, pointC * 10, pointD * 10 };
      }
      restLength = new float[ ends.length / 2 ];
      reset();
   }

   // takes the rest lengths from the rest positions (floats 1..3)
   public final void reset() {
      for ( int i = 0; i < restLength.length; i++ ) {
         int a = ends[ 2 * i ], b = ends[ 2 * i + 1 ];
         float dx = points[ b + 1 ] - points[ a + 1 ];
         float dy = points[ b + 2 ] - points[ a + 2 ];
         float dz = points[ b + 3 ] - points[ a + 3 ];
         restLength[ i ] = (float) Math.sqrt( dx * dx + dy * dy + dz * dz );
      }
   }

   // moves the current positions (floats 4..6) of the points toward the rest lengths
   public final void solve() {
      for ( int i = 0; i < restLength.length; i++ ) {
         int a = ends[ 2 * i ], b = ends[ 2 * i + 1 ];
         float dx = points[ b + 4 ] - points[ a + 4 ];
         float dy = points[ b + 5 ] - points[ a + 5 ];
         float dz = points[ b + 6 ] - points[ a + 6 ];
         float length = (float) Math.sqrt( dx * dx + dy * dy + dz * dz );
         // Each end takes half the error, scaled by stiffness. For example, length 12, rest 10 and
         // stiffness 1 give share 1/12, so on a dx of 12 each end moves 1 and the gap closes by 2.
         // Below 0.0001 there is no direction, so nothing moves.
         float share = length < 0.0001F ? 0.0F : ( length - restLength[ i ] ) / length * 0.5F * stiffness;
         move[ 3 * i ] = dx * share;
         move[ 3 * i + 1 ] = dy * share;
         move[ 3 * i + 2 ] = dz * share;
      }
      // All moves are computed before any is applied, so both mirrored links see the same
      // positions.
      for ( int i = 0; i < restLength.length; i++ ) {
         int a = ends[ 2 * i ], b = ends[ 2 * i + 1 ];
         points[ a + 4 ] += move[ 3 * i ];
         points[ a + 5 ] += move[ 3 * i + 1 ];
         points[ a + 6 ] += move[ 3 * i + 2 ];
         points[ b + 4 ] -= move[ 3 * i ];
         points[ b + 5 ] -= move[ 3 * i + 1 ];
         points[ b + 6 ] -= move[ 3 * i + 2 ];
      }
   }
}
