/*
 * Builds a new insertion-ordered map from a fixed table of street-name abbreviations and their
 * spoken words on every call to loadReplacements, so a caller can change its copy without
 * affecting the table or other callers.
 */
package calvovio.app.gears3navigation;

import java.util.LinkedHashMap;

/**
 * The abbreviations of street names and their spoken words, for NotificationReader.replaceAbbreviations.
 */
public class ReplacementLoader {

    /**
     * Each row is {abbreviation, word}. All keys are lower case and distinct, so no later row
     * overwrites an earlier one in the map.
     */
    private static final String[][] REPLACEMENTS = {
            {"st", "street"}, {"rd", "road"}, {"ave", "avenue"}, {"blvd", "boulevard"}, {"dr", "drive"},
            {"ln", "lane"}, {"ct", "court"}, {"pl", "place"}, {"sq", "square"}, {"hwy", "highway"},
            {"fwy", "freeway"}, {"pkwy", "parkway"}, {"expy", "expressway"}, {"mt", "mount"},
            {"n", "north"}, {"e", "east"}, {"s", "south"}, {"w", "west"},
            {"ne", "northeast"}, {"nw", "northwest"}, {"se", "southeast"}, {"sw", "southwest"}
    };

    public static LinkedHashMap<String, String> loadReplacements() {
        LinkedHashMap<String, String> replacements = new LinkedHashMap<String, String>();
        for (String[] entry : REPLACEMENTS) {
            replacements.put(entry[0], entry[1]);
        }
        return replacements;
    }
}
