// the car body: a box of eight points held by distance links
// points 0..3 are the wheels (0 rear left, 1 rear right, 2 front right, 3 front left), 4..7 the roof corners above them
// body axes: +z forward, +y up, +x left; the body origin is on the ground under the middle of the wheels
public final class PhysicsTuning extends Collider {
   // share of a wheel's sideways speed that is kept per step on the ground (set per surface by GameData.applyHandling)
   public static float sideSlip = 0.1F;

   private static final int POINTS = 8;
   // sideways speed (units per step) above which a wheel slides
   private static final float SLIDE_SPEED = 32.0F;
   // speed share lost per step by a roof point dragged over the ground
   private static final float SCRAPE = 0.3F;
   // steps a body may lie on its side or roof before it is put back on its wheels
   private static final int UPRIGHT_DELAY = 30;

   private float[] template = new float[ POINTS * 3 ];
   private float wheelRadius;
   private float rolling;
   private float airDrag;

   // front wheel positions before the engine moved them (taken in getPose, used once in update)
   private float[] driveBase = new float[ 6 ];
   private boolean driveBaseValid;
   private int overturned;

   // body axes and ground point, refreshed by axes()
   private float fx, fy, fz;
   private float lx, ly, lz;
   private float ux, uy, uz;
   private float px, py, pz;

   // x: half the track width, y: roof height above the wheel centres, z: half the wheel base,
   // cornerStiffness: links of the floor and of the roof, suspension: links between wheels and roof,
   // wheels: wheel radius, drag: rolling drag, damping: air drag
   public PhysicsTuning( float x, float y, float z, float cornerStiffness, float suspension, float wheels, float drag, float damping ) {
      wheelRadius = wheels;
      rolling = drag;
      airDrag = damping;

      // Wheel centres stand one wheel radius up, so the body origin (y 0) is on the ground.
      setTemplate( 0, x, wheels, -z );
      setTemplate( 1, -x, wheels, -z );
      setTemplate( 2, -x, wheels, z );
      setTemplate( 3, x, wheels, z );
      // Roof corners sit inward, at 0.8 of the track width and 0.6 of the wheel base.
      setTemplate( 4, x * 0.8F, wheels + y, -z * 0.6F );
      setTemplate( 5, -x * 0.8F, wheels + y, -z * 0.6F );
      setTemplate( 6, -x * 0.8F, wheels + y, z * 0.6F );
      setTemplate( 7, x * 0.8F, wheels + y, z * 0.6F );

      // 10 floats per point: 0 radius; 1..3 set from the template here and by applyPose. update()
      // reads 4..6 as the position and 7..9 as the previous one, so speed is their difference.
      float[] points = new float[ POINTS * 10 ];
      for ( int i = 0; i < POINTS; i++ ) {
         // float 0 of a point is its radius
         points[ i * 10 ] = i < 4 ? wheels : wheels * 0.5F;
         points[ i * 10 + 1 ] = template[ i * 3 ];
         points[ i * 10 + 2 ] = template[ i * 3 + 1 ];
         points[ i * 10 + 3 ] = template[ i * 3 + 2 ];
      }

      // every pair of points is linked: floor and roof keep their shape, the uprights spring.
      // a link and its mirror image (left and right swapped: point i ^ 1) are solved together,
      // and the links are gone through once forward and once backward
      BodyConstraint[] group = new BodyConstraint[ POINTS * ( POINTS - 1 ) / 2 ];
      // Of the 28 pairs, the 4 that are their own mirror (0-1, 2-3, 4-5, 6-7) stay single and the
      // other 24 make 12 couples, so n ends at 16.
      int n = 0;
      for ( int a = 0; a < POINTS; a++ ) {
         for ( int b = a + 1; b < POINTS; b++ ) {
            int c = Math.min( a ^ 1, b ^ 1 ), d = Math.max( a ^ 1, b ^ 1 );
            // A pair whose mirror comes earlier is skipped; it is already in that couple.
            if ( c < a || ( c == a && d < b ) ) continue;
            // Wheel-wheel and roof-roof pairs take cornerStiffness; wheel-roof pairs take
            // suspension.
            float stiffness = ( a < 4 ) == ( b < 4 ) ? cornerStiffness : suspension;
            if ( c == a && d == b ) {
               group[ n++ ] = new BodyConstraint( points, a, b, stiffness );
            } else {
               group[ n++ ] = new BodyConstraint( points, a, b, c, d, stiffness );
            }
         }
      }
      BodyConstraint[] links = new BodyConstraint[ 2 * n ];
      for ( int i = 0; i < n; i++ ) {
         links[ i ] = group[ i ];
         // links is group followed by group reversed: 32 entries, with links[0] and links[31] both
         // group[0].
         links[ 2 * n - 1 - i ] = group[ i ];
      }

      body = new SoftBody( points, cornerStiffness, damping, links );
      body.resetPoints();

      // hull for car against car: the four wheels, outline in x,z
      float[] outline = new float[ 8 ];
      for ( int i = 0; i < 4; i++ ) {
         outline[ i * 2 ] = template[ i * 3 ];
         outline[ i * 2 + 1 ] = template[ i * 3 + 2 ];
      }
      // Outline corners go round in the order 0,1,2,3, which the side normals in updateBoundary
      // rely on.
      boundary = new MeshData( body, new float[ 8 ], outline, new int[] { 0, 1, 2, 3 } );
      updateBoundary();
   }

   private void setTemplate( int i, float x, float y, float z ) {
      template[ i * 3 ] = x;
      template[ i * 3 + 1 ] = y;
      template[ i * 3 + 2 ] = z;
   }

   public final void addTo( PhysicsWorld world ) {
      world.addBody( body );
      world.addCollider( this );
   }

   // places the body: every point at pose * template, at rest
   public final void applyPose( CameraPose pose ) {
      int[] m = pose.m;
      float[] p = body.points;
      for ( int i = 0; i < POINTS; i++ ) {
         float x = template[ i * 3 ], y = template[ i * 3 + 1 ], z = template[ i * 3 + 2 ];
         // Rotation entries are scaled by 4096 and the translation is not: m[0] = 4096 keeps x as
         // it is.
         p[ i * 10 + 1 ] = ( m[ 0 ] * x + m[ 1 ] * y + m[ 2 ] * z ) / 4096.0F + m[ 3 ];
         p[ i * 10 + 2 ] = ( m[ 4 ] * x + m[ 5 ] * y + m[ 6 ] * z ) / 4096.0F + m[ 7 ];
         p[ i * 10 + 3 ] = ( m[ 8 ] * x + m[ 9 ] * y + m[ 10 ] * z ) / 4096.0F + m[ 11 ];
      }
      body.resetPoints();
      // A placed body is no engine push: update must not compare against positions from before the
      // move.
      driveBaseValid = false;
      updateBoundary();
   }

   // the pose of the chassis as the wheels carry it
   public final CameraPose getPose( CameraPose pose ) {
      if ( pose == null ) pose = new CameraPose();
      axes();
      int[] m = pose.m;
      // Columns are left, up and forward times 4096, truncated; body +x is left, so the pose maps
      // body axes to world axes.
      m[ 0 ] = (int) ( lx * 4096.0F ); m[ 1 ] = (int) ( ux * 4096.0F ); m[ 2 ] = (int) ( fx * 4096.0F ); m[ 3 ] = (int) px;
      m[ 4 ] = (int) ( ly * 4096.0F ); m[ 5 ] = (int) ( uy * 4096.0F ); m[ 6 ] = (int) ( fy * 4096.0F ); m[ 7 ] = (int) py;
      m[ 8 ] = (int) ( lz * 4096.0F ); m[ 9 ] = (int) ( uz * 4096.0F ); m[ 10 ] = (int) ( fz * 4096.0F ); m[ 11 ] = (int) pz;

      // the engine pushes the front wheels next: remember where they were
      float[] p = body.points;
      // Front wheels 2 and 3 start at floats 20 and 30: their positions are 24..26 and 34..36.
      driveBase[ 0 ] = p[ 24 ]; driveBase[ 1 ] = p[ 25 ]; driveBase[ 2 ] = p[ 26 ];
      driveBase[ 3 ] = p[ 34 ]; driveBase[ 4 ] = p[ 35 ]; driveBase[ 5 ] = p[ 36 ];
      // Only a getPose before update arms the heading step; without it the front wheels use the
      // body's forward axis.
      driveBaseValid = true;
      return pose;
   }

   // the chassis pose as floats for the replay and the link: rows are the left, up and forward axes with y and z negated,
   // then the ground point with y and z negated (read back as setMatrix(m0*4096, m3*4096, m6*4096, m9, -m1*4096, ...))
   public final float[] transform( float[] m ) {
      axes();
      m[ 0 ] = lx; m[ 1 ] = -ly; m[ 2 ] = -lz;
      m[ 3 ] = ux; m[ 4 ] = -uy; m[ 5 ] = -uz;
      m[ 6 ] = fx; m[ 7 ] = -fy; m[ 8 ] = -fz;
      m[ 9 ] = px; m[ 10 ] = -py; m[ 11 ] = -pz;
      return m;
   }

   // the ground point of the body
   public final CameraOffset getGroundPoint() {
      axes();
      return new CameraOffset( (int) px, (int) py, (int) pz );
   }

   // body axes from the current wheel positions
   private void axes() {
      float[] p = body.points;
      // The centre of the four wheel centres.
      float cx = ( p[ 4 ] + p[ 14 ] + p[ 24 ] + p[ 34 ] ) * 0.25F;
      float cy = ( p[ 5 ] + p[ 15 ] + p[ 25 ] + p[ 35 ] ) * 0.25F;
      float cz = ( p[ 6 ] + p[ 16 ] + p[ 26 ] + p[ 36 ] ) * 0.25F;

      // forward: front wheels minus rear wheels; left: left wheels minus right wheels
      fx = p[ 24 ] + p[ 34 ] - p[ 4 ] - p[ 14 ];
      fy = p[ 25 ] + p[ 35 ] - p[ 5 ] - p[ 15 ];
      fz = p[ 26 ] + p[ 36 ] - p[ 6 ] - p[ 16 ];
      // left stays unnormalised here; it only feeds the cross product and is rebuilt below.
      lx = p[ 4 ] + p[ 34 ] - p[ 14 ] - p[ 24 ];
      ly = p[ 5 ] + p[ 35 ] - p[ 15 ] - p[ 25 ];
      lz = p[ 6 ] + p[ 36 ] - p[ 16 ] - p[ 26 ];

      float len = (float) Math.sqrt( fx * fx + fy * fy + fz * fz );
      // A degenerate body (front and rear wheels at one spot) falls back to +z forward.
      if ( len < 0.0001F ) {
         fx = 0.0F; fy = 0.0F; fz = 1.0F;
      } else {
         fx /= len; fy /= len; fz /= len;
      }

      // up = forward x left, then left = up x forward
      ux = fy * lz - fz * ly;
      uy = fz * lx - fx * lz;
      uz = fx * ly - fy * lx;
      len = (float) Math.sqrt( ux * ux + uy * uy + uz * uz );
      if ( len < 0.0001F ) {
         ux = 0.0F; uy = 1.0F; uz = 0.0F;
      } else {
         ux /= len; uy /= len; uz /= len;
      }
      lx = uy * fz - uz * fy;
      ly = uz * fx - ux * fz;
      lz = ux * fy - uy * fx;

      // One wheel radius below the wheel centres: a level car with wheels at y = r gives py = 0.
      px = cx - ux * wheelRadius;
      py = cy - uy * wheelRadius;
      pz = cz - uz * wheelRadius;
   }

   // once per world step, after the points moved and before the track holds them:
   // wheels on the ground keep only part of their sideways speed and lose some speed rolling
   public final void update() {
      axes();
      float[] p = body.points;
      boolean sliding = false;

      // the front wheels point where the engine pushed them this step: the push is made of the left side
      // (p3 - p0, ahead) and the rear axle (p1 - p0, to the right); the same mix of forward and right is their heading
      float hx = fx, hy = fy, hz = fz;
      if ( driveBaseValid ) {
         // Mean move of the two front wheels since getPose; floats 27..29 and 37..39 are their
         // previous positions.
         float dx = ( p[ 27 ] - driveBase[ 0 ] + p[ 37 ] - driveBase[ 3 ] ) * 0.5F;
         float dy = ( p[ 28 ] - driveBase[ 1 ] + p[ 38 ] - driveBase[ 4 ] ) * 0.5F;
         float dz = ( p[ 29 ] - driveBase[ 2 ] + p[ 39 ] - driveBase[ 5 ] ) * 0.5F;
         // the push = a * (p3 - p0) + b * (p1 - p0); on a straight body that is a * length * forward + b * width * right
         float ax = p[ 34 ] - p[ 4 ], ay = p[ 35 ] - p[ 5 ], az = p[ 36 ] - p[ 6 ];
         float bx = p[ 14 ] - p[ 4 ], by = p[ 15 ] - p[ 5 ], bz = p[ 16 ] - p[ 6 ];
         float aa = ax * ax + ay * ay + az * az, bb = bx * bx + by * by + bz * bz, ab = ax * bx + ay * by + az * bz;
         float da = dx * ax + dy * ay + dz * az, db = dx * bx + dy * by + dz * bz;
         // Least squares for a and b from the 2x2 normal equations; ahead = a * |A| and right = b
         // * |B|.
         float det = aa * bb - ab * ab;
         float ahead = 0.0F, right = 0.0F;
         // A folded-flat body (det near 0) keeps the heading at forward.
         if ( det > 0.0001F ) {
            ahead = ( da * bb - db * ab ) / det * (float) Math.sqrt( aa );
            right = ( db * aa - da * ab ) / det * (float) Math.sqrt( bb );
         }
         // Pushed backwards the wheels still face forward: the sign goes, the steering angle
         // stays.
         if ( ahead < 0.0F ) {
            ahead = -ahead;
            right = -right;
         }
         float len = (float) Math.sqrt( ahead * ahead + right * right );
         if ( len > 0.001F ) {
            hx = ( fx * ahead - lx * right ) / len;
            hy = ( fy * ahead - ly * right ) / len;
            hz = ( fz * ahead - lz * right ) / len;

            // the push goes where the wheels point: take out the part across them that a bent body gave it.
            // It moves the front of the body (wheels and roof points above them) and not just the wheels, or the
            // car would rear up and lose its sideSlip. (The engine moved each wheel by the push twice: once as a step,
            // once as speed.)
            float sx = uy * hz - uz * hy, sy = uz * hx - ux * hz, sz = ux * hy - uy * hx;
            float across = dx * sx + dy * sy + dz * sz;
            float halfX = ( dx - across * sx ) * 0.5F, halfY = ( dy - across * sy ) * 0.5F, halfZ = ( dz - across * sz ) * 0.5F;
            // o = 20 and 30 are wheels 2 and 3; o + 40 is roof point 6 or 7 above each.
            for ( int o = 20; o <= 30; o += 10 ) {
               // Net speed change of the wheel is minus (d - half); the roof point above gains
               // half.
               p[ o + 4 ] -= 2.0F * ( dx - halfX );
               p[ o + 5 ] -= 2.0F * ( dy - halfY );
               p[ o + 6 ] -= 2.0F * ( dz - halfZ );
               p[ o + 7 ] -= dx - halfX;
               p[ o + 8 ] -= dy - halfY;
               p[ o + 9 ] -= dz - halfZ;
               p[ o + 44 ] += 2.0F * halfX;
               p[ o + 45 ] += 2.0F * halfY;
               p[ o + 46 ] += 2.0F * halfZ;
               p[ o + 47 ] += halfX;
               p[ o + 48 ] += halfY;
               p[ o + 49 ] += halfZ;
            }
         }
         driveBaseValid = false;
      }

      // a wheel on the ground keeps only part of its sideways speed and loses some rolling; the roof point above it
      // goes with it, so that the body slides instead of rolling over
      for ( int i = 0; i < 4; i++ ) {
         if ( !body.grounded[ i ] ) continue;

         int o = i * 10;
         // Rear wheels roll along the body's forward axis, front wheels along the heading.
         float ax = fx, ay = fy, az = fz;
         if ( i >= 2 ) {
            ax = hx; ay = hy; az = hz;
         }
         float sx = uy * az - uz * ay;
         float sy = uz * ax - ux * az;
         float sz = ux * ay - uy * ax;

         float vx = p[ o + 4 ] - p[ o + 7 ];
         float vy = p[ o + 5 ] - p[ o + 8 ];
         float vz = p[ o + 6 ] - p[ o + 9 ];
         // e.g. rolling 0.5 takes 20% of the speed along the wheel per step.
         float along = ( vx * ax + vy * ay + vz * az ) * rolling * 0.4F;
         float side = vx * sx + vy * sy + vz * sz;
         // The slide test uses the side speed before sideSlip scales it.
         if ( side > SLIDE_SPEED || side < -SLIDE_SPEED ) sliding = true;
         // Removing (1 - sideSlip) of the side speed keeps sideSlip of it: 0.1 of 20 units leaves
         // 2.
         side *= 1.0F - sideSlip;

         // less speed = the previous position moves up
         float cx = sx * side + ax * along, cy = sy * side + ay * along, cz = sz * side + az * along;
         p[ o + 7 ] += cx; p[ o + 8 ] += cy; p[ o + 9 ] += cz;
         // The roof point above (point i + 4, 40 floats on) gets the same change.
         p[ o + 47 ] += cx; p[ o + 48 ] += cy; p[ o + 49 ] += cz;
      }

      // e.g. damping 2 keeps 0.98 of every point's speed per step.
      float keep = 1.0F - airDrag * 0.01F;
      for ( int i = 0; i < POINTS; i++ ) {
         int o = i * 10;
         float vx = p[ o + 4 ] - p[ o + 7 ];
         float vy = p[ o + 5 ] - p[ o + 8 ];
         float vz = p[ o + 6 ] - p[ o + 9 ];
         // the roof dragged over the ground
         float k = i >= 4 && body.grounded[ i ] ? keep * ( 1.0F - SCRAPE ) : keep;
         p[ o + 7 ] = p[ o + 4 ] - vx * k;
         p[ o + 8 ] = p[ o + 5 ] - vy * k;
         p[ o + 9 ] = p[ o + 6 ] - vz * k;

         // the track sets the contacts of this step afresh
         body.grounded[ i ] = false;
      }

      // on its side or roof for a while: back on the wheels where it lies, facing the same way
      if ( uy < 0.3F ) {
         // uy < 0.3 means tilted more than about 72 degrees; the reset comes on the 31st such step
         // in a row.
         if ( ++overturned > UPRIGHT_DELAY ) {
            overturned = 0;
            float low = Float.MAX_VALUE;
            // The lowest bottom of any point: its y minus its radius.
            for ( int i = 0; i < POINTS; i++ ) low = Math.min( low, p[ i * 10 + 5 ] - p[ i * 10 ] );
            float headX = fx, headZ = fz;
            float len = (float) Math.sqrt( headX * headX + headZ * headZ );
            if ( len < 0.001F ) {
               headX = 0.0F; headZ = 1.0F; len = 1.0F;
            }
            CameraPose pose = new CameraPose();
            int[] m = pose.m;
            // Yaw only: forward (m2, m10) follows the heading along the ground, and left (m0, m8)
            // is square to it.
            m[ 0 ] = (int) ( headZ / len * 4096.0F ); m[ 2 ] = (int) ( headX / len * 4096.0F );
            m[ 8 ] = -m[ 2 ]; m[ 10 ] = m[ 0 ];
            // 50 units above the lowest point; applyPose leaves the body at rest.
            pose.setPosition( (int) px, (int) low + 50, (int) pz );
            applyPose( pose );
         }
      } else {
         overturned = 0;
      }

      // Only ever set here, never cleared.
      if ( sliding ) body.sliding = true;

      updateBoundary();

      // The next collider in the chain updates after this one.
      if ( next != null ) next.update();
   }

   // world outline of the wheels (x,z per corner) and the outward normal of each side
   private void updateBoundary() {
      float[] p = body.points;
      float[] w = boundary.transformedPositions;
      for ( int i = 0; i < 4; i++ ) {
         w[ i * 2 ] = p[ i * 10 + 4 ];
         w[ i * 2 + 1 ] = p[ i * 10 + 6 ];
      }
      float cx = ( w[ 0 ] + w[ 2 ] + w[ 4 ] + w[ 6 ] ) * 0.25F;
      float cz = ( w[ 1 ] + w[ 3 ] + w[ 5 ] + w[ 7 ] ) * 0.25F;
      float[] n = boundary.sideNormals;
      for ( int i = 0; i < 4; i++ ) {
         // j is the next corner, wrapping 3 to 0.
         int j = ( i + 1 ) & 3;
         // Edge normal (dz, -dx); the check below turns it away from the centre.
         float nx = w[ j * 2 + 1 ] - w[ i * 2 + 1 ];
         float nz = w[ i * 2 ] - w[ j * 2 ];
         float len = (float) Math.sqrt( nx * nx + nz * nz );
         // Coincident corners: avoids dividing by 0.
         if ( len < 0.0001F ) len = 1.0F;
         nx /= len;
         nz /= len;
         if ( ( w[ i * 2 ] - cx ) * nx + ( w[ i * 2 + 1 ] - cz ) * nz < 0.0F ) {
            nx = -nx;
            nz = -nz;
         }
         n[ i * 2 ] = nx;
         n[ i * 2 + 1 ] = nz;
      }
   }

   // car against car: points of this body inside the other car's outline leave it through the nearest side
   public final void applyConstraint( MeshData other ) {
      float[] w = other.transformedPositions;
      float[] n = other.sideNormals;
      float[] p = body.points;
      // Height of the other car's wheel 0; points more than 400 above or below it are not tested.
      float otherY = other.body.points[ 5 ];

      for ( int i = 0; i < POINTS; i++ ) {
         int o = i * 10;
         if ( Math.abs( p[ o + 5 ] - otherY ) > 400.0F ) continue;

         float best = -Float.MAX_VALUE;
         int side = -1;
         for ( int e = 0; e < 4; e++ ) {
            // Distance past side e less the point's radius; any d >= 0 means the point is outside
            // the convex outline.
            float d = ( p[ o + 4 ] - w[ e * 2 ] ) * n[ e * 2 ] + ( p[ o + 6 ] - w[ e * 2 + 1 ] ) * n[ e * 2 + 1 ] - p[ o ];
            if ( d >= 0.0F ) {
               side = -1;
               break;
            }
            // The largest d is the shallowest way out.
            if ( d > best ) {
               best = d;
               side = e;
            }
         }
         if ( side < 0 ) continue;

         float nx = n[ side * 2 ], nz = n[ side * 2 + 1 ];
         p[ o + 4 ] -= nx * best;
         p[ o + 6 ] -= nz * best;
         // no speed into the other car
         float vn = ( p[ o + 4 ] - p[ o + 7 ] ) * nx + ( p[ o + 6 ] - p[ o + 9 ] ) * nz;
         // Only speed into the other car (vn < 0) is removed, in x and z; y is untouched.
         if ( vn < 0.0F ) {
            p[ o + 7 ] += nx * vn;
            p[ o + 9 ] += nz * vn;
         }
      }
   }
}
