/*
 * Reads notifications from navigation and public transport apps into a NavigationMessage that
 * holds the instruction, the leading distance, the arrival time, the remaining time and distance,
 * and a cropped, resized icon. It then decides from that message whether to speak and how to tag
 * vibration. parseNotification gathers text and icon from notification extras, from the large or
 * small icon, or by reflection over the RemoteViews actions. It passes the text to
 * parseInstruction, updates remainingTimeTracker, then calls speakInstruction and maybeVibrate.
 * Spoken wording and vibration direction come from comparing the icon, padded to a 16 by 16
 * square, against template bitmaps that parseNotification loads on its first call, so
 * buildSpokenText, maybeVibrate and replaceAbbreviations find empty lookup data until that call
 * has run. Static fields carry the last spoken and vibrated instruction, the per-instruction
 * announcement flags and the voice throttle from one notification to the next.
 */
package calvovio.app.gears3navigation;

import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.util.Base64;
import android.util.Log;
import android.widget.RemoteViews;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This turns navigation notifications into NavigationMessage objects and drives voice and
 * vibration. All of its state is static and shared between calls, so parseNotification, which
 * each notification's sending thread calls, runs one call at a time.
 */
public class NotificationReader {

    static private Map<String, String> isAppReadyHashMap = new HashMap<String, String>();
    /**
     * Instruction last handled by maybeVibrate; a message whose instruction equals it gets no new
     * vibration code.
     */
    static private String lastVibrationInstruction = "";
    /**
     * Wall-clock millis of the last vibration code that maybeVibrate set; the preference value "2"
     * path requires 4.5 seconds since then.
     */
    static private long lastVibrationTime = 0;
    /**
     * Instruction last announced by speakInstruction, or for public transport only its part before
     * the first middle dot; a change resets the per-instruction flags below.
     */
    static private String lastVoiceInstruction = "";
    /**
     * Time of the last speech request, from which nextVoiceTime is derived.
     */
    static private long lastVoiceTime = 0;
    /**
     * No speech is requested until the clock passes this time; each announcement sets it to now
     * plus voiceRepeatSeconds, which is 7000 ms at the default of 7.0.
     */
    public static long nextVoiceTime = 0;
    /**
     * Set by the first announcement speakInstruction makes, and speakInstruction itself never sets
     * it back to false; while it is false, the next eligible driving message is announced with its
     * distance.
     */
    public static boolean firstVoiceSent = false;
    /**
     * Per-instruction flags: approachQueued gates the window from 17 to under 27 seconds,
     * finalWarningSpoken gates the window from 3 to 8 seconds, and farWarningSpoken gates the
     * one-off announcement at 1500 m or more. All four return to false when speakInstruction sees
     * a new instruction.
     */
    public static boolean approachSpoken = false;
    public static boolean approachQueued = false;
    public static boolean finalWarningSpoken = false;
    public static boolean farWarningSpoken = false;
    /**
     * Seconds of silence kept after each announcement; multiplied by 1000 into nextVoiceTime.
     */
    public static double voiceRepeatSeconds = 7.0;


    /**
     * Tracks distance over time for the current instruction. parseNotification re-bases it when
     * the instruction text changes and feeds it new distances. Its remainingSeconds() drives the
     * voice windows and the 20 second vibration rule.
     */
    public static GpsSpeedState remainingTimeTracker = new GpsSpeedState();
    /**
     * Direction templates for the preference value "2" in maybeVibrate, tried in the order left,
     * right, straight. They are filled once, on the first parseNotification call, from raw
     * resources of the current icon set followed by the old one.
     */
    private static ArrayList<Bitmap> leftIcons = new ArrayList<Bitmap>();
    private static ArrayList<Bitmap> rightIcons = new ArrayList<Bitmap>();
    private static ArrayList<Bitmap> straightIcons = new ArrayList<Bitmap>();
    /**
     * Maps an icon template to its spoken meaning. buildSpokenText compares the entries in
     * insertion order, so that order decides ties and early exact matches.
     */
    private static LinkedHashMap<Bitmap, String> voiceMeanings = new LinkedHashMap<Bitmap, String>();
    /**
     * Maps a lower-case word to its spoken replacement for replaceAbbreviations; empty until the
     * first parseNotification call loads it.
     */
    private static LinkedHashMap<String, String> replacementWords = new LinkedHashMap<String, String>();
    /**
     * Guards the one-time template and replacement loading in parseNotification.
     */
    private static boolean iconsLoaded = false;

    /**
     * Scores two bitmaps from 0, identical in the compared channel, up to 1. Bitmaps of different
     * sizes always score 1.0, so a template can only match an icon resized to the same dimensions.
     * The sum of per-pixel differences is divided by 255 times the pixel count: on 16 by 16 icons,
     * one pixel differing by 255 scores 255/(255*256), about 0.0039.
     */
    static private double compareBitmaps (Bitmap bp1, Bitmap bp2) {
        int bp1width = bp1.getWidth();
        int bp1height = bp1.getHeight();
        int bp2width = bp2.getWidth();
        int bp2height = bp2.getHeight();

        if (bp1width != bp2width || bp1height != bp2height ) { // different image sizes -> return max difference
            return 1.0;
        } else {
            // A long accumulator keeps the sum of up to 255 per pixel from overflowing on large
            // bitmaps.
            long totalDifferences = 0;
            for(int x = 0; x < bp1width; x++) {
                for(int y = 0; y < bp1height; y++) {
                    totalDifferences += channelDifference(bp1.getPixel(x, y), bp2.getPixel(x, y));
                }
            }
            // The 255L makes the product a long, so width times 255 times height cannot overflow
            // int before the division.
            return ((double)totalDifferences)/((double)(bp1width * 255L * bp1height));
        }
    }

    /**
     * Converts the number in navigationMessage.distance to meters using the unit code from
     * distanceUnitIndex. Any parse failure is logged and 0 is returned, which parseNotification
     * treats as no distance.
     */
    private static double distanceToMeters(NavigationMessage navigationMessage, int unit) {

        double distanceOriginal = 0;
        double distanceMeters = 0;
        try {
            // Only the text before the first space is parsed, so navigationMessage.distance must
            // already hold something like "1.5 km".
            String distanceReduced = navigationMessage.distance.split(" ")[0];
            // A comma in a short number is read as a decimal mark and in a longer one as a
            // thousands separator: "1,5" becomes 1.5, while "1,500", five characters long, becomes
            // 1500.
            String digits = distanceReduced.length() > 4 ? "" : ".";
            distanceOriginal = Double.parseDouble(distanceReduced.replaceAll(",", digits));
            // unit: 0 km, 1 mile, 2 feet, otherwise meter
            if (unit == 0) {
                distanceMeters = distanceOriginal * 1000;
            } else if (unit == 1) {
                distanceMeters = distanceOriginal * 1609.34;
            } else if (unit == 2) {
                distanceMeters = distanceOriginal * 0.3048;
            } else {
                distanceMeters = distanceOriginal;
            }
            Log.i("distanceStringToMeters", "distanceOriginal:" + distanceOriginal + " :" + distanceMeters);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return distanceMeters;
    }

    // Compares only the lowest colour channel of two pixels
    static private int channelDifference(int color1, int color2) {

        int absoluteDifference = 0;
        // Yields 0 to 255 per pixel, which is the range compareBitmaps normalises by.
        absoluteDifference += Math.abs((color1 & 0xFF) - (color2 & 0xFF));
        return absoluteDifference;
    }

    /**
     * Maps a unit word to 0 km, 1 mile, 2 feet or 3 meter, or returns -1 when it is not found, by
     * comparing trimmed, lower-case entries.
     */
    static private int distanceUnitIndex(Context context, String distanceUnitFound) {

        Log.i("Separator", "distanceUnitFound:'" + distanceUnitFound + "'");

        // The English unit names are appended after the localised list so they are recognised in
        // any language. After splitting on "/", they sit at indices 4 to 7, and idx % 4 folds them
        // onto the same codes; this holds when the localised list has four entries in that same
        // order. For example, "mi" found at index 5 yields 1.
        String[] distanceUnits = (context.getResources().getString(R.string.distance_units) + " / km / mi / ft / m ").toLowerCase().split("/");
        for (int idx = 0; idx < distanceUnits.length; idx++) {

            String unitEntry = distanceUnits[idx];
            if (trimText(unitEntry).equals(distanceUnitFound.toLowerCase())) {
                Log.i("Separator", ":" + unitEntry + "==" + distanceUnitFound);
                return idx % 4;
            }
        }
        return -1;
    }

    /**
     * Scales a bitmap so its height becomes iconSize, optionally after padding it to a centred
     * square. A null bitmap is returned unchanged, and an exception returns the bitmap as far as
     * processing got.
     */
    static public Bitmap resizeBitmap(Bitmap bitmap, int iconSize, boolean square) {

        if (bitmap != null) {

            int width = 0;
            int height = 0;
            try {
                if (square) {

                    // Square mode pads the shorter side with transparent pixels: a 20 by 40 bitmap
                    // is drawn onto a 40 by 40 canvas at x offset 10, then scaled to iconSize on
                    // both sides.
                    int max = Math.max(bitmap.getHeight(), bitmap.getWidth());
                    Bitmap bmpWithBorder = Bitmap.createBitmap(max, max, Bitmap.Config.ARGB_4444);
                    Canvas canvas = new Canvas(bmpWithBorder);
                    canvas.drawBitmap(bitmap, (int) ((max - bitmap.getWidth()) * 0.5), (int) ((max - bitmap.getHeight()) * 0.5), null);
                    bitmap = bmpWithBorder;
                    width = iconSize;
                    height = iconSize;
                } else {
                    // The product is divided in integer arithmetic before Math.round, so the width
                    // is truncated: 48 by 64 at iconSize 32 gives 48*32/64 = 24.
                    if (bitmap.getHeight() != bitmap.getWidth()) {
                        // Height becomes iconSize, width keeps the aspect ratio
                        width = Math.round((bitmap.getWidth() * iconSize) / bitmap.getHeight());
                        height = iconSize;
                    } else {
                        // Square icon: iconSize on both sides
                        width = iconSize;
                        height = Math.round((bitmap.getHeight() * iconSize) / bitmap.getWidth());
                    }
                }
                // Scaling is skipped when the height already equals the target, so a padded square
                // whose side already equals iconSize is returned as it is.
                if (height != bitmap.getHeight()) {
                    bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    /**
     * Returns the drawable's own bitmap when it has one, without copying; otherwise renders the
     * drawable into a new ARGB_8888 bitmap at its intrinsic size.
     */
    static public Bitmap drawableToBitmap(Drawable drawable) {

        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        Bitmap bitmap;
        // Drawables without an intrinsic size report -1, so a 1 by 1 bitmap is used instead.
        if (drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        } else {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }

        // Setting the bounds to the whole canvas makes the drawable fill the new bitmap; with
        // empty bounds it would draw nothing.
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }


    /**
     * Formats epoch millis with millisecond precision in the device's default time zone and
     * locale.
     */
    public static String formatTimestamp(long ts) {
        Date date = new Date(ts);
        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy MM dd HH:mm:ss.SSS");
        return sdf2.format(date);
    }

    public static String formatDistance(Context context, double distanceMeters, int unit) {

        // unit is 0 to 3, metric or imperial as in distance_units. The text is given in the unit
        // that suits its size, whose name is taken from the localised list at the end.
        String distanceText;

        // Unit codes 0 and 3 produce metric text; every other code, including -1, falls through to
        // miles and feet.
        if (unit == 0 || unit == 3) {

            // Output in meter or km
            if (distanceMeters <= 300) {
                // Up to 300 m, the value is rounded to the nearest 10 by integer division: 247
                // becomes (247+5)/10*10 = 250.
                int dist = (int) distanceMeters;
                distanceMeters = ((dist + 5) / 10) * 10; //round to multiple of 10m
                distanceText = "" + (int) Math.round(distanceMeters);
                unit = 3;
            } else if (distanceMeters <= 1000) {
                // From just over 300 m to 1000 m, the value is rounded to the nearest 50: 737
                // becomes (737+25)/50*50 = 750.
                int dist = (int) distanceMeters;
                distanceMeters = ((dist + 25) / 50) * 50; //round to multiple of 50m
                distanceText = "" + (int) Math.round(distanceMeters);
                unit = 3;
            } else {
                // Above 1000 m, the text is in kilometres with at most one decimal, in the default
                // locale's notation: 1234 m gives 1.2, or 1,2 in some locales.
                DecimalFormat decimalFormat = new DecimalFormat("#.#");
                distanceText = decimalFormat.format(distanceMeters / 1000.0);
                unit = 0;
            }
        } else {

            // Output in miles or feet
            DecimalFormat decimalFormat;
            double distanceMiles = distanceMeters / 1609.34;
            double distanceFeet = distanceMeters / 0.3048;
            // Miles are used from 0.1 mile, about 161 m, upward. Shorter distances are given in
            // feet rounded to the nearest 50, so 100 m, which is 328 ft, becomes 350.
            if (distanceMiles >= 0.1) {
                decimalFormat = new DecimalFormat("#.#");
                distanceText = decimalFormat.format(distanceMiles);
                unit = 1;
            } else {
                int dist = (int) distanceFeet;
                distanceFeet = ((dist + 25) / 50) * 50; //round to multiple of 50 feet
                distanceText = "" + (int) Math.round(distanceFeet);
                unit = 2;
            }
        }
        // The chosen unit code indexes the localised distance_units list, so that list must name
        // km, mile, feet and meter at positions 0 to 3.
        String unitText = trimText(context.getResources().getString(R.string.distance_units).toLowerCase().split("/")[unit]);
        String result = distanceText + " " + unitText;
        Log.i("VOICE:", "getDistanceRounded  distanceMeters:" + distanceMeters + " distance:" + result);
        return result;
    }

    /**
     * Builds the sentence to speak. Mode 0 gives the continue-for phrase with the distance. Mode 1
     * gives an approach phrase with the distance, the turn meaning and the destination text. Mode
     * 2 gives the immediate phrase without a distance. Any other mode returns an empty string.
     */
    public static String buildSpokenText(Context context, NavigationMessage navigationMessage, String distance, int mode) {


        Log.i("VOICE:", "generateSpeakingString type" + mode + " mapsNotification.instruction" + navigationMessage.instruction + " " + distance);
        // The icon is padded and scaled to a 16 by 16 square because compareBitmaps only scores
        // bitmaps of equal size against the templates.
        Bitmap icon = navigationMessage.originalIconCropped != null ? navigationMessage.originalIconCropped : navigationMessage.icon;
        icon = resizeBitmap(icon, 16, true);

        // meaning keeps the voice_default text when no template scores below 1.0, for example when
        // every template has a different size.
        String meaning = context.getString(R.string.voice_default);
        String meaningFromMatchedEntry = context.getString(R.string.voice_default);


        // Mode 0 skips the template search because its phrase never uses the meaning.
        if (mode != 0) {
            String meaningFromGet = voiceMeanings.get(icon);
            if (meaningFromGet != null) {
                Log.i("VOICE:", "meaningFromGet:" + meaningFromGet);
                meaning = meaningFromGet;
            } else {
                // Search stops at the first near-exact match, otherwise the closest icon wins
                Iterator<Map.Entry<Bitmap, String>> it = voiceMeanings.entrySet().iterator();
                // A template within 0.02 is taken at once, and later entries are skipped.
                // Otherwise the closest template wins, with ties going to the earlier entry. With
                // scores 0.3, 0.015 and 0.01 in insertion order, the second entry is chosen and
                // the third is never compared.
                double bestDifference = 1.0;
                while (it.hasNext()) {
                    Map.Entry<Bitmap, String> pair = it.next();
                    String meaningOfEntry = pair.getValue();
                    Bitmap iconOfEntry = pair.getKey();
                    if (meaningFromMatchedEntry.equals(context.getString(R.string.voice_default))) {
                        double difference = compareBitmaps(icon, iconOfEntry);
                        Log.i("VOICE:", "difference:" + difference + " meaningOfEntry:" + meaningOfEntry);
                        if (difference <= 0.02) {
                            meaningFromMatchedEntry = meaningOfEntry;
                            meaning = meaningFromMatchedEntry;
                        }
                        if (difference < bestDifference) {
                            bestDifference = difference;
                            meaning = meaningOfEntry;
                        }
                    }
                }
            }
        }

        // Strip turn and heading phrases to see whether the instruction already names the action
        String instructionForActions = navigationMessage.instruction.replaceAll("(?i)" + context.getString(R.string.instruction_continue_straight),"");
        instructionForActions = instructionForActions.replaceAll("(?i)" + context.getString(R.string.instruction_turn_left),"");
        instructionForActions = instructionForActions.replaceAll("(?i)" + context.getString(R.string.instruction_slight_left),"");
        instructionForActions = instructionForActions.replaceAll("(?i)" + context.getString(R.string.instruction_sharp_left),"");
        instructionForActions = instructionForActions.replaceAll("(?i)" + context.getString(R.string.instruction_turn_right),"");
        instructionForActions = instructionForActions.replaceAll("(?i)" + context.getString(R.string.instruction_slight_right),"");
        instructionForActions = instructionForActions.replaceAll("(?i)" + context.getString(R.string.instruction_sharp_right),"");
        instructionForActions = instructionForActions.replaceAll("(?i)" + context.getString(R.string.instruction_head_north),"");
        instructionForActions = instructionForActions.replaceAll("(?i)" + context.getString(R.string.instruction_head_northeast),"");
        instructionForActions = instructionForActions.replaceAll("(?i)" + context.getString(R.string.instruction_head_east),"");
        instructionForActions = instructionForActions.replaceAll("(?i)" + context.getString(R.string.instruction_head_southeast),"");
        instructionForActions = instructionForActions.replaceAll("(?i)" + context.getString(R.string.instruction_head_south),"");
        instructionForActions = instructionForActions.replaceAll("(?i)" + context.getString(R.string.instruction_head_southwest),"");
        instructionForActions = instructionForActions.replaceAll("(?i)" + context.getString(R.string.instruction_head_west),"");
        instructionForActions = instructionForActions.replaceAll("(?i)" + context.getString(R.string.instruction_head_northwest),"");
        instructionForActions = instructionForActions.replaceAll("(?i)" + context.getString(R.string.instruction_uturn),"");
        instructionForActions = instructionForActions.trim();
        boolean validInstruction = true;
        // If stripping any turn, heading or U-turn phrase changed the text, the instruction
        // already says what to do. validInstruction then becomes false and the icon meaning is not
        // put in front. The phrase strings are applied as case-insensitive regular expressions.
        if(!navigationMessage.instruction.equals(instructionForActions)){
            instructionForActions = navigationMessage.instruction;
            validInstruction = false;
        }
        // The spoken remainder drops the toward phrases and expands abbreviations, so the sentence
        // reads as the meaning followed by the destination text.
        String replacedPartOfInstruction = navigationMessage.instruction.replaceAll("(?i)" + context.getString(R.string.instruction_towards),"");
        replacedPartOfInstruction = replacedPartOfInstruction.replaceAll("(?i)" + context.getString(R.string.instruction_toward),"");
        replacedPartOfInstruction = replaceAbbreviations(replacedPartOfInstruction);


        String spokenText = "";
        if (mode==0) { //continue

            // Mode 0 ignores the icon and instruction and speaks only the continue phrase and the
            // distance.
            spokenText = context.getString(R.string.voice_continue_for) + " " + distance;
        } else if (mode==1) { //distance approaching

            // A distance is spoken only when it is non-empty and does not start with "0". For
            // example, "250 m" gives the voice_in text, then "250 m", then the meaning when
            // validInstruction holds, then the remainder, and the method returns at once.
            if(distance!=null && distance.length()>0 && !distance.substring(0,1).equals("0")) {
                spokenText = validInstruction ? context.getString(R.string.voice_in) + " " + distance + " " +   meaning : context.getString(R.string.voice_in) + " " + distance;
                spokenText = spokenText + " " + replacedPartOfInstruction;
            }

            // Without a usable distance, mode 1 falls back to the same wording as mode 2.
            if(spokenText.length()==0){
                if(validInstruction) spokenText = meaning + " " + replacedPartOfInstruction;
                else spokenText = replacedPartOfInstruction;
            } else return spokenText;
        } else if (mode==2) { //we have arrived or we turn now
            spokenText = replacedPartOfInstruction;
            if(validInstruction) spokenText = meaning + " " + replacedPartOfInstruction;
        }

        return spokenText;
    }

    /**
     * Derives a short key from the PNG encoding of a bitmap through sha256Key; null gives an empty
     * string. Pixel-identical bitmaps produce the same key, which parseNotification stores as
     * iconHash.
     */
    static public String bitmapToHash(Bitmap bitmap) {

        if (bitmap != null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byte[] bytes = stream.toByteArray();
            return sha256Key(bytes);
        } else {
            return "";
        }
    }

    /**
     * Encodes the bitmap in the given format and quality; null gives an empty string.
     */
    static public String bitmapToBase64(Bitmap bitmap, Bitmap.CompressFormat format, int compression){

        if (bitmap != null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(format, compression, stream);
            byte[] bytes = stream.toByteArray();
            // Base64.DEFAULT breaks lines every 76 characters and ends with a newline.
            return Base64.encodeToString(bytes, Base64.DEFAULT);
        } else {
            return "";
        }
    }

    /**
     * Finds a clock time in free text and returns it; a following am or pm is attached in lower
     * case. Returns null when the text is null or holds no time.
     */
    static private String extractEta(String eta) {
        char separator = ':';
        String curLang = Locale.getDefault().getLanguage();
        if (curLang.equals("fi") || curLang.equals("nb") || curLang.equals("sv") || curLang.equals("da")) {
            separator = '.'; // Finish, Norwegian, Swedish and Danish times separated by dots
        }
        String result = null;
        if (eta != null) {
            try {
                // Keep only the part after the last dash, where the arrival time is
                int pos = eta.lastIndexOf(" - ");
                if (pos < 0) {
                    pos = eta.lastIndexOf(" \u2013 ");
                }
                if (pos < 0) {
                    pos = eta.lastIndexOf(" \u2013 ");
                }
                // The cut needs the dash after the first character and more than five characters
                // after it; pos + 3 skips the space, the dash and the space.
                if (pos > 0) {
                    if (eta.length() > pos + 5) {
                        eta = eta.substring(pos + 3, eta.length());
                    }
                }

                // Each separator is tested in turn, and a later match overwrites an earlier one,
                // so the last time in the text wins. Up to two characters before the separator and
                // two after it are taken. In "Arrive 9:05 PM", the ':' at index 8 gives " 9:05",
                // which trims to "9:05" and is numeric once ':' is removed; "PM" at indices 12 to
                // 13 turns the result into "9:05 pm".
                pos = eta.indexOf(separator);
                while (pos >= 0) {
                    if (pos >= 1 && eta.length() >= pos + 3) {
                        String temp = "";
                        if (pos >= 2) {
                            temp = eta.substring(pos - 2, pos + 3).trim();
                        } else {
                            temp = eta.substring(pos - 1, pos + 3).trim();
                        }
                        if (isNumeric(temp.replace("" + separator, ""))) {
                            if (eta.length() >= pos + 6) {
                                // Exactly one character, normally a space, is assumed between the
                                // minutes and am or pm.
                                String extra = eta.substring(pos + 4, pos + 6);
                                if (extra.toLowerCase().equals("am") || extra.toLowerCase().equals("pm")) {
                                    if (pos >= 2) {
                                        result = eta.substring(pos - 2, pos + 6).trim();
                                    } else {
                                        result = eta.substring(pos - 1, pos + 6).trim();
                                    }
                                    result = result.toLowerCase();
                                } else {
                                    result = temp;
                                }
                            } else {
                                result = temp;
                            }
                        }
                    }
                    // Searching from pos + 1 moves on to the next separator even after a match, so
                    // the whole text is scanned.
                    pos = eta.indexOf(separator, pos + 1);
                }
                return result;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Returns the trimmed text before the given index. An index of 0 or less gives an empty
     * string, and so does an index out of range, because the exception is caught.
     */
    static private String distanceFromPosition(String instructionWithDistance, int posOfMeterSeparator) {

        String distance = "";
        try {
            if (posOfMeterSeparator > 0) { //if separator actually present
                distance = instructionWithDistance.substring(0, posOfMeterSeparator);
                distance = trimText(distance);
                Log.i("INFO", "posOfMeterSeparator distance String:" + distance);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return distance;
    }


    /**
     * Replaces the last regex match by choosing the one that no other match follows; pattern is a
     * regular expression, not literal text. replaceLast("a b c", " ", "_") gives "a b_c", and (?s)
     * lets the lookahead see past line breaks.
     */
    static public String replaceLast(String string, String pattern, String replace) {

        return string.replaceFirst("(?s)" + pattern + "(?!.*?" + pattern + ")", replace);
    }

    /**
     * Hashes the bytes with SHA-256 and keeps the first 10 of the 44 Base64 characters, which also
     * drops the newline that Base64.DEFAULT appends. '/' and the other listed characters become
     * '_'. Returns an empty string if SHA-256 is unavailable.
     */
    static public String sha256Key(byte[] input) {

        try {
            MessageDigest mDigest = MessageDigest.getInstance("SHA-256");
            mDigest.update(input);
            String candidate = Base64.encodeToString(mDigest.digest(), Base64.DEFAULT);
            candidate = candidate.substring(0, Math.min(candidate.length(), 10)).replace('/', '_').replace('?', '_').replace('*', '_');
            return candidate;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }


    /**
     * Builds one NavigationMessage from a notification in a fixed sequence: icon and text from the
     * source, instruction and distance split, time tracking, voice, then vibration. Later stages
     * fill the title or icon only when earlier ones left them empty, except the hereMapsPackage
     * and geoveloPackage blocks, which set the title whenever extras exist. Certain geoveloPackage
     * status texts return NavigationMessenger.lastMessage instead, after voice and vibration have
     * already run for them.
     */
    static synchronized public NavigationMessage parseNotification(Context context, StatusBarNotification sbn) {


        NavigationMessage navigationMessage = new NavigationMessage();
        // postTime is the notification's timestamp; it is later used to re-base
        // remainingTimeTracker.
        navigationMessage.postTime = sbn.getPostTime();
        Boolean publicTransport = false;


        // Retrieve icon
        String title = "";
        try {
            // The googleMapsPackage path needs API 23 for Icon.loadDrawable; it reads the large
            // icon, the title and the sub text straight from the notification.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (sbn.getPackageName().equals(MapAppPackages.googleMapsPackage)) {
                    Notification recentNotification = sbn.getNotification();
                    if (recentNotification != null) {
                        // Throws when the notification carries no actions, which skips the rest of this block
                        Notification.Action firstAction = recentNotification.actions[0];
                    }
                    try {
                        Bitmap tempPic = drawableToBitmap(recentNotification.getLargeIcon().loadDrawable(context));
                        Log.i("GOT tempPic:", tempPic.getHeight() + " " + tempPic.getWidth());


                        // An icon whose width is exactly 0.1875 times its height, such as 12 by
                        // 64, is replaced by the bundled walking drawable before cropping.
                        if (((double) tempPic.getWidth() / (double) tempPic.getHeight()) == 0.1875) {
                            tempPic = BitmapFactory.decodeResource(context.getResources(), R.drawable.walking);
                        }

                        // Cropping first removes transparent margins, so the resized height
                        // reflects the visible glyph and the later 16 by 16 padding centres it.
                        navigationMessage.originalIconCropped = cropToContent(tempPic);
                        navigationMessage.icon = resizeBitmap(navigationMessage.originalIconCropped, WatchParameterParser.layoutTextSize, false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        // A missing title leaves title empty, which sends control to the generic
                        // path below.
                        if (sbn.getNotification().extras != null) {
                            CharSequence notificationTitle = sbn.getNotification().extras.getCharSequence("android.title");
                            if (notificationTitle != null) {
                                title = notificationTitle.toString();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        // The sub text is read only when both a title and an icon were found.
                        // extractEta takes the time from it, and setEtaAndDistance takes its two
                        // leading middle-dot fields.
                        if (title.length() > 0 && (navigationMessage.icon != null) && sbn.getNotification().extras != null) {
                            CharSequence c = sbn.getNotification().extras.getCharSequence("android.subText");
                            if (c != null) {
                                navigationMessage.eta = extractEta(c.toString());
                                setEtaAndDistance(c.toString(), navigationMessage);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }


        // iconsLoaded is set before loading, so the templates and replacement words are loaded at
        // most once per process, even if a decode throws partway through.
        if(!iconsLoaded){
            iconsLoaded = true;
            loadVoiceMeanings(context);
            // Each list holds the current icon set followed by the old one, and maybeVibrate scans
            // them in this order.
            leftIcons.add(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.normal_left_16)));
            leftIcons.add(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.slight_left_16)));
            leftIcons.add(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.sharp_left_16)));
            leftIcons.add(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.exit_left1_16)));
            leftIcons.add(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.exit_left2_16)));
            leftIcons.add(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.exit_left3_16)));
            leftIcons.add(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.roundabout_left1_16)));
            leftIcons.add(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.roundabout_left2_16)));
            leftIcons.add(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.roundabout_slight_left_16)));
            leftIcons.add(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.roundabout_sharp_left_16)));
            leftIcons.add(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.destination_left_16)));
            leftIcons.add(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.normal_left_16_old)));
            leftIcons.add(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.slight_left_16_old)));
            leftIcons.add(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.sharp_left_16_old)));
            leftIcons.add(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.exit_left1_16_old)));
            leftIcons.add(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.exit_left2_16_old)));
            leftIcons.add(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.exit_left3_16_old)));
            leftIcons.add(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.roundabout_left1_16_old)));
            leftIcons.add(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.roundabout_left2_16_old)));
            leftIcons.add(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.roundabout_slight_left_16_old)));
            leftIcons.add(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.roundabout_sharp_left_16_old)));
            leftIcons.add(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.destination_left_16_old)));

            rightIcons.add(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.normal_right_16)));
            rightIcons.add(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.slight_right_16)));
            rightIcons.add(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.sharp_right_16)));
            rightIcons.add(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.exit_right1_16)));
            rightIcons.add(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.exit_right2_16)));
            rightIcons.add(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.exit_right3_16)));
            rightIcons.add(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.roundabout_right1_16)));
            rightIcons.add(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.roundabout_right2_16)));
            rightIcons.add(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.roundabout_slight_right_16)));
            rightIcons.add(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.roundabout_sharp_right_16)));
            rightIcons.add(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.destination_right_16)));
            rightIcons.add(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.normal_right_16_old)));
            rightIcons.add(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.slight_right_16_old)));
            rightIcons.add(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.sharp_right_16_old)));
            rightIcons.add(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.exit_right1_16_old)));
            rightIcons.add(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.exit_right2_16_old)));
            rightIcons.add(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.exit_right3_16_old)));
            rightIcons.add(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.roundabout_right1_16_old)));
            rightIcons.add(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.roundabout_right2_16_old)));
            rightIcons.add(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.roundabout_slight_right_16_old)));
            rightIcons.add(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.roundabout_sharp_right_16_old)));
            rightIcons.add(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.destination_right_16_old)));

            straightIcons.add(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.roundabout_straight1_16)));
            straightIcons.add(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.roundabout_straight2_16)));
            straightIcons.add(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.continue_16)));
            straightIcons.add(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.destination_16)));
            straightIcons.add(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.roundabout_straight1_16_old)));
            straightIcons.add(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.roundabout_straight2_16_old)));
            straightIcons.add(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.continue_16_old)));
            straightIcons.add(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.destination_16_old)));

            // Replaces the empty map with the replacement words used by replaceAbbreviations.
            replacementWords = ReplacementLoader.loadReplacements();
        }

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        Log.i("sbn.getPackageName()", sbn.getPackageName());
        Log.i("mapsIsRunning :", "received new notification");

        Boolean recentNotificationHasExtras = false;

        // The generic path runs only when the googleMapsPackage path left the title or the icon
        // empty.
        if (title.length() == 0 || navigationMessage.icon == null) {
            try {
                // recentNotificationHasExtras records whether an extras Bundle exists; later
                // stages read extras only when it is true.
                if (Build.VERSION.SDK_INT > 18) {
                    try {
                        Log.i("android version:", "4.4/5.0+");
                        if (sbn.getNotification().extras != null) {
                            Log.d("READ EXTRAS", "Title: " + sbn.getNotification().extras.getCharSequence("android.title") +
                                    " textLines: " + sbn.getNotification().extras.getCharSequence("android.textLines") +
                                    " subText: " + sbn.getNotification().extras.getCharSequence("android.subText") +
                                    " text: " + sbn.getNotification().extras.getCharSequence("android.text") +
                                    " bigText: " + sbn.getNotification().extras.getCharSequence("android.bigText") +
                                    " infoText: " + sbn.getNotification().extras.getCharSequence("android.infoText") +
                                    " summaryText: " + sbn.getNotification().extras.getCharSequence("android.summaryText"));
                            recentNotificationHasExtras = true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            try {
                // realIcon starts as the bundled empty3fullsize drawable and becomes the last
                // bitmap found in the views. Its shape later decides whether the notification is
                // treated as public transport.
                Bitmap realIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.empty3fullsize);
                Log.i("READ NOTIFICATION:", "INDIVIDUAL TRANSPORT...");
                RemoteViews views = sbn.getNotification().contentView;
                if (views != null) {
                    // Read the text values and bitmaps hidden in the RemoteViews actions
                    Class secretClass = views.getClass();
                    // Reflection walks the mActions field of RemoteViews and the fields of each
                    // action, matching the names mActions, value and bitmap as strings. A name
                    // that is not found simply contributes no text or icon.
                    Field[] fields = secretClass.getDeclaredFields();

                    int counter = 0;
                    for (int i = 0; i < fields.length; i++) {
                        if (fields[i].getName().equals("mActions")) {
                            fields[i].setAccessible(true);


                            @SuppressWarnings("unchecked")
                            List<Object> actions = (List<Object>) fields[i].get(views);
                            for (Object action : actions) {
                                Field innerFields[] = action.getClass().getDeclaredFields();
                                for (Field field : innerFields) {
                                    field.setAccessible(true);
                                    // Value fields are passed to extractEta until one yields a
                                    // time, so the first time found across all actions becomes
                                    // eta.
                                    if (field.getName().equals("value") && navigationMessage.eta == null) {
                                        navigationMessage.eta = extractEta(field.get(action).toString());
                                    }
                                    if (field.getName().equals("bitmap")) {
                                        Object picObject = field.get(action);
                                        try {
                                            Bitmap tempPic = (Bitmap) picObject;
                                            // A later bitmap action replaces the icon from an
                                            // earlier one, so the last bitmap in the views is
                                            // kept.
                                            realIcon = tempPic;

                                            Log.i("GOT tempPic:", tempPic.getHeight() + " " + tempPic.getWidth());


                                            // Same walking-drawable substitution as in the
                                            // googleMapsPackage path.
                                            if (((double) tempPic.getWidth() / (double) tempPic.getHeight()) == 0.1875) {
                                                tempPic = BitmapFactory.decodeResource(context.getResources(), R.drawable.walking);
                                            }

                                            navigationMessage.originalIconCropped = cropToContent(tempPic);
                                            navigationMessage.icon = resizeBitmap(navigationMessage.originalIconCropped, WatchParameterParser.layoutTextSize, false);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    Object value = "";
                                    try {
                                        value = field.get(action);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    // A value is appended to the title only when it comes from a
                                    // value field, is non-blank and non-numeric, and either the
                                    // title is still empty or the package is sygicPackage with
                                    // counter at most 1. Most packages therefore contribute only
                                    // their first text. sygicPackage contributes up to two texts,
                                    // joined without a separator.
                                    if ((!title.equals("") && (!sbn.getPackageName().equals(MapAppPackages.sygicPackage) || counter > 1)) || !field.getName().equals("value") || isNumeric(value.toString()) || value.toString().trim().length() == 0) {
                                        //ignore
                                    } else {
                                        try {
                                            Log.i("FINAL result before:", title);
                                            title += (trimText(value.toString()));
                                            counter++;
                                            Log.i("FINAL result after:", title);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Reading data from public transport apps
                if (recentNotificationHasExtras && !(realIcon.getHeight() == realIcon.getWidth())) {
                    // Public transport is assumed when extras exist and realIcon is not square.
                    // The title becomes android.title and android.text, each with no-break spaces
                    // turned into spaces and a space put between a digit and a following letter,
                    // so "5min" becomes "5 min".
                    String tempTitle = sbn.getNotification().extras.getCharSequence("android.title") != null ? sbn.getNotification().extras.getCharSequence("android.title").toString() : "";
                    String tempText = sbn.getNotification().extras.getCharSequence("android.text") != null ? sbn.getNotification().extras.getCharSequence("android.text").toString() : "";

                    tempTitle = tempTitle.replace("\u00A0", " ");
                    tempText = tempText.replace("\u00A0", " ");
                    if (!tempText.equals("null")) {
                        tempText = tempText.replaceAll("(?<=[0-9])(?=[A-Za-z])", " "); // Add spaces between numbers and letters
                    }
                    // The two parts are joined by a middle dot. Either part alone is used when the
                    // other is blank, and when both are blank the title keeps whatever the views
                    // gave.
                    if (trimText(tempTitle).length() > 0 && trimText(tempText).length() > 0) {
                        title = tempTitle + " \u00B7 " + tempText;
                    } else if (trimText(tempTitle).length() > 0) {
                        title = tempTitle;
                    } else {
                        if (trimText(tempText).length() > 0) {
                            title = tempText;
                        }
                    }
                    Log.i("READ NOTIFICATION:", "PUBLIC TRANSPORT:" + title);
                    publicTransport = true;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        navigationMessage.publicTransport = publicTransport;
        // The public-transport flag is also stored in NavigationMessenger.mapsSuppressed.
        NavigationMessenger.mapsSuppressed = navigationMessage.publicTransport;
        try {
            // As a fallback, every extra is converted to text and tried in turn until extractEta
            // finds a time. The iteration order of the Bundle keys decides which time wins when
            // several exist.
            if (navigationMessage.eta == null && recentNotificationHasExtras) {
                Bundle bundle = sbn.getNotification().extras;
                if (bundle != null) {

                    for (String key : bundle.keySet()) {
                        Object value = bundle.get(key);
                        if (value != null && navigationMessage.eta == null) {
                            Log.d("EXTRA", String.format("%s %s (%s)", key, value.toString(), value.getClass().getName()));
                            navigationMessage.eta = extractEta(value.toString());
                        }
                    }
                }

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }


        // HERE and Geovelo: title, text and icon from the extras
        try {
            // For hereMapsPackage and geoveloPackage, the literal "null" marks a missing extra.
            // Title and text are joined by a middle dot; otherwise the one present is used, and
            // the title is empty when both are missing.
            if ((sbn.getPackageName().equals(MapAppPackages.hereMapsPackage) || sbn.getPackageName().equals(MapAppPackages.geoveloPackage)) && recentNotificationHasExtras) {
                String title2 = sbn.getNotification().extras.getCharSequence("android.title") != null ? sbn.getNotification().extras.getCharSequence("android.title").toString() : "null";
                String text = sbn.getNotification().extras.getCharSequence("android.text") != null ? sbn.getNotification().extras.getCharSequence("android.text").toString() : "null";
                if (!title2.equals("null") && !text.equals("null")) {
                    title2 += " \u00B7 " + text;
                    title = title2;
                } else {
                    if (title2.equals("null")) {
                        if (!text.equals("null")) {
                            title2 = text;
                            title = title2;
                        } else {
                            title2 = "";
                            title = title2;
                        }
                    } else {
                        title = title2;
                    }
                }

                // Fetch icon
                if (navigationMessage.icon == null) {
                    Bitmap bmp = null;

                    String packageName = sbn.getPackageName();
                    Bundle extras = sbn.getNotification().extras;
                    // The small icon is looked up first as a resource id in the posting package's
                    // own Resources. Next it is taken from Notification.getSmallIcon on API 23 and
                    // up, then from EXTRA_PICTURE. Each step runs only if the previous one
                    // produced nothing.
                    int iconRes = extras.getInt(Notification.EXTRA_SMALL_ICON);

                    try {
                        Resources res = context.getPackageManager().getResourcesForApplication(packageName);
                        Drawable icon = res.getDrawable(iconRes);
                        bmp = drawableToBitmap(icon);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        if (bmp == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            bmp = drawableToBitmap(sbn.getNotification().getSmallIcon().loadDrawable(context));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        if (bmp == null && extras.containsKey(Notification.EXTRA_PICTURE)) {
                            bmp = (Bitmap) extras.get(Notification.EXTRA_PICTURE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    navigationMessage.originalIconCropped = cropToContent(bmp);
                    navigationMessage.icon = resizeBitmap(navigationMessage.originalIconCropped, WatchParameterParser.layoutTextSize, false);
                }
                // Without a bitmap, an icon is chosen from keywords in the title.
                if (navigationMessage.icon == null) {
                    navigationMessage.icon = buildIconForText(context, title);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Runs after the previous block and, whenever extras exist, replaces its title with
            // android.title and the first line of android.bigText joined by " - ".
            if (sbn.getPackageName().equals(MapAppPackages.hereMapsPackage) || sbn.getPackageName().equals(MapAppPackages.geoveloPackage)) {
                if (recentNotificationHasExtras) {
                    String title2 = sbn.getNotification().extras.getCharSequence("android.title") != null ? sbn.getNotification().extras.getCharSequence("android.title").toString() : "null";
                    String text = sbn.getNotification().extras.getCharSequence("android.bigText") != null ? sbn.getNotification().extras.getCharSequence("android.bigText").toString() : "null";
                    if (!text.equals("null")) {
                        String[] arrayText = text.split("\n");
                        text = arrayText[0];
                    }
                    if (!title2.equals("null") && !text.equals("null")) {
                        title2 += " - " + text;
                        title = title2;
                    } else {
                        if (title2.equals("null")) {
                            if (!text.equals("null")) {
                                title2 = text;
                                title = title2;
                            } else {
                                title2 = "";
                                title = title2;
                            }
                        } else {
                            title = title2;
                        }
                    }
                }
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }

        try {
            // Last text fallback is android.text; when that extra is absent, the lookup fails
            // inside the try and the title stays empty.
            if (title.trim().length()==0 && recentNotificationHasExtras) {
                title = trimText(sbn.getNotification().extras.getCharSequence("android.text").toString());
                if (navigationMessage.icon == null) {
                    navigationMessage.icon = buildIconForText(context, title);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        String title2 = title;

        // An empty title is replaced by the localised nav_wait text, so parseInstruction and the
        // voice always have text to work with.
        if (trimText(title2).length() == 0) {
            title2 = context.getString(R.string.nav_wait);
        }

        try {
            // With no icon at all, the generic maps3 drawable is used. For googleMapsPackage the
            // message is also marked textOnly, which later suppresses voice and the time-based
            // vibration.
            if (navigationMessage.icon == null) {
                navigationMessage.icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.maps3);
                navigationMessage.icon = resizeBitmap(navigationMessage.icon, WatchParameterParser.layoutTextSize, false);
                if (String.valueOf(sbn.getPackageName()).equals(MapAppPackages.googleMapsPackage)) {
                    navigationMessage.textOnly = true;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            if (navigationMessage.icon != null) {
                // iconHash is a short key of the resized icon's PNG bytes, equal for
                // pixel-identical icons.
                navigationMessage.iconHash = bitmapToHash(navigationMessage.icon);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (title2 != null) {
            Log.i("readMapsNotification", title2);
        } else {
            Log.i("readMapsNotification", "NULL");
        }


        // Separate the distance from the instruction
        String instruction = trimText(title2);

        // parseInstruction fills distance, distanceUnit and distanceMeters and replaces
        // instruction with the text after the distance; public-transport messages take their
        // distance from a parenthesis instead.
        parseInstruction(navigationMessage, context, sbn.getPackageName(), instruction, publicTransport);


        // A new instruction re-bases the tracker on the current distance and post time. Because
        // lastDistance now equals the current distance, the update below is skipped for the first
        // message of each instruction and starts with the next change.
        if(!remainingTimeTracker.lastInstruction.equals(navigationMessage.instruction)){
            remainingTimeTracker.lastInstruction = navigationMessage.instruction;
            remainingTimeTracker.lastDistance = navigationMessage.distanceMeters;
            remainingTimeTracker.lastTimestamp = navigationMessage.postTime;
        }


        // Only non-zero distances that differ from the last recorded one are fed to the tracker;
        // 0.0 means parseInstruction found no distance.
        if (navigationMessage.distanceMeters!=0.0 && remainingTimeTracker!=null) {
            synchronized (remainingTimeTracker){
                if (remainingTimeTracker.lastDistance != navigationMessage.distanceMeters) {
                    remainingTimeTracker.update(navigationMessage.postTime, navigationMessage.distanceMeters);
                }
            }
        }

        // Voice runs before the vibration checks and before the geoveloPackage discard below, so
        // discarded messages can still be spoken.
        speakInstruction(context, navigationMessage);

        String preferences_listpref_vibduration = "0";
        String preferences_listpref_vibdistance = "3";

        Log.i("sharedPref:", "" + sharedPref);


        if(sharedPref!=null){
            // BEGIN PREFERENCE READING
            preferences_listpref_vibduration = sharedPref.getString("preferences_listpref_vibduration", "0");
            preferences_listpref_vibdistance = sharedPref.getString("preferences_listpref_vibdistance", "3");
        }

        // END PREFERENCE READING
        Log.i("VIBRATION_CHECK:", instruction.toLowerCase());
        try {
            if (!navigationMessage.publicTransport && !navigationMessage.textOnly) { // no vibration for public transport or icon-less Google Maps messages
                double secondsRemaining = remainingTimeTracker.remainingSeconds();
                Log.i("VIBRATION_CANDIDATE", "secondsRemaining:" + secondsRemaining + " " +preferences_listpref_vibduration);
                // Driving messages are considered for vibration when at most 20 seconds remain or
                // the distance is above 0 and at most 100 m. maybeVibrate then acts only once per
                // instruction.
                if(secondsRemaining<= 20 || (navigationMessage.distanceMeters <= 100 && navigationMessage.distanceMeters != 0)) {
                    maybeVibrate(context, navigationMessage);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            // Public-transport messages go to maybeVibrate when their part before the first middle
            // dot differs from that of NavigationMessenger.lastMessage.
            if (NavigationMessenger.lastMessage != null && NavigationMessenger.lastMessage.instruction != null && navigationMessage.publicTransport) {
                if (!NavigationMessenger.lastMessage.instruction.split("\u00B7")[0].equals(navigationMessage.instruction.split("\u00B7")[0])) {
                    maybeVibrate(context,navigationMessage);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }


        // geoveloPackage texts containing "min", "km/h" or "Your trip :" are not returned. The
        // previous message, which may be null, is returned in their place, though the tracker,
        // voice and vibration have already seen them.
        if ((sbn.getPackageName().equals(MapAppPackages.geoveloPackage))) {
            if (navigationMessage.instruction != null && (navigationMessage.instruction.contains("min") || navigationMessage.instruction.contains("km/h") || navigationMessage.instruction.contains("Your trip :") ) ) {
                Log.i("readMapsNotification", "discarding geoveloMapsPackage");
                return NavigationMessenger.lastMessage;
            }
        }

        if (navigationMessage.icon != null) {
            Log.i("MAPS NOTIFICATION", "ICON:" + navigationMessage.icon.getHeight() + "*" + navigationMessage.icon.getWidth());
        } else {
            Log.i("MAPS NOTIFICATION", "ICON:[NULL]");
        }
        if (navigationMessage.distance != null) {
            Log.i("MAPS NOTIFICATION", "DISTANCE:" + navigationMessage.distance);
        } else {
            Log.i("MAPS NOTIFICATION", "DISTANCE:[NULL]");
        }
        if (navigationMessage.instruction != null) {
            Log.i("MAPS NOTIFICATION", "INSTRUCTION:" + navigationMessage.instruction);
        } else {
            Log.i("MAPS NOTIFICATION", "INSTRUCTION:[NULL]");
        }
        if (navigationMessage.eta != null) {
            Log.i("MAPS NOTIFICATION", "ETA:" + navigationMessage.eta);
        } else {
            Log.i("MAPS NOTIFICATION", "ETA:[NULL]");
        }
        if (navigationMessage.timeRemaining != null) {
            Log.i("MAPS NOTIFICATION", "TIME REMAINING:" + navigationMessage.timeRemaining);
        } else {
            Log.i("MAPS NOTIFICATION", "TIME REMAINING:[NULL]");
        }
        if (navigationMessage.distanceRemaining != null) {
            Log.i("MAPS NOTIFICATION", "DISTANCE REMAINING:" + navigationMessage.distanceRemaining);
        } else {
            Log.i("MAPS NOTIFICATION", "DISTANCE REMAINING:[NULL]");
        }
        if (navigationMessage.vibration != null) {
            Log.i("MAPS NOTIFICATION", "VIB:" + navigationMessage.vibration);
        } else {
            Log.i("MAPS NOTIFICATION", "VIB:[NULL]");
        }
        if (navigationMessage.vibrationPattern != null) {
            Log.i("MAPS NOTIFICATION", "VIB PATTERN:" + navigationMessage.vibrationPattern);
        } else {
            Log.i("MAPS NOTIFICATION", "VIB PATTERN:[NULL]");
        }

        return navigationMessage;
    }


    /**
     * Tags a message with a vibration code chosen by the vibduration preference, once per distinct
     * instruction. The values "-1", "0" and "1" set a fixed code in vibration. "2" sets
     * vibrationPattern to L, R or S by matching the icon against the direction templates, and
     * needs 4.5 seconds since the last vibration. Any other value leaves the message unchanged.
     */
    public static NavigationMessage maybeVibrate(Context context, NavigationMessage navigationMessage) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        String preferences_listpref_vibduration = sharedPref.getString("preferences_listpref_vibduration", "0");
        Log.i("VIBRATION:", "preferences_listpref_vibration:" + preferences_listpref_vibduration + "lastVibrationInstruction:" + lastVibrationInstruction + "  instruction:" + navigationMessage.instruction);
        // Seconds since the last vibration; while lastVibrationTime is still 0 this is very large,
        // so the 4.5 second test passes.
        float actualTime = (float) ((Calendar.getInstance().getTimeInMillis() - lastVibrationTime) / 1000.0);
        if (!lastVibrationInstruction.equals(navigationMessage.instruction)) {
            // The instruction is recorded before the preference branches, so a message that lands
            // in the final else, such as "2" within 4.5 seconds, is not retried for the same
            // instruction.
            lastVibrationInstruction = navigationMessage.instruction;
            if (preferences_listpref_vibduration.equals("-1")) {
                Log.i("VIBRATION_ACTIVATE1:", preferences_listpref_vibduration);
                navigationMessage.vibration = "0001";
            } else if (preferences_listpref_vibduration.equals("0")) {
                Log.i("VIBRATION_ACTIVATE1:", preferences_listpref_vibduration);
                navigationMessage.vibration = "0220";
            } else if (preferences_listpref_vibduration.equals("1")) {
                Log.i("VIBRATION_ACTIVATE2:", preferences_listpref_vibduration);
                navigationMessage.vibration = "0500";
            } else if (preferences_listpref_vibduration.equals("2") && actualTime >= 4.5) {
                Log.i("VIBRATION_ACTIVATE3:", preferences_listpref_vibduration);
                Bitmap icon;
                if(navigationMessage.originalIconCropped!=null){
                    Log.i("VIBRATION:", "originalIconCropped:" + navigationMessage.originalIconCropped.getHeight() );
                    icon = navigationMessage.originalIconCropped;
                }else{
                    Log.i("VIBRATION:", "icon:" + navigationMessage.icon.getHeight() );
                    icon = navigationMessage.icon;
                }
                // The icon is padded to 16 by 16 like the templates, since compareBitmaps scores
                // different sizes as 1.0.
                icon = resizeBitmap(icon, 16, true);

                // A difference of at most 0.1 counts as a match. Left templates are tried first,
                // then right, then straight, and the first match stops further comparisons. With
                // no match, the pattern defaults to S.
                for (Bitmap templateIcon : leftIcons) {
                    if (navigationMessage.vibrationPattern == null) {
                        double difference = compareBitmaps(icon, templateIcon);
                        Log.i("VIBRATION:", "difference left:" + difference);
                        if (difference <= 0.1) {
                            navigationMessage.vibrationPattern = "L";
                        }
                    }
                }
                for (Bitmap templateIcon : rightIcons) {
                    if (navigationMessage.vibrationPattern == null) {
                        double difference = compareBitmaps(icon, templateIcon);
                        Log.i("VIBRATION:", "difference right:" + difference);
                        if (difference <= 0.1) {
                            navigationMessage.vibrationPattern = "R";
                        }
                    }
                }

                for (Bitmap templateIcon : straightIcons) {
                    if (navigationMessage.vibrationPattern == null) {
                        double difference = compareBitmaps(icon, templateIcon);
                        Log.i("VIBRATION:", "difference straight:" + difference);
                        if (difference <= 0.1) {
                            navigationMessage.vibrationPattern = "S";
                        }
                    }
                }
                if (navigationMessage.vibrationPattern == null) {
                    Log.i("VIBRATION:", "defaulting to straight");
                    navigationMessage.vibrationPattern = "S";
                }
            } else {
                return navigationMessage;
            }
            // Only branches that set a code update the time used by the 4.5 second gap.
            lastVibrationTime = Calendar.getInstance().getTimeInMillis();
        }
        return navigationMessage;
    }


    // Sets the time and distance remaining from the sub text
    static private NavigationMessage setEtaAndDistance(String subText, NavigationMessage navigationMessage) {

        // The first two middle-dot fields become timeRemaining, with its first and last whitespace
        // runs removed, and distanceRemaining; fewer than two fields leave both unset. "1 h 20 min
        // · 12 km · 14:35" gives "1h 20min" and "12 km".
        if (subText != null) {
            try {
                String elements[] = subText.split("\u00B7");
                if (elements.length >= 2) {
                    navigationMessage.timeRemaining = stripSpaces(trimText(elements[0])); //Time remaining
                    navigationMessage.distanceRemaining = trimText(elements[1]); //Distance remaining
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return navigationMessage;
    }


    // Splits a leading distance such as "500 m" off the instruction
    static private NavigationMessage parseInstruction(NavigationMessage navigationMessage, Context context, String packageName, String instruction, boolean transitNotifications) {


        // These defaults of no distance and the whole text as instruction are what a message
        // without a recognised leading distance keeps.
        navigationMessage.distance = "";
        navigationMessage.instruction = instruction;

        try {

            if (!transitNotifications) {
                // Find the meter string within the instruction string
                int indexOfMeterSeparator = findSeparator(instruction, 0);
                // Driving texts are expected to start with a distance, so the text before the
                // first separator is checked for letters. "500m Turn left" has its first letter at
                // index 3, so the unit is attached to the number. "500 m Turn left" has no letter
                // there, so the unit is the next word.
                if (indexOfMeterSeparator > -1) {
                    String afterPotentialMeterSeparator = instruction.substring(0, indexOfMeterSeparator);
                    int firstIndexOfAlpha = 0;
                    boolean isAlpha = false;
                    Pattern p = Pattern.compile("\\p{Alpha}");
                    Matcher m = p.matcher(afterPotentialMeterSeparator);
                    if (m.find()) {
                        isAlpha = true;
                        firstIndexOfAlpha = m.start();
                    }
                    // For "500m Turn left", the separator is at index 4 and the unit "m" maps to
                    // 3. A space is inserted before the unit, shifting it by one, so the text
                    // before index 5 reads "500 m". The original text after index 5 is "Turn
                    // left", and distanceMeters becomes 500.
                    if (isAlpha && firstIndexOfAlpha >= 1) {
                        // number and unit are written together, e.g. "500m"
                        String distanceUnitFound = trimText(instruction.substring(firstIndexOfAlpha, indexOfMeterSeparator));
                        Log.i("Separator", "distanceUnitFound check in first string:'" + distanceUnitFound + "'");
                        int distanceUnit = distanceUnitIndex(context, distanceUnitFound);
                        if (distanceUnit >= 0) {
                            String instructionWithDistanceFromBeginning = instruction.substring(0, firstIndexOfAlpha) + " " + instruction.substring(firstIndexOfAlpha, instruction.length());
                            int afterSeparator = indexOfMeterSeparator + 1;
                            navigationMessage.distance = distanceFromPosition(instructionWithDistanceFromBeginning, afterSeparator);
                            navigationMessage.instruction = trimDistanceSeparator(instruction, afterSeparator);
                            navigationMessage.distanceUnit = distanceUnit;
                            navigationMessage.distanceMeters = distanceToMeters(navigationMessage, distanceUnit);
                        }
                    } else {
                        // number and unit are separated, e.g. "500 m"
                        int indexOfUnitSeparator = findSeparator(instruction, indexOfMeterSeparator + 1);
                        // For "1.5 km - Turn right", the unit word ends at index 6 and "km" maps
                        // to 0, so the distance is "1.5 km". The text from index 7 loses its
                        // leading dash, giving "Turn right". "Turn left in 200 m" finds "left" as
                        // the unit word, which is unknown, so no distance is taken.
                        if (indexOfUnitSeparator > -1) {
                            String distanceUnitFound = trimText(instruction.substring(indexOfMeterSeparator, indexOfUnitSeparator));
                            Log.i("Separator", "distanceUnitFound check in second string:'" + distanceUnitFound + "'");
                            int distanceUnit = distanceUnitIndex(context, distanceUnitFound);
                            if (distanceUnit >= 0) {
                                navigationMessage.distance = distanceFromPosition(instruction, indexOfUnitSeparator);
                                navigationMessage.instruction = trimDistanceSeparator(instruction, indexOfUnitSeparator + 1);
                                navigationMessage.distanceUnit = distanceUnit;
                                navigationMessage.distanceMeters = distanceToMeters(navigationMessage, distanceUnit);
                            }
                        }
                    }
                }

            } else { // this is a public transport message
                // Public transport takes the parenthesis after the last middle dot as the distance
                // when it holds a digit or the localised now word. "Bus 42 · Central (in 5 min)"
                // gives distance "in 5 min" and instruction "Bus 42 · Central". Without a digit or
                // the now word, the text stays whole.
                int middle = instruction.lastIndexOf("\u00B7");
                if (middle >= 0) {
                    String subText = instruction.substring(middle);
                    int openIndex = subText.indexOf("(");
                    int closeIndex = subText.indexOf(")", openIndex + 1);

                    if (openIndex >= 0 && closeIndex >= 0) {
                        String distance = subText.substring(openIndex + 1, closeIndex);
                        boolean onWhenNow = false;
                        if (distance.matches(".*[0123456789].*") || distance.toLowerCase().indexOf(context.getResources().getString(R.string.now).toLowerCase()) >= 0) {
                            onWhenNow = true;
                        }
                        if (onWhenNow) {
                            String instruction2 = instruction.replace("(" + distance + ")", "");
                            distance = trimText(distance);
                            instruction2 = trimText(instruction2);
                            navigationMessage.distance = distance;
                            navigationMessage.instruction = instruction2;
                        } else {
                            navigationMessage.distance = "";
                            navigationMessage.instruction = instruction;
                        }
                    }
                }
            }
            // Runs for both kinds of message: "5min" becomes "5 min".
            navigationMessage.distance = navigationMessage.distance.replaceAll("(?<=[0-9])(?=[A-Za-z])", " ");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return navigationMessage;


    }

    public static void loadVoiceMeanings(Context context) {
        // Clears the map and refills it with the current icon set, then the old one. Insertion
        // order is the order buildSpokenText compares entries in, so current icons win ties and
        // early exact matches. Several icons share the same spoken meaning.
        voiceMeanings.clear();

        // current icon set
        // Continue
        voiceMeanings.put(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.continue_16)), context.getString(R.string.voice_continue));

        // Head towards
        voiceMeanings.put(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.head_towards_16)), context.getString(R.string.voice_head_towards));

        // Merge
        voiceMeanings.put(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.merge_16)), context.getString(R.string.voice_merge));

        // Normal Left
        voiceMeanings.put(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.normal_left_16)), context.getString(R.string.voice_normal_left));

        // Slight Left
        voiceMeanings.put(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.slight_left_16)), context.getString(R.string.voice_slight_left));

        // Sharp Left
        voiceMeanings.put(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.sharp_left_16)), context.getString(R.string.voice_sharp_left));

        // Exit Left1
        voiceMeanings.put(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.exit_left1_16)), context.getString(R.string.voice_exit_left1));

        // Exit Left2
        voiceMeanings.put(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.exit_left2_16)), context.getString(R.string.voice_exit_left2));

        // Exit Left3
        voiceMeanings.put(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.exit_left3_16)), context.getString(R.string.voice_exit_left3));

        // Normal Right
        voiceMeanings.put(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.normal_right_16)), context.getString(R.string.voice_normal_right));

        // Slight Right
        voiceMeanings.put(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.slight_right_16)), context.getString(R.string.voice_slight_right));

        // Sharp Right
        voiceMeanings.put(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.sharp_right_16)), context.getString(R.string.voice_sharp_right));

        // Exit Right1
        voiceMeanings.put(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.exit_right1_16)), context.getString(R.string.voice_exit_right1));

        // Exit Right2
        voiceMeanings.put(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.exit_right2_16)), context.getString(R.string.voice_exit_right2));

        // Exit Right3
        voiceMeanings.put(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.exit_right3_16)), context.getString(R.string.voice_exit_right3));

        // U-turn Left
        voiceMeanings.put(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.uturn_left_16)), context.getString(R.string.voice_uturn_left));

        // U-turn Right
        voiceMeanings.put(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.uturn_right_16)), context.getString(R.string.voice_uturn_right));

        // Destination
        voiceMeanings.put(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.destination_16)), context.getString(R.string.voice_destination));

        // Destination Left
        voiceMeanings.put(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.destination_left_16)), context.getString(R.string.voice_destination_left));

        // Destination Right
        voiceMeanings.put(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.destination_right_16)), context.getString(R.string.voice_destination_right));

        // Roundabout Left1
        voiceMeanings.put(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.roundabout_left1_16)), context.getString(R.string.voice_roundabout_left1));

        // Roundabout Left2
        voiceMeanings.put(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.roundabout_left2_16)), context.getString(R.string.voice_roundabout_left2));

        // Roundabout Slight left
        voiceMeanings.put(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.roundabout_slight_left_16)), context.getString(R.string.voice_roundabout_slight_left));

        // Roundabout Sharp Left
        voiceMeanings.put(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.roundabout_sharp_left_16)), context.getString(R.string.voice_roundabout_sharp_left));

        // Roundabout Right 1
        voiceMeanings.put(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.roundabout_right1_16)), context.getString(R.string.voice_roundabout_right1));

        // Roundabout Right 2
        voiceMeanings.put(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.roundabout_right2_16)), context.getString(R.string.voice_roundabout_right2));

        // Roundabout Slight right
        voiceMeanings.put(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.roundabout_slight_right_16)), context.getString(R.string.voice_roundabout_slight_right));

        // Roundabout Sharp Right
        voiceMeanings.put(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.roundabout_sharp_right_16)), context.getString(R.string.voice_roundabout_sharp_right));

        // Roundabout Straight 1
        voiceMeanings.put(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.roundabout_straight1_16)), context.getString(R.string.voice_roundabout_straight1));

        // Roundabout Straight 2
        voiceMeanings.put(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.roundabout_straight2_16)), context.getString(R.string.voice_roundabout_straight2));

        // Roundabout Turn around left
        voiceMeanings.put(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.roundabout_turn_around1_16)), context.getString(R.string.voice_roundabout_turn_around));


        // Roundabout Turn around right
        voiceMeanings.put(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.roundabout_turn_around2_16)), context.getString(R.string.voice_roundabout_turn_around));

        // old icon set
        // Continue
        voiceMeanings.put(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.continue_16_old)), context.getString(R.string.voice_continue));


        // Head towards
        voiceMeanings.put(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.head_towards_16_old)), context.getString(R.string.voice_head_towards));

        // Merge
        voiceMeanings.put(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.merge_16_old)), context.getString(R.string.voice_merge));

        // Normal Left
        voiceMeanings.put(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.normal_left_16_old)), context.getString(R.string.voice_normal_left));

        // Slight Left
        voiceMeanings.put(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.slight_left_16_old)), context.getString(R.string.voice_slight_left));

        // Sharp Left
        voiceMeanings.put(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.sharp_left_16_old)), context.getString(R.string.voice_sharp_left));

        // Exit Left1
        voiceMeanings.put(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.exit_left1_16_old)), context.getString(R.string.voice_exit_left1));

        // Exit Left2
        voiceMeanings.put(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.exit_left2_16_old)), context.getString(R.string.voice_exit_left2));

        // Exit Left3
        voiceMeanings.put(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.exit_left3_16_old)), context.getString(R.string.voice_exit_left3));

        // Normal Right
        voiceMeanings.put(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.normal_right_16_old)), context.getString(R.string.voice_normal_right));

        // Slight Right
        voiceMeanings.put(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.slight_right_16_old)), context.getString(R.string.voice_slight_right));

        // Sharp Right
        voiceMeanings.put(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.sharp_right_16_old)), context.getString(R.string.voice_sharp_right));

        // Exit Right1
        voiceMeanings.put(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.exit_right1_16_old)), context.getString(R.string.voice_exit_right1));

        // Exit Right2
        voiceMeanings.put(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.exit_right2_16_old)), context.getString(R.string.voice_exit_right2));

        // Exit Right3
        voiceMeanings.put(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.exit_right3_16_old)), context.getString(R.string.voice_exit_right3));

        // U-turn Left
        voiceMeanings.put(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.uturn_left_16_old)), context.getString(R.string.voice_uturn_left));

        // U-turn Right
        voiceMeanings.put(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.uturn_right_16_old)), context.getString(R.string.voice_uturn_right));

        // Destination
        voiceMeanings.put(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.destination_16_old)), context.getString(R.string.voice_destination));

        // Destination Left
        voiceMeanings.put(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.destination_left_16_old)), context.getString(R.string.voice_destination_left));

        // Destination Right
        voiceMeanings.put(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.destination_right_16_old)), context.getString(R.string.voice_destination_right));

        // Ferry
        voiceMeanings.put(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.ferry_16_old)), context.getString(R.string.voice_ferry));

        // Roundabout Left1
        voiceMeanings.put(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.roundabout_left1_16_old)), context.getString(R.string.voice_roundabout_left1));

        // Roundabout Left2
        voiceMeanings.put(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.roundabout_left2_16_old)), context.getString(R.string.voice_roundabout_left2));

        // Roundabout Slight left
        voiceMeanings.put(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.roundabout_slight_left_16_old)), context.getString(R.string.voice_roundabout_slight_left));

        // Roundabout Sharp Left
        voiceMeanings.put(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.roundabout_sharp_left_16_old)), context.getString(R.string.voice_roundabout_sharp_left));

        // Roundabout Right 1
        voiceMeanings.put(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.roundabout_right1_16_old)), context.getString(R.string.voice_roundabout_right1));

        // Roundabout Right 2
        voiceMeanings.put(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.roundabout_right2_16_old)), context.getString(R.string.voice_roundabout_right2));

        // Roundabout Slight right
        voiceMeanings.put(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.roundabout_slight_right_16_old)), context.getString(R.string.voice_roundabout_slight_right));

        // Roundabout Sharp Right
        voiceMeanings.put(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.roundabout_sharp_right_16_old)), context.getString(R.string.voice_roundabout_sharp_right));

        // Roundabout Straight 1
        voiceMeanings.put(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.roundabout_straight1_16_old)), context.getString(R.string.voice_roundabout_straight1));

        // Roundabout Straight 2
        voiceMeanings.put(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.roundabout_straight2_16_old)), context.getString(R.string.voice_roundabout_straight2));

        // Roundabout turn around
        voiceMeanings.put(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.roundabout_turn_around_16_old)), context.getString(R.string.voice_roundabout_turn_around));

    }

    // Returns offset plus the index of the first whitespace or dash after offset (offset - 1 if none)
    static public int findSeparator(String s, int offset) {

        // Besides Character.isWhitespace and '-', two further characters given by their codes also
        // end a word. "500 m Turn" with offset 4 returns 5.
        int finalIndex = -1;

        try {
            String remainder = s.substring(offset);
            for (int p = 0; p < remainder.length(); p++) {
                if (Character.isWhitespace(remainder.charAt(p)) || (remainder.charAt(p) == 160) || (remainder.charAt(p) == '-') || (remainder.charAt(p) == 8211)) {
                    finalIndex = p;
                    break;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Adding offset turns the position in the remainder into an index into s.
        return finalIndex + offset;
    }


    // Picks an icon from keywords in the text of text-only notifications
    static public Bitmap buildIconForText(Context context, String title) {
        // Keywords are tested in a fixed order: left, right, continue or straight, U-turn, highway
        // exit. A title containing both the left and the right word therefore gets the left icon.
        // Anything else, or a failure, gives maps3. The result is cropped and resized like
        // notification icons.
        Bitmap bitmap = null;
        try {
            if (title.toLowerCase().contains(context.getResources().getString(R.string.nav_left).toLowerCase())) {
                bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.left3);
            } else if (title.toLowerCase().contains(context.getResources().getString(R.string.nav_right).toLowerCase())) {
                bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.right3);
            } else if (title.toLowerCase().contains(context.getResources().getString(R.string.nav_continue).toLowerCase()) || title.toLowerCase().contains(context.getResources().getString(R.string.nav_straight).toLowerCase())) {
                bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.continue3);
            } else if (title.toLowerCase().contains(context.getResources().getString(R.string.nav_uturn).toLowerCase())) {
                bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.uturn3);
            } else if (title.toLowerCase().contains(context.getResources().getString(R.string.nav_highwayexit).toLowerCase())) {
                bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.exit3);
            } else {
                bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.maps3);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.maps3);
        }
        if (bitmap != null) {
            bitmap = cropToContent(bitmap);
            bitmap = resizeBitmap(bitmap, WatchParameterParser.layoutTextSize, false);
        }

        return bitmap;
    }

    static public String stripSpaces(String str) {
        // Removes only the first and the last whitespace run: "1 h 20 min" becomes "1h 20min", and
        // the runs between them stay.
        return replaceLast(str.replaceFirst("\\s+", ""), "\\s+", "");
    }

    static public boolean isNumeric(String str) {
        // The pattern is an optional sign, an optional integer part and decimal point, then at
        // least one digit. "905" and ".5" match, "12." and "" do not, and null gives false.
        return str != null && str.matches("[-+]?\\d*\\.?\\d+");
    }

    static public String replaceAbbreviations(String input){
        // Splits on single spaces, so doubled spaces survive as empty words. Each word is looked
        // up in lower case with , . ( ) and / removed. On a hit, that stripped form is replaced
        // case-insensitively inside the original word, so "(St.)" with a mapping for "st" keeps
        // its brackets and dot. Words are rejoined with single spaces, and the trailing space is
        // removed.
        String [] wordsToReplace = input.split(" ");

        String finalString = "";
        for(String originalWord:wordsToReplace) {
            String word = originalWord.replace(",", "").replace(".", "").replace("(", "").replace(")", "").replace("/", "").toLowerCase();
            String replacement = replacementWords.get(word);
            if (replacement != null) {
                originalWord = originalWord.replaceAll("(?i)"+word, replacement );
                Log.i("VOICE:", "replaced " + originalWord + " by " + replacement);
            }
            finalString += originalWord + " ";
        }
        if(finalString.length()>=1) finalString = finalString.substring(0,finalString.length()-1);
        return finalString;
    }

    static private String trimDistanceSeparator(String instruction, int posOfMeterSeparator) {

        // Returns the trimmed text from the given index on, with at most one leading dash of the
        // kinds listed below removed. An index of 0 or less keeps the whole text, and an
        // out-of-range index leaves it unchanged.
        String message = instruction;
        try {


            if (posOfMeterSeparator > 0) {
                message = instruction.substring(posOfMeterSeparator);
                message = trimText(message);
            }

            if (message.length() >= 1) {
                if ("-\u2010\u2011\u2012\u2013-\u2013".indexOf(message.charAt(0)) != -1) {
                    // drop a leading dash character
                    message = trimText(message.substring(1));
                }
            }
            Log.i("INFO", "posOfMeterSeparator message String:" + message);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return message;
    }

    static public String trimText(String message) {
        // trim() keeps no-break spaces, so they are removed separately, everywhere in the string
        // and not just at the ends; a no-break space between "500" and "m" yields "500m".
        message = message.trim();
        message = message.replace("\u00A0", "");
        return message;
    }

    static public Bitmap cropToContent(Bitmap original) {

        // Crop away the transparent border
        int[] allpixels = new int[original.getWidth() * original.getHeight()];
        // Finds the bounding box of pixels whose ARGB value is not 0 and returns that region; a
        // fully transparent pixel that still carries colour bits counts as content. A 10 by 10
        // bitmap with content in columns 2 to 7 and rows 3 to 5 yields a 6 by 3 bitmap starting at
        // (2, 3).
        original.getPixels(allpixels, 0, original.getWidth(), 0, 0, original.getWidth(), original.getHeight());

        int minX = 0;
        outter:
        for (int i = 0; i < original.getWidth(); i++) {
            for (int j = 0; j < original.getHeight(); j++) {
                if (allpixels[original.getWidth() * j + i] != 0) {
                    minX = i;
                    break outter;
                }
            }
        }
        int minY = 0;
        outter:
        for (int j = 0; j < original.getHeight(); j++) {
            // Later scans start from the bounds already found, which skips no content because
            // nothing lies left of minX or above minY.
            for (int i = minX; i < original.getWidth(); i++) {
                if (allpixels[original.getWidth() * j + i] != 0) {
                    minY = j;
                    break outter;
                }
            }
        }

        // maxX and maxY start at the full size, so a bitmap with no non-zero pixel keeps its whole
        // area.
        int maxX = original.getWidth();
        outter:
        for (int i = original.getWidth() - 1; i >= minX; i--) {
            for (int j = original.getHeight() - 1; j >= minY; j--) {
                if (allpixels[original.getWidth() * j + i] != 0) {
                    maxX = i;
                    break outter;
                }
            }
        }

        int maxY = original.getHeight();
        outter:
        for (int j = original.getHeight() - 1; j >= minY; j--) {
            for (int i = original.getWidth() - 1; i >= minX; i--) {
                if (allpixels[original.getWidth() * j + i] != 0) {
                    maxY = j;
                    break outter;
                }
            }
        }

        // The Math.min caps cover that all-empty case, where max - min + 1 would exceed the size
        // by one.
        return Bitmap.createBitmap(original, minX, minY, Math.min(maxX - minX + 1, original.getWidth()), Math.min(maxY - minY + 1, original.getHeight()));
    }

    /**
     * Requests speech for a message only when voice output is enabled, VoiceSupport.mode is 1, the
     * message is not textOnly, NavigationMessenger reports maps present, and a consumer or
     * provider session is active. Returns the message unchanged.
     */
    public static NavigationMessage speakInstruction(Context context, NavigationMessage navigationMessage) {
        try {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            if (sharedPref.getBoolean("preferences_checkbox_voiceoutput", false)) {
                if(VoiceSupport.mode == 1 && !navigationMessage.textOnly && NavigationMessenger.mapsPresent && (NavigationMessenger.consumerSessionActive || NavigationMessenger.providerSessionActive)) {
                    boolean checkForStatusResetRequired = false;
                    // A driving instruction counts as new when its full text changes; a
                    // public-transport one counts as new when its part before the first middle dot
                    // changes. Either case resets the per-instruction flags so every window can
                    // speak again.
                    if ((!navigationMessage.publicTransport && !lastVoiceInstruction.equals(navigationMessage.instruction)) || (navigationMessage.publicTransport && !lastVoiceInstruction.equals(navigationMessage.instruction.split("\u00B7")[0]))) {
                        approachSpoken = false;
                        approachQueued = false;
                        finalWarningSpoken = false;
                        farWarningSpoken = false;
                        if (!navigationMessage.publicTransport) {
                            lastVoiceInstruction = navigationMessage.instruction;
                        } else {
                            lastVoiceInstruction = navigationMessage.instruction.split("\u00B7")[0];
                        }

                        checkForStatusResetRequired = true;
                    } else { //if instruction is NOT new
                        checkForStatusResetRequired = false;
                    }
                    // When called from parseNotification, the tracker has already been updated
                    // with this message.
                    double remainingSeconds = remainingTimeTracker.remainingSeconds();
                    Log.i("VOICE:", "secondsRemaining:" + remainingSeconds + " mapsNotification.distanceMeters:" + navigationMessage.distanceMeters + " file status: " + firstVoiceSent + " " + approachSpoken + approachQueued + " " + finalWarningSpoken);
                    // All speech waits until nextVoiceTime has passed; the else branch is taken
                    // both when NLService has no instance and while speech is throttled.
                    if(NLService.getInstance() != null && Calendar.getInstance().getTimeInMillis() > nextVoiceTime) {
                        if (!navigationMessage.publicTransport) {
                            // The announcement checks are independent ifs and can fire in the same
                            // call: a first message with 20 seconds left speaks the opening
                            // approach and then the 17 to 27 second approach. Each one moves
                            // nextVoiceTime to now plus voiceRepeatSeconds, which the outer check
                            // reads only on the next notification.
                            if (!firstVoiceSent) {
                                firstVoiceSent = true;
                                String distance = formatDistance(context, navigationMessage.distanceMeters, navigationMessage.distanceUnit);
                                String spokenText = buildSpokenText(context, navigationMessage, distance,1);
                                NLService.voiceSupport.speak(context,spokenText,true);
                                lastVoiceTime = Calendar.getInstance().getTimeInMillis();
                                nextVoiceTime = lastVoiceTime + (long) (voiceRepeatSeconds * 1000.0);
                            }
                            // The continue-for phrase is spoken at most once per new instruction,
                            // and only on that instruction's first message, when it is at least
                            // 1500 m away.
                            if(checkForStatusResetRequired && navigationMessage.distanceMeters >= 1500 && !farWarningSpoken){
                                farWarningSpoken = true;
                                String distance = formatDistance(context, navigationMessage.distanceMeters, navigationMessage.distanceUnit);
                                String spokenText = buildSpokenText(context,navigationMessage, distance,0);
                                NLService.voiceSupport.speak(context,spokenText,true);
                                lastVoiceTime = Calendar.getInstance().getTimeInMillis();
                                nextVoiceTime = lastVoiceTime + (long) (voiceRepeatSeconds * 1000.0);
                            }
                            // The approach window runs from 17 to under 27 seconds, and
                            // approachQueued limits it to one announcement per instruction.
                            if (!approachQueued && remainingSeconds < 27 && remainingSeconds >= 17) {
                                approachSpoken = true;
                                approachQueued = true;
                                String distance = formatDistance(context, navigationMessage.distanceMeters, navigationMessage.distanceUnit);
                                String spokenText = buildSpokenText(context, navigationMessage, distance,1);
                                NLService.voiceSupport.speak(context,spokenText,true);
                                lastVoiceTime = Calendar.getInstance().getTimeInMillis();
                                nextVoiceTime = lastVoiceTime + (long) (voiceRepeatSeconds * 1000.0);
                            }
                            // The final phrase, mode 2, carries no distance. If an approach was
                            // spoken at 25 seconds, a message 5 seconds later with 6 seconds left
                            // is still throttled. The phrase is spoken only if a later message
                            // still falls in the 3 to 8 second window after the throttle expires.
                            if (!finalWarningSpoken && remainingSeconds <= 8 && remainingSeconds >= 3) { // 8,3
                                finalWarningSpoken = true;
                                String spokenText = buildSpokenText(context, navigationMessage, "",2);
                                NLService.voiceSupport.speak(context,spokenText,true);
                                lastVoiceTime = Calendar.getInstance().getTimeInMillis();
                                nextVoiceTime = lastVoiceTime + (long) (voiceRepeatSeconds * 1000.0);
                            }

                        } else { // public transport approach
                            // Public transport speaks the part before the first middle dot, with
                            // abbreviations expanded, on the first message and whenever that part
                            // changes.
                            if (!firstVoiceSent || checkForStatusResetRequired) {
                                firstVoiceSent = true;
                                farWarningSpoken = true;
                                if (navigationMessage.instruction != null) {
                                    String instruction = navigationMessage.instruction.split("\u00B7")[0];
                                    instruction = NotificationReader.replaceAbbreviations(instruction);
                                    NLService.voiceSupport.speak(context,instruction,true);
                                    lastVoiceTime = Calendar.getInstance().getTimeInMillis();
                                    nextVoiceTime = lastVoiceTime + (long) (voiceRepeatSeconds * 1000.0);
                                }
                            }
                        }
                    }else{
                        Log.i("ERROR:","NLService is NULL!");
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return navigationMessage;
    }



}
