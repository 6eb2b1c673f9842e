/*
 * Estimates scroll velocity, in offset units per second, from successive content offsets by
 * dividing the change since the last sample by the elapsed milliseconds.
 */
package net.jalsavo.papyrus.basekit;

import java.util.Date;

import net.jalsavo.papyrus.sbml.Point;

public class BKScrollVelocity {
  private Point mVelocity = new Point(0f, 0f);
  protected Point mLastContentOffset = new Point(0f, 0f);
  protected long mLastRecordTime;

  public Point getVelocity() {
    return mVelocity;
  }

  /**
   * Either axis can satisfy the test, but zero components never count. A view at rest is therefore
   * neither greater nor less than any threshold, and isLessThan is not the negation of
   * isGreaterThan.
   */
  public boolean isGreaterThan(float threshold) {
    return ((mVelocity.x != 0) && (Math.abs(mVelocity.x) > threshold)) ||
           ((mVelocity.y != 0) && (Math.abs(mVelocity.y) > threshold));
  }

  public boolean isLessThan(float threshold) {
    return ((mVelocity.x != 0) && (Math.abs(mVelocity.x) < threshold)) ||
           ((mVelocity.y != 0) && (Math.abs(mVelocity.y) < threshold));
  }

  public void reset() {
    mLastContentOffset = new Point(0f, 0f);
    mVelocity = new Point(0f, 0f);
    mLastRecordTime = 0;
  }

  public void setContentOffset(Point contentOffset) {
    long recordTime = (new Date()).getTime();
    // Example: moving from y 0 to y 50 over 100 ms gives 50 * (1/100) * 1000 = 500 per second. The
    // first sample after construction or reset has no previous time and yields zero, and a zero
    // time gap is treated as 1 ms.
    float timeDiff = (mLastRecordTime > 0) ? (1f / Math.max(1L, recordTime - mLastRecordTime)) : 0f;
    float vx = ((contentOffset.x - mLastContentOffset.x) * timeDiff) * 1000f;
    float vy = ((contentOffset.y - mLastContentOffset.y) * timeDiff) * 1000f;
    mVelocity = new Point(vx, vy);
    mLastContentOffset = contentOffset.clone();
    mLastRecordTime = recordTime;
  }
}
