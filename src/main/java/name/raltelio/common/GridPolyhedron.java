/*
 * Builds a sphere mesh from a longitude/latitude grid and draws it with OpenGL ES 1.x. The
 * constructor computes the grid points, then fills direct buffers of positions, normals, optional
 * texture coordinates and indices column by column, and draw hands those buffers to GL. A depth of
 * d gives 2^d latitude bands and twice as many longitude columns.
 */
package name.raltelio.common;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

import android.util.Log;

/**
 * A sphere built from a latitude/longitude grid, drawn as triangle strips.
 *
 */
public class GridPolyhedron extends AstroCalc.Polyhedron {
	private static String TAG;
	private static final boolean DOLOG = false;
	
	int gridWidth;
	int gridHeight;
	int faces;
	
	float radius;
	float cx = 0;
	float cy = 0;
	float cz = 0;

	/** Buffers to be passed to gl*Pointer() functions must be direct, i.e., they must be placed on the native heap
	 *  where the garbage collector cannot work on them.
	 */
	ShortBuffer indexBuffer;
	private FloatBuffer vertexBuffer;
	private FloatBuffer normalBuffer;

	short mIndex = 0;
	
	float[][][] vertexData;
	
	public GridPolyhedron(float initRadius, int depth, float textureScale, float cx, float cy, float cz) {
		super(textureScale);
		TAG = getClass().getSimpleName();
		this.cx = cx;
		this.cy = cy;
		this.cz = cz;

		int i,j;
		
		radius = initRadius;
		
		// Example: depth 3 gives gridHeight 8, gridWidth 16 and faces 256.
		gridHeight = (int) Math.pow(2, depth);
		gridWidth = gridHeight * 2;

		if (DOLOG)
			Log.v(TAG, "initRadius=" + initRadius + "\tdepth=" + depth + "\ttextureScale=" + textureScale + "\tgridHeight=" + gridHeight + "\tgridWidth=" + gridWidth);
		
		faces = gridHeight * gridWidth * 2;

		// The extra column repeats the first meridian and the extra row reaches the far pole, so
		// texture coordinates can reach 1 at the seam.
		vertexData = new float[gridWidth + 1][gridHeight + 1][3];
				
		float startLon = (float) -(Math.PI / 2);								// starting longitude
		float lonStep = (float) (2 * Math.PI / (float) gridWidth);				// spacing for each longitude
		float latStep = (float) (Math.PI / (float) gridHeight);					// spacing for latitude
		
		for (i = 0; i <= gridWidth; i++) {
			float lon = startLon - ((float) i * lonStep);
			float sinLon = (float) Math.sin(lon);
			float cosLon = (float) Math.cos(lon);
			for (j = 0; j <= gridHeight; j++) {
				// lat runs from 0 at the +z pole to pi at the -z pole, so it is measured from the
				// pole rather than from the equator.
				float lat = latStep * (float) j;
				float sinLat = (float) Math.sin(lat);
				vertexData[i][j][0] = radius * sinLat * cosLon;
				vertexData[i][j][1] = radius * sinLat * sinLon;
				vertexData[i][j][2] = radius * (float) Math.cos(lat);
			}
		}
		
		// Each float takes 32 bits, and the capacity is faces times three vertices times three
		// components; for example, 256 faces give 9216 bytes.
		ByteBuffer vbb = ByteBuffer.allocateDirect(faces * 3 * 3 * 32 / 8);
		vbb.order(ByteOrder.nativeOrder());
		vertexBuffer = vbb.asFloatBuffer();

		ByteBuffer nbb = ByteBuffer.allocateDirect(faces * 3 * 3 * 32 / 8);
		nbb.order(ByteOrder.nativeOrder());
		normalBuffer = nbb.asFloatBuffer();

		if (mapped) {
			ByteBuffer tbb = ByteBuffer.allocateDirect(faces * 3 * 2 * 32 / 8);
			tbb.order(ByteOrder.nativeOrder());
			textureBuffer = tbb.asFloatBuffer();
		}
		
		ByteBuffer ibb = ByteBuffer.allocateDirect(faces * 3 * 16 / 8);
		ibb.order(ByteOrder.nativeOrder());
		indexBuffer = ibb.asShortBuffer();
		
		// Each column pushes vertex pairs down both of its edges to form a strip, and the indices
		// are simply 0, 1, 2 and so on in push order.
		for (i = 0; i < gridWidth; i++) {
			for (j = 0; j <= gridHeight; j++) {
				pushVertex(i, j);
				pushVertex(i + 1, j);
			}	// for(j...
			// On thread interruption, filling stops early and the rest of the buffers stays
			// unwritten.
			if (Thread.currentThread().isInterrupted()) {
				if (DOLOG)
					Log.w(TAG, "interrupted");
				break;
			}
		}	// for(i...

		// Normals are the vertex positions relative to the centre, held in their own buffer.
		normalBuffer.position(0);
		
		// Rewinds the buffers so that GL reads them from the start.
		vertexBuffer.position(0);
		if (mapped) {
			textureBuffer.position(0);
			normalBuffer.position(0);
		}
		indexBuffer.position(0);
	}
	
	public GridPolyhedron(float initRadius, int depth, float textureScale) {
		this(initRadius, depth, textureScale, 0, 0, 0);
	}

	final void pushVertex(int x, int y) {
		// The stored y and z are swapped on output so the poles lie on the GL y axis; the centre
		// offset applies to positions but not to normals.
		vertexBuffer.put(cx + vertexData[x][y][0]);
		vertexBuffer.put(cy + vertexData[x][y][2]);
		vertexBuffer.put(cz + vertexData[x][y][1]);

		normalBuffer.put(vertexData[x][y][0]);
		normalBuffer.put(vertexData[x][y][2]);
		normalBuffer.put(vertexData[x][y][1]);

		if (mapped) {
			// Grid indices are scaled by the inherited texture factors and truncated before
			// dividing; for example, x 3 with factor 1 and gridWidth 16 gives u 0.1875.
			int i = (int) (x * textureScaleX);
			int j = (int) (y * textureScaleY);

			textureBuffer.put((float) i / (float) gridWidth);
			textureBuffer.put((float) j / (float) gridHeight);
		}

		indexBuffer.put(mIndex++);
	}

	@Override
	public final void draw(GL10 gl) {
		gl.glFrontFace(winding);
		
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
		gl.glNormalPointer(GL10.GL_FLOAT, 0, normalBuffer);
		
		int facet = GL10.GL_LINE_STRIP;
		
		// without a texture, outline the grid in blue
		if (!mapped) {
			gl.glLineWidth(2f);
			gl.glColor4f(0f, 0f, 1f, 1f);
			gl.glDrawElements(facet, faces * 3 , GL10.GL_UNSIGNED_SHORT, indexBuffer);
			gl.glColor4f(1f, 1f, 1f, 1f);
		}
		
		gl.glDrawElements(GL10.GL_TRIANGLE_STRIP, faces * 3, GL10.GL_UNSIGNED_SHORT, indexBuffer);	
	}
}	// class
