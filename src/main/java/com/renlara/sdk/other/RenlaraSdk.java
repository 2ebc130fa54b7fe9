/*
 * Singleton that starts the SDK in stages. initialize registers the connectivity and configuration
 * receivers, sets up server, image and download settings once, and starts the startup task.
 * activate then loads the registration ID, builds the RSA-encrypted key pair, asks for a client ID
 * and loads saved reports and ads. onResume unregisters the receivers and flushes pending reports.
 * State moves from idle to initialized to activated, and the token sent with requests is the
 * custom ID when one is set, otherwise a random default.
 */
package com.renlara.sdk.other;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.Base64;

import java.util.ArrayList;

import unnamed.BaseRequestManager;
import unnamed.ConfigChangeReceiver;
import unnamed.ReportManager;
import unnamed.RetryingRequestTask;
import unnamed.StartupTask;

/**
 * SDK管理类
 *
 */
public final class RenlaraSdk {

    private static final String SDK_SP_NAME = "com.renlara.default";

    /**
     * Preference key holding the milliseconds from the first initialize to an onResume, read back
     * by reportLaunchDuration as an integer.
     */
    private static final String KEY_LAUNCH_DURATION = "_ld";

    private static final String REGISTRATION_ID = "renlara_id";

    /**
     * 默认的ID
     */
    private static String defaultToken = "7C3Fm84UnMDQ57UN51MLJf5NOQ8nTyBp";

    /**
     * No code returns the state to idle, so initSdk and activate's steps each run at most once per
     * process.
     */
    private static final int STATE_IDLE = 1;

    private static final int STATE_INITIALIZED = 2;

    private static final int STATE_ACTIVATED = 3;

    private static RenlaraSdk sInstance;
	
	private long startTime;//启动时间
	
	private int versionCode;
	
	private SdkListener listener;

    private volatile int state = STATE_IDLE;

    private String registrationId;

    private long duration;

    private String customId;

    /**
     * True until a launch duration has been reported. onResume sets it back to true when the app's
     * version code is unchanged, so the next initialize reports again.
     */
    private boolean launchPending;

    private ArrayList<BaseRequester> keyPairs;

    private String publicKey;

    private String packageName;

    private FilterLists filterLists;

    private ConfigChangeReceiver configReceiver;

    private RenlaraSdk() {
        // Starting true makes the first initialize report the launch duration.
        launchPending = true;
    }

    public static synchronized RenlaraSdk getInstance() {
        if(sInstance == null) {
            sInstance = new RenlaraSdk();
        }

        return sInstance;
    }

    public static void setVersionCode(RenlaraSdk sdk, int versionCode) {
        sdk.versionCode = versionCode;
    }

    private void initSdk(Context context) {
        // Installs the retrying task as the request manager's current task before any request goes
        // out.
        BaseRequestManager.currentTask = new RetryingRequestTask<>();

        ServerConfig config = ServerConfig.getInstance();
        config.setServerUrl("http://mydev.sdkhost.example/phone/index.php");
        // Replies are parsed into ResponsePacket by ServerConfig's parseReply; only the response
        // class is kept there.
        config.setPacketClasses(CommandRequest.class, ResponsePacket.class);

        ImageLoader.getInstance().setCacheDir(context, "renlara/cache");
        // The cache directory is set, but with disk caching off, images are held in memory only.
        ImageLoader.getInstance().setDiskCacheEnabled(false);

        DownloadManager dm = DownloadManager.getInstance();
        // Downloads go under a subdirectory named after the app's package, with 500 as the minimum
        // interval and no notifications.
        dm.setMinInterval(500);
        dm.setNotifyEnabled(false);
        dm.setSubDirectory("download/" + context.getPackageName());

    }

    private void registerReceivers(Context context) {
        ReportManager.getInstance().registerConnectivity(context);
        ClickTracker.getInstance().registerConnectivity(context);

        registerConfigReceiver(context);
    }

    private void loadSavedData(Context context) {
        ReportManager.getInstance().loadSavedReports(context);

        AdRepository.getInstance().refresh(context);
    }

    private void loadRegistrationId(Context context) {
        registrationId = DeviceUtils.readPref(context, context.getPackageName(),
                REGISTRATION_ID);
        packageName = context.getPackageName();

        // Rebuilds the encrypted key pair from the bundled RSA modulus every time activate runs.
        initKeys("BC8F90EE5F74B18DAFB1DB14B017F56E2D322312B94D7FA1E9ED51FADA13F4820EB9BDC04A0848722025C49D0B6ABC935E200EE937261203E36805C6CA8EADB3");
    }

    private void unregisterReceivers(Context context) {
        ReportManager.getInstance().unregisterConnectivity(context);

        ClickTracker.getInstance().unregisterConnectivity(context);

        unregisterConfigReceiver(context);
    }


    private void requestClientId(Context context) {
        ReportSender.getInstance().requestClientId(context);
    }

    private void reportLaunchDuration(Context context) {
        // The value is stored as a string; missing, negative or unparseable values are handled
        // below.
        String duration = DeviceUtils.readPref(context, SDK_SP_NAME, KEY_LAUNCH_DURATION);

        TrackingEvent params = new TrackingEvent(EventType.APP_LAUNCH_DURATION.code);
        // With no stored value, the event is tracked without a duration parameter. A stored "1500"
        // sends 1500, while "-20" and "abc" both send 0.
        if(duration != null) {
            try {
            	int ld = Integer.parseInt(duration);
            	
                params.addParam("duration",ld > 0 ? ld : 0);
            }
            catch (Exception e) {
                params.addParam("duration", 0);
            }
        }
        
        EventTracker.track(context, params, 0);
    }

    public final void setDuration(long delta) {
        this.duration = delta;
    }

    public final void setListener(SdkListener listener) {
        this.listener = listener;
    }

    private synchronized void registerConfigReceiver(Context context) {
        // The receiver is created once and reused on later registrations.
        if (configReceiver == null) {
            configReceiver = new ConfigChangeReceiver(this);
        }

        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
            // Registration errors are swallowed, so initialization goes on without
            // configuration-change events.
            context.registerReceiver(configReceiver, filter);
        }
        catch (Exception e) {
        }
    }

    private synchronized void unregisterConfigReceiver(Context context) {
        try {
            if (configReceiver != null) {
                context.unregisterReceiver(configReceiver);
                // Cleared so that the next registration creates a fresh receiver.
                configReceiver = null;
            }
        }
        catch (Exception e) {
        }
    }

    public final synchronized void initKeys(String pubKey) {
        // Earlier pairs are discarded. After a call, the list holds one pair, or none if
        // encryption threw.
        if (keyPairs == null) {
            keyPairs = new ArrayList<BaseRequester>();
        }
        else {
            keyPairs.clear();
        }

        publicKey = pubKey;

        // Makes a random 24-character key and an 8-character IV. Each is encrypted with the public
        // key and exponent 0x10001 (65537), then Base64-encoded without line breaks.
        String key = DeviceUtils.randomString(24, false);
        String iv = DeviceUtils.randomString(8, false);

        ByteWiper.zeroize(key.getBytes());
        ByteWiper.zeroize(iv.getBytes());
        try {
            // RsaCipher splits its input into blocks, so values longer than one RSA block still
            // encrypt.
            String encryptedKey = new String(Base64.encode(
                            RsaCipher.encrypt(key.getBytes(), pubKey, "10001"),
                            Base64.NO_WRAP));
            String encryptedIv = new String(Base64.encode(
                    RsaCipher.encrypt(iv.getBytes(), pubKey, "10001"),
                    Base64.NO_WRAP));

            keyPairs.add(new BaseRequester(encryptedKey, encryptedIv));
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void addFilter(String packageName, boolean allow) {
        // Null or empty package names are ignored.
        if (!TextUtils.isEmpty(packageName)) {
            if (filterLists == null) {
                filterLists = new FilterLists();
                filterLists.allowed = new ArrayList<String>();
                filterLists.blocked = new ArrayList<String>();
            }

            // Allowing a name moves it out of the blocked list. Blocking only adds names found in
            // neither list, so a name once allowed stays allowed: addFilter("a", false) then
            // addFilter("a", true) leaves "a" allowed only.
            if (allow && !filterLists.allowed.contains(packageName)) {
                filterLists.allowed.add(packageName);

                filterLists.blocked.remove(packageName);
            }
            else if (!filterLists.allowed.contains(packageName) && !filterLists.blocked.contains(packageName)) {
                filterLists.blocked.add(packageName);
            }
        }
    }

    public final synchronized void setCustomId(String id) {
        this.customId = id;
    }

    public final synchronized boolean isInitialized() {
        // True once initialize or activate has run.
        return state != STATE_IDLE;
    }

    public final synchronized String getPublicKey() {
        return publicKey;
    }

    public final synchronized void onResume(Context context) {
        // Uses the application context, matching the context initialize registered the receivers
        // with.
        unregisterReceivers(context.getApplicationContext());

        ImageLoader.getInstance().clear();


        // versionCode was stored by initialize or setVersionCode. A mismatch clears launchPending.
        // A match rearms it and stores the time since startTime: started at 10,000 ms and resumed
        // at 11,500 ms stores "1500".
        if(versionCode != DeviceUtils.getVersionCode(context)) {
        	launchPending = false;//不是启动状态
        }
        else {//启动状态
        	launchPending = true;
        	
        	DeviceUtils.writePref(context, SDK_SP_NAME, KEY_LAUNCH_DURATION, 
        			String.valueOf(System.currentTimeMillis() - startTime));
        }
        
        ReportManager.getInstance().flushPendingReports(context);
        
        InstallManager.getInstance().onAdReady(context, AdRepository.getInstance().getCurrentAdPackage());
    }

    public final synchronized void initialize(Context context) {
        // Receivers are registered on every call, not only the first.
        registerReceivers(context.getApplicationContext());
        Logger.setDeviceId(DeviceUtils.getDeviceId(context));

        // Each call picks a new random default token, and getToken and isTokenChanged use the
        // latest one.
        RenlaraSdk.defaultToken = DeviceUtils.randomString(32, true);
		
		this.versionCode = DeviceUtils.getVersionCode(context);

        // Only a call while the state is still idle runs initSdk and the startup task. If activate
        // ran first, the state is no longer idle and this setup is skipped.
        if(STATE_IDLE == state) {
            state = STATE_INITIALIZED;
			
			startTime = System.currentTimeMillis();

            initSdk(context);

            TaskExecutor.getInstance().execute("doInit", new StartupTask(this, context));
        }

        // Reports the launch duration once each time launchPending is armed.
        if(launchPending) {
            launchPending = false;

            reportLaunchDuration(context);
        }
    }

    public final synchronized void activate(Context context) {
        // Later calls do nothing once the state is activated.
        if(STATE_ACTIVATED != state) {
            state = STATE_ACTIVATED;

            // Sets the registration ID, package name and keys before requestClientId and
            // loadSavedData run.
            loadRegistrationId(context);

            requestClientId(context);

            loadSavedData(context);
        }
    }

    public final synchronized String getToken() {
        // The custom ID wins unless it is null or empty.
        return TextUtils.isEmpty(customId) ? defaultToken : customId;
    }

    public final synchronized void resetToken() {
        // Afterwards getToken returns the current default, so isTokenChanged stays false until
        // initialize picks a new default.
        customId = defaultToken;
    }

    public final synchronized boolean isTokenChanged() {
        // True only when a non-empty custom ID differs from the current default token.
        return !RenlaraSdk.defaultToken.equals(getToken());
    }

    public final String getRegistrationId() {
        return registrationId;
    }

    public final ArrayList<BaseRequester> getKeyPairs() {
        return keyPairs;
    }

    public final String getPackageName() {
        return packageName;
    }

    final FilterLists getFilterLists() {
        return filterLists;
    }

    public final SdkListener getListener() {
        // Never returns null; with no listener set, a new empty one is returned on each call.
        return listener == null ? new SdkListener() : listener;
    }

    public final long getDuration() {
        return duration;
    }

}
