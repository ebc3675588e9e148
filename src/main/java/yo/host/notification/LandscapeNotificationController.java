/*
 * Watches for newly added landscapes and, when the latest one is among the home location's server
 * landscapes, downloads its thumbnail with Picasso and posts a big-picture notification that opens
 * the landscape organizer. Nothing reacts to events until start() subscribes to the collection's
 * new-landscape event. notifyNewLandscape builds a landscape entry from a location's first server
 * landscape and sends it through the same check. The notification channel is created once on API
 * 26 and above, then reused.
 */
package yo.host.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.Collections;
import java.util.List;

import rs.lib.Debug;
import rs.lib.RsSystem;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.RsLocale;

import yo.app.R;
import yo.app.activity.MainActivity;
import yo.host.Host;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.ServerLocationInfo;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeInfoCollection;
import yo.lib.stage.landscape.LocalLandscapeInfo;
import yo.lib.stage.landscape.photo.PhotoLandscape;

public class LandscapeNotificationController {

    private final Context context;

    private NotificationChannel channel;

    /**
     * Casts each event to NewLandscapes, so only that event type may be dispatched on
     * onNewLandscapes.
     */
    private EventListener landscapesListener = new EventListener() {
        public void onEvent(Event event) {
            LandscapeInfoCollection.NewLandscapes e = (LandscapeInfoCollection.NewLandscapes) event;
            loadThumbnail(e.landscapes);
        }
    };
    /**
     * Kept in a field because Picasso holds targets weakly, and a local Target could be collected
     * before the load ends. The failure and prepare callbacks do nothing, so a failed thumbnail
     * download produces no notification.
     */
    private Target thumbnailTarget = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            showNotification(bitmap);
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
            //do nothing
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
            //do nothing
        }
    };

    public LandscapeNotificationController(@NonNull Context context) {
        this.context = context;
    }

    /**
     * Without this call, only notifyNewLandscape can lead to a notification.
     */
    public void start() {
        LandscapeInfoCollection.geti().onNewLandscapes.add(landscapesListener);
    }

    /**
     * Needs a non-empty list, because get(size() - 1) throws on an empty one.
     */
    private void loadThumbnail(List<LandscapeInfo> landscapes) {
        log("onNewLandscapes: count=%d", landscapes.size());
        String homeLocationId = Host.getInstance().getModel().getLocationManager().resolveHomeId();
        LocationInfo homeLocationInfo = LocationInfoCollection.geti().get(homeLocationId);
        // With no info for the home location there is no server list to match against, so it stops
        // silently.
        if (homeLocationInfo == null) {
            return;
        }
        ServerLocationInfo.LandscapeItem[] serverLandscapes = homeLocationInfo.getServerInfo().getLandscapeItems();
        if (serverLandscapes == null || serverLandscapes.length == 0) {
            return;
        }
        // Only the last entry is checked. In a batch of three, only the third can trigger a
        // notification.
        LandscapeInfo newLandscapeInfo = landscapes.get(landscapes.size() - 1);
        // Matching is by short id, parsed from the full id and compared with each server item's
        // shortId.
        String newLandscapeId = PhotoLandscape.parseShortId(newLandscapeInfo.getId());
        //check if a new landscape fits the location
        boolean validLocation = false;
        for (int i = 0; i < serverLandscapes.length; i++) {
            ServerLocationInfo.LandscapeItem e = serverLandscapes[i];
            if (e.shortId.equals(newLandscapeId)) {
                validLocation = true;
                break;
            }
        }
        if (validLocation) {
            // The landscape id is used as the base URL, so an id ending in "/l/abc" loads
            // ".../l/abc/thumb.jpg".
            String url = newLandscapeInfo.getId() + "/thumb.jpg";
            Picasso.with(context)
                    .load(url)
                    .into(thumbnailTarget);
        }
    }

    /**
     * Called from the Picasso load callback. It resolves the home location again, so if that
     * location has gone since the check, no notification is posted.
     */
    private void showNotification(Bitmap thumbnail) {

        Context context = RsSystem.getInstance().getContext();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        //thumbnail
        NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();

        String homeLocationId = Host.getInstance().getModel().getLocationManager().resolveHomeId();
        LocationInfo homeLocationInfo = LocationInfoCollection.geti().get(homeLocationId);

        if (homeLocationInfo != null) {
            String homePlaceName = homeLocationInfo.getName();
            // For example, a home named "Oslo" gives "Oslo. " followed by the localized "New
            // landscapes added".
            String title = homePlaceName + ". " + RsLocale.get("New landscapes added");
            bigPictureStyle.setBigContentTitle(title);
            bigPictureStyle.bigLargeIcon(thumbnail);

            bigPictureStyle.bigPicture(thumbnail);
            bigPictureStyle.setBigContentTitle(title);
            builder.setStyle(bigPictureStyle);
            builder.setSmallIcon(R.drawable.ic_yowindow_transparent);
            builder.setContentTitle(title);
            builder.setPriority(Notification.PRIORITY_HIGH);
            builder.setAutoCancel(true);

            if (Build.VERSION.SDK_INT >= 26) {
                if (channel == null) {
                    String channelId = "landscapes";
                    String channelName = RsLocale.get("New landscape");
                    String channelDescription = RsLocale.get("New landscapes added");
                    channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
                    channel.setDescription(channelDescription);
                    notificationManager.createNotificationChannel(channel);
                }
                builder.setChannelId(channel.getId());
            }

            Intent openIntent = new Intent(context, MainActivity.class);
            openIntent.setAction(MainActivity.ACTION_SHOW_LANDSCAPE_ORGANIZER);
            openIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every
            // notification and updates it in place.
            PendingIntent pi = PendingIntent.getActivity(context, 0, openIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(pi);

            // The fixed id 31 makes each new notification replace the previous one instead of
            // stacking.
            notificationManager.notify(31, builder.build());
        }
    }

    private void log(String message, Object... args) {
        Debug.log("LandscapeNotificationController", message, args);
    }

    /**
     * Builds a landscape entry flagged as new from the first server landscape item, at the server
     * base plus "/l/" and its shortId, then runs it through loadThumbnail. Passing the match
     * depends on parseShortId recovering that shortId from this URL.
     */
    public void notifyNewLandscape(Location homeLocation) {
        ServerLocationInfo serverLocationInfo = homeLocation.getInfo().getServerInfo();
        // getInfo() must be non-null here. Only missing server info returns early.
        if (serverLocationInfo == null) return;
        ServerLocationInfo.LandscapeItem[] serverLandscapes = serverLocationInfo.getLandscapeItems();
        if (serverLandscapes == null || serverLandscapes.length == 0) {
            return;
        }
        String url =  "http://server.example" + String.format("/l/%s", serverLandscapes[0].shortId);
        LocalLandscapeInfo localLandscapeInfo = new LocalLandscapeInfo(url);
        localLandscapeInfo.setNew(true);
        LandscapeInfo landscapeInfo = new LandscapeInfo(Uri.parse(url));
        landscapeInfo.setLocalLandscapeInfo(localLandscapeInfo);
        loadThumbnail(Collections.singletonList(landscapeInfo));
    }
}
