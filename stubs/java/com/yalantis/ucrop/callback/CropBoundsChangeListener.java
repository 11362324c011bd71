package com.yalantis.ucrop.callback;

/** Stand-in for uCrop's callback (com.yalantis:ucrop): the image view reports its crop aspect ratio. */
public interface CropBoundsChangeListener {
    void onCropAspectRatioChanged(float cropRatio);
}
