/*
 * Reads and writes one row per location, request and provider: the weather JSON as text plus the
 * time it was loaded. The single instance is made lazily from the app context.
 */
package yo.lib.model.weather.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.Debug;
import rs.lib.RsSystem;

/**
 * The weather kept on disk, in the SQLite database "weather.db". A null request or provider id is
 * stored as an empty string.
 */
public class WeatherDatabaseHolder extends SQLiteOpenHelper {
	private static WeatherDatabaseHolder instance;

	private WeatherDatabaseHolder(Context context) {
		super(context, "weather.db", null, 1);
	}

	/**
	 * Synchronized so that concurrent first calls make only one helper.
	 */
	public static synchronized WeatherDatabaseHolder geti() {
		if (instance == null) instance = new WeatherDatabaseHolder(RsSystem.getInstance().getContext());
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The composite primary key is what lets putEntity replace an earlier row for the same
		// key.
		db.execSQL("CREATE TABLE weather (locationId TEXT NOT NULL, requestId TEXT NOT NULL, providerId TEXT NOT NULL, "
				+ "json TEXT NOT NULL, updateTime INTEGER NOT NULL, PRIMARY KEY (locationId, requestId, providerId))");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Ids are matched exactly as given, so a caller must pass the empty string that putEntity
	 * writes for a null id. Returns null when no row exists or when the stored JSON fails to
	 * parse; the cursor is closed either way.
	 */
	public WeatherCacheEntity getEntity(String locationId, String requestId, String providerId) {
		Cursor cursor = getReadableDatabase().query("weather", new String[] {"json", "updateTime"},
				"locationId = ? AND requestId = ? AND providerId = ?", new String[] {locationId, requestId, providerId}, null, null, null);
		try {
			if (!cursor.moveToFirst()) return null;
			WeatherCacheEntity entity = new WeatherCacheEntity(locationId, requestId, providerId);
			// The stored load time is kept, so expiry still counts from the original load, not
			// from this read.
			entity.setJson(new JSONObject(cursor.getString(0)), cursor.getLong(1));
			return entity;
		} catch (JSONException e) {
			Debug.error("WeatherDatabaseHolder, bad json, locationId=" + locationId);
			return null;
		} finally {
			cursor.close();
		}
	}

	public void putEntity(WeatherCacheEntity entity) {
		ContentValues values = new ContentValues();
		values.put("locationId", entity.locationId);
		// Null ids become empty strings because the columns are NOT NULL.
		values.put("requestId", entity.requestId == null ? "" : entity.requestId);
		values.put("providerId", entity.providerId == null ? "" : entity.providerId);
		// Needs an entity that has JSON, since the column is NOT NULL; WeatherCache.update calls
		// this only after setJson.
		values.put("json", entity.getJson().toString());
		values.put("updateTime", entity.getUpdateTime());
		// CONFLICT_REPLACE overwrites the row with the same key, so each key keeps only its latest
		// load.
		getWritableDatabase().insertWithOnConflict("weather", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}
}
