package name.raltelio.common.astro;

import android.graphics.PointF;

// A PointF that keeps its length (distance from the origin). As this point's length
// increases, the eclipse obscuration decreases.

public final class EclipseCoords extends PointF
{
	private float length;

	public EclipseCoords(float lng, float lat)
	{
		super(lng, lat);
		length = (float)Math.hypot(x, y);
	}

	public final float getLength()
	{
		return length;
	}

	public final void setLength(float length)
	{
		// Scales both components by one factor, keeping the direction; the current length must be
		// non-zero.
		float s = length / this.length;
		this.x *= s;
		this.y *= s;
		this.length = length;
	}
}
