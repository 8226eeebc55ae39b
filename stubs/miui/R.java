// Stand-in for the phone system's resources: its dialog theme is a platform alert theme.
package miui;

public final class R {
    public static final class style {
        public static final int Theme_Light_Dialog_Alert = android.R.style.Theme_Holo_Light_Dialog;
    }
}
