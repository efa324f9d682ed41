// Stand-in for androidx.appcompat.app.AlertDialog (+ Builder): the platform android.app.AlertDialog.
package androidx.appcompat.app;

import android.content.Context;

/**
 * Unlike androidx, whose AlertDialog extends AppCompatDialog, this stub extends the platform
 * AlertDialog.
 */
public class AlertDialog extends android.app.AlertDialog {
    protected AlertDialog(Context context) { super(context); }

    public static class Builder {
        private final Context context;

        public Builder(Context context) { this.context = context; }

        public AlertDialog create() { return new AlertDialog(context); }
    }
}
