/*
 * Derives approach speed from two successive distance readings and their timestamps, then turns
 * the last distance into seconds to go; update has to run before remainingSeconds can return a
 * finite figure.
 */
package calvovio.app.gears3navigation;

/**
 * Tracks the speed towards the next manoeuvre from successive distances of one instruction, and
 * the seconds left until it is reached.
 */
public class GpsSpeedState {
    public String lastInstruction = "";
    public double lastDistance = 0;
    public long lastTimestamp = 0;
    public double metersPerSecond = 0;

    public void update(long postTime, double distanceMeters) {
        double seconds = (postTime - lastTimestamp) / 1000.0;
        if (seconds > 0) {
            // 500 m and then 400 m five seconds later gives 20 m/s; the first call starts from
            // distance 0 and so yields a negative speed.
            metersPerSecond = (lastDistance - distanceMeters) / seconds;
        }
        lastDistance = distanceMeters;
        lastTimestamp = postTime;
    }

    /**
     * The distance left over the speed; without a speed towards the manoeuvre it is a figure
     * beyond every voice and vibration window.
     */
    public double remainingSeconds() {
        if (metersPerSecond <= 0) {
            return Double.MAX_VALUE;
        }
        return lastDistance / metersPerSecond;
    }
}
