/*
 * Lets callers replace the given GL object with a wrapper they return.
 */
package name.raltelio.common;

import javax.microedition.khronos.opengles.GL;

interface GLWrapper {
	GL wrap(GL gl);
}
