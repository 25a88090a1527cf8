package name.raltelio.common;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * Fetches JSON objects over HTTP, and is the file cache of subclasses that also download
 * bitmaps from a server folder.
 */
public class JsonFetcher extends FileOperations {

	public JsonFetcher(Context context, String baseUrl) {
		super(context, baseUrl);
	}

	/**
	 * HTTP GET of a JSON object. Blocks, so call it off the main thread.
	 * @throws IOException when the server can't be reached or answers other than 200
	 * @throws JSONException when the answer is not a JSON object
	 */
	public static JSONObject fetch(CharSequence url) throws IOException, JSONException {
		HttpURLConnection connection = openConnection(url);
		try (InputStream in = connection.getInputStream()) {
			ByteArrayOutputStream text = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; ) {
				text.write(buffer, 0, n);
			}
			return new JSONObject(text.toString("UTF-8"));
		} finally {
			connection.disconnect();
		}
	}

	/** Same as {@link #fetch}. */
	public static JSONObject fetchJson(String url) throws IOException, JSONException {
		return fetch(url);
	}
}
