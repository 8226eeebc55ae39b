// Stand-in for the phone system's own alert dialog: its Builder is the platform's.
package miui.app;

import android.content.Context;

public class AlertDialog {
    public static class Builder extends android.app.AlertDialog.Builder {
        public Builder(Context context, int theme) {
            super(context, theme);
        }
    }
}
