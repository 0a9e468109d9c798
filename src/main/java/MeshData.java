/**
 * Holds a soft body with its side normals, positions and indices, plus a transformed-position
 * array the same length as positions.
 */
public final class MeshData
{
	public SoftBody body;
	public float[] sideNormals;
	public float[] positions;
	public float[] transformedPositions;
	public int[] indices;
	
	public MeshData(SoftBody body, float[] sideNormals, float[] positions, int[] indices)
	{
		this.body=body;
		this.sideNormals=sideNormals;
		this.positions=positions;
		this.indices=indices;
		this.transformedPositions=new float[this.positions.length];
	}
}
