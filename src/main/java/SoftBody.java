/**
 * A deformable body made of a flat float array of points and an array of BodyConstraint links,
 * chainable through next. resetPoints also clears every grounded flag and resets each constraint.
 * solveLinks runs each constraint's solve once per call, in array order.
 */
public final class SoftBody {
	 public SoftBody next = null;
	 private BodyConstraint[] constraints;
	 public float[] points;
	 public float stiffness;
	 public float damping;
	 public int pointCount;
	 public boolean[] grounded;
	 public boolean sliding;
	 public boolean awake;
	 public boolean enabled = false;

	 public SoftBody(float[] points, float stiffness, float damping, BodyConstraint[] constraints) {
		 this.next = null;
		 this.constraints = constraints;
		 this.points = points;
		 this.stiffness = stiffness;
		 this.damping = damping;
		 // Each point occupies 10 floats
		 this.pointCount = points.length / 10;
		 this.grounded = new boolean[this.pointCount];
		 this.awake = true;
	 }

	 // Copies each point's values at offsets 1-3 into offsets 4-6 and 7-9.
	 public final void resetPoints() {
		for(int i = 0; i < this.pointCount; ++i) {
			this.points[10 * i + 7] = this.points[10 * i + 4] = this.points[10 * i + 1];
			this.points[10 * i + 8] = this.points[10 * i + 5] = this.points[10 * i + 2];
			this.points[10 * i + 9] = this.points[10 * i + 6] = this.points[10 * i + 3];
			this.grounded[i] = false;
		}

		// Unlike solveLinks, this loop has no null check, so constraints must be non-null here.
		for(int i = 0; i < this.constraints.length; ++i) {
			this.constraints[i].reset();
		}

	}

	 public final void solveLinks() {
		if(this.constraints != null) {
			for(int i = 0; i < this.constraints.length; ++i) {
				this.constraints[i].solve();
			}
		}

	}
}
