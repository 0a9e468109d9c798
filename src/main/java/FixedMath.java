// fixed-point trigonometry: angles are 4096 per turn, results are scaled by 4096
public final class FixedMath {
   /**
    * One quarter wave, indices 0 to 1024 inclusive, so the peak 4096 at a quarter turn is itself
    * an entry.
    */
   private static final int[] quarter = new int[ 1025 ];

   static {
      for ( int i = 0; i <= 1024; i++ ) {
         quarter[ i ] = (int) Math.floor( Math.sin( i * Math.PI / 2048.0 ) * 4096.0 + 0.5 );
      }
   }

   private FixedMath() {}

   public static final int sin( int angle ) {
      // Masking wraps any int, negatives included: -1 becomes 4095.
      angle &= 4095;
      if ( angle < 1024 ) return quarter[ angle ];
      if ( angle < 2048 ) return quarter[ 2048 - angle ];
      if ( angle < 3072 ) return -quarter[ angle - 2048 ];
      return -quarter[ 4096 - angle ];
   }

   public static final int cos( int angle ) {
      return sin( angle + 1024 );
   }

   // integer square root (floor)
   public static final int sqrt( long value ) {
      if ( value <= 0 ) return 0;
      // Math.sqrt through a double may be off by one for large values; the two loops move r to the
      // exact floor root.
      long r = (long) Math.sqrt( value );
      while ( r * r > value ) r--;
      while ( ( r + 1 ) * ( r + 1 ) <= value ) r++;
      return (int) r;
   }
}
