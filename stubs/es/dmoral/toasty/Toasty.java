// Stands in for Toasty (es.dmoral:toasty): plain Android toasts for error, success and info messages.
package es.dmoral.toasty;

import android.content.Context;
import android.widget.Toast;

public class Toasty {
    /**
     * A plain toast here, unlike Toasty, which adds an error colour and icon.
     */
    public static Toast error(Context context, CharSequence message, int duration) {
        return Toast.makeText(context, message, duration);
    }

    public static Toast error(Context context, int message, int duration) {
        return Toast.makeText(context, message, duration);
    }

    public static Toast success(Context context, CharSequence message, int duration) {
        return Toast.makeText(context, message, duration);
    }

    public static Toast success(Context context, int message, int duration) {
        return Toast.makeText(context, message, duration);
    }

    public static Toast info(Context context, CharSequence message, int duration) {
        return Toast.makeText(context, message, duration);
    }
}
