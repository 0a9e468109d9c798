public final class MeshData
{
	public SoftBody material;
	public float[] uvs;
	public float[] positions;
	public float[] transformedPositions;
	public int[] indices;
	
	public MeshData(SoftBody material, float[] uvs, float[] positions, int[] indices)
	{
		this.material=material;
		this.uvs=uvs;
		this.positions=positions;
		this.indices=indices;
		this.transformedPositions=new float[this.positions.length];
	}
}
