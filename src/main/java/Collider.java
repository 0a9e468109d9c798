/**
 * Abstract collision shape in a linked list, tied to a body and a boundary mesh.
 */
public abstract class Collider
{
	public MeshData boundary;
	
	public Collider next			= null;
	public SoftBody body;
	
	public abstract void applyConstraint(MeshData mesh);
	public abstract void update();
}
