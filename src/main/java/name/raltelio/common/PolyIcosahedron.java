/*
 * Builds a sphere mesh for OpenGL ES by recursively splitting 22 starting triangles of an
 * icosahedron and pushing each final triangle's corners into direct native-order buffers. The
 * constructor sizes the buffers from the face count and drives subdivide, which calls pushVertex
 * for each corner. It then rewinds the buffers so draw can pass them to GL. Vertices are not
 * shared: each pushed corner takes the next index, and when mapped also gets a longitude/latitude
 * texture coordinate.
 */
package name.raltelio.common;

import android.graphics.Color;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Generates a sphere based on a recursively-subdivided icosahedron.
 */
public class PolyIcosahedron extends AstroCalc.Polyhedron {

	static String TAG;
	volatile boolean mapped = false;
	volatile boolean illuminated = true;
	volatile FloatBuffer mFVertexBuffer, mFNormalBuffer;
	volatile ShortBuffer mIndexBuffer;
	short mIndex = 0;

	int faces;
	float cx = 0f, cy = 0f, cz = 0f;
	float radius;
	private float red = 1f, green = 1f, blue = 1f;

	public PolyIcosahedron(boolean mapped, float radius, int recursionLevel,
			float center_x, float center_y, float center_z, boolean illuminated) {
		super(1);
		TAG = getClass().getSimpleName();
		cx = center_x; cy = center_y; cz = center_z;
		this.mapped = mapped;
		this.radius = radius;
		this.illuminated = illuminated;

		// The initial coordinates of the icosahedron.
		final float x = 0.5257311f;
		// The base corners lie on the unit sphere: 0.5257311² + 0.8506508² ≈ 1.
		final float z = 0.8506508f;

		// Entries 13 to 15 repeat entries 5, 7 and 12 with x = −0.000001, so atan2 in pushVertex
		// places them at longitude −180 instead of +180, on the other side of the texture seam.
		float[][] vdata = {
				{    -x,  0f,     z  }, 
				{     x,  0f,     z  }, 
				{    -x,  0f,    -z  }, 
				{     x,  0f,    -z  }, 
				{    0f,     z,     x }, 
				{    0f,     z,     -x }, 
				{    0f,     -z,    x }, 
				{    0f,     -z,    -x}, 
				{    z,      x,    0f },   
				{    -z,     x,    0f }, 
				{    z,      -x,    0f }, 
				{    -z,     -x,    0f },
				{    0f,    0f,   -1f}    ,
				{    -0.000001f,     z,   -x },
				{    -0.000001f,    -z,   -x },
				{    -0.000001f,    0f,   -1f }
		};
		int[][] tindices = {
				{0,4,1},    {0,9,4},    {9,13,4},   {4,5,8},    {4,8,1},    
				{8,10,1},   {8,3,10},   {5,3,8},    {13,2,15},  {5,12,3},    
				{2,14,15},  {12,7,3},   {7,10,3},   {7,6,10},   {14,11,6}, 
				{11,0,6},   {0,1,6},    {6,1,10},   {9,0,11},   {9,11,2},
				{9,2,13},   {14,2,11} };

		final int BASE_FACES = tindices.length;
		// Each level splits every face into four: level 2 gives 22 × 16 = 352 faces and 1056
		// vertices.
		faces = (int) (BASE_FACES * Math.pow(4, recursionLevel));

		// Three vertices per face, three floats each, four bytes per float.
		ByteBuffer vbb = ByteBuffer.allocateDirect(faces * 3 * 3 * (Float.SIZE / Byte.SIZE));
		vbb.order(ByteOrder.nativeOrder());
		mFVertexBuffer = vbb.asFloatBuffer();

		ByteBuffer nbb = ByteBuffer.allocateDirect(faces * 3 * 3 * (Float.SIZE / Byte.SIZE));
		nbb.order(ByteOrder.nativeOrder());
		mFNormalBuffer = nbb.asFloatBuffer();

		if (mapped) {
			ByteBuffer tbb = ByteBuffer.allocateDirect(faces * 3 * 2 * (Float.SIZE / Byte.SIZE));
			tbb.order(ByteOrder.nativeOrder());
			textureBuffer = tbb.asFloatBuffer();			
		}

		ByteBuffer ibb = ByteBuffer.allocateDirect(faces * 3 * (Short.SIZE / Byte.SIZE));
		ibb.order(ByteOrder.nativeOrder());
		mIndexBuffer = ibb.asShortBuffer();

		for (int i = 0; i < BASE_FACES; ++i) {
			try {
				if (this.radius < 2f) {
					subdivide(vdata[tindices[i][0]], vdata[tindices[i][1]], vdata[tindices[i][2]], recursionLevel);
				} else {		// "flipped-inside-out" option for inside
					// Reversing the corner order flips the winding so faces point inward, and one
					// fewer level is used, never below zero.
					subdivide(vdata[tindices[i][2]], vdata[tindices[i][1]], vdata[tindices[i][0]],
							Math.max(0, recursionLevel -1));
				}
				// An interrupt on the building thread stops adding faces; an exception is printed
				// and also ends the loop.
				if (Thread.currentThread().isInterrupted()) break;
			} catch (Exception e) {
				e.printStackTrace();
				break;
			}
		}
		((Buffer) mFVertexBuffer).position(0);
		((Buffer) mFNormalBuffer).position(0);
		// Like the vertex, normal and index buffers, the texture buffer is rewound after the puts
		// so GL reads from its start; it exists only when mapped.
		if (mapped) {
			((Buffer) textureBuffer).position(0);
		}
		((Buffer) mIndexBuffer).position(0);
	}

	public PolyIcosahedron(boolean mapped, float radius, int recursionLevel, boolean illuminated) {
		this(mapped, radius, recursionLevel , 0f, 0f, 0f, illuminated);
	}

	/**
	 * Position is the center plus the unit point scaled by radius, and the unit point itself
	 * serves as the normal; v2 and v3 are the other corners, used only at a pole.
	 */
	final void pushVertex(float[] point, float[] v2, float[] v3){
		mFVertexBuffer.put(cx+point[0]*radius); 
		mFVertexBuffer.put(cy+point[1]*radius);
		mFVertexBuffer.put(cz+point[2]*radius);
		mFNormalBuffer.put(point[0]);
		mFNormalBuffer.put(point[1]);
		mFNormalBuffer.put(point[2]);
		if (mapped) {
			double x = point[0];
			double y = point[1];
			double z = point[2];
			// Latitude is the angle from +y, 0 at the +y pole and 180 at the −y pole, so texY runs
			// 0 to 1 downward; longitude atan2(x, z) is 0 at (0, 0, 1), giving texX 0.5.
			double lat = Math.acos(y);
			lat = Math.toDegrees(lat);
			double lon = Math.atan2(x, z);
			lon = Math.toDegrees(lon);
			// At a pole the longitude is undefined, so use the average of the other two corners
			if (lat == 0 || lat == 180) {
				// Poles do occur: the midpoint of base corners 4 and 5 normalizes to (0, 1, 0).
				double lon2 = Math.toDegrees(Math.atan2(v2[0], v2[2]));
				double lon3 = Math.toDegrees(Math.atan2(v3[0], v3[2]));
				lon = (lon2 + lon3) / 2;
			}
			float texX = ((float) lon + 180) / 360;
			float texY = (float) lat / 180;
			if (mapped) {
				// The coordinates are scaled by the inherited textureScaleX and textureScaleY.
				texX *= textureScaleX;
				texY *= textureScaleY;
			}
			textureBuffer.put(texX);
			textureBuffer.put(texY);
		}
		mIndexBuffer.put(mIndex++);
	}

	/**
	 * Recursively subdivide a face of the icosahedron to build the
	 * polygon tessellation.
	 *  
	 * @param v1		First corner		
	 * @param v2		Second corner		
	 * @param v3		Third corner		
	 * @param depth		Recursion depth
	 * @throws Exception
	 */
	final void subdivide(float[] v1, float[] v2, float[] v3, int depth) throws Exception  {
		// At depth 0 the triangle is emitted, each corner passed with the other two.
		if(depth==0) {
			pushVertex(v1, v2, v3);
			pushVertex(v2, v1, v3);
			pushVertex(v3, v1, v2);
			return;
		}
		// Edge midpoints are summed and then normalized back onto the unit sphere, so every pushed
		// point keeps length 1 and stays usable as a normal.
		float[] v12=new float[]{0, 0, 0};
		float[] v23=new float[]{0, 0, 0};
		float[] v31=new float[]{0, 0, 0};
		for (int i=0; i<3; i++) {
			v12[i]=v1[i]+v2[i];
			v23[i]=v2[i]+v3[i];
			v31[i]=v3[i]+v1[i];
		}
		normalize3(v12);
		normalize3(v23);
		normalize3(v31);
		// The three corner triangles and the middle one keep the parent's winding.
		subdivide(v1, v12, v31, depth-1);
		subdivide(v2, v23, v12, depth-1);
		subdivide(v3, v31, v23, depth-1);
		subdivide(v12, v23, v31, depth-1);
	}

	/**
	 * Draws faces × 3 indices as unsigned shorts; unmapped spheres turn off texturing and use the
	 * setColor color at full opacity.
	 */
	@Override
	public final synchronized void draw(GL10 gl) {
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mFVertexBuffer);
		gl.glNormalPointer(GL10.GL_FLOAT, 0, mFNormalBuffer);
		if (!mapped) {
			gl.glDisable(GL10.GL_TEXTURE_2D);
			gl.glColor4f(red, green, blue, 1);
		}
		gl.glDrawElements(GL10.GL_TRIANGLES, faces * 3, GL10.GL_UNSIGNED_SHORT, mIndexBuffer);
	}
	
	/**
	 * Converts 0–255 channels to 0–1, so 0xFF8000 gives 1, 0.502, 0; alpha in color is ignored.
	 */
	public final void setColor(int color) {
		red = (float) Color.red(color) / 255f;
		green = (float) Color.green(color) / 255f;
		blue = (float) Color.blue(color) / 255f;
	}
}
