import java.util.Random;

public final class Wheel {
	private int[] drift;
	private int posOffset;
	
	private int particleSize;
	private int maxSize;
	
	public ModelNode sprite;
	
	private GraphNode owner;
	
	public Wheel( int trailLen, int particleScale, int maxSize, Effect eff, int dist, int align, int parWide, int parHigh, GraphNode parent ) {
	 owner = parent;
		
	 posOffset = 0;
	 drift = new int[ 3 * trailLen ];
	 
	 Random r = new Random();
	 for ( int direc_it = 0; direc_it < drift.length; direc_it++ ) {
		 drift[ direc_it ] = r.nextInt( 10 );
	 }
		
		particleSize = particleScale;
		maxSize = maxSize;
		
		sprite = ModelNode.createSpriteBatch( "doll", 128, dist, align, parWide, parHigh, particleScale, trailLen, (byte) 1 );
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
		int fade_it = posOffset / 3;
		for ( int skin_it = colors.length - 1; skin_it >= 0; skin_it-- ) {
			colors[ fade_it ] = ( skin_it << 8 ) / colors.length << 24 | 0xFFFFFF;

			fade_it = fade_it + 1 < colors.length ? fade_it + 1 : 0;
		}
		
		posOffset += 3;
		if ( posOffset >= positions.length ) posOffset = 0;
	}

	public final void fadeTrail() {
		SpriteBatch sp = (SpriteBatch) sprite;
		
		int[] positions = sp.getPositions();		
		int[] sizes = sp.getScales();

		for ( int pos_it = 0; pos_it < positions.length; pos_it += 3 ) {
			drift[ pos_it ] >>= 1;
			positions[ pos_it ] = positions[ pos_it ] + drift[ pos_it ];
			
			positions[ pos_it + 1 ] = positions[ pos_it + 1 ] + drift[ pos_it + 1 ];
			
			drift[ pos_it + 2 ] >>= 1;
			positions[ pos_it + 2 ] = positions[ pos_it + 2 ] + drift[ pos_it + 2 ];
		}
		
		for ( int pos_it = 0; pos_it < sizes.length; pos_it++ ) {
			if ( sizes[ pos_it ] < maxSize ) sizes[ pos_it ] += 4;
		}
	}
}
