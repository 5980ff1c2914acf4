/*
 * Tests of the HTML page sent to the watch and of the parsing and diffing around it.
 * NavHtmlBuilder.buildPageHtml returns named fragments whose layout depends on the static screen
 * size in WatchParameterParser, which applyResolutionLayout reapplies, and on the ETA, clock and
 * speed preferences. NavigationMessenger.sendMessage is checked with a connected watch: later
 * pages carry only the changed fragments, and pages older than the last are dropped.
 * MapJsonConverter and WatchParameterParser.parseParameters are checked on their own inputs. All
 * of this rests on static state, so every test begins with reset().
 */
package calvovio.app.gears3navigation;

import static calvovio.app.gears3navigation.Harness.*;
import static org.junit.Assert.*;

import android.graphics.Color;

import com.samsung.android.sdk.accessory.SAPeerAgent;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WatchPageTest {

    @Before
    public void setUp() {
        reset();
    }

    /**
     * Fixes the icon, distance, instruction, remaining time "10min" and distance "5 km", so tests
     * vary only the ETA and the speed.
     */
    private static HashMap<String, String> page(String eta, String speed) {
        return NavHtmlBuilder.buildPageHtml(app(), icon(Color.RED), "500 m", "Turn left", eta, "10min", "5 km", speed);
    }

    @Test
    public void roundAndSquareScreensLayOutTheBottomRows() {
        prefs().edit().putString("preferences_listpref_eta", "eta_time").commit();
        HashMap<String, String> round = page("2:35 pm", null);
        // The default layout is the round one, with the instruction 288 px wide.
        assertTrue(round.get("instruction").contains("width:288px"));
        assertTrue(round.get("eta").contains("2:35 pm") && round.get("eta").contains("10min"));
        // "main" is exactly the other fragments joined in this order, so a change to any fragment
        // or to the order shows up here.
        assertEquals(round.get("pre") + round.get("icon") + round.get("distance") + round.get("instruction") + round.get("mid")
                + round.get("speed") + round.get("eta") + round.get("clock") + round.get("post"), round.get("main"));

        WatchParameterParser.watchWidth = WatchParameterParser.watchHeight = 320;
        // Changing the size fields alone does not alter the page. The layout is recomputed only by
        // this call.
        WatchParameterParser.applyResolutionLayout();
        HashMap<String, String> square = page("2:35 pm", null);
        assertTrue(square.get("instruction").contains("width:320px"));
        // On the square 320 × 320 layout, "2:35 pm" is shortened to "2:35p.", the ETA floats left,
        // and the clock takes the right half.
        assertTrue(square.get("eta").contains("float:left;") && square.get("eta").contains("2:35p."));
        assertTrue(square.get("clock").contains("float:right;") && square.get("clock").contains("width:50%"));

        prefs().edit().putBoolean("preferences_checkbox_clock", false).commit();
        // With the clock off and no ETA, the ETA fragment is still present but hidden.
        assertTrue(page(null, null).get("eta").contains("visibility:hidden"));
    }

    @Test
    public void missingArrivalFiguresLeaveThePageWhole() {
        WatchParameterParser.watchWidth = WatchParameterParser.watchHeight = 320;
        WatchParameterParser.applyResolutionLayout();
        prefs().edit().putString("preferences_listpref_eta", "eta_time_distance").commit();
        // With no icon, remaining time, distance or speed, the eta_time_distance option still
        // yields a closed div holding only "14:35".
        assertTrue(NavHtmlBuilder.buildPageHtml(app(), null, "500 m", "Turn left", "14:35", null, null, null).get("eta").contains(">14:35</div>"));

        // Speed appears only once a GPS listener exists and its preference is on. It is shown as
        // "36 " followed by a unit span.
        NLService.gpsListener = new GpsSpeedListener();
        prefs().edit().putBoolean("preferences_checkbox_speed", true).commit();
        assertTrue(page(null, "36").get("speed").contains(">36 <span"));
    }

    @Test
    public void theWatchGetsOnlyWhatChangedAndNoOutdatedPage() throws Exception {
        knownWatch();
        startListener();
        SAPeerAgent peer = connectWatch("SM-R800");
        NavigationMessenger.mapsPresent = true;
        NavigationMessenger.sendMessage(app(), maps("500 m Turn left", null, icon(Color.RED), 2000L), "", true);
        // The second message to the watch is a full page with "main".
        assertTrue(awaitMessage(peer, 2).has("main"));

        ConsumerServiceNew agent = ConsumerServiceNew.getInstance();
        // With no consumer agent, the 450 m page at 2500 cannot be sent. The page sent at 3000 is
        // therefore diffed against the 500 m page the watch really has, and only the distance
        // differs.
        ConsumerServiceNew.instance = null;
        NavigationMessenger.sendMessage(app(), maps("450 m Turn left", null, icon(Color.RED), 2500L), "", true);
        ConsumerServiceNew.instance = agent;
        NavigationMessenger.sendMessage(app(), maps("450 m Turn left", null, icon(Color.RED), 3000L), "", true);
        JSONObject update = awaitMessage(peer, 3);
        assertTrue(update.has("distance"));
        assertFalse(update.has("main") || update.has("instruction") || update.has("icon"));

        // A page stamped 1000, older than the 3000 already sent, is dropped even though its
        // instruction is new.
        NavigationMessenger.sendMessage(app(), maps("600 m Turn right", null, icon(Color.RED), 1000L), "", true);
        assertFalse(received(peer, "Turn right"));
    }

    @Test
    public void controlKeysGetThePrefixUnlessTheyCarryOne() throws Exception {
        HashMap<String, String> control = new HashMap<>();
        control.put("speed", "36");
        control.put("a_play", "voice1.m4a");
        JSONObject json = MapJsonConverter.toJsonObject(control);
        // Plain keys gain the "p_" prefix, while "a_play" already has a prefix and is kept as it
        // is.
        assertEquals("36", json.getString("p_speed"));
        assertEquals("voice1.m4a", json.getString("a_play"));

        control.put("x", "1");
        // Adding the one-letter key must not give a third entry.
        assertTrue(MapJsonConverter.toJsonObject(control).length() <= 2);
    }

    @Test
    public void watchStatusSetsLayoutAndBrightnessWithinLimits() {
        NavigationMessenger.sessionReady = true;
        // Text starting with "!" is parsed too. A brightness of 0.2 comes out as 0.3, and 0.8
        // below comes out as 0.7, so brightness is held within 0.3 to 0.7.
        WatchParameterParser.parseParameters(app(), "!380;320;320;1;0.2;0;0;true;;1;2;metric");
        assertEquals(380, WatchParameterParser.layoutScale);
        assertEquals(0, WatchParameterParser.watchIsCircular);
        assertEquals(120, WatchParameterParser.layoutTextSize);
        assertEquals(0.3, WatchParameterParser.brightness, 0.001);
        assertEquals("metric", WatchParameterParser.watchUnits);
        // The parsed height is also stored in preferences, under the key as spelled.
        assertEquals(320, prefs().getInt("device_watchResoultionHeight", -1));

        // Set again before the second parse, instead of relying on the first parse to leave it
        // true.
        NavigationMessenger.sessionReady = true;
        WatchParameterParser.parseParameters(app(), "1;400;400;0;0.8;0;0;false;;1;2;imperial");
        assertEquals(1, WatchParameterParser.watchIsCircular);
        assertEquals(0.7, WatchParameterParser.brightness, 0.001);
        assertFalse(WatchParameterParser.dimmingAllowed);

        // A status with only two fields returns "" and leaves the width and units from the
        // previous parse in place.
        assertEquals("", WatchParameterParser.parseParameters(app(), "1;360"));
        assertEquals(400, WatchParameterParser.watchWidth);
        assertEquals("imperial", WatchParameterParser.watchUnits);
    }
}
