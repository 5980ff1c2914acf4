/*
 * Runs the phone side of a Samsung Accessory link to a watch app: it finds the watch peer, opens a
 * socket, sends text messages and files to it and answers what the watch sends back. The
 * constructor sets up the accessory and file-transfer SDKs and a listener that forwards transfer
 * results to a TransferCallback. Peer discovery leads to onFindPeerAgentsResponse, which requests
 * a connection to each peer found. onServiceConnectionResponse then stores the socket, resets
 * session state shared through NavigationMessenger and WatchParameterParser, schedules a settings
 * message and runs a license check. Watch data is parsed and answered in
 * ServiceConnection.onReceive, and a lost connection clears the peer before closeConnection runs.
 */
package calvovio.app.gears3navigation;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.accessory.SA;
import com.samsung.android.sdk.accessory.SAAgentV2;
import com.samsung.android.sdk.accessory.SAPeerAgent;
import com.samsung.android.sdk.accessory.SASocket;
import com.samsung.android.sdk.accessoryfiletransfer.SAFileTransfer;
import com.samsung.android.sdk.accessoryfiletransfer.SAft;

import java.util.Calendar;
import java.util.HashMap;

public class ConsumerServiceNew extends SAAgentV2 {

    /**
     * Context from the constructor, used for preferences, starting activities and services, and
     * the license check; launchAdministrationIfExpired reaches it through the static instance.
     */
    private Context context;
    /**
     * Stays null until a successful connection response assigns an AppInfo, which is then passed
     * to checkAccess.
     */
    private LicenseCheckerCallback licenseChecker;

    /**
     * Assigned in the constructor only when it does not return early after an SDK error, so it can
     * be null or can still point to an older agent.
     */
    public static ConsumerServiceNew instance;

    /**
     * Handed to SAAgentV2 so the SDK creates sockets of this type; the cast in
     * onServiceConnectionResponse depends on it.
     */
    private static final Class<ServiceConnection> serviceConnectionClass = ServiceConnection.class;
    /**
     * Null means no open channel, and sendMessage then returns false.
     */
    private ServiceConnection connection = null;
    /**
     * Set on a connection result of 0 and cleared when the connection is lost; sendFile needs it
     * to be non-null.
     */
    private SAPeerAgent peerAgent = null;

    private int lastTransactionId = -1;
    /**
     * Bound to the looper of the thread that builds the agent; onPeerAgentsUpdated posts its
     * logging here.
     */
    Handler handler = new Handler();

    /**
     * Stays null when SAft setup fails, because the constructor returns before creating it, or
     * when the SAFileTransfer constructor throws; sendFile then falls back to a peer search.
     */
    private SAFileTransfer fileTransfer = null;
    private SAFileTransfer.EventListener eventListener = null;

    /**
     * Read once, when the object is built, so a later change to NLService.voiceSupport is not seen
     * here; it may be null, hence every use checks it.
     */
    private TransferCallback transferCallback = NLService.voiceSupport;

    public ConsumerServiceNew(Context context) {
        super("ConsumerServiceNew", context, serviceConnectionClass);

        this.context = context;

        try {
            // On SsdkUnsupportedException, a true result from handleSdkException opens the store
            // page and returns, which skips both the instance assignment and all file-transfer
            // setup; a false result falls through.
            SA sa = new SA();
            try {
                sa.initialize(context);
            } catch (SsdkUnsupportedException e) {
                if (handleSdkException(e)) {     //SDK ERROR!
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(
                            Uri.parse("https://play.google.com/store/apps/details?id=com.samsung.accessory"));
                    context.startActivity(goToMarket);
                    return;
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }

            instance = this;
        } catch (Exception e) {
        }

        // Any failure here returns at once, leaving eventListener and fileTransfer null.
        SAft aft = new SAft();
        try {
            aft.initialize(context);
        } catch (SsdkUnsupportedException e) {
            String errorMsg;
            if (e.getType() == SsdkUnsupportedException.DEVICE_NOT_SUPPORTED) {
                errorMsg = "Cannot initialize, DEVICE_NOT_SUPPORTED";
            } else if (e.getType() == SsdkUnsupportedException.LIBRARY_NOT_INSTALLED) {
                errorMsg = "Cannot initialize, LIBRARY_NOT_INSTALLED.";
            } else {
                errorMsg = "Cannot initialize, UNKNOWN.";
            }
            Log.i("ConsumerServiceNew", errorMsg);
            e.printStackTrace();
            return;
        } catch (Exception e) {
            Log.i("ConsumerServiceNew", "Cannot initialize, SAft.");
            e.printStackTrace();
            return;
        }

        eventListener = new SAFileTransfer.EventListener() {

            @Override
            public void onTransferCompleted(int transId, String filename, int errorCode) {
                Log.d("ConsumerServiceNew", "onTransferCompleted: tr id : " + transId
                        + " file name : " + filename + " error : " + errorCode);

                try {
                    // An error code of 0 counts as success; every other code is reported as a
                    // failed transfer.
                    if (errorCode == 0) {
                        Log.d("ConsumerServiceNew", "transfer successful");
                        if (transferCallback != null) {
                            transferCallback.onTransferDone();
                        }
                    } else {
                        Log.d("ConsumerServiceNew", "transfer error");
                        if (transferCallback != null) {
                            transferCallback.onTransferFailed();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onTransferRequested(int transX, String filename) {
            }

            @Override
            public void onProgressChanged(int transId, int progressRatio) {

                Log.d("ConsumerServiceNew", "onProgressChanged : " + progressRatio
                        + " for transaction : " + transId);
                // The int ratio widens to the long the callback takes.
                if (transferCallback != null) {
                    transferCallback.onTransferProgress(progressRatio);
                }
            }

            @Override
            public void onCancelAllCompleted(int error) {
                try {
                    // Only code 0 reaches onCancelAllDone; codes 13 and 12 get an extra log line,
                    // and the error log below runs for every code, 0 included.
                    if (error == 0) {
                        if (transferCallback != null) {
                            transferCallback.onCancelAllDone();
                        }
                    } else if (error == 13) {
                        Log.i("ConsumerServiceNew", "onCancelAllCompleted : ERROR_TRANSACTION_NOT_FOUND.");
                    } else if (error == 12) {
                        Log.i("ConsumerServiceNew", "onCancelAllCompleted : ERROR_NOT_SUPPORTED.");
                    }
                    Log.e("ConsumerServiceNew", "onCancelAllCompleted: Error Code " + error);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        try {
            // The listener must exist before this call, which is why it is built first.
            fileTransfer = new SAFileTransfer(this, eventListener);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * A null checker is skipped; the license result arrives later through the licenseChecker
     * callback, and exceptions thrown here are only logged.
     */
    private void runLicenseCheck(LicenseChecker licenseRequest) {
        if (licenseRequest != null) {
            try {
                licenseRequest.checkAccess(licenseChecker);
            } catch (Exception e) {
                Log.i("License", "Exception!");
                e.printStackTrace();
            }
        }
    }

    // returns false only when the SDK can still be used
    private boolean handleSdkException(SsdkUnsupportedException e) {
        // Type 0, DEVICE_NOT_SUPPORTED, LIBRARY_NOT_INSTALLED, 3 and any unlisted type all return
        // true, so the constructor opens the store page; only type 4 returns false and lets setup
        // go on.
        e.printStackTrace();
        int errType = e.getType();
        String msg;
        if (errType == 0 || errType == SsdkUnsupportedException.DEVICE_NOT_SUPPORTED) {
            return true;
        } else if (errType == SsdkUnsupportedException.LIBRARY_NOT_INSTALLED) {
            msg = "You need to install Samsung Accessory SDK to use this application.";
        } else if (errType == 3) {
            msg = "You need to update Samsung Accessory SDK to use this application.";
        } else if (errType == 4) {
            msg = "We recommend that you update your Samsung Accessory SDK before using this application.";
            Log.e("ConsumerServiceNew", msg);
            return false;
        } else {
            return true;
        }
        Log.e("ConsumerServiceNew", msg);
        return true;
    }

    /**
     * Can return null if no agent has finished the SA step of its constructor.
     */
    public static ConsumerServiceNew getInstance() {
        return instance;
    }

    public static void launchAdministrationIfExpired() {
        // The millisecond difference is a long divided by 1000 before conversion to float, so
        // fractions are dropped; for example, 8 days unused gives 691200 seconds, which passes the
        // 604800 check.
        float unusedTime = (Calendar.getInstance().getTimeInMillis() - NavigationMessenger.unusedTimestampN) / 1000;

        if (unusedTime > 604800.0F) { // one week in seconds
            try {
                // The pending flag is set before either branch, so a running or a newly started
                // AdministrationActivity can both see it.
                AdministrationActivity.updateCompanionPending = true;

                // If the activity is not in the foreground it is started; otherwise its live
                // instance is asked to show the update dialog directly.
                if (!AdministrationActivity.resumed) {
                    Log.i("START ADMIN ACT :", "showServiceNotFoundDialog start intent " + unusedTime);
                    NavigationMessenger.lastAdminStart = Calendar.getInstance().getTimeInMillis();

                    // A null instance throws here and is caught by the outer handler, so nothing
                    // is launched.
                    Intent myIntent = new Intent(ConsumerServiceNew.getInstance().context, AdministrationActivity.class);
                    // NEW_TASK is needed because the stored context need not be an activity.
                    myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    myIntent.putExtra("key", "0");
                    try {
                        ConsumerServiceNew.getInstance().context.startActivity(myIntent);
                    } catch (Exception e1) {
                        Log.i("error :", "thisContext.startActivity(myIntent)");
                    }

                } else {
                    try {
                        Log.i("ADMIN ACT RUNNING", "calling showUpdateCompanionDialog");
                        AdministrationActivity.instance.showUpdateCompanionDialog();
                    } catch (Exception e1) {
                        Log.i("error :", "thisContext.startActivity(myIntent)");
                    }
                }

            } catch (Exception e) {
                Log.i("error :", "thisContext.startActivity(myIntent)");
            }
        }
    }

    /**
     * Returns the SDK transaction id, or -1 when no transfer object or peer is available or send
     * throws; the missing-peer case also starts a peer search, so the caller has to retry later.
     */
    public int sendFile(String filePathName) {
        Log.i("ConsumerServiceNew", "sendFile." + filePathName);
        try {
            if (fileTransfer != null && peerAgent != null) {
                lastTransactionId = fileTransfer.send(peerAgent, filePathName);
                return lastTransactionId;
            } else {
                Log.i("ConsumerServiceNew", "Peer could not be found. Try again.");
                findPeerAgents();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Receives file-transfer events from the listener built in the constructor.
     */
    public interface TransferCallback {

        void onTransferProgress(long progressRatio);

        void onCancelAllDone();

        void onTransferFailed();

        void onTransferDone();
    }

    /**
     * The map needs non-null "controlString" and "payload" entries, and the control string must
     * not be empty, or a runtime exception is thrown before anything is sent.
     */
    public boolean sendMessage(HashMap<String, String> controlDataSectionMap, NavigationMessage message) {


        //remove trailing "}" from controlDataSectionMap (add it back later after appending parameters)
        String controlDataSection = controlDataSectionMap.get("controlString").substring(0, controlDataSectionMap.get("controlString").length() - 1);

        // Splices two brace-delimited strings: the control string loses its closing brace, and the
        // payload loses its opening brace and gets a leading comma. For example "{a:1}" with
        // "{b:2}" becomes "{a:1,b:2}", while a payload of length 2 or less, such as "{}", just
        // closes the control string to "{a:1}".
        String fullMessage = "";
        if (controlDataSectionMap.get("payload").length() > 2) {
            // The payload entry is overwritten in place, so a later call with the same map sees
            // the already spliced value.
            controlDataSectionMap.put("payload", "," + controlDataSectionMap.get("payload").substring(1)); //add the comma and drop the payload's opening bracket
        } else {
            controlDataSectionMap.put("payload", "}"); //data is blank, so add the final curly bracket
        }

        fullMessage = controlDataSection + controlDataSectionMap.get("payload");

        // The message goes out on the channel of the first service channel entry, as bytes in the
        // platform default charset.
        if (this.connection != null) {
            if (fullMessage != null) {
                try {
                    Log.i("ConsumerServiceNew", "SENDING TEXT " + this.getServiceChannelId(0) + " - " + fullMessage);
                    this.connection.send(this.getServiceChannelId(0), fullMessage.getBytes());
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }

            }
        } else {
            Log.i("ConsumerServiceNew", "mConnectionHandler NULL");
            return false;
        }
        return false;
    }

    /**
     * The timer reset runs before the socket closes, and the app-rater check runs afterwards even
     * when closing throws.
     */
    public void closeConnection() {
        Log.e("ConsumerServiceNew", "closeConnection");

        try {
            this.resetTimer();

            if (this.connection != null) {
                this.connection.close();
                this.connection = null;
            }

        } catch (Exception e) {
            Log.i("onServiceConnectionLost", "Exception!");
            e.printStackTrace();
        }
        AdministrationActivity.maybeShowAppRater(context);
    }

    /**
     * Peer results come back asynchronously in onFindPeerAgentsResponse.
     */
    public void findPeers() {

        findPeerAgents();
    }

    /**
     * Marks the consumer session inactive. With maps present and a last loss reason of 513,
     * NavigationMessenger is disabled only if at least 5 seconds passed since startTime; a loss 3
     * seconds after connecting leaves it enabled.
     */
    public void resetTimer() {

        NavigationMessenger.consumerSessionActive = false;


        if (NavigationMessenger.mapsPresent) {
            if (WatchParameterParser.lastConnectionLostReason == 513) {
                if ((float) ((Calendar.getInstance().getTimeInMillis() - NavigationMessenger.startTime) / 1000.0) >= 5.0F) {
                    NavigationMessenger.enabled = false;
                }
            }
        }

        try {
            if (WatchParameterParser.sessionTimer != null) {
                Log.i("ConsumerServiceNew", "PURGING TIMER!");
                WatchParameterParser.sessionTimer.cancel();
                WatchParameterParser.sessionTimer.purge();
                // Cleared after cancel and purge so a later session can install a fresh timer.
                WatchParameterParser.sessionTimer = null;
            }
        } catch (Exception e) {
            Log.i("onServiceConnectionLost", "Exception!");
            e.printStackTrace();
        }
    }

    /**
     * Rate-limited to once per 60 seconds through lastNLServiceRestartTime; for example, a call 30
     * seconds after the last restart does nothing.
     */
    public void restartNLService() {

        if ((float) ((Calendar.getInstance().getTimeInMillis() - NavigationMessenger.lastNLServiceRestartTime) / 1000.0) >= 60.0F) {
            // The timestamp is updated before stopping, so a failed stop or start still counts as
            // a restart for the limit.
            NavigationMessenger.lastNLServiceRestartTime = Calendar.getInstance().getTimeInMillis();

            Log.i("NLService:", "Restarting...");
            Intent intent = new Intent(getApplicationContext(), NLService.class);
            try {
                context.stopService(intent);

            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                context.startService(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Result 0 with peers requests a connection to each one and records watchAppFound true. Result
     * 1794 records false, but only when autostart is on and launch_count is still 0, meaning no
     * connection has yet been counted. 1793 and all other results return without writing
     * preferences.
     */
    @Override
    protected void onFindPeerAgentsResponse(SAPeerAgent[] peerAgents, int result) {

        SharedPreferences globalSettings = PreferenceManager.getDefaultSharedPreferences(this.context);
        SharedPreferences.Editor editor;

        if ((result == 0) && (peerAgents != null)) {

            Log.i("ConsumerServiceNew", "FindPeerAgents PEER_AGENT_FOUND");
            for (SAPeerAgent peerAgent : peerAgents)
                requestServiceConnection(peerAgent);


            if (globalSettings == null) {
                return;
            }

            editor = globalSettings.edit();
            editor.putBoolean("watchAppFound", true);


        } else if (result == 1793) {

            Log.i("ConsumerServiceNew", "FindPeerAgents FINDPEER_DEVICE_NOT_CONNECTED");

            Log.i("ConsumerServiceNew", "Disconnected");
            return;

        } else if (result == 1794) {

            Log.i("ConsumerServiceNew", "FindPeerAgents FINDPEER_SERVICE_NOT_FOUND");

            Log.i("ConsumerServiceNew", "Disconnected");
            boolean autoStartAppWatch = globalSettings.getBoolean("preferences_checkbox_autostart_watch", true);
            long launchCount = globalSettings.getLong("launch_count", 0);
            // launch_count grows only in onServiceConnectionResponse, so after one counted
            // connection a missing watch service no longer triggers the administration screen.
            if (!autoStartAppWatch || launchCount != 0) {
                return;
            }

            launchAdministrationIfExpired();

            if (globalSettings == null) {
                return;
            }
            editor = globalSettings.edit();
            editor.putBoolean("watchAppFound", false);
        } else {
            Log.i("ConsumerServiceNew", "FindPeerAgents NoPeersFound");
            return;
        }

        // Reached only from the two branches that create the editor, and commit writes
        // synchronously.
        editor.commit();

    }

    @Override
    protected void onError(SAPeerAgent peerAgent, String errorMessage, int errorCode) {
        Log.i("ConsumerServiceNew", "onError:" + errorCode);
        super.onError(peerAgent, errorMessage, errorCode);
    }

    @Override
    protected void onPeerAgentsUpdated(SAPeerAgent[] peerAgents, int result) {
        // Runs on the field handler's looper and only logs; result 1 is treated as available.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (peerAgents != null) {
                    if (result == 1) {

                        Log.i("ConsumerServiceNew", "PEER_AGENT_AVAILABLE");
                    } else {

                        Log.i("ConsumerServiceNew", "PEER_AGENT_UNAVAILABLE");
                    }
                }
            }
        });
    }

    @Override
    protected void onServiceConnectionRequested(SAPeerAgent peerAgent) {
        // Every non-null incoming request is accepted without further checks.
        if (peerAgent != null) {
            acceptServiceConnectionRequest(peerAgent);
            Log.i("ConsumerServiceNew", "onServiceConnectionRequested");
        }
    }

    // receive the services connections

    @Override
    protected void onServiceConnectionResponse(SAPeerAgent peerAgent, SASocket thisConnection, int result) {
        // Result 0 stores the socket and peer and records the watch model; 0 and 1029 both go on
        // to reset session state, schedule the settings message, possibly restart NLService and
        // run the license check; other results are only logged.
        Log.i("ConsumerServiceNew", "onServiceConnectionResponse");

        if (result == 0 || result == 1029) {

            if (result == 0) {
                // For 1029, connection and peerAgent keep whatever values they already had.
                this.connection = (ServiceConnection) thisConnection;
                this.peerAgent = peerAgent;
                if (peerAgent.getAccessory() != null) {
                    // watchModelName keeps its previous value when the product id is null.
                    if (peerAgent.getAccessory().getProductId() != null) {
                        WatchParameterParser.watchModelName = peerAgent.getAccessory().getProductId();
                    }
                    // Called even when the product id is null.
                    WatchParameterParser.parseWatchModel(context, peerAgent.getAccessory().getProductId());

                    // Logs the watch product id to Firebase Analytics as a "watchModel" event.
                    Bundle analyticsData = new Bundle();
                    analyticsData.putString("watchModel", peerAgent.getAccessory().getProductId());
                    FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
                    analytics.logEvent("watchModel", analyticsData);


                }

            }

            try {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
                SharedPreferences.Editor editor = prefs.edit();

                // Compares against the previous startTime, which is reset a few lines below, so a
                // new connection within 5 seconds of the last one does not raise launch_count; one
                // 60 seconds later raises, for example, 0 to 1.
                if ((float) ((Calendar.getInstance().getTimeInMillis() - NavigationMessenger.startTime) / 1000.0) >= 5.0F) {
                    long launchCount = prefs.getLong("launch_count", 0) + 1;
                    editor.putLong("launch_count", launchCount);
                    editor.apply();
                    Log.i("launch_count", launchCount + "");
                }
                NavigationMessenger.unusedFlag = false;

            } catch (Exception e) {
                Log.i("error", e.toString());
            }

            Log.e("ConsumerServiceNew", "CONNECTION_SUCCESS:" + result);
            // These resets make the next watch exchange start from the "INITIAL" event with
            // unknown units.
            NavigationMessenger.sessionReady = true;
            WatchParameterParser.lastWatchEvent = "INITIAL";
            WatchParameterParser.watchUnits = "NA";
            NotificationReader.firstVoiceSent = false;
            NotificationReader.farWarningSpoken = true;

            NavigationMessenger.providerSessionActive = false;
            NavigationMessenger.consumerSessionActive = true;

            NavigationMessenger.lastNotificationTime = Calendar.getInstance().getTimeInMillis();
            NavigationMessenger.startTime = Calendar.getInstance().getTimeInMillis();

            try {
                SharedPreferences globalSettings = PreferenceManager.getDefaultSharedPreferences(this.context);
                // The stored resolution and shape default to -1, -1 and 1 when they have never
                // been saved.
                WatchParameterParser.watchHeight = globalSettings.getInt("device_watchResoultionHeight", -1);
                WatchParameterParser.watchWidth = globalSettings.getInt("device_watchResoultionWidth", -1);
                WatchParameterParser.watchIsCircular = globalSettings.getInt("device_watchDisplayIsCircular", 1);

            } catch (Exception e) {
                Log.i("error", e.toString());
            }

            // When a resolution is already known, the initial message is sent immediately instead
            // of waiting for the watch.
            if (WatchParameterParser.watchHeight != -1) {
                Log.i("ConsumerServiceNew", "build message early");
                NavigationMessenger.sendMessage(this.context, null, "INITIAL", false);
            }


            // A new local handler shadows the field and binds to the current thread's looper.
            Handler handler = new Handler();

            // After 2 seconds, the settings map goes through sendMessage, which needs this
            // connection to still be open and the map to carry both keys it reads.
            handler.postDelayed(new Runnable() {
                public void run() {
                    HashMap<String, String> controlDataSection = WatchParameterParser.buildSettingsMap(context);

                    ConsumerServiceNew.this.sendMessage(controlDataSection, null);
                }

            }, 2000);


            NLService nls = NLService.getInstance();

            // Restarts only a running NLService, subject to the 60-second limit in
            // restartNLService.
            if (nls != null) {
                restartNLService();
            } else {
                Log.i("ERROR:", "NLService is NULL!");
            }

            try {
                // The device id, AppInfo.appKey and the package name together key the policy's
                // encrypted license cache to this device and app.
                String android_id = Settings.Secure.getString(this.context.getContentResolver(),
                        Settings.Secure.ANDROID_ID);

                licenseChecker = new AppInfo();

                // A license check starts on every connection response that reaches this point,
                // with the result going to the AppInfo callback.
                runLicenseCheck(new LicenseChecker(context, new ServerManagedPolicy(context, new AESObfuscator(AppInfo.appKey, this.context.getPackageName(), android_id)), "MIIBIjANBgkqhkiG9w0EBJPSJDBHUF3PSFVBNfYIQUBCl3SpHsBOXjh5k5GVvbKon+9PaZjeQSY5Pxn1jbK7TESp9qr1D9+byfHLQFIXfZQQkgaMPVpBsSzOhFCY7efSKV4kbl13eWLAeiYd+rt+W08/b+aKE3Wi6tIndqBjDJXZd2/a8yi2qmZKlV3QwdDC/hfrcVAi7QmESXUyHisY/ROyMGArWnOTtvXUicFCdsj+2daANANN2yFQB2nDCOh2DCGizwLDIcEeXvt1tupZruz7YHMO87uVwip5SwLVhMIIwv5dLvSeX2I87kpOzVHZLhyCEbLhrpzGx8ep9MPfoeYwhtygYxM2f3G+lj99K89Pf56Qy+l3s2zcs/pCB9CnDLCBYGRZ"));

            } catch (Exception e) {
                Log.i("error", e.toString());
            }

        } else {
            // 1040 and other failures only log, leaving connection and peer state unchanged.
            if (result == 1029) {

                Log.e("ConsumerServiceNew", "CONNECTION_ALREADY_EXIST");
            } else if (result == 1040) {
                Log.e("ConsumerServiceNew", "CONNECTION_DUPLICATE_REQUEST");
            } else {

                Log.e("ConsumerServiceNew", "ConnectionFailure");
            }
        }
    }

    /**
     * Created by the SDK through serviceConnectionClass; as an inner class it reaches the agent's
     * context, file transfer and callback.
     */
    public class ServiceConnection extends SASocket {
        public ServiceConnection() {
            super(ServiceConnection.class.getName());
        }

        @Override
        public void onError(int channelId, String errorMessage, int errorCode) {
            Log.i("ConsumerServiceNew", "onError:" + errorCode);
        }

        @Override
        public void onReceive(int channelId, byte[] data) {
            // Watch bytes are decoded with the platform default charset.
            final String strToUpdateUI = new String(data);
            Log.e("ConsumerServiceNew", "onReceive:" + strToUpdateUI);


            // Each message from the watch marks the consumer session active and the provider
            // session inactive.
            NavigationMessenger.providerSessionActive = false;
            NavigationMessenger.consumerSessionActive = true;


            // The parser returns the watch event name, which becomes the event of the reply sent
            // below.
            String lastWatchEventLocal = WatchParameterParser.parseParameters(context, strToUpdateUI);

            Log.i("ConsumerServiceNew", "onReceive:lastWatchEvent:" + lastWatchEventLocal);


            NLService nls = NLService.getInstance();
            if (nls != null) {

                nls.isMapsNotificationActive(true, true);

            }

            Log.i("ConsumerServiceNew", "onReceive:buildMessage:" + lastWatchEventLocal);

            // The reply for the parsed event goes out through NavigationMessenger.
            NavigationMessenger.sendMessage(context, null, lastWatchEventLocal, true);

        }


        @Override
        protected void onServiceConnectionLost(int reason) {
            Log.i("ConsumerServiceNew", "onServiceConnectionLost" + reason);
            try {
                if (fileTransfer != null) {
                    if (transferCallback != null) {
                        transferCallback.onTransferFailed();
                    }
                }

                ConsumerServiceNew.this.peerAgent = null;
                WatchParameterParser.lastConnectionLostReason = reason;
                if (reason == 521) {

                    Log.e("ConsumerServiceNew",
                            "onServiceConnectionLost:CONNECTION_LOST_DEVICE_DETACHED");
                } else if (reason == 513) {

                    Log.e("ConsumerServiceNew",
                            "onServiceConnectionLost:CONNECTION_LOST_PEER_DISCONNECTED");
                } else if (reason == 512) {

                    Log.e("ConsumerServiceNew",
                            "onServiceConnectionLost:CONNECTION_LOST_UNKNOWN_REASON");
                }

                ConsumerServiceNew.this.closeConnection();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Throttles reconnection: a first call only seeds lastAgentRestartTime, so it never restarts
     * the agent. More than 10 seconds since the last restart releases and re-requests the agent;
     * otherwise more than 5 seconds since the previous attempt starts a peer search. Because every
     * call updates lastStartAttemptTime, calls 3 seconds apart, within 10 seconds of a restart, do
     * nothing.
     */
    public void startWatchApp() {
        try {
            if (NavigationMessenger.lastAgentRestartTime == 0) {
                NavigationMessenger.lastAgentRestartTime = Calendar.getInstance().getTimeInMillis();
            }

            float dormancy = (float) ((Calendar.getInstance().getTimeInMillis() - NavigationMessenger.lastAgentRestartTime) / 1000.0);
            float dormancySinceLastStartAttempt = (float) ((Calendar.getInstance().getTimeInMillis() - WatchParameterParser.lastStartAttemptTime) / 1000.0);
            WatchParameterParser.lastStartAttemptTime = Calendar.getInstance().getTimeInMillis();
            Log.e("ConsumerServiceNew", "startWatchApp:" + dormancy + " " + dormancySinceLastStartAttempt);

            if (dormancy > 10.0F) {
                NavigationMessenger.lastAgentRestartTime = Calendar.getInstance().getTimeInMillis();
                NLService nls = NLService.getInstance();
                if (nls != null) {
                    if (NLService.consumerService != null) {
                        Log.i("STARTWATCHAPP", "RESTARTING AGENT...");
                        // The released agent is the one NLService holds, which need not be this
                        // object; the new agent arrives through NLService's consumerAgentCallback.
                        NLService.consumerService.releaseAgent();
                        SAAgentV2.requestAgent(getApplicationContext(), ConsumerServiceNew.class.getName(), nls.consumerAgentCallback);
                    } else {
                        Log.i("STARTWATCHAPP", "ERROR: CONSUMER SERVICE IS NULL!!!");
                        return;
                    }
                } else {
                    Log.i("STARTWATCHAPP", "ERROR: NLSERVICE IS NULL!!!");
                    return;
                }
            } else if (dormancySinceLastStartAttempt > 5.0F) {
                Log.i("ConsumerServiceNew", "findPeers");
                findPeers();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
