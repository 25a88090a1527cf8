package name.raltelio.common.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that rotates its drawing without affecting layout, which only
 * uses the bounds of the not-rotated view. The original ImageView matrix
 * is not adjusted; the canvas is rotated instead.
 */
public class RotatedImageView extends ImageView {
	public float rotation = 0f;
	/**
	 * Pivot point; defaults to the center of the view.
	 */
	public float pivotX = Float.NaN;
	public float pivotY = Float.NaN;

	public RotatedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		configure(context);
	}

	private void configure(Context context) {
		setScaleType(ImageView.ScaleType.CENTER_INSIDE);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// A NaN pivot is replaced by the center on the first draw and then kept, so later size
		// changes do not move it.
		if (Float.isNaN(pivotX)) pivotX = getWidth() / 2f;
		if (Float.isNaN(pivotY)) pivotY = getHeight() / 2f;

		// Saving and restoring the canvas keeps the rotation from applying to anything drawn after
		// this view.
		canvas.save();
		canvas.rotate(rotation, pivotX, pivotY);
		super.onDraw(canvas);
		canvas.restore();
	}
}
