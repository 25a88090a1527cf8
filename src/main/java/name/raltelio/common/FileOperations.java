package name.raltelio.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Files and bitmaps cached in the app's cache and files directories.
 * A name without a '/' is looked up in the cache directory, then the files directory, and is
 * written to the cache directory; a path with a '/' is used as it is.
 * Lookups return the absolute path of the file found, or null.
 */
public class FileOperations {
	private static final String TAG = "FileOperations";
	private static final String PREFS = "file_operations";

	protected final Context context;
	/** Server folder that fetchBitmap downloads missing files from, or null for none. */
	protected final String baseUrl;

	public FileOperations(Context context, String baseUrl) {
		this.context = context.getApplicationContext();
		this.baseUrl = baseUrl;
	}

	/** Decode options that start at full size (inSampleSize 1), so a caller can double inSampleSize after an OutOfMemoryError. */
	public static class DecodeOptions extends BitmapFactory.Options {
		public DecodeOptions() {
			inSampleSize = 1;
			inPreferredConfig = Bitmap.Config.ARGB_8888;
		}
	}

	/** Accepts names starting with the prefix; a prefix starting with '*' accepts names containing the rest of it. */
	public static class PrefixFilter implements FilenameFilter {
		private final String prefix;

		public PrefixFilter(String prefix) {
			this.prefix = prefix;
		}

		@Override
		public boolean accept(File dir, String name) {
			return prefix.startsWith("*") ? name.contains(prefix.substring(1)) : name.startsWith(prefix);
		}
	}

	/** A PrefixFilter, under the name findFile callers use. */
	public static class PrefixMatcher extends PrefixFilter {
		public PrefixMatcher(String prefix) {
			super(prefix);
		}
	}

	/** Accepts one exact file name. */
	public static class NameMatcher implements FilenameFilter {
		private final String name;

		public NameMatcher(String name) {
			this.name = name;
		}

		@Override
		public boolean accept(File dir, String name) {
			return this.name.equals(name);
		}
	}

	/** Told how a download goes, and asked whether to stop it. */
	public interface ProgressListener {
		boolean isCancelled();

		/** @param progress fraction downloaded, from 0 to 1 */
		void onProgress(float progress);
	}

	private File[] dirs() {
		return new File[] {context.getCacheDir(), context.getFilesDir()};
	}

	/** The file a name is written to: the path itself, or the name in the cache directory. */
	private File target(CharSequence name) {
		String s = name.toString();
		return s.indexOf('/') >= 0 ? new File(s) : new File(context.getCacheDir(), s);
	}

	private static boolean isPresent(File file) {
		return file.isFile() && file.length() > 0;
	}

	/** Absolute path of the named file, or null when it is missing or empty. */
	public String findFile(CharSequence name) {
		if (name == null || name.length() == 0) return null;
		String s = name.toString();
		if (s.indexOf('/') >= 0) {
			return isPresent(new File(s)) ? s : null;
		}
		for (File dir : dirs()) {
			File file = new File(dir, s);
			if (isPresent(file)) return file.getAbsolutePath();
		}
		return null;
	}

	/** Absolute path of the newest file the filter accepts, or null. */
	public String findFile(FilenameFilter filter) {
		File newest = null;
		for (File dir : dirs()) {
			File[] files = dir.listFiles(filter);
			if (files == null) continue;
			for (File file : files) {
				if (isPresent(file) && (newest == null || file.lastModified() > newest.lastModified())) {
					newest = file;
				}
			}
		}
		return newest == null ? null : newest.getAbsolutePath();
	}

	/** Same as {@link #findFile(CharSequence)}. */
	public String findCachedFile(CharSequence name) {
		return findFile(name);
	}

	/** Same as {@link #findFile(FilenameFilter)}. */
	public String findCachedFile(FilenameFilter filter) {
		return findFile(filter);
	}

	/** Same as {@link #findFile(FilenameFilter)}. */
	public String findFilteredCache(FilenameFilter filter) {
		return findFile(filter);
	}

	/** Same as {@link #findFile(CharSequence)}. */
	public CharSequence getCachedFile(CharSequence name) {
		return findFile(name);
	}

	/** Same as {@link #findFile(CharSequence)}. */
	public CharSequence getCachePath(CharSequence key) {
		return findFile(key);
	}

	/**
	 * Decodes a cached file, given by name or path.
	 * @param mutable whether the caller will draw on the result
	 * @param opts decode options, or null; inMutable is set on them when mutable is true
	 * @return the bitmap, or null when the file is missing or can't be decoded
	 */
	public Bitmap loadBitmap(CharSequence name, boolean mutable, BitmapFactory.Options opts) {
		String path = findFile(name);
		if (path == null) return null;
		if (opts == null) opts = new DecodeOptions();
		if (mutable) opts.inMutable = true;
		Bitmap bitmap;
		// A buffered stream rather than decodeFile: every graphics backend decodes a stream, while
		// decodeFile's file-descriptor path can't be opened by all of them.
		try (InputStream in = new BufferedInputStream(new FileInputStream(path))) {
			bitmap = BitmapFactory.decodeStream(in, null, opts);
		} catch (IOException e) {
			return null;
		}
		return mutable ? makeMutable(bitmap, true) : bitmap;
	}

	/** Same as {@link #loadBitmap}. */
	public Bitmap decodeBitmap(CharSequence name, boolean mutable, BitmapFactory.Options opts) {
		return loadBitmap(name, mutable, opts);
	}

	/** Same as {@link #loadBitmap}. */
	public Bitmap readBitmap(CharSequence name, boolean mutable, BitmapFactory.Options opts) {
		return loadBitmap(name, mutable, opts);
	}

	/** Same as {@link #loadBitmap}. */
	public Bitmap decodeCached(CharSequence name, boolean mutable, BitmapFactory.Options opts) {
		return loadBitmap(name, mutable, opts);
	}

	/** Same as {@link #loadBitmap}. */
	public Bitmap decodeCachedBitmap(CharSequence name, boolean mutable, BitmapFactory.Options opts) {
		return loadBitmap(name, mutable, opts);
	}

	/**
	 * Writes a bitmap as JPEG when the name ends in .jpg or .jpeg, as PNG otherwise. The file is
	 * written under a temporary name and then renamed, so readers never see half a file.
	 * @return the absolute path written, or "" on failure
	 */
	public CharSequence saveBitmap(CharSequence name, Bitmap bitmap) {
		if (name == null || !BitmapUtility.isValid(bitmap)) return "";
		File file = target(name);
		String lower = file.getName().toLowerCase(Locale.ROOT);
		boolean jpeg = lower.endsWith(".jpg") || lower.endsWith(".jpeg");
		File part = new File(file.getParentFile(), "." + file.getName() + ".part");
		try {
			file.getParentFile().mkdirs();
			boolean written;
			try (OutputStream out = new FileOutputStream(part)) {
				written = bitmap.compress(jpeg ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 90, out);
			}
			if (written && part.renameTo(file)) return file.getAbsolutePath();
		} catch (IOException e) {
			Log.w(TAG, "saveBitmap " + file, e);
		}
		part.delete();
		return "";
	}

	/** Same as {@link #saveBitmap}. */
	public CharSequence writeBitmap(CharSequence name, Bitmap bitmap) {
		return saveBitmap(name, bitmap);
	}

	/**
	 * Adds a bitmap to the device's picture gallery.
	 * @return the new picture's content URI, or "" on failure
	 */
	public CharSequence saveToGallery(CharSequence name, Bitmap bitmap) {
		if (!BitmapUtility.isValid(bitmap)) return "";
		String uri = MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, String.valueOf(name), null);
		return uri == null ? "" : uri;
	}

	/** Writes text to a file, given by name or path, replacing what it held. */
	public boolean writeFile(String path, String text) {
		File file = target(path);
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
			return true;
		} catch (IOException e) {
			Log.w(TAG, "writeFile " + file, e);
			return false;
		}
	}

	/** Stores a string under a key, such as the file last cached for a map key; "" clears it. */
	public void putString(String key, String value) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(key, value).apply();
	}

	/** Same as {@link #putString}. */
	public void writeText(String key, String text) {
		putString(key, text);
	}

	/** A copy of the bitmap, or null when it is invalid or memory runs short. */
	public Bitmap copyBitmap(Bitmap source, boolean mutable) {
		if (!BitmapUtility.isValid(source)) return null;
		Bitmap.Config config = source.getConfig() != null ? source.getConfig() : Bitmap.Config.ARGB_8888;
		return source.copy(config, mutable);
	}

	/**
	 * The bitmap itself when it is already mutable, otherwise a mutable copy.
	 * @param recycle whether to recycle the source once it has been copied
	 */
	public Bitmap makeMutable(Bitmap source, boolean recycle) {
		if (!BitmapUtility.isValid(source) || source.isMutable()) return source;
		Bitmap copy = copyBitmap(source, true);
		if (recycle && copy != null) source.recycle();
		return copy;
	}

	/** Same as {@link #makeMutable}. */
	public Bitmap makeMutableCopy(Bitmap source, boolean recycle) {
		return makeMutable(source, recycle);
	}

	/** This class keeps no bitmaps, so this only asks for a collection before a large decode. */
	public void releaseMemory() {
		System.gc();
	}

	/**
	 * Deletes the files of a directory that the filter accepts.
	 * @param keep name or path of a file to spare, or null
	 * @return the number of files deleted
	 */
	public int deleteMatching(String dir, FilenameFilter filter, CharSequence keep) {
		File[] files = new File(dir).listFiles(filter);
		int count = 0;
		if (files == null) return 0;
		for (File file : files) {
			if (keep != null && (file.getName().contentEquals(keep) || file.getAbsolutePath().contentEquals(keep))) continue;
			if (file.delete()) count++;
		}
		return count;
	}

	/**
	 * Deletes the cached files whose names start with the prefix (see {@link PrefixFilter}).
	 * @param keep name or path of a file to spare, or null or ""
	 * @return the number of files deleted
	 */
	public int deleteFiles(String prefix, String keep) {
		int count = 0;
		for (File dir : dirs()) {
			count += deleteMatching(dir.getPath(), new PrefixFilter(prefix), keep);
		}
		return count;
	}

	/** Same as {@link #deleteFiles} with no file spared. */
	public int deleteWithPrefix(String prefix) {
		return deleteFiles(prefix, null);
	}

	/** Deletes the cached files with the prefix that were last written more than maxAgeMillis ago. */
	public int deleteOld(String prefix, long maxAgeMillis) {
		final PrefixFilter prefixFilter = new PrefixFilter(prefix);
		final long cutoff = System.currentTimeMillis() - maxAgeMillis;
		FilenameFilter filter = (dir, name) -> prefixFilter.accept(dir, name) && new File(dir, name).lastModified() < cutoff;
		int count = 0;
		for (File dir : dirs()) {
			count += deleteMatching(dir.getPath(), filter, null);
		}
		return count;
	}

	/** Deletes the file at a path; false when there was none. */
	public static boolean delete(String path) {
		return path != null && new File(path).delete();
	}

	/** Same as {@link #delete}. */
	public static boolean deleteFile(CharSequence path) {
		return path != null && delete(path.toString());
	}

	/** Same as {@code fetchBitmap(name, null, null)}. */
	public CharSequence fetchBitmap(CharSequence name) {
		return fetchBitmap(name, null, null);
	}

	/** Same as {@code fetchBitmap(name, progress, null)}. */
	public CharSequence fetchBitmap(CharSequence name, ProgressListener progress) {
		return fetchBitmap(name, progress, null);
	}

	/**
	 * Downloads a file into the cache under the given name.
	 * @param progress told the fraction downloaded, and asked whether to stop; or null
	 * @param source URL to download from, or null for baseUrl followed by the name
	 * @return the cached file's absolute path, or null when nothing was downloaded
	 */
	public CharSequence fetchBitmap(CharSequence name, ProgressListener progress, CharSequence source) {
		if (source == null && baseUrl == null) return null;
		String url = source != null ? source.toString() : baseUrl + name;
		File file = target(name);
		File part = new File(file.getParentFile(), "." + file.getName() + ".part");
		HttpURLConnection connection = null;
		try {
			connection = openConnection(url);
			long total = connection.getContentLength();
			long done = 0;
			file.getParentFile().mkdirs();
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
				byte[] buffer = new byte[16384];
				for (int n; (n = in.read(buffer)) > 0; ) {
					if (progress != null && progress.isCancelled()) throw new InterruptedIOException("cancelled");
					out.write(buffer, 0, n);
					done += n;
					if (progress != null && total > 0) progress.onProgress((float) done / total);
				}
			}
			if (done > 0 && part.renameTo(file)) return file.getAbsolutePath();
		} catch (IOException e) {
			Log.w(TAG, "fetchBitmap " + url + ": " + e);
		} finally {
			if (connection != null) connection.disconnect();
			part.delete();
		}
		return null;
	}

	/** Opens an HTTP GET and checks for a 200 answer; the caller disconnects. */
	static HttpURLConnection openConnection(CharSequence url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
		connection.setConnectTimeout(15000);
		connection.setReadTimeout(30000);
		int code = connection.getResponseCode();
		if (code != HttpURLConnection.HTTP_OK) {
			connection.disconnect();
			throw new IOException("HTTP " + code + " from " + url);
		}
		return connection;
	}
}
