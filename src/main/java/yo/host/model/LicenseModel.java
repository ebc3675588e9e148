package yo.host.model;

/**
 * Whether this copy is the full version. There is no purchase here: it is not, unless a test sets
 * it.
 */
public class LicenseModel {
	/**
	 * Only setFullVersion changes this. Nothing here saves it.
	 */
	private boolean myIsFullVersion = false;

	public boolean isFullVersion() {
		return myIsFullVersion;
	}

	public void setFullVersion(boolean value) {
		myIsFullVersion = value;
	}
}
