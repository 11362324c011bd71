/*
 * Checks four map paths under Robolectric: a tile written into the app's offline store is served
 * to the map's WebView, a region pack goes through download, install job, serving and removal, a
 * battery notice's tap opens the map, and a group shown on the map stays in the map's saved state.
 * setUp resets Host and gives the app's package a signature; tearDown destroys every controller
 * the tests opened, then reconciles foreground events. fetch reads expected tile bytes straight
 * from the tile URL for comparison. Unlike the sharing test, waitFor here advances the looper
 * clock 250 ms per round, and text matches only shown views.
 */
package ru.selvilor.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowJobService;
import org.robolectric.util.ReflectionHelpers;

/** Map tiles from the app's own offline store, region packs, and the battery notice's way to the map. */
@RunWith(RobolectricTestRunner.class)
public class MapTest {
    /**
     * Tile base URL; tile paths are appended to it, and the same relative paths name files under
     * the offline store.
     */
    private static final String TILES = "https://tiles.example/map/tiles/";
    private Application app;
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @After public void tearDown() {
        for (ActivityController<?> c : controllers) c.pause().stop().destroy();
        ForegroundEvents.reconcile(app);
    }

    @Before public void setUp() throws Exception {
        Host.reset();
        app = RuntimeEnvironment.getApplication();
        // An installed app is signed; the host's package is not, and MapTileCache trusts only signed stores.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[]{new Signature(new byte[]{1})};
    }

    @Test public void anOfflineTileFromTheAppsOwnProviderReachesTheMap() throws Exception {
        Host.signIn(app, "+79990000002");
        // The expected bytes come from the network URL and are written to the matching path under
        // files/offline-map/tiles.
        byte[] tile = fetch(TILES + "5/21/10.mvt");
        File file = new File(app.getFilesDir(), "offline-map/tiles/5/21/10.mvt");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), tile);
        ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class, new Intent(app, MapActivity.class).putExtra("fleet_mode", true)).setup();
        controllers.add(controller);
        MapActivity map = controller.get();
        WebView web = (WebView) first(map.getWindow().getDecorView(), v -> v instanceof WebView);
        // Calls the WebView client's intercept directly with a minimal request, as the WebView
        // would for a tile load.
        WebResourceResponse served = shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request(TILES + "5/21/10.mvt"));
        assertEquals("application/vnd.mapbox-vector-tile", served.getMimeType());
        assertArrayEquals(tile, read(served.getData()));
    }

    @Test public void aRegionPackDownloadsInstallsServesATileAndIsRemoved() throws Exception {
        // A device's download provider numbers downloads from 1; the stand-in would start at 0.
        ReflectionHelpers.setStaticField(ShadowDownloadManager.class, "queueCounter", 0L);
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(app, SettingsActivity.class).putExtra("category", "maps")).setup();
        controllers.add(controller);
        SettingsActivity settings = controller.get();
        // Starts the first download entry, then confirms it in the dialog.
        waitFor(() -> text(settings, t -> t.startsWith("Скачать · "))).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // pending returns 0 until the download is queued; 0 is mapped to null so waitFor keeps
        // polling.
        long download = waitFor(() -> MapRegionPacks.pending(app, "chelyabinsk") != 0 ? MapRegionPacks.pending(app, "chelyabinsk") : null);
        // The download provider's part: fetch the file to the asked destination, report success and broadcast.
        ShadowDownloadManager.ShadowRequest request = Shadow.extract(
                ((ShadowDownloadManager) Shadow.extract(app.getSystemService(DownloadManager.class))).getRequest(download));
        // Writes the fetched pack to the destination the app asked for, doing the download
        // provider's job by hand.
        Files.write(new File(request.getDestination().getPath()).toPath(), fetch(request.getUri().toString()));
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // Clears all jobs so the check below sees only a job scheduled in response to the
        // completion broadcast.
        app.getSystemService(JobScheduler.class).cancelAll();
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, download));
        shadowOf(Looper.getMainLooper()).idle();
        // The completion broadcast must have scheduled job 8463.
        assertNotNull(app.getSystemService(JobScheduler.class).getPendingJob(8463));
        // The install job is run by hand: a fresh service instance gets onStartJob with a null job
        // parameter.
        MapPackInstallService install = Robolectric.buildService(MapPackInstallService.class).create().get();
        install.onStartJob(null);
        // getIsJobFinished is mapped to true or null, since this waitFor treats only null as not
        // ready.
        waitFor(() -> ((ShadowJobService) Shadow.extract(install)).getIsJobFinished() ? true : null);
        // Refreshing the catalog makes the screen show the pack's installed state.
        text(settings, "Обновить каталог карт"::equals).performClick();
        waitFor(() -> text(settings, t -> t.startsWith("Доступна офлайн · ")));
        // A tile read through MapTileCache must equal the tile served online.
        WebResourceResponse served = MapTileCache.intercept(app, TILES + "8/171/80.mvt");
        assertArrayEquals(fetch(TILES + "8/171/80.mvt"), read(served.getData()));

        waitFor(() -> text(settings, "Удалить"::equals)).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> text(settings, "Не загружена · доступна онлайн"::equals));
        assertFalse(MapRegionPacks.file(app, "chelyabinsk").exists());
        // After removal, a tile lookup yields no offline response.
        assertNull(MapTileCache.intercept(app, TILES + "7/85/40.mvt"));
    }

    @Test public void theBatteryNoticeOfAnAlarmClientOpensItsMap() throws Exception {
        // Vera's account creates the alarm, then the first account takes the session and receives
        // her battery notice.
        String vera = Host.signIn(app, "+79990000003");
        Api.call(app, "POST", "/alarms", Api.obj("id", "alarm-battery-1"));
        Host.signIn(app, "+79990000001");
        LocationBatteryNotice.consume(app, Api.obj("client_name", "Вера Лебедева", "battery_percent", 12, "charging", false,
                "location_at", System.currentTimeMillis()), vera, "alarm:alarm-battery-1:location");
        Notification notice = null;
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications())
            if ("Вера Лебедева: осталось 12%.".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) notice = n;
        // The tap's PendingIntent is turned back into its intent and opens the map, which must
        // show Vera and must not close itself.
        Intent tap = shadowOf(notice.contentIntent).getSavedIntent();
        ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class, tap).setup();
        controllers.add(controller);
        waitFor(() -> text(controller.get(), t -> t.startsWith("Вера Лебедева · ")));
        assertFalse(controller.get().isFinishing());
    }

    @Test public void aTeamGroupShownOnTheContactsMapKeepsItsMembersVisible() throws Exception {
        Host.signIn(app, "+79990000001");
        // Boris's id is read from Host's account record without signing him in.
        String boris = Host.start().account("+79990000002").getString("id");
        ActivityController<GroupsActivity> groups = Robolectric.buildActivity(GroupsActivity.class).setup();
        controllers.add(groups);
        waitFor(() -> text(groups.get(), "Открыть состав  ›"::equals)).performClick();
        waitFor(() -> text(groups.get(), "Показать на карте"::equals)).performClick();
        // The map is built from the intent the groups screen tried to start.
        ActivityController<MapActivity> map = Robolectric.buildActivity(MapActivity.class, shadowOf(groups.get()).getNextStartedActivity()).setup();
        controllers.add(map);
        Bundle saved = new Bundle();
        // The saved state's visibleGroups list is expected to hold Boris's id once the group is
        // shown on the map.
        map.saveInstanceState(saved);
        assertTrue(saved.getStringArrayList("visibleGroups").contains(boris));
    }

    /**
     * A minimal GET subresource request with no headers, just enough for shouldInterceptRequest.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return java.util.Collections.emptyMap(); }
        };
    }

    private static byte[] fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) { return in.readAllBytes(); }
    }

    private static byte[] read(InputStream in) throws Exception {
        // try-with-resources closes the stream once all of it is read.
        try (InputStream closing = in) { return in.readAllBytes(); }
    }

    private static TextView text(android.app.Activity a, Predicate<String> match) {
        // Only views that are shown can match, so texts in hidden parts of the screen are skipped.
        return (TextView) first(a.getWindow().getDecorView(), v -> v instanceof TextView && v.isShown() && match.test(((TextView) v).getText().toString()));
    }

    private static View first(View v, Predicate<View> match) {
        if (match.test(v)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = first(((ViewGroup) v).getChildAt(i), match);
            if (found != null) return found;
        }
        return null;
    }

    /** Runs the main looper in 250 ms steps of its clock until the probe gives a value, for at most 20 s. */
    private static <T> T waitFor(Callable<T> probe) throws Exception {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            // Advances the main looper's clock by 250 ms each round, so delayed posts also run,
            // not just those already due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            T value = probe.call();
            // Only null means not ready; probes that would return false must map it to null.
            if (value != null) return value;
            if (System.currentTimeMillis() > end) throw new AssertionError("не дождались");
            Thread.sleep(50);
        }
    }
}
