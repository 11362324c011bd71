package androidx.appcompat;

/**
 * Stand-in for AppCompat's resource ids (androidx.appcompat:appcompat, an AAR with resources):
 * only the theme AvatarCropActivity wraps its crop views in, mapped to the platform's day/night theme.
 */
public final class R {
    public static final class style {
        public static final int Theme_AppCompat_DayNight_NoActionBar = android.R.style.Theme_DeviceDefault_DayNight;
        private style() {}
    }
    private R() {}
}
