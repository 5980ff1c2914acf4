/*
 * Unit tests of NotificationReader's parsing and formatting. parseInstruction and extractEta are
 * called through reflection, and the other helpers directly. Each test starts from reset. The
 * default locale is saved and restored because one test switches to Finnish to check times written
 * with a dot.
 */
package calvovio.app.gears3navigation;

import static calvovio.app.gears3navigation.Harness.*;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class NotificationReaderTest {

    /**
     * Captured when each test instance is created, so restoreLocale undoes any locale a test sets.
     */
    private final Locale locale = Locale.getDefault();

    @Before
    public void setUp() {
        reset();
    }

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    private static NavigationMessage instruction(String text, boolean publicTransport) {
        // Passes a fresh message, the app context, the maps package, the text and the
        // public-transport flag, and returns the message the parser filled.
        return ReflectionHelpers.callStaticMethod(NotificationReader.class, "parseInstruction",
                ClassParameter.from(NavigationMessage.class, new NavigationMessage()), ClassParameter.from(android.content.Context.class, app()),
                ClassParameter.from(String.class, MapAppPackages.googleMapsPackage), ClassParameter.from(String.class, text),
                ClassParameter.from(boolean.class, publicTransport));
    }

    private static String eta(String text) {
        return ReflectionHelpers.callStaticMethod(NotificationReader.class, "extractEta", ClassParameter.from(String.class, text));
    }

    @Test
    public void distanceAndUnitAreSplitOffTheInstruction() {
        NavigationMessage joined = instruction("500m Turn left", false);
        // "500m" gets a space inserted, and the rest becomes the instruction.
        assertEquals("500 m", joined.distance);
        assertEquals("Turn left", joined.instruction);
        assertEquals(500.0, joined.distanceMeters, 0.001);

        NavigationMessage spaced = instruction("0.3 mi - Turn right", false);
        assertEquals("0.3 mi", spaced.distance);
        assertEquals("Turn right", spaced.instruction);
        // 0.3 mi × 1609.344 = 482.8 m.
        assertEquals(482.8, spaced.distanceMeters, 0.1);
        // In "1,500 ft" the comma is a thousands separator, 1500 × 0.3048 = 457.2 m. In "1,5 km"
        // it is a decimal comma, giving 1500 m.
        assertEquals(457.2, instruction("1,500 ft Keep right", false).distanceMeters, 0.1);
        assertEquals(1500.0, instruction("1,5 km Keep right", false).distanceMeters, 0.1);

        // A distance is taken only from the start, so here the whole text stays the instruction.
        NavigationMessage noDistance = instruction("Turn left in 500 m", false);
        assertEquals("", noDistance.distance);
        assertEquals("Turn left in 500 m", noDistance.instruction);

        // With publicTransport, a trailing parenthesis holding minutes or "now" becomes the
        // distance. Other parenthesised text stays in the instruction.
        NavigationMessage bus = instruction("Bus 5 \u00B7 Main St (3min)", true);
        assertEquals("3 min", bus.distance);
        assertEquals("Bus 5 \u00B7 Main St", bus.instruction);
        assertEquals("now", instruction("Bus 5 \u00B7 Main St (now)", true).distance);
        assertEquals("Bus 5 \u00B7 Main St (Platform B)", instruction("Bus 5 \u00B7 Main St (Platform B)", true).instruction);
    }

    @Test
    public void arrivalTimeIsFoundIn24HourAmPmAndDottedForms() {
        // A time in the trip summary is returned as written, "PM" comes back lower-cased, and a
        // summary with no time gives null.
        assertEquals("14:35", eta("10 min \u00B7 5 km \u00B7 14:35"));
        assertEquals("2:35 pm", eta("10 min \u00B7 3 mi \u00B7 2:35 PM"));
        assertEquals("9:05", eta("Arrival - 9:05"));
        assertNull(eta("10 min \u00B7 5 km"));
        Locale.setDefault(new Locale("fi", "FI"));
        // Under a Finnish locale the dotted 14.35 counts as a time, while 5.2 km does not.
        assertEquals("14.35", eta("10 min \u00B7 5.2 km \u00B7 14.35"));
    }

    @Test
    public void distancesAreRoundedAndNamedInTheUnitThatSuitsThem() {
        // 247 m becomes 250 m and 730 m becomes 750 m, so metres round to the nearest 50. 1234 m
        // shows as 1.2 km.
        assertEquals("250 m", NotificationReader.formatDistance(app(), 247, 3));
        assertEquals("750 m", NotificationReader.formatDistance(app(), 730, 0));
        assertEquals("1.2 km", NotificationReader.formatDistance(app(), 1234, 3));
        assertEquals("0.3 mi", NotificationReader.formatDistance(app(), 482.8, 1));
        // 243.84 m is about 0.15 mi, shown as 0.2 mi. 107.6 m is about 353 ft, shown as 350 ft.
        assertEquals("0.2 mi", NotificationReader.formatDistance(app(), 243.84, 2));
        assertEquals("350 ft", NotificationReader.formatDistance(app(), 107.6, 1));
    }

    @Test
    public void spokenTextNamesTheManoeuvreOnceAndExpandsAbbreviations() {
        // The voice meanings and the abbreviation map must be loaded before building spoken text.
        // The map is set through reflection from ReplacementLoader.
        NotificationReader.loadVoiceMeanings(app());
        ReflectionHelpers.setStaticField(NotificationReader.class, "replacementWords", ReplacementLoader.loadReplacements());
        NavigationMessage message = new NavigationMessage();
        message.icon = icon(Color.rgb(255, 128, 0));
        message.instruction = "onto Main St";
        // With 0 the text is "Continue for" the distance. With 1 it starts "In" the distance and
        // adds the turn from the left-turn icon. A "0 m" or empty distance drops that prefix.
        assertEquals("Continue for 2 km", NotificationReader.buildSpokenText(app(), message, "2 km", 0));
        assertEquals("In 500 m turn left onto Main street", NotificationReader.buildSpokenText(app(), message, "500 m", 1));
        assertEquals("turn left onto Main street", NotificationReader.buildSpokenText(app(), message, "0 m", 1));
        assertEquals("turn left onto Main street", NotificationReader.buildSpokenText(app(), message, "", 2));

        message.instruction = "Turn left towards Oak Ave";
        // When the instruction already names the turn, no second turn is added. "towards" is
        // dropped, and Ave becomes avenue.
        assertEquals("In 500 m Turn left  Oak avenue", NotificationReader.buildSpokenText(app(), message, "500 m", 1));
    }

    /** A transparent bitmap with a red block from (left, top) to (right, bottom). */
    private static Bitmap block(int width, int height, int left, int top, int right, int bottom) {
        // The rectangle is inclusive, so its width is right − left + 1.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int x = left; x <= right; x++) {
            for (int y = top; y <= bottom; y++) bitmap.setPixel(x, y, Color.RED);
        }
        return bitmap;
    }

    @Test
    public void tallAndWideIconsAreCroppedToTheirContent() {
        // Columns 2..4 and rows 5..12 give 3 x 8.
        Bitmap tall = NotificationReader.cropToContent(block(10, 20, 2, 5, 4, 12));
        assertEquals(3, tall.getWidth());
        assertEquals(8, tall.getHeight());
        // Columns 12..14 and rows 2..5 give 3 x 4.
        Bitmap wide = NotificationReader.cropToContent(block(20, 10, 12, 2, 14, 5));
        assertEquals(3, wide.getWidth());
        assertEquals(4, wide.getHeight());
    }

    @Test
    public void aNotificationWithoutTitleReadsAsWaiting() {
        // A maps notification with no title or text reads as the waiting text with no distance.
        NavigationMessage message = NotificationReader.parseNotification(app(), maps(null, null, icon(Color.RED), 1L));
        assertEquals(app().getString(R.string.nav_wait), message.instruction);
        assertEquals("", message.distance);
    }
}
