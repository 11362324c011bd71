/*
 * Tests the app's update path against the server that Host.reset returns. publish builds a copy of
 * the installed APK with versionCode 117, registers its archive info and signer with Robolectric's
 * PackageManager, and releases it, optionally with a patch from the installed APK. The tests then
 * check that launch opens the update screen, a system download that the test completes by hand, a
 * patch applied with no DownloadManager request, the background release notice, and the hash
 * checks in BsdiffApkPatch. bsdiff writes BSDIFF40 patches with three bzip2 blocks and 8-byte
 * sign-and-magnitude numbers, and these serve both the server and the hash test.
 */
package ru.selvilor.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowStatFs;

import ru.selvilor.server.Server;
import ru.selvilor.server.UpdateRoutes;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private Application app;
    /**
     * Set from Host.reset and handed to UpdateRoutes.release.
     */
    private Server server;

    @Before public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = Host.reset();
        // Robolectric's StatFs reports no free space unless told; the update steps check it.
        ShadowStatFs.registerStats(app.getCacheDir(), 1 << 20, 1 << 19, 1 << 19);
    }

    @Test public void newerReleaseOpensTheUpdateScreenOnLaunch() throws Exception {
        publish(false);
        // Start.launch follows the splash's starts with a 3000 ms settle window, and the screen it
        // settles on must be the update screen.
        Activity screen = Start.launch(new Intent(app, SplashActivity.class), 3000);
        assertEquals(UpdateActivity.class, screen.getClass());
        assertTrue(Start.texts(screen).contains("Версия 0.2.3 → 0.2.4"));
    }

    @Test public void systemDownloadIsStagedAndVerified() throws Exception {
        byte[] apk = publish(false);
        // The screen is created, started and resumed but not yet made visible, because the
        // download id is awaited first.
        ActivityController<UpdateActivity> screen = Robolectric.buildActivity(UpdateActivity.class, launchIntent()).create().start().resume();
        // Polls up to 200 times at 25 ms, about 5 s, for the download id that the screen stores in
        // the update_download prefs. A value of -1 means none has been stored yet.
        for (int i = 0; i < 200 && app.getSharedPreferences("update_download", 0).getLong("id", -1) < 0; i++) Thread.sleep(25);
        // Robolectric's DownloadManager only records the request: the test does the system download.
        ShadowDownloadManager.ShadowRequest job = shadowOf(shadowOf(app.getSystemService(DownloadManager.class))
                .getRequest(app.getSharedPreferences("update_download", 0).getLong("id", -1)));
        assertEquals("https://updates.example/link/downloads/mayak-117.apk", job.getUri().toString());
        // The test fetches the file itself and writes it to the request's destination, then marks
        // the shadow request as complete at full size.
        Files.write(new File(job.getDestination().getPath()).toPath(), download(job.getUri().toString()));
        job.setTotalSize(apk.length);
        job.setBytesSoFar(apk.length);
        job.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The screen becomes visible only after the shadow request reports success.
        screen.visible();
        waitFor(() -> Start.texts(screen.get()).contains("Файл проверен · можно установить"));
        // The file staged for code 117 must equal the published APK byte for byte.
        assertArrayEquals(apk, Files.readAllBytes(UpdateDownload.stagedApk(app, 117).toPath()));
    }

    @Test public void deltaPatchBuildsTheApkWithoutTheSystemDownload() throws Exception {
        byte[] apk = publish(true);
        ActivityController<UpdateActivity> screen = Robolectric.buildActivity(UpdateActivity.class, launchIntent()).setup();
        waitFor(() -> Start.texts(screen.get()).contains("Файл проверен · можно установить"));
        assertArrayEquals(apk, Files.readAllBytes(UpdateDownload.stagedApk(app, 117).toPath()));
        // Zero DownloadManager requests show that the patch alone produced the staged APK.
        assertEquals(0, shadowOf(app.getSystemService(DownloadManager.class)).getRequestCount());
    }

    @Test public void backgroundCheckPostsTheReleaseNotice() throws Exception {
        publish(false);
        // An activity an earlier test left resumed would count as the app in the foreground.
        if (MayakApplication.foreground() != null) MayakApplication.foreground().finish();
        // setupService creates the service, and onStartJob is then called directly with job id
        // 8420.
        ReleaseCheckService service = Robolectric.setupService(ReleaseCheckService.class);
        // onStartJob must return true, and the notice is then awaited.
        assertTrue(service.onStartJob(new JobParameters(null, null, 8420, null, null, null, 0, false, false, false, null, null, null)));
        NotificationManager notices = app.getSystemService(NotificationManager.class);
        // Waits for notification 8422, whose title and content intent are checked below.
        waitFor(() -> shadowOf(notices).getNotification(8422) != null);
        Notification notice = shadowOf(notices).getNotification(8422);
        assertEquals("Обновите Маяк Связь до 0.2.4", notice.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The notice's content intent must open UpdateActivity with release code 117.
        Intent details = shadowOf(notice.contentIntent).getSavedIntent();
        assertEquals(UpdateActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(117, details.getIntExtra("code", 0));
    }

    @Test public void patchIsAppliedOnlyWhenAllThreeHashesMatch() throws Exception {
        // Repeating each text 40 times gives files long enough for bsdiff's 32-byte windows to
        // find the runs they share.
        File old = file("old", "Маяк 0.2.3 · старый APK".repeat(40)), next = file("new", "Маяк 0.2.4 · новый APK".repeat(40));
        File patch = file("patch", bsdiff(Files.readAllBytes(old.toPath()), Files.readAllBytes(next.toPath()))), out = new File(app.getCacheDir(), "out");
        // Each of the three positions gets a wrong hash in turn and must raise SecurityException.
        // Only with all three correct does apply write an output equal to the new file.
        String oldSha = BsdiffApkPatch.sha256(old), patchSha = BsdiffApkPatch.sha256(patch), outSha = BsdiffApkPatch.sha256(next), wrong = "0".repeat(64);
        assertThrows(SecurityException.class, () -> BsdiffApkPatch.apply(old, patch, out, wrong, patchSha, outSha));
        assertThrows(SecurityException.class, () -> BsdiffApkPatch.apply(old, patch, out, oldSha, wrong, outSha));
        assertThrows(SecurityException.class, () -> BsdiffApkPatch.apply(old, patch, out, oldSha, patchSha, wrong));
        BsdiffApkPatch.apply(old, patch, out, oldSha, patchSha, outSha);
        assertArrayEquals(Files.readAllBytes(next.toPath()), Files.readAllBytes(out.toPath()));
    }

    /**
     * Publishes 0.2.4 (117): the installed APK with versionCode 117, and with delta a bsdiff patch to
     * it. Robolectric's PackageManager reads the package name and versionCode from the zip but no
     * signer from an APK built here, so the read is registered for the staged path with the
     * installed app's signer.
     */
    private byte[] publish(boolean delta) throws Exception {
        // sourceDir is the APK file that Robolectric reports as installed for the app.
        File installed = new File(app.getApplicationInfo().sourceDir);
        // old holds the installed APK's bytes, which are the base the patch starts from.
        byte[] old = Files.readAllBytes(installed.toPath()), apk = apk(installed, 117);
        PackageManager pm = app.getPackageManager();
        // Writing the built bytes to the cache and reading their archive info confirms the
        // manifest edit: versionCode reads 117.
        PackageInfo read = pm.getPackageArchiveInfo(file("built.apk", apk).getPath(), 0);
        assertEquals(117, read.getLongVersionCode());
        Signature[] signer = {new Signature("6d6179616b2d7465737473")};
        // The same signer array goes on the installed package and on the archive info registered
        // below, so the two packages report the same signatures.
        shadowOf(pm).getInternalMutablePackageInfo(app.getPackageName()).signatures = signer;
        read.signatures = signer;
        // The archive info is registered under the staged path, so a read of that path returns
        // version 117 with that signer.
        shadowOf(pm).setPackageArchiveInfo(UpdateDownload.stagedApk(app, 117).getPath(), read);
        // Without delta, the old APK and the patch are passed as null and only the full APK is
        // released.
        UpdateRoutes.release(server, 117, "0.2.4", "Быстрее открываются диалоги", apk, delta ? old : null, delta ? bsdiff(old, apk) : null);
        return apk;
    }

    /** The intent UpdateActivity.launch makes for the release the server describes. */
    private Intent launchIntent() throws Exception {
        // A bare activity serves as the starting context, and the intent it is asked to start is
        // returned.
        Activity from = Robolectric.buildActivity(Activity.class).create().get();
        UpdateActivity.launch(from, UpdateManager.readRelease(app));
        return shadowOf(from).getNextStartedActivity();
    }

    /** A copy of the installed APK with another versionCode in its binary manifest; other entries copied raw. */
    private static byte[] apk(File installed, int code) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipFile in = ZipFile.builder().setFile(installed).get(); ZipArchiveOutputStream out = new ZipArchiveOutputStream(bytes)) {
            for (ZipArchiveEntry e : Collections.list(in.getEntries())) {
                // Every entry except the manifest is copied raw, keeping its stored bytes as they
                // are.
                if (!e.getName().equals("AndroidManifest.xml")) { out.addRawArchiveEntry(e, in.getRawInputStream(e)); continue; }
                // The loop below scans for the first match of the 8-byte value. If none exists,
                // ByteBuffer.wrap eventually runs past the end and throws. Only the lowest data
                // byte is replaced, so code must fit in one unsigned byte (0 to 255).
                byte[] xml = in.getInputStream(e).readAllBytes();
                // The attribute value 116 typed TYPE_INT_DEC: size 8, res0 0, type 0x10, data.
                for (int i = 0; ; i++) if (ByteBuffer.wrap(xml, i, 8).equals(ByteBuffer.wrap(new byte[]{8, 0, 0, 0x10, 116, 0, 0, 0}))) { xml[i + 4] = (byte) code; break; }
                // The edited manifest is written back as a new entry with default settings.
                out.putArchiveEntry(new ZipArchiveEntry("AndroidManifest.xml"));
                out.write(xml);
                out.closeArchiveEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** A BSDIFF40 patch: runs found in the old file (by 32-byte windows) are added as zero diffs, the rest copied as extra bytes. */
    static byte[] bsdiff(byte[] old, byte[] next) throws Exception {
        // A jump in old is found only where next shares at least 32 consecutive bytes with some
        // offset of old.
        int w = 32;
        Map<ByteBuffer, Integer> index = new HashMap<>();
        // putIfAbsent keeps the earliest offset for each window content, so repeated windows point
        // to their first occurrence.
        for (int i = 0; i + w <= old.length; i++) index.putIfAbsent(ByteBuffer.wrap(old, i, w), i);
        ByteArrayOutputStream control = new ByteArrayOutputStream(), diff = new ByteArrayOutputStream(), extra = new ByteArrayOutputStream();
        // Each pass emits one control triple: a run of equal bytes, a stretch of new bytes, and a
        // seek in old.
        for (int n = 0, o = 0; n < next.length; ) {
            int add = 0;
            while (n + add < next.length && o + add < old.length && next[n + add] == old[o + add]) add++;
            // The bytes in the add run are equal in both files, so their diff bytes are all zero.
            diff.write(new byte[add]);
            n += add;
            o += add;
            int start = n;
            Integer found = null;
            while (n < next.length && (n + w > next.length || (found = index.get(ByteBuffer.wrap(next, n, w))) == null)) n++;
            // The bytes passed over become extra bytes, copied as they are.
            extra.write(next, start, n - start);
            // The seek moves the old pointer to the found window. For example, with o at 100 and
            // found at 40, seek is -60. When nothing is found, next has ended and seek is 0.
            int seek = found == null ? 0 : found - o;
            // Control entries go in the order add length, extra length, seek, each written as 8
            // bytes.
            for (long v : new long[]{add, n - start, seek}) control.write(offset(v));
            o += seek;
        }
        ByteArrayOutputStream patch = new ByteArrayOutputStream();
        // The control, diff and extra streams are compressed separately so that each one can be
        // located from the lengths in the header.
        byte[][] blocks = {bzip2(control), bzip2(diff), bzip2(extra)};
        // The header holds the magic string, the control block length, the diff block length and
        // the new file's length, and the three blocks follow it.
        patch.write("BSDIFF40".getBytes(StandardCharsets.US_ASCII));
        patch.write(offset(blocks[0].length));
        patch.write(offset(blocks[1].length));
        patch.write(offset(next.length));
        for (byte[] block : blocks) patch.write(block);
        return patch.toByteArray();
    }

    private static byte[] bzip2(ByteArrayOutputStream data) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (BZip2CompressorOutputStream z = new BZip2CompressorOutputStream(out)) { data.writeTo(z); }
        return out.toByteArray();
    }

    private static byte[] offset(long v) {
        byte[] b = new byte[8];
        // The magnitude is stored little-endian over 8 bytes, with the sign in the top bit of the
        // last byte. For example, -60 becomes 3C 00 00 00 00 00 00 80.
        for (long m = Math.abs(v), i = 0; i < 8; i++, m >>>= 8) b[(int) i] = (byte) m;
        if (v < 0) b[7] |= (byte) 0x80;
        return b;
    }

    private File file(String name, Object content) throws Exception {
        File f = new File(app.getCacheDir(), name);
        // A String is stored as UTF-8. Any other content is cast to byte[], and anything else
        // throws ClassCastException.
        Files.write(f.toPath(), content instanceof String ? ((String) content).getBytes(StandardCharsets.UTF_8) : (byte[]) content);
        return f;
    }

    private static byte[] download(String url) throws Exception {
        // Reads the whole response body through a plain URL stream.
        try (java.io.InputStream in = new java.net.URL(url).openStream()) { return in.readAllBytes(); }
    }

    private static void waitFor(BooleanSupplier done) throws Exception {
        // Runs up to 300 rounds of looper idle plus a 20 ms sleep, about 6 s in all, then makes a
        // final check that fails the test if the condition is still false.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }
}
