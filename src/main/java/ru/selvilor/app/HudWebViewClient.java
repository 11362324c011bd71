package ru.selvilor.app;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Collections;

/**
 * Serves the page and its assets from the APK and blocks every other request.
 */
class HudWebViewClient extends WebViewClient {
    private final HudActivity activity;

    HudWebViewClient(HudActivity activity) {
        this.activity = activity;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view,
                                                      WebResourceRequest request) {
        Uri uri = request.getUrl();
        String path = uri.getPath();
        if ("https".equals(uri.getScheme())
                && "appassets.androidplatform.net".equals(uri.getHost())
                && path != null && path.matches("/assets/[A-Za-z0-9_.-]+")) {
            String name = path.substring("/assets/".length());
            String contentType = name.endsWith(".html") ? "text/html"
                    : name.endsWith(".js") ? "application/javascript"
                    : name.endsWith(".glb") ? "model/gltf-binary"
                    : name.endsWith(".webp") ? "image/webp"
                    : name.endsWith(".png") ? "image/png"
                    : "application/octet-stream";
            try {
                return new WebResourceResponse(contentType,
                        contentType.startsWith("text/")
                                || contentType.equals("application/javascript")
                                ? "UTF-8" : null,
                        activity.getAssets().open(name));
            } catch (IOException ignored) { }
        }
        return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found",
                Collections.emptyMap(),
                new ByteArrayInputStream(new byte[0]));
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // Only hud.html marks the page ready. If state is already loaded, it is rendered without a
        // fetch. Without state, or if rendering throws, a forced load runs, which starts the
        // startup pipeline before the first render.
        if (!url.endsWith("hud.html")) return;
        activity.pageReady = true;
        view.evaluateJavascript(
                "window.MayakScene&&window.MayakScene.setPaused(" + !activity.running + ")",
                null);
        if (activity.state != null) {
            try {
                activity.alarm = activity.findAlarm(activity.state, activity.alarmId);
                if (activity.alarm != null) activity.alarmId = activity.alarm.optString("id");
                activity.applyState(activity.payload(activity.state, activity.alarm));
                return;
            } catch (Exception ignored) { }
        }
        activity.loadState(true);
    }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        // The renderer is gone, so the WebView is torn down in the same order as onDestroy. The
        // activity then hands over to MainActivity's legacy UI with the current alarm. Returning
        // true tells WebView the app handled the loss, so the process keeps running.
        activity.running = false;
        activity.pageReady = false;
        activity.main.removeCallbacks(activity.poll);
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        view.removeJavascriptInterface("MayakNative");
        view.destroy();
        activity.web = null;
        Toast.makeText(activity,
                "3D временно недоступно. Открыт рабочий экран",
                Toast.LENGTH_LONG).show();
        activity.startActivity(new Intent(activity, MainActivity.class)
                .putExtra("legacy_ui", true)
                .putExtra("alarm", activity.alarmId));
        activity.finish();
        return true;
    }

    /**
     * Every navigation inside the WebView is refused, so the page stays on the loaded document.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return true;
    }
}
