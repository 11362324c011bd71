/*
 * Tries to rebuild the target APK from the installed one using a bsdiff patch, and returns false
 * so the caller can fall back to a full download. tryApply fetches the version manifest and checks
 * that it describes the expected version and hash. It then picks a patch for the installed APK's
 * hash, validates its URL and size, and checks free cache space. It downloads the patch via
 * download and applies it through BsdiffApkPatch. The patch file is always removed, and the output
 * is removed on any failure.
 */
package ru.selvilor.app;

import android.content.Context;
import android.net.Uri;
import android.os.StatFs;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CancellationException;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

final class DeltaUpdate {
    private static final long MAX_PATCH = 100L * 1024 * 1024;
    private static final long MAX_APK = 180L * 1024 * 1024;
    private DeltaUpdate() {}

    static boolean tryApply(
            Context context,
            File output,
            String requestedBase,
            String expectedSha,
            int targetCode,
            BiConsumer<Long, Long> progress,
            BooleanSupplier cancelled) {
        File patch = null;
        try {
            // The timestamp gives each request a distinct URL, so a cache keyed on the URL cannot
            // return an older manifest.
            JSONObject manifest = readJson(Api.base(context) + "/version.json?t=" + System.currentTimeMillis());
            JSONObject latest = manifest.optJSONObject("link");
            if (latest == null
                    || manifest.optInt("version_code") != targetCode
                    || !expectedSha.equalsIgnoreCase(latest.optString("sha256"))) return false;
            JSONArray candidates = latest.optJSONArray("patches");
            if (candidates == null) return false;
            File current = new File(context.getApplicationInfo().sourceDir);
            // A missing APK, or one over 180 MiB, skips the delta path. Its hash is computed once
            // and reused for selection and for apply.
            if (!current.isFile() || current.length() > MAX_APK) return false;
            String currentSha = BsdiffApkPatch.sha256(current);
            JSONObject selected = null;
            for (int i = 0; i < candidates.length(); i++) {
                JSONObject candidate = candidates.optJSONObject(i);
                // Only a patch declared from version code 116 whose source hash matches the
                // installed APK qualifies, and the first such entry wins.
                if (candidate != null
                        && candidate.optInt("from_code") == 116
                        && currentSha.equalsIgnoreCase(candidate.optString("from_sha256"))) {
                    selected = candidate;
                    break;
                }
            }
            if (selected == null) return false;
            String url = selected.optString("url");
            String patchSha = selected.optString("sha256");
            // A missing bytes field defaults to 0, which the size check below rejects.
            long patchBytes = selected.optLong("bytes", 0L);
            Uri patchUri = Uri.parse(url);
            Uri baseUri = Uri.parse(requestedBase);
            // The patch must be https on the same host as requestedBase, with no user info, on the
            // default port or 443, and at a .bsdiff path under /link/downloads/. Its hash must be
            // 64 hex digits. Its size must be positive, at most 100 MiB, and at most 90% of the
            // current APK, so a 40 MiB APK allows up to 36 MiB.
            if (!"https".equals(patchUri.getScheme())
                    || patchUri.getHost() == null
                    || !patchUri.getHost().equalsIgnoreCase(baseUri.getHost())
                    || patchUri.getUserInfo() != null
                    || (patchUri.getPort() != -1 && patchUri.getPort() != 443)
                    || patchUri.getPath() == null
                    || !patchUri.getPath().startsWith("/link/downloads/")
                    || !patchUri.getPath().endsWith(".bsdiff")
                    || !patchSha.matches("(?i)[0-9a-f]{64}")
                    || patchBytes <= 0
                    || patchBytes > MAX_PATCH
                    || patchBytes > current.length() * 0.9D) return false;
            StatFs stats = new StatFs(context.getCacheDir().getAbsolutePath());
            // Space needed is the APK plus the patch plus 32 MiB, with a 90 MiB floor. For
            // example, 40 MiB plus 10 MiB plus 32 MiB is 82 MiB, so 90 MiB is required.
            long required = Math.max(90L << 20, current.length() + patchBytes + (32L << 20));
            if (stats.getAvailableBytes() < required) return false;
            patch = new File(context.getCacheDir(), "mayak-delta-" + targetCode + ".bsdiff");
            // A leftover patch file that cannot be deleted aborts the attempt rather than writing
            // over it.
            if (patch.exists() && !patch.delete()) return false;
            download(url, patch, patchBytes, progress, cancelled);
            // Catches a cancellation that arrives after the last chunk, which the download loop
            // never sees.
            if (cancelled.getAsBoolean()) throw new CancellationException();
            if (output.exists() && !output.delete()) {
                throw new IOException("Не удалось очистить прежний APK");
            }
            BsdiffApkPatch.apply(current, patch, output, currentSha, patchSha, expectedSha);
            // Reports completion as full progress against the patch size.
            progress.accept(patchBytes, patchBytes);
            return true;
        } catch (Exception error) {
            // Any failure, including cancellation, deletes a partial output. Only non-cancellation
            // errors are logged, and the log carries just the exception class name.
            if (output.exists()) output.delete();
            if (error instanceof CancellationException) return false;
            Log.w("MayakUpdater", "BSDIFF failed; falling back to full signed APK: "
                    + error.getClass().getSimpleName());
            return false;
        } finally {
            if (patch != null) patch.delete();
        }
    }

    /**
     * Fetches a JSON object without following redirects, so any 3xx response fails the 200 check.
     * The body is capped at 64 KiB and decoded as UTF-8.
     */
    static JSONObject readJson(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(10000);
        try {
            if (connection.getResponseCode() != 200) throw new IOException("Нет манифеста");
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[2048];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    // The check runs before writing, so a body of exactly 65536 bytes is accepted
                    // and 65537 is rejected.
                    if (output.size() + count > 64 * 1024) throw new IOException("Манифест слишком велик");
                    output.write(buffer, 0, count);
                }
                return new JSONObject(output.toString("UTF-8"));
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Streams the patch to disk and checks cancellation on each chunk. The running total may never
     * exceed the declared size or MAX_PATCH, and it must equal the declared size at the end.
     */
    private static void download(
            String url,
            File output,
            long expectedBytes,
            BiConsumer<Long, Long> progress,
            BooleanSupplier cancelled) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(20_000);
        try {
            if (connection.getResponseCode() != 200) {
                throw new IOException("BSDIFF HTTP " + connection.getResponseCode());
            }
            long total = 0;
            try (InputStream input = new BufferedInputStream(connection.getInputStream());
                 FileOutputStream writer = new FileOutputStream(output)) {
                byte[] buffer = new byte[32 * 1024];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    if (cancelled.getAsBoolean()) throw new CancellationException();
                    total += count;
                    if (total > expectedBytes || total > MAX_PATCH) {
                        throw new IOException("BSDIFF превышает длину");
                    }
                    writer.write(buffer, 0, count);
                    progress.accept(total, expectedBytes);
                }
                // Forces the bytes to storage before the file is closed and handed to the patcher.
                writer.getFD().sync();
            }
            // Rejects a body that ended early, such as 9 MiB received when 10 MiB were declared.
            if (total != expectedBytes) throw new IOException("BSDIFF неполный");
        } finally {
            connection.disconnect();
        }
    }
}
