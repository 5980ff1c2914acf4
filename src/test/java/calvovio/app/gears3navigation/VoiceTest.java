/*
 * Robolectric tests of spoken instructions. Each test starts with voice output switched on and a
 * pass-through AAC encoder registered, and holds the running notification listener. A test has
 * engineReady answer for the text-to-speech engine, which sets VoiceSupport.languageState. The
 * first test posts a navigation notification and waits for the encoded clip to reach the watch as
 * a file, followed by a play message. A repeat of the instruction soon after must produce nothing.
 * The second test checks that, without the language, the settings screen disables the voice
 * checkbox.
 */
package calvovio.app.gears3navigation;

import static calvovio.app.gears3navigation.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.preference.CheckBoxPreference;
import android.speech.tts.TextToSpeech;

import com.samsung.android.sdk.accessory.SAPeerAgent;

import java.io.File;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class VoiceTest {

    /**
     * The listener the tests post navigation notifications to.
     */
    private NLService service;

    @Before
    public void setUp() {
        reset();
        knownWatch();
        prefs().edit().putBoolean("preferences_checkbox_voiceoutput", true).commit();
        // The host's AAC encoder: hands the samples on as they come.
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> out.put(in)));
        service = startListener();
    }

    /** The speech engine answers that it has started; it completes what it is asked to synthesize. */
    private static void engineReady() {
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The synthesis result is set before onInit fires, so any synthesis the app asks for from
        // its init callback already completes with SUCCESS.
        engine.simulateSynthesizeToFileResult(TextToSpeech.SUCCESS);
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
    }

    @Test
    public void anInstructionIsPlayedOnTheWatchOnceWithinTheRepeatGap() throws Exception {
        // Marking the default locale as available is what turns languageState to 1. The second
        // test leaves it out and gets -1.
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        engineReady();
        assertEquals(1, VoiceSupport.languageState);
        SAPeerAgent peer = connectWatch("SM-R800");
        long time = System.currentTimeMillis();

        post(service, maps("500 m Turn left", null, icon(Color.rgb(255, 128, 0)), time));
        // The clip arrives from other threads, so the loop sleeps and runs the main looper. It
        // gives up after 100 rounds of 20 ms, about 2 s.
        for (int i = 0; i < 100 && peer.files.isEmpty(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals(1, peer.files.size());
        String file = new File(peer.files.get(0)).getName();
        // The transferred file name reappears inside the "a_play" message, which tells the watch
        // which clip to play.
        assertTrue(file.endsWith(".m4a"));
        assertTrue(received(peer, "\"a_play\":\"" + file + "\""));

        // Same turn, 50 m closer and 2 ms later. After 300 ms there must still be one file, so the
        // instruction is not spoken again within the gap.
        post(service, maps("450 m Turn left", null, icon(Color.rgb(255, 128, 0)), time + 2));
        Thread.sleep(300);
        idle();
        assertEquals(1, peer.files.size());
    }

    @Test
    public void withoutTheLanguageVoiceOutputIsNotOffered() {
        engineReady();
        // Without addLanguageAvailability the default locale is unsupported, which gives -1.
        assertEquals(-1, VoiceSupport.languageState);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        CheckBoxPreference voice = (CheckBoxPreference) settings.findPreference("preferences_checkbox_voiceoutput");
        assertFalse(voice.isEnabled());
        assertEquals(app().getString(R.string.language_not_supported), voice.getSummary().toString());
    }
}
