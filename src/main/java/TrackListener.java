/**
 * Track callbacks for floor height, soft-body placement checks and moving to a point.
 */
public interface TrackListener
{
	int floorHeight( int x, int z, int maxY );

	boolean canPlace( SoftBody body, int idx );
	
	void moveTo( int x, int z );
}
