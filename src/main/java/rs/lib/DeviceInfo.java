package rs.lib;

import android.os.Build;

/**
 * The manufacturer is read once, when the class loads, and compared ignoring case.
 */
public class DeviceInfo {
	/** Whether the phone runs Xiaomi's MIUI, whose notifications want their own icon flag. */
	public static final boolean isMiui = "Xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
}
