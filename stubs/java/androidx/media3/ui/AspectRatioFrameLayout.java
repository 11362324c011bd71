package androidx.media3.ui;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Stand-in for media3's AspectRatioFrameLayout (androidx.media3:media3-ui): measures itself to the
 * video's aspect ratio, fitting inside the space given (FIT) or filling it and overflowing (ZOOM).
 */
public class AspectRatioFrameLayout extends FrameLayout {
    public static final int RESIZE_MODE_FIT = 0, RESIZE_MODE_ZOOM = 4;
    private int mode = RESIZE_MODE_FIT;
    private float ratio;

    public AspectRatioFrameLayout(Context context) { super(context); }

    void setResizeMode(int resizeMode) { mode = resizeMode; requestLayout(); }
    void setAspectRatio(float aspectRatio) { ratio = aspectRatio; requestLayout(); }

    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);
        int w = getMeasuredWidth(), h = getMeasuredHeight();
        if (ratio <= 0f || w == 0 || h == 0) return;
        boolean wider = ratio > w / (float) h;
        if (wider == (mode == RESIZE_MODE_FIT)) h = Math.round(w / ratio); else w = Math.round(h * ratio);
        super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
    }
}
