/*
 * Turns one navigation step (icon, distance, instruction, ETA, speed) into an HTML page sized for
 * the watch screen, reading the static screen and layout values in WatchParameterParser, so those
 * must be set before the call. buildPageHtml first reads four user preferences and counts how many
 * bottom rows (ETA, speed, clock) will show. From that count and whether the screen is round it
 * derives margins, widths and the height left for the instruction. It then builds each block as
 * its own div string and returns them both joined into one page and one by one in a map. The icon
 * bitmap is rescaled if needed and embedded as base64 PNG.
 */
package calvovio.app.gears3navigation;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;

import java.util.HashMap;

/**
 * Builds the HTML for one navigation page on the watch, sized from the WatchParameterParser fields
 * for the watch screen.
 */
public class NavHtmlBuilder {

    /**
     * Inline PNG image tag, 14 px wide, put in front of the ETA text in the eta row.
     */
    public static String arrowIconHtml = "<img width=\"14\" src=\"data:image/png;base64," +
            "iVBORw0KGgoAAAANSUhEUgAAAA4AAAAUCAYAAAC9BQwsAAAACXBIWXMAAAsTAAALEwEAmpwYAAAHnWlUWHRYTUw6Y29tLmFkb2JlLnhtcAAAAAAAPD94cGFja2V0IGJlZ2luPSLvu78iIGlkPSJXNU0wTXBDZWhpSHpyZVN6TlRjemtjOWQiPz4gPHg6eG1wbWV0YSB4bWxuczp4PSJhZG9iZTpuczptZXRhLyIgeDp4bXB0az0iQWRvYmUgWE1QIENvcmUgNS42LWMxNDIgNzkuMTYwOTI0LCAyMDE3LzA3LzEzLTAxOjA2OjM5ICAgICAgICAiPiA8cmRmOlJERiB4bWxuczpyZGY9Imh0dHA6Ly93d3cudzMub3JnLzE5OTkvMDIvMjItcmRmLXN5bnRheC1ucyMiPiA8cmRmOkRlc2NyaXB0aW9uIHJkZjphYm91dD0iIiB4bWxuczp4bXA9Imh0dHA6Ly9ucy5hZG9iZS5jb20veGFwLzEuMC8iIHhtbG5zOnhtcE1NPSJodHRwOi8vbnMuYWRvYmUuY29tL3hhcC8xLjAvbW0vIiB4bWxuczpzdEV2dD0iaHR0cDovL25zLmFkb2JlLmNvbS94YXAvMS4wL3NUeXBlL1Jlc291cmNlRXZlbnQjIiB4bWxuczpwaG90b3Nob3A9Imh0dHA6Ly9ucy5hZG9iZS5jb20vcGhvdG9zaG9wLzEuMC8iIHhtbG5zOmRjPSJodHRwOi8vcHVybC5vcmcvZGMvZWxlbWVudHMvMS4xLyIgeG1wOkNyZWF0b3JUb29sPSJBZG9iZSBQaG90b3Nob3AgQ0MgKFdpbmRvd3MpIiB4bXA6Q3JlYXRlRGF0ZT0iMjAxOS0wOS0xNlQyMTo1OToyNysxMDowMCIgeG1wOk1ldGFkYXRhRGF0ZT0iMjAxOS0wOS0xNlQyMTo1OToyNysxMDowMCIgeG1wOk1vZGlmeURhdGU9IjIwMTktMDktMTZUMjE6NTk6MjcrMTA6MDAiIHhtcE1NOkluc3RhbmNlSUQ9InhtcC5paWQ6NmI0YTY1NTctOWFhYy1jNTRhLWE4ODktNzUzMDA5NmIyNDQwIiB4bXBNTTpEb2N1bWVudElEPSJhZG9iZTpkb2NpZDpwaG90b3Nob3A6MzQ2MGJmMDAtYjliNy01YzRjLWI5OTktODUxMzZmOTQ1NGMwIiB4bXBNTTpPcmlnaW5hbERvY3VtZW50SUQ9InhtcC5kaWQ6ODAxY2MxMjYtNjVhZS04ZDQ5LWIwZjctMzAwMWNhMWFjOTFkIiBwaG90b3Nob3A6Q29sb3JNb2RlPSIzIiBwaG90b3Nob3A6SUNDUHJvZmlsZT0ic1JHQiBJRUM2MTk2Ni0yLjEiIGRjOmZvcm1hdD0iaW1hZ2UvcG5nIj4gPHhtcE1NOkhpc3Rvcnk+IDxyZGY6U2VxPiA8cmRmOmxpIHN0RXZ0OmFjdGlvbj0iY3JlYXRlZCIgc3RFdnQ6aW5zdGFuY2VJRD0ieG1wLmlpZDo4MDFjYzEyNi02NWFlLThkNDktYjBmNy0zMDAxY2ExYWM5MWQiIHN0RXZ0OndoZW49IjIwMTktMDktMTZUMjE6NTk6MjcrMTA6MDAiIHN0RXZ0OnNvZnR3YXJlQWdlbnQ9IkFkb2JlIFBob3Rvc2hvcCBDQyAoV2luZG93cykiLz4gPHJkZjpsaSBzdEV2dDphY3Rpb249InNhdmVkIiBzdEV2dDppbnN0YW5jZUlEPSJ4bXAuaWlkOjZiNGE2NTU3LTlhYWMtYzU0YS1hODg5LTc1MzAwOTZiMjQ0MCIgc3RFdnQ6d2hlbj0iMjAxOS0wOS0xNlQyMTo1OToyNysxMDowMCIgc3RFdnQ6c29mdHdhcmVBZ2VudD0iQWRvYmUgUGhvdG9zaG9wIENDIChXaW5kb3dzKSIgc3RFdnQ6Y2hhbmdlZD0iLyIvPiA8L3JkZjpTZXE+IDwveG1wTU06SGlzdG9yeT4gPHBob3Rvc2hvcDpEb2N1bWVudEFuY2VzdG9ycz4gPHJkZjpCYWc+IDxyZGY6bGk+YWRvYmU6ZG9jaWQ6cGhvdG9zaG9wOjQ0ZDRjNjM2LWVhMjYtNTU0Ny1iNDVjLTNkZjViZjJlN2Y5ZDwvcmRmOmxpPiA8cmRmOmxpPmFkb2JlOmRvY2lkOnBob3Rvc2hvcDo2ODdiMDljYi01OWU4LWRmNGUtODgwOS1iZTAwMTQxYmU1YmE8L3JkZjpsaT4gPHJkZjpsaT5hZG9iZTpkb2NpZDpwaG90b3Nob3A6ZmNmNWZkMzgtNTYxNi0wOTRlLTg4NTYtOGE1ZDU5NmZjZDFhPC9yZGY6bGk+IDxyZGY6bGk+eG1wLmRpZDo1ZDMzMDVjZi1lMzQ1LTYyNDItYTFlNS05ZjEyMGQ4MGU3ODM8L3JkZjpsaT4gPHJkZjpsaT54bXAuZGlkOmE0YTQ1MTRiLWYxZGMtODA0ZC1hZTYzLWZiMmI0ZDUxZmEyNTwvcmRmOmxpPiA8L3JkZjpCYWc+IDwvcGhvdG9zaG9wOkRvY3VtZW50QW5jZXN0b3JzPiA8L3JkZjpEZXNjcmlwdGlvbj4gPC9yZGY6UkRGPiA8L3g6eG1wbWV0YT4gPD94cGFja2V0IGVuZD0iciI/PnHWwgYAAAENSURBVDjLldO9LoRBFMbxaSyFj45IdhUbkUh0BIVrcAsaelHQuAGlzhXodRsfCTqdRCTK7RaJQmSxEn6a900mk3nXepKnes5/MufMmYAQeQhbaKGDZ1xhG6NxbQxN4Vy1bjCbgiO48LduMRGDGwbXXgyeZq61hlWcJdkdagHjeIyCbyxHvTfQjfIu6iX4lIALETiJtyh/R6MML5PrtDCPJo6T7AHDJbifGUKvOD3VYTycuYqiVD9YSRfgaADwJLc5Tbz2gb6wmAMDdvqAB1W7GlDDdQa6x1g/MBSL/BJBH1hK63JgwHoEbuZqqsCA3bSvFKxjJuPpwo1MVg/FT+9l/Fn0l8s6Ae3i/f7j9i/Wi9/TUzTOHAAAAABJRU5ErkJggg==\" />";

    /**
     * Every text argument except instruction may be null or empty, and that hides its block;
     * instruction is dereferenced before any check, so it must not be null. The returned map holds
     * the whole page under "main" and each fragment under its own key.
     */
    public static HashMap<String, String> buildPageHtml(Context context, Bitmap icon,
            String distance, String instruction, String eta,
            String eta_time, String eta_distance, String speed) {

        HashMap<String, String> hm = new HashMap<String, String>();

        instruction.contains("Route");

        Resources res = context.getResources();

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults: clock shown, speed hidden, debug off, and ETA mode "false", which hides the
        // ETA row; the other ETA modes are "true", "eta_time", "eta_distance", "time_distance" and
        // "eta_time_distance".
        boolean pref_clock = settings.getBoolean("preferences_checkbox_clock", true);
        String pref_eta = settings.getString("preferences_listpref_eta", "false");
        boolean pref_speed = settings.getBoolean("preferences_checkbox_speed", false);
        boolean pref_debug = settings.getBoolean("preferences_checkbox_debug", false);

        // Debug output goes into the instruction text itself, so it is counted by the length
        // trimming and the descender test below.
        if(pref_debug)
            instruction += "::"+WatchParameterParser.watchHeight+"::"+WatchParameterParser.watchWidth+"::"+WatchParameterParser.watchIsCircular+"::"+WatchParameterParser.layoutScale+"::"+NavigationMessenger.sessionReady+"DEBUG";

        String arrival = res.getString(R.string.arrival);

        int instructionWidth = WatchParameterParser.watchWidth;
        boolean instructionWrap = false;

        // numLines counts the bottom rows that will show; every later size and margin depends on
        // it.
        int numLines = 0;
        String etaStr = eta;
        if(!pref_eta.equals("false") && !(eta == null || eta.isEmpty())) {
            numLines++;
        }
        // In "time_distance" mode the ETA string itself is not printed, so with both eta_time and
        // eta_distance null nothing would appear and the row is not counted.
        if(numLines > 0 && (pref_eta.equals("time_distance") && (eta_time == null & eta_distance == null))) {
            numLines--;
        }
        if(pref_speed && !(speed == null || speed.isEmpty())) {
            numLines++;
        }
        if(pref_clock) {
            numLines++;
        }
        // Square screens at least 320 px wide put two or three rows side by side on one line, and
        // "10:15 am" is shortened to "10:15a." to fit.
        if(numLines >= 2 && WatchParameterParser.watchIsCircular == 0 && WatchParameterParser.watchWidth >= 320) {
            if(eta != null)
                etaStr = eta.replace(" am", "a.").replace(" pm", "p.");
            instructionWrap = true;
        }
        // Once the rows share one line they take the height of a single row.
        if(instructionWrap && numLines > 1) {
            numLines = 1;
        }

        int iconTop = 0;
        int instructionSideMargin = 0;
        // Round screens lower the icon by about 3% of the height and narrow the instruction, more
        // so with at most one row. With height and width 360 and one row: iconTop 10, side margin
        // 54, width 252.
        if(WatchParameterParser.watchIsCircular == 1) {
            iconTop = (int) (WatchParameterParser.watchHeight * 0.03055);
            instructionSideMargin = (int) (WatchParameterParser.watchHeight * (numLines <= 1 ? 0.15 : 0.1));
            instructionWidth = (int) (WatchParameterParser.watchWidth * (numLines <= 1 ? 0.7 : 0.8));
        }

        // With three rows and a distance on a round screen, an instruction of 26 or more
        // characters keeps its first 24, passed through NotificationReader.trimText, and gains
        // "...".
        if(WatchParameterParser.watchIsCircular == 1 && numLines == 3 && distance != null && !distance.isEmpty()) {
            if(instruction.length() >= 26) {
                instruction = NotificationReader.trimText(instruction.substring(0, 24)) + "...";
            }
        }

        String encodedImage = "";
        int imageSize = WatchParameterParser.layoutTextSize;

        String wrapMode = WatchParameterParser.layoutWrapStyle;

        // The icon's height is set to imageSize in the img tag as well, so it matches the scaled
        // bitmap.
        if(icon != null) {
            // Only the height is compared; the result is always a square of layoutTextSize.
            if(icon.getHeight() != imageSize)
                icon = Bitmap.createScaledBitmap(icon,  imageSize, imageSize,true);
            encodedImage = NotificationReader.bitmapToBase64(icon, Bitmap.CompressFormat.PNG, 100);
        }

        // Negative bottom margins pull rows closer together; round screens use -1 for the clock
        // and -4 for the other rows when three rows show.
        int bottomMargin = -2;
        int clockMargin = -2;

        if(WatchParameterParser.watchIsCircular != 0) {
            clockMargin = -1;
            if(numLines == 3) {
                bottomMargin = -4;
            }
        }

        String instructionJustify = "center";

        // heightLeft starts at the screen height and loses every other block, leaving the pixel
        // height of the instruction cell. Example: height 360, icon with text size 40 leaves 316;
        // a round screen takes 10 more, giving 306; a distance with margins 50 and 8 leaves 248.
        int heightLeft = WatchParameterParser.watchHeight;
        if(icon != null) {
            heightLeft = heightLeft-WatchParameterParser.layoutTextSize-4;
        }
        // Matches the iconTop offset that round screens add above the icon.
        if(WatchParameterParser.watchIsCircular == 1) {
            heightLeft -= (int) (WatchParameterParser.watchHeight * 0.03055);
        }

        // The distance div is layoutMarginTop high with a layoutMarginBottom margin below it, so
        // both are taken out.
        if(!(distance == null || distance.isEmpty())) {
            heightLeft -= WatchParameterParser.layoutMarginTop+WatchParameterParser.layoutMarginBottom;
        }

        // Text with descending letters gets no extra top margin
        boolean isShortNav = instruction.matches(".*[gjpqy\u0443\u0444\u0446\u0447\u0449\u03b2\u03b3\u03b6\u03b7\u03bc\u03be\u03c1\u03c2\u03c6\u03c7\u03c8\u05da\u05e2\u05b4\u05d1\u05b0\u05e8\u05b4\u05df\u05e7\u05e5\u05e3].*");

        // Each row counts as layoutEtaSize plus bottomMargin, which is negative, so rows overlap
        // slightly. Round screens keep one row even with none shown, and with three rows each row
        // counts one px less, e.g. size 20 and margin -4 give 3 * 15 = 45.
        if(WatchParameterParser.watchIsCircular != 0) {
            if(numLines == 0) {
                heightLeft -= WatchParameterParser.layoutEtaSize + bottomMargin;
            }
            else if(numLines == 3) {
                heightLeft -= numLines * (WatchParameterParser.layoutEtaSize + bottomMargin - 1);
            }
            else {
                heightLeft -= numLines * (WatchParameterParser.layoutEtaSize + bottomMargin);
            }
        }
        else {
            heightLeft -= numLines * (WatchParameterParser.layoutEtaSize + bottomMargin);
        }

        // Despite its name, this value becomes the instruction div's margin-top, so it is taken
        // from heightLeft as well. With height 360 it is 360 / 70 = 5.
        int instructionMarginLeft = 0;
        if(!isShortNav) {
            instructionMarginLeft = WatchParameterParser.watchHeight / 70;
        }

        // On a round screen without an icon this replaces the value above whatever the letters
        // are, e.g. 360 * 0.06 = 21.
        if(icon == null && WatchParameterParser.watchIsCircular == 1) instructionMarginLeft = (int)(WatchParameterParser.watchHeight * 0.06);

        heightLeft = heightLeft-instructionMarginLeft;

        String instructionHeightStr;
        // When the blocks already fill the screen, the cell height becomes this placeholder string
        // instead of a number, and the mismatch is logged.
        if(heightLeft > 0) {
            instructionHeightStr = Integer.toString(heightLeft);
        }
        else {
            Log.i("ERROR HEIGHTNAVTEXT","WatchParameterParser.watchHeight"+WatchParameterParser.watchHeight);
            instructionHeightStr = "###HEIGHTNAVTEXT###";
        }

        String overflowClass = "";
        // Distance strings of seven or more characters get the varHeightDist class.
        if(!(distance == null || distance.isEmpty()) && distance.length() >= 7)  overflowClass = "varHeightDist";

        String widthStyle = "width:100%;";
        String speedFloat = "";
        String etaFloat = "";
        String clockFloat = "";

        // Later checks overwrite earlier ones: with all three rows each takes 33.3%, the clock
        // floats right and speed and ETA float left; any two rows share the line at 50% each.
        // Margins are then reset to -1.
        if(instructionWrap) {
            if(!pref_eta.equals("false") && etaStr != null && !etaStr.isEmpty() && pref_clock) {
                widthStyle = "width:50%;";
                clockFloat = "float:right;";
                etaFloat = "float:left;";
            }
            if(pref_speed && !(speed == null || speed.isEmpty()) && !pref_eta.equals("false") && etaStr != null && !etaStr.isEmpty()) {
                widthStyle = "width:50%;";
                etaFloat = "float:right;";
                speedFloat = "float:left;";
            }
            if(pref_speed && !(speed == null || speed.isEmpty()) && pref_clock) {
                widthStyle = "width:50%;";
                clockFloat = "float:right;";
                speedFloat = "float:left;";
            }
            if(pref_speed && !(speed == null || speed.isEmpty()) && !pref_eta.equals("false") && etaStr != null && !etaStr.isEmpty() && pref_clock) {
                widthStyle = "width:33.3%;";
                clockFloat = "float:right;";
                speedFloat = "float:left;";
                etaFloat = "float:left;";
            }
            bottomMargin = -1;
            clockMargin = -1;
        }

        // Same opening div as the start of fullHtml, returned on its own under "pre".
        String pageStart = "<div class=\"ui-page ui-page-active\" id=\"main\" style=\"width:" + WatchParameterParser.watchWidth + "px;text-align:center;overflow:hidden;height:"+WatchParameterParser.watchHeight+"px;\">";

        String iconDiv;
        if(icon != null) {
            iconDiv = "<div id=\"icon\" style=\"text-align:center;margin-top:"+iconTop+"px;\">";
            iconDiv += "<img id=\"navIcon\" src=\"data:image/png;base64,"+encodedImage+"\" height=\""+imageSize+"\" />";
            iconDiv += "</div>";
        }
        else {
            iconDiv = "<div id=\"icon\" style=\"visibility:hidden;height:0px;\"></div>";
        }

        String distanceDiv;
        if(!(distance == null || distance.isEmpty()))
            distanceDiv = "<div id=\"distance\" class=\""+overflowClass+"\" style=\"width:" + WatchParameterParser.watchWidth + "px;height:" + WatchParameterParser.layoutMarginTop + "px;font-size:" + WatchParameterParser.layoutDistanceSize + "px;text-align:center;margin-top:-1px;margin-bottom:" + WatchParameterParser.layoutMarginBottom + "px;\"><b><span>" + Html.escapeHtml(distance) + "</span></b></div>";
        else
            distanceDiv = "<div id=\"distance\" class=\"variableheight\" style=\"visibility:hidden;height:0px;\"></div>";

        // The cell height comes from heightLeft and the CSS wrapping rules from layoutWrapStyle;
        // the instruction text is HTML-escaped.
        String instructionDiv = "<div id=\"instruction\" style=\"margin-left:"+instructionSideMargin+"px;text-align:" + instructionJustify + ";justify-content:center;margin-top:"+instructionMarginLeft+"px;\">" +
                "<table style=\"width:" + instructionWidth + "px;border-spacing:0;border-collapse:collapse;table-layout:fixed;\">" +
                "<tr><td class=\"variableheight\" style=\"padding:0;margin:0;vertical-align:middle;height:" + instructionHeightStr + "px;"+WatchParameterParser.layoutWrapStyle+"\"><span>" + Html.escapeHtml(instruction) + "</span></td></tr>" +
                "</table>" +
                "</div>";

        String speedDiv;
        // The speed unit is read from NLService.gpsListener when speed is shown.
        if(pref_speed && !(speed == null || speed.isEmpty()))
            speedDiv = "<div id=\"speed\" style=\"" + speedFloat + "font-size:" + WatchParameterParser.layoutLabelSize + "px;text-align:center;left:0;" + widthStyle + "margin-bottom:" + bottomMargin + "px;overflow:hidden;white-space:nowrap;\">" + Html.escapeHtml(speed) + " <span style=\"font-size:" + WatchParameterParser.layoutPadding + "px;\">" + NLService.gpsListener.speedUnit + "</span></div>";
        else
            speedDiv = "<div id=\"speed\" style=\"visibility:hidden;height:0px;\"></div>";

        // Default hidden ETA div, kept when the mode is "false", when etaStr is empty, or when no
        // branch below produces text.
        String etaDiv = "<div id=\"eta\" style=\"visibility:hidden;height:0px;\"></div>";

        // etaStr must be non-empty in every mode, even "time_distance", which shows only the time
        // and distance.
        if(!pref_eta.equals("false") && etaStr != null && !etaStr.isEmpty()) {
            String etaText = "";

            if(pref_eta.equals("true")) {
                etaText = Html.escapeHtml(etaStr);
            } else if(pref_eta.equals("eta_time")) {
                if(eta_time != null) {
                    etaText = Html.escapeHtml(etaStr) + " · " + Html.escapeHtml(eta_time);
                } else {
                    etaText = Html.escapeHtml(etaStr);
                }
            } else if(pref_eta.equals("eta_distance")) {
                if(eta_distance != null) {
                    etaText = Html.escapeHtml(etaStr) + " · " + Html.escapeHtml(eta_distance);
                } else {
                    etaText = Html.escapeHtml(etaStr);
                }
            } else if(pref_eta.equals("time_distance")) {
                // Shows whichever of time and distance are non-null, joined by " · " when both
                // are.
                if(eta_time != null & eta_distance != null) {
                    etaText = Html.escapeHtml(eta_time) + " · " + Html.escapeHtml(eta_distance);
                }
                else if(eta_time != null) {
                    etaText = Html.escapeHtml(eta_time);
                }
                else if(eta_distance != null) {
                    etaText = Html.escapeHtml(eta_distance);
                }
            } else if(pref_eta.equals("eta_time_distance")) {
                // This mode builds its div directly: spaces are stripped from time and distance,
                // there is no arrow icon and letter spacing is tighter. etaText stays empty, so
                // the check below leaves this div in place.
                etaDiv = "<div id=\"eta\" style=\"" + etaFloat + "font-size:" + WatchParameterParser.layoutLabelSize + "px;text-align:center;left:0;" + widthStyle + "margin-bottom:" + bottomMargin + "px;overflow:hidden;white-space:nowrap;letter-spacing:-0.03em;\">" +
                        Html.escapeHtml(etaStr) + (eta_time != null ? "·" + Html.escapeHtml(eta_time.replace(" ", "")) : "") +
                        (eta_distance != null ? "·" + Html.escapeHtml(eta_distance.replace(" ", "")) : "") + "</div>";
            }

            // Text of one character or less keeps the hidden div.
            if(!pref_eta.equals("false") && etaText.length() > 1)
                etaDiv = "<div id=\"eta\" style=\"" + etaFloat + "font-size:" + WatchParameterParser.layoutLabelSize + "px;text-align:center;left:0;" + widthStyle + "margin-bottom:" + bottomMargin + "px;overflow:hidden;white-space:nowrap;\">" + arrowIconHtml + "  " + etaText + "</div>";
        }

        String clockDiv;
        // The clock shows the literal text HH:XX.
        if(pref_clock)
            clockDiv = "<div id=\"clock\" style=\"" + clockFloat + "font-size:" + WatchParameterParser.layoutLabelSize + "px;text-align:center;left:0;" + widthStyle + "margin-bottom:" + clockMargin + "px;overflow:hidden;white-space:nowrap;\">HH:XX</div>";
        else
            clockDiv = "<div id=\"clock\" style=\"visibility:hidden;height:0px;\"></div>";

        // Icon, distance and instruction stack from the top; speed, ETA and clock sit in a
        // container pinned to the bottom of the page.
        String fullHtml = "<div class=\"ui-page ui-page-active\" id=\"main\" style=\"width:" + WatchParameterParser.watchWidth + "px;text-align:center;overflow:hidden;height:" + WatchParameterParser.watchHeight + "px;\">";

        fullHtml += iconDiv;
        fullHtml += distanceDiv;
        fullHtml += instructionDiv;

        fullHtml += "<div id=\"btm\" style=\"position:absolute;bottom:0;text-align:center;left:0;width:100%;margin:0;padding:0;overflow:hidden;\">";
        fullHtml += speedDiv;
        fullHtml += etaDiv;
        fullHtml += clockDiv;
        fullHtml += "</div>";
        fullHtml += "</div>";

        // Joining pre, icon, distance, instruction, mid, speed, eta, clock and post in that order
        // gives exactly the "main" string; "battery" is always empty.
        hm.put("main", fullHtml);
        hm.put("pre", pageStart);
        hm.put("battery", "");
        hm.put("icon", iconDiv);
        hm.put("distance", distanceDiv);
        hm.put("instruction", instructionDiv);
        hm.put("mid", "<div id=\"btm\" style=\"position:absolute;bottom:0;text-align:center;left:0;width:100%;margin:0;padding:0;overflow:hidden;\">");
        hm.put("speed", speedDiv);
        hm.put("eta", etaDiv);
        hm.put("clock", clockDiv);
        hm.put("post", "</div>"+"</div>");

        return hm;
    }

}
