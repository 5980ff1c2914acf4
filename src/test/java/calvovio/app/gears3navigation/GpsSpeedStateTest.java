/*
 * Checks GpsSpeedState's remaining-time estimate against the distance left divided by the speed of
 * approach measured between samples.
 */
package calvovio.app.gears3navigation;

import static org.junit.Assert.*;

import org.junit.Test;

public class GpsSpeedStateTest {

    @Test
    public void remainingTimeIsTheDistanceLeftOverTheSpeedTowardsIt() {
        GpsSpeedState state = new GpsSpeedState();
        state.lastDistance = 500;
        state.lastTimestamp = 1000;
        assertTrue(state.remainingSeconds() > 27);

        state.update(11000, 400);
        // 500 m to 400 m over 10 s is 10 m/s, and 400 m at 10 m/s leaves 40 s.
        assertEquals(40.0, state.remainingSeconds(), 0.001);

        state.update(11000, 300);
        // No time passes here, yet 300 m gives 30 s, so the earlier 10 m/s is kept.
        assertEquals(30.0, state.remainingSeconds(), 0.001);
        state.update(21000, 350);
        // The distance grew, so the estimate falls back to the same bound it gave with no samples.
        assertTrue(state.remainingSeconds() > 27);
    }
}
