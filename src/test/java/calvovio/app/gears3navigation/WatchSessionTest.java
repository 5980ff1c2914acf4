/*
 * Robolectric tests of watch sessions, with the watch acted out through the SDK's peer and socket.
 * Each test has a known watch and starts the listener, after which either the app connects to the
 * watch as consumer or the watch connects to the provider. The tests check the first waiting page
 * and its service tag, the settings message that follows two seconds later, status answers,
 * settings sent from the watch, the speaker check for a watch without voice, the licence check
 * counted per session, and the hourly rebind alarm. The session flags and AppInfo.checksFailed are
 * static, so order matters within a test.
 */
package calvovio.app.gears3navigation;

import static calvovio.app.gears3navigation.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Looper;

import com.samsung.android.sdk.accessory.SAAgentV2;
import com.samsung.android.sdk.accessory.SAPeerAgent;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class WatchSessionTest {

    @Before
    public void setUp() {
        reset();
        knownWatch();
    }

    @Test
    public void consumerSessionSendsPageThenSettingsAnswersStatusAndEndsWhenLost() throws Exception {
        startListener();
        SAPeerAgent peer = connectWatch("SM-R800");

        assertTrue(NavigationMessenger.consumerSessionActive);
        JSONObject page = awaitMessage(peer, 1);
        assertTrue(page.getString("main").contains(app().getString(R.string.nav_wait)));
        // The service tag tells the watch which side it is talking to: "con" here, "pro" for the
        // provider.
        assertEquals("con", page.getString("p_service"));

        // The settings message is posted with a delay, so the main looper is advanced two seconds
        // before it is awaited.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(awaitMessage(peer, 2).getString("p_settings").contains("launch_count:1|"));

        // Counts the messages already sent, so the answer to this status is the next one.
        // Brightness is sent with two decimals, "0.70".
        int before = peer.socket.sent.size();
        status(peer, "");
        assertEquals("0.70", awaitMessage(peer, before + 1).getString("p_bright"));

        // Losing the connection clears the consumer session flag at once, without idling the
        // looper.
        peer.socket.connectionLost(513);
        assertFalse(NavigationMessenger.consumerSessionActive);
    }

    @Test
    public void aNavigationBeforeTheConsumerAgentArrivesIsStillRecorded() {
        NLService service = startListener();
        ConsumerServiceNew.instance = null;     // as while the first consumer agent is still requested
        post(service, maps("500 m Turn left", null, icon(Color.RED), System.currentTimeMillis()));
        // The preference is written even though no agent can carry the page.
        assertTrue(prefs().getBoolean("mapsNotificationDetected", false));
    }

    @Test
    public void watchConnectingToTheProviderGetsPageAndSettings() throws Exception {
        startListener();
        SAPeerAgent peer = offerWatch("SM-R800", true);
        // The watch opens the connection itself, which makes this a provider session rather than a
        // consumer one.
        ProviderServiceNew.getInstance().connectFromWatch(peer);
        idle();

        assertTrue(NavigationMessenger.providerSessionActive);
        JSONObject page = awaitMessage(peer, 1);
        assertTrue(page.getString("main").contains(app().getString(R.string.nav_wait)));
        assertEquals("pro", page.getString("p_service"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(awaitMessage(peer, 2).has("p_settings"));
    }

    @Test
    public void watchSideSettingsAreStoredAndAWatchWithoutSpeakerTurnsVoiceOff() throws Exception {
        prefs().edit().putBoolean("preferences_checkbox_voiceoutput", true).commit();
        startListener();
        SAPeerAgent peer = connectWatch("SM-R800");

        status(peer, "pref:vibration:long");
        status(peer, "pref:time:false");
        // A vibration of "long" is stored as "1". The SM-R800 leaves voice output on.
        assertEquals("1", prefs().getString("preferences_listpref_vibduration", ""));
        assertFalse(prefs().getBoolean("preferences_checkbox_clock", true));
        assertTrue(prefs().getBoolean("preferences_checkbox_voiceoutput", false));

        peer.socket.connectionLost(512);
        // Clears the first watch, so only the SM-R600 is offered and connected.
        SAAgentV2.offeredPeers.clear();
        connectWatch("SM-R600");
        assertFalse(WatchParameterParser.voiceOutputSupported);
        // A watch without a speaker both marks voice as unsupported and switches the stored
        // preference off.
        assertFalse(prefs().getBoolean("preferences_checkbox_voiceoutput", true));
    }

    @Test
    public void everySessionsLicenceCheckIsRefusedAndTheFiftiethShowsTheUnlicensedPage() throws Exception {
        startListener();
        // The licence check is refused at once when a session starts, so the count moves from 48
        // to 49 during connectWatch. Below 50, a status still gets no failure page.
        AppInfo.checksFailed = 48;
        SAPeerAgent peer = connectWatch("SM-R800");
        assertEquals(49, AppInfo.checksFailed);
        status(peer, "");
        assertFalse(received(peer, "License check failed"));

        peer.socket.connectionLost(512);
        // A new session adds the 50th refusal, after which a status answer is the unlicensed page.
        findWatch();
        assertEquals(50, AppInfo.checksFailed);
        int before = peer.socket.sent.size();
        status(peer, "");
        assertTrue(awaitMessage(peer, before + 1).getString("main").contains("License check failed"));
    }

    @Test
    public void connectedListenerSetsItsHourlyRebindAndSettingChangesReachTheWatch() throws Exception {
        NLService service = startListener();
        service.onListenerConnected();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        // onListenerConnected must be called here, since starting the listener does not schedule
        // the alarm. The repeat is one hour.
        assertEquals(AlarmManager.INTERVAL_HOUR, alarms.getNextScheduledAlarm().interval);

        SAPeerAgent peer = connectWatch("SM-R800");
        // Waits for the first page, so the foreground setting is not sent ahead of the session.
        awaitMessage(peer, 1);
        prefs().edit().putBoolean("preferences_checkbox_force_foreground", true).commit();
        assertTrue(received(peer, "\"p_foreground\":\"1\""));
    }
}
