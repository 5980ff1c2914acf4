/*
 * Robolectric tests of the phone's setup and settings screens, each starting from reset() so that
 * preferences and the static fields the tests change do not carry over. The tests cover the
 * instruction text and feature image, the two ways into the settings screen, the
 * notification-access dialog, settings sent to a connected watch, the rating dialog shown after a
 * long enough watch session, and the companion hint shown when the watch lacks the watch app.
 * Activities started by the app go into Robolectric's started-activity queue. nextStarted takes
 * them one at a time, so tests clear the queue before the action they check.
 */
package calvovio.app.gears3navigation;

import static calvovio.app.gears3navigation.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.provider.Settings;
import android.text.Layout;
import android.text.Spannable;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.samsung.android.sdk.accessory.SAPeerAgent;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SetupScreenTest {

    @Before
    public void setUp() {
        reset();
    }

    /**
     * Pops the oldest intent the app has started and gives its class name when it names a
     * component, else its action, so explicit and implicit starts compare against one string. With
     * nothing started, intent is null and the call throws, which fails the test.
     */
    private static String nextStarted() {
        Intent intent = shadowOf(app()).getNextStartedActivity();
        return intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction();
    }

    /** Taps the link whose target contains the given text, as a finger lifting off it. */
    private static void tapLink(TextView view, String target) {
        Spannable text = (Spannable) view.getText();
        for (URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
            if (span.getURL().contains(target)) {
                // One character past the span start, so the x computed below falls inside the link
                // rather than on its border with the text before it.
                int offset = text.getSpanStart(span) + 1;
                Layout layout = view.getLayout();
                int line = layout.getLineForOffset(offset);
                // Layout coordinates are relative to the text area, while touch events use view
                // coordinates, so the padding is added. y is the middle of the link's line.
                float x = layout.getPrimaryHorizontal(offset) + view.getTotalPaddingLeft();
                float y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f + view.getTotalPaddingTop();
                // Only an ACTION_UP is sent, because the link movement method opens a link when
                // the finger lifts.
                view.getMovementMethod().onTouchEvent(view, text, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
                return;
            }
        }
        // Reached only when no URL span's target contains the text, so a renamed link fails loudly
        // instead of tapping nothing.
        fail("no link " + target);
    }

    @Test
    public void setupScreenShowsInstructionsAndFeatureAndOpensTheSettings() {
        AdministrationActivity activity = Robolectric.buildActivity(AdministrationActivity.class).setup().get();
        TextView instructions = activity.findViewById(R.id.textView);
        assertTrue(instructions.getText().toString().contains(app().getString(R.string.activity_manual1)));
        ImageView feature = activity.findViewById(R.id.imageViewFeature);
        // Robolectric's drawable shadow records the resource the image was loaded from, which
        // tells which feature picture was chosen.
        assertEquals(R.drawable.feature_us, shadowOf(feature.getDrawable()).getCreatedFromResId());

        // Drops whatever was started while the activity was set up, so nextStarted sees only what
        // the menu click starts.
        shadowOf(app()).clearNextStartedActivities();
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(), nextStarted());
        tapLink(instructions, "app.settings");
        assertEquals(SettingsActivity.class.getName(), nextStarted());
    }

    @Test
    public void withoutNotificationAccessTheAccessDialogLeadsToTheListenerSettings() {
        // An empty listener list means the app is not a notification listener, which is the case
        // in which the setup screen shows its access dialog on creation.
        Settings.Secure.putString(app().getContentResolver(), "enabled_notification_listeners", "");
        Robolectric.buildActivity(AdministrationActivity.class).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());

        // Tapping the first child of the dialog's own view both closes the dialog and fires the
        // implicit intent checked below.
        shadowOf(app()).clearNextStartedActivities();
        ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", nextStarted());
    }

    @Test
    public void settingsChangesReachTheWatchAndKeepClockAndEtaTogether() throws Exception {
        knownWatch();
        startListener();
        SAPeerAgent peer = connectWatch("SM-R800");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        ((ListPreference) settings.findPreference("preferences_listpref_eta")).setValue("eta_time");
        // Setting the ETA list preference alone is enough to send the "eta:eta_time|" setting to
        // the connected watch.
        assertTrue(received(peer, "eta:eta_time|"));
        CheckBoxPreference clock = (CheckBoxPreference) settings.findPreference("preferences_checkbox_clock");
        assertTrue(clock.isChecked());

        // Turning the clock off rewrites the ETA preference to "true", so the two settings stay
        // tied in both directions.
        clock.setChecked(false);
        assertEquals("true", prefs().getString("preferences_listpref_eta", ""));
    }

    @Test
    public void aQualifyingSessionShowsTheRatingDialogAndYesIsRemembered() throws Exception {
        long now = Calendar.getInstance().getTimeInMillis();
        // The app has been launched 5 times and its rating dialog was last shown 8 days ago, 8 ×
        // 24 × 3600 × 1000 = 691,200,000 ms.
        prefs().edit().putLong("launch_count", 5).putLong("timeLastAppRaterDialog", now - 8 * 24 * 3600 * 1000L).commit();
        startListener();
        SAPeerAgent peer = connectWatch("SM-R800");
        // The navigation session began 30 minutes before, 1,800,000 ms, so ending it now counts as
        // a long session.
        NavigationMessenger.startTime = now - 30 * 60 * 1000L;
        shadowOf(app()).clearNextStartedActivities();
        // Losing the watch connection ends the session, which starts the setup screen checked
        // below.
        peer.socket.connectionLost(512);

        Intent start = shadowOf(app()).getNextStartedActivity();
        assertEquals(AdministrationActivity.class.getName(), start.getComponent().getClassName());
        // The activity is built from that very intent, so any extras it carries reach the screen
        // that shows the rater.
        Robolectric.buildActivity(AdministrationActivity.class, start).setup();
        AlertDialog rater = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.appRaterTitle), shadowOf(rater).getTitle().toString());
        rater.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the button click posted to the main looper. The default of true makes the
        // check pass only if false was actually stored.
        idle();
        assertFalse(prefs().getBoolean("userWantsAppRater", true));
    }

    @Test
    public void aWatchWithoutTheWatchAppMakesTheSetupScreenLinkTheCompanion() {
        startListener();
        // The watch is offered without the watch app, so the search that follows finds a watch but
        // no service.
        offerWatch("SM-R800", false);
        findWatch();
        assertFalse(prefs().getBoolean("watchAppFound", true));

        AdministrationActivity activity = Robolectric.buildActivity(AdministrationActivity.class).setup().get();
        String text = ((TextView) activity.findViewById(R.id.textView)).getText().toString();
        assertTrue(text.contains(app().getString(R.string.activity_companion2)));
    }
}
