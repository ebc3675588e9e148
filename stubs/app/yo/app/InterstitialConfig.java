package yo.app;

/**
 * Stand-in for the ad service's settings of the next interstitial ad: how long it takes to load.
 */
public class InterstitialConfig {
	public long loadMs = 3000;
}
