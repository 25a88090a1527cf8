/*
 * Pairs creating an EGL context for a display and configuration with destroying it, letting
 * callers supply their own context setup.
 */
package name.raltelio.common;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

interface EGLContextFactory {
	EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config);
	void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context);
}
