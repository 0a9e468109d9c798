// integer 3d vector: a point in world units or a direction / plane normal scaled by 4096
public final class CameraOffset {
   public int x;
   public int y;
   public int z;

   public CameraOffset() {}

   public CameraOffset( int x, int y, int z ) {
      this.x = x;
      this.y = y;
      this.z = z;
   }

   public final void set( int x, int y, int z ) {
      this.x = x;
      this.y = y;
      this.z = z;
   }

   public final void set( CameraOffset o ) {
      x = o.x;
      y = o.y;
      z = o.z;
   }

   // multiply by a 4096-scaled factor
   public final void scale( int s ) {
      x = (int) ( ( (long) x * s ) >> 12 );
      y = (int) ( ( (long) y * s ) >> 12 );
      z = (int) ( ( (long) z * s ) >> 12 );
   }

   public final void add( CameraOffset o ) {
      x += o.x;
      y += o.y;
      z += o.z;
   }

   // dot product with a 4096-scaled direction
   public final int dot( CameraOffset n ) {
      return (int) ( ( (long) x * n.x + (long) y * n.y + (long) z * n.z ) >> 12 );
   }

   // this = a x b, both 4096-scaled, result 4096-scaled
   public final void cross( CameraOffset a, CameraOffset b ) {
      int cx = (int) ( ( (long) a.y * b.z - (long) a.z * b.y ) >> 12 );
      int cy = (int) ( ( (long) a.z * b.x - (long) a.x * b.z ) >> 12 );
      int cz = (int) ( ( (long) a.x * b.y - (long) a.y * b.x ) >> 12 );
      set( cx, cy, cz );
   }

   public final int length() {
      return FixedMath.sqrt( (long) x * x + (long) y * y + (long) z * z );
   }

   // scale to length 4096; returns false (and leaves the vector) if it has no length
   public final boolean normalize() {
      int len = length();
      if ( len == 0 ) return false;
      x = (int) ( ( (long) x << 12 ) / len );
      y = (int) ( ( (long) y << 12 ) / len );
      z = (int) ( ( (long) z << 12 ) / len );
      return true;
   }
}
