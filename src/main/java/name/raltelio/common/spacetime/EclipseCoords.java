package name.raltelio.common.spacetime;

import android.graphics.PointF;

/**
 * A point that also keeps track of its distance from the origin.
 */
public class EclipseCoords extends PointF {

  private float length;

  public EclipseCoords(float x, float y) {
    super(x, y);
    length = (float) Math.hypot(x, y);
  }

  /**
   * Keeps the direction and rescales both axes to newLength; the current length must be non-zero,
   * since both axes divide by it.
   */
  void scale(float newLength) {
    x *= newLength / length;
    y *= newLength / length;
    length = newLength;
  }

  public float getLength() {
    return length;
  }
}
