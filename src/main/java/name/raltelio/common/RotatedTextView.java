/*
 * Draws its text a quarter turn around the view's center, clockwise when direction is CW and
 * counterclockwise otherwise.
 */
package name.raltelio.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.TextView;

public class RotatedTextView extends TextView {
	public Path.Direction direction = Path.Direction.CW;
	private float density = 1;
	
	public RotatedTextView(Context context) {
		super(context);
		init(context);
	}

	public RotatedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public RotatedTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager windowMgr = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		windowMgr.getDefaultDisplay().getMetrics(metrics);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		int width = this.getMeasuredWidth();
		int height = this.getMeasuredHeight();
		if (width < height) {
			// density stays 1 in this class, so width 40 and height 100 give x = (40 − 100) / 2 =
			// −30 on both sides.
			int x = (int) ((float) (width - height) * density / 2f);
			this.setPadding(x, 0, x, 0);
		}
		canvas.save();
		// Only the canvas turns, not the layout, so the view's measured size is unchanged by the
		// rotation.
		canvas.rotate(direction == Path.Direction.CW ? 90 : -90, this.getWidth() / 2, this.getHeight() / 2);
		super.onDraw(canvas);
		canvas.restore();
	}
}
