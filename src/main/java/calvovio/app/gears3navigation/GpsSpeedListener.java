/*
 * Turns location updates into a short speed string with a unit. Each fix stores the reported speed
 * in metres per second and the time it arrived, then calls updateSpeedDisplay. That method
 * converts the speed to km/h or mph, depending on a shared-preference flag that it seeds from the
 * device's country the first time, and formats the result. It can also be called between fixes,
 * and then a speed older than 2.6 seconds is shown as zero. The context field must be set before
 * any update runs, since the preference and resource lookups use it.
 */
package calvovio.app.gears3navigation;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Calendar;

public class GpsSpeedListener implements LocationListener{

    public String speedText="0";
    /**
     * Speed in m/s from the last fix; a display update zeroes it once the fix is older than 2.6 s.
     */
    public double speedMetersPerSecond=0.0;
    public LocationManager locationManager;
    public Context context;

    public String speedUnit = "km/h";
    public double fallbackSpeed=3.0;

    /**
     * Set at construction, so an update before the first fix counts from object creation.
     */
    public long lastFixTime = Calendar.getInstance().getTimeInMillis();

    public void updateSpeedDisplay()
    {
        // Milliseconds divided by 1000.0 give fractional seconds; e.g. a fix 3000 ms ago gives
        // 3.0, which is past the limit and zeroes the speed.
        float secondsSinceLastFix = (float) ((Calendar.getInstance().getTimeInMillis() - lastFixTime) / 1000.0);
        if (secondsSinceLastFix > 2.6) // idle beyond 2.6 seconds
        {
            speedMetersPerSecond = 0.0;
        }

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        if (!sharedPref.contains("preferences_checkbox_units"))
        {
            String locale = context.getResources().getConfiguration().locale.getCountry();

            // Only these country codes default to miles; any other or missing country defaults to
            // kilometres, and once the key exists a later user choice is kept.
            boolean imperial = locale != null && (locale.equals("US") || locale.equals("UK") || locale.equals("GB") || locale.equals("LR") || locale.equals("MM"));

            SharedPreferences.Editor prefeditor = sharedPref.edit();
            prefeditor.putBoolean("preferences_checkbox_units", imperial);
            prefeditor.apply();
        }

        double displaySpeed = 0;
        if (!sharedPref.getBoolean("preferences_checkbox_units", false)) //km
        {
            // Metres per second times 3.6, e.g. 10 m/s gives 36.0 km/h.
            displaySpeed = speedMetersPerSecond * 3600.0 / 1000.0;
           speedUnit = context.getString(R.string.kmh);
        }
        else
        {
            // 10 m/s gives 22.369 mph, shown as "22".
            displaySpeed = speedMetersPerSecond * 2.2369;
            speedUnit = context.getString(R.string.mph);
        }
        speedUnit = speedUnit.replace(" ", "");

        // Values above 10 lose their decimals, others keep one: 36.0 shows "36", 7.2 shows "7.2",
        // exactly 10 shows "10.0"; the default locale may make the decimal mark a comma.
        if (displaySpeed > 10)
            speedText = String.format("%.0f", displaySpeed);
        else
            speedText = String.format("%.1f", displaySpeed);

        Log.i("GpsSpeed","onLocationChanged "+speedText);
    }


    @Override
    public void onLocationChanged(Location location)
    {
        // Location.getSpeed gives 0 for a fix without speed, so such a fix shows 0.
        speedMetersPerSecond = location.getSpeed();

        // The time is taken before the update so the new speed is not treated as stale.
        lastFixTime = Calendar.getInstance().getTimeInMillis();

        updateSpeedDisplay();

        Log.i("GpsSpeed","onLocationChanged "+speedText);

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}

    @Override
    public void onProviderEnabled(String provider) {}

    @Override
    public void onProviderDisabled(String provider) {}

}
