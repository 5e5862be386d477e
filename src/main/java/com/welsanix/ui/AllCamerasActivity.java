/*
 * Shows the signed-in user's own and friend cameras in a list, keeps each row's status, signal,
 * battery, motion and thumbnail in step with camera events, and launches the screens for a camera,
 * the grid of all cameras, arming, gateway reset and firmware update. At onCreate the activity
 * registers as an Observer on every camera. Each CameraEvent arrives in update(), is moved onto
 * the UI thread, and either redraws the matching visible row directly or changes camera statuses
 * and asks the adapter to rebuild. m_bitmapArray holds one scaled thumbnail per adapter position
 * and is shared by getView, update and the lifecycle methods. Observers are removed in onPause and
 * added again in onResume, so events only reach a visible screen.
 */
package com.welsanix.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welsanix.R;
import com.welsanix.application.WelsanixApplication;
import com.welsanix.model.Camera;
import com.welsanix.model.CameraEvent;
import com.welsanix.model.LoadCameraMedia;
import com.welsanix.model.LoadCameraMediaCompletionListener;
import com.welsanix.model.UserAccountInfo;
import com.welsanix.model.VueGateway;
import com.welsanix.model.camera.AutoRecordModeType;
import com.welsanix.model.camera.CameraStreamInfoStatus;
import com.welsanix.model.camera.FirmwareUpdateSuggestionType;
import com.welsanix.ui.preferences.VueMediaItemPreferenceActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;

public class AllCamerasActivity extends ListActivity implements Observer,LoadCameraMediaCompletionListener 
{
	/**
	 * Dialog id passed to onCreateDialog; it is the only id that method builds, and any other id
	 * yields a null dialog.
	 */
	private static final int LOADING_CAMERA = 0;
	private static final int MEDIA_ITEMS_DAY_OFFSET = 4000;

	/**
	 * Static, so the offer page opened in onResume is shown at most once per process, not once per
	 * activity instance.
	 */
	public static boolean bOfferMessageReceived = false;

	private int screenWidth;
	private int screenHeight;
	private Toast toastMessage;

	/**
	 * Media loader started in onResume when video capture is enabled; onPause cancels it and drops
	 * the reference only if the cancel succeeds.
	 */
	private LoadCameraMedia	m_vTask = null;

	/**
	 * Guards a row's ViewHolder camera id and row index, which getView writes and
	 * findViewByCameraId reads.
	 */
	final Object listLock = new Object();

	private CameraListAdapter cameraListAdapter;
	private ImageButton allCamerasButton;
	private ImageButton settingsicon;
	private ImageButton arm_disarm_allCameras;
	private View currentView;
	private Handler handler;
	/**
	 * Time of the last accepted touch on a motion button, in milliseconds; lifecycle methods and
	 * the back key also stamp it, so a tap within 500 ms of resuming is ignored by the debounce in
	 * getView.
	 */
	private long lastTouchTime;

	// scaled thumbnail for each camera row, filled lazily
	ArrayList<Bitmap> m_bitmapArray;
	/**
	 * Non-null while the all-cameras grid is being launched, which stops a second tap from
	 * starting it twice; onResume clears it.
	 */
	Intent m_iAllCamerasGridIntent = null;

	protected AtomicBoolean _responseBack;

	/**
	 * Single-thread pool; besides its creation, the only use shown is shutdownNow when the back
	 * key is pressed.
	 */
	protected ThreadPoolExecutor _responsePool;

	protected ListView lview;

	private ProgressDialog progressDialog; 

	/**
	 * Reads the new display size so later thumbnail scaling uses the rotated width, then empties
	 * every cached thumbnail so getView rescales them at the new size.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		Display d = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(); 
		DisplayMetrics m = new DisplayMetrics();
		d.getMetrics(m);

		screenWidth = m.widthPixels;
		screenHeight = m.heightPixels;

		// reset the bitmap array on a orientation change
		for (int i = 0; i < m_bitmapArray.size(); i++) {
			// Only the contents are nulled, so the list keeps one slot per camera and getView can
			// still index it by position.
			m_bitmapArray.set(i, null);
		} 

	}
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.all_cameras); 

		Display d = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(); 
		DisplayMetrics m = new DisplayMetrics();
		d.getMetrics(m);

		screenWidth = m.widthPixels;
		screenHeight = m.heightPixels;

		// A fixed pool of one thread runs submitted work in order.
		_responsePool = (ThreadPoolExecutor) Executors.newFixedThreadPool(1); 
		_responseBack = new AtomicBoolean(); 
		_responseBack.set(true);

		handler = new Handler();

		findButtons();
		setListeners();

		// Remembered as the view a grid launch is based on; the grid click listener replaces it
		// with the tapped button.
		currentView = getListView();

		// Must run before any firmware dialog is shown, because it changes which cameras count as
		// forced updates.
		checkGatewayVersion();

		// Runs in the background, asking each compatible active camera whether a motion or
		// scheduled recording is already under way.
		CheckForCameraActivityInProgressTask checkForCameraActivityInProgressTask = new CheckForCameraActivityInProgressTask();
		checkForCameraActivityInProgressTask.execute();	

		// set the Camera Async list to an arraylist of null bitmaps initially
		m_bitmapArray = new ArrayList<Bitmap>();

		// One null slot is added per camera before the adapter exists, so
		// m_bitmapArray.get(position) in getView is valid for every row; this list size must keep
		// matching the camera list.
		List<Camera> camList = WelsanixApplication.getInstance().getMyAndFriendCameras();
		for (Camera camera : camList) {
			camera.addObserver(this); 
			// set a null bitmap in the m_bitmapArray for each of the media cameras 
			m_bitmapArray.add(null);
		}

		// The adapter keeps this list by reference, so getCount, getItem and the bitmap slots stay
		// indexed by the same positions.
		cameraListAdapter = new CameraListAdapter(this,camList);

		setListAdapter(cameraListAdapter);

		lview = this.getListView();

		// track this event
		WelsanixApplication.getInstance().trackGenericEvent(R.string.kEventViewedAll);

	}

	@Override
	protected Dialog onCreateDialog(int id) 
	{
		// Cancelling the progress dialog behaves like pressing back: the response pool is shut
		// down, the user is logged out and the activity finishes.
		DialogInterface.OnCancelListener cancelDialogListener = new DialogInterface.OnCancelListener() {

			public void onCancel(DialogInterface arg0) {
				onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));				
			}
		};
		Dialog d = null;
		switch (id) 
		{
		
		// Spinner with no fixed length; it can be cancelled, which goes through the back-key path
		// above.
		case LOADING_CAMERA:
			progressDialog = new ProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(this.getString(R.string.loadCamList));
			progressDialog.setCancelable(true);
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(cancelDialogListener);
			d = progressDialog;
			break;
		}
		return d;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.all_cameras_menu, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean handled = false;
		switch (item.getItemId()) 
		{
		// Logs out and returns to the caller without a result code, so the caller may show the
		// login again.
		case R.id.menu_back:
			handled = true;
			WelsanixApplication.getInstance().logout();
			finish();
			break;
		// RESULT_EXIT tells the caller to quit instead of offering the login again; the result
		// must be set before finish for the caller to receive it.
		case R.id.menu_exit:
			handled = true;
			// tell the caller to quit the application
			setResult(BaseActivity.RESULT_EXIT); // the exit result is a key for "do not login again"
			WelsanixApplication.getInstance().logout();
			finish();
			break;
		case R.id.menu_about:
			handled = true;
			Intent i = new Intent(AllCamerasActivity.this, AboutActivity.class);
			startActivity(i);
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		boolean handled = true;
		// The search key is consumed and not passed to the superclass, so nothing else reacts to
		// it.
		if (KeyEvent.KEYCODE_SEARCH == keyCode)
		{
			// the search key is swallowed
		} 
		else
		{
			if (KeyEvent.KEYCODE_BACK == keyCode)
			{

				// On back the pending response work is stopped, the list's cached drawing is
				// released and the user is logged out before the activity finishes.
				_responsePool.shutdownNow(); 
				if(lview!=null)
				{
					lview.destroyDrawingCache(); 
					lview.clearAnimation();
					lview.clearDisappearingChildren();
				} 

				WelsanixApplication.getInstance().logout();

				lastTouchTime = System.currentTimeMillis();
				finish();
			}
			else if (KeyEvent.KEYCODE_HOME == keyCode)
			{
				WelsanixApplication.getInstance().logout();
				finish();
			}
			// Every key except search still reaches the superclass, including back and home after
			// this activity has finished.
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		// A normal return from a child screen closes the camera sockets on a new thread so the UI
		// thread is not blocked; an exit result is passed up and the app logs out.
		switch (resultCode)
		{		
		case RESULT_OK:
		case RESULT_CANCELED:
			new Thread(new Runnable()
			{
				@Override
				public void run() 
				{
					WelsanixApplication.getInstance().closeCamSockets();
				}
			}).start();
			break;
		case BaseActivity.RESULT_EXIT: // the exit result is a key for "do not login again"
			setResult(BaseActivity.RESULT_EXIT);
			WelsanixApplication.getInstance().logout();
			finish();
			break;
		}
	}

	private void findButtons()
	{
		allCamerasButton = (ImageButton)findViewById(R.id.allCamerasButton); 
		arm_disarm_allCameras = (ImageButton)findViewById(R.id.arm_disarm_all); 
		settingsicon = (ImageButton)findViewById(R.id.setting); 

		try
		{
			// Friend-only accounts lose the settings button by hiding its parent layout; a failure
			// here is ignored and the button stays visible.
			if(WelsanixApplication.getInstance().isFriendAccountOnly()) 
			{
				((View) settingsicon.getParent()).setVisibility(View.GONE);
			}
		}
		catch(Exception e) {}
	}

	private void setListeners()
	{
		ListView lv = getListView();
		if (lv != null)
		{
			lv.setOnItemClickListener(new ListView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int row, long id) 
				{
					// Starts true and is cleared only when the camera needs no firmware update and
					// its status text is not the update-required string, so either signal forces
					// the update path.
					boolean forcedUpdate = true;
					Camera c = (Camera)adapterView.getItemAtPosition(row);
					// A row is ignored while its gateway has an active motion or schedule event,
					// as well as when the camera is inactive or unauthorized.
					final boolean gwIsActiveEvent = WelsanixApplication.getInstance().isGatewayEventActive(c.getGatewayId());
					if( !c.isFirmwareUpdateRequired() && ( !c.getStatus().equals(getString(R.string.updateReqired))))
						forcedUpdate = false;

					// disable touches to the camera if it is not active/authorized
					if(!gwIsActiveEvent && c.isActive()  && c.isAuthorized() )
					{ 
						// Order of checks: a required update wins over incompatibility, which wins
						// over opening the camera; friend cameras get no dialog for either case,
						// so a tap on them does nothing.
						if(forcedUpdate )
						{
							if(!c.isFriendCamera())showFirmwareUpdateDialog();
						}
						else if(c.isIncompatible())
						{
							if(!c.isFriendCamera())showIncompatibleDialog();
						}
						else
						{  
							try
							{
								Intent myIntent = new Intent(AllCamerasActivity.this, CameraSelectActivityGroup.class);

								WelsanixApplication myApp =  WelsanixApplication.getInstance();

								myApp.setCurrentlySelectedCamera(c);

								startActivityForResult(myIntent, BaseActivity.RESULT_DEFAULT);
							}
							catch(Exception ex)
							{
								Log.d("AllCamerasActivity", "Exception Starting Activity for Selected Camera", ex);
							}

						}					

					}
				}
			});
		}

		// Shared click handler for the all-cameras button. It refuses while any camera is in a
		// motion event, showing one short toast at a time.
		View.OnClickListener v = new View.OnClickListener() {
			public void  onClick(View view) {
				currentView = view;

				List<Camera> camerasList = WelsanixApplication.getInstance().getMyAndFriendCameras();
				if(camerasList!=null)
				{
					for(Camera c: camerasList)
					{
						if(c.isCameraInMotionEvent()) 
						{
							// When the previous toast is still on screen no new one is made, so
							// repeated taps do not queue toasts.
							if(toastMessage != null && toastMessage.getView().getWindowVisibility() == View.VISIBLE)
								// toast message is showing, don't display another one.
								return;

							toastMessage = Toast.makeText(WelsanixApplication.getInstance().getApplicationContext(),
									R.string.motionInProgress,
									Toast.LENGTH_SHORT);
							toastMessage.show();
							return;
						}
					}
				}


				// The button stays disabled until onResume enables it again when this screen comes
				// back.
				allCamerasButton.setEnabled(false);

				// A launch is already pending when the intent field is set; onResume clears it.
				if(m_iAllCamerasGridIntent == null)
				{
					m_iAllCamerasGridIntent = new Intent(currentView.getContext(), AllCameraGridViewActivity.class);
					startActivityForResult(m_iAllCamerasGridIntent, BaseActivity.RESULT_DEFAULT);
				}

			}
		};
		allCamerasButton.setOnClickListener(v); 

		// The arm/disarm button is only wired for accounts that have motion cameras; otherwise its
		// parent is made invisible but still takes its space.
		if(WelsanixApplication.getInstance().AccountHasMotionCameras())
		{

			View.OnClickListener arm = new View.OnClickListener() {
				public void  onClick(View view) {  

					showArmDisarmOptions();

				}
			};
			arm_disarm_allCameras.setOnClickListener(arm); 


		}
		else
		{
			((View) arm_disarm_allCameras.getParent()).setVisibility(View.INVISIBLE);
		}
		settingsicon.setOnClickListener(new View.OnClickListener() {
			public void  onClick(View view) {  

				// show the reset gateway option
				showResetGatewayOptions(); 


			}
		}); 

	}

	protected void showIncompatibleDialog() {

		// Linkify turns the URL in the message into a clickable span; the dialog's message view
		// only exists after show(), so the movement method is applied afterwards.
		SpannableString ss = new SpannableString(getString(R.string.incompatible_msg_url));
		Linkify.addLinks(ss, Linkify.ALL);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Camera not compatible with base station");
		builder.setMessage(ss);
		builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() 
		{ 
			public void onClick(DialogInterface dialog, int which)
			{ 

			}
		});

		AlertDialog ad = builder.create();
		ad.show(); 

		// make the link clickable. Needs to be called after show(), in order to
		// generate hyperlinks
		((TextView)ad.findViewById(android.R.id.message))
		.setMovementMethod(LinkMovementMethod.getInstance());

	}

	protected void showFirmwareUpdateDialog() 
	{
		// Both update lists are recomputed before the counts below are read, so the message
		// reflects the current cameras.
		WelsanixApplication.getInstance().setForcedUpdateCams(); 

		WelsanixApplication.getInstance().setOptionalUpdateCams(); 

		final Dialog d = new Dialog(this);
		StringBuilder sb = new StringBuilder();

		final String noButtonText;

		WelsanixApplication.getInstance().setOptionalUpdateGatewayCount(true);

		// Gateway and camera counts each add forced and optional updates; for example 1 forced and
		// 0 optional gateways with 2 camera updates gives 1 and 2.
		int gwUpdateCount = WelsanixApplication.getInstance().getForcedUpdateGatewayCount() + 
				WelsanixApplication.getInstance().getOptionalUpdateGatewayCount();

		int camUpdateCount = WelsanixApplication.getInstance().getForcedUpdateCamCount() + 
				WelsanixApplication.getInstance().getOptionalUpdateCamCount();
		// Expected duration in minutes; the value depends on whether any gateway needs updating.
		final int time = WelsanixApplication.getInstance().getUpdateTime(gwUpdateCount > 0);

		noButtonText = getString(R.string.update_later);
		// Camera count is added only when positive, so a gateway-only update leaves out the camera
		// clause.
		sb.append(getString(R.string.you_have) +" "+ gwUpdateCount + " "+ getString(R.string.base_stations ) + " ");
		if(camUpdateCount>0)
		{
			sb.append(getString(R.string.and)+ " " + camUpdateCount + " "+ getString(R.string.cameras ) + " ");
		}
		sb.append(getString(R.string.that_will_be_update)+ " " + time + " "+ getString(R.string.minutes_to_complete ));

		d.setContentView(R.layout.firmware_update_dialog);
		d.setTitle("Confirm update");  

		TextView t = (TextView)d.findViewById(R.id.updateTextView);

		t.setText(sb); 

		d.show();

		Button update = (Button)d.findViewById(R.id.btn_update);
		Button no = (Button)d.findViewById(R.id.btn_no); 

		no.setText(noButtonText);

		update.setOnClickListener(new View.OnClickListener() {					
			@Override
			public void onClick(View v) {

				// After dismissing, the app lockout ends time*60000 ms from now; for time 5 that
				// is 300000 ms, five minutes.
				d.dismiss();

				// lock the app out while the update runs
				WelsanixApplication.getInstance().setAppLockoutTime(System.currentTimeMillis() + (time*60000));

				FirmwareUpgradeTask firmwareUpgradeTask = new FirmwareUpgradeTask();
				firmwareUpgradeTask.execute();																

			}					
		});

		no.setOnClickListener(new View.OnClickListener() {					
			@Override
			public void onClick(View v) {
				// Declining logs out without finishing this activity.
				d.dismiss();
				WelsanixApplication.getInstance().logout();

			}					
		});		
	}

	/**
	 * Sends firmware upgrade requests off the UI thread, then logs out and closes this screen.
	 */
	private class FirmwareUpgradeTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) { 

			// A null gateway array means nothing is sent, but onPostExecute still logs out and
			// finishes.
			VueGateway[] gtw = WelsanixApplication.getInstance().getGateways();

			if(gtw != null)
				for (VueGateway g : gtw) 
				{

					if(g.isActive)
					{
						// An active gateway whose firmware is not current is upgraded itself; its
						// cameras are upgraded only when the gateway is already current, so
						// gateway firmware goes first.
						if(!g.vueFirmware.type.equals(FirmwareUpdateSuggestionType.CURRENT) )
						{
							// The flag passed is true when the reported gateway firmware version
							// is at least 33751042.
							g.sendUpgradeRequest(g.firmwareVersion>=33751042L);
						}
						else 
						{  
							// gateway is current, so update the sensors that still need it
							for (Camera c : WelsanixApplication.getInstance().getUpgradableCamerasByGateway(g.id)) 
							{
								c.sendUpgradeRequest();
							}

						}
					}
				}

			// The result is always null; onPostExecute does not read it.
			return null;
		}

		@Override
		protected void onPostExecute(Boolean result) 
		{
			super.onPostExecute(result);

			try 
			{
				// log out user after a second since we are updating.
				// the sleep is to allow the update message to go through before closing the socket
				Thread.sleep(1000);
				// The one-second wait runs before logout so the upgrade messages can go out before
				// the socket closes.
				WelsanixApplication.getInstance().logout();
			} catch (InterruptedException e) {

			}
			finally
			{
				// In finally, so the activity finishes even if the wait is interrupted and logout
				// is skipped.
				finish();
			}
		}
	}    

	private void showArmDisarmOptions() {
		// Launch the activity to select the motion sensor
		Intent intent = new Intent(AllCamerasActivity.this, GatewayArmDisarmActivity.class);
		// Launched for a result so onActivityResult can close sockets or pass an exit request up.
		AllCamerasActivity.this.startActivityForResult(intent, BaseActivity.RESULT_DEFAULT);
	}

	private void showResetGatewayOptions() {
		// Launch the activity to check for the gateway reset
		Intent intent = new Intent(AllCamerasActivity.this, GatewayResetActivity.class);
		AllCamerasActivity.this.startActivityForResult(intent, BaseActivity.RESULT_DEFAULT);
	}

	private void arm_disarm(Camera camera) {
		// Toggles the armed state locally first; the service update and the device message both
		// use the new value.
		boolean oldValue = camera.isMotionSensorOn();
		camera.setMotionSensorOn(!oldValue,true);

		// MOTION_SENSOR_ARMED when the sensor was off and is now on, MOTION_SENSOR_DISARMED
		// otherwise.
		AutoRecordModeType type = !oldValue ? AutoRecordModeType.MOTION_SENSOR_ARMED : AutoRecordModeType.MOTION_SENSOR_DISARMED;

		WelsanixApplication.getInstance().getCameraService().updateAutoRecordModeType(
				camera.getSensorAddress(), camera.getVueCamera().gatewayId, type);
		WelsanixApplication.getInstance().trackGenericEvent(R.string.kEventChangedArmed_m);

		// The message is built from isMotionSensorOn after the toggle, so the device receives the
		// new state.
		byte[] latestMessage = WelsanixApplication.getInstance().getCameraController().buildArmDisarmSensorMessage(
				camera, camera.isMotionSensorOn());
		WelsanixApplication.getInstance().getCameraController().sendArmDisarm(latestMessage, camera);
	}

	private void enableAllSisterCameras(Camera camera) {

		enableDisableCams(camera, true);
	}

	private void disableAllSisterCameras(Camera camera) {
		enableDisableCams(camera, false);
	}

	/**
	 * Rewrites the status of every camera. Problem states win in this order: not authorized,
	 * inactive, incompatible, update required. Only cameras on the given camera's gateway get
	 * connected (enable) or event in progress (disable).
	 */
	private void enableDisableCams(Camera camera, boolean enable)
	{

		// need to get the cameraId, get the gw that that is streaming,
		// if the gw effectively matches, then make sure to treat the rest as enable/disable cams
		int streamingGateway = camera.getGatewayId();

		// Cameras on other gateways that pass all problem checks keep the status they had.
		List<Camera> camerasList = WelsanixApplication.getInstance().getMyAndFriendCameras();
		if(camerasList != null)
		{
			for(Camera c: camerasList)
			{

				if(!c.isAuthorized())
				{
					c.setStatus(getString(R.string.notAuthorized));
				}
				else if(!c.isActive())
				{
					c.setStatus(getString(R.string.Inactive));				
				}
				else if(c.isIncompatible())
				{
					c.setStatus(getString(R.string.incompatible));
				}
				else if(c.isFirmwareUpdateRequired())
				{
					c.setStatus(getString(R.string.updateReqired));
				}
				else if(c.getGatewayId() == streamingGateway)
				{
					// Example: disabling for gateway 7 marks a healthy camera on gateway 7 as
					// event in progress, while a healthy camera on gateway 9 is left as it was.
					if(enable)
					{
						c.setStatus(getString(R.string.connected)); 
					}
					else
					{
						c.setStatus(getString(R.string.event_in_progress));						
					}
				}
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Observers are removed so camera events stop updating a screen that is not visible;
		// onResume adds them back.
		List<Camera> camList = WelsanixApplication.getInstance().getMyAndFriendCameras();
		for (Camera camera : camList) {
			camera.deleteObserver(this);
		} 

		// release memory in bitmaps
		for (int i = 0; i < m_bitmapArray.size(); i++) {
			// Thumbnails are released; getView rescales them from camera thumbnails when rows are
			// drawn again.
			m_bitmapArray.set(i, null);
		} 

		if( m_vTask != null )
		{
			// The field is cleared only on a successful cancel, so a finished task keeps its
			// reference until onResume replaces it.
			if( m_vTask.cancel(true))
			{
				m_vTask = null;
			}
		}

		lastTouchTime = System.currentTimeMillis();
	}

	@Override
	protected void onRestart() {

		super.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Re-enables the grid button and clears the pending grid intent that the click handler set
		// before launching.
		if( allCamerasButton != null )
		{
			allCamerasButton.setEnabled(true); 
		}
		if(m_iAllCamerasGridIntent != null)
		{
			m_iAllCamerasGridIntent = null;
		}

		List<Camera> camList = WelsanixApplication.getInstance().getMyAndFriendCameras();
		for (Camera camera : camList) 
		{
			// Re-registers this activity on every camera after onPause removed it.
			camera.addObserver(this);
		}
		try
		{
			// The media loader runs only for accounts with video capture enabled; any failure here
			// is only logged, and the rest of onResume still runs.
			if( WelsanixApplication.getInstance().getUserAccountInfo().enableCaptureVideo )
			{
				m_vTask = new LoadCameraMedia(1,
						null, 
						this, 
						cameraListAdapter,
						this,
						handler );
				m_vTask.execute();
			}
		}
		catch(Exception ex)
		{
			Log.v("Welsanix", "error onResume");
		}

		// Resetting the touch time starts the 500 ms debounce window from now.
		lastTouchTime = System.currentTimeMillis();

		// grey out any cameras that are currently in motion
		for (Camera camera : camList) {

			// Motion events that started while the screen was hidden are applied here, marking the
			// sensor active and greying the other cameras on its gateway.
			if(camera.isCameraInMotionEvent())
			{
				camera.setMotionSensorActive();
				// grey out the other cameras in this list
				disableAllSisterCameras(camera);
			} 
		}

		// A non-empty offer URL opens the offer page once; the static flag is set before launching
		// so later resumes skip it.
		if(WelsanixApplication.getInstance().getOfferURL() != null && !"".equals(WelsanixApplication.getInstance().getOfferURL()) && !bOfferMessageReceived)
		{
			// show the offer page once
			Intent intent = new Intent(AllCamerasActivity.this, WebFrameActivity.class);
			intent.putExtra("URL",WelsanixApplication.getInstance().getOfferURL());
			bOfferMessageReceived = true;
			startActivityForResult(intent, BaseActivity.RESULT_DEFAULT);
		}
	}

	private void checkGatewayVersion()
	{
		// A nonzero value is the id of a gateway that needs a firmware update; zero means none
		// does.
		int gwId = WelsanixApplication.getInstance().isGatewayFirmwareUpdateRequired();	    

		// a gateway update is required, so hold back the forced camera updates on that gateway
		if(gwId != 0)
		{
			// The forced camera updates on that gateway are turned off, matching the upgrade task,
			// which updates a gateway before its cameras.
			WelsanixApplication.getInstance().disableForcedFwUpdateCams(gwId);
		}
	}
	@Override
	protected void onStart() {
		super.onStart();

		// A service message longer than one character is shown if its alert has not been cancelled
		// or, failing that, if its alert has not popped up yet.
		if (WelsanixApplication.getInstance().getServiceLevelMessage()!=null
				&& WelsanixApplication.getInstance().getServiceLevelMessage().length() > 1
				&& !WelsanixApplication.getInstance().isBasicTypeAlertCancel())
		{
			WelsanixApplication.getInstance().showServiceMsgAlert(this);
		}
		else if (WelsanixApplication.getInstance().getServiceLevelMessage()!=null
				&& WelsanixApplication.getInstance().getServiceLevelMessage().length() > 1
				&& !WelsanixApplication.getInstance().serviceLevelAlertPopUp)
		{
			WelsanixApplication.getInstance().showServiceMsgAlert(this);
		}	
	}

	@Override
	protected void onStop() {

		super.onStop();

	}

	// Function to resize the bitmap correctly to the screen size
	public Bitmap ScaleBitmapForScreenSize(Camera camera)
	{
		// Returns null when the camera has no thumbnail or it has been recycled; callers then keep
		// the null slot and try again later.
		Bitmap bmp = null;

		// Grab the bitmap
		Bitmap bmpT = camera.getThumbnail(); 

		// make sure it is valid
		if(bmpT != null && bmpT.isRecycled() == false)
		{   
			int iPicWidth;
			int iPicHeight;

			// resize the width to be 1/4 screen width, and adjust the height accordingly
			iPicWidth = screenWidth / 4;
			// Width is a quarter of the screen and height keeps the aspect ratio; a 480-pixel
			// screen and a 320x240 thumbnail give 120x90.
			iPicHeight = iPicWidth * bmpT.getHeight() / bmpT.getWidth();

			bmp = Bitmap.createScaledBitmap(bmpT,iPicWidth,iPicHeight,true);  
		}

		return bmp;
	} 

	public View findViewByCameraId(int iCameraID)
	{
		// Only rows attached to the list are searched, so a camera scrolled out of view yields
		// null and update() falls back to changing statuses and refreshing the adapter.
		View vRet = null;
		if( lview != null )
		{
			// lock out so we don't get threading issues
			synchronized(listLock)
			{
				// The loop runs up to the adapter count, but getChildAt returns null past the
				// visible children, and those indexes are skipped.
				for(int i=0;i<lview.getCount();i++)
				{
					View vRow = lview.getChildAt(i);

					if( vRow != null )
					{
						ViewHolder vHolder = (ViewHolder)vRow.getTag();

						if( vHolder != null )
						{
							// Matches on the camera id that getView last stored under the same
							// lock, because recycled rows change which camera they show.
							if( vHolder.iCameraID == iCameraID )
							{
								vRet = vRow;
								break;
							}
						}
					}
				}
			}
		}
		else
		{
			vRet = null;
		}

		return vRet;
	}

	// Observable update from a Camera: refreshes the row of that camera on the UI thread
	public void update(Observable observable, Object data) 
	{ 
		// Events without a CameraEvent payload are ignored.
		final CameraEvent ce = (CameraEvent)data;
		if(ce != null)
		{
			// The handler was created in onCreate on the UI thread, so row lookups and view
			// changes below run there.
			handler.post(new Runnable()
			{
				public void run()
				{
					Camera currentCamera = ce.camera;
					if(currentCamera != null)
					{
						boolean dataChangeFlag = false;

						// Find the view in the list related to this camera
						View row = findViewByCameraId(currentCamera.getCameraId());

						// No visible row: only the gateway event state and camera statuses change,
						// and a full adapter refresh redraws whichever rows show up.
						if( row == null )
						{
							// Handle events for in progress recording
							switch(ce.socketEvent)
							{
							// Update the bitmap when a motion sensor video event starts
							case MOTION_VIDEO_START:
								// The motion image is marked active only for the camera whose
								// sensor raised the event; sister cameras on the gateway are only
								// greyed.
								if(ce.sensorAddress == currentCamera.getSensorAddress())
								{
									currentCamera.setMotionSensorActive();
								}

								// grey out the other cameras in this list
								disableAllSisterCameras(currentCamera);

								// set that a gateway event is active
								WelsanixApplication.getInstance().setGatewayEventActive(currentCamera.getGatewayId(), true);
								break;

							case MOTION_VIDEO_STOP:
								// enable all of the cameras from this gateway
								enableAllSisterCameras(currentCamera);
								// set that a gateway event is now inactive
								WelsanixApplication.getInstance().setGatewayEventActive(currentCamera.getGatewayId(), false);
								// this specific sensor stopped, so re-arm it
								if(ce.sensorAddress == currentCamera.getSensorAddress())
								{
									currentCamera.setMotionSensorOn(true,true);
								}
								break;
							case SCHEDULE_VIDEO_START: 
								// A scheduled recording greys the gateway's cameras only when this
								// camera belongs to the gateway that triggered it.
								if(ce.triggeringGw == currentCamera.getGatewayId()) 
								{
									disableAllSisterCameras(currentCamera);
									// set that a gateway event is active
									WelsanixApplication.getInstance().setGatewayEventActive(currentCamera.getGatewayId(), true);
								}
								break;
							case SCHEDULE_VIDEO_STOP:
								// enable all of the cameras from this gateway
								enableAllSisterCameras(currentCamera);
								// set that a gateway event is now inactive
								WelsanixApplication.getInstance().setGatewayEventActive(currentCamera.getGatewayId(), false);
								break;
							case MOTION_VIDEO_START_FOR_ANOTHER:
								// Events on another account's gateway only affect friend cameras
								// on that gateway, and they set the friend gateway event flag.
								if(currentCamera.isFriendCamera() && ce.triggeringGw == currentCamera.getGatewayId())
								{
									disableAllSisterCameras(currentCamera); 

									// set that a gateway event is active
									WelsanixApplication.getInstance().setFriendGatewayEventActive(currentCamera.getGatewayId(), true);
								}
								break;
							case MOTION_VIDEO_STOP_FOR_ANOTHER:  
								if(currentCamera.isFriendCamera() && ce.triggeringGw == currentCamera.getGatewayId())
								{
									enableAllSisterCameras(currentCamera);
									WelsanixApplication.getInstance().setFriendGatewayEventActive(currentCamera.getGatewayId(), false);		
								} 
								break;
							default:
								break;
							}


							try 
							{
								// The refresh is posted to the list and then again to the UI
								// thread, so notifyDataSetChanged runs after the status changes
								// above.
								lview.post(new Runnable()
								{  
									@Override
									public void run() { 
										runOnUiThread(new Runnable()
										{   
											@Override
											public void run() 
											{
												cameraListAdapter.notifyDataSetChanged();

											}
										});
									}
								});

							}
							catch(Exception ex) {}
						}
						else
						{
							// A camera counts as connected when its status is the connected or the
							// event-in-progress string; only then does its motion icon change.
							boolean connected = false;

							if(currentCamera.getStatus().equals(AllCamerasActivity.this.getString(R.string.connected)) 
									|| currentCamera.getStatus().equals(AllCamerasActivity.this.getString(R.string.event_in_progress)))
							{
								connected = true;
							} 

							ImageView motionImage = (ImageView)row.findViewById(R.id.camera_row_motion_sensor);
							ImageView rssiImage = (ImageView)row.findViewById(R.id.camera_row_rssi); 
							ImageView batteryImage = (ImageView)row.findViewById(R.id.camera_row_battery);

							// update the battery level and the rssi level if this is a main account camera
							if(!currentCamera.isFriendCamera())
							{
								// Battery and signal icons exist only in owner rows; friend rows
								// come from a layout without them.
								batteryImage.setImageBitmap(currentCamera.getBatteryImage());
								rssiImage.setImageBitmap(currentCamera.getRSSIImage());

								if(connected)
								{
									motionImage.setImageBitmap(currentCamera.getMotionSensorImage()); 
								}
							}

							TextView camera_status = (TextView)row.findViewById(R.id.camera_row_status);
							camera_status.setText(currentCamera.getStatus());

							// Visible-row events update the row's views directly; dataChangeFlag
							// marks the events that also need a full adapter refresh.
							switch(ce.socketEvent) {
							// Update the bitmap when a motion sensor video event starts
							case MOTION_VIDEO_START:
								if(ce.sensorAddress == currentCamera.getSensorAddress())
								{
									currentCamera.setMotionSensorActive();
									if(connected)
									{
										motionImage.setImageBitmap(currentCamera.getMotionSensorImage()); 
									}
								}

								// grey out the other cameras in this list
								disableAllSisterCameras(currentCamera);

								// set that a gateway event is active
								WelsanixApplication.getInstance().setGatewayEventActive(currentCamera.getGatewayId(), true);

								dataChangeFlag = true;
								break;

							case MOTION_VIDEO_STOP: 
								// enable all of the cameras from this gateway
								enableAllSisterCameras(currentCamera);
								// set that a gateway event is now inactive
								WelsanixApplication.getInstance().setGatewayEventActive(currentCamera.getGatewayId(), false);
								// this specific sensor stopped, so re-arm it
								if(ce.sensorAddress == currentCamera.getSensorAddress())
								{
									currentCamera.setMotionSensorOn(true,true);
									if(connected)
									{
										motionImage.setImageBitmap(currentCamera.getMotionSensorImage()); 
									}
								}

								dataChangeFlag = true;
								break;
							case SCHEDULE_VIDEO_START: 
								// disable all of the cameras from the gateway that started it
								if(ce.triggeringGw == currentCamera.getGatewayId())
								{
									disableAllSisterCameras(currentCamera);
									// set that a gateway event is now active
									WelsanixApplication.getInstance().setGatewayEventActive(currentCamera.getGatewayId(), true);
									dataChangeFlag = true;
								}
								break;
							case SCHEDULE_VIDEO_STOP:
								// enable all of the cameras from this gateway
								enableAllSisterCameras(currentCamera);
								// set that a gateway event is now inactive
								WelsanixApplication.getInstance().setGatewayEventActive(currentCamera.getGatewayId(), false); 
								dataChangeFlag = true;
								break;
							case MOTION_VIDEO_START_FOR_ANOTHER:
								if(currentCamera.isFriendCamera() && ce.triggeringGw == currentCamera.getGatewayId())
								{
									disableAllSisterCameras(currentCamera); 

									// set that a gateway event is active
									WelsanixApplication.getInstance().setFriendGatewayEventActive(currentCamera.getGatewayId(), true);
									dataChangeFlag = true;
								}  
								break;
							case MOTION_VIDEO_STOP_FOR_ANOTHER:
								if(currentCamera.isFriendCamera() && ce.triggeringGw == currentCamera.getGatewayId())
								{
									enableAllSisterCameras(currentCamera);
									WelsanixApplication.getInstance().setFriendGatewayEventActive(currentCamera.getGatewayId(), false);
									dataChangeFlag = true;
								} 
								break;

							case SENSORREMOVED:
								if(!currentCamera.isFriendCamera())
								{
									// A removed sensor shows unknown battery and zero signal, and
									// motion cameras also hide their motion and gallery icons.
									batteryImage.setImageBitmap(WelsanixApplication.getInstance().BATTERY_STATUS_UNKNOWN);
									rssiImage.setImageBitmap(WelsanixApplication.getInstance().getBitmap(R.drawable.rssi_level_0));
									if(currentCamera.isMotionCamera()) 
									{ 
										if(motionImage!=null)
											motionImage.setVisibility(View.INVISIBLE); 
										ImageView motionSensorGalleryView = (ImageView)row.findViewById(R.id.camera_row_motion_sensor_gallery);
										if(motionSensorGalleryView!=null)
											motionSensorGalleryView.setVisibility(View.INVISIBLE); 
									}  
								}
								dataChangeFlag = true;
								break;
							// The QUERYIMAGE event does not refresh the adapter. The new thumbnail
							// is set directly on the visible row and in its cache slot, which
							// getView reads.
							case QUERYIMAGE:
								// The thumbnail is stored in the cache slot for the row's position
								// so getView shows the same bitmap when the row is redrawn; a null
								// scale result changes nothing.
								ImageView image = (ImageView)row.findViewById(R.id.camera_row_image);

								Bitmap bmp = ScaleBitmapForScreenSize(currentCamera);

								if(bmp != null)
								{
									image.setImageBitmap(bmp);
									m_bitmapArray.set(((ViewHolder)row.getTag()).iRow, bmp);
								}

								break;
							case SENSORCHANGED:
								if(!currentCamera.isFriendCamera())
								{
									if(connected)
									{
										motionImage.setImageBitmap(currentCamera.getMotionSensorImage()); 
									}

									rssiImage.setImageBitmap(currentCamera.getRSSIImage());
									batteryImage.setImageBitmap(currentCamera.getBatteryImage());
								}
								dataChangeFlag = true;
								break;
							default:
								break;
							}

							// Only events that changed statuses or icons ask the adapter to
							// rebuild the rows.
							if( dataChangeFlag )
							{
								lview.post(new Runnable()
								{  
									@Override
									public void run() { 
										runOnUiThread(new Runnable()
										{   
											@Override
											public void run() 
											{
												cameraListAdapter.notifyDataSetChanged();

											}
										});
									}
								});

							}
						}
					}
				}
			});


		}
	}

	/**
	 * Completion callback from LoadCameraMedia; the value it receives is ignored.
	 */
	public void resultCallback( Long value ) {
	}

	private class CheckForCameraActivityInProgressTask 
	extends AsyncTask<String, Void, Boolean> {

		/**
		 * Captured when the task object is built on the UI thread in onCreate, before
		 * doInBackground runs.
		 */
		final List<Camera> myCameras = WelsanixApplication.getInstance().getMyCameras();


		@Override
		protected Boolean doInBackground(String... params) {

			for (Camera camera : myCameras) 
			{
				// Incompatible or inactive cameras are not queried.
				if( !camera.isIncompatible() && camera.isActive() )
				{
					WelsanixApplication.getInstance().getCameraController().getCameraInfo(camera);
					CameraStreamInfoStatus c= WelsanixApplication.getInstance().getCameraController()
							.getCameraStreamInfo(camera);

					// A motion recording in progress is passed to the camera as a motion video
					// start for its sensor, a scheduled one as a schedule recording on its
					// gateway; other statuses and null are ignored.
					if( c != null )
					{
						switch(c)
						{
						case MOTION_SENSOR_IN_PROGRESS:
							camera.motionVideoStart(camera.getSensorAddress());
							break;
						case SCHEDULE_IN_PROGRESS:
							camera.scheduleRecordingInProgress(camera.getGatewayId());
							break;
						}
					}
				}
			}
			return true;
		}
	}

	/**
	 * Per-row cache of child views. iCameraID and iRow tie a possibly recycled row to the camera
	 * and position it shows now; they are written under listLock.
	 */
	static class ViewHolder 
	{
		public int iCameraID;
		public int iRow;
		public View friendIcon;
		public TextView camera_name;
		public TextView camera_gw;
		public ImageView image;
		public ImageView rssiImage;
		public ImageView motionSensorImage;
		public ImageView motionSensorGalleryView;
		public TextView camera_status;
		public ImageView batteryImage;
	}

	/**
	 * Builds the list rows. Owner and friend cameras use separate layouts, and thumbnails come
	 * from m_bitmapArray at the same position.
	 */
	public class CameraListAdapter extends BaseAdapter 
	{
		private static final int TYPE_ADMIN = 0;
		private static final int TYPE_FRIEND = 1;

		/**
		 * The same list object that the activity read at onCreate; its positions index
		 * m_bitmapArray.
		 */
		private List<Camera> _cameras;

		private LayoutInflater mInflater;

		/**
		 * Read once at construction; the enableCaptureVideo flag decides whether the motion button
		 * arms or opens preferences and whether the gallery icon shows.
		 */
		private UserAccountInfo userAccountInfo;

		public CameraListAdapter(Context context, List<Camera> cameras) 
		{
			_cameras = cameras;
			userAccountInfo = WelsanixApplication.getInstance().getUserAccountInfo();
			mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {

			// A null camera list counts as empty.
			return _cameras != null ? _cameras.size() : 0;
		}

		public void setCamera(int position,Camera camera){
			_cameras.set(position, camera);
		}

		@Override
		public Object getItem(int position) 
		{
			// Positions past the end give null, and getView then returns a null view.
			return _cameras != null && _cameras.size() > position ? _cameras.get(position) : null;
		}

		@Override
		public long getItemId(int position) 
		{
			return _cameras.get(position).getCameraId();
		}

		@Override
		public int getViewTypeCount() 
		{
			// Two layouts, so the list recycles only views of the same type and a friend row never
			// reuses an owner row.
			return 2;
		}
		@Override
		public int getItemViewType(int position) 
		{
			return _cameras.get(position).isFriendCamera() ? TYPE_FRIEND : TYPE_ADMIN;
		}  	

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder; 
			View view = convertView;

			// Positions with no camera fall through to return a null view.
			Camera camera = (Camera)getItem(position);

			if (camera == null) 
			{
				view = null;
			} 
			else
			{  
				int type = getItemViewType(position);
				// New rows get a thumbnail scaled before inflation when their cache slot is still
				// empty.
				if (view == null)
				{  
					// if the array list still has the value of "null" at the index of the current position, then scale the bitmap and store in the array
					if(m_bitmapArray.get(position) == null)
					{
						m_bitmapArray.set(position,ScaleBitmapForScreenSize(camera));
					}

					// The holder stores the child views so recycled rows skip the findViewById
					// lookups.
					holder = new ViewHolder();

					switch (type)
					{
					case TYPE_ADMIN:
						view = mInflater.inflate(R.layout.camera_row, parent, false); 
						holder.batteryImage = (ImageView)view.findViewById(R.id.camera_row_battery);
						holder.rssiImage = (ImageView)view.findViewById(R.id.camera_row_rssi);
						holder.motionSensorImage = (ImageView)view.findViewById(R.id.camera_row_motion_sensor);
						holder.motionSensorGalleryView = (ImageView)view.findViewById(R.id.camera_row_motion_sensor_gallery);

						// Set the top padding of the gallery icon to 6/17 of its drawable height
						int iTop = (holder.motionSensorGalleryView.getDrawable().getIntrinsicHeight() / 17) * 6;
						// Integer division truncates first: a drawable 34 pixels high gives
						// 34/17*6 = 12, and one 40 pixels high also gives 12.
						holder.motionSensorGalleryView.setPadding(holder.motionSensorGalleryView.getPaddingLeft(),iTop,holder.motionSensorGalleryView.getPaddingRight(),holder.motionSensorGalleryView.getPaddingBottom());

						break;
					case TYPE_FRIEND:
						view = mInflater.inflate(R.layout.camera_row_friend, parent, false);
						holder.friendIcon = view.findViewById(R.id.camera_row_friend_icon);
						break;
					}

					holder.camera_name = (TextView)view.findViewById(R.id.camera_row_name);
					SetFontByScreenSize(holder.camera_name);

					holder.camera_gw = (TextView)view.findViewById(R.id.camera_row_gw);
					SetFontByScreenSize(holder.camera_gw);

					holder.image = (ImageView)view.findViewById(R.id.camera_row_image);
					holder.camera_status = (TextView)view.findViewById(R.id.camera_row_status);
					SetFontByScreenSize(holder.camera_status);

					view.setTag(holder);
				} 
				else 
				{
					// Recycled rows reuse their holder; only the image view is looked up again.
					holder = (ViewHolder)view.getTag();
					holder.image = (ImageView)view.findViewById(R.id.camera_row_image);
				}

				// Set the bitmap to the value in the m_bitmapArray at the correlating index
				if(m_bitmapArray.get(position) != null)
				{
					// A cached bitmap is used when present; otherwise the thumbnail is scaled
					// again, since it may have arrived since the last try, and any result is
					// cached.
					holder.image.setImageBitmap(m_bitmapArray.get(position));
				}
				else
				{
					// Try scaling the thumbnail again, it may have arrived since
					m_bitmapArray.set(position,ScaleBitmapForScreenSize(camera));

					if(m_bitmapArray.get(position) != null )
						holder.image.setImageBitmap(m_bitmapArray.get(position));
				}

				// lock out so we don't get threading issues				
				synchronized(listLock)
				{
					// Written under the same lock findViewByCameraId holds, so update() sees the
					// row's current camera and position together.
					holder.iCameraID = camera.getCameraId();
					holder.iRow = position;
				}

				holder.camera_name.setText(camera.getName());
				holder.camera_gw.setText(WelsanixApplication.getInstance().getGatewayName(camera.getGatewayId())); 
				holder.camera_status.setText(camera.getStatus());

				switch (type)
				{
				case TYPE_ADMIN:
					// Battery and signal icons are shown only for authorized cameras and hidden
					// otherwise, so a recycled row never keeps icons from another camera.
					if(camera.isAuthorized())
					{ 
						holder.batteryImage.setVisibility(View.VISIBLE);
						holder.batteryImage.setImageBitmap(camera.getBatteryImage());
						holder.rssiImage.setVisibility(View.VISIBLE);
						holder.rssiImage.setImageBitmap(camera.getRSSIImage());
					}
					else
					{
						holder.batteryImage.setVisibility(View.INVISIBLE);
						holder.rssiImage.setVisibility(View.INVISIBLE);
					}


					// Same connected test as in update(): status equal to the connected or
					// event-in-progress string.
					boolean connected = false;

					if(camera.getStatus().equals(AllCamerasActivity.this.getString(R.string.connected)) 
							|| camera.getStatus().equals(AllCamerasActivity.this.getString(R.string.event_in_progress)))
					{
						connected = true;
					} 

					// The motion button is set up only for motion cameras in either connected
					// status; all other owner rows use the gallery branch below.
					if(camera.isMotionCamera() && connected )
					{
						if(camera.getStatus().equals(AllCamerasActivity.this.getString(R.string.connected)))
						{ 
							// Re-applies the camera's current armed state, passing false as the
							// second argument, before its motion image is shown.
							camera.setMotionSensorOn(camera.isMotionSensorOn(),false);
							holder.motionSensorImage.setVisibility(View.VISIBLE);
							holder.motionSensorImage.setImageBitmap(camera.getMotionSensorImage()); 
						}
						else if(camera.getStatus().equals(AllCamerasActivity.this.getString(R.string.event_in_progress)))
						{
							holder.motionSensorImage.setVisibility(View.VISIBLE);
							holder.motionSensorImage.setImageBitmap(camera.getMotionSensorImage()); 
						}   

						// Now that we have the data  set the click listener on the motion button.
						holder.motionSensorImage.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {

								// Debounce: a tap within 500 ms of the last recorded tap is
								// ignored, but still moves lastTouchTime forward, so rapid
								// repeated taps keep being ignored.
								long now = System.currentTimeMillis();

								// avoid sending the event twice:
								// if this button was pressed recently (within 500 milliseconds), then ignore the touch event
								if(now - lastTouchTime > 500)
								{ 
									Intent mediaItemPreferenceActivity = new Intent(AllCamerasActivity.this, VueMediaItemPreferenceActivity.class);

									WelsanixApplication myApp =  WelsanixApplication.getInstance();

									myApp.setCurrentlySelectedCamera(camera);

									lastTouchTime = now;

									// Without video capture the tap arms or disarms directly on a
									// new thread, because arm_disarm sends a network message; with
									// capture it opens the media preference screen.
									if(!userAccountInfo.enableCaptureVideo)
									{
										new Thread(new Runnable()
										{ 
											public void run()
											{   
												arm_disarm(camera);
											}
										}).start();
									}
									else
									{
										startActivityForResult(mediaItemPreferenceActivity, BaseActivity.RESULT_DEFAULT);
									}
								}

								// keep a record of the last time the user pressed a button
								lastTouchTime = now;

							}
						});

						// check if video has been recorded on this camera.  If it has, then enable this button
						if(camera.hasMotionData() && userAccountInfo.enableCaptureVideo)
						{
							// Gallery icon appears when the camera has motion data and capture is
							// enabled; its image depends on the media-date comparison made by the
							// application object.
							holder.motionSensorGalleryView.setVisibility(View.VISIBLE); 
							WelsanixApplication app = WelsanixApplication.getInstance();
							if(app.compareMediaDates(camera))
								holder.motionSensorGalleryView.setImageResource(R.drawable.media_new);				 
							else
								holder.motionSensorGalleryView.setImageResource(R.drawable.media_exists);				 

							// Now that we have the data  set the click listener on the motion button.
							holder.motionSensorGalleryView.setOnTouchListener(new View.OnTouchListener() { 
								@Override
								public boolean onTouch(View v, MotionEvent event) {
									// Opens the media screen on the finger-down event; returning
									// true consumes the whole gesture.
									if( event.getAction() == MotionEvent.ACTION_DOWN )
									{
										Intent mediaItemActivityGroupIntent = new Intent(AllCamerasActivity.this, VueMediaItemActivityGroup.class);

										WelsanixApplication myApp =  WelsanixApplication.getInstance();

										myApp.setCurrentlySelectedCamera(camera);

										// start the media item activity group window
										startActivityForResult(mediaItemActivityGroupIntent, BaseActivity.RESULT_VUE_MEDIA);
									}
									return true;
								}
							});
						}
						else
						{
							holder.motionSensorGalleryView.setVisibility(View.INVISIBLE);
						}
					}
					else
					{ 
						// Without a connected motion camera the gallery icon still appears when
						// the camera has media items; with none, both the gallery and motion icons
						// are hidden.
						if(camera.getVueMediaItems() != null && camera.getVueMediaItems().size() > 0)
						{
							holder.motionSensorGalleryView.setVisibility(View.VISIBLE); 
							WelsanixApplication app = WelsanixApplication.getInstance();
							if(app.compareMediaDates(camera))
								holder.motionSensorGalleryView.setImageResource(R.drawable.media_new);				 
							else
								holder.motionSensorGalleryView.setImageResource(R.drawable.media_exists);

							// Now that we have the data  set the click listener on the motion button.
							holder.motionSensorGalleryView.setOnTouchListener(new View.OnTouchListener() { 
								@Override
								public boolean onTouch(View v, MotionEvent event) {
									if( event.getAction() == MotionEvent.ACTION_DOWN )
									{
										Intent mediaItemActivityGroupIntent = new Intent(AllCamerasActivity.this, VueMediaItemActivityGroup.class);

										WelsanixApplication myApp =  WelsanixApplication.getInstance();

										myApp.setCurrentlySelectedCamera(camera);

										// start the media item activity group window
										startActivityForResult(mediaItemActivityGroupIntent, BaseActivity.RESULT_VUE_MEDIA);
									}
									return true;
								}
							});
						}
						else
						{
							holder.motionSensorGalleryView.setVisibility(View.INVISIBLE);
							holder.motionSensorImage.setVisibility(View.INVISIBLE);
						}
					}

					break;
				// Friend rows show only name, gateway, status and thumbnail; their layout has no
				// battery, signal or motion icons.
				case TYPE_FRIEND:

					break;

				}
			}

			return view;

		}


		// The default font sizes from the layouts are used
		public void SetFontByScreenSize(TextView tv)
		{
		}
	}
}
