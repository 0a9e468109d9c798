/*
 * Records and replays a rigid transform as frames of a quaternion plus a translation. The 12-float
 * array holds a 3x3 rotation in rows of three at 0..8 and a translation at 9..11. writeFrame
 * converts matrices to unit quaternions and appends them to a memory buffer. interpolateFrame
 * reads frames from that buffer or from bytes given to setPlaybackData and blends the two frames
 * around the requested time back into the array. setFromMatrix sets the start pose that rewind
 * restores.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class Quaternion {
	public long prevTime;
	public long nextTime;
	/**
	 * Maps each axis to the next one cyclically (0→1, 1→2, 2→0), giving the other two axes during
	 * matrix conversion.
	 */
	public int[] axisOrder = { 1, 2, 0 };
	private DataInputStream playbackStream;
	private DataOutputStream recordStream;
	private ByteArrayInputStream playbackBytes;
	public float qw;
	public float qx;
	public float qy;
	public float qz;
	public float interpW;
	public float interpX;
	public float interpY;
	public float interpZ;
	public float prevW;
	public float prevX;
	public float prevY;
	public float prevZ;
	public float targetTx;
	public float targetTy;
	public float targetTz;
	public float interpTx;
	public float interpTy;
	public float interpTz;
	public float prevTx;
	public float prevTy;
	public float prevTz;
	public float savedQw;
	public float savedQx;
	public float savedQy;
	public float savedQz;
	public float savedTx;
	public float savedTy;
	public float savedTz;
	/**
	 * Scratch x, y, z, w so a component can be written by axis index when the trace is not
	 * positive.
	 */
	public float[] quatTmp;
	public long lastTime;
	/**
	 * recordEnd is the time from which writeFrame stops recording. recordLimit is the value that
	 * setFromMatrix, setPlaybackData and rewind restore into it.
	 */
	public long minInterval;
	public long recordLimit;
	public long recordEnd;
	private ByteArrayOutputStream recordBuffer;
	private int gear;
	private int steer;
	public boolean moving;
	public int progress;
	
	public Quaternion(long minInterval, long recordEnd) {
		this.minInterval = minInterval;
		this.recordEnd = recordEnd;
		this.recordLimit = recordEnd;
		this.recordBuffer = null;
		this.recordStream = null;
		this.playbackStream = null;
		this.playbackBytes = null;
		this.quatTmp = new float[4];
		this.lastTime = 0L;
		this.moving = false;
		this.progress = 0;
	}
	
	public final void release() {
		this.recordBuffer = null;
		this.recordStream = null;
		this.playbackBytes = null;
		this.playbackStream = null;
		this.quatTmp = null;
	}
	
	/**
	 * Uses the trace method. With a positive trace, w is found first. Otherwise the largest
	 * diagonal element picks the axis computed first, which keeps the square root away from zero.
	 * The normalized result and the translation become the start pose.
	 */
	public final void setFromMatrix(float[] m) {
		float trace = m[0] + m[4] + m[8];
		if (trace > 0.0f) {
			float s = (float) Math.sqrt(trace + 1.0f);
			this.qw = s / 2.0f;
			s = 0.5f / s;
			this.qx = (m[7] - m[5]) * s;
			this.qy = (m[2] - m[6]) * s;
			this.qz = (m[3] - m[1]) * s;
		} else {
			int i = 0;
			if (m[4] > m[0]) {
				i = 1;
			}
			if (m[8] > m[i * 4]) {
				i = 2;
			}
			int j = this.axisOrder[i];
			int k = this.axisOrder[j];
			float s = (float) Math.sqrt(m[i * 4] - (m[j * 4] + m[k * 4]) + 1.0);
			this.quatTmp[i] = s * 0.5f;
			if (s != 0.0f) {
				s = 0.5f / s;
			}
			this.quatTmp[3] = (m[j + k * 3] - m[k + j * 3]) * s;
			this.quatTmp[j] = (m[i + j * 3] + m[j + i * 3]) * s;
			this.quatTmp[k] = (m[i + k * 3] + m[k + i * 3]) * s;

			this.qx = this.quatTmp[0];
			this.qy = this.quatTmp[1];
			this.qz = this.quatTmp[2];
			this.qw = this.quatTmp[3];
		}

		float mag = (float) Math.sqrt(this.qx * this.qx +
				this.qy * this.qy +
				this.qz * this.qz +
				this.qw * this.qw);
		
		this.qx /= mag;
		this.qy /= mag;
		this.qz /= mag;
		this.qw /= mag;
		
		this.savedQx = this.qx;
		this.savedQy = this.qy;
		this.savedQz = this.qz;
		this.savedQw = this.qw;
		
		this.savedTx = this.targetTx = m[9];
		this.savedTy = this.targetTy = m[10];
		this.savedTz = this.targetTz = m[11];
		
		this.nextTime = 0L;
		this.prevTime = 0L;
		this.recordEnd = this.recordLimit;
		this.moving = false;
		this.progress = 0;
	}
	
	/**
	 * A non-null array becomes the playback source and discards any recording. Null clears both
	 * sources, so interpolateFrame then returns matrices unchanged.
	 */
	public final void setPlaybackData(byte[] data) {
		if (data == null) {
			this.recordBuffer = null;
			this.recordStream = null;
			this.playbackStream = null;
			this.playbackBytes = null;
		} else {
			this.playbackBytes = new ByteArrayInputStream(data);
			this.playbackStream = new DataInputStream(this.playbackBytes);
			this.recordBuffer = null;
			this.recordStream = null;
		}
		
		this.nextTime = 0L;
		this.prevTime = 0L;
		this.lastTime = 0L;
		this.recordEnd = this.recordLimit;
		this.moving = false;
		this.progress = 0;
	}
	
	// Records this frame regardless of the interval, then stops further recording.
	public final void writeFinalFrame(float[] m, long time, int a, int b, boolean flag, int c) {
		// With this lastTime, time - lastTime equals minInterval, so the interval check in
		// writeFrame passes.
		this.lastTime = time - this.minInterval;
		writeFrame(m, time, a, b, flag, c);

    this.recordEnd = 0L;
  }

  public final void writeFrame(float[] m, long time, int a, int b, boolean flag, int c) {
    float trace = m[0] + m[4] + m[8];

    if (time >= this.recordEnd) {
      return;
    }

    // Example: with minInterval 100 and lastTime 0, a call at time 50 is skipped, and one at 120
    // is recorded and moves lastTime to 120.
    if (time < this.recordEnd && time - this.lastTime >= this.minInterval) {
      this.lastTime = time;

      // The first recorded frame creates the buffer and drops any playback source.
      if (this.recordBuffer == null) {
        this.recordBuffer = new ByteArrayOutputStream();
        this.recordStream = new DataOutputStream(this.recordBuffer);
        this.playbackStream = null;
        this.playbackBytes = null;
      }

      // Quaternion conversion from matrix.
      float s;
      if (trace > 0.0f) {
        s = (float) Math.sqrt(trace + 1.0f);

        this.qw = s / 2.0f;
        s = 0.5f / s;

        this.qx = (m[7] - m[5]) * s;
        this.qy = (m[2] - m[6]) * s;
        this.qz = (m[3] - m[1]) * s;

      } else {
        int i = 0;

        if (m[4] > m[0]) {
          i = 1;
        }
        if (m[8] > m[i * 4]) {
          i = 2;
        }

        int j = this.axisOrder[i];
        int k = this.axisOrder[j];

        s = (float) Math.sqrt(m[i * 4] - (m[j * 4] + m[k * 4]) + 1.0);

        this.quatTmp[i] = s * 0.5f;
        if (s != 0.0f) {
          s = 0.5f / s;
        }

        this.quatTmp[3] = (m[j + k * 3] - m[k + j * 3]) * s;
        this.quatTmp[j] = (m[i + j * 3] + m[j + i * 3]) * s;
        this.quatTmp[k] = (m[i + k * 3] + m[k + i * 3]) * s;

        this.qx = this.quatTmp[0];
        this.qy = this.quatTmp[1];
        this.qz = this.quatTmp[2];
        this.qw = this.quatTmp[3];
      }

      float mag = (float) Math.sqrt(this.qx * this.qx + this.qy * this.qy + this.qz * this.qz + this.qw * this.qw);

      this.qx /= mag;
      this.qy /= mag;
      this.qz /= mag;
      this.qw /= mag;

      try {
        // Each frame is 43 bytes: seven float bit patterns, the time, a/5 and b/5, the flag and c,
        // read back in this order by interpolateFrame. writeByte keeps only the low 8 bits and
        // readByte is signed, so a/5 and b/5 must stay within -128..127. Remainders are lost, so
        // 23 replays as 20.
        this.recordStream.writeInt(Float.floatToIntBits(this.qx));
        this.recordStream.writeInt(Float.floatToIntBits(this.qy));
        this.recordStream.writeInt(Float.floatToIntBits(this.qz));
        this.recordStream.writeInt(Float.floatToIntBits(this.qw));
        this.recordStream.writeInt(Float.floatToIntBits(m[9]));
        this.recordStream.writeInt(Float.floatToIntBits(m[10]));
        this.recordStream.writeInt(Float.floatToIntBits(m[11]));
        this.recordStream.writeLong(time);
        this.recordStream.writeByte(a / 5);
        this.recordStream.writeByte(b / 5);
        this.recordStream.writeBoolean(flag);
        this.recordStream.writeInt(c);
      } catch (Exception e) {
        e.getMessage();
      }
    }
  }

	
	/**
	 * Turns a recording into a playback stream if needed and moves it back to its mark, which is
	 * the start unless mark was called. It then restores the start pose and clears timing, so the
	 * next interpolateFrame begins at the first frame.
	 */
	public final void rewind() {
		if (this.playbackStream == null && this.recordBuffer != null) {
			this.playbackBytes = new ByteArrayInputStream(this.recordBuffer.toByteArray());
			this.playbackStream = new DataInputStream(this.playbackBytes);
		}
		
		if (this.playbackStream != null) {
			try {
				this.playbackStream.reset();
			} catch (Exception e) {
				e.getMessage();
			}
		}

		this.qx = this.savedQx;
		this.qy = this.savedQy;
		this.qz = this.savedQz;
		this.qw = this.savedQw;
		this.targetTx = this.savedTx;
		this.targetTy = this.savedTy;
		this.targetTz = this.savedTz;
		this.nextTime = 0L;
		this.prevTime = 0L;
		this.lastTime = 0L;
		this.recordEnd = this.recordLimit;
		this.moving = false;
		this.progress = 0;
	}
	
	/**
	 * Returns a copy of the recorded bytes, or null when nothing has been recorded since the last
	 * setPlaybackData.
	 */
	public final byte[] getRecordedBytes() {
		return this.recordBuffer != null ? this.recordBuffer.toByteArray() : null;
	}
	
	public final float[] interpolateFrame(float[] m, long time) {
		if (this.playbackBytes == null && this.recordBuffer == null) {
			return m;
		}

		try {
			if (this.playbackStream != null) {
				// Once time has passed the last frame and no bytes remain, only m[10] is changed,
				// to -10000.
				if (this.nextTime < time && this.playbackStream.available() == 0) {
					m[10] = -10000.0f;
					return m;
				}
			}

			if (this.playbackBytes == null && this.recordBuffer != null) {
				this.playbackBytes = new ByteArrayInputStream(this.recordBuffer.toByteArray());
				this.playbackStream = new DataInputStream(this.playbackBytes);
			}

			if (this.nextTime < time && this.playbackStream.available() == 0) {
				m[10] = -10000.0f;
				return m;
			}

			// The old target becomes the segment start, and the method calls itself until nextTime
			// reaches time, skipping frames on large jumps. Example: with frames at 100 and 200
			// and time 150, both are read, leaving prevTime 100, nextTime 200 and t = 0.5.
			if (this.nextTime < time) {
				// Load next frame if interpolation window passed.
				this.interpX = this.qx;
				this.interpY = this.qy;
				this.interpZ = this.qz;
				this.interpW = this.qw;
				this.prevX = this.interpX;
				this.prevY = this.interpY;
				this.prevZ = this.interpZ;
				this.prevW = this.interpW;
				this.prevTx = this.targetTx;
				this.prevTy = this.targetTy;
				this.prevTz = this.targetTz;
				this.prevTime = this.nextTime;

				this.qx = Float.intBitsToFloat(this.playbackStream.readInt());
				this.qy = Float.intBitsToFloat(this.playbackStream.readInt());
				this.qz = Float.intBitsToFloat(this.playbackStream.readInt());
				this.qw = Float.intBitsToFloat(this.playbackStream.readInt());
				this.targetTx = Float.intBitsToFloat(this.playbackStream.readInt());
				this.targetTy = Float.intBitsToFloat(this.playbackStream.readInt());
				this.targetTz = Float.intBitsToFloat(this.playbackStream.readInt());
				this.nextTime = this.playbackStream.readLong();
				this.gear = this.playbackStream.readByte() * 5;
				this.steer = this.playbackStream.readByte() * 5;
				this.moving = this.playbackStream.readBoolean();
				this.progress = this.playbackStream.readInt();

				return interpolateFrame(m, time);
			}

			float t = (float) (time - this.prevTime) / (this.nextTime - this.prevTime);

			float dot = this.interpX * this.qx + this.interpY * this.qy
					+ this.interpZ * this.qz + this.interpW * this.qw;

			// A negative dot product means the quaternions lie on opposite hemispheres. Blending
			// toward the negated target follows the shorter arc of the same rotation, and the
			// blend is then renormalized.
			if (dot < 0.0f) {
				this.interpX = this.prevX - t * (this.qx + this.prevX);
				this.interpY = this.prevY - t * (this.qy + this.prevY);
				this.interpZ = this.prevZ - t * (this.qz + this.prevZ);
				this.interpW = this.prevW - t * (this.qw + this.prevW);
			} else {
				this.interpX = this.prevX + t * (this.qx - this.prevX);
				this.interpY = this.prevY + t * (this.qy - this.prevY);
				this.interpZ = this.prevZ + t * (this.qz - this.prevZ);
				this.interpW = this.prevW + t * (this.qw - this.prevW);
			}

			float len = (float) Math.sqrt(this.interpX * this.interpX
					+ this.interpY * this.interpY
					+ this.interpZ * this.interpZ
					+ this.interpW * this.interpW);

			this.interpX /= len;
			this.interpY /= len;
			this.interpZ /= len;
			this.interpW /= len;

			this.interpTx = this.prevTx + t * (this.targetTx - this.prevTx);
			this.interpTy = this.prevTy + t * (this.targetTy - this.prevTy);
			this.interpTz = this.prevTz + t * (this.targetTz - this.prevTz);

			// Convert interpolated quaternion back to matrix.
			double xx = this.interpX * this.interpX;
			double xy = this.interpX * this.interpY;
			double xz = this.interpX * this.interpZ;
			double xw = this.interpX * this.interpW;
			double yy = this.interpY * this.interpY;
			double yz = this.interpY * this.interpZ;
			double yw = this.interpY * this.interpW;
			double zz = this.interpZ * this.interpZ;
			double zw = this.interpZ * this.interpW;
			// The rows are laid out as setFromMatrix reads them, so a frame replayed at t = 1
			// gives back its recorded rotation up to rounding.
			m[0] = (float) (1.0d - 2.0d * (yy + zz));
			m[1] = (float) (2.0d * (xy - zw));
			m[2] = (float) (2.0d * (xz + yw));
			m[3] = (float) (2.0d * (xy + zw));
			m[4] = (float) (1.0d - 2.0d * (xx + zz));
			m[5] = (float) (2.0d * (yz - xw));
			m[6] = (float) (2.0d * (xz - yw));
			m[7] = (float) (2.0d * (yz + xw));
			m[8] = (float) (1.0d - 2.0d * (xx + yy));
			m[9] = this.interpTx;
			m[10] = this.interpTy;
			m[11] = this.interpTz;

		} catch (Exception e) {
			e.getMessage();
		}

		return m;
	}
}
