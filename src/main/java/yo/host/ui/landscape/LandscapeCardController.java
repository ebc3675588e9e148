/*
 * Shows the photo landscapes of the selected location as a horizontal list of thumbnail cards,
 * each marked unlocked, locked or new, and sends taps either to the selection listener or to an
 * unlock dialog. setSelectedUrl must come before bind, because bind uses it to pick the
 * highlighted card; cardSize is read when each card is built and during the scroll after layout.
 * Each card's thumbnail load goes through a shared counter that reports start and end to the
 * LoadingListener. release arms a static timer that drops the thumbnails from Picasso's cache
 * later, and the next bind cancels that timer.
 */
package yo.host.ui.landscape;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rs.lib.Debug;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.display.Point;
import rs.lib.locale.RsLocale;
import rs.lib.util.Timer;

import yo.app.InterstitialConfig;
import yo.app.InterstitialController;
import yo.app.R;
import yo.host.Host;
import yo.host.model.HostModel;
import yo.host.model.LicenseModel;
import yo.host.model.options.UnlockOptions;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfo;
import yo.lib.radar.utils.LayoutUtils;
import yo.lib.skyeraser.ui.view.ProgressView;
import yo.lib.stage.landscape.LandscapeInfoCollection;
import yo.lib.stage.landscape.LocalLandscapeInfo;
import yo.lib.ui.RoundedTransformation;

public class LandscapeCardController {
	private AlertDialog dialog;
	private ImageLoadCallback imageCallback;
	private LandscapeOrganizerActivity activity;
	private LayoutInflater inflater;
	private PhotoAdapter adapter;
	private RecyclerView recyclerView;
	private Picasso picasso;
	private String selectedUrl;
	private SelectionListener selectionListener;
	private InterstitialController interstitialController;
	/**
	 * Whole seconds left on the progress view while an interstitial loads; tickCountdown lowers it
	 * once a second.
	 */
	private int countdownSeconds;
	private int padding;
	private RoundedTransformation transformation;
	private ProgressView progressView;
	/**
	 * Starts at 1x1, so cards built before setCardSize get a size of one pixel.
	 */
	private Point cardSize = new Point(1, 1);
	private LoadingListener loadingListener;
	/**
	 * True from showProgress until hideProgress; it stops the countdown and decides what
	 * cancelPendingAd returns.
	 */
	private boolean loading = false;
    /**
     * Created with the constructing thread's looper; the countdown ticks run on that thread.
     */
    private Handler handler = new Handler();
	@Nullable
	private InstallListener installListener;
	private LocationInfo locationInfo;

	static {
		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
	}

	public void bind(LandscapeOrganizerActivity activity) {
		this.activity = activity;
		picasso = Picasso.with(activity);
		imageCallback = new ImageLoadCallback();
		imageCallback.owner = new WeakReference<>(this);
		progressView = (ProgressView) activity.findViewById(R.id.progress_view);

		LocationManager locationManager = Host.getInstance().getModel().getLocationManager();
		String locationId = locationManager.resolveId(locationManager.getSelectedId());
		this.locationInfo = LocationInfoCollection.geti().get(locationId);

		ServerLocationInfo serverInfo = this.locationInfo.getServerInfo();

		// A timer left by an earlier release is cancelled here, so reopening the screen within the
		// delay keeps the cached thumbnails; clearCache also checks this field and does nothing
		// once it is null.
		if (disposeTimer != null) {
			Debug.log("PhotoLandscapeCardController", "init: removing dispose timer");
			disposeTimer.cancel();
			disposeTimer = null;
		}
		ServerLocationInfo.LandscapeItem[] landscapeItems = serverInfo.getLandscapeItems();
		// A null or empty item array hides the card with INVISIBLE, so it still takes up its
		// layout space.
		boolean hasItems = landscapeItems != null && landscapeItems.length > 0;
		this.activity.findViewById(R.id.photo_landscapes_card).setVisibility(hasItems ? View.VISIBLE : View.INVISIBLE);

		this.recyclerView = (RecyclerView) this.activity.findViewById(R.id.photo_landscapes);
		RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this.activity, LinearLayoutManager.HORIZONTAL, false);

		this.recyclerView.setLayoutManager(layoutManager);

		adapter = new PhotoAdapter(landscapeItems);
		// -1 when selectedUrl is null or matches no item, which leaves every card unhighlighted.
		final int selectedIndex = indexOfSelected(landscapeItems);

		adapter.setSelectedIndex(selectedIndex);
		this.recyclerView.setAdapter(adapter);

		this.inflater = LayoutInflater.from(activity);

		padding = LayoutUtils.convertDipToPixels(activity, 5);
		transformation = new RoundedTransformation(padding, 0);

		// scroll the list so that the selected card is in view
		recyclerView.post(new Runnable() {
			                  public void run() {
				                  if (selectedIndex >= 2) {
					                  if (selectedIndex == adapter.getItemCount() - 1) {
						                  LandscapeCardController.this.recyclerView.scrollToPosition(selectedIndex);
					                  } else {
						                  int offset = Math.round(LandscapeCardController.this.cardSize.x) * (selectedIndex - 2) + Math.round(LandscapeCardController.this.cardSize.x / 2.0F);
						                  LandscapeCardController.this.recyclerView.scrollBy(offset, LandscapeCardController.this.recyclerView.getScrollY());
					                  }
				                  }

			                  }
		                  }
		);
		LicenseModel hostSettings = Host.getInstance().getModel().getLicenseModel();


		// The interstitial is prepared only when landscapes are not all unlocked globally, the
		// debug unlock-all option is off and the license is not the full version.
		if (!HostModel.allLandscapesUnlocked && (!Debug.enabled || !UnlockOptions.isUnlockAll()) && !hostSettings.isFullVersion()) {
			showInterstitial();
		}
	}

	/**
	 * A config left on Host is used once and then cleared, so the next call falls back to the
	 * default controller. Unlocks are reported as selections with interstitialShown set to true,
	 * and load progress drives the countdown view.
	 */
	private void showInterstitial() {
		InterstitialConfig pendingConfig = Host.getInstance().getInterstitialConfig();
		if (pendingConfig == null) {
			this.interstitialController = new InterstitialController(activity);
		} else {
			this.interstitialController = new InterstitialController(activity, pendingConfig);
			Host.getInstance().setInterstitialConfig(null);
		}
		this.interstitialController.setUnlockListener(new InterstitialController.UnlockListener() {
			public void onUnlock(String url) {
				LandscapeItemInfo item = findItem(url);
				if (selectionListener != null) {
					selectionListener.onSelected(url, item.name, true);
				}
			}
		});
		this.interstitialController.setProgressListener(new InterstitialController.ProgressListener() {

			public void onLoadingStart() {
				showProgress();
			}

			public void onLoadingEnd() {
				hideProgress();
			}
		});
		this.interstitialController.start(true);
	}

	/**
	 * Matches the item key against url, ignoring case, in list order, and returns the first hit or
	 * null.
	 */
	@Nullable
	private LandscapeItemInfo findItem(String url) {
		List<LandscapeItemInfo> items = adapter.getItems();
		for (int i = 0; i < items.size(); i++) {
			LandscapeItemInfo item = items.get(i);
			if (url.equalsIgnoreCase(item.key)) {
				return item;
			}
		}
		return null;
	}

	private void hideProgress() {
		loading = false;
		progressView.setVisibility(View.GONE);
	}

	private void showProgress() {
		loading = true;
		// toSeconds truncates, so a timeout of 10500 ms starts the countdown at 10.
		countdownSeconds = (int) TimeUnit.MILLISECONDS.toSeconds(InterstitialController.loadTimeoutMs);
		progressView.setText(Integer.toString(countdownSeconds) + " ...");
		progressView.setVisibility(View.VISIBLE);
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				tickCountdown();
			}
		}, 1000);
	}

	/**
	 * Each tick lowers the count and re-posts itself while loading is still true. Starting at 3,
	 * it shows 2, 1 and 0, and then stops when the count reaches -1.
	 */
	private void tickCountdown() {
		if (loading) {
			countdownSeconds--;
			if (countdownSeconds >= 0) {
				progressView.setText(Integer.toString(countdownSeconds) + " ...");
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						tickCountdown();
					}
				}, 1000);
			}
		}
	}

	/**
	 * Returns false and does nothing unless a load is in progress. loading only becomes true
	 * through the controller's progress listener, so the controller exists here.
	 */
	public boolean cancelPendingAd() {
		if (!loading) {
			return false;
		}
		hideProgress();
		interstitialController.cancel();
		return true;
	}

	/**
	 * Builds the same address as PhotoAdapter's item url for each item and compares it with
	 * selectedUrl exactly, case included, unlike findItem.
	 */
	private int indexOfSelected(ServerLocationInfo.LandscapeItem[] landscapeItems) {
		if (landscapeItems == null) {
			return -1;
		}
		for (int i = 0; i < landscapeItems.length; i++) {
			if (("http://landscape.skyapp.example" + String.format("/l/%s", landscapeItems[i].shortId)).equals(this.selectedUrl)) {
				return i;
			}
		}
		return -1;
	}

	public void setCardSize(int width, int height) {
		cardSize = new Point(width, height);
	}

	/**
	 * Does nothing unless bind has created the adapter. Listeners are cleared so that late
	 * callbacks reach nothing once the screen is gone.
	 */
	public void release() {
		Debug.log("PhotoLandscapeCardController", "onDestroy: setting up dispose timer");
		if (adapter != null) {
			final List<LandscapeItemInfo> adapterItems = adapter.getItems();
			// thumbnails are dropped from the cache ten minutes later unless the screen is opened again
			disposeTimer = new Timer(TimeUnit.MINUTES.toMillis(10), 1);
			disposeTimer.onTick.add(new ClearCacheListener(picasso, adapterItems));
			disposeTimer.start();
			selectionListener = null;
			installListener = null;
			if (interstitialController != null) {
				interstitialController.dispose();
				interstitialController = null;
			}
		}
	}

	/**
	 * Static so the timer's listener needs no controller. It works only while the timer is still
	 * set. Because bind nulls the timer on reopening, a screen reopened within ten minutes keeps
	 * its thumbnails.
	 */
	private static void clearCache(Picasso picasso, List<LandscapeItemInfo> list) {
		Debug.log("PhotoLandscapeCardController", "clearCache: items %d", list.size());
		if (disposeTimer != null) {
			disposeTimer.dispose();
			disposeTimer = null;
			for (int i = 0; i < list.size(); i++) {
				// Removes each thumbnail from Picasso's cache, so it is loaded again the next time
				// it is shown.
				picasso.invalidate(list.get(i).thumbUrl);
			}
			Debug.log("PhotoLandscapeCardController", "clearCache: finished");
		}
	}

	public void setSelectionListener(SelectionListener selectionListener) {
		this.selectionListener = selectionListener;
	}

	public void setSelectedUrl(String selectedUrl) {
		this.selectedUrl = selectedUrl;
	}

	/**
	 * Both pause and resume simply pass through to the interstitial controller, when there is one.
	 */
	public void pause() {
		if (this.interstitialController != null) {
			this.interstitialController.pause();
		}
	}

	public void resume() {
		if (this.interstitialController != null) {
			this.interstitialController.resume();
		}
	}

	/**
	 * The Watch button asks the interstitial controller to show an ad for this item's key; the
	 * unlock listener from showInterstitial then reports the selection. The install button closes
	 * the dialog before it notifies installListener.
	 */
	private void showUnlockDialog(final LandscapeItemInfo landscapeItemInfo) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
		builder.setTitle(RsLocale.get("Unlock landscape"));
		View dialogView = LayoutInflater.from(this.activity).inflate(R.layout.unlock_landscape_dialog, null);
		Button button = (Button) dialogView.findViewById(R.id.watch_interstitial);
		button.setText(RsLocale.get("Watch now"));
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				interstitialController.show(landscapeItemInfo.key);
			}
		});
		((TextView) dialogView.findViewById(R.id.watch_interstitial_text)).setText(RsLocale.get("Watch a short video to unlock the landscape"));
		Button installButton = (Button) dialogView.findViewById(R.id.install_full_version);
		installButton.setText(RsLocale.get("Get Full Version"));
		installButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				dialog.dismiss();
				if (installListener != null) {
					installListener.onInstall();
				}
			}
		});
		((TextView) dialogView.findViewById(R.id.install_full_version_text)).setText(RsLocale.get("All the landscapes available in Full Version of YoWindow"));
		builder.setView(dialogView);
		AlertDialog dialog = builder.create();
		// Clearing the field on dismiss lets card taps work again, because taps are ignored while
		// a dialog is open.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				LandscapeCardController.this.dialog = null;
			}
		});
		dialog.show();
		this.dialog = dialog;
	}

	/**
	 * Resets the shared count only when a listener is set; the listener then gets onLoadEnd.
	 */
	private void onLoadComplete() {
		if (loadingListener != null) {
			imageCallback.pendingCount = 0;
			this.loadingListener.onLoadEnd();
		}
	}

	public void setLoadingListener(LoadingListener loadingListener) {
		this.loadingListener = loadingListener;
	}

	public void setInstallListener(InstallListener installListener) {
		this.installListener = installListener;
	}

	/**
	 * Turns the server items into LandscapeItemInfo once, at construction; the list does not
	 * change afterwards.
	 */
	private class PhotoAdapter extends RecyclerView.Adapter {
		private int selectedIndex = -1;
		public final ArrayList<LandscapeItemInfo> items = new ArrayList<>();

		public PhotoAdapter(ServerLocationInfo.LandscapeItem[] items) {
			if (items != null) {
				Debug.log("PhotoLandscapeCardController", "init adapter: landscape %d", items.length);
				LandscapeInfoCollection collection = LandscapeInfoCollection.geti();
				LicenseModel hostSettings = Host.getInstance().getModel().getLicenseModel();
				boolean unlockAll = UnlockOptions.isUnlockAll();

				for (int index = 0; index < items.length; index++) {
					ServerLocationInfo.LandscapeItem landscapeItem = items[index];
					LandscapeItemInfo item = new LandscapeItemInfo();
					item.name = landscapeItem.name;
					// url and key are the same address, and thumbUrl adds /thumb.jpg to it.
					item.url = "http://landscape.skyapp.example" + String.format("/l/%s", landscapeItem.shortId);
					item.thumbUrl = "http://landscape.skyapp.example" + String.format("/l/%s", landscapeItem.shortId) + "/thumb.jpg";
					item.key = "http://landscape.skyapp.example" + String.format("/l/%s", landscapeItem.shortId);
					// the first landscape is always free
					if (index == 0 || HostModel.allLandscapesUnlocked || unlockAll) {
						item.unlocked = true;
					} else {
						// Without local info the item stays locked and not new. The first item
						// never reads local info, so it is never marked new.
						LocalLandscapeInfo localInfo = collection.getLocalInfo(item.key);
						if (localInfo != null) {
							item.unlocked = localInfo.isUnlocked();
							item.isNew = localInfo.isNew();
						}
					}
					// The full version unlocks every item, whatever its local state.
					if (hostSettings.isFullVersion()) {
						item.unlocked = true;
					}
					this.items.add(item);
				}
			}
		}

		public void setSelectedIndex(int selectedIndex) {
			this.selectedIndex = selectedIndex;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View itemView = inflater.inflate(R.layout.landscape_organizer_photo_landscape_item, parent, false);
			ViewGroup.LayoutParams layoutParams = itemView.getLayoutParams();
			layoutParams.width = Math.round(cardSize.x);
			layoutParams.height = Math.round(cardSize.y);
			itemView.setLayoutParams(layoutParams);
			return new PhotoViewHolder(itemView);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
			PhotoViewHolder photoViewHolder = (PhotoViewHolder) viewHolder;
			photoViewHolder.bind(items.get(position));
			// Set on every bind, so a recycled view loses any highlight it had for an earlier
			// position.
			photoViewHolder.setSelected(position == selectedIndex);
		}

		@Override
		public int getItemCount() {
			return items.size();
		}

		public List<LandscapeItemInfo> getItems() {
			return items;
		}
	}

	private class PhotoViewHolder extends RecyclerView.ViewHolder {
		private final ImageView pictureView;
		private final View selectorView;
		private final ImageView lockedIcon;
		private final View newIcon;
		private final Drawable lockDrawable;
		/**
		 * One per holder; it passes each Picasso result on to the shared counter.
		 */
		private final HolderLoadCallback loadCallback = new HolderLoadCallback(imageCallback);
		private boolean selected;

		public PhotoViewHolder(View itemView) {
			super(itemView);
			pictureView = (ImageView) itemView.findViewById(R.id.picture);
			selectorView = itemView.findViewById(R.id.selector);
			lockedIcon = (ImageView) itemView.findViewById(R.id.iv_locked);
			newIcon = itemView.findViewById(R.id.iv_new);
			// mutate keeps the tint from changing other users of the same drawable.
			lockDrawable = DrawableCompat.wrap(ContextCompat.getDrawable(itemView.getContext(), R.drawable.ic_key_24dp)).mutate();
			DrawableCompat.setTint(lockDrawable, 0xC1FFFFFF);
		}

		public void bind(final LandscapeItemInfo info) {
			// Each holder adds one pending load, balanced by one Picasso callback; a rebind cancels
			// the holder's earlier load, whose callback then never comes, so that load stays counted
			// once. onLoadStart fires per bind, onLoadEnd once the count reaches zero.
			if (!loadCallback.pending) imageCallback.pendingCount++;
			loadCallback.pending = true;
			itemView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View view, boolean hasFocus) {
					Debug.log("PhotoLandscapeCardController", "onFocusChange: hasFocus=%b, %s", hasFocus, info.key);
					view.setSelected(hasFocus);
				}
			});
			if (loadingListener != null) {
				loadingListener.onLoadStart();
			}
			// The thumbnail is cropped and resized to the card size and then rounded; the holder's
			// callback is what balances the count added above.
			Picasso.with(this.itemView.getContext()).load(info.thumbUrl).placeholder(R.drawable.landscape_thumb_placeholder).centerCrop().transform(transformation).resize(Math.round(cardSize.x), Math.round(cardSize.y)).into(this.pictureView, loadCallback);
			itemView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					// Taps are ignored while the unlock dialog is showing.
					if (dialog == null) {
						if (!info.unlocked) {
							showUnlockDialog(info);
						} else if (selectionListener != null) {
							selectionListener.onSelected(info.url, info.name, false);
						}
					}
				}
			});
			boolean isNew = info.isNew;
			boolean unlocked = info.unlocked;
			// The lock shows only for items that are locked and not new.
			lockedIcon.setVisibility(unlocked || isNew ? View.GONE : View.VISIBLE);
			if (!unlocked) {
				lockedIcon.setImageDrawable(lockDrawable);
			}
			// The new badge shows only for items that are new and still locked, so the badge and
			// the lock never show together.
			newIcon.setVisibility(!isNew || unlocked ? View.GONE : View.VISIBLE);
		}

		public void setSelected(boolean selected) {
			this.selected = selected;
			selectorView.setActivated(this.selected);
		}
	}

	/**
	 * Holds the controller weakly, so pending loads don't keep it reachable. Success and error
	 * both count as done: three loads with two successes and one error bring the count to 0, and
	 * onLoadEnd fires.
	 */
	private static class ImageLoadCallback implements Callback {
		WeakReference<LandscapeCardController> owner;
		int pendingCount;

		public void onSuccess() {
			pendingCount--;
			if (pendingCount <= 0 && owner.get() != null) {
				owner.get().onLoadComplete();
			}
		}

		public void onError() {
			pendingCount--;
			if (pendingCount <= 0 && owner.get() != null) {
				owner.get().onLoadComplete();
			}
		}
	}

	/**
	 * One holder's load, passed on to the shared count; static like ImageLoadCallback.
	 */
	private static class HolderLoadCallback implements Callback {
		final ImageLoadCallback counter;
		/**
		 * True from bind until Picasso calls back for this holder's current load.
		 */
		boolean pending;

		HolderLoadCallback(ImageLoadCallback counter) {
			this.counter = counter;
		}

		public void onSuccess() {
			pending = false;
			counter.onSuccess();
		}

		public void onError() {
			pending = false;
			counter.onError();
		}
	}

	/**
	 * Static like the timer that holds it, so a released screen is not kept for ten minutes.
	 */
	private static class ClearCacheListener implements EventListener {
		final Picasso picasso;
		final List<LandscapeItemInfo> items;

		ClearCacheListener(Picasso picasso, List<LandscapeItemInfo> items) {
			this.picasso = picasso;
			this.items = items;
		}

		public void onEvent(Event event) {
			clearCache(picasso, items);
		}
	}

	private static class LandscapeItemInfo {
		public String name;
		public String url;
		public String thumbUrl;
		/**
		 * Set by the first-item rule, the global unlock options, local info or the full version.
		 */
		public boolean unlocked;
		public String key;
		public boolean isNew;
	}

	public interface InstallListener {
		void onInstall();
	}

	public interface LoadingListener {
		void onLoadEnd();

		void onLoadStart();
	}

	public interface SelectionListener {
		/**
		 * interstitialShown is true only for selections that arrive through the interstitial's
		 * unlock callback.
		 */
		void onSelected(String url, String name, boolean interstitialShown);
	}

	/**
	 * Static, so the dispose timer outlives the controller that set it and is shared by every
	 * instance.
	 */
	private static Timer disposeTimer;
}
