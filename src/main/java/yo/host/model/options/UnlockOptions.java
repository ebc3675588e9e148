package yo.host.model.options;

/**
 * The debug option that unlocks every landscape; off.
 */
public class UnlockOptions {
	/**
	 * Private with no setter, so isUnlockAll() always returns false.
	 */
	private static boolean ourIsUnlockAll = false;

	public static boolean isUnlockAll() {
		return ourIsUnlockAll;
	}
}
