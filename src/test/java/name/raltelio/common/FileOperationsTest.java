package name.raltelio.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real PNG encoding and decoding
public class FileOperationsTest {
	@Test
	public void savesFindsAndDeletesByPrefix() {
		Context context = RuntimeEnvironment.getApplication();
		FileOperations fileOps = new FileOperations(context, null);
		Bitmap face = Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888);
		face.eraseColor(Color.RED);

		// As ClockViewsFactory: nothing is found until saveBitmap has written the file.
		assertNull(fileOps.findFile("widgetface_1_2.png"));
		String path = fileOps.saveBitmap("widgetface_1_2.png", face).toString();
		assertEquals(new File(context.getCacheDir(), "widgetface_1_2.png").getAbsolutePath(), path);
		assertEquals(path, fileOps.findFile("widgetface_1_2.png"));

		// As graphics/ShadowGraphics: getCachedFile, then a mutable loadBitmap.
		Bitmap loaded = fileOps.loadBitmap(fileOps.getCachedFile("widgetface_1_2.png"), true, null);
		assertEquals(8, loaded.getWidth());
		assertTrue(loaded.isMutable());
		assertEquals(Color.RED, loaded.getPixel(3, 2));

		// As TerraFileOps: the newest file with a prefix.
		String older = fileOps.saveBitmap("clock_c_1.png", face).toString();
		String newer = fileOps.saveBitmap("clock_c_2.png", face).toString();
		assertTrue(new File(older).setLastModified(System.currentTimeMillis() - 3600000L));
		assertEquals(newer, fileOps.findFile(new FileOperations.PrefixMatcher("clock_c_")));
		assertNull(fileOps.findFile(new FileOperations.NameMatcher("clock_c_3.png")));

		// As ClockViewsFactory: only the crops older than the age go.
		assertEquals(0, fileOps.deleteOld("widgetface_", 600000L));
		assertEquals(1, fileOps.deleteOld("clock_c_", 600000L));
		assertEquals(newer, fileOps.findFile(new FileOperations.PrefixMatcher("clock_c_")));

		// As TerraTimeApp: a PrefixFilter in the files directory, then deleteWithPrefix.
		File files = context.getFilesDir();
		assertTrue(fileOps.writeFile(new File(files, "widget_hash_7").getPath(), "7"));
		assertTrue(fileOps.writeFile(new File(files, "widget_list").getPath(), "7"));
		assertEquals(1, fileOps.deleteMatching(files.getAbsolutePath(), new FileOperations.PrefixFilter("widget_hash_"), null));
		assertTrue(new File(files, "widget_list").exists());
		assertEquals(1, fileOps.deleteWithPrefix("clock_c_"));

		// As the widgets: "*_s_" matches inside names, and the file to keep is spared.
		String surface = fileOps.saveBitmap("surface_s_512.png", face).toString();
		fileOps.saveBitmap("ice_s_512.png", face);
		assertEquals(1, fileOps.deleteFiles("*_s_", surface));
		assertEquals(surface, fileOps.findFile(new FileOperations.PrefixFilter("*_s_")));

		// As BaseChannel: the static delete by path.
		assertTrue(FileOperations.delete(path));
		assertFalse(FileOperations.delete(path));
		assertNull(fileOps.findFile("widgetface_1_2.png"));
	}
}
