/*
 * Runs the phone-side setup and help screen. On start and resume it checks notification-listener
 * access and builds an HTML instruction text. Its custom link markers are caught by the inner
 * LinkMovementHandler and turned into store, settings, dialog or support-email actions. Static
 * flags and dialog fields are shared with other classes: they show whether the screen is resumed,
 * hold the current dialogs, and mark a pending companion-update dialog or rating prompt, which
 * refreshInstructions acts on. maybeShowAppRater relaunches this activity for the rating dialog,
 * and waitForNotificationAccess polls until access is granted, then retries starting the watch
 * app.
 */
package calvovio.app.gears3navigation;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Html;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.samsung.android.sdk.accessory.SAAgentV2;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Locale;
import java.util.Random;

import rating.dialog.core.RateDialog;

/**
 * Activity that also exposes static helpers and static state, so other classes can query and drive
 * it without holding a reference to a live instance.
 */
public class AdministrationActivity extends AppCompatActivity {

    /**
     * True between onResume and onPause, and also set by maybeShowAppRater before it launches the
     * screen; refreshInstructions only shows the manufacturer dialogs and the rating dialog while
     * it is true.
     */
    public static boolean resumed = false;

    public static boolean pendingFlag = false;

    /**
     * Raised from outside this class; refreshInstructions shows the update dialog when it is set,
     * and showUpdateCompanionDialog lowers it again so the dialog appears once per request.
     */
    public static boolean updateCompanionPending = false;

    /**
     * Assigned in onCreate and shared statically; logAppRaterEvent and maybeShowAppRater call it
     * inside try blocks, so a call made before any onCreate only prints a stack trace.
     */
    public static FirebaseAnalytics analytics;

    /**
     * Each field keeps the most recently created dialog of its kind, so the layout button handlers
     * further down can dismiss it; showAlert writes this one.
     */
    public static android.app.AlertDialog alertDialogAccess;
    public static android.app.AlertDialog alertDialogUpdateCompanion;
    public static android.app.AlertDialog alertDialogInstall;
    /**
     * Written both by the once-only manufacturer dialogs in refreshInstructions and by the
     * manufacturer help links in LinkMovementHandler.
     */
    public static android.app.AlertDialog alertDialogSpecialPhone;

    /**
     * Replaced on every onResume, so it refers to the most recently resumed instance of this
     * activity.
     */
    public static AdministrationActivity instance;


    /**
     * Raised by refreshInstructions when no maps notification has been seen more than 90 seconds
     * after startTime; this class never lowers it.
     */
    public static boolean mapsPromptNeeded = false;

    private static String[] PERMISSIONS_STORAGE = {
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE"
    };

    /**
     * Milliseconds at class load, reset by waitForNotificationAccess once access is granted; both
     * the 90-second check in refreshInstructions and the 120-second retry window in
     * restartWatchAgentIfNeeded measure from it.
     */
    public static long startTime = Calendar.getInstance().getTimeInMillis();       // NEEDED TO DETERMINE HOW LONG THE APP IS WAITING TO BE STARTED

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_administration);

        Intent intent = getIntent();
        // Both extras may be null; they are only written to the log.
        String id = intent.getStringExtra("id");
        String name = intent.getStringExtra("name");
        Log.i("onCreate Admin:",id+":"+name);

        //register for shared pref change events
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // The listener is an instance field, which keeps it strongly referenced while registered
        // (SharedPreferences holds listeners weakly); onDestroy unregisters the same object.
        sharedPref.registerOnSharedPreferenceChangeListener(preferenceListener);

        analytics = FirebaseAnalytics.getInstance(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        super.onCreateOptionsMenu(menu);
        // The inflated menu holds the action_settings item handled in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.administration, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();

        // A failure to open the settings screen is swallowed, and the call still falls through to
        // the superclass for its return value.
        if (id == R.id.action_settings) {
            try {
                startActivity(new Intent(this, SettingsActivity.class));
            }
            catch(Exception e){

            }

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // resumed is set before refreshInstructions runs, because its dialog and rating checks
        // read this flag.
        resumed = true;
        instance = this;
        // Runs on every resume, so the text, the access check and the once-per-flag dialogs are
        // re-evaluated each time the user comes back, e.g. from the notification settings.
        refreshInstructions();  // to check for notification access
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing the flag stops refreshInstructions, when called from elsewhere, from opening
        // dialogs over a screen that is not in the foreground.
        resumed = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i("finishing"," ");
        PreferenceManager.getDefaultSharedPreferences(getBaseContext()).unregisterOnSharedPreferenceChangeListener(preferenceListener);

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Timestamp of the latest start of this screen, stored in NavigationMessenger for use
        // outside this class.
        NavigationMessenger.lastAdminStart = Calendar.getInstance().getTimeInMillis();

        // check notification access
        boolean isNotificationEnabled = false;
        // The secure setting is a colon-separated list of enabled listener component names; it can
        // be null when no listener is enabled, in which case contains throws.
        String notifications = Settings.Secure.getString(getContentResolver(), "enabled_notification_listeners");
        try{
            isNotificationEnabled = notifications.contains("calvovio.app.gears3navigation");
        }
        catch (Exception e){
            Log.i("onCreate isNotificationEnabled:",""+false);
            // In the null case the alert is shown from the catch block, and the flag is set to
            // true so the check below does not open a second alert.
            isNotificationEnabled = true;
            showAlert("Please allow access","This app needs notification access.\nPlease go to:\nSettings > Security > Notification Access\nand enable Gear Navigation.\nThen restart the app.", false,true);
        }
        Log.i("onCreate isNotificationEnabled:",""+isNotificationEnabled);
        // Both calls pass giveAccessAlert as true, so showAlert ignores the title and message
        // strings and inflates the notificationaccess layout instead.
        if(!isNotificationEnabled){
            Log.i("onCreate isNotificationEnabled:",""+isNotificationEnabled);
            showAlert("Please allow access","This app needs notification access.\nPlease go to:\nSettings > Security > Notification Access\nand enable Gear Navigation.",false,true);
        }
    }


    /**
     * Rebuilds the instruction text from current preferences, device state and locale, then shows
     * any dialogs that are due: companion update, install prompt, manufacturer hints,
     * battery-optimisation request and rating dialog, in that order.
     */
    public void refreshInstructions(){

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // Defaults to true; this choice selects between the one-step and the two-step instruction
        // wording below.
        boolean autoStart= sharedPref.getBoolean("preferences_checkbox_autostart_watch", true);
        String phoneManufacturer = Build.MANUFACTURER;

        TextView manualTextView = findViewById(R.id.textView);
        ImageView feature = findViewById(R.id.imageViewFeature);

        String activationTxtStart="";
        String activationTxtEnd="";
        String boldStart="";
        String boldEnd="";
        // Example: 95,000 ms after startTime gives 95.0 seconds after the division below, which
        // passes the 90-second threshold.
        double secondsSinceFirstAppStart = Calendar.getInstance().getTimeInMillis()-startTime;
        secondsSinceFirstAppStart = secondsSinceFirstAppStart / 1000.0;

        boolean mapsNotificationDetected = sharedPref.getBoolean("mapsNotificationDetected", false);

        // Only when both conditions hold are the style strings filled, so the notifications
        // paragraph further down is red and bold; otherwise the strings stay empty and it is
        // plain.
        if(!mapsNotificationDetected && secondsSinceFirstAppStart > 90) {
            // NO MAPS NOTIFICATION, MAKE ALERT
            activationTxtStart="<font color=\"red\" weight=\"bold\">";
            activationTxtEnd="</font>";

            boldStart = "<b>";
            boldEnd = "</b>";
            mapsPromptNeeded = true;

            // Calls NavigationMessenger.sendMessage with no content each time the missing-maps
            // condition is found on a refresh.
            NavigationMessenger.sendMessage(getBaseContext(),null,"",false);
        }

        Log.i("AdminAct:", "mapsNotificationDetected:"+mapsNotificationDetected+" - secondsSinceFirstAppStart:"+secondsSinceFirstAppStart);

        String htmlString="";
        String locale = Locale.getDefault().getLanguage();

        if(autoStart){

            // The href values here and below are markers, not real addresses; LinkMovementHandler
            // matches them with contains and runs the matching action.
            htmlString="<b>"+getString(R.string.activity_manual1).trim()+"<br><a href=\"google.navigation:\">"+getString(R.string.activity_manual2A).trim()+"</a> "+getString(R.string.activity_manual3A).trim()
                    +"</b>";

        }
        else{
            htmlString="<b>"+getString(R.string.activity_manual1).trim()+" <br>1. "+getString(R.string.activity_manual2B).trim()+"<br>2. <a href=\"google.navigation:\">"+getString(R.string.activity_manual3B).trim()+"</a>"
                    +"</b>";

        }

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // Defaults to true, so the companion-install paragraph only appears once another part of
        // the app has stored false.
        boolean watchAppFound = pref.getBoolean("watchAppFound", true);

        if(!watchAppFound){
            htmlString=htmlString+"<br><br>"+getString(R.string.activity_companion1).trim()+" <a href=\"watch.companion.app\">"+getString(R.string.activity_companion2).trim()+"</a> "+getString(R.string.activity_companion3).trim();

        }

        boolean isPowerSaveMode = false;
        PowerManager powerManager = (PowerManager) getApplicationContext().getSystemService(POWER_SERVICE);
        // isPowerSaveMode needs API 21; on older versions the text assumes power saving is off.
        if(Build.VERSION.SDK_INT >= 21) {
            if (powerManager.isPowerSaveMode()) {
                isPowerSaveMode = true;
            }
        }
        else{
            isPowerSaveMode = false;
        }

        if(isPowerSaveMode){
            Log.i("AdminAct:", "POWER SAVE MODE DETECTED!");
            htmlString=htmlString+"<br><br>"+getString(R.string.activity_power).trim();
        }
        else{
            Log.i("AdminAct:", "POWER SAVE MODE OFF");
        }

        //NO MAPS NOTIFICATION DETECTED
        if(!mapsNotificationDetected){
            // The replace chain normalises the path separators: "Apps> Maps >Notifications"
            // becomes "Apps>Maps>Notifications" after the first two replacements and then "Apps >
            // Maps > Notifications" after the last one.
            htmlString=htmlString+"<br><br>"+activationTxtStart+boldStart+getString(R.string.activity_notifications1).trim()+"<br>"+getString(R.string.activity_notifications2).trim()+activationTxtEnd+" <a href=\"settings.notifications\">"+getString(R.string.activity_notifications3).replace("> ",">").replace(" >",">").replace(" > ",">").replace(">"," > ").trim()+"</a> "+
                    activationTxtStart+getString(R.string.activity_notifications4).trim()+boldEnd+activationTxtEnd;
        }

        // The manufacturer check uses a lowercase substring match, so values of Build.MANUFACTURER
        // that differ in case or carry extra words still match; each match adds a help link
        // opening that manufacturer's dialog.
        if(phoneManufacturer.toLowerCase().contains("huawei")){
            htmlString=htmlString+"<br><br>"+getString(R.string.activity_help).trim()+" <a href=\"app.huawei\">"+getString(R.string.huaweiphone_title).trim()+"</a>.";
        }
        if(phoneManufacturer.toLowerCase().contains("xiaomi")){
            htmlString=htmlString+"<br><br>"+getString(R.string.activity_help).trim()+" <a href=\"app.xiaomi\">"+getString(R.string.xiaomiphone_title).trim()+"</a>.";
        }
        if(phoneManufacturer.toLowerCase().contains("oneplus")){
            htmlString=htmlString+"<br><br>"+getString(R.string.activity_help).trim()+" <a href=\"app.oneplus\">"+getString(R.string.oneplusphone_title).trim()+"</a>.";
        }

        // The app.settings marker opens SettingsActivity from the link handler.
        htmlString=htmlString+"<br><br>"+getString(R.string.activity_options1).trim()+" <a href=\"app.settings\">"+getString(R.string.activity_options2).trim()+"</a>.";

        // The store link is a real https address, so it reaches the default span click. The
        // trailing replace binds only to the contact3 string, wrapping the support address in it
        // in a mail.support marker link.
        htmlString=htmlString+"<br><br>"+getString(R.string.activity_contact1).trim()+" <a href=\"https://play.google.com/store/apps/details?id=calvovio.app.gears3navigation\">"+getString(R.string.activity_contact2).trim()+"</a> "+getString(R.string.activity_contact3).trim()
                .replace("info@support.example" , "<a href=\"mail.support\">info@support.example</a>");


        // The feature image follows the language; English and any other language fall back to the
        // US or UK image, chosen by the configuration's country.
        if(locale.equals("de")){
            feature.setImageResource(R.drawable.feature_de);
        }
        else if(locale.equals("fr")){
            feature.setImageResource(R.drawable.feature_fr);
        }
        else if(locale.equals("es")){
            feature.setImageResource(R.drawable.feature_es);
        }
        else if(locale.equals("it")){
            feature.setImageResource(R.drawable.feature_it);
        }
        else{
            if(getResources().getConfiguration().locale.getCountry().equals("US")){
                feature.setImageResource(R.drawable.feature_us);
            }
            else {
                feature.setImageResource(R.drawable.feature_uk);
            }
        }
        // pad short texts with a few empty lines
        if(htmlString.length()<600) {
            htmlString = htmlString + "<br><br><br>";
        }
        // Html.fromHtml turns each a tag into a URLSpan; LinkMovementHandler reads that span's URL
        // to decide what a tap does.
        manualTextView.setText(Html.fromHtml(htmlString));
        manualTextView.setMovementMethod(new LinkMovementHandler());


        // check notification access
        boolean isNotificationEnabled;
        // Unlike onStart, a null setting here simply counts as no access.
        String notifications = Settings.Secure.getString(getContentResolver(), "enabled_notification_listeners");
        try{
            isNotificationEnabled = notifications.contains("calvovio.app.gears3navigation");
        }
        catch (Exception e){
            e.printStackTrace();
            isNotificationEnabled = false;
        }


        // Checked on each refresh; showUpdateCompanionDialog clears the flag before it builds the
        // dialog.
        if(updateCompanionPending){
            showUpdateCompanionDialog();
        }


        // check if the Samsung companion apps are installed
        String phoneModel = Build.MODEL;

        Log.i("phone manufacturer:",phoneManufacturer);
        // These two checks only log; the install dialog below depends on the accessory package
        // alone.
        if(!isPackageInstalled("com.samsung.android.app.watchmanager") ){
            Log.i("APP MISSING:","SAMSUNG GALAXY WEARABLE");
        }
        if(!isPackageInstalled("com.sec.android.app.samsungapps") ){
            Log.i("APP MISSING:","SAMSUNG GALAXY APPS");
        }

        // Every branch below applies only to devices whose manufacturer string is not exactly
        // samsung in lowercase.
        if(!phoneManufacturer.toLowerCase().equals("samsung") ) {
            Log.i("PHONE TYPE:","NON SAMSUNG:"+phoneManufacturer);



            if (!isPackageInstalled("com.samsung.accessory")) {
                Log.i("APP MISSING:","SAMSUNG ACCESSORY SERVICES");

                // The preference is written before the old value is tested, so the first refresh
                // with access shows the install dialog and every later refresh skips it.
                if (isNotificationEnabled) {
                    pref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                    if(pref!=null) {
                        SharedPreferences.Editor editor = pref.edit();
                        boolean showedInstallDialog = pref.getBoolean("showedInstallAcessoryServicesDialog", false);
                        editor.putBoolean("showedInstallAcessoryServicesDialog", true);
                        editor.commit();
                        if (!showedInstallDialog) {
                            showInstallDialog(3);
                        }
                    }
                }
            }
            // Once-only manufacturer hint: it needs access granted and the screen resumed, and the
            // stored flag is set before it is tested, as for the install dialog.
            if(phoneManufacturer.toLowerCase().contains("huawei")) {
                Log.i("PHONE TYPE:","IS HUAWEI");
                if (isNotificationEnabled) {
                    try{
                        if(resumed) {
                            pref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                            if(pref!=null) {
                                SharedPreferences.Editor editor = pref.edit();
                                boolean showedHuaweiDialog = pref.getBoolean("showedHuaweiDialog", false);
                                editor.putBoolean("showedHuaweiDialog", true);
                                editor.commit();
                                if (!showedHuaweiDialog) {
                                    try {
                                        android.app.AlertDialog.Builder builderInner = new android.app.AlertDialog.Builder(AdministrationActivity.this);
                                        LayoutInflater inflaterInner = LayoutInflater.from(this);
                                        builderInner.setTitle(R.string.huaweiphone_title);
                                        builderInner.setView(inflaterInner.inflate(R.layout.huawei, null))
                                                .setCancelable(false);
                                        alertDialogSpecialPhone = builderInner.create();
                                        alertDialogSpecialPhone.show();
                                    }
                                    catch (Exception e){
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                    catch (Exception e){
                        Log.i("error", e.toString());
                    }

                }

            }
            // Uses the same once-only preference key as the branch above.
            if(phoneManufacturer.toLowerCase().contains("xiaomi")) {
                Log.i("PHONE TYPE:","IS XIAOMI");
                if (isNotificationEnabled) {
                    try{
                        if(resumed) {
                            pref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                            if(pref!=null) {
                                SharedPreferences.Editor editor = pref.edit();
                                boolean showedHuaweiDialog = pref.getBoolean("showedHuaweiDialog", false);
                                editor.putBoolean("showedHuaweiDialog", true);
                                editor.commit();
                                if (!showedHuaweiDialog) {
                                    try {
                                        android.app.AlertDialog.Builder builderInner = new android.app.AlertDialog.Builder(AdministrationActivity.this);
                                        LayoutInflater inflaterInner = LayoutInflater.from(this);
                                        builderInner.setTitle(R.string.xiaomiphone_title);
                                        builderInner.setView(inflaterInner.inflate(R.layout.xiaomi, null))
                                                .setCancelable(false);
                                        alertDialogSpecialPhone = builderInner.create();
                                        alertDialogSpecialPhone.show();
                                    }
                                    catch (Exception e){
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                    catch (Exception e){
                        Log.i("error", e.toString());
                    }

                }

            }
            // Same once-only flow and preference key as the two branches above, with the oneplus
            // layout.
            if(phoneManufacturer.toLowerCase().contains("oneplus")) {
                Log.i("PHONE TYPE:","IS ONEPLUS");
                if (isNotificationEnabled) {
                    try{
                        if(resumed) {
                            pref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                            if(pref!=null) {
                                SharedPreferences.Editor editor = pref.edit();
                                boolean showedHuaweiDialog = pref.getBoolean("showedHuaweiDialog", false);
                                editor.putBoolean("showedHuaweiDialog", true);
                                editor.commit();
                                if (!showedHuaweiDialog) {
                                    try {
                                        android.app.AlertDialog.Builder builderInner = new android.app.AlertDialog.Builder(AdministrationActivity.this);
                                        LayoutInflater inflaterInner = LayoutInflater.from(this);
                                        builderInner.setTitle(R.string.oneplusphone_title);
                                        builderInner.setView(inflaterInner.inflate(R.layout.oneplus, null))
                                                .setCancelable(false);
                                        alertDialogSpecialPhone = builderInner.create();
                                        alertDialogSpecialPhone.show();
                                    }
                                    catch (Exception e){
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                    catch (Exception e){
                        Log.i("error", e.toString());
                    }

                }

            }

        }


        try {
            if (isNotificationEnabled) {
                // The exemption request exists from API 23; askForBatterySaving is cleared before
                // the state is checked, so the request is made at most once even when the app is
                // already exempt.
                if(Build.VERSION.SDK_INT >= 23) {
                    boolean timeToAskForBatterySaving = sharedPref.getBoolean("askForBatterySaving", true);
                    Log.i("WhitelistBattery", "askForBatterySaving:" + timeToAskForBatterySaving);
                    if (timeToAskForBatterySaving) {
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putBoolean("askForBatterySaving", false);
                        editor.commit();

                        String packageName = getApplicationContext().getPackageName();
                        PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
                        // pm and powerManager come from the same system service, so both sides of
                        // the condition ask the same question.
                        if (pm.isIgnoringBatteryOptimizations(packageName) || powerManager.isIgnoringBatteryOptimizations(packageName)) {
                            Log.i("WhitelistBattery", "isIgnoringBatteryOptimizations");
                        } else {
                            Log.i("WhitelistBattery", "REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");
                            // Opens the system prompt that asks the user to exempt this package
                            // from battery optimisation.
                            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                            intent.setData(Uri.parse("package:" + getPackageName()));
                            startActivity(intent);
                        }
                    }
                }
            }

        }
        catch (Exception e){
            Log.i("error", e.toString());
        }

        // DETERMINE IF APPRATER SHOULD BE INVOKED
        try {
            // maybeShowAppRater raises appRaterPending; clearing it first means each request leads
            // to at most one dialog.
            if(NavigationMessenger.appRaterPending && resumed) {
                NavigationMessenger.appRaterPending = false;
                RateDialog.init(this);

                RateDialog.Config rateThisApp =
                        new RateDialog.Config(
                                0, 0);
                String rateStore = "GOOGLE";
                if (isPackageInstalled("com.samsung.android.app.watchmanager")) {
                    Log.i("APP DETECTED:", "SAMSUNG GEAR MANAGER");
                    if (isPackageInstalled("com.sec.android.app.samsungapps")) {
                        Log.i("APP DETECTED:", "SAMSUNG GALAXY APPS");
                        Random rand = new Random();
                        // nextInt(100) yields 0 to 99, so the roll of 50 or below picks the
                        // Samsung store for 51 of the 100 values, and only when both Samsung apps
                        // are installed.
                        int coin = rand.nextInt(100);
                        if (coin <= 50) {
                            rateStore = "SAMSUNG";
                        }
                    }
                }
                Log.i("APPRATER:", "store:" + rateStore);


                RateDialog.setConfig(rateThisApp);
                // Yes and No both store userWantsAppRater as false, which maybeShowAppRater
                // checks; Later leaves the preference unchanged.
                RateDialog.setCallback(new RateDialog.Callback() {

                    @Override
                    public void onYesClicked() {
                        SharedPreferences.Editor prefEditor = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
                        prefEditor.putBoolean("userWantsAppRater", false);
                        prefEditor.commit();
                        logAppRaterEvent("selected","YES");
                    }

                    @Override
                    public void onLaterClicked() {
                        logAppRaterEvent("selected","LATER");
                    }

                    @Override
                    public void onNoClicked() {
                        SharedPreferences.Editor prefEditor = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
                        prefEditor.putBoolean("userWantsAppRater", false);
                        prefEditor.commit();
                        logAppRaterEvent("selected","NO");
                    }

                });

                rateThisApp.setTitle(R.string.appRaterTitle);
                rateThisApp.setMessage(R.string.appRaterMessage);
                rateThisApp.setYesButtonText(R.string.appRaterYes);

                // For the Samsung store the rating link and message are replaced; the Google store
                // default from the library config is kept otherwise.
                if (rateStore.equals("SAMSUNG")) {
                    rateThisApp.setUrl("gearmanager://Details?appID=GALAXY_STORE_APP_ID"); // deep link into the Samsung store
                    rateThisApp.setMessage(R.string.appRaterMessageSamsung);
                }

                RateDialog.showRateDialog(this);
                // maybeShowAppRater measures its seven-day gap from this stored time.
                PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit().putLong("timeLastAppRaterDialog", Calendar.getInstance().getTimeInMillis()).apply();

                logAppRaterEvent("shown","YES");        // app rater shown
            }
            else{
                // Every refresh without a pending rating request logs a not-shown event.
                logAppRaterEvent("shown","NO");        // app rater not shown
            }
        }
        catch (Exception e){
            Log.i("error", e.toString());
        }
    }


    /**
     * Touch handler for the instruction text that turns the marker links into app actions and
     * passes other touches to the default link behaviour.
     */
    private class LinkMovementHandler extends LinkMovementMethod {

        /**
         * Maps the touch to a character offset: padding is subtracted and scroll added to get
         * layout coordinates, then the line and the offset on it are found. Returns the URL of the
         * first span at that offset, or an empty string when there is none or on any error.
         */
        private String getTappedLinkUrl(TextView w, Spannable buffer, MotionEvent event) {
            try {
                int x = (int) event.getX();
                int y = (int) event.getY();

                x -= w.getTotalPaddingLeft();
                y -= w.getTotalPaddingTop();

                x += w.getScrollX();
                y += w.getScrollY();

                Layout layout = w.getLayout();
                int line = layout.getLineForVertical(y);
                int off = layout.getOffsetForHorizontal(line, x);

                ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);
                if (link.length != 0) {
                    // The cast holds for spans made by Html.fromHtml, which produces URLSpan for
                    // links.
                    URLSpan urlSpan = ((URLSpan) link[0]);
                    Log.i("NLService:", "NOT Restarting..." + urlSpan.getURL());
                    return urlSpan.getURL();
                }
                return "";
            }
            catch(Exception e){
                Log.i("ERROR", e.toString());
            }
            return "";
        }

        @Override
        public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
            try {
                String url = getTappedLinkUrl(widget, buffer, event);

                Log.i("onTouchEvent", widget.toString());
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (url.contains("google.navigation")) {
                        // check if google maps app is installed
                        if (isPackageInstalled(MapAppPackages.googleMapsPackage)) {
                            return super.onTouchEvent(widget, buffer, event);
                        }
                        else {
                            try {
                                // The market URI needs a store app; without one,
                                // ActivityNotFoundException leads to the web page of the same
                                // listing.
                                startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("market://details?id=" + MapAppPackages.googleMapsPackage)));
                            } catch (ActivityNotFoundException anfe) {
                                startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("https://play.google.com/store/apps/details?id=" + MapAppPackages.googleMapsPackage)));
                            }
                            return true;
                        }
                    }
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // With both Samsung apps present the store deep link is used, otherwise the
                    // web store link; true is returned even when both launches fail.
                    if (url.contains("watch.companion.app")) {
                        if (isPackageInstalled("com.samsung.android.app.watchmanager") && isPackageInstalled("com.sec.android.app.samsungapps")) {
                            Log.i("APPS DETECTED:", "SAMSUNG GALAXY APPS & WATCH MANAGER");
                            try {
                                startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("gearmanager://Details?appID=GALAXY_STORE_APP_ID"))); // watch companion app
                                return true;
                            } catch (ActivityNotFoundException anfe) {
                                anfe.printStackTrace();
                            }
                        } else {
                            try {
                                startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("https://galaxy.store/navi"))); // open app in samsung galaxy apps
                                return true;
                            } catch (ActivityNotFoundException anfe) {
                                anfe.printStackTrace();
                            }
                        }
                        return true;
                    }
                    // Opens the app-details settings of the maps package, not of this app, so the
                    // user can enable its notifications.
                    if (url.contains("settings.notifications")) {
                        // launch app info settings to set notifications
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.parse("package:" + MapAppPackages.googleMapsPackage));
                        startActivity(intent);
                        return true;
                    }
                    if (url.contains("app.settings")) {
                        // open the menu settings view
                        Intent i = new Intent(AdministrationActivity.this, SettingsActivity.class);
                        startActivity(i);
                        return true;
                    }
                    // Unlike the once-only dialogs in refreshInstructions, these manufacturer
                    // dialogs open on every tap, with no preference check.
                    if (url.contains("app.huawei")) {

                        try {
                            // create manufacturer dialog
                            AlertDialog.Builder builderInner = new AlertDialog.Builder(AdministrationActivity.this);
                            LayoutInflater inflaterInner = LayoutInflater.from(AdministrationActivity.this);
                            builderInner.setTitle(R.string.huaweiphone_title);
                            builderInner.setView(inflaterInner.inflate(R.layout.huawei, null))
                                    .setCancelable(false);
                            alertDialogSpecialPhone = builderInner.create();
                            alertDialogSpecialPhone.show();
                        }
                        catch (Exception e){
                            e.printStackTrace();
                        }

                        return true;
                    }
                    if (url.contains("app.xiaomi")) {

                        try {
                            // create manufacturer dialog
                            AlertDialog.Builder builderInner = new AlertDialog.Builder(AdministrationActivity.this);
                            LayoutInflater inflaterInner = LayoutInflater.from(AdministrationActivity.this);
                            builderInner.setTitle(R.string.xiaomiphone_title);
                            builderInner.setView(inflaterInner.inflate(R.layout.xiaomi, null))
                                    .setCancelable(false);
                            alertDialogSpecialPhone = builderInner.create();
                            alertDialogSpecialPhone.show();
                        }
                        catch (Exception e){
                            e.printStackTrace();
                        }
                        return true;
                    }
                    if (url.contains("app.oneplus")) {

                        try {
                            // create manufacturer dialog
                            AlertDialog.Builder builderInner = new AlertDialog.Builder(AdministrationActivity.this);
                            LayoutInflater inflaterInner = LayoutInflater.from(AdministrationActivity.this);
                            builderInner.setTitle(R.string.oneplusphone_title);
                            builderInner.setView(inflaterInner.inflate(R.layout.oneplus, null))
                                    .setCancelable(false);
                            alertDialogSpecialPhone = builderInner.create();
                            alertDialogSpecialPhone.show();
                        }
                        catch (Exception e){
                            e.printStackTrace();
                        }
                        return true;
                    }

                    if (url.contains("mail.support")) {

                        try {
                            // allow the log file to be attached as a file uri
                            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());

                            String versionName = "NA";

                            try {
                                // Falls back to NA when the package lookup fails.
                                versionName = getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }

                            String powerSaveMode = "OFF";

                            PowerManager powerManager = (PowerManager) getApplicationContext().getSystemService(POWER_SERVICE);
                            if(Build.VERSION.SDK_INT >= 21) {
                                if (powerManager.isPowerSaveMode()) {
                                    powerSaveMode = "ON";
                                }
                                else{
                                    powerSaveMode = "OFF";
                                }
                            }
                            else{
                                powerSaveMode = "OFF";
                            }

                            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                            boolean mapsNotificationDetected = sharedPref.getBoolean("mapsNotificationDetected", false);

                            // The email body lists device, OS and app versions, watch model,
                            // language, power saving and whether a maps notification arrived; if
                            // building it throws, the body stays empty.
                            String textMessage = "";
                            try {
                                textMessage="Hi Robin!\n\nI have following request:\n\n\nMy phone model is: ["+android.os.Build.MANUFACTURER+" - "+ android.os.Build.MODEL+"]\nAndroid & app versions: [" + android.os.Build.VERSION.RELEASE + " / " + android.os.Build.VERSION.SDK_INT + " & " + versionName + " & " + AppInfo.appVersion + "]\n"
                                        + "Watch model: ["+ WatchParameterParser.watchModelName + "]\nLanguage: [" + Locale.getDefault().getLanguage() + "-" + getResources().getConfiguration().locale.getCountry() + "]\nPower Saving: [" + powerSaveMode+"]" +
                                        "\nMaps notification received: [" + mapsNotificationDetected + "]\n";
                            }
                            catch (Exception e){
                                e.printStackTrace();
                            }


                            File logsFile = null;
                            try {
                                // If the external cache directory is unavailable, the exception is
                                // thrown before logsFile is assigned, so it stays null and the
                                // email goes without an attachment.
                                File dir = new File(AdministrationActivity.this.getExternalCacheDir().getAbsolutePath());
                                logsFile = new File(dir, "logs.txt");

                                Log.i("LogCat:", "starting");
                                // logcat with -d dumps the current buffer and exits, so the read
                                // loop ends; every line is held in memory before writing.
                                Process process = Runtime.getRuntime().exec(
                                        "logcat -d -v threadtime");
                                BufferedReader bufferedReader = new BufferedReader(
                                        new InputStreamReader(process.getInputStream()));

                                StringBuilder log = new StringBuilder();
                                String line = "";
                                while ((line = bufferedReader.readLine()) != null) {
                                    log.append(line+"\n");
                                }
                                bufferedReader.close();
                                process.destroy();
                                String logs = log.toString();
                                Log.i("LogCat:", "logs.length():" + logs.length());


                                FileWriter fileWriter = new FileWriter(logsFile);
                                // The file holds the email text, a separator of colons, then the
                                // log dump.
                                fileWriter.append(textMessage + "::::::::::::::::::::" + logs);

                                //Flush the changes and close the streams
                                fileWriter.flush();
                                fileWriter.close();

                                Log.i("LogCat:", "logsFile:" + logsFile);
                            } catch (Exception e) {
                                Log.e("LogCat:", "ERROR READING LOGS");
                                e.printStackTrace();
                            }


                            Intent email = new Intent(Intent.ACTION_SEND);
                            email.setType("text/plain");
                            email.putExtra(Intent.EXTRA_EMAIL, new String[]{"info@support.example"});
                            email.putExtra(Intent.EXTRA_SUBJECT, "Navigation Pro - Support Request");
                            email.putExtra(Intent.EXTRA_TEXT, textMessage);
                            // The file is attached as a file URI, which works because of the
                            // VmPolicy set above.
                            if (logsFile != null){
                                email.putExtra(Intent.EXTRA_STREAM,  Uri.fromFile(logsFile));
                            }

                            // The chooser lets the user pick a mail app; failure to open one lands
                            // in the catch block and shows a toast.
                            startActivity(Intent.createChooser(email, "Send E-mail..."));
                        } catch (Exception e) {

                            Toast.makeText(AdministrationActivity.this,
                                    "Could not open email program", Toast.LENGTH_LONG)
                                    .show();

                            e.printStackTrace();
                        }

                        return true;
                    }
                } else {
                    // Reached for every event that is not an up event, including the down event
                    // after the navigation check above.
                    return super.onTouchEvent(widget, buffer, event);

                }

                // Up events whose URL matches no marker, such as the store link and the navigation
                // link, fall through here so the span's default click runs.
                return super.onTouchEvent(widget, buffer, event);
            }
            catch(Exception e){
                // Any error while handling a tap shows a toast and consumes the event.
                Log.i("ERROR", e.toString());
                Toast.makeText(AdministrationActivity.this,
                        "Could not load link", Toast.LENGTH_LONG).show();
            }
            return true;
        }
    }

    /**
     * Forwards preference changes to NavigationMessenger. The three excluded patterns cover
     * launch_count, startNumber and keys containing device_; all other keys trigger a send,
     * including those this class writes itself.
     */
    SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            // listener implementation
            Log.i("Settings :", "Settings key changed: "+key);
            if(key.equals("startNumber") || key.equals("launch_count") || key.contains("device_")){
                // DO NOTHING
            }
            else{
                // IF ANY SETTING CHANGES => UPDATE
                NavigationMessenger.sendMessage(AdministrationActivity.this.getBaseContext(),null,"",false);
            }
        }
    };

    /**
     * getApplicationInfo throws NameNotFoundException for an unknown package, which leaves ai null
     * and yields false; each miss also prints a stack trace.
     */
    public boolean isPackageInstalled(String packagename) {
        PackageManager pm = this.getPackageManager();
        ApplicationInfo ai = null;
        try {
            ai = pm.getApplicationInfo(packagename, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return ai!=null;

    }

    /**
     * With giveAccessAlert false, a titled message with an OK button is shown; when restart is
     * true, OK finishes the activity and ends the process. With it true, the title and message are
     * ignored and the dialog has only the notificationaccess layout, closed by
     * onClickButtonGiveAccess.
     */
    public void showAlert(String title, String message, boolean restart, boolean giveAccessAlert){
        try {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
            if (!giveAccessAlert) {
                builder.setTitle(title);
                builder.setMessage(message).setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {

                        if (restart) {
                            finish();
                            System.exit(0);
                        }
                    }
                });
            } else {

                LayoutInflater inflater = LayoutInflater.from(this);

                final View dialogView = inflater.inflate(R.layout.notificationaccess, null);
                builder.setView(dialogView).setCancelable(false);

            }
            alertDialogAccess = builder.create();
            alertDialogAccess.show();
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Type 3 selects the accessory-service layout and title; any other value selects the
     * wearable-manager one.
     */
    public void showInstallDialog( int type){
        try {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
            LayoutInflater inflater = LayoutInflater.from(this);
            View dialogView = null;

            if (type == 3) {    // install samsung accessory services
                builder.setTitle(R.string.appinstall_accessoryservice_title);
                dialogView = inflater.inflate(R.layout.app_accessoryservice, null);

            } else {            // install samsung galaxy wearable
                builder.setTitle(R.string.appinstall_galaxywearable_title);
                dialogView = inflater.inflate(R.layout.app_galaxywearable, null);

            }
            builder.setView(dialogView).setCancelable(false);

            alertDialogInstall = builder.create();
            alertDialogInstall.show();
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * A view click handler that only logs the clicked view's id.
     */
    public void mOnClick(View v) {
        Log.i("buttonClicked", v.getId() + "");

    }

    /**
     * Clears updateCompanionPending and stores the current time in
     * NavigationMessenger.lastNotificationTime before building the non-cancelable update dialog.
     */
    public void showUpdateCompanionDialog(){
        try {
            Log.e("showUpdateCompanion", " Dialog ");

            Log.i("showUpdateCompanion", " !alertDialogUpdateCompanion.isShowing() ");

            updateCompanionPending = false;
            NavigationMessenger.lastNotificationTime = Calendar.getInstance().getTimeInMillis();

            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                LayoutInflater inflater = LayoutInflater.from(this);

                builder.setTitle(R.string.updateCompanionTitle);
                builder.setView(inflater.inflate(R.layout.update_companion, null))
                        .setCancelable(false);

                alertDialogUpdateCompanion = builder.create();
                Log.i("showUpdateCompanion", " alertDialogUpdateCompanion.show1 ");
                alertDialogUpdateCompanion.show();
                Log.i("showUpdateCompanion", " alertDialogUpdateCompanion.show2 ");


            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Runs only on the first launch, while launch_count is 0, for 120 seconds after startTime,
     * rescheduling itself every 6 seconds. Example: with startTime reset at 0 s, attempts run at
     * 0, 6, up to 114 s, which is 20 attempts; at 120 s the condition fails and the loop stops.
     */
    public void restartWatchAgentIfNeeded(){
        try{
            // ON THE FIRST LAUNCH, KEEP TRYING TO START THE WATCH APP:
            double secondsTrying = Calendar.getInstance().getTimeInMillis() - startTime;

            secondsTrying = secondsTrying / 1000.0;

            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            SharedPreferences.Editor editor = pref.edit();

            long launch_count = pref.getLong("launch_count", 0);
            Log.i("firstWatchAppStart", "launch_count:"+launch_count+"  secondsTrying:"+secondsTrying);
            // Once launch_count becomes non-zero elsewhere, the next scheduled run does nothing
            // and the chain ends.
            if(launch_count==0 && secondsTrying<120) {

                NavigationMessenger.lastWatchAppStartRequest = Calendar.getInstance().getTimeInMillis();

                // If the consumer service exists it starts the watch app directly; otherwise the
                // agent held by NLService is released and requested again through the Samsung
                // accessory SDK, with NLService's callback.
                ConsumerServiceNew consumerService = ConsumerServiceNew.getInstance();
                if(consumerService!=null){
                    consumerService.startWatchApp();
                }
                else{
                    Log.i("CONSUMER SERVICE :", "NOT INITIALISED, FAILED TO AUTOSTART WATCH APP");
                    NavigationMessenger.lastWatchAppAutoStart = Calendar.getInstance().getTimeInMillis();

                    NLService nlService = NLService.getInstance();
                    if (nlService != null) {
                        if (NLService.consumerService != null) {
                            Log.i("STARTWATCHAPP", "RESTARTING AGENT...");
                            NLService.consumerService.releaseAgent();
                            SAAgentV2.requestAgent(getApplicationContext(), ConsumerServiceNew.class.getName(), nlService.consumerAgentCallback);
                        } else {
                            Log.i("STARTWATCHAPP", "ERROR: CONSUMER SERVICE IS NULL!!!");
                        }

                    } else {
                        Log.i("STARTWATCHAPP", "ERROR: NLSERVICE IS NULL!!!");
                    }
                }
                // RESEND NOTIFICATION
                NavigationMessenger.sendMessage(getBaseContext(),null,"",false);

                // TRY AGAIN AFTER 6 SECONDS!
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        restartWatchAgentIfNeeded();
                    }
                }, 6000);

            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Polls notification access every 800 ms until it is granted. A null setting makes contains
     * throw, and the catch block does not reschedule, so polling stops in that case.
     */
    public void waitForNotificationAccess(){
        try {

            // check notification access
            boolean isNotificationEnabled = false;

            String notifications = Settings.Secure.getString(
                    getBaseContext().getContentResolver(),
                    "enabled_notification_listeners");


            isNotificationEnabled = notifications.contains("calvovio.app.gears3navigation");

            Log.i("ACCESS GIVEN master Act :", "" + isNotificationEnabled);
            if(isNotificationEnabled){

                Log.i("ACCESS GIVEN :", "start activity");

                // After a 100 ms delay this activity is brought forward with
                // FLAG_ACTIVITY_SINGLE_TOP, so an instance already on top is reused; startTime is
                // reset so the retry window starts now.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public  void run() {
                        Log.i("START ADMIN ACT :", "AAA");
                        NavigationMessenger.lastAdminStart = Calendar.getInstance().getTimeInMillis();

                        Intent myIntent = new Intent(AdministrationActivity.this.getBaseContext(), AdministrationActivity.class);
                        myIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        AdministrationActivity.this.startActivity(myIntent);
                        startTime = Calendar.getInstance().getTimeInMillis();
                        restartWatchAgentIfNeeded();

                    }
                }, 100);

            }
            else{
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        waitForNotificationAccess();
                    }
                }, 800);
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }

    }

    /**
     * View click handler from the access dialog. It expects alertDialogAccess to have been created
     * by showAlert; it then opens the listener settings and starts polling for the granted access.
     */
    public void onClickButtonGiveAccess(View view){
        Log.i("onClickButtonGiveAccess","onClickButtonGiveAccess");
        if(alertDialogAccess.isShowing()){
            alertDialogAccess.dismiss();
        }

        try {
            // The action string is used directly; if no activity handles it, seven long toasts are
            // queued in a row with the manual path.
            Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
            this.startActivity(intent);
        }
        catch (Exception e){
            e.printStackTrace();

            // Show a Toast
            for(int i=0;i<7;i++) {
                Toast.makeText(getBaseContext(), "Could not load window, please go to: Settings > Security > Notification Access and enable Gear Navigation", Toast.LENGTH_LONG).show();
            }
        }
        Log.i("startActivity:","startActivity");

        // wait for access prompt
        waitForNotificationAccess();

    }

    /**
     * Dismisses the update dialog, then opens the companion listing: the store deep link when both
     * Samsung apps are installed, otherwise the web store link.
     */
    public void onClickButtonInstallUpdateCompanion(View view){
        Log.i("onClickButton","onClickButtonInstallUpdateCompanion ");

        try {
            if (alertDialogUpdateCompanion.isShowing()) {
                alertDialogUpdateCompanion.dismiss();
            }
            // check whether Galaxy Wearable and Galaxy Apps are installed
            if (isPackageInstalled("com.samsung.android.app.watchmanager") && isPackageInstalled("com.sec.android.app.samsungapps")) {
                Log.i("APPS DETECTED:", "SAMSUNG GALAXY APPS & WATCH MANAGER");
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("gearmanager://Details?appID=GALAXY_STORE_APP_ID"))); // watch companion app
                    return;
                } catch (ActivityNotFoundException anfe) {
                    anfe.printStackTrace();
                }
            } else {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://galaxy.store/navi"))); // open app in samsung galaxy apps
                    return;
                } catch (ActivityNotFoundException anfe) {
                    anfe.printStackTrace();
                }
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Logs an AppRater analytics event whose bundle maps the action name to the value, e.g. shown
     * to YES; failures, such as analytics not yet set, only print a stack trace.
     */
    public void logAppRaterEvent(String action,String value){

        try{
            Log.i("firebaseRatingResult :", action+" : "+value);
            Bundle bundle = new Bundle();
            bundle.putString(action, value);
            AdministrationActivity.analytics.logEvent("AppRater",bundle);
        }
        catch(Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Dismisses the update dialog without opening a store; the try block covers the case where it
     * was never created.
     */
    public void onClickButtonInstallUpdateCompanionIgnore(View view){
        Log.i("onClickButton","onClickButtonInstallUpdateCompanion ");
        try {
            if (alertDialogUpdateCompanion.isShowing()) {
                alertDialogUpdateCompanion.dismiss();
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The isShowing check sits outside the try, so a manufacturer dialog must already have been
     * created; the system settings screen is then opened with request code 0.
     */
    public void onClickButtonSettings(View view){
        Log.i("onClickButton","onClickButtonSettings ");

        // IF MANUFACTURER DIALOGUE IS OPEN, CLOSE
        if (alertDialogSpecialPhone.isShowing()) {
            alertDialogSpecialPhone.dismiss();
        }
        try {
            startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 0);

        } catch (ActivityNotFoundException anfe) {
        }
    }

    /**
     * Opens the app-details settings of this app's own package after closing the manufacturer
     * dialog, which must already exist.
     */
    public void onClickButtonAppSettings(View view){
        Log.i("onClickButton","onClickButtonAppSettings ");

        // IF MANUFACTURER DIALOGUE IS OPEN, CLOSE
        if (alertDialogSpecialPhone.isShowing()) {
            alertDialogSpecialPhone.dismiss();
        }

        try {
            Intent intent1 = new Intent();
            intent1.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            String pack = "calvovio.app.gears3navigation";
            intent1.setData(Uri.parse("package:"+pack));
            startActivity(intent1);

        } catch (ActivityNotFoundException anfe) {
        }
    }

    /**
     * Dismisses the manufacturer dialog; the try block covers the case where it was never created.
     */
    public void onClickButtonSpecialPhoneIgnore(View view){
        Log.i("onClickButton","onClickButtonSpecialPhoneIgnore ");
        try {
            if (alertDialogSpecialPhone.isShowing()) {
                alertDialogSpecialPhone.dismiss();
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Dismisses the install dialog; the try block covers the case where it was never created.
     */
    public void onClickButtonInstallAppIgnore(View view){
        Log.i("onClickButton","onClickButtonInstallUpdateCompanion ");

        try {
            if (alertDialogInstall.isShowing()) {
                alertDialogInstall.dismiss();
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Opens the accessory service listing through the market URI, falling back to the web page; an
     * error from the fallback itself is not caught here.
     */
    public void onClickButtonAppAccessoryService(View view){
        Log.i("onClickButton","onClickButtonAppAccessoryService "+"com.samsung.accessory");
        try {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + "com.samsung.accessory")));

        } catch (ActivityNotFoundException anf) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + "com.samsung.accessory")));
        }

    }

    /**
     * Same store-then-web fallback as above, for the wearable manager package.
     */
    public void onClickButtonAppGalaxyWearable(View view){
        Log.i("onClickButton","onClickButtonAppGalaxyWearable "+"com.samsung.android.app.watchmanager");
        try {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + "com.samsung.android.app.watchmanager")));

        } catch (ActivityNotFoundException anf) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + "com.samsung.android.app.watchmanager")));
        }

    }
    /**
     * Decides whether to show the rating dialog and, if so, raises appRaterPending and starts this
     * activity, which shows it in refreshInstructions. Example: launch_count 6, a 35-minute
     * session, the last dialog 8 days ago (691,200 s, above 604,800), language de, API 21 or
     * higher and userWantsAppRater true pass; launch_count 7 fails the even test.
     */
    public static void maybeShowAppRater(Context context){

        try{

            // While NavigationMessenger.mapsPresent is true, nothing happens, not even the
            // session-duration event.
            if(NavigationMessenger.mapsPresent){
                return;
            }

            // DETERMINE IF APPRATER SHOULD BE INVOKED
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = pref.edit();

            long launch_count = pref.getLong("launch_count", 0);
            long now = Calendar.getInstance().getTimeInMillis();
            long sessionStart = NavigationMessenger.startTime;

            // milli seconds
            double sessionMinutes = now - sessionStart;
            // minutes
            sessionMinutes = sessionMinutes / 60000.0;

            float sessionDuration = (float) sessionMinutes;
            Log.i("sessionDuration", sessionDuration + " Minutes");

            // Cleared on every call so a request left over from an earlier evaluation cannot
            // trigger the dialog.
            NavigationMessenger.appRaterPending = false;
            String locale = Locale.getDefault().getLanguage();

            boolean userWantsAppRater = pref.getBoolean("userWantsAppRater", true);
            long timeLastAppRaterDialog = pref.getLong("timeLastAppRaterDialog", 0);
            // On the first evaluation the current time is stored, so no dialog can appear until
            // seven days later.
            if(timeLastAppRaterDialog == 0) {
                timeLastAppRaterDialog = Calendar.getInstance().getTimeInMillis();
                editor.putLong("timeLastAppRaterDialog", timeLastAppRaterDialog);
                editor.apply();
            }


            long current  = Calendar.getInstance().getTimeInMillis();
            // Example: a stored time 8 days back gives 691,200 seconds, which meets the
            // 604,800-second (7-day) gap.
            float secondsSinceLastAppRaterDialog = (float) ((current - timeLastAppRaterDialog) / 1000.0);
            Log.i("APPRATER ", sessionDuration + " " + locale + " " + launch_count + " " + userWantsAppRater +" seconds:"+secondsSinceLastAppRaterDialog);

            //       7 days  //  20 to 90 minutes  //  API LEVEL  //  LANGUAGE  //  TIMES USED, EVEN  //  USER WANTS APP RATER
            if (
                    secondsSinceLastAppRaterDialog >= 604800 &&                     // at least 7 days since last dialog
                    sessionDuration >= 20 && sessionDuration <= 90 &&         // more then 20 Mins but not more then 90 Min
                    Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP &&
                    (locale.equals("en") || locale.equals("de") || locale.equals("fr") || locale.equals("es") || locale.equals("it")) &&
                    launch_count >= 5 &&
                    launch_count % 2 == 0 &&
                    userWantsAppRater
                    ) {
                NavigationMessenger.appRaterPending = true;
                Log.i("START ADMIN ACT :", "APPRATER " + sessionDuration + " " + locale + " " + launch_count + " " + userWantsAppRater);
                NavigationMessenger.lastAdminStart = Calendar.getInstance().getTimeInMillis();

                // Marks the screen as resumed before launch; onResume sets it again before
                // refreshInstructions reads it.
                resumed = true;

                Intent myIntent = new Intent(context, AdministrationActivity.class);
                // FLAG_ACTIVITY_NEW_TASK is needed because the given Context may not be an
                // Activity.
                myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                myIntent.putExtra("key", "0"); //Optional parameters
                try {
                    context.startActivity(myIntent);
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }

            // store session duration
            try {
                // Logs the session length in minutes as a string whenever the maps check above did
                // not return early, whether or not the dialog was triggered.
                Bundle bundle = new Bundle();
                bundle.putString("Minutes", sessionDuration + "");
                AdministrationActivity.analytics.logEvent("sessionDuration", bundle);
            }
            catch (Exception e2){
                e2.printStackTrace();
            }


        }
        catch (Exception e1){
            e1.printStackTrace();
        }
    }
}
