/*
 * Builds one sphere mesh of radius 2 at depth 3 and zoom 1, then checks the tile count, that each
 * tile's vertex buffer holds only points on the sphere, and the size of the shared index buffer.
 */
package name.raltelio.common.graphics;

import static org.junit.Assert.assertEquals;

import java.nio.FloatBuffer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The mesh only: the GL calls (uploadTextures, bindTileTexture) can't run here. */
@RunWith(RobolectricTestRunner.class)
public class GridPolyhedronTest {
    @Test
    public void everyTileIsFilledWithVerticesOnTheSphere() {
        GridPolyhedron.Builder builder = new GridPolyhedron.Builder(2f, 3);
        builder.setZoom(1);
        GridPolyhedron globe = builder.create();

        // depth 3: 16 x 8 bands; zoom 1: 2 x 2 tiles of 8 columns, each a strip of 2 * (4 + 1) + 2
        assertEquals(4, globe.getTiles().size());
        // 8 columns × 12 strip vertices gives 96 per tile.
        assertEquals(8 * 12, globe.getVerticesPerTile());
        for (FloatBuffer vertices : globe.getVertexBuffers()) {
            // At three floats per vertex, each buffer holds 288 floats.
            assertEquals(3 * globe.getVerticesPerTile(), vertices.remaining());
            while (vertices.hasRemaining()) {
                float x = vertices.get(), y = vertices.get(), z = vertices.get();
                assertEquals(2.0, Math.sqrt(x * x + y * y + z * z), 1e-5);
            }
        }
        assertEquals(globe.getVerticesPerTile(), globe.getIndexBuffer().remaining());
        // The last of the 96 indices is 95.
        assertEquals(globe.getVerticesPerTile() - 1, globe.getIndexBuffer().get(globe.getVerticesPerTile() - 1));
    }
}
