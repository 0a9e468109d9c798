/*
 * Drives a car body from player input. It holds a speed value and turns throttle, brake and
 * steering into a push on the physics body's points each step, keeping the chassis node and an
 * optional second node aligned with the simulated pose. step runs once per frame: it copies the
 * pose out first, then, unless the shared frozen flag is set, applies the push, drag, waypoint
 * tracking and slip damping. The gear sets the throttle limits and feeds the gear and RPM
 * readouts. Tuning values and input modes are static, so they apply to every instance.
 */
import javax.microedition.lcdui.Display;

public final class Settings {
    private GraphNode  chassis;
    private GraphNode  secondBody;
    private PhysicsTuning physics;

    private float dirX;
    private float dirY;
    private float dirZ;

    private float speed;
    private float steerInput;

    private int gear;

    public static float  maxSpeed     = 0.5F;
    public static float  steerLimit   = 0.4F;
    public static float  acceleration = 0.004F;
    public static float  drag         = 0.1F;
    /**
     * Indexed by internal gear: 0 is reverse, 1 is neutral and 2 to 6 are forward gears. A gear's
     * top speed is maxSpeed divided by its ratio.
     */
    private static final float[] gearRatios = {
            -3.0F, 0.0F, 3.0F, 2.0F, 1.5F, 1.2F, 1.0F};
    private static float slipThreshold = 0.2F;
    private static float damping       = 0.1F;

    /**
     * Changes by 40 per steering call and is not reset in step; the bound check lets it reach plus
     * or minus 520.
     */
    public int     steerOffset;
    private static int     maxSteerOffset = 512;
    public static Display display;
    public static boolean vibrationEnabled;
    public static boolean manualGearbox;
    public static boolean autoThrottle;

    public TrackSpline waypoints;
    public int nextWaypoint = 0;
    public boolean onCourse = true;

    /**
     * Being static, freeze stops every car, and only the constructor clears it.
     */
    private static boolean frozen;

    public Settings(float x, float y, float z,
                float cornerStiffness, float suspension, float wheels,
                GraphNode chassis, GraphNode[] wheelNodes, GraphNode secondBody) {
        this.chassis    = chassis;
        this.secondBody = secondBody;

        if (secondBody != null) {
            secondBody.localTransform.set(chassis.localTransform);
            secondBody.translate(0, 0, 0);
            secondBody.refresh(true);
        }

        this.physics = new PhysicsTuning(x, y, z, cornerStiffness, suspension, wheels, drag, damping);

        steerInput = 0.0F;
        speed      = 0.0F;

        this.dirX = dirZ = this.dirY = 0.0F;

        this.physics.body.enabled = true;

        // Cars start in internal gear 1, neutral.
        gear = 1;
        frozen = false;
    }

    public final void addTo(PhysicsWorld world) {
        physics.addTo(world);
    }

    public final void accelerate() {
        // Automatic box: with autoThrottle, gear 1 coasts, gear 2 drives forward and gear 0 drives
        // backward. Without autoThrottle, throttle always pushes forward by 2 * acceleration up to
        // maxSpeed.
        if (!manualGearbox) {
            if (autoThrottle) {
                if (gear == 1) return;
                if (gear == 2) {
                    if (speed < maxSpeed) speed += 2.0F * acceleration;
                    if (speed < 0.0F) speed = 0.0F;
                    return;
                }
                if (speed > -maxSpeed) speed -= 2.0F * acceleration;
                return;
            }
            if (speed < maxSpeed) speed += 2.0F * acceleration;
            if (speed < 0.0F) speed = 0.0F;
            return;
        }

        if (gear == 1) return;
        // Manual reverse uses ratio -3. With the defaults the limit is 0.5 / -3 = -0.1667, and
        // each call adds 2 * 0.004 * -3 = -0.024.
        if (gear == 0) {
            if (speed > maxSpeed / gearRatios[gear]) speed += 2.0F * acceleration * gearRatios[gear];
            if (speed > 0.0F) speed = 0.0F;
            return;
        }
        // In forward gears a lower ratio gives a higher limit and a smaller step: gear 2 tops out
        // near 0.167 with steps of 0.024, and gear 6 tops out at 0.5 with steps of 0.008.
        if (speed < maxSpeed / gearRatios[gear]) speed += 2.0F * acceleration * gearRatios[gear];
        if (speed < 0.0F) speed = 0.0F;
    }

    public final void brake() {
        if (speed > -maxSpeed) {
            speed -= 2.0F * acceleration;
        }
    }

    public final void steerRight() {
        steerInput = steerLimit;
        if (steerOffset < maxSteerOffset) {
            steerOffset += 40;
        }
    }

    public final void steerLeft() {
        steerInput = -steerLimit;
        if (steerOffset > -maxSteerOffset) {
            steerOffset -= 40;
        }
    }

    public final int getSpeed() {
        // At the default maxSpeed of 0.5 this reads 250.
        return (int) (speed * 500.0F);
    }

    public final void step(long dt) {
        chassis.localTransform.set(physics.getPose(chassis.localTransform));
        chassis.translate(0, 0, 0);
        chassis.refresh(true);

        if (secondBody != null) {
            secondBody.localTransform.set(chassis.localTransform);
            secondBody.translate(0, 0, 0);
            secondBody.refresh(true);
        }

        // The pose is still synced while frozen, so the nodes keep following the body, but no
        // push, drag or waypoint update happens.
        if (frozen) return;

        if (autoThrottle) {
            accelerate();
        }

        // --- Engine force ---
        dirX = (physics.body.points[34] - physics.body.points[4]) * (1.0F - Math.abs(steerInput))
                + (physics.body.points[14] - physics.body.points[4]) * steerInput;

        // With dirX and dirZ, this blends two offsets from the point at indices 4..6. With
        // steerInput 0.4, the push is 0.6 of the offset to the point at 34..36 plus 0.4 of the
        // offset to the point at 14..16; negative input subtracts the second offset.
        dirY = (physics.body.points[35] - physics.body.points[5]) * (1.0F - Math.abs(steerInput))
                + (physics.body.points[15] - physics.body.points[5]) * steerInput;

        dirZ = (physics.body.points[36] - physics.body.points[6]) * (1.0F - Math.abs(steerInput))
                + (physics.body.points[16] - physics.body.points[6]) * steerInput;

        // Scale the direction to a length of speed
        float scale = speed / (float) Math.sqrt(dirX * dirX + dirY * dirY + dirZ * dirZ);
        // The push now has a length equal to speed and points backward when speed is negative.
        dirX *= scale;
        dirY *= scale;
        dirZ *= scale;

        // Only points whose grounded flag is set are moved, each by dt times the push.
        if (physics.body.grounded[2]) {
            physics.body.points[24] += dt * dirX;
            physics.body.points[25] += dt * dirY;
            physics.body.points[26] += dt * dirZ;
        }
        if (physics.body.grounded[3]) {
            physics.body.points[34] += dt * dirX;
            physics.body.points[35] += dt * dirY;
            physics.body.points[36] += dt * dirZ;
        }

        // --- Friction / drag (forward) ---
        if (speed > 0.0F) {
            // Drag removes acceleration per step, half of what one throttle call adds, so steady
            // throttle still gains speed.
            speed -= acceleration;
        }

        // --- Friction / drag (reverse) ---
        if (speed < 0.0F) {
            speed += acceleration;
        }

        // --- Steering reset ---
        steerInput = 0.0F;

        // --- Waypoint off-course detection ---
        if (waypoints != null && nextWaypoint < waypoints.count) {
            // Tracking runs only while nextWaypoint is below count, so it stops once the last
            // waypoint has been passed.
            float targetDx = waypoints.point(nextWaypoint, 0) - physics.body.points[4];
            float targetDy = waypoints.point(nextWaypoint, 1) - physics.body.points[5];
            float targetDz = waypoints.point(nextWaypoint, 2) - physics.body.points[6];

            float bodyDx = physics.body.points[34] - physics.body.points[4];
            float bodyDy = physics.body.points[35] - physics.body.points[5];
            float bodyDz = physics.body.points[36] - physics.body.points[6];

            float invTargetLen = 1.0F / (float) Math.sqrt(targetDx * targetDx + targetDy * targetDy + targetDz * targetDz);
            float invBodyLen   = 1.0F / (float) Math.sqrt(bodyDx   * bodyDx   + bodyDy   * bodyDy   + bodyDz   * bodyDz);

            float ux = targetDx * invTargetLen;
            float uy = targetDy * invTargetLen;
            float uz = targetDz * invTargetLen;
            float vx = bodyDx   * invBodyLen;
            float vy = bodyDy   * invBodyLen;
            float vz = bodyDz   * invBodyLen;

            // Hysteresis: an on-course car leaves course only when the cosine between its body
            // direction and the target direction drops below -0.25, and an off-course car returns
            // only at 0.25 or above. A cosine of 0 keeps the current state.
            float threshold = -0.25F;
            if (!onCourse) threshold = 0.25F;

            if (ux * vx + uy * vy + uz * vz < threshold) {
                onCourse = false;
            } else {
                onCourse = true;
            }

            if (onCourse) {
                // Car is near current target — advance waypoint
                if (Math.abs((int) physics.body.points[4] - waypoints.point(nextWaypoint, 0)) < 1000.0F
                        && Math.abs((int) physics.body.points[5] - waypoints.point(nextWaypoint, 1)) < 1000.0F
                        && Math.abs((int) physics.body.points[6] - waypoints.point(nextWaypoint, 2)) < 1000.0F) {
                    // Nearness is a box test, within 1000 units on each axis of the truncated body
                    // position.
                    nextWaypoint++;
                }
            } else {
                // Car is off course — step back a waypoint
                int prev = (nextWaypoint - 2 + waypoints.count) % waypoints.count;
                // prev is two waypoints back, wrapped. With count 10 and nextWaypoint 0 it is 8,
                // and a match sets nextWaypoint to 9.
                if (Math.abs((int) physics.body.points[4] - waypoints.point(prev, 0)) < 1000.0F
                        && Math.abs((int) physics.body.points[5] - waypoints.point(prev, 1)) < 1000.0F
                        && Math.abs((int) physics.body.points[6] - waypoints.point(prev, 2)) < 1000.0F) {
                    nextWaypoint = (nextWaypoint - 1 + waypoints.count) % waypoints.count;
                }
            }
        }

        // --- Slip / vibration ---
        if (physics.body.sliding) {
            // While sliding, any speed above slipThreshold is cut halfway back to it each step, so
            // 0.5 becomes 0.35.
            if (vibrationEnabled) display.vibrate(100);
            if (speed > slipThreshold) {
                speed -= (speed - slipThreshold) * 0.5F;
            }
        }
    }

    public final float[] transform(float[] values) {
        return physics.transform(values);
    }

    public final CameraOffset getGroundPoint() {
        return physics.getGroundPoint();
    }

    public final void setPosition(int x, int y, int z, int angle) {
        // The body is rotated about Y by angle, then translated, and the chassis pose is read back
        // from the physics body.
        CameraPose pose = new CameraPose();
        pose.identity();
        pose.rotate(0, angle, 0);
        pose.translate(x, y, z);

        physics.applyPose(pose);

        chassis.localTransform.set(physics.getPose(chassis.localTransform));
        chassis.translate(0, 0, 0);

        if (secondBody != null) {
            secondBody.localTransform.set(chassis.localTransform);
            secondBody.translate(0, 0, 0);
        }
    }

    public final void setPose(int x, int y, int z, int rotX, int rotY) {
        CameraPose pose = new CameraPose();
        pose.identity();
        pose.rotate(rotX, rotY, 0);
        pose.translate(x, y, z);

        physics.applyPose(pose);

        chassis.localTransform.set(physics.getPose(chassis.localTransform));
        chassis.translate(0, 0, 0);

        if (secondBody != null) {
            secondBody.localTransform.set(chassis.localTransform);
            secondBody.translate(0, 0, 0);
        }
    }

    public final void setWaypoints(TrackSpline waypoints) {
        this.waypoints = waypoints;
        nextWaypoint = 0;
    }

    public final void shiftUp() {
        // Manual boxes go up to internal gear 6; automatic ones stop at 2, which is drive.
        if (manualGearbox) {
            if (gear < 6) gear++;
        } else {
            if (gear < 2) gear++;
        }
    }

    public final void shiftDown() {
        if (gear > 0) gear--;
    }

    public final int getGear() {
        if (manualGearbox) {
            // The shown gear is the internal gear minus one: reverse -1, neutral 0, forward 1 to
            // 5.
            return gear - 1;
        }

        if (speed == 0.0F) return 0;
        if (speed < 0.0F) return -1;

        // The automatic readout picks the highest gear whose top speed less 0.05 is below speed.
        // At 0.3, gear 6 needs 0.45 and gear 5 about 0.367, while gear 4 needs about 0.283 and is
        // shown as 3. Speeds under about 0.117 read 0.
        for (int g = 6; g > 1; g--) {
            if (speed > maxSpeed / gearRatios[g] - 0.05F) {
                return g - 1;
            }
        }
        return 0;
    }

    public final float getRpmRatio() {
        if (getGear() > 0) {
            // Speed is divided by the top speed of the shown gear and clamped to 0..1. At 0.3 in
            // shown gear 3, the limit is 0.5 / 1.5 = 0.333, giving 0.9.
            return Math.min(1.0F, Math.max(0.0F,
                    speed / (maxSpeed / gearRatios[getGear() + 1])));
        }
        return 0.0F;
    }

    public static void freeze() {
        frozen = true;
    }
}
