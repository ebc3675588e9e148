/*
 * Parses a landscape manifest from a stream of JSON into plain fields that getters read. Width,
 * height and sky can be changed afterwards through setters.
 */
package yo.lib.stage.landscape;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.json.JsonUtil;

import yo.lib.utils.IoUtils;

/**
 * The manifest of a landscape, landscape.ywlj: name, photo size, rotation, horizon level, whether
 * the sky shows, and depth.
 */
public class LandscapeManifest {
	private String myName;
	private int myWidth;
	private int myHeight;
	private int myRotation;
	private int myHorizonLevel;
	private boolean myWantSky = true;
	private DepthInfo myDepthInfo;

	/**
	 * Reads the stream to its end and leaves it open.
	 */
	public static LandscapeManifest loadJson(String url, InputStream in) throws IOException, JSONException {
		// The whole stream is read into memory and decoded as UTF-8 before parsing; malformed JSON
		// throws JSONException.
		JSONObject json = new JSONObject(new String(IoUtils.readAll(in), "UTF-8"));
		LandscapeManifest manifest = new LandscapeManifest();
		manifest.myName = JsonUtil.getString(json, "name");
		// Missing numeric keys read as 0; for example, a manifest without rotation gives 0.
		manifest.myWidth = json.optInt("width");
		manifest.myHeight = json.optInt("height");
		manifest.myRotation = json.optInt("rotation");
		manifest.myHorizonLevel = json.optInt("horizonLevel");
		// When the key is absent, it defaults to true, the same as the field's initial value.
		manifest.myWantSky = json.optBoolean("wantSky", true);
		// Only the presence of depth counts and its value is not read; without it, getDepthInfo
		// returns null.
		if (json.has("depth")) manifest.myDepthInfo = new DepthInfo();
		return manifest;
	}

	public String getName() {
		return myName;
	}

	public int getWidth() {
		return myWidth;
	}

	public void setWidth(int width) {
		myWidth = width;
	}

	public int getHeight() {
		return myHeight;
	}

	public void setHeight(int height) {
		myHeight = height;
	}

	public int getRotation() {
		return myRotation;
	}

	public int getHorizonLevel() {
		return myHorizonLevel;
	}

	public boolean wantSky() {
		return myWantSky;
	}

	public void setWantSky(boolean value) {
		myWantSky = value;
	}

	public DepthInfo getDepthInfo() {
		return myDepthInfo;
	}
}
