/*
 * Leaves a trail of trailLen sprites behind a scene node, using the SpriteBatch arrays as a ring
 * buffer with x, y and z per point; drift has the same layout. addPoint writes the owner's world
 * position into the next slot. Each fadeTrail call moves every point by its drift, where y drift
 * keeps its random start, and grows sizes by 4 while they are below maxSize.
 */
import java.util.Random;

public final class Wheel {
	private int[] drift;
	private int posOffset;
	
	private int particleSize;
	private int maxSize;
	
	public ModelNode sprite;
	
	private GraphNode owner;
	
	public Wheel( int trailLen, int particleScale, int maxSize, Effect eff, int u0, int v0, int u1, int v1, GraphNode parent ) {
	 owner = parent;
		
	 posOffset = 0;
	 drift = new int[ 3 * trailLen ];
	 
	 Random r = new Random();
	 for ( int i = 0; i < drift.length; i++ ) {
		 drift[ i ] = r.nextInt( 10 );
	 }
		
		particleSize = particleScale;
		maxSize = maxSize;
		
		sprite = ModelNode.createSpriteBatch( "doll", 128, u0, v0, u1, v1, particleScale, trailLen, (byte) 1 );
		sprite.renderOrder = 1;
		sprite.setTextures( eff );
	}

	public final void addPoint( int dx, int dz ) {
		SpriteBatch sp = (SpriteBatch) sprite;
		
		int[] positions = sp.getPositions();
		int[] sizes = sp.getScales();
		int[] colors = sp.getColors();
		
		positions[ posOffset ] = owner.getWorldX();
		positions[ posOffset + 1 ] = owner.getWorldY();
		positions[ posOffset + 2 ] = owner.getWorldZ();

		sizes[ posOffset / 3 ] = particleSize;

		drift[ posOffset ] = dx;
		drift[ posOffset + 2 ] = dz;
		
		// alpha fades out along the trail, starting at the newest point
		int index = posOffset / 3;
		for ( int shade = colors.length - 1; shade >= 0; shade-- ) {
			// Alpha is (shade * 256) / count in the top byte over white; with 4 points the newest
			// gets 192 and the following slots 128, 64 and 0, wrapping past the end.
			colors[ index ] = ( shade << 8 ) / colors.length << 24 | 0xFFFFFF;

			index = index + 1 < colors.length ? index + 1 : 0;
		}
		
		posOffset += 3;
		if ( posOffset >= positions.length ) posOffset = 0;
	}

	public final void fadeTrail() {
		SpriteBatch sp = (SpriteBatch) sprite;
		
		int[] positions = sp.getPositions();		
		int[] sizes = sp.getScales();

		for ( int i = 0; i < positions.length; i += 3 ) {
			// Halving before adding makes x and z drift decay: 8 adds 4, 2, 1, then 0. A negative
			// drift stops at -1 because the shift keeps the sign.
			drift[ i ] >>= 1;
			positions[ i ] = positions[ i ] + drift[ i ];
			
			positions[ i + 1 ] = positions[ i + 1 ] + drift[ i + 1 ];
			
			drift[ i + 2 ] >>= 1;
			positions[ i + 2 ] = positions[ i + 2 ] + drift[ i + 2 ];
		}
		
		for ( int i = 0; i < sizes.length; i++ ) {
			if ( sizes[ i ] < maxSize ) sizes[ i ] += 4;
		}
	}
}
