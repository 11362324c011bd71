package com.yalantis.ucrop.callback;

import android.graphics.RectF;

/** Stand-in for uCrop's callback (com.yalantis:ucrop): the overlay reports its crop rectangle. */
public interface OverlayViewChangeListener {
    void onCropRectUpdated(RectF cropRect);
}
