/*
 * Mutable data holder with public fields and no logic: the parser fills the notification values,
 * and sendMessage adds speedText, pageContent and voiceRequest, then keeps the object as the
 * baseline for the next diff.
 */
package calvovio.app.gears3navigation;

import android.graphics.Bitmap;

import java.util.HashMap;

/**
 * One navigation notification as read by NotificationReader, and the page NavigationMessenger
 * builds from it for the watch.
 */
public class NavigationMessage {
    /**
     * Zero means unknown, and sendMessage never treats such a message as outdated.
     */
    public long postTime = 0;
    public Bitmap icon;
    public Bitmap originalIconCropped;
    public String iconHash;
    public boolean ignoreIconHash = false;
    public String distance;
    public int distanceUnit = 0;
    public double distanceMeters = 0;
    public String instruction;
    public String eta;
    public String timeRemaining;
    public String distanceRemaining;
    public boolean publicTransport = false;
    public boolean textOnly = false;
    public String vibration;
    public String vibrationPattern;
    public String speedText;
    public String voiceRequest;
    public HashMap<String, String> pageContent;
}
