/*
 * Runs a bound Android service that scans for web beacons through PhyWebManager and turns the
 * results either into listener callbacks or into system notifications. startScanning and rescan
 * start a passive scan; each result batch arrives in onScanResults, which reuses or builds Beacon
 * objects, fills images from BeaconCache or loads them asynchronously, then hands the list to the
 * bound listener or to notifyNewBeacons. With no listener attached, a repeating Timer calls
 * rescan, and a one-shot stale check cancels notifications whose URLs have left the list. The
 * beacons, seenUrls and activeNotifications lists are shared state across all these paths.
 */
package com.valletra.wondry2;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.Toast;

import com.valletra.phy_sdk.PhyWebManager;
import com.valletra.phy_sdk.UrlMetadata;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class BeaconScanningService extends RemoteViewsService
{
    /**
     * Static flag set in onStartCommand and cleared in onDestroy, so other code can read whether
     * the service has been started without binding to it.
     */
    public static Boolean running = false;

    private NotificationManager notificationManager;

    /**
     * Passed to PhyWebManager when it is first created in getPhyManager; changing it afterwards
     * has no effect on an existing manager.
     */
    public String uuid = "00000000-0000-0000-0000-000000000000";

    private PhyWebManager phyManager;

    /**
     * Holds the most recent factory built in onGetViewFactory; each call replaces it.
     */
    public BeaconViewsFactory factory = null;

    /**
     * The primary listener decides the result path: while non-null, results go to onBeaconsUpdated
     * and nothing is posted; while null, new beacons become notifications.
     */
    private ScanListener listener = null;
    /**
     * Receives only start and stop callbacks, never the beacon list itself.
     */
    private ScanListener secondaryListener = null;

    /**
     * Guards startScanning against a second start; cleared only by stopScanning.
     */
    private Boolean scanning = false;

    /**
     * One-shot timer created by scheduleStaleCheck; nulled by cancelStaleCheck so a new one is
     * built each time.
     */
    private Timer staleCheckTimer;

    public interface ScanListener
    {
        void onBeaconsUpdated(List<Beacon> beacons);
        void onScanStarted();
        void onScanStopped();
    }

    /**
     * Returned from onBind so clients in the same process can call getService and use this
     * instance directly.
     */
    private final IBinder binder = new LocalBinder();

    public class LocalBinder extends Binder
    {
        BeaconScanningService getService()
        {
            return BeaconScanningService.this;
        }
    }

    /**
     * Current scan results, cleared and refilled in place by onScanResults so the list returned by
     * getBeacons stays the same object.
     */
    private ArrayList<Beacon> beacons = new ArrayList<Beacon>();
    /**
     * Scratch list rebuilt on each notifyNewBeacons call holding beacons whose URLs were not yet
     * in seenUrls.
     */
    private ArrayList<Beacon> newBeacons = new ArrayList<Beacon>();
    /**
     * URLs already reported, either by a notification or by delivery to a listener; cleared by
     * resetSeen so everything counts as new again.
     */
    private ArrayList<String> seenUrls = new ArrayList<String>();

    private Bitmap defaultIcon;

    private BeaconCache beaconCache;

    /**
     * Caps how many individual notifications the pre-N path posts per batch; the N-and-later path
     * posts one for every new beacon.
     */
    private int maxNotifications = 2;

    private Timer scanTimer;
    private TimerTask scanTask;
    /**
     * Used by onStartCommand and startShortScanTimer; 1 * 60 * 1000 = 60000 ms.
     */
    private long shortScanPeriod = 1 * 60 * 1000; // One minute
    private long longScanPeriod = 2 * 60 * 1000; // Two minutes

    /**
     * Next id for a single-beacon notification; notifyNewBeacons and onScanResults reset it to 16
     * once it reaches 479, and summaries use the separate id 512.
     */
    private int nextNotificationId = 16;

    /**
     * Created when the service object is constructed, so it posts to the main thread's looper; the
     * timer uses it to move rescan off the Timer thread.
     */
    final android.os.Handler handler = new android.os.Handler();

    /**
     * Stops startPeriodicScan from creating a second timer while one is already running;
     * stopScanTimer clears it.
     */
    private Boolean timerActive = false;

    /**
     * Schedules rescan every timer_period ms, first run after one full period. When a timer is
     * already active the call does nothing, so the period of a running timer cannot be changed
     * without stopScanTimer first.
     */
    private void startPeriodicScan(long timer_period)
    {
        if(!timerActive)
        {
            scanTimer = new Timer();
            scanTask = new TimerTask()
            {
                public void run()
                {
                    handler.post(new Runnable()
                    {
                        public void run()
                        {
                            rescan();
                        }
                    });
                }
            };
            scanTimer.schedule(scanTask, timer_period, timer_period);
            timerActive = true;
        }
    }

    /**
     * Called from the Beacon's asynchronous icon load. The bitmap is stored in the cache under the
     * page URL so later scans skip the download. With a primary listener, onScanStopped prompts it
     * to redraw; without one, notifyNewBeacons runs again and posts only for URLs not yet in
     * seenUrls.
     */
    private void onIconLoaded(Beacon beacon)
    {
        beaconCache.setFavouriteIcon(beacon.iconBitmap, beacon.pageUrl);

        // We get here asynchronously - if we're scanning in the background we need to notify the user.
        if(listener != null)
        {
            listener.onScanStopped();
        }
        else
        {
            notifyNewBeacons();
        }

        // If there was a secondary listener (usually a widget) then let it know as well
        if(secondaryListener != null)
        {
            secondaryListener.onScanStopped();
        }
    }

    /**
     * Posts one notification for a beacon on Android N and later; tapping it opens the page URL in
     * a browser. The request code comes from the current time in ms cast to int so successive
     * PendingIntents differ and one does not overwrite another's data.
     */
    private void postBeaconNotification(Beacon beacon, Integer notificationId)
    {
        Intent notificationIntent = new Intent(Intent.ACTION_VIEW);
        notificationIntent.setData(Uri.parse(beacon.pageUrl));

        PendingIntent in = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), notificationIntent, 0);

        Bitmap icon = beacon.iconBitmap;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setContentText(beacon.subtitle)
                .setAutoCancel(false)
                .setStyle(
                        new NotificationCompat.BigTextStyle()
                            .bigText(beacon.subtitle)
                            .setBigContentTitle(beacon.name)
                            .setSummaryText(beacon.name)
                )
                .setContentIntent(in)
                .setOngoing(false)
                .setGroup("PHYNET_BEACON_NOTIFICATIONS");
        // A beacon whose icon has not loaded yet is shown without a large icon rather than with a
        // placeholder.
        if(icon != null)
            builder.setLargeIcon(icon);
        builder.setSmallIcon(R.mipmap.refresh_beacons_status_icon);

        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        // On the lock screen the notification is dropped to minimum priority.
        if(keyguardManager != null && keyguardManager.isKeyguardLocked())
            builder.setPriority(Notification.PRIORITY_MIN);

        Notification notification = builder.build();
        notificationManager.notify(notificationId, notification);



        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // When the screen is off, a dim wake lock with ACQUIRE_CAUSES_WAKEUP turns it on; the 3000
        // ms timeout releases the lock without an explicit release call.
        if(!powerManager.isScreenOn())
        {
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE | PowerManager.SCREEN_DIM_WAKE_LOCK, "PHYnet");
            wakeLock.acquire(3000);
        }
    }

    /**
     * Pre-N variant: takes the display text separately so notifyNewBeacons can prefix a counter
     * such as "(1 of 3)". Tapping opens the page URL and dismisses the notification.
     */
    private void postBeaconNotificationLegacy(Beacon beacon, String text, Integer notificationId)
    {
        Intent notificationIntent = new Intent(Intent.ACTION_VIEW);
        notificationIntent.setData(Uri.parse(beacon.pageUrl));

        PendingIntent in = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), notificationIntent, 0);

        String title = beacon.name;

        Bitmap icon = beacon.iconBitmap;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder
                .setSmallIcon(R.mipmap.refresh_beacons_status_icon)
                .setContentTitle(title)
                .setAutoCancel(true)
                .setPriority(Notification.PRIORITY_HIGH)
                .setContentIntent(in)
                .setColor(android.support.v4.content.ContextCompat.getColor(this, R.color.primaryColour));

        builder.setVisibility(Notification.VISIBILITY_PUBLIC);

        builder
                .setContentText(text);

        if(icon != null)
            builder.setLargeIcon(icon);
        builder.setGroup("PHYNET_BEACON_NOTIFICATIONS");

        // This runs after setPriority(PRIORITY_HIGH) above, so on a locked device the later MIN
        // setting wins; reordering these steps would change lock-screen behaviour.
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        if(keyguardManager != null && keyguardManager.isKeyguardLocked())
            builder.setPriority(Notification.PRIORITY_MIN);

        Notification notification = builder.build();
        notificationManager.notify(notificationId, notification);

        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        if(!powerManager.isScreenOn())
        {
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE | PowerManager.SCREEN_DIM_WAKE_LOCK, "PHYnet");
            wakeLock.acquire(3000);
        }
    }

    /**
     * Stores the asynchronously loaded header bitmap in the cache and asks only the primary
     * listener to refresh; no notification is posted for header images.
     */
    private void onHeaderImageLoaded(Beacon beacon)
    {
        beaconCache.setHeaderImage(beacon.headerBitmap, beacon.pageUrl);

        if(listener != null)
        {
            listener.onScanStopped();
        }
    }

    /**
     * Cancels both the task and the timer and clears timerActive. A cancelled java.util.Timer
     * cannot schedule again, which is why startPeriodicScan always builds a new Timer.
     */
    private void stopScanTimer()
    {
        if(scanTask != null)
            scanTask.cancel();

        if(scanTimer != null)
        {
            scanTimer.cancel();
            scanTimer.purge();
        }

        timerActive = false;
    }

    /**
     * Replaces any pending check with a new one that fires once, 30000 ms after the latest scan
     * start, on the Timer's own thread.
     */
    private void scheduleStaleCheck()
    {
        cancelStaleCheck();
        staleCheckTimer = new Timer();
        staleCheckTimer.schedule(new TimerTask()
        {
            public void run()
            {
                // Check to see if any of our visible notifications are tied to stale beacons
                // and remove them if necessary

                ArrayList<BeaconNotification> notificationsToRemove = new ArrayList<BeaconNotification>();

                // A notification is kept when some beacon has the same page URL; it is marked for
                // removal when the scan reaches the last beacon without a match. With an empty
                // beacons list the inner loop never runs, so nothing is removed.
                for(int n = 0; n < activeNotifications.size(); n++)
                {
                    for(int b = 0; b < beacons.size(); b++)
                    {
                        if(activeNotifications.get(n).url.equals(beacons.get(b).pageUrl))
                            break;

                        if(b == beacons.size() - 1)
                            notificationsToRemove.add(activeNotifications.get(n));
                    }
                }

                for(int i = 0; i < notificationsToRemove.size(); i++)
                    notificationManager.cancel(notificationsToRemove.get(i).notificationId);

                activeNotifications.removeAll(notificationsToRemove);

                // The group or summary notification is refreshed only when something was removed,
                // so its count and lines match the remaining beacons.
                if(notificationsToRemove.size() > 0)
                {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                        postGroupedNotification();
                    else
                        postSummaryNotification();
                }
            }
        }, 30000);
    }

    private void cancelStaleCheck()
    {
        if(staleCheckTimer != null)
        {
            staleCheckTimer.cancel();
            staleCheckTimer.purge();
            staleCheckTimer = null;
        }
    }

    /**
     * Finds beacons whose URLs are not in seenUrls, records all current URLs as seen, then posts
     * notifications for the new ones. Example: seenUrls [a, b], beacons [b, c] gives newBeacons
     * [c] and seenUrls [a, b, c]. The id counter is checked once, before any posting.
     */
    private void notifyNewBeacons()
    {
        newBeacons.clear();

        if(nextNotificationId >= 479)
            nextNotificationId = 16;

        for(int i = 0; i < beacons.size(); i++)
        {
            // With an empty seenUrls the inner loop would never run and nothing would be added, so
            // that case is handled separately by treating every beacon as new.
            if (seenUrls.size() > 0)
            {
                for (int j = 0; j < seenUrls.size(); j++)
                {
                    if (beacons.get(i).pageUrl.equals(seenUrls.get(j)))
                        break;

                    if (j == seenUrls.size() - 1)
                        newBeacons.add(beacons.get(i));
                }
            }
            else
            {
                newBeacons.add(beacons.get(i));
            }
        }

        for(int i = 0; i < beacons.size(); i++)
            if(!seenUrls.contains(beacons.get(i).pageUrl))
                seenUrls.add(beacons.get(i).pageUrl);

        if(newBeacons.size() > 0)
        {
            // From Android N every new beacon gets its own notification, grouped under one
            // summary; each id is recorded in activeNotifications so the stale check can cancel it
            // later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            {
                for(int i = 0; i < newBeacons.size(); i++)
                {
                    postBeaconNotification(newBeacons.get(i), nextNotificationId);

                    BeaconNotification n = new BeaconNotification();
                    n.url = newBeacons.get(i).pageUrl;
                    n.notificationId = nextNotificationId;

                    activeNotifications.add(n);
                    nextNotificationId++;
                }

                postGroupedNotification();
            }
            else
            {
                // Pre-N posts at most maxNotifications. With three new beacons and a cap of 2, the
                // first two are posted as "(1 of 3) …" and "(2 of 3) …", and the third appears
                // only in the summary.
                for(int i = 0; i < maxNotifications && i < newBeacons.size(); i++)
                {
                    String subtitle = newBeacons.get(i).subtitle;
                    if(newBeacons.size() > 1)
                        subtitle = "(" + (i+1) + " of " + newBeacons.size() + ") " + newBeacons.get(i).subtitle;

                    postBeaconNotificationLegacy(newBeacons.get(i), subtitle, nextNotificationId);

                    BeaconNotification n = new BeaconNotification();
                    n.url = newBeacons.get(i).pageUrl;
                    n.notificationId = nextNotificationId;

                    activeNotifications.add(n);
                    nextNotificationId++;
                }

                // This refresh the summary notification (pull-down menu)
                if(beacons.size() > 1)
                    postSummaryNotification();
            }
        }
    }

    /**
     * Builds the N-and-later group summary with one line per current beacon name. Id 512 is shared
     * with postSummaryNotification, so posting either replaces the other.
     */
    private void postGroupedNotification()
    {
        NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
        style.setBigContentTitle("Nearby Beacons");

        for(int i = 0; i < beacons.size(); i++)
            style.addLine(beacons.get(i).name);

        style.setSummaryText(beacons.size() + " Beacons Nearby");

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setContentText("Nearby Beacons")
                .setAutoCancel(false)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.phy_web_blue_ring))
                .setSmallIcon(R.mipmap.refresh_beacons_status_icon)
                .setStyle(style)
                .setGroup("PHYNET_BEACON_NOTIFICATIONS")
                .setGroupSummary(true);

        notificationManager.notify(512, builder.build());
    }

    /**
     * Builds the pre-N summary, using a singular title only when exactly one beacon is present.
     * Its expanded view is the custom layout from buildExpandedView, attached after build()
     * through the bigContentView field.
     */
    private void postSummaryNotification()
    {
        int beaconCount = beacons.size();

        String title;
        if(beaconCount == 1)
            title = beaconCount + " Beacon Nearby";
        else
            title = beaconCount + " Beacons Nearby";

        String subtext = "Pull down to see them";

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder
                .setSmallIcon(R.mipmap.refresh_beacons_status_icon)
                .setContentTitle(title)
                .setContentText(subtext)
                .setGroup("PHYNET_BEACON_NOTIFICATIONS")
                .setGroupSummary(true)
                .setPriority(Notification.PRIORITY_HIGH)
                .setColor(android.support.v4.content.ContextCompat.getColor(this, R.color.primaryColour))
                .setContentIntent(createMainIntent());

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            builder.setVisibility(Notification.VISIBILITY_PUBLIC);

        Notification notification = builder.build();
        notification.bigContentView = buildExpandedView();

        // Display or refresh the notification.
        notificationManager.notify(512, notification);
    }

    /**
     * Fills the first two beacons into a custom layout, using the dedicated two-item layout only
     * when exactly two are present. Each slot opens that beacon's page, falling back to the
     * default ring icon when its icon has not loaded. The "other beacons" area opens MainActivity.
     */
    private RemoteViews buildExpandedView()
    {
        RemoteViews contentView;

        if(beacons.size() == 2)
            contentView = new RemoteViews(getPackageName(), R.layout.notification_beacon_view_2);
        else
            contentView = new RemoteViews(getPackageName(), R.layout.notification_beacon_view);

        if(beacons.size() > 0)
        {
            Intent notificationIntent = new Intent(Intent.ACTION_VIEW);
            notificationIntent.setData(Uri.parse(beacons.get(0).pageUrl));

            PendingIntent in = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), notificationIntent, 0);

            if(beacons.get(0).iconBitmap != null)
                contentView.setImageViewBitmap(R.id.icon_1, beacons.get(0).iconBitmap);
            else
                contentView.setImageViewBitmap(R.id.icon_1, defaultIcon);
            contentView.setTextViewText(R.id.title_1, beacons.get(0).name);
            contentView.setTextViewText(R.id.description_1, beacons.get(0).subtitle);
            contentView.setOnClickPendingIntent(R.id.beacon_main_layout_1, in);
            contentView.setViewVisibility(R.id.beacon_layout_1, View.VISIBLE);
        }

        if(beacons.size() > 1)
        {
            Intent notificationIntent = new Intent(Intent.ACTION_VIEW);
            notificationIntent.setData(Uri.parse(beacons.get(1).pageUrl));

            PendingIntent in = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), notificationIntent, 0);

            if(beacons.get(1).iconBitmap != null)
                contentView.setImageViewBitmap(R.id.icon_2, beacons.get(1).iconBitmap);
            else
                contentView.setImageViewBitmap(R.id.icon_2, defaultIcon);
            contentView.setTextViewText(R.id.title_2, beacons.get(1).name);
            contentView.setTextViewText(R.id.description_2, beacons.get(1).subtitle);
            contentView.setOnClickPendingIntent(R.id.beacon_main_layout_2, in);
            contentView.setViewVisibility(R.id.beacon_layout_2, View.VISIBLE);
        }

        contentView.setOnClickPendingIntent(R.id.otherBeaconsLayout, createMainIntent());

        return contentView;
    }

    /**
     * Creates a fresh PendingIntent to MainActivity on each call, with a time-based request code
     * like the beacon notifications.
     */
    private PendingIntent createMainIntent()
    {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        return PendingIntent.getActivity(this, (int) System.currentTimeMillis(), notificationIntent, 0);
    }

    /**
     * Links a posted notification id to the page URL it shows, so the stale check can cancel it
     * once that URL leaves the scan results.
     */
    private class BeaconNotification
    {
        public String url;
        public Integer notificationId;
    }

    private ArrayList<BeaconNotification> activeNotifications = new ArrayList<BeaconNotification>();

    /**
     * Returns the live list, not a copy; it is cleared and refilled on every scan result.
     */
    public List getBeacons()
    {
        return beacons;
    }

    /**
     * Switches to foreground mode: all posted notifications are cancelled and the periodic
     * background scan is stopped. When no beacons are known yet, seen URLs are cleared and a scan
     * starts at once, so the new listener receives results promptly.
     */
    public void setListener(ScanListener listener)
    {
        this.listener = listener;

        if(beacons.size() == 0)
        {
            resetSeen();
            rescan();
        }

        notificationManager.cancelAll();
        stopScanTimer();
    }

    /**
     * Merges a scan result into beacons. An existing Beacon with the same page URL as a result's
     * resolvedUrl is reused, keeping any loaded bitmaps; otherwise a new one is built from the
     * metadata. The list is then replaced wholesale, so beacons missing from this result are
     * dropped.
     */
    public void onScanResults(List metadata)
    {
        ArrayList<Beacon> newList = new ArrayList<Beacon>();

        for(int i = 0; i < metadata.size(); i++)
        {
            UrlMetadata data = (UrlMetadata) metadata.get(i);
            Beacon b = null;

            for(int j = 0; j < beacons.size() && b == null; j++)
            {
                if(beacons.get(j).pageUrl.equals(data.resolvedUrl))
                    b = beacons.get(j);
            }

            if(b == null)
                b = new Beacon(data);

            // Check for and use cached icons
            if(b.iconBitmap == null)
            {
                Bitmap iconBitmap = beaconCache.getFavouriteIcon(b.pageUrl);
                Bitmap headerBitmap = beaconCache.getHeaderImage(b.pageUrl);

                if(iconBitmap != null)
                    b.iconBitmap = iconBitmap;
                else
                    b.loadFavouriteIcon(new Beacon.BeaconListener()
                    {
                        @Override
                        public void onBeaconUpdated(Beacon beacon)
                        {
                            onIconLoaded(beacon);
                        }
                    });

                if(headerBitmap != null)
                    b.headerBitmap = headerBitmap;
                else
                    b.loadHeaderImage(new Beacon.BeaconListener()
                    {
                        @Override
                        public void onBeaconUpdated(Beacon beacon)
                        {
                            onHeaderImageLoaded(beacon);
                        }
                    });

                b.favourited = beaconCache.isFavourited(b.pageUrl);
            }

            newList.add(b);
            // Every result is written to the cache, including beacons reused from the previous
            // list.
            beaconCache.addBeacon(b);
        }

        beacons.clear();
        beacons.addAll(newList);

        if(listener != null)
        {
            listener.onBeaconsUpdated(beacons);

            // With a listener present, the beacons are marked seen here, so a later background
            // scan does not notify about them again. Each newly seen beacon takes an id from the
            // counter, wrapped as in notifyNewBeacons, without posting anything.
            if(nextNotificationId >= 479)
                nextNotificationId = 16;

            for(int i = 0; i < beacons.size(); i++)
            {
                if(!seenUrls.contains(beacons.get(i).pageUrl))
                    seenUrls.add(beacons.get(i).pageUrl);
                else
                    continue;

                BeaconNotification n = new BeaconNotification();
                n.url = beacons.get(i).pageUrl;
                n.notificationId = nextNotificationId;
                activeNotifications.add(n);
                nextNotificationId++;
            }
        }
        else
        {
            notifyNewBeacons();
        }
    }

    /**
     * Creates the manager on first use with the current uuid and an "app" parameter; later calls
     * return the same instance.
     */
    public PhyWebManager getPhyManager()
    {
        if(phyManager == null)
        {
            phyManager = new PhyWebManager(this, uuid);
            phyManager.addParam("app", "sampleapp");
        }
        return phyManager;
    }

    /**
     * Starts a passive scan unless one is already flagged as running. The PhyWebManager callback
     * routes results to onScanResults and an empty result to onScanStopped on both listeners. A
     * stale check is scheduled for each start.
     */
    public void startScanning()
    {
        if(getPhyManager() == null || scanning)
        {
            Log.e("BeaconScanner", "startBeaconScan() error: mPhyWebManager = " + phyManager + ", mScanningForBeacons = " + scanning);
            return;
        }

        scanning = true;

        if(listener != null)
            listener.onScanStarted();

        if(secondaryListener != null)
            secondaryListener.onScanStarted();

        getPhyManager().setBeaconListener(new PhyWebManager.BeaconListener()
        {
            @Override
            public void onNoBeacons()
            {
                if(listener != null)
                    listener.onScanStopped();

                if(secondaryListener != null)
                    secondaryListener.onScanStopped();
            }

            @Override
            public void onBeacons(List beacons)
            {
                onScanResults(beacons);
            }
        });

        getPhyManager().startPassiveScan();

        scheduleStaleCheck();
    }

    /**
     * Only this method clears the scanning flag, so a later startScanning can begin again.
     */
    public void stopScanning()
    {
        scanning = false;
        getPhyManager().stop();
    }

    /**
     * Clearing seenUrls makes every beacon in the next result count as new. The scan is also
     * stopped, so callers follow this with rescan.
     */
    public void resetSeen()
    {
        seenUrls.clear();
        getPhyManager().stop();
    }

    /**
     * Starts a passive scan without checking or setting the scanning flag, which is why the
     * periodic timer can call it repeatedly.
     */
    public void rescan()
    {
        if(listener != null)
            listener.onScanStarted();

        if(secondaryListener != null)
            secondaryListener.onScanStarted();

        getPhyManager().startPassiveScan();

        scheduleStaleCheck();
    }

    /**
     * Dropping the listener switches results to the notification path before the one-minute
     * periodic scan starts.
     */
    public void startShortScanTimer()
    {
        listener = null;
        startPeriodicScan(shortScanPeriod);
    }

    /**
     * Same as the short timer but every 2 * 60 * 1000 = 120000 ms; if a timer is already active,
     * its period stays unchanged.
     */
    public void startLongScanTimer()
    {
        listener = null;
        startPeriodicScan(longScanPeriod);
    }

    public BeaconCache getBeaconCache()
    {
        return beaconCache;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return binder;
    }

    @Override
    public void onCreate()
    {
        // The notification manager and default icon are fetched once here; every posting method
        // relies on them being set before any scan result arrives.
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        defaultIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.phy_web_blue_ring);

        // Initialise Realm
        Realm.init(this);

        // Beacon cache
        beaconCache = new BeaconCache(this);
    }

    /**
     * Stops scanning, the periodic timer and any pending stale check, closes the cache and clears
     * the static running flag.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        stopScanning();
        stopScanTimer();
        cancelStaleCheck();
        beaconCache.close();
        running = false;
        unregisterReceiver(bluetoothStateReceiver);
    }

    /**
     * Builds a new BeaconViewsFactory from the application context on each call and keeps it in
     * factory.
     */
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent)
    {
        Log.e("BeaconScanner", "onGetViewFactory()");
        factory = new BeaconViewsFactory(this.getApplicationContext(), intent);
        return factory;
    }

    // Detect when the user has turned Bluetooth off or on.
    private final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver()
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // STATE_ON clears the seen URLs and rescans, so beacons already reported are notified
            // again. STATE_OFF starts the system enable-Bluetooth request; FLAG_ACTIVITY_NEW_TASK
            // is needed because a service has no activity task to start it in. Transitional states
            // are ignored.
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED))
            {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

                switch (state)
                {
                    case BluetoothAdapter.STATE_ON:
                        resetSeen();
                        rescan();
                        break;

                    case BluetoothAdapter.STATE_TURNING_ON:
                        break;

                    case BluetoothAdapter.STATE_OFF:
                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        enableBtIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(enableBtIntent);
                        break;

                    case BluetoothAdapter.STATE_TURNING_OFF:
                        break;
                }
            }
        }
    };


    /**
     * Unregisters itself on its first broadcast, so it handles at most one.
     */
    private final BroadcastReceiver dismissReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            unregisterReceiver(this);
            Log.e("BeaconScanning", "NotificationDismissBroadcastReceiver.onReceive()");
        }
    };

    /**
     * Starts scanning on each start request. With no listener bound yet, the one-minute background
     * timer also starts so results become notifications. START_NOT_STICKY means the system does
     * not recreate the service on its own after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        running = true;

        // Start scanning automatically. Anything that binds to this service later will
        // receive updates about what beacons have been found via the listener

        startScanning();

        if(listener == null)
            startPeriodicScan(shortScanPeriod);

        registerReceiver(bluetoothStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

        final BluetoothManager btManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter btAdapter = null;
        if (btManager != null)
        {
            btAdapter = btManager.getAdapter();
        }
        // A device without a Bluetooth adapter gets a toast, and scanning already started above is
        // left running.
        if (btAdapter == null)
        {
            Toast.makeText(getApplicationContext(), R.string.error_bluetooth_support, Toast.LENGTH_LONG).show();
        }
        else
        {
            if (!btAdapter.isEnabled())
            {
                // Can't do anything without bluetooth turned on
            }
        }

        return START_NOT_STICKY;
    }
}
