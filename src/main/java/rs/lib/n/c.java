package rs.lib.n;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.RsError;
import rs.lib.u.h;

/**
 * Loads a JSON object by HTTP GET on a worker thread. A connection failure ends with the error
 * "noConnection", an HTTP status other than 200 or a body that is not JSON with "error".
 */
public class c extends h {
	private static final int TIMEOUT_MS = 30000;
	protected String myUrl;
	private JSONObject myJson;

	public c(String url) {
		myUrl = url;
	}

	@Override
	protected void doRun() {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(myUrl).openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			int status = connection.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				myError = new RsError("error", "HTTP " + status + ", url: " + myUrl);
				return;
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			try (InputStream in = connection.getInputStream()) {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1; ) body.write(buffer, 0, n);
			}
			myJson = new JSONObject(body.toString("UTF-8"));
		} catch (IOException e) {
			myError = new RsError("noConnection", e.toString());
		} catch (JSONException e) {
			myError = new RsError(e);
		} finally {
			if (connection != null) connection.disconnect();
		}
	}

	public JSONObject getJson() {
		return myJson;
	}

	public String getUrl() {
		return myUrl;
	}
}
