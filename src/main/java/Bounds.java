// bounding sphere in world units
public final class Bounds {
   public CameraOffset center = new CameraOffset();
   public int radius;

   public Bounds() {}

   public final void set( int x, int y, int z, int r ) {
      center.set( x, y, z );
      radius = r;
   }

   // grow to the smallest sphere holding this sphere and b
   public final void merge( Bounds b ) {
      double dx = b.center.x - center.x;
      double dy = b.center.y - center.y;
      double dz = b.center.z - center.z;
      double d = Math.sqrt( dx * dx + dy * dy + dz * dz );

      if ( d + b.radius <= radius ) return; // b is inside
      if ( d + radius <= b.radius ) { // this is inside b
         set( b.center.x, b.center.y, b.center.z, b.radius );
         return;
      }

      double r = ( d + radius + b.radius ) * 0.5;
      double f = ( r - radius ) / d;
      center.set( center.x + (int) ( dx * f ), center.y + (int) ( dy * f ), center.z + (int) ( dz * f ) );
      radius = (int) Math.ceil( r ) + 1; // +1 covers the rounding of the centre
   }
}
