/*
 * Holds package-name strings for four navigation apps as public, mutable static fields, plus a
 * shared static list that starts empty.
 */
package calvovio.app.gears3navigation;

import java.util.ArrayList;
import java.util.List;

public class MapAppPackages {
	public static String googleMapsPackage = "com.google.android.apps.maps";
	public static String hereMapsPackage = "com.here.app.maps";
	public static String sygicPackage = "com.sygic.aura";
	public static String geoveloPackage = "fr.geovelo";
	public static List<String> packageList = new ArrayList<String>();
}
