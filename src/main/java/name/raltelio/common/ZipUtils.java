package name.raltelio.common;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtils {

	private static final BaseApplication.LoggingConfig logConfig = BaseApplication.loggingConfig;

	public static void zipFiles(String zipName, String... files) throws IOException {

		BufferedInputStream origin;
		// Opening the stream replaces any existing file at zipName.
		FileOutputStream dest = new FileOutputStream(zipName);
		ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));
		try {
			final int BUFFER_SIZE = 2048;
			byte[] data = new byte[BUFFER_SIZE];

			for (String fileName : files) {
				if (logConfig.enabled) Log.v("Zipper", "zip, adding: " + fileName);
				try {
					FileInputStream fi = new FileInputStream(fileName);
					origin = new BufferedInputStream(fi, BUFFER_SIZE);

					// Entries keep only the file name, so two paths with the same name make
					// putNextEntry throw ZipException.
					ZipEntry entry = new ZipEntry(fileName.substring(fileName.lastIndexOf("/") + 1));
					out.putNextEntry(entry);
					int count;

					while ((count = origin.read(data, 0, BUFFER_SIZE)) != -1) {
						out.write(data, 0, count);
					}
					origin.close();
				} catch (FileNotFoundException e) {
					if (logConfig.enabled) Log.w("Zipper", "zip, not found:" + fileName);
				}
			}
		} finally {
			// Closing also writes the zip's central directory, so the archive is incomplete until
			// this runs.
			out.close();
		}
	}
}
