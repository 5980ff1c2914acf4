/*
 * Runs the phone-side agent that accepts watch connections from the accessory framework, keeps the
 * socket it gets, and exchanges navigation data and files over it. When a connection is accepted,
 * onServiceConnectionResponse stores the socket and peer and resets shared session state held in
 * static fields of NavigationMessenger, WatchParameterParser and NotificationReader. It then sends
 * an early message and a delayed settings message, and starts a license check and an analytics
 * event. Incoming bytes reach ServiceConnection.onReceive, which parses them with
 * WatchParameterParser and answers through NavigationMessenger. Losing the connection runs
 * closeConnection, which calls stopTimer and clears the socket, so later sendControlMessage calls
 * report the watch as not connected.
 */
package calvovio.app.gears3navigation;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.accessory.SA;
import com.samsung.android.sdk.accessory.SAAgentV2;
import com.samsung.android.sdk.accessory.SAAuthenticationToken;
import com.samsung.android.sdk.accessory.SAPeerAgent;
import com.samsung.android.sdk.accessory.SASocket;
import com.samsung.android.sdk.accessoryfiletransfer.SAFileTransfer;
import com.samsung.android.sdk.accessoryfiletransfer.SAft;

import java.util.Calendar;
import java.util.HashMap;

public class ProviderServiceNew extends SAAgentV2 {

    /**
     * Shared static preferences object; every constructed agent replaces it with a new instance.
     */
    public static EncryptedPreferences preferences;
    /**
     * Assigned only as the last step of the constructor, so a constructor that returns early
     * leaves getInstance returning whatever was stored before.
     */
    public static ProviderServiceNew instance;

    public static final String TAG = "ProviderServiceNew";
    public static FirebaseAnalytics analytics;
    /**
     * Replaced with a new AppInfo on each accepted connection, just before checkLicense uses it.
     */
    private LicenseCheckerCallback	licenseCallback;
    /**
     * Passed to the agent's super constructor, so sockets the framework creates for this agent are
     * ServiceConnection objects.
     */
    private static final Class<ServiceConnection> serviceClass = ServiceConnection.class;
    /**
     * Non-null from a successful connection response until closeConnection; sendControlMessage and
     * onReceive both test it to decide whether the watch is reachable.
     */
    private ServiceConnection connection = null;
    /**
     * Created on the thread that builds the agent; onPeerAgentsUpdated posts its logging onto it.
     */
    Handler handler = new Handler();
    private SAPeerAgent peerAgent = null;
    private Context context;
    /**
     * Holds the id returned by the last successful fileTransfer.send; stays -1 until then.
     */
    private int transactionId = -1;
    private SAFileTransfer fileTransfer = null;
    private SAFileTransfer.EventListener eventListener = null;
    /**
     * Read from NLService.voiceSupport once, at construction; later changes to that field are not
     * seen here.
     */
    private TransferCallback transferCallback = NLService.voiceSupport;

    /**
     * Receives file-transfer events forwarded by eventListener, plus a failure when the connection
     * drops while a file-transfer object exists.
     */
    public interface TransferCallback {
        void onCancelSucceeded();

        void onTransferFailed();

        void onTransferSucceeded();

        void onProgressUpdated(long progress);
    }

    /**
     * A null checker is ignored, and any exception thrown while starting the check is only logged,
     * so connection setup continues either way.
     */
    private void checkLicense(LicenseChecker checker) {
        try {

            if (checker !=null) checker.checkAccess(licenseCallback);

        } catch (Exception e) {
            Log.i("License","Exception!");
            e.printStackTrace();
        }
    }

    public static ProviderServiceNew getInstance() {
        return instance;
    }

    /**
     * Splices the payload JSON into the control JSON. Example: controlString {"a":1} becomes
     * {"a":1 and payload {"b":2} becomes ,"b":2}, giving {"a":1,"b":2}. A payload of two
     * characters or fewer such as {} is replaced by }, giving {"a":1}. The map is modified in
     * place. A missing or empty controlString throws before the try block, so the exception
     * reaches the caller.
     */
    public boolean sendControlMessage(HashMap<String, String> paraMap, NavigationMessage msg) {
        String s = paraMap.get("controlString");
        s = s.substring(0,s.length()-1);

        //Cut brackets of payload string, store it back in the map and connect it to s
        if (paraMap.get("payload").length() > 2) {
            paraMap.put("payload", ","+ paraMap.get("payload").substring(1));
        }
        else paraMap.put("payload", "}");
        s = s + paraMap.get("payload");

        // Returns true only when the socket accepted the bytes. Without a connection it clears the
        // last sent message and disables dimming, and a send exception returns false.
        try {
            //Send notification to watch.
            if (connection != null) {
                Log.i(TAG,"SENDING TEXT "+getServiceChannelId(0)+" - "+s);
                // Bytes use the platform default charset and go out on the channel reported for
                // index 0.
                connection.send(getServiceChannelId(0), s.getBytes());
                return true;
            }
            else {
                Log.i("ERROR","GEAR NOT CONNECTED");
                NavigationMessenger.lastSentMessage = new HashMap<>();
                NavigationMessenger.lastSentMessage.put("controlString", "");
                NavigationMessenger.lastSentMessage.put("payload", "");
                WatchParameterParser.dimmingAllowed = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return false;
    }

    /**
     * Returns the transaction id from the transfer service, or -1. When either the transfer object
     * or the peer is missing it starts a peer search, but onFindPeerAgentsResponse only logs, so
     * the caller has to retry later. peerAgent is set only by a successful connection response.
     */
    public int sendFile(final String filePath) {
        Log.i(TAG,"sendFile."+filePath);

        try {
            if (fileTransfer != null && peerAgent != null) {
                transactionId = fileTransfer.send(peerAgent, filePath);
                return transactionId;
            } else {
                Log.i(TAG,"Peer could not be found. Try again.");
                findPeerAgents();
                return -1;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    protected void onAuthenticationResponse(SAPeerAgent peerAgent,
                                            SAAuthenticationToken authToken, int result) {

    }

    @Override
    protected void onError(SAPeerAgent peerAgent, String errorMessage, int errorCode) {
        super.onError(peerAgent, errorMessage, errorCode);
    }

    /**
     * Only logs the result; found peers are not stored or connected to.
     */
    @Override
    protected void onFindPeerAgentsResponse(SAPeerAgent[] peerAgents, int result) {
        Log.d(TAG, "onFindPeerAgentResponse : result =" + result);
    }

    @Override
    protected void onPeerAgentsUpdated(SAPeerAgent[] peerAgents, int result) {
        handler.post(new Runnable() {

            @Override
            public void run() {
                // Logging runs on handler's thread; the update changes no state.
                if (peerAgents != null) {
                    // 1: peer agent available
                    if (result == 1) {
                        Log.i(TAG, "PEER_AGENT_AVAILABLE");
                    } else {
                        Log.i(TAG, "PEER_AGENT_UNAVAILABLE");
                    }
                }
            }
        });
    }

    /**
     * Every non-null connection request is accepted, with no check of the peer.
     */
    @Override
    protected void onServiceConnectionRequested(SAPeerAgent peerAgent) {
        if (peerAgent != null) {
            acceptServiceConnectionRequest(peerAgent);
        }
    }

    /**
     * Compares the class name against every running service the ActivityManager reports; it needs
     * context, which the constructor sets.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * stopTimer runs before the socket is closed, so the session flags and timer are cleared even
     * if close throws. The app rater prompt runs after both steps, whether or not they failed.
     */
    public void closeConnection() {
        Log.e(TAG, "closeConnection");

        try {
            stopTimer();
            if (connection != null) {
                connection.close();
                connection = null;
            }
        }
        catch (Exception e1) {
            Log.i("onServiceConnectionLost",  "Exception!");
            e1.printStackTrace();
        }

        AdministrationActivity.maybeShowAppRater(context);

    }

    /**
     * Returns true when the caller should give up on initialization. Only the type that logs the
     * update recommendation returns false; all other types, and any exception inside this method,
     * return true.
     */
    private boolean handleSsdkError(SsdkUnsupportedException ssdkException) {
        try {
            ssdkException.printStackTrace();
            int errType = ssdkException.getType();

            if (errType == 0 || errType == SsdkUnsupportedException.DEVICE_NOT_SUPPORTED) {
                // no message for these types

            } else if (errType == SsdkUnsupportedException.LIBRARY_NOT_INSTALLED) { // Your application should be aware that it is not working properly any more because the required SDK does not exist.
                Log.e(TAG, "You need to install Samsung Accessory SDK to use this application.");
            } else if (errType == 3) { // Your application should be aware that it is not working properly any more because the required SDK needs to be updated.

                Log.e(TAG, "You need to update Samsung Accessory SDK to use this application.");
            } else if (errType == 4) {

                Log.e(TAG, "We recommend that you update your Samsung Accessory SDK before using this application.");
                return false;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    @Override
    protected void onServiceConnectionResponse(SAPeerAgent peerAgent, SASocket socket, int result) {
        try {
            // 0: CONNECTION_SUCCESS, 1029: CONNECTION_ALREADY_EXIST
            if (result == 0 || result == 1029) {

                // Only a new connection replaces the stored socket and peer; for 1029 the existing
                // socket is kept and the rest of the session setup still runs.
                if (result == 0) {
                    connection = (ServiceConnection) socket;
                    this.peerAgent = peerAgent;
                    if (peerAgent.getAccessory() != null) {
                        if (peerAgent.getAccessory().getProductId() != null) {
                            WatchParameterParser.watchModelName = peerAgent.getAccessory().getProductId();
                        }
                        // The model is parsed even when the product id is null, but only when an
                        // accessory is present.
                        WatchParameterParser.parseWatchModel(context,peerAgent.getAccessory().getProductId());
                    }
                }

                Log.i("NEW:", "onServiceConnectionResponse RESPONDING TO NEW SESSION:" + result + ":"+ socket +":");

                // When the consumer session is active, launch counting is skipped, but the code
                // below still marks the provider session active and the consumer session inactive.
                if (NavigationMessenger.consumerSessionActive == true) {
                    Log.e("ERROR","connection request to provider service although consumer service connected... ignoring request!");
                } else {
                    try {
                        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
                        SharedPreferences.Editor editor = settings.edit();

                        // The launch is counted only if at least 5 s passed since the previous
                        // session start. For example, a reconnect 3 s later is not counted.
                        // startTime is renewed further down, after this check.
                        double diff = Calendar.getInstance().getTimeInMillis() - NavigationMessenger.startTime;
                        float diffSeconds = (float) (diff / 1000.0);

                        if (diffSeconds >= 5) {
                            long launchCount = settings.getLong("launch_count", 0) + 1;
                            editor.putLong("launch_count", launchCount);
                            editor.apply();
                            Log.i("launch_count", "" + launchCount);
                        }
                        // Cleared on every accepted session that is not skipped above, even when
                        // the launch was not counted.
                        NavigationMessenger.unusedFlag = false;
                    }
                    catch (Exception e1) {
                        Log.i("error",e1.toString());
                    }
                }

                // Resets per-session state so the first event of this session is treated as
                // INITIAL and the watch's units are unknown until it reports them.
                NavigationMessenger.sessionReady = true;
                WatchParameterParser.lastWatchEvent = "INITIAL";
                WatchParameterParser.watchUnits = "NA";
                NotificationReader.firstVoiceSent = false;
                NotificationReader.farWarningSpoken = true;
                NavigationMessenger.providerSessionActive = true;
                NavigationMessenger.consumerSessionActive = false;
                NavigationMessenger.lastNotificationTime = Calendar.getInstance().getTimeInMillis();
                NavigationMessenger.startTime = Calendar.getInstance().getTimeInMillis();

                try {
                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
                    // -1 means no resolution has been stored yet, and the circular flag defaults
                    // to 1. The height read here decides below whether an early message can be
                    // built.
                    WatchParameterParser.watchHeight = settings.getInt("device_watchResoultionHeight", -1);
                    WatchParameterParser.watchWidth = settings.getInt("device_watchResoultionWidth", -1);
                    WatchParameterParser.watchIsCircular = settings.getInt("device_watchDisplayIsCircular", 1);

                } catch (Exception e1) {
                    Log.i("error", e1.toString());
                }

                // An early INITIAL message is sent only when the stored height is known; the
                // settings message below is sent 2 s later either way.
                if (WatchParameterParser.watchHeight != -1) {
                    Log.i(TAG,"build message early");
                    NavigationMessenger.sendMessage(context,null,"INITIAL",false);
                }

                // The new Handler binds to the looper of the thread running this callback, and the
                // delayed settings message goes out only if connection is still non-null by then.
                new Handler().postDelayed(new Runnable() {

                    public void run() {
                        HashMap<String, String> paraMap = WatchParameterParser.buildSettingsMap(context);
                        ProviderServiceNew.this.sendControlMessage(paraMap,null);
                    }
                }, 2000);

                // Despite its name, restartNlService only records the check time (see that
                // method).
                if (NLService.getInstance() != null) {
                    restartNlService();
                }
                else {
                    Log.i("ERROR:","NLService is NULL!");
                }

                // A license check starts on every accepted connection. The device's Android ID and
                // package name feed the policy's local storage key, and the result goes to the
                // AppInfo callback.
                try {
                    String androidId = Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID);
                    licenseCallback = new AppInfo();
                    checkLicense(
                            new LicenseChecker(context,
                                    new ServerManagedPolicy(context, new AESObfuscator(AppInfo.appKey, context.getPackageName(), androidId)), "MIIBIjANBgkqhkiG9w0EBJPSJDBHUF3PSFVBNfYIQUBCl3SpHsBOXjh5k5GVvbKon+9PaZjeQSY5Pxn1jbK7TESp9qr1D9+byfHLQFIXfZQQkgaMPVpBsSzOhFCY7efSKV4kbl13eWLAeiYd+rt+W08/b+aKE3Wi6tIndqBjDJXZd2/a8yi2qmZKlV3QwdDC/hfrcVAi7QmESXUyHisY/ROyMGArWnOTtvXUicFCdsj+2daANANN2yFQB2nDCOh2DCGizwLDIcEeXvt1tupZruz7YHMO87uVwip5SwLVhMIIwv5dLvSeX2I87kpOzVHZLhyCEbLhrpzGx8ep9MPfoeYwhtygYxM2f3G+lj99K89Pf56Qy+l3s2zcs/pCB9CnDLCBYGRZ")
                    );
                } catch (Exception e) {
                    Log.i("error",e.toString());
                }

                // For result 1029 the accessory comes from the peer passed in, not the stored one;
                // a missing accessory throws here and is only logged, so analytics is skipped.
                try {
                    Bundle bundle = new Bundle();
                    bundle.putString("watchModel",peerAgent.getAccessory().getProductId());
                    FirebaseAnalytics.getInstance(context).logEvent("watchModel",bundle);

                    if (NLService.tracker != null) {
                        Tracker tracker = NLService.tracker;
                        HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
                        eventBuilder.setCategory("watchModel");
                        eventBuilder.setAction(peerAgent.getAccessory().getProductId());
                        tracker.send(eventBuilder.build());
                    }

                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Maps the framework's result codes to log text; any code not listed is logged with
            // its number.
            String log = null;
            if (result == 0) {
                log = "onServiceConnectionResponse, CONNECTION_SUCCESS";
            } else if (result == 1029) {
                log = "onServiceConnectionResponse, CONNECTION_ALREADY_EXIST";
            } else if (result == 1028) {
                log = "onServiceConnectionResponse: CONNECTION_FAILURE_DEVICE_UNREACHABLE";
            } else if (result == 1033) {
                log = "onServiceConnectionResponse: CONNECTION_FAILURE_INVALID_PEERAGENT";
            } else if (result == 1280) {
                log = "onServiceConnectionResponse: CONNECTION_FAILURE_NETWORK";
            } else if (result == 1030) {
                log = "onServiceConnectionResponse: CONNECTION_FAILURE_PEERAGENT_NO_RESPONSE";
            } else if (result == 1031) {
                log = "onServiceConnectionResponse: CONNECTION_FAILURE_PEERAGENT_REJECTED";
            } else {
                log = String.format("onServiceConnectionResponse: unknown result (%d)", result);
            }
            Log.i(TAG,log);
        } catch (Exception e) {
            Log.i(" onServiceConnection",e.toString());
        }
        Log.i("Finished:", "RESPONDING TO NEW SESSION");
    }

    /**
     * Declared as an inner class so it can use the outer agent's connection, context and peerAgent
     * fields.
     */
    public class ServiceConnection extends SASocket {
        public ServiceConnection() {
            super(ServiceConnection.class.getName());
        }


        @Override
        public void onError(int channelId, String errorMessage, int errorCode) {
        }

        @Override
        public void onReceive(int channelId, byte[] data) {
            String contents;
            boolean serviceRunning;

            // Data that arrives after closeConnection cleared the socket is dropped.
            if (connection == null) return;
            // Decoded with the platform default charset.
            contents = new String(data);
            Log.e(TAG, "onReceive:"+contents);
            serviceRunning = isServiceRunning(NLService.class);
            Log.i("NLSERVICE","service running: "+serviceRunning);
            // The check relies on isServiceRunning; restartNlService itself only records a
            // timestamp.
            if (!serviceRunning) {
                restartNlService();
            }

            // The parser stores the watch parameters it reads and returns the event string that is
            // then passed to NavigationMessenger.sendMessage.
            contents = WatchParameterParser.parseParameters(context,contents);

            NLService service = NLService.getInstance();
            if (service != null) {
                service.isMapsNotificationActive(true,true);
            }

            NavigationMessenger.sendMessage(context,null,contents,true);
        }

        @Override
        protected void onServiceConnectionLost(int reason) {

            Log.i(TAG ,"onServiceConnectionLost" + reason);
            // Stored before closeConnection, because stopTimer reads this value to decide whether
            // to disable NavigationMessenger.
            WatchParameterParser.lastConnectionLostReason = reason;

            try {
                if (fileTransfer != null) {
                    // A failure is reported whenever a transfer object exists, even if no transfer
                    // was in progress.
                    if (transferCallback != null) transferCallback.onTransferFailed();
                }
                // Clearing the peer makes the next sendFile start a new peer search instead of
                // sending.
                peerAgent = null;

                switch (reason) {
                    case 513:
                        Log.e(TAG, "onServiceConnectionLost:CONNECTION_LOST_PEER_DISCONNECTED");
                        break;
                    case 512:
                        Log.e(TAG, "onServiceConnectionLost:CONNECTION_LOST_UNKNOWN_REASON");
                        break;
                    case 521:
                        Log.e(TAG, "onServiceConnectionLost:CONNECTION_LOST_DEVICE_DETACHED");
                        break;

                }

                closeConnection();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    public class LocalBinder extends Binder {
    }


    /**
     * Marks the provider session inactive. Only when maps are present and the last loss was a peer
     * disconnect (513) does it also turn NavigationMessenger off. The timer is cancelled, purged
     * and nulled.
     */
    public void stopTimer() {

        NavigationMessenger.providerSessionActive = false;

        // 513: connection lost because the peer disconnected
        if ((NavigationMessenger.mapsPresent) && (WatchParameterParser.lastConnectionLostReason == 513)) {
            NavigationMessenger.enabled = false;
        }

        try {
            if (WatchParameterParser.sessionTimer != null) {
                Log.i(TAG,"PURGING TIMER!");
                WatchParameterParser.sessionTimer.cancel();
                WatchParameterParser.sessionTimer.purge();
                WatchParameterParser.sessionTimer = null;
            }
        } catch (Exception e) {
            Log.i("onServiceConnectionLost",  "Exception!");
            e.printStackTrace();
        }
    }

    public void restartNlService() {
        // no restart is performed; only the time of the last check is recorded
        double diff1;
        diff1 = Calendar.getInstance().getTimeInMillis() - NavigationMessenger.lastNLServiceRestartTime;
        float diffSeconds1 = (float) (diff1 / 1000.0);

        // lastNLServiceRestartTime moves only when 60 s or more have passed. Calls within that
        // window do nothing.
        if (diffSeconds1 >= 60) {
            NavigationMessenger.lastNLServiceRestartTime = Calendar.getInstance().getTimeInMillis();
            Log.i("NLService:","NOT Restarting...");
        }
    }
    /**
     * Setup order matters. A failed file-transfer initialization returns before fileTransfer,
     * analytics and instance are set. A failed accessory initialization returns unless
     * handleSsdkError answers false. instance is published last.
     */
    public ProviderServiceNew(Context context) {
        super(TAG, context,
                serviceClass);
        new LocalBinder();
        this.context = context;
        // Replaces the shared static preferences object with one built from the fixed name and key
        // string.
        preferences = new EncryptedPreferences(context, "administration-preferences", "JopRH053b7Ogw17Yxmh7Og>0AB7Y28XEvbQcnXpEZ4j9PtqzFLtm2V3KBXjTO1V704=", true);
        // Forwards transfer events to transferCallback, which may be null, so every call is
        // guarded and exceptions are only printed.
        eventListener = new SAFileTransfer.EventListener() {

            @Override
            public void onCancelAllCompleted(int errorCode) {
                try {
                    // Only code 0 reaches the callback; 12 and 13 get extra log lines, and the
                    // error-level log below runs for every code, including 0.
                    if (errorCode == 0) {
                        if (transferCallback != null)
                            transferCallback.onCancelSucceeded();
                    } else if (errorCode == 13) {
                        String errString = "onCancelAllCompleted : ERROR_TRANSACTION_NOT_FOUND.";
                        Log.i(TAG, errString);
                    } else if (errorCode == 12) {
                        String errString = "onCancelAllCompleted : ERROR_NOT_SUPPORTED.";
                        Log.i(TAG, errString);
                    }
                    Log.e(TAG, "onCancelAllCompleted: Error Code " + errorCode);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onProgressChanged(int id, int percent) {

                Log.d(TAG, "onProgressChanged : " + percent + " for transaction : " + id);
                try {

                    if (transferCallback != null) {
                        // The SDK's int percentage is passed through as the long progress value.
                        transferCallback.onProgressUpdated(percent);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onTransferCompleted(int id, String fileName, int errorCode) {

                Log.d(TAG, "onTransferCompleted: tr id : " + id + " file name : " + fileName + " error : " + errorCode);

                try {

                    // Any non-zero code counts as a failure; the file name and id are only logged.
                    if (errorCode == 0) {

                        Log.d(TAG, "transfer successful");

                        if (transferCallback != null) transferCallback.onTransferSucceeded();

                    } else {
                        Log.d(TAG, "transfer error");

                        if (transferCallback != null) transferCallback.onTransferFailed();


                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onTransferRequested(int id, String fileName) {
                //nothing
            }
        };

        SAft mySAft = new SAft();
        try {
            mySAft.initialize(context);
        } catch (SsdkUnsupportedException e) {
            // try to handle SsdkUnsupportedException
            if (e.getType() == SsdkUnsupportedException.DEVICE_NOT_SUPPORTED) {
                Log.i(TAG, "Cannot initialize, DEVICE_NOT_SUPPORTED");
            } else if (e.getType() == SsdkUnsupportedException.LIBRARY_NOT_INSTALLED) {
                Log.i(TAG, "Cannot initialize, LIBRARY_NOT_INSTALLED.");
            } else {
                Log.i(TAG, "Cannot initialize, UNKNOWN.");
            }
            e.printStackTrace();
            return;
        } catch (Exception e1) {
            Log.i(TAG, "Cannot initialize, SAft.");
            e1.printStackTrace();

            return;
        }
        try {
            // If this constructor throws, fileTransfer stays null and the constructor continues.
            fileTransfer = new SAFileTransfer(this, eventListener);
        } catch (Exception e) {
            e.printStackTrace();
        }


        try {
            SA mAccessory = new SA();
            try {
                mAccessory.initialize(context);
            } catch (SsdkUnsupportedException e) {
                // try to handle SsdkUnsupportedException
                if (handleSsdkError(e) == true) {
                    return;
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }

            analytics = FirebaseAnalytics.getInstance(context);

            instance = this;
            PreferenceManager.getDefaultSharedPreferences(context);


        } catch (Exception e1) {
        }
    }
}
