/*
 * Holds the app-wide session state as one singleton reached through getInstance(). It stores the
 * chosen server URLs, the service wrappers, the camera lists, the admin and shared gateway arrays
 * with a merged id map, and the broker socket clients keyed by camera id. The constructor
 * publishes the singleton, and onCreate picks a server set and builds the services. setGateways or
 * setSharedGateways must run before startBroker can connect anything. When a gateway proxy is
 * missing, startBroker falls back to a 30-second retry timer. Requests reach sockets through
 * enqueueRequest by camera id, or through enqueueRequestOnFF by gateway id. Lockout times and
 * last-viewed media dates are kept across launches in shared preferences and the data store.
 */
package com.welsanix.application;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.welsanix.R;
import com.welsanix.controller.CameraController;
import com.welsanix.db.SimpleDataStore;
import com.welsanix.model.BroadcastCamera;
import com.welsanix.model.Camera;
import com.welsanix.model.GatewayRequestMessage;
import com.welsanix.model.UserAccountInfo;
import com.welsanix.model.VueGateway;
import com.welsanix.model.camera.FirmwareUpdateSuggestionType;
import com.welsanix.model.camera.VueFirmware;
import com.welsanix.model.gateway.VueGatewayProxy;
import com.welsanix.model.media.VueImage;
import com.welsanix.model.media.VueMediaItem;
import com.welsanix.service.CameraServiceWrapper;
import com.welsanix.service.GatewayServiceWrapper;
import com.welsanix.service.LoginService;
import com.welsanix.service.MediaServiceWrapper;
import com.welsanix.service.Msg;
import com.welsanix.service.ServiceException;
import com.welsanix.service.SimpleBrokerClient;
import com.welsanix.util.WelsanixUncaughtExceptionHandler;
import com.welsanix.util.FileSaver;
import com.welsanix.util.ResourceInflater;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.ByteArrayOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class WelsanixApplication extends Application {
	public static final String LOG_TAG = "WelsanixApplication";

	public static int windowWidth;
	public static int windowHeight;
	/**
	 * One minute in milliseconds; setAppLockoutTime multiplies max_timeout by it, so max_timeout
	 * is counted in minutes.
	 */
	public static final int TIMEOUT_MILLISECONDS = 60 * 1000;
	public static final String DEV_TOKEN = "YOUR_DEV_TOKEN";
	/**
	 * Set only by setServerUrls, together with the four service URLs.
	 */
	public static String host;
	public GoogleAnalyticsTracker tracker;
	public static boolean debug = false;
	/**
	 * Changes only when setServerUrls is called with save set to true.
	 */
	public static int debugServerKey = 0;
	public static String loginUrl;
	public static String cameraserviceUrl;
	public static String gatewayserviceUrl;
	public static String mediaserviceUrl;
	public static String offerURL  = null;
	public Bitmap GENERIC_CAMERA_IMG = null;
	public Bitmap BATTERY_STATUS_UNKNOWN = null;
	/**
	 * Created empty in onCreate and not filled by any code in this class.
	 */
	public List<Camera> _motionCameras = null;
	/**
	 * logout calls the login service only while this is non-null and non-empty.
	 */
	public static String _sessionGuid = null;
	private ConnectivityManager _connectivityManager;
	/**
	 * Set to true by showServiceMsgAlert and never reset in this class.
	 */
	public boolean serviceLevelAlertPopUp = false;
	public boolean islogin = false;
	public boolean isWelsanixInBackground = false;
	/**
	 * scanTask and scanTimer are set and cleared together; both null means no retry timer is
	 * running, which is the test startTimer uses.
	 */
	TimerTask scanTask = null;
	Timer scanTimer = null;
	private Date _lastLoginTime;
	private boolean _accountHasMotionCameras = false;
	private boolean _basicTypeAlertCancel = false;
	private List<Camera> _myCameras = null;
	/**
	 * Lazily built cache: whichever of getMyAndFriendCameras or getMyAndFriendActiveCameras runs
	 * first fills it, and only clearCameras drops it. setMyCameras does not touch it.
	 */
	private List<Camera> _myActiveCameras = null;
	/**
	 * Its size supplies the id of the next broadcast camera in startHouseCleaningConnection.
	 */
	private List<BroadcastCamera> _myBroadcastCameras = null;
	private Camera _currentlySelectedCamera = null;
	private CameraServiceWrapper _cameraService;
	private GatewayServiceWrapper _gatewayService;
	private MediaServiceWrapper _mediaService;
	private CameraController _cameraController;
	private SimpleDataStore _dataStore;
	private FileSaver _fileSaver;
	private UserAccountInfo _userAccountInfo;
	private ResourceInflater _resourceInflater = null;
	private boolean _motionInProgress;
	private boolean _scheduledVideoInProgress;
	private String _serviceLevelType = "";
	private String _serviceLevelMessage = "";
	private AlertDialog _alert;
	private AlertDialog _serviceLevelMsgAlert;
	/**
	 * These four counts are caches; each changes only when its matching set method is called, and
	 * the getters return the last stored value.
	 */
	private int _forcedCamUpdates = 0;
	private int _optionalCamUpdates = 0;
	private int _forcedGwUpdateCount = 0;
	private int _optionalGwUpdateCount = 0;
	/**
	 * Minutes, so the default 3600 is 60 hours. getUpdateTime overwrites it from the first active
	 * admin gateway that needs an update, and setAppLockoutTime reads it.
	 */
	public int max_timeout = 3600;
	/**
	 * Preference keys: the allow-back-in time and the upper cap, both in epoch milliseconds.
	 */
	public static final String UPDATE_LOCOUT_TIME = "ult";
	public static final String UPDATE_MAX_TIMEOUT = "mut";
	/**
	 * Reset to true at the start of each timer pass and cleared when any not-connected camera is
	 * found.
	 */
	boolean allCameraConn = false;
	/**
	 * Each dialog shown by showAlert or showServiceMsgAlert is appended here; this class never
	 * removes one.
	 */
	public static ArrayList<AlertDialog> alertDialogList = new ArrayList<AlertDialog>();
	/**
	 * Set by setLoggedIn and cleared by logout; WelsanixOnPause logs out only while it is true.
	 */
	private boolean _loggedIn;
	/**
	 * Concurrent map for all of the TCP socket clients
	 */
	public ConcurrentHashMap<Integer, SimpleBrokerClient> brokers;
	/**
	 * Thread pool for all the broker clients
	 */
	public ExecutorService brokerThreadPool;

	private LoginService _loginService;
	/**
	 * Admin gateways; a null or empty array makes isFriendAccountOnly true and
	 * getAdminGatewayCount 0.
	 */
	private VueGateway[] _gtw;
	private VueGateway[] _sharedGateways;
	/**
	 * Filled from both arrays by id; a shared gateway with the same id as an admin one replaces it
	 * if set later. Entries are never removed, so getGateway can still find a gateway that a later
	 * array dropped.
	 */
	private Map<Integer, VueGateway> _gtwMap;
	/**
	 * Gateway id to whether createGateway has already succeeded for it; startBroker uses this to
	 * call createGateway once per gateway.
	 */
	private Map<Integer, Boolean> _gatewayCreated;
	private static WelsanixApplication _singleton = null;

	public WelsanixApplication() {
		super();
		// Assigned before onCreate runs, so getInstance already works inside onCreate and in the
		// static setDebug and setServerUrls.
		_singleton = this;
		_myBroadcastCameras = new ArrayList<BroadcastCamera>();
		_gtwMap = new TreeMap<Integer, VueGateway>();
		_gatewayCreated = new TreeMap<Integer, Boolean>();
		StrictModeWrapper.init();

	}

	/**
	 * Returns null until the Application object has been constructed.
	 */
	public static WelsanixApplication getInstance() {
		return _singleton;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Must run before the server choice, because only debuggable builds honour the saved
		// server preference.
		setDebug();
		if (debug) {
			SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(this);
			// Release builds always use set 0. Debug builds use the saved key, defaulting to 0
			// when none is stored.
			int serverId = shared.getInt("preferences_server_key", 0); // 0 = Prod
			// save is false so starting up does not rewrite the preference it just read.
			setServerUrls(serverId, false);
		} else {
			setServerUrls(0, false);
		}

		this._loginService = new LoginService(this);
		this._cameraService = new CameraServiceWrapper(this);
		this._gatewayService = new GatewayServiceWrapper(this);
		this._mediaService = new MediaServiceWrapper(this);
		this._myCameras = new ArrayList<Camera>();
		this._cameraController = new CameraController();
		this._motionCameras = new ArrayList<Camera>(); // For MotionNotification
		setFileSaver(new FileSaver(this));
		this._userAccountInfo = new UserAccountInfo();
		this._dataStore = new SimpleDataStore(this, "avaakdb", null, 1);
		brokers = new ConcurrentHashMap<Integer, SimpleBrokerClient>();
		_connectivityManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A cached pool; stopBrokers replaces it with a fresh one after shutting it down.
		brokerThreadPool = Executors.newCachedThreadPool();
		// getBitmap creates the ResourceInflater on first use.
		GENERIC_CAMERA_IMG = WelsanixApplication.getInstance().getBitmap(R.drawable.generic_cam);
		BATTERY_STATUS_UNKNOWN = getInstance().getBitmap(R.drawable.battery0bars);
		// start the Uncaughtexception event handler
		WelsanixUncaughtExceptionHandler handler = new WelsanixUncaughtExceptionHandler();
		// Applies to every thread in the process that has no handler of its own.
		Thread.setDefaultUncaughtExceptionHandler(handler);
		tracker = GoogleAnalyticsTracker.getInstance();
		// Start tracker with a 300 second dispatch interval
		String ua;

		ua = getString(R.string.google_analytics_id);


		tracker.start(ua, 300, this);

	}
	//----------------Application Setup------------

	public static void setDebug() {
		// debug comes from the manifest's debuggable flag, not from a build setting in code.
		debug = ((getInstance().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
	}

	/**
	 * ids 0 to 3 pick a group of URL string resources. Any other id leaves host and the URLs as
	 * they were, but with save set to true it still stores that id.
	 */
	public static void setServerUrls(int id, boolean save) {
		switch (id) {
			case 0: // prod
				host = "my.camhub.example";
				WelsanixApplication.loginUrl = getInstance().getString(R.string.loginUrl);
				WelsanixApplication.cameraserviceUrl = getInstance().getString(R.string.cameraserviceUrl);
				WelsanixApplication.gatewayserviceUrl = getInstance().getString(R.string.gatewayserviceUrl);
				WelsanixApplication.mediaserviceUrl = getInstance().getString(R.string.mediaserviceUrl);
				break;
			case 1: // my5
				host = "my5.camhub.example";
				WelsanixApplication.loginUrl = getInstance().getString(R.string.loginUrl_my5);
				WelsanixApplication.cameraserviceUrl = getInstance().getString(R.string.cameraserviceUrl_my5);
				WelsanixApplication.gatewayserviceUrl = getInstance().getString(R.string.gatewayserviceUrl_my5);
				WelsanixApplication.mediaserviceUrl = getInstance().getString(R.string.mediaserviceUrl_my5);
				break;
			case 2: // stageqa
				host = "stageqa.camhub.example";
				WelsanixApplication.loginUrl = getInstance().getString(R.string.loginUrl_stageqa);
				WelsanixApplication.cameraserviceUrl = getInstance().getString(R.string.cameraserviceUrl_stageqa);
				WelsanixApplication.gatewayserviceUrl = getInstance().getString(R.string.gatewayserviceUrl_stageqa);
				WelsanixApplication.mediaserviceUrl = getInstance().getString(R.string.mediaserviceUrl_stageqa);
				break;
			case 3: // mybeta
				host = "mybeta.camhub.example";
				WelsanixApplication.loginUrl = getInstance().getString(R.string.loginUrl_mybeta);
				WelsanixApplication.cameraserviceUrl = getInstance().getString(R.string.cameraserviceUrl_mybeta);
				WelsanixApplication.gatewayserviceUrl = getInstance().getString(R.string.gatewayserviceUrl_mybeta);
				WelsanixApplication.mediaserviceUrl = getInstance().getString(R.string.mediaserviceUrl_mybeta);
				break;
		}
		// Saved under the same key onCreate reads, so the next launch of a debug build starts on
		// this server.
		if (save) {
			WelsanixApplication.debugServerKey = id;
			SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(getInstance());
			SharedPreferences.Editor editor = shared.edit();
			editor.putInt("preferences_server_key", id);
			editor.commit();
		}
	}

	/**
	 * Returns the minutes still locked out, rounded up, or 0 when no lockout is stored. The stored
	 * lockout is cleared as soon as either the allow-back-in time or the upper cap written by
	 * setAppLockoutTime has passed.
	 */
	public int checkAppLockoutTime() {
		int remainMinutes = 0;

		SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(getInstance());
		long time_now_allow_back_in = shared.getLong(UPDATE_LOCOUT_TIME, 0);

		if (time_now_allow_back_in != 0) {
			long max_time_allow_back_in = shared.getLong(UPDATE_MAX_TIMEOUT, 0);
			long now = System.currentTimeMillis();
			// Either bound ends the lockout. A stored allow-back-in time further out than the cap
			// is cut short at the cap, and an expired lockout is erased, not just ignored.
			if ((now > time_now_allow_back_in) || (now > max_time_allow_back_in)) {
				setAppLockoutTime(0);
			} else {
				// Rounds up. For example, 150,000 ms left is 2.5 minutes, which returns 3, and 1
				// ms left returns 1.
				remainMinutes = (int) Math.ceil((time_now_allow_back_in - now) / (60 * 1000.0));
			}
		}

		return remainMinutes;
	}

	/**
	 * timeAllowBackIn is an absolute epoch time in milliseconds. Passing 0 clears the lockout,
	 * since both keys are written as 0.
	 */
	public void setAppLockoutTime(long timeAllowBackIn) {
		long maxTimeout = 0;
		if (timeAllowBackIn > 0) {
			// With the default max_timeout of 3600 the cap is now plus 216,000,000 ms, which is 60
			// hours. The product is computed in int, so it stays exact only while max_timeout is
			// at most 35791.
			maxTimeout = System.currentTimeMillis() + getInstance().max_timeout * TIMEOUT_MILLISECONDS;
		}

		SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(getInstance());
		SharedPreferences.Editor editor = shared.edit();
		editor.putLong(UPDATE_LOCOUT_TIME, timeAllowBackIn);
		editor.putLong(UPDATE_MAX_TIMEOUT, maxTimeout);
		editor.commit();

	}

	/**
	 * Only acts when the top task belongs to another package. stopBrokers sits in the finally
	 * block so the sockets are closed even when logout throws. isWelsanixInBackground is set here but
	 * never reset here.
	 */
	public boolean WelsanixOnPause() {
		ActivityManager am = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
		// Only the single top task is asked for; when the list is empty nothing changes and the
		// flag is returned as it is.
		List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
			if (!taskInfo.isEmpty()) {
			ComponentName topActivity = taskInfo.get(0).topActivity;
			if (!topActivity.getPackageName().equals(this.getPackageName())) {
			    isWelsanixInBackground = true;
				 try {
				      // logout itself clears _loggedIn, so a second pause does not log out again.
				      if (_loggedIn) {
						  logout();
						} }
				  catch (Exception e1) {
						Log.v(LOG_TAG, "WelsanixOnPause" +" logout():" + e1.toString());
					}
				  finally {
					  try {
						  stopBrokers();
					  }
					  catch (Exception ee) {
							Log.v(LOG_TAG, "WelsanixOnPause" +" stopBrokers():" + ee.toString());
						}
				  }
				}
			}

		// Returns the field, so once any call has set it, later calls return true even when this
		// app is on top.
		return isWelsanixInBackground;
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		// dispatch runs before stop so events still queued are sent first.
		tracker.dispatch();
		tracker.stop();
	}

	public String getAppVer() {
		String app_ver = "";
        // Any failure, including a missing package entry, yields the empty string.
        try {
            app_ver = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
        }

        return app_ver;
    }

	/**
	 * A broker counts as started only if one exists for the camera id and its socket is non-null,
	 * connected and not closed. The socket checked is the SSL one or the plain one, following the
	 * gateway's isSSL flag; an unknown gateway counts as plain.
	 */
	private boolean isBrokerStarted (final Camera camera) {
		boolean started = false; // innocent until proven guilty
		if (brokers == null) {
			brokers = new ConcurrentHashMap<Integer, SimpleBrokerClient>();
		}
		// is broker already running?
		if (brokers.containsKey(camera.getCameraId())) {
			SimpleBrokerClient sbc = brokers.get(camera.getCameraId());
			boolean isSSL = isGatewaySSL(camera.getGatewayId());
			if (isSSL) {
				if (sbc.getSSLSocket() != null && sbc.getSSLSocket().isConnected() && !sbc.getSSLSocket().isClosed()) {
					started = true;
				}
			} else {
				if (sbc.getSocket() != null && sbc.getSocket().isConnected() && !sbc.getSocket().isClosed()) {
					started = true;
				}
			}
		}

		return started;
	}
	// Start A New Broker Client and store the instance
	public void startBroker(Camera camera) {
		// ignore incompatible or unauthorized cameras
		if (!isBrokerStarted(camera) &&  !getString(R.string.incompatible).equals(camera.getStatus())
				&& !getString(R.string.notAuthorized).equals(camera.getStatus())) {

			// ONLY connect broker if not already started, and camera is connected
			if (getString(R.string.connected).equals(camera.getStatus())) {
				// Reached only when no live broker exists, the camera is neither incompatible nor
				// unauthorized, and its status equals the connected string. Any other status,
				// including the update-required string, leaves the camera alone.
				try {
					// At least one admin or shared gateway must be loaded; the else branch marks
					// the camera not connected and starts the retry timer.
					if ((this._gtw != null && this._gtw.length >= 1) || (this._sharedGateways != null && this._sharedGateways.length >= 1)) {
						VueGatewayProxy vueGatewayProxy = camera.getVueGatewayProxy();
						int gatewayId = camera.getGatewayId();
						if (vueGatewayProxy == null) {
							// The proxy stored on the camera is preferred; the gateway service is
							// asked only when that is null.
							vueGatewayProxy = this._gatewayService.getVueGatewayProxy(gatewayId);
						}
						// Without a proxy there is no broker address, so the camera is marked not
						// connected and inactive and left to the retry timer.
						if(vueGatewayProxy == null){
							Log.v("startBroker","vueGatewayProxy is null");
							camera.setStatus(getString(R.string.notConnected));
							camera.setIsActive(false);

							//Start Timer for ping the broker connection

							startTimer();

						}
						else {

							// createGateway runs once per gateway id. If it throws, the true flag
							// is not stored, the exception is caught below, and the next
							// startBroker for that gateway tries again.
							if (_gatewayCreated.containsKey(gatewayId)) {
								if (!_gatewayCreated.get(gatewayId)) {
									createGateway(gatewayId);
									_gatewayCreated.put(gatewayId, true);
								}
							} else {
								createGateway(gatewayId);
								_gatewayCreated.put(gatewayId, true);
							}


							boolean isSSL = isGatewaySSL(gatewayId);
							Log.v(LOG_TAG, "startBroker for camera: " + camera.getName() + " : is active:" + camera.isActive() + " on GW:" + gatewayId + " isSSL:" + isSSL);
							// put replaces any entry already held for this camera id, such as one
							// whose socket has closed.
							brokers.put(camera.getCameraId(), new SimpleBrokerClient(vueGatewayProxy.brokerIPAddress, vueGatewayProxy.brokerPort, _gtwMap.get(gatewayId), camera, isSSL));
							brokers.get(camera.getCameraId()).connect(false);
						}

					} else { // No admin or shared gateways
						camera.setStatus(getString(R.string.notConnected));
						camera.setIsActive(false);
						// Start timer for ping the broker connection

						startTimer();

					}
				} catch (Exception e) {
					// Every failure, including a ServiceException from createGateway or connect,
					// ends here. It is only logged, and the camera's status is left unchanged.
					Log.e("WelsanixApplication", "startBroker throw exception", e);
				}

			}
		}
	}

	/**
	 * Admin gateways are searched before shared ones; an unknown id returns the empty string.
	 */
	public String getGatewayName(int gatewayId){
		VueGateway[] gtw= getInstance().getGateways();
		if(gtw!=null){
			for(VueGateway g: gtw){
				if(gatewayId == g.id){
					return g.name;
				}
			}
		}

		VueGateway[] sharedgtw= getInstance().getSharedGateways();
		if(sharedgtw != null){
			for(VueGateway g: sharedgtw){
				if(gatewayId == g.id){
					return g.name;
				}
			}
		}


		return "";

	}

	/**
	 * Returns whole minutes: the update time of one gateway plus the largest per-gateway count of
	 * upgradable cameras times a per-camera time, with both times in seconds. Example: gateway 300
	 * s, three cameras on gateway A and one on B, camera time 120 s gives 300 + 3 × 120 = 660 s,
	 * which returns 11.
	 */
	public int getUpdateTime(boolean includeMaintCams) {
		int time = 0;

		try {
			//Get Gateway Firmware Update Time
			VueGateway[] gtw = WelsanixApplication.getInstance().getGateways();

			if (gtw != null) {
				for (VueGateway g : gtw) {
					if (g.isActive) {
						// Picks the first active admin gateway whose firmware is not current,
						// skipping MAINTENANCE unless includeMaintCams is set, and then stops
						// looking.
						if (!g.vueFirmware.type.equals(FirmwareUpdateSuggestionType.CURRENT) &&
								(!g.vueFirmware.type.equals(FirmwareUpdateSuggestionType.MAINTENANCE) || includeMaintCams)){
							// Side effect: the lockout cap that setAppLockoutTime later writes is
							// taken from this gateway.
							max_timeout =  g.vueFirmware.updateMaxTimeout;
							time = g.vueFirmware.updateTime;
							break;
						}
					}
				}
			}
		} catch (Exception e) {
		}

		try {
			// Get Camera Firmware Update Time
			ConcurrentMap<Integer, AtomicInteger> map = new ConcurrentHashMap<Integer, AtomicInteger>();
			// Starts at 60 s; each qualifying camera with a non-zero updateTime overwrites it, so
			// the last such camera in the list wins.
			int camUpdateTime = 60;
			for (Camera camera : _myCameras) {
				if (camera.isActive() && !camera.isIncompatible() && !camera.isFirmwareCurrent() && !camera.isFriendCamera()) {
					if (camera.getFirmware().updateTime != 0) {
						camUpdateTime = camera.getFirmware().updateTime;
					}
					// ensure the gateway key is in the map. If not add it with value = 0;
					map.putIfAbsent(camera.getGatewayId(), new AtomicInteger(0));
					// increment the value for gateway key
					map.get(camera.getGatewayId()).incrementAndGet();
				}
			}

			// Only the gateway with the most upgradable cameras counts, not the total over all
			// gateways.
			int cnt = 0;
			// get the max.
			for (Map.Entry<Integer, AtomicInteger> entry : map.entrySet()) {
				if (entry.getValue().get() > cnt) {
					cnt = entry.getValue().get();
				}
			}

			// multiple the max by update time
			time += cnt * camUpdateTime;
		} catch (Exception e) {
		}

		return (int) Math.ceil(time / 60.0);
	}

	/**
	 * Counts active admin gateways whose firmware type is FORCED; shared gateways are not counted.
	 */
	public void setForcedUpdateGatewayCount() {
		int count = 0;

		VueGateway[] gtw = WelsanixApplication.getInstance().getGateways();

		if (gtw != null) {
			for (VueGateway g : gtw) {
				if (g.isActive && g.vueFirmware.type.equals(FirmwareUpdateSuggestionType.FORCED)) {
					count++;
				}
			}
		}

		_forcedGwUpdateCount = count;
	}

	public int getForcedUpdateGatewayCount() {
		return _forcedGwUpdateCount;
	}

	/**
	 * MAINTENANCE gateways count as optional only when includeMaintCams is true.
	 */
	public void setOptionalUpdateGatewayCount(boolean includeMaintCams) {
		int count = 0;

		VueGateway[] gtw = WelsanixApplication.getInstance().getGateways();

		if (gtw != null) {
			for (VueGateway g : gtw) {
				if (g.isActive && (g.vueFirmware.type.equals(FirmwareUpdateSuggestionType.OPTIONAL) || 
						(g.vueFirmware.type.equals(FirmwareUpdateSuggestionType.MAINTENANCE) && includeMaintCams))) {
					count++;
				}
			}
		}

		_optionalGwUpdateCount = count;
	}

	public int getOptionalUpdateGatewayCount() {
		return _optionalGwUpdateCount;
	}

	/**
	 * Friend cameras and inactive cameras are left out of both camera counts.
	 */
	public void setForcedUpdateCams() {
		int count = 0;

		for (Camera camera : _myCameras) {
			if (camera.isActive() && camera.isFirmwareUpdateRequired() && !camera.isFriendCamera()) {
				count++;
			}
		}

		_forcedCamUpdates = count;
	}

	public int getForcedUpdateCamCount() {
		return _forcedCamUpdates;
	}

	public void setOptionalUpdateCams() {
		int count = 0;

		for (Camera camera : _myCameras) {
			if (camera.isActive() && camera.isFirmwareUpdateOptional() && !camera.isFriendCamera()) {
				count++;
			}
		}

		_optionalCamUpdates = count;
	}

	public int getOptionalUpdateCamCount() {
		return _optionalCamUpdates;
	}
	
	/**
	 * Stamps the update-required status on every camera of the gateway. startBroker then skips
	 * them because their status is no longer connected, and getMyNoFriendActiveCameras drops them.
	 */
	public void disableForcedFwUpdateCams(int gatewayId) {
		List<Camera> camerasList = WelsanixApplication.getInstance().getMyCameras();
		if(camerasList != null){
			for(Camera c: camerasList){
				if(c.getGatewayId() == gatewayId){
					c.setStatus(getString(R.string.updateReqired));
				}
			}
		}
	}

	/**
	 * Looks only at shared gateways and stops at the first id match.
	 */
	public void setFriendGatewayEventActive(int gatewayId, boolean active) {
		VueGateway[] sharedgtw= WelsanixApplication.getInstance().getSharedGateways();
		for(VueGateway g: sharedgtw){
			if(gatewayId==g.id){
				g.isEventInProgress = active;
				break;
			}
		}
	}

	/**
	 * Admin gateways first, then shared ones; an unknown id changes nothing.
	 */
	public void setGatewayEventActive(int gatewayId, boolean active) {
		VueGateway[] gtw= WelsanixApplication.getInstance().getGateways();
		if(gtw!=null){
			for(VueGateway g: gtw){
				if(gatewayId==g.id){
					g.isEventInProgress = active;
					return;
				}
			}
		}
		VueGateway[] sharedgtw= WelsanixApplication.getInstance().getSharedGateways();
		if(sharedgtw!=null){
			for(VueGateway g: sharedgtw){
				if(gatewayId==g.id){
					g.isEventInProgress = active;
					return;
				}
			}
		}
	}

	/**
	 * Unknown gateway ids read as no event in progress.
	 */
	public boolean isGatewayEventActive(int gatewayId) {
		VueGateway[] gtw= WelsanixApplication.getInstance().getGateways();
		if(gtw!=null){
			for(VueGateway g: gtw){
				if(gatewayId==g.id){
					return g.isEventInProgress;
				}
			}
		}
		VueGateway[] sharedgtw= WelsanixApplication.getInstance().getSharedGateways();
		if(sharedgtw!=null){
			for(VueGateway g: sharedgtw){
				if(gatewayId==g.id){
					return g.isEventInProgress;
				}
			}
		}
		return false;
	}

	/**
	 * Unknown gateway ids read as inactive.
	 */
	public boolean isGatewayActive(int gatewayId){
		VueGateway[] gtw= WelsanixApplication.getInstance().getGateways();
		if(gtw!=null){
			for(VueGateway g: gtw){
				if(gatewayId==g.id){
					return g.isActive;
				}
			}
		}
		VueGateway[] sharedgtw= WelsanixApplication.getInstance().getSharedGateways();
		if(sharedgtw!=null){
			for(VueGateway g: sharedgtw){
				if(gatewayId==g.id){
					return g.isActive;
				}
			}
		}
		return false;
	}

	/**
	 * Picks between the SSL and plain sockets for brokers; unknown gateway ids read as plain.
	 */
	public boolean isGatewaySSL(int gatewayId) {
		VueGateway[] gtw= WelsanixApplication.getInstance().getGateways();
		if(gtw!=null){
			for(VueGateway g: gtw){
				if(gatewayId==g.id){
					return g.isSSL;
				}
			}
		}
		VueGateway[] sharedgtw= WelsanixApplication.getInstance().getSharedGateways();
		if(sharedgtw!=null){
			for(VueGateway g: sharedgtw){
				if(gatewayId==g.id){
					return g.isSSL;
				}
			}
		}
		return false;
	}

	/**
	 * Returns the camera-id key of the first broker found on the given gateway, or -1 when there is
	 * none (0 can be a broadcast broker's key). The map's iteration order decides which broker is first.
	 */
	private int getBrokerKey(int gatewayId) {
		int retKey = -1;
		Iterator<Map.Entry<Integer, SimpleBrokerClient>> iterator = brokers.entrySet().iterator();
    	while (iterator.hasNext()) {
			Map.Entry<Integer, SimpleBrokerClient> pairs = iterator.next();
    		int id = pairs.getValue().getVueGatewayId();
    		if (id == gatewayId) {
				retKey = pairs.getKey();
				break;
    		}
        }

		return retKey;
	}

	/**
	 * Sends to whichever broker on the gateway getBrokerKey finds first. With none found the
	 * message is only logged and dropped.
	 */
	public void enqueueRequestOnFF(int gatewayId , GatewayRequestMessage grm) {

		Log.v(LOG_TAG, "enqueueRequestOnFF init on GW:" + gatewayId);
		int brokerKey = getBrokerKey(gatewayId);
		if (brokers.containsKey(brokerKey)) {
			SimpleBrokerClient broker = brokers.get(brokerKey);
			Log.v(LOG_TAG, "key found:" + broker.getVueGatewayId());
			brokers.get(brokerKey).enqueueRequest(grm);
		} else {
			Log.v(LOG_TAG, "enqueueRequestOnFF key not found " + gatewayId + ":" + grm.id);
		}
	}

	/**
	 * The message is dropped without notice when no broker exists for the camera id.
	 */
	public void enqueueRequest(int cameraId , GatewayRequestMessage grm) {

		if (brokers.containsKey(cameraId)) {
			brokers.get(cameraId).enqueueRequest(grm);
		}
	}

	/**
	 * Shutdown all the running brokers in this Application.
	 */
	public void stopBrokers() {
		// Each broker first gets false on its connection event queue and is then shut down, with
		// any shutdown error ignored. The thread pool is shut down with shutdownNow and replaced
		// inside the loop, so this happens once per broker, and the field never stays pointing at
		// a stopped pool.
		if(brokers != null && brokers.size() > 0) {
			for (SimpleBrokerClient broker : brokers.values()) {
				broker.connectionEventQueue.add(false);
				try {
					broker.shutdown();
				} catch (Exception e) {
				}
				brokerThreadPool.shutdownNow();
				brokerThreadPool = Executors.newCachedThreadPool();
			}

			// clear the now invalid brokers
			brokers.clear();
		}
	}

	public void createGateway (int gatewayId) throws ServiceException{
		// ServiceException reaches the caller; startBroker catches it.
		_gatewayService.createUserGatewaySwfConnection(gatewayId);
	}

	/**
	 * Returns a new list of non-friend cameras on the gateway whose firmware is not current.
	 */
	public List<Camera> getUpgradableCamerasByGateway(int gatewayId) {
		List<Camera> cams = new ArrayList<Camera>();
		for(Camera c : WelsanixApplication.getInstance().getMyCameras()) {
			if (c.getGatewayId() == gatewayId && !c.isFriendCamera() && !c.isFirmwareCurrent()) {
				cams.add(c);
			}
		}
		return cams;
	}

	/**
	 * Finds an active camera by its sensor address.
	 *
	 * @param sensorAddress
	 * @return the matching camera, or null
	 */
	public Camera getCameraBySensorAddress(long sensorAddress) {
		// Searches only the cached active list, so it returns null until that cache has been
		// built.
		if (_myActiveCameras != null) {
			for (Camera camera : _myActiveCameras) {
				if (camera.getSensorAddress() == sensorAddress) {
					return camera;
				}
			}
		}
		return null;
	}

	public Camera getCameraBySensorId(int sensorId)
	{
		// Like getCameraBySensorAddress, this finds nothing before the active-camera cache exists.
		if(_myActiveCameras!=null)
		{
			for(Camera camera: _myActiveCameras){
				if(camera.getSensorId()==sensorId){
					return camera;
				}
			}
		}
		return null;
	}
	
	public void logout() {
		// The server is told only when a session id exists, but the local logged-in flag is
		// cleared in every case.
		if (_sessionGuid != null && _sessionGuid.length() > 0) {
			this._loginService.logout();
		}
		_loggedIn = false;
	}

	public void setAccountHasMotionCameras(boolean val) {
		_accountHasMotionCameras = val;
	}

	public boolean AccountHasMotionCameras() {
		return _accountHasMotionCameras;
	}

	public void setCurrentlySelectedCamera(Camera currentlySelectedCamera) {
		this._currentlySelectedCamera = currentlySelectedCamera;
	}
	public Camera getCurrentlySelectedCamera() {
		return this._currentlySelectedCamera;
	}

	public LoginService getLoginService() {
		return this._loginService;
	}

	public SimpleDataStore getDataStore() {
		return this._dataStore;
	}

	public CameraServiceWrapper getCameraService() {
		return this._cameraService;
	}

	public void setCameraService(CameraServiceWrapper service) {
		this._cameraService = service;
	}

	public void setMediaService(MediaServiceWrapper mediaService) {
		this._mediaService = mediaService;
	}

	public MediaServiceWrapper getMediaService() {
		return this._mediaService;
	}

	public GatewayServiceWrapper getGatewayService() {
		return _gatewayService;
	}

	public void setGatewayService(GatewayServiceWrapper service) {
		this._gatewayService = service;
	}

	public List<Camera> getMyCameras() {
		return this._myCameras;
	}

	public List<Camera> getMyAndFriendCameras(){
		// Shares its cache with getMyAndFriendActiveCameras, so the first one called decides the
		// contents. Calling this first makes the active variant return inactive cameras too, until
		// clearCameras resets the cache.
		if(this._myActiveCameras==null){
			this._myActiveCameras = new ArrayList<Camera>();
			for(Camera camera: _myCameras){
				_myActiveCameras.add(camera);
			}
		}
		return this._myActiveCameras;
	}

	public List<Camera> getMyAndFriendActiveCameras(){
		if(this._myActiveCameras==null){
			this._myActiveCameras = new ArrayList<Camera>();
			for(Camera camera: _myCameras){
				// Keeps cameras that are active, do not need a forced update and are authorized;
				// it does not check the status string.
				if(camera.isActive() && !camera.isFirmwareUpdateRequired() && camera.isAuthorized()){
					_myActiveCameras.add(camera);
				}
			}
		}
		return this._myActiveCameras;
	}

	/**
	 * Builds a new list on every call, so it always reflects the current _myCameras.
	 */
	public List<Camera> getMyNoFriendCameras(){
		List<Camera> noFriendCameras = new ArrayList<Camera>();
		for(Camera camera: _myCameras){
			if(camera.isFriendCamera()==false){
				noFriendCameras.add(camera);
			}
		}
		return noFriendCameras;
	}

	public List<Camera> getMyNoFriendActiveCameras(){
		List<Camera> noFriendActiveCameras = new ArrayList<Camera>();
		for(Camera camera: _myCameras){
			boolean isUpdateRequired = false;
			// A camera needs an update if its firmware flag says so or if
			// disableForcedFwUpdateCams has stamped the update-required status on it.
			if(camera.isFirmwareUpdateRequired()
					|| camera.getStatus().equals(WelsanixApplication.getInstance().getString(R.string.updateReqired))) {
				isUpdateRequired = true;
			}
			// Besides needing no update, the camera must be active, not a friend's, authorized and
			// compatible.
			if((camera.isActive() && camera.isFriendCamera()==false && camera.isAuthorized() && (isUpdateRequired == false) && camera.isIncompatible() == false) ){
				noFriendActiveCameras.add(camera);
			}
		}
		return noFriendActiveCameras;
	}

	public void setMyCameras(List<Camera> cameras) {
		this._myCameras = cameras;
	}

	public UserAccountInfo getUserAccountInfo() {
		return _userAccountInfo;
	}

	public CameraController getCameraController() {
		return this._cameraController;
	}

	/**
	 * A null array clears _gtw but leaves its earlier entries in _gtwMap.
	 */
	public void setGateways(VueGateway[] gtw) {
		this._gtw = gtw;
		if (gtw != null) {
			for(VueGateway g: gtw){
				_gtwMap.put(g.id, g);
			}
		}
	}
	
	public void setSharedGateways(VueGateway[] sgtw) {
		this._sharedGateways = sgtw;
		if (sgtw != null) {
			for(VueGateway s: sgtw){
				_gtwMap.put(s.id, s);
			}
		}
	}
	
	public VueGateway[] getSharedGateways() {
		return this._sharedGateways;
	}
	
	public VueGateway getGateway(int gatewayId) {
		return this._gtwMap.get(gatewayId);
	}
	
	public VueGateway[] getGateways() {
		return this._gtw;
	}

	public int getAdminGatewayCount() {
		return (this._gtw == null) ? 0 : this._gtw.length;
	}

	public void setFileSaver(FileSaver _fileSaver) {
		this._fileSaver = _fileSaver;
	}

	public FileSaver getFileSaver() {
		return this._fileSaver;
	}
	
	public boolean isNetworkAvailable() {
	    NetworkInfo info = _connectivityManager.getActiveNetworkInfo();
	    // No active network counts as unavailable.
	    return (info == null) ? false : info.isConnected();
	}
	
	public boolean isFriendAccountOnly() {
		return (this._gtw == null || this._gtw.length < 1);
	}

	/**
	 * The server delete comes first; the local media entry is removed from the currently selected
	 * camera only when it succeeds. A camera must be selected.
	 */
	public boolean deleteVideo(long id) {
		VueImage vueImage = new VueImage();
		vueImage.id = id;
		boolean status = this._mediaService.deleteVideo(vueImage);
		if (status) {
			status = WelsanixApplication.getInstance().getCurrentlySelectedCamera().deleteMedia(vueImage.id);
		}
		return status;
	}

	public boolean deleteImage(long id) {
		VueImage vueImage = new VueImage();
		vueImage.id = id;
		// Goes through the same media-service deleteVideo call and local removal as deleteVideo.
		boolean status = this._mediaService.deleteVideo(vueImage);
		if (status) {
			status = WelsanixApplication.getInstance().getCurrentlySelectedCamera().deleteMedia(vueImage.id);
		}
		return status;
	}

	public void showNextCamera() {
		// Wraps around: with 3 cameras, index 2 goes to 0. A camera missing from the list gives
		// indexOf -1 and selects index 0. An empty list throws ArithmeticException from the modulo
		// by zero.
		_currentlySelectedCamera = getMyAndFriendActiveCameras().get((getMyAndFriendActiveCameras().indexOf(_currentlySelectedCamera) + 1) % getMyAndFriendActiveCameras().size());
	}
	
	public void showPreviousCamera() {
		// Adding size keeps the operand non-negative: with 3 cameras, index 0 gives (3 - 1) % 3 =
		// 2. A camera missing from the list gives (3 - 2) % 3 = 1.
		_currentlySelectedCamera = getMyAndFriendActiveCameras().get((getMyAndFriendActiveCameras().size() + (getMyAndFriendActiveCameras().indexOf(_currentlySelectedCamera) - 1)) % getMyAndFriendActiveCameras().size());
	}

	/**
	 * Synchronized on this, like the copy step in the retry timer, so a pass never reads a
	 * half-cleared list.
	 */
	public synchronized void clearCameras() {
		if (_myCameras != null)
		{
			for(Camera c: _myCameras){
				c.clearImages();
			}
			this._myCameras.clear();
			// After this getMyCameras returns null, and methods that loop over _myCameras directly
			// fail until setMyCameras supplies a list.
			this._myCameras = null;
		}
		if(this._myActiveCameras !=null){
			this._myActiveCameras.clear();
			this._myActiveCameras = null;

		}
		if(this._myBroadcastCameras !=null){
			this._myBroadcastCameras.clear();
			// startHouseCleaningConnection creates a new broadcast list when it finds this null.
			this._myBroadcastCameras = null;

		}
	}

	/**
	 * gateway is a position in the admin array, not a gateway id. When no admin gateways exist, it
	 * returns a new firmware object with version 1 and type MAINTENANCE.
	 */
	public VueFirmware getVueFirmware(int gateway) {

		VueFirmware vf;
		VueGateway matchGateway;
		if(_gtw != null && _gtw[gateway] != null && _gtw.length > 0) {
			matchGateway = _gtw[gateway];		
			vf = matchGateway.vueFirmware;
		}
		else {
			vf = new VueFirmware();
			vf.currentVersion = 1;
			vf.suggestedVersion = 1;
			vf.type = FirmwareUpdateSuggestionType.MAINTENANCE;
		}
		return vf;

	}

	public String getVueFirmwareVersionInHex(int gateway) {
		int version = getVueFirmware(gateway).currentVersion;
		String hexVersion = convertFirmwareVersionFormat(version);
		return hexVersion;
	}

	public static  String convertFirmwareVersionFormat(int version){
		String result = "";
		String hexVersion = Integer.toHexString(version);
		if(hexVersion.length()<7){
			result = hexVersion;
		}
		else {
			if(hexVersion.length()<8) {
				hexVersion = "0"+hexVersion;
			}
			StringBuilder sb = new StringBuilder(hexVersion);
			sb.insert(6, '.');
			sb.insert(4, '.');
			sb.insert(2, '.');
			result = sb.toString();
		}
		return result;
	}

	/**
	 * Returns the id of the last admin gateway with FORCED firmware, or 0 when there is none.
	 * Shared gateways are checked only when the admin array is null, not when it is empty.
	 */
	public int isGatewayFirmwareUpdateRequired() {
		int gwKey = 0;

		VueGateway[] gtw= WelsanixApplication.getInstance().getGateways();
		if(gtw != null) {
			int gwCount = gtw.length;
			for (int i = 0; i < gwCount; i++) {
				VueFirmware vf = getVueFirmware(i);
				if (vf != null && FirmwareUpdateSuggestionType.FORCED.equals(vf.type)) {
					gwKey = gtw[i].id;
				}
			}
		}
		else {
			VueGateway[] sharedgtw= WelsanixApplication.getInstance().getSharedGateways();
			if(sharedgtw != null) {
				int gwCount = sharedgtw.length;
				for (int i = 0; i < gwCount; i++) {
					VueFirmware vf = sharedgtw[i].vueFirmware;
					if (vf != null && FirmwareUpdateSuggestionType.FORCED.equals(vf.type)) {
						gwKey = sharedgtw[i].id;
					}
				}
			}
		}
		return gwKey;
	}

	/**
	 * Every camera in _myCameras is told about the start, with the gateway that triggered it, or
	 * about the end.
	 */
	public void setScheduledVideoInProgress (boolean scheduledVideoInProgress, int triggeringGw) {

		_scheduledVideoInProgress = scheduledVideoInProgress;
		if (_scheduledVideoInProgress) {
			notifyCamerasOfScheduleVideoInProgress(triggeringGw);
		}
		else {
			notifyCamerasOfScheduleVideoDone();
		}
	}

	public boolean isScheduledVideoInProgress() {
		return _scheduledVideoInProgress;
	}

	private void notifyCamerasOfScheduleVideoInProgress(int triggeringGw) {
		if (_myCameras != null && _myCameras.size() > 0) {
			for (int i = 0; i < _myCameras.size(); i++) {
				_myCameras.get(i).scheduleRecordingInProgress(triggeringGw);
			}
		}

	}

	private void notifyCamerasOfScheduleVideoDone() {
		if (_myCameras != null && _myCameras.size() > 0) {
			for (int i = 0; i < _myCameras.size(); i++) {
				_myCameras.get(i).scheduleRecordingDone();
			}
		}
	}

	/**
	 * Writes the same flag that isMotionInProgress reads, then tells every camera, with the
	 * triggering gateway when recording starts.
	 */
	public void setFriendRecordingInProgress(boolean inProgress, int triggeringGW) {
		_motionInProgress  = inProgress;

		if(_motionInProgress){
			notifyMotionInProgress(triggeringGW);
		}
		else{
			notifyMotionNotInProgress();
		}
	}

	public void notifyMotionInProgress(int triggeringGW) {
		if(_myCameras!=null && _myCameras.size()>0 ){
			for (int i=0; i < _myCameras.size(); i++){
				_myCameras.get(i).motionVideoStartForAnother(triggeringGW);
			}
		}
	}

	public void notifyMotionNotInProgress() {
		if(_myCameras!=null && _myCameras.size()>0 ){
			for (int i=0; i < _myCameras.size(); i++){
				_myCameras.get(i).motionVideoStopForAnother();
			}
		}
	}

	public boolean isMotionInProgress(){
		return  _motionInProgress;
	}

	/**
	 * The inflater is created on first use, so onCreate can load its two bitmaps through this.
	 */
	public Bitmap getBitmap(int id) {
		if (_resourceInflater == null) {
			_resourceInflater = ResourceInflater.getInstance(this);
		}
		return _resourceInflater.getBitmap(id);
	}

	public void setLastLoginTime(Date lastLoginTime) {
		this._lastLoginTime = lastLoginTime;
	}

	public Date getLastLoginTime() {
		return this._lastLoginTime;
	}


	public void trackGenericEvent(String eventName){
		// Nothing is tracked in debug builds, and tracker errors are ignored. Each event has
		// action "Android", the given or default label, and value 1.
		if(!debug){
			try{
				tracker.trackEvent(eventName,  // Category
						"Android",  // Action
						"Mobile Apps", // Label
						1);
			}
			catch (Exception e){

			}}

	}
	public void trackGenericEvent(String eventName, String label ){
		if(!debug){
			try{
				tracker.trackEvent(eventName,  // Category
						"Android",  // Action
						label , // Label
						1);
			}
			catch(Exception e){

			}}

	}

	/**
	 * Looks up the event name from a string resource, then uses the string overload.
	 */
	public void trackGenericEvent(int resId) {
		String eventName = getString(resId);
		trackGenericEvent(eventName);
	}
	public void trackGenericEvent(int resId, String label ) {
		String eventName = getString(resId);

		trackGenericEvent(eventName, label);
	}

	/**
	 * The dialog is shown as soon as it is built. Cancelling it or tapping its message dismisses
	 * it, and after a successful login with a service-level message set it opens
	 * showServiceMsgAlert.
	 */
	public void showAlert(String msg, final Context ctx, final Boolean loginSuccessful){

		final String message = msg;
		final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle(R.string.vueZoneNotification);
		builder.setMessage(message);
		_alert=builder.show();
		_alert.setCanceledOnTouchOutside(true);
		_alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				_alert.dismiss();
				if(getServiceLevelMessage() != null && getServiceLevelMessage().length()>0 && loginSuccessful){
					showServiceMsgAlert(ctx);
				}
			}
		});
		alertDialogList.add(_alert);
		// The message view exists only after show, which is why it is looked up here to center it
		// and make it tappable.
		TextView messageView = (TextView)_alert.findViewById(android.R.id.message);
		messageView.setGravity(Gravity.CENTER);
		messageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				_alert.dismiss();
				if(getServiceLevelMessage() != null && getServiceLevelMessage().length()>0 && loginSuccessful){
					showServiceMsgAlert(ctx); 
				}
			}
		});
	}

	/**
	 * Marks the pop-up as shown. Cancelling it or tapping the message dismisses it and sets the
	 * basic-type-alert-cancel flag.
	 */
	public void showServiceMsgAlert(Context ctx){
		final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle(R.string.vueZoneNotification);
		builder.setMessage(getServiceLevelMessage());
		_serviceLevelMsgAlert =builder.show();
		_serviceLevelMsgAlert.setCanceledOnTouchOutside(true);
		serviceLevelAlertPopUp = true;
		_serviceLevelMsgAlert.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				_serviceLevelMsgAlert.dismiss();
				setBasicTypeAlertCancel(true);

			}
		});
		alertDialogList.add(_serviceLevelMsgAlert);
		TextView messageView = (TextView)_serviceLevelMsgAlert.findViewById(android.R.id.message);
		messageView.setGravity(Gravity.CENTER);
		messageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_serviceLevelMsgAlert.dismiss();
				setBasicTypeAlertCancel(true);
			}
		});
	}

	public String getServiceLevelType() {
		return _serviceLevelType;
	}

	public void setServiceLevelType(String serviceLevelType) {
		_serviceLevelType = serviceLevelType;
	}

	public String getServiceLevelMessage(){
		return _serviceLevelMessage;
	}

	public void setServiceLevelMessage(String serviceLevelMessage) {
		_serviceLevelMessage = serviceLevelMessage;
	}

	public boolean isBasicTypeAlertCancel(){
		return _basicTypeAlertCancel;
	}

	public void setBasicTypeAlertCancel(boolean basicTypeAlertCancel) {
		_basicTypeAlertCancel = basicTypeAlertCancel;

	}

	/**
	 * Only one retry timer exists at a time. It first runs after 30 s and then every 30 s. It only
	 * reconnects active cameras whose status is not connected, and it stops itself once a pass
	 * finds none of them.
	 */
	public void startTimer(){
		if(scanTimer==null && scanTask==null) {
			scanTimer = new Timer();
			scanTask = new TimerTask() {
				@Override
				public void run() {

					// One request is built per pass with empty data, type GETSENSORINFO and id 1,
					// and it is reused for every camera reconnected in that pass.
					ByteArrayOutputStream baos = new ByteArrayOutputStream(2048);
					GatewayRequestMessage grm = new GatewayRequestMessage();
					grm.type = Msg.GETSENSORINFO;
					grm.id = 1;
					grm.data = baos.toByteArray();
					// A copy, so that clearCameras on the main thread does not change the list mid-pass.
					List<Camera> activeCameras;
					synchronized (WelsanixApplication.this) {
						activeCameras = _myActiveCameras == null ? null : new ArrayList<Camera>(_myActiveCameras);
					}
					allCameraConn = true;
					if(activeCameras!= null ) {
						for (int i = 0; i < activeCameras.size(); i++) {
							int gatewayID = activeCameras.get(i).getGatewayId() ;
							VueGatewayProxy vueGatewayProxy = getGatewayService().getVueGatewayProxy(gatewayID);
							VueGateway[] vueGateway = getInstance().getGateways();
                            // Cameras whose gateway proxy is missing, or any camera while the
                            // admin array is null, are skipped. Skipped cameras do not clear
                            // allCameraConn, so they alone never keep the timer running.
                            if(vueGatewayProxy != null && vueGateway != null) {

                                if (activeCameras.get(i).getStatus().equalsIgnoreCase(getString(R.string.notConnected))) {
                                    boolean isSSL = isGatewaySSL(gatewayID);
                                    SimpleBrokerClient client = new SimpleBrokerClient(vueGatewayProxy.brokerIPAddress, vueGatewayProxy.brokerPort, _gtwMap.get(gatewayID), activeCameras.get(i), isSSL);
									// Stored before connecting so that enqueueRequest below can
									// find the client by camera id.
									brokers.put(activeCameras.get(i).getCameraId(), client);
									try {
										// A connection failure is swallowed; the camera still
										// marks the pass as incomplete, so it is tried again 30 s
										// later.
										client.connect(true);
										enqueueRequest(activeCameras.get(i).getCameraId(), grm);
									} catch (ServiceException e) {
									}
									// Any not-connected camera keeps the timer running for
									// another pass.
									allCameraConn = false;
								}
                            }
						}
					}
					if(allCameraConn){
						// Runs on the timer's own thread and also clears the fields, so a later
						// startTimer can create a new timer.
						stopTimer();
					}
				}
			};
			// First run after 30,000 ms and then every 30,000 ms.
			scanTimer.schedule(scanTask, 30000, 30000);
		}
	}

	public void stopTimer(){
		// Does nothing while no task exists; otherwise it cancels both and clears both fields.
		if(scanTask!=null) {
			scanTask.cancel();
			if(scanTimer!= null) scanTimer.cancel();
			scanTimer =null;
			scanTask= null;
		}
	}

	public void setLoggedIn(boolean success) {
		this._loggedIn = success;
	}

	public boolean isLoggedIn() {
		return _loggedIn;
	}

	// add a broadcast connection for the given gateway
	public void startHouseCleaningConnection(final int gatewayId) {
		if (_myBroadcastCameras == null) {
			_myBroadcastCameras = new ArrayList<BroadcastCamera>();
		}
		// Ids count up from the list size, so the first broadcast camera is 0, then 1. They are
		// also its broker key, and closeCamSockets, which only closes keys of 99 or more, leaves
		// these sockets open.
		int id = _myBroadcastCameras.size();
			Log.v(LOG_TAG, "startHouseCleaningConnection on GWid: " + gatewayId + " ~~ id:" + id);
			BroadcastCamera broadcast = new BroadcastCamera("BroadcastGTW:" + gatewayId, id);
			// Starts inactive. startBroker still connects only if the camera's status equals the
			// connected string.
			broadcast.setIsActive(false);
			broadcast.setGatewayId(gatewayId);
			_myBroadcastCameras.add(broadcast);
			startBroker(broadcast);
	}

	public void closeCamSockets() {
		for (int id : brokers.keySet()) {
			// Only keys of 99 or more are closed; smaller keys, such as broadcast brokers, stay in
			// the map.
			if (id >= 99) {
				try {
					SimpleBrokerClient sbc = brokers.get(id);
					sbc.connectionEventQueue.add(false);
					sbc.shutdown();
				} catch (Exception e) {
					try {
						removeBrokerMapping(id);
					} catch (Exception ee) {
					}
				} finally {
					// The finally block removes the mapping whether shutdown succeeded or threw.
					// Removing during the loop is allowed because the key set comes from a
					// ConcurrentHashMap.
					try {
						removeBrokerMapping(id);
					} catch (Exception ee) {
					}
				}
			}
		}
	}

	/**
	 * Scans every key and removes the one equal to brokerKey; an absent key changes nothing.
	 */
	private void removeBrokerMapping(int brokerKey) {
		Iterator<Integer> it = brokers.keySet().iterator();
		while (it.hasNext()) {
			int key = it.next();
			if (key == brokerKey) {
				brokers.remove(key);
			}
		}
	}

	/*
	 * Stores and reads the date the media of a camera was last viewed,
	 * so it can be compared with the date of its latest media item.
	 */

	public Date getCameraLastMediaViewedDate(Camera camera) {
		Date dRet = new Date();
		// With nothing stored, or an unreadable stored value, the last-viewed date is five years
		// before now.
		dRet.setYear(dRet.getYear() - 5); // default: five years back

		SimpleDataStore ds  = getDataStore();

		// The camera id, as a string, is the key in the data store.
		String fileDate = ds.getStateVariableValue(camera.getCameraId()+"");

		if (fileDate != null) {
			// Same pattern as setCameraLastMediaViewedDate uses, so saved values parse back.
			SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy");

			try {
				dRet = format.parse(fileDate);

			} catch (ParseException e) {
				// Ignore, use default date (5 years ago);
				Log.v(LOG_TAG, "Error Parsing Date" + fileDate);

			}
		}

		return dRet;
	}

	public void setCameraLastMediaViewedDate(Camera camera, Date date) {

		SimpleDataStore ds  = getDataStore();
		SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy");

		// The date is stored as text to the second; finer precision is lost when it is read back.
		String sSave = format.format(date);

		ds.insertOrUpdateStateVariable(camera.getCameraId()+"", sSave);

	}
	/* compare the two dates, compare the latest viewed date to the current date of a media file */
	public boolean compareMediaDates(Camera camera){
		boolean result=false;
		Date dateLastViewed= getCameraLastMediaViewedDate(camera);
		List<VueMediaItem> mediaList = camera.getVueMediaItems();
		if(mediaList !=null && mediaList.size() >=1) {
			final Date dCompare = mediaList.get(0).recordedDateTime;
			result=dCompare.after(dateLastViewed);

		}
		return result;
	}

	public static String getOfferURL() {
		return offerURL;
	}

	public static void setOfferURL(String offerURL) {
		WelsanixApplication.offerURL = offerURL;
	}

}
