/*
 * Adapts multitouch APIs so callers can use them without depending on them directly. The scale
 * listener turns detector callbacks into a plain onScale(scaleFactor, focusX, focusY) that
 * subclasses override. WrapMotionEvent looks up the multi-pointer MotionEvent methods by
 * reflection once, at class load, and returns fixed defaults when they are missing or the call
 * fails.
 */
package name.raltelio.common;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import java.lang.reflect.Method;

public class WrapMultitouch {

	public static class WrapOnScaleGestureListener {

		/**
		 * Each listener owns one inner Wrapper bound to it; WrapScaleGestureDetector hands this
		 * object to the platform detector.
		 */
		Wrapper instance = new Wrapper();

		/**
		 * Returning false by default; subclasses override this to handle the scale step.
		 */
		public boolean onScale(float scaleFactor, float focusX, float focusY) {
			return false;
		}

		class Wrapper implements ScaleGestureDetector.OnScaleGestureListener {
			public boolean onScale(ScaleGestureDetector detector) {
				return WrapOnScaleGestureListener.this.onScale(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
			}

			public boolean onScaleBegin(ScaleGestureDetector detector) {
				// Returning true lets the detector go on with the gesture.
				return true;
			}

			public void onScaleEnd(ScaleGestureDetector detector) {
			}
		}
	}
	
	public static class WrapScaleGestureDetector {
		
		static {
			// If this class lookup fails, the class cannot initialize and every use of
			// WrapScaleGestureDetector throws.
			try {
				Class.forName("name.raltelio.common.ScaleGestureDetector");
			} catch (Exception ex) {
				throw new RuntimeException(ex);
			}
		}

		/**
		 * The empty body is enough: calling any static method forces class initialization, so this
		 * runs the check above and throws if it fails.
		 */
		public static void checkAvailable() {
		}

		ScaleGestureDetector instance;

		public WrapScaleGestureDetector(Context context, WrapOnScaleGestureListener listener) {
			instance = new ScaleGestureDetector(context, listener.instance);
		}
		
		public boolean onTouchEvent(MotionEvent event) {
			return instance.onTouchEvent(event);
		}
		
		public float getScaleFactor() {
			return instance.getScaleFactor();
		}
	}

	/** Reflection wrapper for multi-pointer MotionEvent methods **/
	public static class WrapMotionEvent {

		private static Method baseGetX = null;
		private static Method baseGetY = null;
		private static Method baseGetPointerCount = null;

		private MotionEvent event;

		/**
		 * A missing method leaves its field null; the getters test for null instead of failing.
		 */
		private static void initCompatibility() {
			try {
				baseGetX = MotionEvent.class.getMethod("getX", new Class[] { Integer.TYPE });
				baseGetY = MotionEvent.class.getMethod("getY", new Class[] { Integer.TYPE });
				baseGetPointerCount = MotionEvent.class.getMethod("getPointerCount", new Class[] {});
			} catch (NoSuchMethodException nsme) {
			}
		}

		static {
			initCompatibility();
		};

		public WrapMotionEvent(MotionEvent event) {
			this.event = event;
		}

		public final int getPointerCount() {
			if (baseGetPointerCount == null) {
				// With no pointer count method, the event is treated as having one pointer.
				return 1;
			}

			try {
				return ((Integer) baseGetPointerCount.invoke(event, new Object[] {})).intValue();
			} catch (Exception e) {
				return 1;
			}
		}

		public final float getX(int index) {
			if (baseGetX == null) {
				// Both a missing method and a failed call give 0 for the coordinate.
				return 0;
			}

			try {
				return ((Float) baseGetX.invoke(event, new Object[] { new Integer(index) })).floatValue();
			} catch (Exception e) {
				return 0;
			}
		}

		public final float getY(int index) {
			if (baseGetY == null) {
				return 0;
			}

			try {
				return ((Float) baseGetY.invoke(event, new Object[] { new Integer(index) })).floatValue();
			} catch (Exception e) {
				return 0;
			}
		}
	}
}
