/**
 * Tracks a car through a course given as a flat array of x,z checkpoint pairs: pair 0 is the start
 * and each later pair ends one segment. Each update adds elapsed time to the current segment. When
 * the car comes within 1000 units of that segment's end point on both axes, the segment is graded
 * against its par limit and the next one begins. After the last pair, finished is set.
 */
public final class Car {

    private int[] checkPoints;
    private int segment;
    public boolean finished;
    private long lastTime;
    public long[] segmentTimes;
    public byte[] segmentResults;

    public Car(int[] checkPoints) {

        this.checkPoints = checkPoints;
        // One slot per segment, which is the number of pairs minus one; 8 ints (4 points) give 3
        // segments.
        segmentTimes = new long[checkPoints.length / 2 - 1];
        segmentResults = new byte[checkPoints.length / 2 - 1];
        lastTime = -1L;
        segment = 1;
        finished = false;

    }

    public final void update(int x, int z, long timestamp) {

        if (finished == false) {

            if (lastTime == -1L) segmentTimes[segment - 1] = segmentTimes[segment - 1] + timestamp;
            else segmentTimes[segment - 1] = segmentTimes[segment - 1] + (timestamp - lastTime);

            lastTime = timestamp;

            // Check segment completion
            if ((Math.abs(x - checkPoints[2 * segment]) < 1000) &&
                    (Math.abs(z - checkPoints[2 * segment + 1]) < 1000)) {

                // Check whether the segment time is within the limit
                if (segmentTimes[segment - 1] <= (GameData.splitParTimes[GameData.track][segment - 1] * GameData.parTimePercent[GameData.track]) / 100L) {

                    segmentResults[segment - 1] = 1; 
                    
                } else segmentResults[segment - 1] = 2;

                ++segment;
              
                if (2 * segment >= checkPoints.length) {

                    finished = true;
                }
            }
        }
    }
    
    public static int trackProgress() {
       
        if ( TrackLoader.trackSpline != null && CameraDefaults.player != null ) {
        
            return ( 60 * ( CameraDefaults.player.nextWaypoint )) / Math.max( 1, TrackLoader.trackSpline.count );
            
        } else return 0;
    }
}
