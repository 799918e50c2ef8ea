/*
 * Schedules and handles a nightly wake-up alarm that downloads the newest provisional catalog. A
 * static helper picks the next slot hour in Copenhagen time plus a stored random minute, and
 * registers an RTC_WAKEUP alarm whose broadcast comes back to this receiver. On receipt, wake and
 * Wi-Fi locks are taken and the network is checked, waiting briefly for Wi-Fi if needed. The
 * repository's provisional list is then fetched on an IO thread, and its first item is downloaded
 * if it is allowed and not already on disk. Both locks are released in doFinally whether the chain
 * succeeds or fails.
 */
package com.velrotor.reader.base.network;

import android.accounts.NetworkErrorException;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;

import com.velrotor.reader.base.AppResources;
import com.velrotor.reader.base.ContextHolder;
import com.velrotor.reader.base.R;
import com.velrotor.reader.base.authenticate.AuthenticateManager;
import com.velrotor.reader.base.database.DatabaseHelper;
import com.velrotor.reader.base.model.AbstractCatalogData;
import com.velrotor.reader.base.model.ProvisionalKt;
import com.velrotor.reader.base.network.repository.KioskRepository;
import com.velrotor.reader.base.preferences.ReaderPreferenceUtilities;
import com.velrotor.reader.base.utils.L;
import com.velrotor.reader.base.utils.NetworksUtility;

import io.reactivex.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class AutoDownloadReceiver extends Hilt_AutoDownloadReceiver {

    private static final String logTag = AutoDownloadReceiver.class.getSimpleName();

    /**
     * The hours of day at which a download slot is open.
     * Hours must be between 0 and 23 (included) and in ascending order.
     */

    public static final int[] downloadSlots = new int[] {0, 1, 2, 3, 4, 5, 6};

    /**
     * Passed through to the download of a provisional item; kioskRepository supplies the
     * provisional list fetched in onReceive.
     */
    AuthenticateManager authenticateManager;
    KioskRepository kioskRepository;

    /**
     * Picks the first slot hour strictly after the current hour. At 03:40 slot 4 gives 04:mm
     * today. From 06:00 onward no slot matches, so downloadSlot keeps slots[0] and the time rolls
     * to 00:mm tomorrow.
     */
    private static long computeNextDownloadTime(Context context, final boolean forcedNextDay) {
        Calendar now = Calendar.getInstance();
        // Slot hours are read in this zone, not the device's own zone.
        now.setTimeZone(TimeZone.getTimeZone("Europe/Copenhagen"));
        now.setTimeInMillis(System.currentTimeMillis());

        AppResources appResources = ContextHolder.Companion.getInstance().appResources;
        // With the debug flag set, slots are ignored and the alarm fires two minutes ahead.
        if (!appResources.getBoolean(R.bool.debug_auto_download)) {
            // Slot 0 can never pass the strict test below, so keeping it here means no slot is
            // left today.
            int downloadSlot = downloadSlots[0];
            for (int slot : downloadSlots) {
                // Strict comparison: at 04:10 the current slot 4 is skipped and 5 is chosen.
                if (now.get(Calendar.HOUR_OF_DAY) < slot) {
                    downloadSlot = slot;
                    break;
                }
            }
            // -1 marks an unset value. Once drawn, the minute (0 to 29) is stored and reused, so
            // every run fires at the same offset past the hour.
            int minute = ReaderPreferenceUtilities.getInt("com.velrotor.reader.AUTO_DOWNLOAD_MINUTES", -1);
            if (minute < 0) {
                minute = new Random().nextInt(30);
                ReaderPreferenceUtilities.putInt("com.velrotor.reader.AUTO_DOWNLOAD_MINUTES", minute);
                L.debug(logTag, "Auto download minutes set to "+minute);
            }

            now.set(Calendar.HOUR_OF_DAY, downloadSlot);
            now.set(Calendar.MINUTE, minute);
            now.set(Calendar.SECOND, 0);

            // No slot left today, or forced: use the first slot of the next day
            if (downloadSlot == downloadSlots[0] || forcedNextDay) {
                now.set(Calendar.HOUR_OF_DAY, downloadSlots[0]);
                now.set(Calendar.MINUTE, minute);
                // Moves one calendar day forward, so the slot keeps its hour when the clocks change.
                now.add(Calendar.DAY_OF_MONTH, 1);
            }
        }
        else {
            // Schedule two minutes from now
            now.add(Calendar.MINUTE, 2);
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat(appResources.getString(R.string.date_format), Locale.getDefault());
        L.debug(logTag, appResources.getFormattedString(R.string.next_auto_download, dateFormat.format(now.getTime())));
        return now.getTimeInMillis();
    }

    /**
     * Cancellation matches because createDownloadIntent rebuilds the same action and request code
     * used when scheduling.
     */
    public static void cancelAutoDownload(final Context context) {
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(createDownloadIntent(context));
    }

    /**
     * The preference falls back to the resource default. Scheduling happens here only below
     * Lollipop; on newer versions this returns without setting an alarm.
     */
    public static void startAutoDownloadIfEnabled(final Context context) {
        AppResources appResources = ContextHolder.Companion.getInstance().appResources;
        boolean defaultUseAutoDownload = appResources.getBoolean(R.bool.use_auto_download);

        if (!ReaderPreferenceUtilities.getBoolean("com.velrotor.reader.use_auto_download", defaultUseAutoDownload)) {
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            scheduleAutoDownload(context, false);
        }
    }

    /**
     * A partial wake lock keeps the CPU running while the screen may stay off.
     */
    public static PowerManager.WakeLock createWakeLock(final Context context) {
        return ((PowerManager)context.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, logTag);
    }

    /**
     * The fixed action, request code 0 and FLAG_UPDATE_CURRENT yield one shared PendingIntent, so
     * rescheduling replaces the alarm instead of adding another.
     */
    private static PendingIntent createDownloadIntent(final Context context) {
        final Intent i = new Intent(context, AutoDownloadReceiver.class);
        i.setAction("com.velrotor.reader.AUTO_DOWNLOAD");
        return PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * WIFI_MODE_FULL_HIGH_PERF exists only from API 12, so older devices get the plain full mode.
     */
    public static WifiManager.WifiLock createWifiLock(final Context context) {
        final WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
            return wm.createWifiLock(WifiManager.WIFI_MODE_FULL, logTag);
        }
        else {
            return wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, logTag);
        }
    }

    /**
     * Only the first provisional item is considered. It is downloaded when auto-download allows it
     * or it may replace a catalog, and the local copy is absent or not yet downloaded.
     */
    private void downloadProvisionalCatalog(Context context, ProvisionalKt provisionalKt) {
        List<ProvisionalKt.ProvisionalItem> provisionalItems = provisionalKt.getProvisionalItems();
        if (!provisionalItems.isEmpty()) {
            final ProvisionalKt.ProvisionalItem provisional = provisionalItems.get(0);
            if (DownloadUtil.canAutoDownload(provisional) || provisional.getCanThisReplaceAnExistingCatalog()) {
                AbstractCatalogData catalog = DatabaseHelper.getInstance().getCatalog(provisional.getCustomer(), provisional.getCatalog());
                if (catalog == null || !catalog.isDownloaded()) {
                    AutoDownloadReceiverKtKt.downloadProvisional(authenticateManager, provisional, context);
                }
            }
        }
    }

    /**
     * forceNextDay skips any slot still left today and uses tomorrow's first slot.
     */
    public static void scheduleAutoDownload(final Context context, final boolean forceNextDay) {
        AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        long scheduledTime = computeNextDownloadTime(context, forceNextDay);
        alarmMgr.set(AlarmManager.RTC_WAKEUP, scheduledTime, createDownloadIntent(context));
    }

    @Override
    public void onReceive(final Context c, final Intent startingIntent) {
        super.onReceive(c, startingIntent);
        // The application context is kept for work that runs after onReceive has returned.
        final Context context = c.getApplicationContext();
        final PowerManager.WakeLock wakeLock = createWakeLock(c);
        final WifiManager.WifiLock wifiLock = createWifiLock(c);
        io.reactivex.Completable.create(emitter -> {
            L.debug(logTag, "onReceive with intent " + startingIntent.toString());
            // The one-hour timeout frees the wake lock even if the release in doFinally never
            // runs.
            wakeLock.acquire(TimeUnit.HOURS.toMillis(1));
            wifiLock.acquire();

            final boolean connected = NetworksUtility.isConnected();
            final int activeNetworkType = NetworksUtility.getActiveNetworkType();

            // Without Wi-Fi or Ethernet, the code waits for Wi-Fi with 5000 as the limit, unless
            // told to skip the wait. If that fails, it takes a full wake lock and goes on.
            if (!connected || (activeNetworkType != ConnectivityManager.TYPE_WIFI &&
                    activeNetworkType != ConnectivityManager.TYPE_ETHERNET)) {
                if (!NetworksUtility.shouldSkipWifiWait()) {
                    L.debug(logTag, "Waiting for WiFi.");
                    if (!NetworksUtility.waitForWifi(5000)) {
                        L.debug(logTag, "No WiFi connection, trying with full wake lock!");
                        NetworksUtility.acquireFullWakeLock(context);
                    }
                }
            }

            // Connectivity is read again because the wait above may have changed the network.
            final boolean isOnline = NetworksUtility.isConnected();
            final boolean isOnMobile = (NetworksUtility.getActiveNetworkType() == ConnectivityManager.TYPE_MOBILE);

            // Mobile networks are only used when the user allows it
            if (!isOnline || (isOnMobile && !ReaderPreferenceUtilities.isEnabled("download_on_mobile_network"))) {
                // Erroring here skips getProvisional; the error consumer below only logs it.
                emitter.onError(new NetworkErrorException());
                return;
            }
            emitter.onComplete();

        }).andThen(kioskRepository.getProvisional())
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io()).doFinally(() -> {
                    // doFinally runs on success, error or disposal. The isHeld checks stop a
                    // second release of a lock that has already timed out.
                    if (wakeLock != null && wakeLock.isHeld()) {
                        wakeLock.release();
                    }
                    if (wifiLock != null && wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                }).subscribe(provisionalKt -> {
                    // Runs on an IO thread, so the database lookup and the download start off the
                    // main thread.
                    downloadProvisionalCatalog(context, provisionalKt);
                }, throwable -> {
                    L.error(logTag, throwable.getMessage(), throwable);
                });
    }
}
