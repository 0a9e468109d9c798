/**
 * Abstract scene-graph node holding a local and a world CameraPose, bounds, a parent, an owning
 * NodeGroup and a next link for chaining nodes. Every mutator edits only localTransform, then sets
 * transformDirty and calls markChanged, which sets boundsDirty and hands the change to the owner.
 * The world getters read worldTransform as it stands. Nothing here recomputes it from the local
 * pose, so after a mutation they can return values that no longer match it.
 */
public abstract class GraphNode {
	 public NodeGroup owner = null;
	 public String name;
	 public boolean visible;
	 public CameraPose localTransform;
	 public CameraPose worldTransform;
	 public Bounds bounds;
	 public GraphNode parent;
	 public boolean transformDirty;
	 public boolean boundsDirty;
	 public GraphNode next;

	public GraphNode(String name) {
		this.name = name;
		this.visible = true;
		this.localTransform = new CameraPose();
		this.worldTransform = new CameraPose();
		this.bounds = new Bounds();
		// Both flags start set, so a new node counts as not yet computed in both transform and
		// bounds.
		this.transformDirty = this.boundsDirty = true;
	}

	public GraphNode() {
		this("<GraphNode>");
	}

	public abstract void render(Camera camera, Game context);

	public abstract void refresh(boolean force);

	/**
	 * Sets only boundsDirty, not transformDirty, then forwards to the owner; a node with no owner
	 * stops the propagation here.
	 */
	public final void markChanged() {
		this.boundsDirty = true;
		if(this.owner != null) {
			this.owner.markChanged();
		}

	}

	public String toString() {
		// Starts the subclass's describe at the root level, with an empty indent and depth 0.
		return this.describe("", 0);
	}

	public abstract String describe(String indent, int depth);

	public final void translate( int x,  int y,  int z) {
		this.localTransform.translate(x, y, z);
		this.transformDirty = true;
		this.markChanged();
	}

	public final void setPosition( int x,  int y,  int z) { this.localTransform.setPosition(x, y, z); this.transformDirty = true; this.markChanged(); }

	public final void rotate( int x,  int y,  int z) {
		this.localTransform.rotate(x, y, z);
		this.transformDirty = true;
		this.markChanged();
	}

	public final void scale( int x,  int y,  int z) {
		this.localTransform.scale(x, y, z);
		this.transformDirty = true;
		this.markChanged();
	}

	public final void shear( int x,  int y,  int z) {
		this.localTransform.shear(x, y, z);
		this.transformDirty = true;
		this.markChanged();
	}

	/**
	 * Maps an offset through the local pose only; transformWorld below uses the world pose, which
	 * none of these mutators update.
	 */
	public final CameraOffset transformLocal( CameraOffset offset) {
		return this.localTransform.transform(offset);
	}

	public final CameraOffset transformWorld( CameraOffset offset) {
		return this.worldTransform.transform(offset);
	}

	public final CameraOffset getWorldPosition() {
		return this.worldTransform.getPosition();
	}

	public final int getWorldX() {
		return this.worldTransform.getX();
	}

	public final  int getWorldY() {
		return this.worldTransform.getY();
	}

	public final  int getWorldZ() {
		return this.worldTransform.getZ();
	}

	public final  int getWorldDirectionX() {
		return this.worldTransform.getDirectionX();
	}

	public final  int getWorldDirectionY() {
		return this.worldTransform.getDirectionY();
	}

	public final  int getWorldDirectionZ() {
		return this.worldTransform.getDirectionZ();
	}

	public final void setTransform( CameraPose transform) {
		this.localTransform.set(transform);
		this.transformDirty = true;
		this.markChanged();
	}

	public final void setAxes( CameraOffset first,  CameraOffset second,  CameraOffset third) {
		this.localTransform.setAxes(first, second, third);
		this.transformDirty = true;
		this.markChanged();
	}
}
