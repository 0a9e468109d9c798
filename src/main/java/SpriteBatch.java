/*
 * Draws count textured quads that share one M3G mesh, each with its own position, color and scale.
 * render builds the node-to-camera transform and queues the node under its render order.
 * drawOpaque draws only when blendMode is 0, and drawBlended draws only for the other modes. Each
 * sprite's position is taken into camera space and the quad is placed there with no rotation, then
 * scaled. Copies get their own position, color and scale arrays but share the mesh and appearance.
 */
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public final class SpriteBatch extends ModelNode
{
	//
	// cached member variables
	//
	private static Transform spriteTransform = new Transform();
	private static CameraOffset v = new CameraOffset();
	
	private		Appearance             appearance;
	/**
	 * Created by the first constructor and shared by all batches: back-face culling, flat shading,
	 * no perspective correction.
	 */
	private static PolygonMode            polygonMode;
	
	private	int				 	     count;
	private	Mesh					     mesh;
	/**
	 * positions holds x, y, z per sprite; colors holds one ARGB value per sprite.
	 */
	private	int[]						positions, colors;
	/**
	 * Null until getScales is called; entries hold full sizes and are halved when drawing.
	 */
	private int[]              scales;
	private float defaultScale;
	private byte	 blendMode;
	
	public SpriteBatch(String name, int texWidth, int u0, int v0, int u1, int v1, int radius, int count, byte type)
	{
		super(name);
		
		blendMode = type;
		
		appearance = new Appearance();
		
		CompositingMode mode = new CompositingMode();
		
		// Type 0 replaces with depth writes, 1 and 3 alpha-blend, 2 adds; all blended types keep
		// depth testing but stop depth writes.
		switch(type)
		{
		case 0 : { mode.setBlending(CompositingMode.REPLACE); mode.setDepthWriteEnable(true);  mode.setDepthTestEnable(true); } break;
		case 1 : { mode.setBlending(CompositingMode.ALPHA); mode.setDepthWriteEnable(false); mode.setDepthTestEnable(true); } break;
		case 2 : { mode.setBlending(CompositingMode.ALPHA_ADD); mode.setDepthWriteEnable(false); mode.setDepthTestEnable(true); } break;
		case 3 : { mode.setBlending(CompositingMode.ALPHA); mode.setDepthWriteEnable(false); mode.setDepthTestEnable(true); } break;
		}
		
		appearance.setCompositingMode(mode);
		
		if(polygonMode == null)
		{
			polygonMode = new PolygonMode();
			polygonMode.setCulling(PolygonMode.CULL_BACK);
			polygonMode.setShading(PolygonMode.SHADE_FLAT);
			polygonMode.setPerspectiveCorrectionEnable(false);
		}
		
		appearance.setPolygonMode(polygonMode);
		
		this.count = count;
		
		positions = new int[count * 3];
		colors	  = new int[count];
		
		for(int i = 0;i < colors.length;i++)
			colors[i] = 0xFFFFFFFF;
		
		VertexBuffer buffer = new VertexBuffer();
		
		VertexArray posArray = new VertexArray(4, 3, 1);
		VertexArray texArray = new VertexArray(4, 2, 1);
		
		// Quad corners at plus or minus 1 in X and Y, at z 0.
		posArray.set(0, 4, new byte[] { -1, 1, 0, 1, 1, 0, 1, -1, 0, -1, -1, 0 });
		texArray.set(0, 4, new byte[] { (byte)u0, (byte)v0, (byte)u1, (byte)v0, (byte)u1, (byte)v1,  (byte)u0,  (byte)v1 });
		
		buffer.setPositions(posArray, 1.0f, new float[] { 0.0f, 0.0f, 0.0f });
		// Texture scale 1/texWidth turns texel units into 0..1, for example texWidth 64 and u1 32
		// gives 0.5.
		buffer.setTexCoords(0, texArray, 1.0f / texWidth, new float[] { 0.0f, 0.0f });
		
		// Two three-vertex strips, (0,2,1) and (3,2,0), cover the quad.
		int[] strips  = new int[] { 0, 2, 1, 3, 2, 0 };
		int[] lengths = new int[] { 3, 3 };
		
		TriangleStripArray stripArray = new TriangleStripArray(strips, lengths);
		
		mesh = new Mesh(buffer, stripArray, appearance);
		
		// Half the radius, because the quad spans -1 to 1: radius 10 gives scale 5 and a quad 10
		// units wide.
		scale = (radius >> 1);
		defaultScale = (radius >> 1);
		scales = null;
	}

	/**
	 * Copies the per-sprite arrays; mesh and appearance are shared, so setTextures on a copy also
	 * changes the original.
	 */
	private SpriteBatch(SpriteBatch spriteBatch)
	{
		super(spriteBatch.name);
		
		count = spriteBatch.count;
		
		positions = new int[3 * count];
		colors	  = new int[count];
		
		System.arraycopy(spriteBatch.colors, 0, colors, 0, colors.length);
		System.arraycopy(spriteBatch.positions, 0, positions, 0, positions.length);
		
		this.mesh = spriteBatch.mesh;
		appearance = spriteBatch.appearance;
		blendMode = spriteBatch.blendMode;
		scale = spriteBatch.scale;
		
		defaultScale	   = spriteBatch.defaultScale;
		
		visible = spriteBatch.visible;
		renderOrder = spriteBatch.renderOrder;
		
		if(spriteBatch.scales != null)
		{
			scales = new int[count];
			
			System.arraycopy(spriteBatch.scales, 0, scales, 0, scales.length);
		}
	}
	
	public final RenderNode copyNode()
	{
		return new SpriteBatch(this);
	}
	
	public final void render(Camera camera, Game game)
	{
		if(!visible)
			return;
		 
		// Inverse camera transform times world transform maps node space into camera space.
		transform = camera.worldTransform.invert(transform);
		
		transform.apply(worldTransform);
		
		game.addToQueue(renderOrder, this);	
	}
	
	public final void drawOpaque()
	{
		if(blendMode == 0)
			for(int i = 0, j = 0;i < count;i++, j += 3)
			{
				v.set(positions[j], positions[j + 1], positions[j + 2]);
				v = transform.transform(v);
				
				spriteTransform.setIdentity();
				spriteTransform.postTranslate(v.x, v.y, v.z);
				
				if(scales != null)
					spriteTransform.postScale(scales[i] >> 1, scales[i] >> 1, scales[i] >> 1);
				else
					spriteTransform.postScale(defaultScale, defaultScale, defaultScale);
				
				// Set before each render because every sprite shares one vertex buffer.
				mesh.getVertexBuffer().setDefaultColor(colors[i]);
				
				RenderContext.renderer.render(mesh, spriteTransform);
			}
	}
	
	public final void drawBlended()
	{
		// Mirrors drawOpaque for the non-zero blend modes.
		if(blendMode != 0)
			for(int i = 0, j = 0;i < count;i++, j += 3)
			{
				v.set(positions[j], positions[j + 1], positions[j + 2]);
				v = transform.transform(v);
				
				spriteTransform.setIdentity();
				spriteTransform.postTranslate(v.x, v.y, v.z);
				
				if(scales != null)
					spriteTransform.postScale(scales[i] >> 1, scales[i] >> 1, scales[i] >> 1);
				else
					spriteTransform.postScale(defaultScale, defaultScale, defaultScale);
				
				mesh.getVertexBuffer().setDefaultColor(colors[i]);
				
				RenderContext.renderer.render(mesh, spriteTransform);
			}
	}

	public final void setTextures(Effect texture)
	{
		// Uses the first texture of the set; an Effect that is not a TextureSet raises a
		// ClassCastException.
		appearance.setTexture(0, new Texture2D(((TextureSet)texture).textures[0].getImage()));
	}
	
	/**
	 * Returns the live arrays, so callers move and tint sprites by writing into them.
	 */
	public final int[] getPositions() { return positions; }
	public final int[] getColors()    { return colors; }
	
	public final int[] getScales()
	{
		if(scales == null)
		{
			scales = new int[count];
			
			for(int i = 0;i < scales.length;i++)
				scales[i] = (int)defaultScale << 1;
		}
		
		return scales;
	}
}
