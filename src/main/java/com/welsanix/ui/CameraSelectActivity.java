/*
 * Shows one camera full screen and drives its live stream, recording, snapshots, brightness
 * changes, pan-zoom launch and motion-sensor controls. onCreate takes the selected camera from the
 * application singleton, builds the views and listeners, and then loadCamera draws the thumbnail,
 * registers this screen as observer of the cameras on the same gateway and starts a PlayTask when
 * the camera is not streaming. Each button starts an AsyncTask that dims the controls, calls the
 * camera off the UI thread and, where a reply is needed, polls on a pooled thread until update
 * sets _responseBack for an event of the viewed camera. Shared AtomicBoolean flags tie the event
 * handler, the tasks and the lifecycle methods together, and _interrupt ends every polling wait as
 * soon as it is read.
 */
package com.welsanix.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welsanix.R;
import com.welsanix.application.WelsanixApplication;
import com.welsanix.model.Camera;
import com.welsanix.model.CameraEvent;
import com.welsanix.model.LoadCameraMedia;
import com.welsanix.model.LoadCameraMediaCompletionListener;
import com.welsanix.model.SocketEvents;
import com.welsanix.model.UserAccountInfo;
import com.welsanix.model.camera.AutoRecordModeType;
import com.welsanix.model.camera.BrightnessLevel;
import com.welsanix.model.camera.MotionCamSettingsInfo;
import com.welsanix.ui.preferences.VueMediaItemPreferenceActivity;

import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Class used when selecting a single camera.
 * 
 */
public class CameraSelectActivity extends BaseActivity implements Observer, LoadCameraMediaCompletionListener {
	/**
	 * TAG constant used for logging
	 */
	public static final String TAG = "CameraSelectActivity";

	/**
	 * True while the row of brightness-level buttons replaces the main button row; toggleButtons
	 * flips it, and while it is true the back key only closes that row instead of leaving the
	 * screen.
	 */
	private boolean brightnessViewShowing = false;
	// The camera that is currently being viewed
	private Camera _camera;

	private TextView _cameraName;
	private ImageView _cameraImageView;
	private ImageButton _takeSnapshot;
	private ImageButton _playPause;
	/**
	 * Set in onPause from the stream state; onResume calls loadCamera again only when it is true.
	 * The motion-sensor level click clears it before leaving for another screen.
	 */
	private boolean cameraWasPlayingWhenStopped = false;
	/**
	 * True while a snapshot task runs, so QUERYIMAGE events draw the returned image even when the
	 * camera is not streaming, and SENSORFAILURE picks the snapshot error text rather than the
	 * stream one.
	 */
	private boolean lastActionWasSnapshot = false;
	private ImageButton _record;
	private ImageButton _brightnessChange;
	private ImageButton _lowLightBrightnessButton;
	private ImageButton _normalBrightnessButton;
	private ImageButton _brightBrightnessButton;
	private ImageView _cameraBatteryLevel;
	private ImageView _cameraRSSILevel;
	private ImageView _motionSensorGalleryButton;
	private ImageView _cameraMotionSensorLevel;
	/**
	 * Camera named in the motion dialog; update sets it from the event, and onCreateDialog falls
	 * back to the viewed camera when it is still null.
	 */
	private Camera _cameraInMotion;
	/**
	 * Holds the last value given to setButtonClicks or setButtonsEnabled.
	 */
	private boolean buttonsEnabled = false;

	private boolean _isNightCamera;

	private View _titleBar_horizontal;
	private View _buttons_horizontal;

	private ImageButton _panZoom;

	/**
	 * Blocks a second launch of the pan-zoom screen while one is starting; onActivityResult clears
	 * it whatever screen returns.
	 */
	private boolean panzoomStarting = false;

	/**
	 * Set to true in findButtons; while false the record button shows the active drawable.
	 */
	private boolean isRecordingPaused;

	/**
	 * Created in onCreate on the UI thread, so runnables posted to it from observer callbacks and
	 * background tasks run on that thread and may touch the views.
	 */
	private Handler handler;

	/**
	 * Media loader started by loadCamera for cameras that are not friend cameras, with this screen
	 * passed as its completion listener.
	 */
	private LoadCameraMedia m_vTask = null;

	/**
	 * Output frame of scaleBitmapToFitVideoControl together with its canvas, matrix and paint; all
	 * four are rebuilt only when the requested size changes, otherwise the same bitmap is drawn
	 * over again.
	 */
	private Bitmap m_bDisplayFrame;
	private Canvas m_cDisplayCanvas;
	private Matrix m_mDisplayMatrix;
	private Paint m_pPaint;

	/**
	 * Target size of the displayed image, zero until loadCamera or a QUERYIMAGE event derives it
	 * from the display width, with the height set to two thirds of the width.
	 */
	public int m_iVideoPlayingHeight = 0;
	public int m_iVideoPlayingWidth = 0;

	private UserAccountInfo userAccountInfo;
	/**
	 * Looked up by a task's onPreExecute, so it stays null until the first task starts; the null
	 * checks before hiding it cover that case.
	 */
	public ProgressBar progressBar;
	LinearLayout originalButtons;
	LinearLayout changeBrightnessButtons;
	/**
	 * Last dialog built by onCreateDialog for either dialog id.
	 */
	private AlertDialog progressDialog;

	/**
	 * Dialog ids passed to showDialog and removeDialog; onCreateDialog switches on them to build
	 * the matching alert.
	 */
	private static final int SCHEDULED_CAMERA_IN_PROGRESS = 1;
	private static final int MOTION_IN_PROGRESS = 2;
	private static boolean homeKeyPressed = false;
	/**
	 * Holds the most recently started task; the back key and onPause cancel the task held here.
	 */
	protected AsyncTask<?, ?, ?> asyncTask;
	// Counts the resumes, so the stop that a pause starts can tell whether the screen came back first.
	private volatile int _resumeCount;
	/**
	 * Cached pool that runs the polling loops of the tasks, so the AsyncTask thread can block on
	 * Future.get with a timeout while the loop sleeps in 10 ms steps.
	 */
	protected ThreadPoolExecutor _responsePool;
	protected AtomicBoolean _requestError;
	/**
	 * Set on SOCKETDISCONNECT and cleared on SOCKETCONNECT; it keeps a second LostConnectionTask
	 * from starting and lets the running one stop waiting once the connection is back.
	 */
	protected AtomicBoolean _connectLost;
	/**
	 * Set by the back key and by PlayTask.onCancelled, cleared in onResume; each polling loop
	 * returns as soon as it reads true.
	 */
	protected AtomicBoolean _interrupt;
	/**
	 * Set by a LIGHTINGCHANGE event and cleared when a brightness change starts and ends.
	 */
	protected AtomicBoolean _lightingChange;
	/**
	 * While true, an ENDOFTRANSMISSION event leaves the camera streaming; PlayTask sets it as the
	 * stream starts, and each stop path in this screen clears it.
	 */
	protected AtomicBoolean _isUserStreamingCamera;
	/**
	 * Starts true; a task clears it before sending a request, update sets it again for any event
	 * of the viewed camera, and the task's polling loop then ends.
	 */
	protected AtomicBoolean _responseBack;
	// The listener for changing brightness to low light
	private View.OnClickListener _brightnessLowLightChangeClickEventClickListener;
	// The listener for changing brightness to normal
	private View.OnClickListener _brightnessNormalChangeClickEventClickListener;
	// The listener for changing brightness to bright
	private View.OnClickListener _brightnessBrightChangeClickEventClickListener;
	// The listener for changing brightness
	private View.OnClickListener _brightnessChangeClickEventClickListener;
	// The listener for the recording the current camera
	private View.OnClickListener _recordClickEventClickListener;
	// The listener for playing and stopping the video stream the current camera
	private View.OnClickListener _playPauseClickEventClickListener;
	// The listener for the pan and zoom feature
	private View.OnClickListener _panZoomClickEventClickListener;
	// The listener for taking a snapshot camera
	private View.OnClickListener _takeSnapshotClickEventClickListener;
	// The listener for returning to all cameras
	private View.OnClickListener _allCamerasClickEventClickListener;

	/**
	 * Active own cameras from the application, with the viewed camera appended in onCreate when
	 * missing; the observer methods walk this list.
	 */
	List<Camera> _AllCameras;

	// ================================================================================================
	public CameraSelectActivity() {
		super();
	}

	public boolean isButtonsEnabled() {
		return this.buttonsEnabled;
	}

	public void setButtonsEnabled(boolean value) {
		this.buttonsEnabled = value;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WelsanixApplication app = WelsanixApplication.getInstance();

		// Starting point; when the intent carries a nonzero direction the loop below moves from
		// this camera.
		_camera = app.getCurrentlySelectedCamera();
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Direction 2 steps to the next camera and 1 to the previous one; getInt gives 0 when
			// the extra is absent, which leaves the selected camera as it is.
			int val = extras.getInt("direction");
			if (val != 0) {
				int count = 0;
				// Bounds the search: with 3 active cameras the loop makes at most 4 moves, then
				// stops and keeps whatever camera it reached, even one that still cannot be
				// viewed.
				int camCount = WelsanixApplication.getInstance().getMyAndFriendActiveCameras().size();
				// Skip cameras that cannot be viewed, moving in the requested direction
				while (true) {
					// A camera counts as not viewable when inactive, not authorized or showing the
					// update-required status text.
					if (!_camera.isActive() || !_camera.isAuthorized() || _camera.getStatus().equals(getString(R.string.updateReqired))) {
						if (val == 2) {
							WelsanixApplication.getInstance().showNextCamera();
							_camera = app.getCurrentlySelectedCamera();
						} else if (val == 1) {
							WelsanixApplication.getInstance().showPreviousCamera();
							_camera = app.getCurrentlySelectedCamera();
						}
						count++;
						if (count > camCount) {
							break;
						}
					} else {
						break;
					}
				}
			}
		}
		_AllCameras = WelsanixApplication.getInstance().getMyNoFriendActiveCameras();
		// The camera shown is appended when missing so the observer loops and the list always
		// include it, even when it is not one of the active cameras listed.
		if (!_AllCameras.contains(_camera)) {
			_AllCameras.add(_camera);
		}

		// A failure while reading the night flag is treated as a normal camera; the flag picks the
		// layout, so it must be known before any view lookup.
		try {
			_isNightCamera = _camera.isNightCam();
		} catch (Exception e) {
			_isNightCamera = false;
		}
		if (_isNightCamera) {
			setContentView(R.layout.camera_select_nv);
		} else {
			setContentView(R.layout.camera_select);
		}

		Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		DisplayMetrics m = new DisplayMetrics();

		d.getMetrics(m);

		userAccountInfo = WelsanixApplication.getInstance().getUserAccountInfo();
		handler = new Handler();
		// The pool and all flags exist before loadCamera runs, because loadCamera may start a
		// PlayTask and observer events may arrive at once.
		_responsePool = (ThreadPoolExecutor) Executors.newCachedThreadPool();
		_responseBack = new AtomicBoolean();
		// Starting true means no wait is pending before the first request is sent.
		_responseBack.set(true);
		_requestError = new AtomicBoolean();
		_requestError.set(false);
		_connectLost = new AtomicBoolean();
		_connectLost.set(false);
		_interrupt = new AtomicBoolean();
		_interrupt.set(false);
		_lightingChange = new AtomicBoolean();
		_lightingChange.set(false);
		_isUserStreamingCamera = new AtomicBoolean();
		_isUserStreamingCamera.set(false);

		// Views must be found before setListeners, setBrightnessButtons and loadCamera dereference
		// them.
		findButtons();
		findViews();

		// A failure while attaching listeners is logged and the screen still loads the camera.
		try {
			setListeners();
		} catch (Exception ex) {
			Log.e("CameraSelect", "Exception setting Listeners", ex);
		}

		setBrightnessButtons();

		// Draws the thumbnail, registers the observers and starts streaming when the camera is
		// idle.
		loadCamera();
		WelsanixApplication.getInstance().trackGenericEvent(R.string.kEventViewedCamera);
	}

	// ================================================================================================
	@Override
	protected Dialog onCreateDialog(int id) {
		// This local shadows the field of the same name; each branch assigns both so the field
		// keeps the dialog just built.
		AlertDialog progressDialog;
		switch (id) {
		case SCHEDULED_CAMERA_IN_PROGRESS:
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			alertDialog.setTitle("VueZone Notification").setMessage(getString(R.string.scheduleInProgress))
					.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							// OK on the schedule dialog acts like the back key: the camera is
							// stopped and the screen finishes.
							onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
						}
					});
			this.progressDialog = alertDialog.create();
			progressDialog = this.progressDialog;
			break;
		case MOTION_IN_PROGRESS:
			// A motion dialog requested before any event set the camera in motion names the viewed
			// camera instead.
			if (this._cameraInMotion == null) {
				this._cameraInMotion = this._camera;
			}
			AlertDialog.Builder alertDialog1 = new AlertDialog.Builder(this);
			alertDialog1.setTitle("VueZone Notification").setMessage(getString(R.string.motion_was_detected) + " \"" + this._cameraInMotion.getName() + "\" " + getString(R.string.and_recording_in_progress))
					.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							// OK on the motion dialog closes this screen.
							finish();
						}
					});
			this.progressDialog = alertDialog1.create();
			progressDialog = this.progressDialog;
			break;
		default:
			progressDialog = null;
		}
		return progressDialog;
	}

	/**
	 * This method is used to set a boolean flag to block other camera buttons
	 * when one is clicked.
	 * 
	 * @param enabled
	 *            True to enable all buttons otherwise false
	 */
	private void setButtonClicks(boolean enabled) {
		// Alpha 255 draws a control fully opaque and 50 draws it at about one fifth, so disabled
		// controls show dimmed.
		buttonsEnabled = enabled;
		_playPause.setEnabled(enabled);
		_playPause.setClickable(enabled);
		_playPause.setAlpha(enabled ? 255 : 50);
		// When video capture is off for the account, record and snapshot stay disabled and hidden
		// whatever value is passed.
		if (userAccountInfo.enableCaptureVideo) {
			_record.setEnabled(enabled);
			_record.setClickable(enabled);
			_record.setAlpha(enabled ? 255 : 50);

			_takeSnapshot.setEnabled(enabled);
			_takeSnapshot.setClickable(enabled);
			_takeSnapshot.setAlpha(enabled ? 255 : 50);
		} else {
			_record.setEnabled(false);
			_record.setVisibility(View.GONE);
			_takeSnapshot.setEnabled(false);
			((View) _takeSnapshot.getParent()).setVisibility(View.GONE);
		}
		// Same rule for pan-zoom: without the account permission its parent view is hidden.
		if (userAccountInfo.enablePanzoom) {
			_panZoom.setEnabled(enabled);
			_panZoom.setClickable(enabled);
			_panZoom.setAlpha(enabled ? 255 : 50);
		} else {
			_panZoom.setEnabled(false);
			((View) _panZoom.getParent()).setVisibility(View.GONE);
		}
		_brightnessChange.setEnabled(enabled);
		_brightnessChange.setClickable(enabled);
		_brightnessChange.setAlpha(enabled ? 255 : 50);
		// The level buttons only lose clickability here, because toggleButtons uses their enabled
		// state to mark the current level.
		_lowLightBrightnessButton.setClickable(enabled);
		_normalBrightnessButton.setClickable(enabled);
		_brightBrightnessButton.setClickable(enabled);
		_cameraMotionSensorLevel.setEnabled(enabled);
		_cameraMotionSensorLevel.setClickable(enabled);
		_cameraMotionSensorLevel.setAlpha(enabled ? 255 : 50);
		_motionSensorGalleryButton.setEnabled(enabled);
		_motionSensorGalleryButton.setClickable(enabled);
	}

	@Override
	public boolean onKeyDown(int keycode, KeyEvent e) {
		boolean returnStatus = true;
		if (KeyEvent.KEYCODE_BACK == keycode) {
			// With the level row open, back just returns to the main buttons and the screen stays.
			if (this.brightnessViewShowing) {
				this.toggleButtons();
				return returnStatus;
			} else {
				// Setting the interrupt first makes the polling loops of running tasks return, and
				// the cancel is posted to the front of the queue so it runs before other pending
				// UI work.
				this._interrupt.set(true);
				if (this.asyncTask != null) {
					handler.postAtFrontOfQueue(new Runnable() {
						@Override
						public void run() {
							asyncTask.cancel(true);
						}
					});
				}
				this._isUserStreamingCamera.set(false);
				this._camera.stop();
				setResult(Activity.RESULT_OK);
				finish();
			}
		} else if (KeyEvent.KEYCODE_SEARCH == keycode) {
			// The search key is consumed and does nothing here.
			return returnStatus;
		}
		// Back still reaches the base handler after finish has been requested.
		returnStatus = super.onKeyDown(keycode, e);
		return returnStatus;
	}

	public Camera getCamera() {
		return _camera;
	}

	// ================================================================================================
	void DeleteObservers() {
		// Matches by gateway id, so every listed camera on the viewed camera's gateway is handled,
		// the viewed camera included since onCreate appended it.
		for (Camera c : this._AllCameras) {
			if (this._camera.getGatewayId() == c.getGatewayId()) {
				c.deleteObserver(this);
			}
		}
	}

	// ================================================================================================
	void AddObservers() {
		// Registering every camera on the gateway lets events raised by a sibling camera, such as
		// motion starts, reach update.
		for (Camera c : this._AllCameras) {
			if (this._camera.getGatewayId() == c.getGatewayId()) {
				c.addObserver(this);
			}
		}
	}

	// ================================================================================================
	@SuppressWarnings("deprecation")
	private void loadCamera() {
		WelsanixApplication app = WelsanixApplication.getInstance();
		if (_camera != null) {
			Bitmap scaledImage = null;
			try {
				// The first call derives the target size from the display; later calls reuse the
				// stored size.
				if (this.m_iVideoPlayingWidth != 0 && this.m_iVideoPlayingHeight != 0) {
					if (!this._camera.getThumbnail().isRecycled()) {
						scaledImage = this.scaleBitmapToFitVideoControl(this._camera.getThumbnail(), this.m_iVideoPlayingWidth, this.m_iVideoPlayingHeight);
					}
				} else {
					Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

					DisplayMetrics m = new DisplayMetrics();
					d.getMetrics(m);

					this.m_iVideoPlayingWidth = m.widthPixels;
					// For example a display 1080 pixels wide gives a 1080 by 720 image, since 1080
					// × 2 / 3 = 720.
					this.m_iVideoPlayingHeight = (int) ((this.m_iVideoPlayingWidth * 2.0) / 3.0);

					if (!this._camera.getThumbnail().isRecycled()) {
						scaledImage = this.scaleBitmapToFitVideoControl(this._camera.getThumbnail(), this.m_iVideoPlayingWidth, this.m_iVideoPlayingHeight);
					}
				}
			} catch (Exception e) {
				// Any failure here, including an out-of-memory error wrapped by the scaler, shows
				// an error toast, stops the camera and closes the screen.
				new ToastMessageShortTask().execute(new String[] { getString(R.string.error9) });
				this._camera.stop();
				this._isUserStreamingCamera.set(false);
				this.finish();
				return;
			}
			_cameraImageView.setImageBitmap(scaledImage);
			_cameraName.setText(_camera.getName());
			// Friend cameras hide the battery, signal, pan-zoom, record, snapshot and brightness
			// controls and skip the media load.
			if (this._camera.isFriendCamera()) {
				findViewById(R.id.friend_icon_cameraSelect).setVisibility(View.VISIBLE);
				_cameraBatteryLevel.setVisibility(View.GONE);
				_cameraRSSILevel.setVisibility(View.GONE);
				((View) _panZoom.getParent()).setVisibility(View.GONE);
				findViewById(R.id.buttonRecordParent).setVisibility(View.GONE);
				((View) _takeSnapshot.getParent()).setVisibility(View.GONE);
				((View) _brightnessChange.getParent()).setVisibility(View.GONE);
			} else {
				_cameraBatteryLevel.setImageBitmap(this._camera.getBatteryImage());
				_cameraRSSILevel.setImageBitmap(this._camera.getRSSIImage());
				if (!userAccountInfo.enableCaptureVideo) {
					findViewById(R.id.buttonRecordParent).setVisibility(View.GONE);
					((View) _takeSnapshot.getParent()).setVisibility(View.GONE);
				}
				// Pan-zoom and lighting are hidden with INVISIBLE, keeping their space in the row,
				// while record and snapshot use GONE.
				if (!userAccountInfo.enablePanzoom) {
					((View) _panZoom.getParent()).setVisibility(View.INVISIBLE);
				}
				if (!userAccountInfo.enableChangeLighting) {
					((View) _brightnessChange.getParent()).setVisibility(View.INVISIBLE);
				}
				if (this._camera.getMotionSensorImage() != null) {
					_cameraMotionSensorLevel.setImageBitmap(this._camera.getMotionSensorImage());
					_cameraMotionSensorLevel.setVisibility(View.VISIBLE);
				}
				// The gallery button stays hidden and disabled until resultCallback finds media
				// for the camera.
				_motionSensorGalleryButton.setVisibility(View.INVISIBLE);
				_motionSensorGalleryButton.setEnabled(false);
				this.m_vTask = new LoadCameraMedia(1, null, this, null, null, null);
				this.m_vTask.execute();
			}
			app.getCameraController().resetCameraValues(this._camera);
			setBrightnessButtons();
			// Removing before adding re-registers the observers when loadCamera runs again from
			// onResume.
			DeleteObservers();
			AddObservers();
			// A camera that is already streaming keeps its stream; only an idle one gets a
			// PlayTask.
			if (!this._camera.isStreaming()) {
				this.asyncTask = new PlayTask();
				((PlayTask) this.asyncTask).execute(this._camera);
			}
			togglePlayButton();
		}
	}

	void unloadCamera(boolean toggle) {
		if (this._camera != null) {
			try {
				// stop runs on its own thread so the caller, such as onDestroy, does not wait for
				// it; any exception here is ignored.
				new Thread(new Runnable() {
					public void run() {
						_camera.stop();
					}
				}).start();
				if (toggle) {
					togglePlayButton();
				}
				DeleteObservers();
			} catch (Exception e) {

			}
		}
	}

	/**
	 * This method is used to scale the original image to the correct resolution
	 * to display in the video control.
	 * 
	 * @param source
	 *          is the bitmap used for the scaling
	 * @return scaledBitmap is the scaled image
	 * @throws Exception
	 *           is a generic exception thrown back to the caller for resolution
	 */
	private Bitmap scaleBitmapToFitVideoControl(Bitmap source, int newWidth, int newHeight) throws Exception {
		try {
			// With no frame yet, or a size change, the frame and its drawing objects are created;
			// for example after a first call at 1080 by 720, every later call at that size returns
			// the same bitmap object with new content drawn over it.
			if (m_bDisplayFrame == null || m_bDisplayFrame.getWidth() != newWidth || m_bDisplayFrame.getHeight() != newHeight) {
				// createScaledBitmap already holds the scaled source; the draw below paints the
				// source over it again through the filtering paint.
				m_bDisplayFrame = Bitmap.createScaledBitmap(source, newWidth, newHeight, false);
				m_cDisplayCanvas = new Canvas(m_bDisplayFrame);

				m_mDisplayMatrix = new Matrix();

				m_pPaint = new Paint();

				m_pPaint.setAntiAlias(true);
				m_pPaint.setFilterBitmap(true);
				m_pPaint.setDither(true);
			}

			// Width and height are scaled separately, so the aspect ratio is not kept: a 320 by
			// 240 source into 1080 by 720 gives factors 3.375 and 3.0.
			m_mDisplayMatrix.reset();

			// CALCULATE THE SCALE.
			float scaleWidth = ((float) newWidth) / ((float) source.getWidth());
			float scaleHeight = ((float) newHeight) / ((float) source.getHeight());
			// NOW RESIZE THE BITMAP.
			m_mDisplayMatrix.postScale(scaleWidth, scaleHeight);

			// USE THE CANVAS TO DRAW
			m_cDisplayCanvas.drawBitmap(source, m_mDisplayMatrix, m_pPaint);
		} catch (OutOfMemoryError outError) {
			// An out-of-memory error is wrapped in an Exception so callers that catch Exception
			// also handle it.
			throw new Exception(outError);
		} catch (Exception e) {
			throw new Exception(e);
		}

		return m_bDisplayFrame;
	}

	// ================================================================================================
	/**
	 * Used to find references to the buttons used by the user to change
	 * brightness, take a snapshot, etc.
	 */
	private void findButtons() {
		// Recording starts in the paused state and the play icon is shown until togglePlayButton
		// reads the stream state.
		this.isRecordingPaused = true;
		_takeSnapshot = (ImageButton) findViewById(R.id.ButtonSnapShot);
		_playPause = (ImageButton) findViewById(R.id.ButtonPlayPause);
		_playPause.setImageResource(R.drawable.play);
		_record = (ImageButton) findViewById(R.id.ButtonRecord);
		_panZoom = (ImageButton) findViewById(R.id.ButtonPanZoom);
		_brightnessChange = (ImageButton) findViewById(R.id.ButtonBrightnessChange);
		_cameraName = (TextView) findViewById(R.id.CameraNameCameraSelect);
		_cameraBatteryLevel = (ImageView) findViewById(R.id.battery_level_cameraSelect);
		_cameraRSSILevel = (ImageView) findViewById(R.id.rssi_level_cameraSelect);
		_cameraMotionSensorLevel = (ImageView) findViewById(R.id.motion_sensor_level_cameraSelect);
		this.originalButtons = (LinearLayout) findViewById(R.id.cameraSelectInitialButtons);
		this.changeBrightnessButtons = (LinearLayout) findViewById(R.id.CameraBrightnessChangeButtons);
		this._lowLightBrightnessButton = (ImageButton) findViewById(R.id.BrightnessChangeViewButton_0);
		this._normalBrightnessButton = (ImageButton) findViewById(R.id.BrightnessChangeViewButton_1);
		this._brightBrightnessButton = (ImageButton) findViewById(R.id.BrightnessChangeViewButton_2);
	}

	private void findViews() {
		_cameraImageView = (ImageView) findViewById(R.id.ImageViewSingleCamera);
		_titleBar_horizontal = findViewById(R.id.titleBar);
		_buttons_horizontal = findViewById(R.id.buttons);
		_motionSensorGalleryButton = (ImageView) findViewById(R.id.motion_sensor_gallery_cameraSelect);
	}

	// ================================================================================================
	/**
	 * Used to assign listeners to all of camera select activity controls
	 */
	private void setListeners() {
		this._takeSnapshotClickEventClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				try {
					// A snapshot request is ignored while the camera is recording; an exception is
					// logged only.
					if (!_camera.isRecording()) {
						setButtonClicks(false);
						asyncTask = new TakeSnapShotTask();
						((TakeSnapShotTask) asyncTask).execute(_camera);
					}
				} catch (Exception e) {
					Log.e(TAG, e.getMessage());
				}
			}
		};
		_takeSnapshot.setOnClickListener(this._takeSnapshotClickEventClickListener);

		this._playPauseClickEventClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				// One button for both directions: PlayTask starts the stream when idle and stops
				// it when streaming.
				setButtonClicks(false);
				asyncTask = new PlayTask();
				((PlayTask) asyncTask).execute(_camera);
			}
		};
		_playPause.setOnClickListener(this._playPauseClickEventClickListener);

		this._recordClickEventClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				setButtonClicks(false);
				try {
					asyncTask = new RecordTask();
					((RecordTask) asyncTask).execute(_camera);
				} catch (Exception e) {
					Log.e(TAG, e.getMessage());
				}
			}
		};
		_record.setOnClickListener(this._recordClickEventClickListener);

		this._panZoomClickEventClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				// The flag stays set until onActivityResult, so repeated taps start only one
				// pan-zoom screen.
				if (!panzoomStarting) {
					// The current size of the camera image view is stored in static fields of the
					// application class before the pan-zoom screen starts.
					WelsanixApplication.windowHeight = findViewById(R.id.ImageViewSingleCamera).getHeight();
					WelsanixApplication.windowWidth = findViewById(R.id.ImageViewSingleCamera).getWidth();
					CameraSelectActivity.this.panzoomStarting = true;
					Intent myIntent = new Intent(CameraSelectActivity.this, CameraPanZoomActiviy.class);
					startActivityForResult(myIntent, RESULT_DEFAULT);
				}
			}
		};
		_panZoom.setOnClickListener(this._panZoomClickEventClickListener);

		this._brightnessChangeClickEventClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				toggleButtons();
			}
		};
		_brightnessChange.setOnClickListener(this._brightnessChangeClickEventClickListener);

		this._brightnessLowLightChangeClickEventClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				// Each level button starts a ChangeBrightnessTask, whose onPreExecute closes the
				// level row again.
				asyncTask = new ChangeBrightnessTask();
				((ChangeBrightnessTask) asyncTask).execute(BrightnessLevel.LOW_LIGHT);
				WelsanixApplication.getInstance().trackGenericEvent(R.string.kEventChangedBrightness);
			}
		};
		_lowLightBrightnessButton.setOnClickListener(this._brightnessLowLightChangeClickEventClickListener);

		this._brightnessNormalChangeClickEventClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				asyncTask = new ChangeBrightnessTask();
				((ChangeBrightnessTask) asyncTask).execute(BrightnessLevel.NORMAL);
				WelsanixApplication.getInstance().trackGenericEvent(R.string.kEventChangedBrightness);
			}
		};
		_normalBrightnessButton.setOnClickListener(this._brightnessNormalChangeClickEventClickListener);

		this._brightnessBrightChangeClickEventClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				asyncTask = new ChangeBrightnessTask();
				((ChangeBrightnessTask) asyncTask).execute(BrightnessLevel.BRIGHT_LIGHT);
				WelsanixApplication.getInstance().trackGenericEvent(R.string.kEventChangedBrightness);
			}
		};
		_brightBrightnessButton.setOnClickListener(this._brightnessBrightChangeClickEventClickListener);

		this._allCamerasClickEventClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				CameraSelectActivityGroup.group.setResult(RESULT_ALL_CAMERAS);
				CameraSelectActivityGroup.group.finish();
			}
		};

		_cameraMotionSensorLevel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent mediaItemPreferenceActivity = new Intent(CameraSelectActivity.this, VueMediaItemPreferenceActivity.class);
				// Cleared before leaving, so onResume only reloads when onPause finds the camera
				// streaming.
				cameraWasPlayingWhenStopped = false;
				// Without video capture the tap toggles the motion sensor's armed state on a
				// background thread instead of opening the preferences screen.
				if (!userAccountInfo.enableCaptureVideo) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							arm_disarm(_camera);
						}
					}).start();
				} else {
					startActivityForResult(mediaItemPreferenceActivity, RESULT_DEFAULT);
				}
			}
		});

		_motionSensorGalleryButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent mediaItemActivityGroupIntent = new Intent(CameraSelectActivity.this, VueMediaItemActivityGroup.class);
				startActivityForResult(mediaItemActivityGroupIntent, RESULT_DEFAULT);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cleared for any returning screen, re-enabling the pan-zoom button's launch.
		this.panzoomStarting = false;
		super.onActivityResult(requestCode, resultCode, data);
		// The record button is enabled again whatever result comes back.
		_record.setEnabled(true);
		// The all-cameras result propagates back through this screen; exit closes the whole camera
		// group.
		if (resultCode == RESULT_ALL_CAMERAS) {
			setResult(RESULT_ALL_CAMERAS);
			finish();
		} else if (resultCode == RESULT_EXIT) {
			CameraSelectActivityGroup.group.setResult(RESULT_EXIT);
			CameraSelectActivityGroup.group.finish();
		}
	}

	public void toggleButtons() {
		if (brightnessViewShowing) {
			originalButtons.setVisibility(View.VISIBLE);
			changeBrightnessButtons.setVisibility(View.GONE);
		} else {
			originalButtons.setVisibility(View.GONE);
			BrightnessLevel currentCameraBrightnessLevel = this._camera.getBrightnessLevel();
			// The current level is disabled so it cannot be picked again, and the other two are
			// enabled; for example NORMAL leaves only low light and bright selectable.
			switch (currentCameraBrightnessLevel) {
			case LOW_LIGHT:
				_lowLightBrightnessButton.setEnabled(false);
				_normalBrightnessButton.setEnabled(true);
				_brightBrightnessButton.setEnabled(true);
				break;
			case NORMAL:
				_normalBrightnessButton.setEnabled(false);
				_lowLightBrightnessButton.setEnabled(true);
				_brightBrightnessButton.setEnabled(true);
				break;
			case BRIGHT_LIGHT:
				_brightBrightnessButton.setEnabled(false);
				_lowLightBrightnessButton.setEnabled(true);
				_normalBrightnessButton.setEnabled(true);
				break;
			}
			changeBrightnessButtons.setVisibility(View.VISIBLE);
		}
		brightnessViewShowing = !brightnessViewShowing;
	}

	public void toggleRecordState() {
		if (isRecordingPaused) {
			this.isRecordingPaused = false;
		} else {
			this.isRecordingPaused = true;
		}
	}

	public void toggleRecordButtonFlashing() {
		// Paused shows the inactive drawable, recording the active one.
		if (this.isRecordingPaused) {
			_record.setImageResource(R.drawable.c_record_inactive);
		} else {
			_record.setImageResource(R.drawable.c_record_active);
		}
	}

	public void togglePlayButton() {
		// Pause icon while streaming, play icon otherwise.
		if (this._camera.isStreaming()) {
			_playPause.setImageResource(R.drawable.pause);
		} else {
			_playPause.setImageResource(R.drawable.play);
		}
	}

	public void setBrightnessButtons() {
		if (_camera != null) {
			BrightnessLevel level = this._camera.getBrightnessLevel();
			switch (level) {
			case LOW_LIGHT:
				_brightnessChange.setImageResource(R.drawable.light_change_dark);
				break;
			case NORMAL:
				// A night camera at NORMAL shows the night-camera drawable instead of the medium
				// one.
				if (_isNightCamera) {
					_brightnessChange.setImageResource(R.drawable.night_cam_active);
				} else {
					_brightnessChange.setImageResource(R.drawable.light_change_medium);
				}
				break;
			case BRIGHT_LIGHT:
				_brightnessChange.setImageResource(R.drawable.light_change_bright);
				break;
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (this._camera != null) {
			// Remembered so onResume can decide whether to reload and restart the camera.
			cameraWasPlayingWhenStopped = this._camera.isStreaming();
		}

		if (this.asyncTask != null) {
			// Cancel and stop run off the UI thread; the stop happens whenever a task has ever
			// been created, unless the screen has resumed before they run: then the task and the
			// camera are the resumed screen's again.
			final int resumesAtPause = _resumeCount;
			new Thread(new Runnable() {
				public void run() {
					if (_resumeCount == resumesAtPause) {
						asyncTask.cancel(true);
						_isUserStreamingCamera.set(false);
						_camera.stop();
					}
					setResult(Activity.RESULT_OK);
				}
			}).start();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unloadCamera(false);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Each resume counts, letting the stop thread started by onPause skip its work when this
		// resume came first.
		homeKeyPressed = false;
		_resumeCount++;
		// A play task cancelled by onPause set the interrupt; the waits of the tasks started
		// from here on must not end at once.
		_interrupt.set(false);
		// Only a camera that was streaming at pause is reloaded, which restarts its stream through
		// loadCamera.
		if (cameraWasPlayingWhenStopped) {
			loadCamera();
		}

		if (this._cameraMotionSensorLevel != null && this._camera != null) {
			this._cameraMotionSensorLevel.setImageBitmap(this._camera.getMotionSensorImage());
		}
	}

	void ShowDialogOnUI(final int iDialogID) {
		// The request goes through the handler and then runOnUiThread; showDialog builds the
		// dialog through onCreateDialog on the first call for an id and reuses it until
		// removeDialog discards it.
		handler.post(new Runnable() {
			public void run() {
				runOnUiThread(new Runnable() {
					public void run() {
						showDialog(iDialogID);
					}
				});
			}
		});
	}

	// ================================================================================================
	public void update(Observable observable, Object data) {
		// Any event of the viewed camera, even one filtered out below, counts as a response and
		// releases the waiting tasks.
		final CameraEvent ce = (CameraEvent) data;
		// Events are matched by camera id; events of other cameras pass only for the four motion
		// start and stop types below.
		if (ce.camera.getCameraId() == this._camera.getCameraId()) {
			// event is relevant to this camera.
			_responseBack.set(true);
		} else {
			// Event is not relevant to this camera; but some events need to pass through anyway.
			boolean bPassMessageFromOtherCameraThrough = false;
			switch (ce.socketEvent) {
			case MOTION_VIDEO_START_FOR_ANOTHER:
			case MOTION_VIDEO_START:
			case MOTION_VIDEO_STOP_FOR_ANOTHER:
			case MOTION_VIDEO_STOP:
				bPassMessageFromOtherCameraThrough = true;
				break;
			}

			if (!bPassMessageFromOtherCameraThrough) {
				return;
			}
		}

		// Posted to the front of the queue so the view changes run on the UI thread ahead of other
		// pending work.
		handler.postAtFrontOfQueue(new Runnable() {
			@Override
			public void run() {
				// Events are dropped while the home flag or the group's back-key flag is set.
				if (!homeKeyPressed && !CameraSelectActivityGroup.isBackKeyPressed) {
					SocketEvents eventType = ce.socketEvent;
					switch (eventType) {
					case MOTION_VIDEO_START_FOR_ANOTHER:
						// Only a motion start raised on the viewed camera's gateway stops the
						// stream, locks the controls and shows the motion dialog.
						if (ce.triggeringGw == CameraSelectActivity.this._camera.getGatewayId()) {
							if (CameraSelectActivity.this._camera.isStreaming()) {
								CameraSelectActivity.this._camera.stop();
								CameraSelectActivity.this._isUserStreamingCamera.set(false);
							}
							CameraSelectActivity.this.togglePlayButton();
							// Controls stay disabled until a matching stop event calls
							// setButtonClicks(true).
							CameraSelectActivity.this.setButtonClicks(false);
							CameraSelectActivity.this._cameraInMotion = ce.camera;
							CameraSelectActivity.this.ShowDialogOnUI(MOTION_IN_PROGRESS);
						}
						break;
					case MOTION_VIDEO_START:
						if (CameraSelectActivity.this._camera.isStreaming()) {
							CameraSelectActivity.this._camera.stop();
							CameraSelectActivity.this._isUserStreamingCamera.set(false);
						}
						CameraSelectActivity.this.togglePlayButton();
						CameraSelectActivity.this.setButtonClicks(false);
						// The viewed camera's sensor is marked active only when the event's sensor
						// address is its own.
						if (ce.sensorAddress == CameraSelectActivity.this._camera.getSensorAddress()) {
							CameraSelectActivity.this._camera.setMotionSensorActive();
						}
						CameraSelectActivity.this._cameraMotionSensorLevel.setImageBitmap(CameraSelectActivity.this._camera.getMotionSensorImage());
						CameraSelectActivity.this._cameraInMotion = ce.camera;
						CameraSelectActivity.this.ShowDialogOnUI(MOTION_IN_PROGRESS);
						break;
					case MOTION_VIDEO_STOP_FOR_ANOTHER:
						try {
							// removeDialog also works on a dialog that was never shown, and the
							// next motion start builds the dialog again with its camera's name.
							CameraSelectActivity.this.removeDialog(MOTION_IN_PROGRESS);
							CameraSelectActivity.this.setButtonClicks(true);
						} catch (Exception e) {
						}
						break;
					case MOTION_VIDEO_STOP:
						try {
							CameraSelectActivity.this.removeDialog(MOTION_IN_PROGRESS);
							CameraSelectActivity.this.setButtonClicks(true);
							if (ce.sensorAddress == CameraSelectActivity.this._camera.getSensorAddress()) {
								CameraSelectActivity.this._camera.setMotionSensorOn(true, true);
							}
							CameraSelectActivity.this._cameraMotionSensorLevel.setImageBitmap(CameraSelectActivity.this._camera.getMotionSensorImage());
						} catch (Exception e) {
						}
						break;
					case SENSORREMOVED:
						// A removed sensor leaves the screen through the same path as the back
						// key.
						CameraSelectActivity.this.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
						break;
					case SCHEDULE_VIDEO_START:
						// A scheduled recording takes the camera: the stream stops, controls lock
						// and the schedule dialog shows until SCHEDULE_VIDEO_STOP removes it.
						if (CameraSelectActivity.this._camera.isStreaming()) {
							CameraSelectActivity.this._camera.stop();
							CameraSelectActivity.this._isUserStreamingCamera.set(false);
						}
						CameraSelectActivity.this.togglePlayButton();
						CameraSelectActivity.this.setButtonClicks(false);
						CameraSelectActivity.this.ShowDialogOnUI(SCHEDULED_CAMERA_IN_PROGRESS);
						break;
					case SCHEDULE_VIDEO_STOP:
						try {
							CameraSelectActivity.this.removeDialog(SCHEDULED_CAMERA_IN_PROGRESS);
							CameraSelectActivity.this.setButtonClicks(true);
						} catch (Exception e) {
						}
						break;
					case SENSORCHANGED:
						CameraSelectActivity.this._cameraMotionSensorLevel.setImageBitmap(CameraSelectActivity.this._camera.getMotionSensorImage());
						CameraSelectActivity.this._cameraRSSILevel.setImageBitmap(CameraSelectActivity.this._camera.getRSSIImage());
						CameraSelectActivity.this._cameraBatteryLevel.setImageBitmap(CameraSelectActivity.this._camera.getBatteryImage());
						break;
					case LIGHTINGCHANGE:
						CameraSelectActivity.this._lightingChange.set(true);
						break;
					case SOCKETDISCONNECT:
						// Only the first disconnect starts a LostConnectionTask; later ones are
						// ignored until SOCKETCONNECT clears the flag.
						if (!CameraSelectActivity.this._connectLost.get()) {
							CameraSelectActivity.this._connectLost.set(true);
							CameraSelectActivity.this.asyncTask = new LostConnectionTask();
							((LostConnectionTask) CameraSelectActivity.this.asyncTask).execute();
						}
						break;
					case SOCKETCONNECT:
						if (CameraSelectActivity.this._connectLost.get()) {
							CameraSelectActivity.this._connectLost.set(false);
							// Marking the camera as not streaming makes the new PlayTask take its
							// start branch and restart the stream.
							if (CameraSelectActivity.this._camera.isStreaming()) {
								CameraSelectActivity.this._camera.setStreaming(false);
								CameraSelectActivity.this.asyncTask = new PlayTask();
								((PlayTask) CameraSelectActivity.this.asyncTask).execute(CameraSelectActivity.this._camera);
							} else {
								// An idle camera just gets its image and controls back at full
								// opacity.
								if (CameraSelectActivity.this.progressBar != null) {
									CameraSelectActivity.this.progressBar.setVisibility(View.INVISIBLE);
								}
								CameraSelectActivity.this._cameraImageView.setAlpha(255);
								CameraSelectActivity.this.setButtonClicks(true);
							}
						}
						break;
					case NOT_STREAMABLE:
						if (CameraSelectActivity.this.progressBar != null) {
							CameraSelectActivity.this.progressBar.setVisibility(View.INVISIBLE);
						}
						// The error dialog is shown in a later handler message; any failure while
						// showing it is logged.
						CameraSelectActivity.this.handler.post(new Runnable() {
							@Override
							public void run() {
								runOnUiThread(new Runnable() {
									public void run() {
										Dialog d = new Dialog(CameraSelectActivity.this);
										d.setCanceledOnTouchOutside(true);
										d.setTitle(getString(R.string.notStreamable));
										try {
											d.show();
										} catch (Exception e) {
											Log.e(TAG, e.getMessage());
										}
									}
								});
							}
						});
						break;
					case WEBSERVICE_DOWN:
						if (CameraSelectActivity.this.progressBar != null) {
							CameraSelectActivity.this.progressBar.setVisibility(View.INVISIBLE);
						}
						CameraSelectActivity.this.handler.post(new Runnable() {
							@Override
							public void run() {
								runOnUiThread(new Runnable() {
									public void run() {
										Dialog d = new Dialog(CameraSelectActivity.this);
										d.setCanceledOnTouchOutside(true);
										d.setTitle(getString(R.string.error13));
										try {
											d.show();
										} catch (Exception e) {
											Log.e(TAG, e.getMessage());
										}
									}
								});
							}
						});
						break;
					case QUERYIMAGE:
						// A new image is drawn only while streaming or while a snapshot is
						// awaited; otherwise the event changes nothing.
						if (CameraSelectActivity.this._camera.isStreaming() || CameraSelectActivity.this.lastActionWasSnapshot) {
							Bitmap thumbnail = CameraSelectActivity.this._camera.getThumbnail();
							try {
								Bitmap scaledImage;

								// Same size rule as loadCamera: the first image derives width from
								// the display and height as two thirds of it.
								if (CameraSelectActivity.this.m_iVideoPlayingWidth != 0 && CameraSelectActivity.this.m_iVideoPlayingHeight != 0) {
									scaledImage = CameraSelectActivity.this.scaleBitmapToFitVideoControl(thumbnail, CameraSelectActivity.this.m_iVideoPlayingWidth,
											CameraSelectActivity.this.m_iVideoPlayingHeight);
								} else {
									Display disp = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

									DisplayMetrics m = new DisplayMetrics();
									disp.getMetrics(m);

									CameraSelectActivity.this.m_iVideoPlayingWidth = m.widthPixels;
									CameraSelectActivity.this.m_iVideoPlayingHeight = (int) ((CameraSelectActivity.this.m_iVideoPlayingWidth * 2.0) / 3.0);

									scaledImage = CameraSelectActivity.this.scaleBitmapToFitVideoControl(thumbnail, CameraSelectActivity.this.m_iVideoPlayingWidth,
											CameraSelectActivity.this.m_iVideoPlayingHeight);
								}
								CameraSelectActivity.this._cameraImageView.setImageBitmap(scaledImage);
								CameraSelectActivity.this._titleBar_horizontal.bringToFront();
								CameraSelectActivity.this._cameraBatteryLevel.setImageBitmap(CameraSelectActivity.this._camera.getBatteryImage());
							} catch (Exception e) {
								// A drawing failure takes the same path as in loadCamera: error
								// toast, camera stopped, screen closed.
								new ToastMessageShortTask().execute(new String[] { getString(R.string.error9) });
								CameraSelectActivity.this._camera.stop();
								CameraSelectActivity.this._isUserStreamingCamera.set(false);
								CameraSelectActivity.this.finish();
							}
						}
						break;
					case ENDOFTRANSMISSION:
						// The stream is stopped at the end of transmission only when
						// _isUserStreamingCamera is false.
						if (CameraSelectActivity.this._camera.isStreaming() && !CameraSelectActivity.this._isUserStreamingCamera.get()) {
							CameraSelectActivity.this._camera.stop();
						}
						CameraSelectActivity.this.togglePlayButton();
						break;
					case SENSORFAILURE:
						if (CameraSelectActivity.this._camera.isStreaming()) {
							// The toast text depends on whether a snapshot or a stream was in
							// progress; either way the camera stops.
							if (lastActionWasSnapshot) {
								new ToastMessageShortTask().execute(new String[] { getString(R.string.error5) });
							} else {
								new ToastMessageShortTask().execute(new String[] { getString(R.string.error6) });
							}
							CameraSelectActivity.this._camera.stop();
							CameraSelectActivity.this._isUserStreamingCamera.set(false);
						}
						break;
					default:
						break;
					}
				}
			}
		});
	}

	// ================================================================================================
	private class RecordTask extends AsyncTask<Camera, Void, Boolean> {
		private LoadCameraMedia m_vPostRecordingCheckMediaTask = null;

		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (progressBar != null) {
				progressBar.setVisibility(View.INVISIBLE);
			}
			
			// Controls come back before the result is shown, on success and failure alike.
			setButtonClicks(true);

			// Failure shows an error dialog; success flips the record state and its icon to match
			// the request just sent.
			if (!result) {
				Dialog d = new Dialog(CameraSelectActivity.this);
				d.setCanceledOnTouchOutside(true);
				d.setTitle(getString(R.string.error11));
				d.show();
			} else {
				toggleRecordState();
				toggleRecordButtonFlashing();
			}

			togglePlayButton();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			setButtonClicks(false);
			progressBar = (ProgressBar) findViewById(R.id.cameraSelectProgressImage);
			progressBar.setVisibility(View.VISIBLE);
			// An idle camera gets its play icon refreshed before the request starts.
			if (!CameraSelectActivity.this._camera.isRecording() && !CameraSelectActivity.this._camera.isStreaming()) {
				togglePlayButton();
			}
		}

		@Override
		protected Boolean doInBackground(Camera... params) {
			Boolean b;
			try {
				// The record state is flipped in onPostExecute, on the UI thread and only once the
				// request succeeded, and the icon then reflects the new mode.
				boolean recording = CameraSelectActivity.this._camera.isRecording();
				// For example, recording off and not streaming: play starts, the stream is marked
				// as started for recording, then recording starts. Stopping later finds that mark
				// and also stops the stream and refreshes the play icon.
				if (!recording) {
					boolean wasStreaming = CameraSelectActivity.this._camera.isStreaming();
					if (!wasStreaming) {
						CameraSelectActivity.this._camera.play();
						CameraSelectActivity.this._camera.setStreamFromRecording(true);
					}
					CameraSelectActivity.this._camera.record();
					CameraSelectActivity.this._camera.setRecording(true);
				} else {
					CameraSelectActivity.this._camera.stopRecording();
					CameraSelectActivity.this._camera.setRecording(false);
					// Only a stream that this task started for recording is stopped with the
					// recording.
					if (CameraSelectActivity.this._camera.isStreamFromRecording()) {
						CameraSelectActivity.this._camera.setStreamFromRecording(false);
						CameraSelectActivity.this._camera.stop();
						handler.postAtFrontOfQueue(new Runnable() {
							public void run() {
								togglePlayButton();
							}
						});
					}
				}
				b = true;
			} catch (Exception e) {
				b = false;
			}
			return b;
		}
	}

	// ================================================================================================
	private class TakeSnapShotTask extends AsyncTask<Camera, Void, Boolean> {
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// The image returns to full opacity and the spinner hides whatever the result.
			_cameraImageView.setAlpha(255);
			if (progressBar != null) {
				progressBar.setVisibility(View.INVISIBLE);
			}
			if (!result) {
				try {
					Dialog d = new Dialog(CameraSelectActivity.this);
					d.setCanceledOnTouchOutside(true);
					d.setTitle(getString(R.string.error10));
					d.show();
				} catch (Exception e) {
					Log.e(TAG, e.getMessage());
				}
			} else {
				try {
					// On success the current thumbnail is saved on the application's pool, off the
					// UI thread; a failure to submit is logged.
					WelsanixApplication.getInstance().brokerThreadPool.submit(new Runnable() {
						public void run() {
							WelsanixApplication.getInstance().getFileSaver().saveImage(CameraSelectActivity.this._camera.getThumbnail());
						}
					});
				} catch (Exception e) {
					Log.e("WelsanixApplication", "Error saving image");
				}
			}
			// Clearing the flag stops QUERYIMAGE events from drawing images once the snapshot is
			// done.
			if (lastActionWasSnapshot) {
				CameraSelectActivity.this.lastActionWasSnapshot = false;
			}
			setButtonClicks(true);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			setButtonClicks(false);
			lastActionWasSnapshot = true;
			_cameraImageView.setAlpha(50);
			progressBar = (ProgressBar) findViewById(R.id.cameraSelectProgressImage);
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected Boolean doInBackground(Camera... cam) {
			try {
				// takeSnapShot is posted to the UI thread while this thread goes on to wait for
				// the reply.
				handler.post(new Runnable() {
					public void run() {
						CameraSelectActivity.this._camera.takeSnapShot();
					}
				});
				// A streaming camera needs no wait and the task reports success at once.
				if (!CameraSelectActivity.this._camera.isStreaming()) {
					// The poll checks every 10 ms for up to 60 seconds, about 6000 checks, and
					// ends early when update sets the flag or the interrupt is set.
					CameraSelectActivity.this._responseBack.set(false);
					Future<Boolean> response = CameraSelectActivity.this._responsePool.submit(new Callable<Boolean>() {
						@Override
						public Boolean call() throws Exception {
							while (!CameraSelectActivity.this._responseBack.get() && !CameraSelectActivity.this._interrupt.get()) {
								Thread.sleep(10);
								if (CameraSelectActivity.this._interrupt.get()) {
									return false;
								}
							}
							return true;
						}
					});
					try {
						// A timeout, interruption or failure of the wait makes the task report
						// false.
						return response.get(60, TimeUnit.SECONDS);
					} finally {
						// A wait that timed out stops polling.
						response.cancel(true);
					}
				}
				return true;
			} catch (NullPointerException npe) {
				Log.e(TAG, "null pointer exception", npe);
				return false;
			} catch (InterruptedException e) {
				return false;
			} catch (ExecutionException e) {
				return false;
			} catch (TimeoutException e) {
				return false;
			}
		}
	}

	// ================================================================================================
	private class PlayTask extends AsyncTask<Camera, Void, Boolean> {
		Future<Camera> futureCall;
		/**
		 * True when this run stopped a stream; no reply is awaited in that case.
		 */
		boolean stopping = false;

		/**
		 * Cancelling sets the shared interrupt, which also ends the polling loops of any other
		 * task, and cancels this task's own wait.
		 */
		protected void onCancelled() {
			CameraSelectActivity.this._interrupt.set(true);
			if (futureCall != null)
				futureCall.cancel(true);
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (progressBar != null) {
				progressBar.setVisibility(View.INVISIBLE);
			}
			_cameraImageView.setAlpha(255);
			setButtonClicks(true);
			// A recording state left active is set back to paused, with the inactive icon.
			if (!isRecordingPaused) {
				toggleRecordState();
				toggleRecordButtonFlashing();
			}
			// On failure the camera is marked not streaming before the error dialog shows.
			if (!result) {
				try {
					CameraSelectActivity.this._camera.setStreaming(false);
					Dialog d = new Dialog(CameraSelectActivity.this);
					d.setCanceledOnTouchOutside(true);
					d.setTitle(getString(R.string.error9));
					d.show();
				} catch (Exception e) {
					Log.e(TAG, e.getMessage());
				}
			} else {
				if (CameraSelectActivity.this._camera.isStreaming()) {
					CameraSelectActivity.this._isUserStreamingCamera.set(true);
				}
			}
			CameraSelectActivity.this.togglePlayButton();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			setButtonClicks(false);
			_cameraImageView.setAlpha(50);
			progressBar = (ProgressBar) findViewById(R.id.cameraSelectProgressImage);
			progressBar.setVisibility(View.VISIBLE);
			// Set before the stream starts so an ENDOFTRANSMISSION event during start-up does not
			// stop it.
			CameraSelectActivity.this._isUserStreamingCamera.set(true);
		}

		@Override
		protected Boolean doInBackground(Camera... cam) {
			Boolean b;
			try {
				// Cleared before play so only an event that arrives after this point ends the
				// wait.
				CameraSelectActivity.this._responseBack.set(false);
				if (!CameraSelectActivity.this._camera.isStreaming()) {
					boolean succ = CameraSelectActivity.this._camera.play();
					// If the task was interrupted while play ran, the camera that play just
					// started is stopped again.
					if (CameraSelectActivity.this._interrupt.get()) {
						CameraSelectActivity.this._camera.stop();
						return true;
					}
					this.stopping = false;
					if (!succ) {
						return false;
					}
				} else {
					// Stopping is posted to the UI thread and the task returns without waiting for
					// any reply.
					CameraSelectActivity.this._isUserStreamingCamera.set(false);
					handler.postAtFrontOfQueue(new Runnable() {
						public void run() {
							CameraSelectActivity.this._camera.stop();
						}
					});
					this.stopping = true;
				}
				// Only a start waits for a reply, here for up to 65 seconds; a timeout lands in
				// the generic catch and reports false.
				if (!stopping) {
					this.futureCall = CameraSelectActivity.this._responsePool.submit(new Callable<Camera>() {
						@Override
						public Camera call() throws Exception {
							while (!CameraSelectActivity.this._responseBack.get() && !CameraSelectActivity.this._interrupt.get()) {
								try {
									Thread.sleep(10);
								} catch (Exception e) {
								}
								if (CameraSelectActivity.this._interrupt.get()) {
									return null;
								}
							}
							return null;
						}
					});
					this.futureCall.get(65, TimeUnit.SECONDS);
				}
				b = true;
			} catch (NullPointerException npe) {
				Log.e(TAG, "null pointer exception", npe);
				b = false;
			} catch (Exception e) {
				Log.e(TAG, e.toString());
				// A wait that timed out stops polling.
				if (this.futureCall != null) this.futureCall.cancel(true);
				b = false;
			}
			return b;
		}
	}

	// ================================================================================================
	private class ChangeBrightnessTask extends AsyncTask<BrightnessLevel, Void, Boolean> {
		Future<Camera> futureCall;

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// Image opacity, spinner, brightness icon, play icon and the lighting flag are
			// restored whatever the result, and controls come back last.
			_cameraImageView.setAlpha(255);
			if (progressBar != null) {
				progressBar.setVisibility(View.INVISIBLE);
			}
			if (!result) {
				Dialog d = new Dialog(CameraSelectActivity.this);
				d.setCanceledOnTouchOutside(true);
				d.setTitle(getString(R.string.error12));
				d.show();
			}
			setBrightnessButtons();
			togglePlayButton();
			_lightingChange.set(false);
			setButtonClicks(true);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// toggleButtons closes the level row, since the row is open when a level button is
			// tapped.
			toggleButtons();
			_cameraImageView.setAlpha(50);
			progressBar = (ProgressBar) findViewById(R.id.cameraSelectProgressImage);
			progressBar.setVisibility(View.VISIBLE);
			setButtonClicks(false);
		}

		@Override
		protected Boolean doInBackground(final BrightnessLevel... brightnessLevel) {
			// Read before any change so a failure can return the camera to this level.
			BrightnessLevel previousLevel = _camera.getBrightnessLevel();
			try {
				CameraSelectActivity.this._lightingChange.set(false);
				CameraSelectActivity.this._responseBack.set(false);

				// The new level is set on the camera and copied into its camera record, and for a
				// motion camera also into its settings.
				_camera.changeBrightness(brightnessLevel[0]);
				_camera.getVueCamera().brightness = brightnessLevel[0];
				if (_camera.isMotionCamera()) {
					MotionCamSettingsInfo motionCamSettingsInfo = _camera.getVueCamera().motionCamSettingsInfo;
					motionCamSettingsInfo.brightnessARS = brightnessLevel[0];
				}

				// An idle camera is started, and its first event ends the wait; a streaming camera
				// has the record saved through the camera service and an image requested.
				if (!CameraSelectActivity.this._camera.isStreaming()) {
					CameraSelectActivity.this._camera.play();
					if (CameraSelectActivity.this._camera.isStreaming()) {
						CameraSelectActivity.this._isUserStreamingCamera.set(true);
					}
				} else {
					WelsanixApplication.getInstance().getCameraService().updateCamera(_camera.getVueCamera());
					WelsanixApplication.getInstance().getCameraController().getImageData(_camera);
				}

				this.futureCall = CameraSelectActivity.this._responsePool.submit(new Callable<Camera>() {
					@Override
					public Camera call() throws Exception {
						// Same 10 ms poll as the other tasks, here bounded by the 60 second
						// timeout below.
						while (!CameraSelectActivity.this._interrupt.get() && !CameraSelectActivity.this._responseBack.get()) {
							Thread.sleep(10);
							if (CameraSelectActivity.this._interrupt.get()) {
								return null;
							}
						}
						return null;
					}
				});
				futureCall.get(60, TimeUnit.SECONDS);
				return true;
			} catch (NullPointerException npe) {
				Log.e(TAG, "null pointer exception");
			} catch (InterruptedException e) {
				Log.e("WelsanixApplication", "ChangeBrightness Task interrupted", e);
			} catch (ExecutionException e) {
				Log.e("WelsanixApplication", "ChangeBrightness Task Excecution Error", e);
			} catch (TimeoutException e) {
				Log.e("WelsanixApplication", "ChangeBrightness Task Timed out", e);
			}
			// Restore the previous brightness when the change failed
			_camera.changeBrightness(previousLevel);
			return false;
		}
	}

	// ================================================================================================
	private class LostConnectionTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// Only a failed wait restores the view and shows the error; on reconnection update's
			// SOCKETCONNECT branch restores the view itself.
			if (!result) {
				try {
					if (progressBar != null) {
						progressBar.setVisibility(View.INVISIBLE);
					}
					_cameraImageView.setAlpha(255);
					setButtonClicks(true);
					Dialog d = new Dialog(CameraSelectActivity.this);
					d.setCanceledOnTouchOutside(true);
					d.setTitle(getString(R.string.error4));
					d.show();
				} catch (Exception ex) {
					Log.e("WelsanixApplication", "Dialog error", ex);
				}
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			_cameraImageView.setAlpha(50);
			new ToastMessageLongTask().execute(new String[] { getString(R.string.error4) });
			progressBar = (ProgressBar) findViewById(R.id.cameraSelectProgressImage);
			progressBar.setVisibility(View.VISIBLE);
			setButtonClicks(false);
			// A running recording is stopped when the connection drops, and its state and icon go
			// back to paused.
			if (_camera.isRecording()) {
				_camera.stopRecording();
				_camera.setRecording(false);
				toggleRecordState();
				toggleRecordButtonFlashing();
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				CameraSelectActivity.this._responseBack.set(false);
				Future<Camera> response = CameraSelectActivity.this._responsePool.submit(new Callable<Camera>() {
					@Override
					public Camera call() throws Exception {
						// The loop ends on a response, an interrupt or the connection coming back,
						// for up to 60 seconds.
						while (!CameraSelectActivity.this._responseBack.get() && !CameraSelectActivity.this._interrupt.get() && CameraSelectActivity.this._connectLost.get()) {
							Thread.sleep(10);
							if (!CameraSelectActivity.this._connectLost.get() || CameraSelectActivity.this._interrupt.get()) {
								break;
							}
						}
						return null;
					}
				});
				response.get(60, TimeUnit.SECONDS);
				return true;
			} catch (NullPointerException npe) {
				Log.e(TAG, "null pointer exception");
				return false;
			} catch (InterruptedException e) {
			} catch (ExecutionException e) {
			} catch (TimeoutException e) {
			}
			// Interruption, execution failure and timeout all end here and report false.
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Any touch marks activity and shows the title bar and buttons; returning false leaves the
		// event unconsumed.
		this.action = true;
		this.showButtons();
		return false;
	}

	public boolean action;

	/**
	 * Sleeps 3.5 seconds off the UI thread, then hides the title bar and buttons unless a touch
	 * set action meanwhile.
	 */
	private class FadeButtonsTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (!action)
				hideButtons();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Cleared at start, so only a touch during the sleep keeps the controls visible.
			action = false;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				Thread.sleep(3500);
			} catch (InterruptedException e) {
			}
			return true;
		}
	}

	public void hideButtons() {
		if (this._titleBar_horizontal != null) {
			this._titleBar_horizontal.setVisibility(View.INVISIBLE);
		}
		if (this._buttons_horizontal != null) {
			this._buttons_horizontal.setVisibility(View.INVISIBLE);
		}
	}

	public void showButtons() {
		if (this._titleBar_horizontal != null) {
			this._titleBar_horizontal.setVisibility(View.VISIBLE);
		}
		if (this._buttons_horizontal != null) {
			this._buttons_horizontal.setVisibility(View.VISIBLE);
		}
	}

	private void arm_disarm(Camera camera) {
		// The armed state is flipped locally first, and the matching auto-record mode is sent to
		// the camera service with the sensor address and gateway id.
		boolean oldValue = camera.isMotionSensorOn();
		boolean newValue = !oldValue;
		camera.setMotionSensorOn(newValue, true);
		AutoRecordModeType type = (newValue ? AutoRecordModeType.MOTION_SENSOR_ARMED : AutoRecordModeType.MOTION_SENSOR_DISARMED);
		WelsanixApplication.getInstance().getCameraService().updateAutoRecordModeType(camera.getSensorAddress(), camera.getVueCamera().gatewayId, type);

		WelsanixApplication.getInstance().trackGenericEvent(R.string.kEventChangedArmed_m);

		// The arm or disarm message is built from the state just set, then sent through the camera
		// controller.
		byte[] latestMessage = WelsanixApplication.getInstance().getCameraController().buildArmDisarmSensorMessage(camera, camera.isMotionSensorOn());
		WelsanixApplication.getInstance().getCameraController().sendArmDisarm(latestMessage, camera);
	}

	@Override
	public void resultCallback(Long time) {
		// The gallery button shows only when video capture is on and the camera has at least one
		// media item; otherwise it is hidden, disabled and not clickable.
		if (userAccountInfo.enableCaptureVideo && this._camera.getVueMediaItems() != null && this._camera.getVueMediaItems().size() >= 1) {
			WelsanixApplication app = WelsanixApplication.getInstance();
			// When compareMediaDates returns false the button switches to the media-exists
			// drawable.
			if (!app.compareMediaDates(_camera)) {
				_motionSensorGalleryButton.setImageResource(R.drawable.media_exists);
			}
			_motionSensorGalleryButton.setVisibility(View.VISIBLE);
			_motionSensorGalleryButton.setEnabled(true);
		} else {
			_motionSensorGalleryButton.setVisibility(View.INVISIBLE);
			_motionSensorGalleryButton.setEnabled(false);
			_motionSensorGalleryButton.setClickable(false);
		}
	}
}
