// fixed-point 3x4 transform, row-major [ r00 r01 r02 tx | r10 r11 r12 ty | r20 r21 r22 tz ]
// rotation/scale entries: 4096 = 1.0, translation in world units, angles 4096 per turn
public final class CameraPose {
   /**
    * Rows start at 0, 4 and 8, and entries 3, 7 and 11 are the position; the array is public, so
    * callers may write it directly, and every method reads it afresh.
    */
   public int[] m = new int[ 12 ];

   public CameraPose() {
      identity();
   }

   public final void identity() {
      for ( int i = 0; i < 12; i++ ) m[ i ] = 0;
      // 4096 on the diagonal is 1.0: unit axes with the position at 0, 0, 0.
      m[ 0 ] = m[ 5 ] = m[ 10 ] = 4096;
   }

   public final void set( CameraPose p ) {
      // Copies all twelve entries, so later changes to p do not show here.
      System.arraycopy( p.m, 0, m, 0, 12 );
   }

   public final void setMatrix( int r00, int r01, int r02, int tx, int r10, int r11, int r12, int ty, int r20, int r21, int r22, int tz ) {
      m[ 0 ] = r00; m[ 1 ] = r01; m[ 2 ] = r02; m[ 3 ] = tx;
      m[ 4 ] = r10; m[ 5 ] = r11; m[ 6 ] = r12; m[ 7 ] = ty;
      m[ 8 ] = r20; m[ 9 ] = r21; m[ 10 ] = r22; m[ 11 ] = tz;
   }

   public final void setPosition( int x, int y, int z ) {
      m[ 3 ] = x;
      m[ 7 ] = y;
      m[ 11 ] = z;
   }

   // moves in the parent's axes
   public final void translate( int x, int y, int z ) {
      m[ 3 ] += x;
      m[ 7 ] += y;
      m[ 11 ] += z;
   }

   // local rotation: this = this * Ry * Rx * Rz
   public final void rotate( int ax, int ay, int az ) {
      // Each nonzero angle post-multiplies in the order y, x, z; a zero angle skips its multiply
      // and the rounding it would add. For example, ay = 1024 is a quarter turn: cos gives 0, sin
      // gives 4096.
      if ( ay != 0 ) {
         int c = FixedMath.cos( ay ), s = FixedMath.sin( ay );
         post( c, 0, s, 0, 4096, 0, -s, 0, c );
      }
      if ( ax != 0 ) {
         int c = FixedMath.cos( ax ), s = FixedMath.sin( ax );
         post( 4096, 0, 0, 0, c, -s, 0, s, c );
      }
      if ( az != 0 ) {
         int c = FixedMath.cos( az ), s = FixedMath.sin( az );
         post( c, -s, 0, s, c, 0, 0, 0, 4096 );
      }
   }

   // local scale of the axes (4096 = 1.0)
   public final void scale( int sx, int sy, int sz ) {
      // 4096 keeps an axis, 8192 doubles it, and 2048 halves it; the position is not scaled.
      post( sx, 0, 0, 0, sy, 0, 0, 0, sz );
   }

   // local shear: x' = x + xy*y, y' = y + yz*z, z' = z + zx*x (factors 4096 = 1.0)
   public final void shear( int xy, int yz, int zx ) {
      post( 4096, xy, 0, 0, 4096, yz, zx, 0, 4096 );
   }

   // rotation part = rotation part * b (4096-scaled 3x3, row-major); the translation stays
   private void post( int b00, int b01, int b02, int b10, int b11, int b12, int b20, int b21, int b22 ) {
      // Rows 0, 4 and 8 are read into longs before they are written, so a row's new values never
      // feed its own products, and a product of two 4096-scaled ints fits in a long; >> 12 returns
      // to 4096 scale. For example, a0 = 4096 and b00 = 2048 give 2048.
      for ( int r = 0; r < 12; r += 4 ) {
         long a0 = m[ r ], a1 = m[ r + 1 ], a2 = m[ r + 2 ];
         m[ r ] = (int) ( ( a0 * b00 + a1 * b10 + a2 * b20 ) >> 12 );
         m[ r + 1 ] = (int) ( ( a0 * b01 + a1 * b11 + a2 * b21 ) >> 12 );
         m[ r + 2 ] = (int) ( ( a0 * b02 + a1 * b12 + a2 * b22 ) >> 12 );
      }
   }

   // columns 0, 1, 2 = the given 4096-scaled axes; the translation stays
   public final void setAxes( CameraOffset x, CameraOffset y, CameraOffset z ) {
      // The axes are copied as given, with no normalising.
      m[ 0 ] = x.x; m[ 1 ] = y.x; m[ 2 ] = z.x;
      m[ 4 ] = x.y; m[ 5 ] = y.y; m[ 6 ] = z.y;
      m[ 8 ] = x.z; m[ 9 ] = y.z; m[ 10 ] = z.z;
   }

   // dest = this * b
   public final CameraPose multiply( CameraPose b, CameraPose dest ) {
      // dest may be this or b: all of b is copied into locals first, and each row of this is read
      // before it is written, which lets apply() work in place.
      if ( dest == null ) dest = new CameraPose();
      int[] a = m, c = b.m, o = dest.m;
      long c00 = c[ 0 ], c01 = c[ 1 ], c02 = c[ 2 ], c03 = c[ 3 ];
      long c10 = c[ 4 ], c11 = c[ 5 ], c12 = c[ 6 ], c13 = c[ 7 ];
      long c20 = c[ 8 ], c21 = c[ 9 ], c22 = c[ 10 ], c23 = c[ 11 ];
      for ( int r = 0; r < 12; r += 4 ) {
         long a0 = a[ r ], a1 = a[ r + 1 ], a2 = a[ r + 2 ], a3 = a[ r + 3 ];
         o[ r ] = (int) ( ( a0 * c00 + a1 * c10 + a2 * c20 ) >> 12 );
         o[ r + 1 ] = (int) ( ( a0 * c01 + a1 * c11 + a2 * c21 ) >> 12 );
         o[ r + 2 ] = (int) ( ( a0 * c02 + a1 * c12 + a2 * c22 ) >> 12 );
         // The new position is this rotation applied to b's position, plus this position.
         o[ r + 3 ] = (int) ( ( ( a0 * c03 + a1 * c13 + a2 * c23 ) >> 12 ) + a3 );
      }
      return dest;
   }

   // this = this * b
   public final void apply( CameraPose b ) {
      multiply( b, this );
   }

   // dest = inverse of this
   public final CameraPose invert( CameraPose dest ) {
      // Every entry is read into locals before dest is written, so dest may be this.
      if ( dest == null ) dest = new CameraPose();
      long a = m[ 0 ], b = m[ 1 ], c = m[ 2 ];
      long d = m[ 4 ], e = m[ 5 ], f = m[ 6 ];
      long g = m[ 8 ], h = m[ 9 ], i = m[ 10 ];
      long tx = m[ 3 ], ty = m[ 7 ], tz = m[ 11 ];

      // adjugate (scaled 4096^2) and determinant (scaled 4096^3)
      long c00 = e * i - f * h, c01 = c * h - b * i, c02 = b * f - c * e;
      long c10 = f * g - d * i, c11 = a * i - c * g, c12 = c * d - a * f;
      long c20 = d * h - e * g, c21 = b * g - a * h, c22 = a * e - b * d;
      long det = ( a * c00 + b * c10 + c * c20 ) >> 12; // scaled 4096^2

      int[] o = dest.m;
      if ( det == 0 ) { // degenerate: fall back to the transpose
         o[ 0 ] = (int) a; o[ 1 ] = (int) d; o[ 2 ] = (int) g;
         o[ 4 ] = (int) b; o[ 5 ] = (int) e; o[ 6 ] = (int) h;
         o[ 8 ] = (int) c; o[ 9 ] = (int) f; o[ 10 ] = (int) i;
      } else {
         // (c00 << 12) / det is 4096^2 * 4096 / 4096^2, which is 4096-scaled again, with division
         // rounding toward zero. For the identity: c00 = 4096 * 4096 = 16777216 and det =
         // 16777216, so o[0] = 4096.
         o[ 0 ] = (int) ( ( c00 << 12 ) / det ); o[ 1 ] = (int) ( ( c01 << 12 ) / det ); o[ 2 ] = (int) ( ( c02 << 12 ) / det );
         o[ 4 ] = (int) ( ( c10 << 12 ) / det ); o[ 5 ] = (int) ( ( c11 << 12 ) / det ); o[ 6 ] = (int) ( ( c12 << 12 ) / det );
         o[ 8 ] = (int) ( ( c20 << 12 ) / det ); o[ 9 ] = (int) ( ( c21 << 12 ) / det ); o[ 10 ] = (int) ( ( c22 << 12 ) / det );
      }
      // The inverse position is minus the new rotation times the old position; this uses the
      // entries just written, so the transpose fallback gets a matching position too.
      o[ 3 ] = (int) -( ( o[ 0 ] * tx + o[ 1 ] * ty + o[ 2 ] * tz ) >> 12 );
      o[ 7 ] = (int) -( ( o[ 4 ] * tx + o[ 5 ] * ty + o[ 6 ] * tz ) >> 12 );
      o[ 11 ] = (int) -( ( o[ 8 ] * tx + o[ 9 ] * ty + o[ 10 ] * tz ) >> 12 );
      return dest;
   }

   // p = this * p (rotation and translation), in place
   public final CameraOffset transform( CameraOffset p ) {
      // x, y and z are copied before p is written, so each output uses the original coordinates.
      long x = p.x, y = p.y, z = p.z;
      p.x = (int) ( ( ( m[ 0 ] * x + m[ 1 ] * y + m[ 2 ] * z ) >> 12 ) + m[ 3 ] );
      p.y = (int) ( ( ( m[ 4 ] * x + m[ 5 ] * y + m[ 6 ] * z ) >> 12 ) + m[ 7 ] );
      p.z = (int) ( ( ( m[ 8 ] * x + m[ 9 ] * y + m[ 10 ] * z ) >> 12 ) + m[ 11 ] );
      return p;
   }

   // dst[i] = rotation of src[i] (directions and plane normals: no translation)
   public final CameraOffset[] transform( CameraOffset[] src, CameraOffset[] dst ) {
      // A null dst is allocated, and null elements are created while existing ones are reused; dst
      // may be src itself, since each point is copied before it is set.
      if ( dst == null ) dst = new CameraOffset[ src.length ];
      for ( int n = 0; n < src.length; n++ ) {
         long x = src[ n ].x, y = src[ n ].y, z = src[ n ].z;
         if ( dst[ n ] == null ) dst[ n ] = new CameraOffset();
         dst[ n ].set( (int) ( ( m[ 0 ] * x + m[ 1 ] * y + m[ 2 ] * z ) >> 12 ),
                       (int) ( ( m[ 4 ] * x + m[ 5 ] * y + m[ 6 ] * z ) >> 12 ),
                       (int) ( ( m[ 8 ] * x + m[ 9 ] * y + m[ 10 ] * z ) >> 12 ) );
      }
      return dst;
   }

   public final CameraOffset getPosition() {
      // Returns a new object on every call; the overload below can reuse one.
      return new CameraOffset( m[ 3 ], m[ 7 ], m[ 11 ] );
   }

   public final CameraOffset getPosition( CameraOffset o ) {
      if ( o == null ) o = new CameraOffset();
      o.set( m[ 3 ], m[ 7 ], m[ 11 ] );
      return o;
   }

   // the local z axis (4096-scaled); a camera looks along its negative
   public final CameraOffset getDirection( CameraOffset o ) {
      if ( o == null ) o = new CameraOffset();
      o.set( m[ 2 ], m[ 6 ], m[ 10 ] );
      return o;
   }

   public final int getX() { return m[ 3 ]; }

   public final int getY() { return m[ 7 ]; }

   public final int getZ() { return m[ 11 ]; }

   public final int getDirectionX() { return m[ 2 ]; }

   public final int getDirectionY() { return m[ 6 ]; }

   public final int getDirectionZ() { return m[ 10 ]; }

   // row-major 4x4 float matrix (rotation 1.0 = 4096), e.g. for an m3g Transform
   public final void fillMatrix( float[] out ) {
      // Rotation entries are divided by 4096, while the position is copied unscaled; the bottom
      // row is 0, 0, 0, 1.
      for ( int r = 0; r < 3; r++ ) {
         out[ r * 4 ] = m[ r * 4 ] / 4096.0f;
         out[ r * 4 + 1 ] = m[ r * 4 + 1 ] / 4096.0f;
         out[ r * 4 + 2 ] = m[ r * 4 + 2 ] / 4096.0f;
         out[ r * 4 + 3 ] = m[ r * 4 + 3 ];
      }
      out[ 12 ] = out[ 13 ] = out[ 14 ] = 0.0f;
      out[ 15 ] = 1.0f;
   }
}
