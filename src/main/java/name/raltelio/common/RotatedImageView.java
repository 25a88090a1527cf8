/*
 * Shows its image rotated by degrees around cX, cY, which default to the view's center.
 */
package name.raltelio.common;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

public class RotatedImageView extends ImageView {
	public float degrees = 0f;
	public float cX = Float.NaN, cY = Float.NaN;

	public RotatedImageView(Context context) {
		super(context);
		init(context);
	}

	public RotatedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public RotatedImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {

	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The defaults are filled once; afterwards cX and cY are no longer NaN, so later size
		// changes do not re-center them.
		if (Float.isNaN(cX)) {
			cX = (float) getWidth() / 2f;
		}
		if (Float.isNaN(cY)) {
			cY = (float) getHeight() / 2f;
		}
		// save and restore keep the rotation to this view's own drawing.
		canvas.save();
		canvas.rotate(degrees, cX, cY);
		super.onDraw(canvas);
		canvas.restore();
	}
}
