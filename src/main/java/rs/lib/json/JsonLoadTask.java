package rs.lib.json;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.RsError;
import rs.lib.task.WorkerTask;

/**
 * Loads a JSON object by HTTP GET on a worker thread; a subclass may take the body otherwise. A
 * connection failure ends with the error "noConnection", an HTTP status other than 200 or a body
 * that cannot be taken with "error".
 */
public class JsonLoadTask extends WorkerTask {
	/**
	 * Applied separately to connecting and to reading: 30 seconds each.
	 */
	private static final int TIMEOUT_MS = 30000;
	protected String myUrl;
	private JSONObject myJson;

	public JsonLoadTask(String url) {
		myUrl = url;
	}

	@Override
	protected void doRun() {
		byte[] body;
		try {
			body = get();
		} catch (IOException e) {
			// Any IOException while connecting or reading counts as no connection, whatever its
			// cause.
			myError = new RsError("noConnection", e.toString());
			return;
		}
		// null means get() has already set myError for a status other than 200.
		if (body == null) return;
		try {
			handleBody(body);
		} catch (IOException | JSONException e) {
			// A body that is not valid JSON ends with the id "error".
			myError = new RsError(e);
		}
	}

	/**
	 * The body of a 200 answer; any other status sets myError and gives null.
	 */
	private byte[] get() throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(myUrl).openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			// getResponseCode() opens the connection, so the timeouts must be set before it.
			int status = connection.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				myError = new RsError("error", "HTTP " + status + ", url: " + myUrl);
				return null;
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			try (InputStream in = connection.getInputStream()) {
				byte[] buffer = new byte[8192];
				// Reads 8 KB at a time until end of stream. The whole body is held in memory.
				for (int n; (n = in.read(buffer)) != -1; ) body.write(buffer, 0, n);
			}
			return body.toByteArray();
		} finally {
			// Runs on every path, including a failed read.
			connection.disconnect();
		}
	}

	/**
	 * Runs on the worker thread; the body is JSON here.
	 */
	protected void handleBody(byte[] body) throws IOException, JSONException {
		myJson = new JSONObject(new String(body, "UTF-8"));
	}

	public JSONObject getJson() {
		return myJson;
	}
}
