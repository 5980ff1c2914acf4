/*
 * Settings screen built from R.xml.pref_general with the older PreferenceActivity API.
 * onPostCreate stores the instance in activeInstance and adjusts entries from static state in
 * VoiceSupport, WatchParameterParser and AdministrationActivity. It then registers a listener on
 * the default shared preferences. Unless WatchParameterParser.suppressSync is set, that listener
 * pushes the full settings map over whichever session is active. It also reacts to particular
 * keys: it requests location permission, shows info dialogs and keeps the ETA and clock options
 * consistent. The permission answer arrives in onRequestPermissionsResult, which attaches the GPS
 * listener and stores the speed flag.
 */
package calvovio.app.gears3navigation;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
* A {@link PreferenceActivity} that presents the application settings as a
* single list.
*/
@SuppressLint("NewApi")
@SuppressWarnings("deprecation")
public class SettingsActivity extends PreferenceActivity {
	/**
	 * Determines whether to always show the simplified settings UI, where
	 * settings are presented in a single list.
	 */
	private static final boolean ALWAYS_SIMPLE_PREFS = true;

	/**
	 * Registered in onPostCreate on the default shared preferences and unregistered in onDestroy,
	 * so it runs for every key change while this screen exists. That includes writes this activity
	 * makes itself: setChecked and setValue below, and the commits in onRequestPermissionsResult.
	 */
	SharedPreferences.OnSharedPreferenceChangeListener preferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
	    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {

			Log.i("Settings :","Settings key changed: " + key);

	    	// suppressSync is cleared on every call, so it skips the send for exactly one change
	    	// event.
	    	if (WatchParameterParser.suppressSync == false)
			{
				// The whole settings map is sent, not just the changed key.
				HashMap<String,String> map = WatchParameterParser.buildSettingsMap(getBaseContext());

				// If both session flags are set, only the consumer session receives the map.
				if (NavigationMessenger.consumerSessionActive)
				{
					ConsumerServiceNew consumerServiceNew = ConsumerServiceNew.getInstance();
					if (consumerServiceNew != null)
						consumerServiceNew.sendMessage(map, null);
					else
						Log.i("consumerService :", "NULL IN MESSAGE SEND");
				}
				else if (NavigationMessenger.providerSessionActive)
				{
					ProviderServiceNew providerServiceNew = ProviderServiceNew.getInstance();
					if (providerServiceNew != null)
						providerServiceNew.sendControlMessage(map, null);
					else
						Log.i("providerService :", "NULL IN MESSAGE SEND");
				}
			}
			else
			{
				// Although every stored entry is visited, only the checkbox whose key equals the
				// changed key is updated. This brings the screen in line with a value written
				// without a send.
				for(Map.Entry<String, ?> entry : prefs.getAll().entrySet()){
					Preference pref = findPreference(entry.getKey());

					if (pref != null && pref.getKey().equals(key) && pref instanceof CheckBoxPreference)
					{
						// The stored value is read with a default of true.
						boolean value = prefs.getBoolean(key, true);
						((CheckBoxPreference)pref).setChecked(value);
					}
				}
			}
			WatchParameterParser.suppressSync = false;

	    	if (key.equals("preferences_checkbox_speed"))
	    	{
				boolean speedEnabled = prefs.getBoolean("preferences_checkbox_speed", false);
				if (speedEnabled)
				{
					// Permission is requested only when the option is turned on and fine location
					// is not yet granted. The answer arrives in onRequestPermissionsResult under
					// request code 8.
					if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
					{
						// activeInstance is the activity stored in onPostCreate.
						ActivityCompat.requestPermissions(activeInstance, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 8);
					}
				}
			}

	    	if (key.equals("preferences_checkbox_herewego"))
	    	{
				boolean hereWeGoEnabled = prefs.getBoolean("preferences_checkbox_herewego", false);

				// The informational dialog appears only when the option is switched on. Its OK
				// button simply dismisses it, and the stored value is left unchanged.
				if (hereWeGoEnabled)
				{
					try
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
						builder.setTitle("HERE WeGo");
						LayoutInflater inflater = LayoutInflater.from(SettingsActivity.this);
						final View view = inflater.inflate(R.layout.herewego, null);

						// Set up the buttons
						builder.setView(view).setCancelable(false)
								.setPositiveButton("OK", new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface dialog, int which) {
									return;
								}});
						builder.create().show();
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			if (key.equals("preferences_listpref_rotateByRing"))
			{
				String rotate = prefs.getString("preferences_listpref_rotate", "0");
				boolean rotateByRing = prefs.getBoolean("preferences_listpref_rotateByRing", false);
				if (rotateByRing)
				{
					try
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
						builder.setTitle(getApplicationContext().getString(R.string.pref_rotate_title));
						LayoutInflater inflater = LayoutInflater.from(SettingsActivity.this);
						final View view = inflater.inflate(R.layout.rotate, null);

						// Set up the buttons
						builder.setView(view).setCancelable(false)
								.setPositiveButton("OK", new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface dialog, int which) {
									return;
								}});
						builder.create().show();
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			if (key.equals("preferences_listpref_eta"))
			{
				String etaSetting = prefs.getString("preferences_listpref_eta","false");
				CheckBoxPreference clockPref = (CheckBoxPreference) findPreference("preferences_checkbox_clock");
				// Any ETA value other than "true" or "false" forces the clock checkbox on. Writing
				// it re-enters this listener with the clock key, and with the clock now true
				// nothing more happens.
				if ((etaSetting.equals("true") || etaSetting.equals("false")) == false)
				{
					clockPref.setChecked(true);
				}
			}

			if (key.equals("preferences_checkbox_clock"))
			{
				Boolean clockSetting = prefs.getBoolean("preferences_checkbox_clock",true);
				String etaSetting = prefs.getString("preferences_listpref_eta","false");

				// This is the other side of the same rule. Turning the clock off while ETA holds
				// another value resets ETA to "true", so the clock can only be off with ETA at
				// "true" or "false".
				if (clockSetting == false)
				{
					if ((etaSetting.equals("true") || etaSetting.equals("false")) == false)
					{
						ListPreference etaPref = (ListPreference) findPreference("preferences_listpref_eta");
						// setValue stores "true" and re-enters the listener with the ETA key.
						// "true" passes the check above, so the cycle stops there.
						etaPref.setValue("true");
					}
				}
			}

			if (key.equals("preferences_checkbox_force_foreground"))
			{
				boolean forceForeground = prefs.getBoolean("preferences_checkbox_force_foreground", false);
				if (forceForeground)
				{
					try
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
						builder.setTitle(getBaseContext().getResources().getString(R.string.pref_force_foreground_title));
						LayoutInflater inflater = LayoutInflater.from(SettingsActivity.this);
						final View view = inflater.inflate(R.layout.force_foreground, null);

						// Set up the buttons
						builder.setView(view).setCancelable(false)
								.setPositiveButton("OK", new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface dialog, int which) {
									return;
								}});
						builder.create().show();
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
	    }
	};

	@SuppressWarnings("deprecation")
	private void setupSimplePreferencesScreen() {
		// isSimplePreferences always returns true, so setup always continues.
		if (!isSimplePreferences(this)) {
			return;
		}

		// In the simplified UI, fragments are not used at all and we instead
		// use the older PreferenceActivity APIs.

		// Add 'general' preferences.
		addPreferencesFromResource(R.xml.pref_general);

		Log.i("PREFS :", "setupSimplePreferencesScreen");

		CheckBoxPreference voiceOutPut = (CheckBoxPreference) findPreference("preferences_checkbox_voiceoutput");

		// A languageState of 0 runs initialize before the check below. A state of -1 disables
		// voice output whatever the watch reports.
		if (VoiceSupport.languageState == 0)
			new VoiceSupport().initialize(getBaseContext());

		if (VoiceSupport.languageState == -1)
		{
			voiceOutPut.setEnabled(false);
			voiceOutPut.setSummary(getApplicationContext().getString(R.string.language_not_supported));
		}
		else
		{
			if (WatchParameterParser.voiceOutputSupported == true)
			{
				voiceOutPut.setEnabled(true);
				voiceOutPut.setSummary(getApplicationContext().getString(R.string.pref_voice_subtitle));
			}
			else
			{
				voiceOutPut.setEnabled(false);
				voiceOutPut.setSummary(getApplicationContext().getString(R.string.watch_has_no_speaker));
			}
		}

		Log.i("PREFS :", "languageSupported" + VoiceSupport.languageState + " watchHasSpeaker" + WatchParameterParser.voiceOutputSupported  + " watchModel" + WatchParameterParser.watchModelName);

		try
		{
			// With pendingFlag false, the translation entry is removed. Otherwise clicking it
			// opens a mail chooser prefilled with the device's country and language.
			if (AdministrationActivity.pendingFlag == false)
			{
				Log.i("RemoteConfig/PREFS :", "showHelpWithTranslationButton" + AdministrationActivity.pendingFlag);
				Preference translationPref = findPreference("preferences_listpref_helpwithtranslation");
				getPreferenceScreen().removePreference(translationPref);
			}
			else
			{
				PreferenceScreen translationPref = (PreferenceScreen) findPreference("preferences_listpref_helpwithtranslation");
				translationPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						String selectedLocale = Locale.getDefault().toString();
						Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
						emailIntent.setType("text/plain");
						emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
								new String[] { "info@studio.example" });
						emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "App Translation for Navigation Pro");

						String message = "Hi Sam!\n\n" +
								"I live in " + Locale.getDefault().getDisplayCountry().toUpperCase() + " and I'd love to improve the translation to " +
								Locale.getDefault().getDisplayLanguage().toUpperCase() + ".\n\n" +
								"Once I've corrected the translation you shared with me in a Google Sheet I can get the price of this app refunded.\n\n" +
								"Kind Regards";

						emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
						startActivity(Intent.createChooser(emailIntent, "Send mail..."));

						// Returning false leaves the click to the preference's default handling as
						// well.
						return false;
					}
				});
			}
		}
		catch (Exception e) {
			Log.i("error", e.toString());
		}

		PreferenceScreen batteryWhitelist = (PreferenceScreen)findPreference("preferences_checkbox_dozewhitelist");
		try
		{
			// The battery whitelist entry exists only on API 23 and above. On older versions it is
			// removed from the screen.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			{
				String packageName = getApplicationContext().getPackageName();
				PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);

				if (pm.isIgnoringBatteryOptimizations(packageName))
				{
					Log.i("Whitelist", "isIgnoringBatteryOptimizations");
					batteryWhitelist.setEnabled(false);
					batteryWhitelist.setSummary(getApplicationContext().getString(R.string.pref_dozewhitelist_done));
				}
				else
				{
					// The click re-checks the exemption at click time. A user who has already
					// granted it then sees the entry disabled instead of being sent to the system
					// page again.
					batteryWhitelist.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							String packageName = getApplicationContext().getPackageName();
							PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);

							if (pm.isIgnoringBatteryOptimizations(packageName))
							{
								Log.i("Whitelist", "isIgnoringBatteryOptimizations");
								batteryWhitelist.setEnabled(false);
								batteryWhitelist.setSummary(getApplicationContext().getString(R.string.pref_dozewhitelist_done));
							}
							else
							{
								Log.i("Whitelist", "REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");
								Intent intent = new Intent();
								intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
								intent.setData(Uri.parse("package:" + getPackageName()));
								startActivity(intent);
							}
							return false;
						}
					});
				}
			}
			else
			{
				Log.i("Whitelist", "Build.VERSION.SDK_INT < Build.VERSION_CODES.M");
				getPreferenceScreen().removePreference(batteryWhitelist);
			}
		}
		catch (Exception e) {
			// This toast appears for any exception in this block, not only when the page fails to
			// open.
			Toast.makeText(this, "Could not open battery savings page", Toast.LENGTH_LONG).show();
			Log.i("error", e.toString());
		}

		// When watchIsCircular is 0, the rotate-by-ring option is taken off the screen.
		if (WatchParameterParser.watchIsCircular == 0 )
		{
			try
			{
				Log.i("pref :", "remove rotate option");
				Preference rotatePref = findPreference("preferences_listpref_rotateByRing");
				getPreferenceScreen().removePreference(rotatePref);
			}
			catch (Exception e) {
				Toast.makeText(this, "Could not open battery savings page", Toast.LENGTH_LONG).show();
				Log.i("error", e.toString());
			}
		}
		else
		{
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			boolean hasBezel = sharedPrefs.getBoolean("device_watchHasBezel", true);
		}
	}

	/**
	 * Determines whether the simplified settings UI should be shown.
	 */
	private static boolean isSimplePreferences(Context context) {
		// With the flag fixed at true, onBuildHeaders never loads the header list.
		return ALWAYS_SIMPLE_PREFS;
	}

	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onBuildHeaders(List<Header> target) {
		if (!isSimplePreferences(this)) {
			loadHeadersFromResource(R.xml.pref_headers, target);
		}
	}

	/**
	 * This static field is set in onPostCreate and used by the listener as the activity for
	 * permission requests.
	 */
	public static SettingsActivity activeInstance = null;

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		activeInstance = this;
		setupSimplePreferencesScreen();

		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// The listener is registered after setup, so findPreference inside it sees the inflated
		// entries.
		sharedPrefs.registerOnSharedPreferenceChangeListener(preferenceChangeListener);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters here to match the registration in onPostCreate, so the listener stops once
		// the screen is destroyed.
		PreferenceManager.getDefaultSharedPreferences(getBaseContext()).unregisterOnSharedPreferenceChangeListener(preferenceChangeListener);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// 8 is the request code used by the listener when the speed option is enabled.
		if (requestCode == 8) {
			// Received permission result for location permission.
			try
			{
				// Check if the only required permission has been granted
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Log.i("GpsSpeed", "permission is  granted");
					// GPS updates start only when maps are present and, on API 23 and above,
					// coarse location is also granted. Below API 23, granted stays false and
					// nothing is attached.
					if (NavigationMessenger.mapsPresent) {
						boolean granted = false;

						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
								&& ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
							granted = true;
						} else {
							Log.i("GpsSpeed", "permission is NOT granted1");
						}

						if (granted) {
							Log.i("GpsSpeed", "permission is granted in SettingsActivity - attaching listener");
							// The location manager is created on first use and then reused.
							if (NLService.gpsListener.locationManager == null) {
								NLService.gpsListener.locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
							}
							// Requests GPS fixes at most every 1000 ms or every 1 m of movement.
							NLService.gpsListener.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1, NLService.gpsListener);
						}
					}

					Log.i("GpsSpeed", "permission is granted2");
					final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					SharedPreferences.Editor editor2 = preferences.edit();
					// If this commit changes the stored value, the listener runs again for the
					// speed key. With the permission granted, it makes no new request.
					editor2.putBoolean("preferences_checkbox_speed", true);
					editor2.commit();
					CheckBoxPreference speedCheckbox = (CheckBoxPreference) findPreference("preferences_checkbox_speed");
					speedCheckbox.setChecked(true);
				}
				else {
					Log.i("GpsSpeed", "permission is NOT granted2");
					final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					SharedPreferences.Editor editor2 = preferences.edit();
					// On denial the speed option is stored as false and unchecked, so it cannot
					// stay on without location permission.
					editor2.putBoolean("preferences_checkbox_speed", false);
					editor2.commit();
					CheckBoxPreference speedCheckbox = (CheckBoxPreference) findPreference("preferences_checkbox_speed");
					speedCheckbox.setChecked(false);
				}
			}
			catch (Exception e){
				e.printStackTrace();
			}
		}
	}
}
