/**
 * Keeps six frustum planes in camera space and culls bounding spheres against them. The
 * constructor creates the near and far planes and calls setFov to fill the four side planes. When
 * the transform is dirty or forced, refresh rebuilds the world transform, the world planes and the
 * per-plane distances that isInFrustum reads, so culling reflects the transform as of the last
 * refresh. create builds a GameCamera.
 */
public abstract class Camera extends RenderNode {
	public int near;
	public int far;
	public CameraOffset[] planes = new CameraOffset[ 6 ];
	public CameraOffset[] worldPlanes = new CameraOffset[6];
	
	public int[] planeDistances;
	
	public int viewportWidth, viewportHeight;
	
	
	public Camera( int viewportWidth, int viewportHeight, int angle, int near, int far, String name ) {
		super( name );
		
		int plane = worldPlanes.length - 1;
		do {
			worldPlanes[plane] = new CameraOffset();
		} while ( --plane >= 0 );
		
		this.planeDistances = new int[ 6 ];
		
		planes[ 0 ] = new CameraOffset( 0, 0, -1 << 12 ); // near plane 
		planes[ 1 ] = new CameraOffset( 0, 0, 1 << 12 ); // far plane

		planes[2] = new CameraOffset();
		planes[3] = new CameraOffset();
		planes[4] = new CameraOffset();
		planes[5] = new CameraOffset();
		this.viewportWidth = viewportWidth;
		this.viewportHeight = viewportHeight;
		
		setFov( angle, near, far );
	}
	
	/**
	 * Static scratch vectors shared by every Camera; each refresh overwrites them, so they hold
	 * the values of whichever camera refreshed last.
	 */
	public static CameraOffset position = new CameraOffset();
	public static CameraOffset nearPoint = new CameraOffset();
	public static CameraOffset farPoint = new CameraOffset();
	private static CameraPose rotationPose = new CameraPose();

	public final void refresh( boolean force ) {
		if ( transformDirty || force ) {
			if ( parent != null ) { worldTransform = parent.worldTransform.multiply( localTransform, worldTransform ); }
			else { worldTransform.set( localTransform ); }
			worldPlanes = worldTransform.transform( planes, worldPlanes );			
			position = worldTransform.getPosition( position );
			nearPoint = worldTransform.getDirection( nearPoint );
			farPoint.set( nearPoint );
			nearPoint.scale( -near );
			farPoint.scale( -far );
			nearPoint.add( position );
			farPoint.add( position );
			// The near and far planes are anchored at the near and far points, and the four side
			// planes at the camera position; isInFrustum subtracts these offsets.
			planeDistances[ 0 ] = nearPoint.dot( worldPlanes[ 0 ] );
			planeDistances[ 1 ] = farPoint.dot( worldPlanes[ 1 ] );
			planeDistances[ 2 ] = position.dot( worldPlanes[ 2 ] );
			planeDistances[ 3 ] = position.dot( worldPlanes[ 3 ] );
			planeDistances[ 4 ] = position.dot( worldPlanes[ 4 ] );
			planeDistances[ 5 ] = position.dot( worldPlanes[ 5 ] );
			transformDirty = false;
			boundsDirty = false;

			// rotate the view to match the screen orientation
			switch ( GameData.layout ) {
			case 1:
				rotationPose.identity();
				rotationPose.rotate( 0, 0, 1024 );
				worldTransform.apply( rotationPose );
				break;

			case 2:
				rotationPose.identity();
				rotationPose.rotate( 0, 0, -1024 );
				worldTransform.apply( rotationPose );
				break;
			}
		}
	}
	
	public void setFov( int angle, int near, int far ) {
		this.near = near;
		this.far = far;
		
		// calculate frustum planes based on fov
		angle >>= 1;
		int cosa = FixedMath.cos( angle );
		int sina = FixedMath.sin( angle );
		planes[2].set( sina, 0, -cosa );
		planes[3].set( -sina, 0, -cosa );
		planes[4].set( 0, -sina, -cosa );
		planes[5].set( 0, sina, -cosa );
	}
	public final void setAngle( int angle ) { setFov( angle, near, far ); }
	public final boolean isInFrustum( Bounds boundings ) {
		int plane = 5;
		do {
			// A sphere is rejected as soon as its center lies more than its radius behind any
			// plane; spheres that touch or cross a plane are kept.
			if ( boundings.center.dot( worldPlanes[ plane ] ) - planeDistances[ plane ] < -boundings.radius ) return false;
		} while ( --plane >= 0 );

		return true;
	}
	
	public final void render( Camera camera, Game game ) {}
	
	public abstract void bindProjection();
	
	public static Camera create( int viewportWidth, int viewportHeight, int angle, int near, int far ) {
		return new GameCamera( viewportWidth, viewportHeight, angle, near, far );
	}
}
