/*
 * Creates an EGL window surface with no attribute list, retrying every 10 ms while the call
 * returns null, and destroys a surface by handing it straight to EGL.
 */
package name.raltelio.common;

import android.opengl.GLSurfaceView.EGLWindowSurfaceFactory;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

class DefaultWindowSurfaceFactory implements EGLWindowSurfaceFactory {
	@Override
	public EGLSurface createWindowSurface(EGL10 egl, EGLDisplay display,
			EGLConfig config, Object nativeWindow) {
		EGLSurface result = null;
		/* egl.eglCreateWindowSurface may return null: poll until it succeeds or the thread is interrupted; failures propagate */
		while(result == null && !Thread.currentThread().isInterrupted()) {
			try {
				result = egl.eglCreateWindowSurface(display, config, nativeWindow, null);
			} finally {
				if(result == null) {
					// An interrupt during the sleep sets the thread's interrupt flag again, which
					// ends the loop and returns null.
					try {
						Thread.sleep(10);			
					} catch(InterruptedException e) { Thread.currentThread().interrupt(); }
				}
			}
		}
		
		return result;
	}

	@Override public void destroySurface(EGL10 egl, EGLDisplay display, 
			EGLSurface surface) {
		egl.eglDestroySurface(display, surface);
	}
}
