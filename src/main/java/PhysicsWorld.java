/**
 * Advances a list of soft bodies by one time step using position Verlet, then applies collision
 * and track constraints. step moves every awake body's points under a fixed force and calls update
 * on the head collider. It then pairs colliders whose bodies are awake and within 1000 units on X
 * and Z. Next it runs the fixed TrackListener array and the shapes the spatial index returns near
 * each awake body. Last it solves each awake body's links. Bodies and colliders are singly linked
 * lists, and new entries go at the head.
 */
public final class PhysicsWorld
{
	//
	// cached member variables
	//
	private SoftBody softBodies		= null;
	/**
	 * forceX is left at 0, so by default only Y carries a force.
	 */
	private float forceX, forceY = -2.0f, forceZ = 0.0f;
	private TrackListener[] constraints = null;
	private Collider colliders;
	
	//
	// mutable member variables
	//
	public LevelMesh spatialIndex = null;
	
	public final void resetBodies()
	{
		SoftBody s = softBodies;
		
		while(s != null)
		{
			s.resetPoints();
			
			s = s.next;
		}
	}
	
	public final void step(long deltaTime)
	{
		// Scales the force by the squared step, for example deltaTime 20 gives 400 * 0.0005 = 0.2,
		// so fY becomes -0.4.
		final float timeSq = (float)deltaTime * deltaTime * 0.0005f;
		
		final float fX = forceX * timeSq, fY = forceY * timeSq, fZ = forceZ * timeSq;
		
		SoftBody s = softBodies;
		
		while(s != null)
		{
			if(!s.awake)
			{
				s = s.next;
				continue;
			}
			
			float tempX, tempY, tempZ;
			
			int idx = 0;
			
			// each point takes 10 floats: current position at 4..6, previous position at 7..9
			for(int i = 0;i < s.pointCount;i++)
			{
				// remember the previous position and store the current one in its place
				tempX = s.points[idx + 7];
				tempY = s.points[idx + 8];
				tempZ = s.points[idx + 9];
				
				s.points[idx + 7] = s.points[idx + 4];
				s.points[idx + 8] = s.points[idx + 5];
				s.points[idx + 9] = s.points[idx + 6];
				
				// integrate position
				s.points[idx + 4] += s.points[idx + 4] - tempX + fX;
				s.points[idx + 5] += s.points[idx + 5] - tempY + fY;
				s.points[idx + 6] += s.points[idx + 6] - tempZ + fZ;
				
				idx += 10;
			}
			
			// Cleared for each awake body before any constraint in this step can run.
			s.sliding = false;
			
			s = s.next;
		}
		
		colliders.update();
		
		Collider c, o;
		
		// build collision constraints
		for(c = colliders;c != null && c.next != null;c = c.next)
		{
			for(o = c.next;o != null;o = o.next)
			{
				if(c.body.awake && o.body.awake
				   && Math.abs(c.body.points[4] - o.body.points[4]) < 1000.0f
				   && Math.abs(c.body.points[6] - o.body.points[6]) < 1000.0f)
					c.applyConstraint(o.boundary);
			}
		}
		
		if(constraints != null)
		{
			s = softBodies;
			
			while(s != null)
			{
				if(s.awake && s.enabled)
				{
					int idx = 0;
					
					for(int i = 0;i < s.pointCount;i++)
					{
						// The first constraint whose canPlace returns true ends the search for
						// this point; idx is the point's base offset.
						for(int j = 0;j < constraints.length;j++)
							if(constraints[j].canPlace(s, idx))
								break;
						
						idx += 10;
					}
				}
				
				s = s.next;
			}
		}
		
		if(spatialIndex != null)
		{
			s = softBodies;
			
			while(s != null)
			{
				if(!s.awake)
				{
					s = s.next;
					continue;
				}
				
				// Queries around the body's first point, with X and Z truncated to int.
				spatialIndex.query((int)s.points[4],
				                   (int)s.points[6],
				                   500);
				
				// Drains every batch of shapes the query yields and applies each batch to all
				// points.
				while(!spatialIndex.isComplete())
				{
					TrackListener[] shapes = spatialIndex.nextConstraints();
					
					int idx = 0;
					
					for(int i = 0;i < s.pointCount;i++)
					{
						for(int j = 0;j < shapes.length;j++)
							if(shapes[j].canPlace(s, idx))
								break;
						
						idx += 10;
					}
				}
				
				s = s.next;
			}
		}
		
		s = softBodies;
		
		while(s != null)
		{
			// Links are solved after all collision and track constraints, so they act on the
			// corrected positions.
			if(s.awake)
				s.solveLinks();
			
			s = s.next;
		}
	}
	
	public final void addCollider(Collider c)
	{
		// Prepends, so the latest collider becomes the head that step updates.
		if(c != null)
			c.next = colliders;
		
		colliders = c;
	}
	
	public final void addBody(SoftBody s)
	{
		if(s != null)
			s.next = softBodies;
		
		softBodies = s;
	}
}
