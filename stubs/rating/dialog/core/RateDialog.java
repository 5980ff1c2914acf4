/*
 * Small replacement for the rating dialog library: shows the rating dialog with its title,
 * message and yes, later and no choices, opens the store link on yes and reports each choice to
 * the callback.
 */
package rating.dialog.core;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Keeps one static config and callback, set by setConfig and setCallback and read by
 * showRateDialog, so both must be set before a dialog is shown; yes reports to the callback, then
 * opens the config's URL or else the app's store page.
 */
public class RateDialog {

    public interface Callback {
        void onYesClicked();

        void onLaterClicked();

        void onNoClicked();
    }

    public static class Config {
        private int title;
        private int message;
        private int yesButtonText;
        private String url;

        public Config(int installDays, int launchTimes) {
        }

        public void setTitle(int resId) {
            title = resId;
        }

        public void setMessage(int resId) {
            message = resId;
        }

        public void setYesButtonText(int resId) {
            yesButtonText = resId;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }

    private static Config config;
    private static Callback callback;

    public static void init(Context context) {
    }

    public static void setConfig(Config c) {
        config = c;
    }

    public static void setCallback(Callback c) {
        callback = c;
    }

    public static void showRateDialog(final Context context) {
        final String url = config.url != null ? config.url : "market://details?id=" + context.getPackageName();
        new AlertDialog.Builder(context)
                .setTitle(config.title)
                .setMessage(config.message)
                .setPositiveButton(config.yesButtonText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onYesClicked();
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    }
                })
                .setNeutralButton("Later", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onLaterClicked();
                    }
                })
                .setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onNoClicked();
                    }
                })
                .show();
    }
}
