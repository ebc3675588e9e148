/*
 * Builds the weather server url for a WeatherRequest and loads it as JSON through JsonLoadTask. It
 * keeps the request so that whoever gets the finished task can tell which location, kind and
 * provider the result is for.
 */
package yo.lib.model.weather;

import android.net.Uri;

import java.util.Map;

import rs.lib.json.JsonLoadTask;

/**
 * Loads the weather JSON of a request from the weather server.
 */
public class WeatherLoadTask extends JsonLoadTask {
	public static final String SERVER_URL = "http://weather.example";

	private final WeatherRequest myRequest;

	public WeatherLoadTask(WeatherRequest request) {
		super(composeUrl(request));
		myRequest = request;
	}

	private static String composeUrl(WeatherRequest request) {
		// The path is weather/<requestId>/<locationId>.json. Provider, station and extra params
		// become query parameters only when set.
		Uri.Builder builder = Uri.parse(SERVER_URL).buildUpon()
				.appendPath("weather").appendPath(request.requestId).appendPath(request.locationId + ".json");
		if (request.providerId != null) builder.appendQueryParameter("provider", request.providerId);
		if (request.stationId != null) builder.appendQueryParameter("station", request.stationId);
		if (request.params != null) {
			for (Map.Entry<String, String> param : request.params.entrySet()) builder.appendQueryParameter(param.getKey(), param.getValue());
		}
		return builder.build().toString();
	}

	public WeatherRequest getRequest() {
		return myRequest;
	}
}
