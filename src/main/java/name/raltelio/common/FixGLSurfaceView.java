package name.raltelio.common;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

/*
 * Makes OpenGL pause in synch with the Surface underneath:
 * onPause() waits until the GL thread has run a queued event.
 */
public class FixGLSurfaceView extends GLSurfaceView {
	public FixGLSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public FixGLSurfaceView(Context context) {
		super(context);
	}
	
	private static final NotifyPause notifyPause = new NotifyPause();
	/**
	 * A static lock shared by every instance.
	 */
	private static final boolean[] pausing = new boolean[1]; 
	
	@Override
	public void onPause() {
		// Blocks the calling thread until the GL thread runs notifyPause. If interrupted, the wait
		// ends with pausing still true.
		synchronized(pausing) {
			pausing[0] = true;
			queueEvent(notifyPause);
			try {
				while (pausing[0])
					pausing.wait();
			} catch(InterruptedException e) {
			}
			// Runs only after the GL thread has processed every event queued before notifyPause.
			super.onPause();
		}
	}
	
	// -----------------------------------------------------------------------------------------
	// Local Classes
	private static class NotifyPause implements Runnable {
		@Override public void run() {
			synchronized(pausing) {
				pausing[0] = false;
				pausing.notifyAll();
			}
		}
	}
}
