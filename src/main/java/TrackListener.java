public interface TrackListener
{
	int floorHeight( int p_x, int p_y, int p_direction );

	boolean canPlace( SoftBody softBody, int p_index );
	
	void moveTo( int p_index, int p_direction );
}
