/*
 * Lets the user pick a zoom of 1x, 2x or 4x and drag a crop window over a camera thumbnail, then
 * sends the chosen zoom and offsets to the camera. onResume reads the camera's zoom, sets it to 1
 * and restarts the camera in the background when it was zoomed; setupCrop then loads the thumbnail
 * and places the crop at the camera's saved pan. The screen observes the camera: update sets
 * _responseBack and posts UI work to the main-thread handler, while background waits in
 * _responsePool poll that flag. Leaving through back, the back menu item or a cancelled dialog
 * sets the camera back to its starting zoom and stops it. Crop offsets are kept in scaled-image
 * pixels and converted with serverImageToPanImageScale in both directions.
 */
package com.welsanix.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welsanix.R;
import com.welsanix.application.WelsanixApplication;
import com.welsanix.model.Camera;
import com.welsanix.model.CameraEvent;
import com.welsanix.model.SocketEvents;
import com.welsanix.model.camera.ImageResolution;

import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class CameraPanZoomActiviy extends BaseActivity implements Observer {

	private Button _oneXZoom, _twoXZoom, _fourXZoom,_setZoom;
	private ImageView _cameraImageView, _cameraCropped, _cameraBatteryLevel , _cameraRSSILevel;
	private ViewGroup _cameraPanZoomFrameLayout;
	private Bitmap image;
	/**
	 * maxZoom is set from the image resolution in setButtonVisibility; initialZoom is the camera's
	 * zoom captured on the first resume.
	 */
	private int maxZoom = 1, initialZoom = 1;
	private static final String TAG = "CameraPanZoomActivity";
	private Camera _camera;
	private OnClickListener _1xzoomClickEventClickListener, _2xzoomClickEventClickListener,
			_4xzoomClickEventClickListener, _allCamerasClickEventClickListener,
			_setZoomClickEventClickListener;
	private TextView _cameraName;
	private OnTouchListener _cameraCroppedTouchEventListener;
	private ProgressBar progressBar;
	/**
	 * Crop rectangle in scaled-image pixels: cropX and cropY are its top-left corner, cropWidth
	 * and cropHeight its size; _zoomLevel is the zoom the user picked.
	 */
	private int cropX = 0, cropY = 0, cropWidth = 100, cropHeight = 100, _zoomLevel = 1;
	/**
	 * Full thumbnail height divided by shown height: a 480-pixel-tall thumbnail shown 415 pixels
	 * tall gives about 1.157. Dividing server pan values by it gives crop offsets, and multiplying
	 * crop offsets by it gives server values.
	 */
	private double serverImageToPanImageScale  = 1d;
	private ProgressDialog progressDialog;
	/**
	 * False while a background task waits for the camera to report; update sets it true on any
	 * event.
	 */
	protected AtomicBoolean _responseBack;
	protected ThreadPoolExecutor _responsePool;
	private PanTask panTask;
	private View currentView;
	/**
	 * True between a resume that found a camera and the next pause; update ignores events while
	 * false.
	 */
	private boolean loaded;
	private int width;
	private int height;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera_pan_zoom_view);

		// Created on the main thread, so the runnables posted from update run there and may touch
		// views.
		this.handler = new Handler();
		// One thread only, so waits submitted to this pool run one after another.
		_responsePool = (ThreadPoolExecutor) Executors.newFixedThreadPool(1);
		_responseBack = new AtomicBoolean();
		// Starts true so no wait is pending.
		_responseBack.set(true);
		findButtons();
		findViews();

		try {
			setListeners();
		} catch (Exception e) {

		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.camera_pan_zoom_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retval;
		switch (item.getItemId()) {
		case R.id.menu_back:
				// Sets the camera back to its starting zoom and stops it in the background before
				// closing.
				_camera.setZoom(initialZoom);
				StopCameraTask sct = new StopCameraTask();
				sct.execute(_camera);
				finish();
			retval = true;
			break;
		case R.id.menu_exit:
			// Exit closes without restoring the zoom or stopping the camera.
			setResult(RESULT_EXIT);
			finish();
			retval = true;
			break;
		default:
			retval = super.onOptionsItemSelected(item);
		}
		return retval;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setContentView(R.layout.camera_pan_zoom_view);
		// Recreates the layout and rebinds views after rotation. The window size is reread in
		// loadCamera, and a new single-thread pool replaces the old one, which is shut down once
		// its waits end.
		_responsePool.shutdown();
		_responsePool = (ThreadPoolExecutor) Executors.newFixedThreadPool(1);
		_responseBack = new AtomicBoolean();
		_responseBack.set(true);
		findButtons();
		findViews();
		try {
			setListeners();
		} catch (Exception e) {
		}
		
		// Reapplies the thumbnail, crop size and initialZoom to the new views.
		loadCamera();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// shutdownNow interrupts a running wait, whose Thread.sleep then throws and ends it.
		_responsePool.shutdownNow();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// With no selected camera nothing is set up and loaded stays false.
		_camera = WelsanixApplication.getInstance().getCurrentlySelectedCamera();
		if (_camera != null) {
			// Read while it is still 1, the default: from the second resume on, the camera holds
			// the 1 set below.
			if (initialZoom == 1) initialZoom = _camera.getZoom();
			setupCrop();
			// A zoomed camera is set to 1 and restarted; RestartCameraTask runs setupCrop again
			// once the camera has reported back.
			if (initialZoom != 1) {
					_camera.setZoom(1);
					RestartCameraTask rct = new RestartCameraTask();
					rct.execute(_camera);		
			
			} else {
				// No restart is pending, so the progress bar is hidden at once.
				progressBar = (ProgressBar) findViewById(R.id.panZoomProgressImage);
				progressBar.setVisibility(View.INVISIBLE);
			}
			loaded = true;
		}

	}

	/**
	 * Maps the resolution to maxZoom: 4 for QVGA, 2 for VGA, 1 for UXGA. In all three mapped cases
	 * the 4x button is hidden. An unmapped resolution leaves maxZoom and the buttons unchanged.
	 */
	private void setButtonVisibility() {
		if (_camera != null) {
			ImageResolution imageRes = _camera.getVueCamera().imageResolution;
			switch (imageRes) {
			case QVGA:
				maxZoom = 4;
				_oneXZoom.setVisibility(View.VISIBLE);
				_twoXZoom.setVisibility(View.VISIBLE);
				_fourXZoom.setVisibility(View.GONE);

				break;
			case VGA:
				maxZoom = 2;
				_oneXZoom.setVisibility(View.VISIBLE);
				_twoXZoom.setVisibility(View.VISIBLE);
				_fourXZoom.setVisibility(View.GONE);
				break;
			case UXGA:
				maxZoom = 1;
				_oneXZoom.setVisibility(View.VISIBLE);
				_twoXZoom.setVisibility(View.GONE);
				_fourXZoom.setVisibility(View.GONE);
				break;
			default:
				Log.w(TAG, "unmapped image resolution");
			}
		}

	}

	/**
	 * Disables the button of the given zoom; at 1 the 4x button is disabled too. Any value other
	 * than 1, 2 or 4 changes nothing.
	 */
	private void setButtonEnabledStatus(int zoomLevel) {
		switch (zoomLevel) {
		case 1:
			_oneXZoom.setEnabled(false);
			_twoXZoom.setEnabled(true);
			_fourXZoom.setEnabled(false);
			break;
		case 2:
			_oneXZoom.setEnabled(true);
			_twoXZoom.setEnabled(false);
			_fourXZoom.setEnabled(true);
			break;
		case 4:
			_oneXZoom.setEnabled(true);
			_twoXZoom.setEnabled(true);
			_fourXZoom.setEnabled(false);
			break;
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops observing while paused; with loaded false any late event is also dropped.
		if (_camera != null) _camera.deleteObserver(this);
		loaded=false;
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean retval;
		switch (keyCode) {
		case KeyEvent.KEYCODE_SEARCH:
			// search key is swallowed
			retval = true;
			break;
		case KeyEvent.KEYCODE_BACK:

			// Relies on _camera having been set by onResume.
			_camera.deleteObserver(this);

			_camera.setZoom(initialZoom);
			StopCameraTask sct = new StopCameraTask();
			sct.execute(_camera);
			setResult(Activity.RESULT_OK);
			finish();
			retval = super.onKeyDown(keyCode, event);
			break;
		default:
			retval = super.onKeyDown(keyCode, event);
		}

		return retval;
	}

	/**
	 * Changes the crop size for the chosen zoom: 1 shows the whole image, 2 half of each side, 4 a
	 * quarter. For example, a 320x240 image at 2x gives a 160x120 window. The crop is resized only
	 * while there is an image and the camera's current zoom does not exceed maxZoom.
	 */
	private void changeZoomLevel(int newZoomLevel) {
		_zoomLevel = newZoomLevel;
		if (newZoomLevel == 1) {

			_oneXZoom.setEnabled(false);
			_twoXZoom.setEnabled(true);
			_fourXZoom.setEnabled(true);  
			if (image != null && _camera.getZoom() <= maxZoom) {
				cropHeight = image.getHeight();
				cropWidth = image.getWidth();
				cropX = 0;
				cropY = 0;				
				pan(0, 0, 1);
			}
		} else if (newZoomLevel == 2) {

			_oneXZoom.setEnabled(true);
			_twoXZoom.setEnabled(false);
			_fourXZoom.setEnabled(true);  
			if (image != null && _camera.getZoom() <= maxZoom) {
				cropHeight = image.getHeight() / 2;
				cropWidth = image.getWidth() / 2;
				// Keeps the current offsets and clamps them: a 320x240 image at 2x has a 160x120
				// crop, so a cropX of 200 becomes 160.
				pan();
			}
		} else if (newZoomLevel == 4) {

			_oneXZoom.setEnabled(true);
			_twoXZoom.setEnabled(true);
			_fourXZoom.setEnabled(false);  
			if (image != null && _camera.getZoom() <= maxZoom) {
				cropHeight = image.getHeight() / 4;
				cropWidth = image.getWidth() / 4;
				pan();
			}
		}
	}

	/**
	 * Reloads the thumbnail after a new image arrives and scales it as loadCamera does, but leaves
	 * the scale factor, crop size and frame size untouched.
	 */
	private void layoutPanView() {
		Bitmap scaledImage = null;

		try {

			Bitmap tempImage = _camera.getThumbnail();

			// Copies into a mutable ARGB_4444 bitmap before scaling.
			Bitmap fullSize = tempImage.copy(Bitmap.Config.ARGB_4444, true);

			// Landscape fits the height less 65 pixels, portrait fits the width; an 800x480 window
			// gives a 415-pixel-tall image.
			if (width > height) {
				scaledImage = scaleBitmapToFitHeight(fullSize, height - 65 );
			} else {
				scaledImage = scaleBitmapToFitWidth(fullSize, width );
			}

			_cameraImageView.setImageBitmap(scaledImage);

		} catch (Exception e) {

			// On failure the previous image is kept.
			Log.e(TAG, e.getMessage());

		}

		if (scaledImage != null) image = scaledImage;
	}

	/**
	 * Reads the window size, scales the thumbnail, derives the server-to-pan scale, sizes the
	 * frame to the image, starts observing the camera and applies initialZoom.
	 */
	private void loadCamera() {
		width = WelsanixApplication.windowWidth;
		height = WelsanixApplication.windowHeight;
		Bitmap scaledImage = null;
		try {
			Bitmap tempImage = _camera.getThumbnail();
			Bitmap fullSize = tempImage.copy(Bitmap.Config.ARGB_4444, true);
			// The full image underneath is drawn at alpha 50 of 255, so the cropped overlay stands
			// out.
			_cameraImageView.setAlpha(50);
			if (width > height ) {
				scaledImage = scaleBitmapToFitHeight(fullSize, height - 65 );
			} else {
				scaledImage = scaleBitmapToFitWidth(fullSize, width );

			}
			// The crop starts as the whole scaled image.
			cropHeight = scaledImage.getHeight();
			cropWidth = scaledImage.getWidth();
			// height is used as the comparison between server image and pan image
			serverImageToPanImageScale = fullSize.getHeight() / (cropHeight * 1d);
			// Debug-only checks that the two axes scale alike and that the thumbnail was shrunk.
			if (Log.isLoggable(TAG, Log.DEBUG)) {
				double widthScale = fullSize.getWidth() / (cropWidth * 1d);
				double heightScale = fullSize.getHeight() / (cropHeight * 1d);
				if (widthScale != heightScale) {
					Log.d(TAG,
							"Scale width and height of scaled image do not match.  Scaling is not correct.  widthScale: "
									+ widthScale + " heightScale: " + heightScale);
				}
				if (serverImageToPanImageScale <= 1) {
					Log.d(TAG,
							"serverImageToPanImageScale should be greater than 1.0.  serverImageToPanImageScale: "
									+ serverImageToPanImageScale);
				}
			}
			_cameraImageView.setImageBitmap(scaledImage);
			// The frame takes the image's size so overlay padding in image pixels lines up with
			// the image below.
			ViewGroup.LayoutParams layoutParams = _cameraPanZoomFrameLayout.getLayoutParams();
			layoutParams.width = scaledImage.getWidth();
			layoutParams.height = scaledImage.getHeight();
			_cameraPanZoomFrameLayout.setLayoutParams(layoutParams);

		} catch (Exception e) {

			Log.e(TAG, e.getMessage());

		}

		// If loading failed before scaling, image becomes null and later pan calls return early.
		image = scaledImage;
		_cameraCropped.setImageBitmap(image);
		// Observing starts only here, once the image and views are ready.
		_camera.addObserver(this);

		setViewStatus(this.initialZoom);

		// When the starting zoom is above the resolution's maximum, touches on the cropped image
		// are consumed and ignored, so the user cannot drag; at the maximum itself (2x on VGA)
		// the crop can still be dragged.
		if (this.initialZoom > this.maxZoom) {
			_cameraCropped.setOnTouchListener(new OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}

			});
		}
		// Sets the crop size for the starting zoom and redraws.
		changeZoomLevel(this.initialZoom);

	}

	private void setViewStatus(int zoom) {

		setButtonVisibility();
		_cameraName.setText(_camera.getName());
		_cameraBatteryLevel.setImageBitmap(_camera.getBatteryImage());
		_cameraRSSILevel.setImageBitmap(_camera.getRSSIImage());
		setButtonEnabledStatus(zoom);
	}

	/**
	 * Keeps the aspect ratio and truncates: 640x480 fitted to width 360 scales by 0.5625 and gives
	 * height 270.
	 */
	private Bitmap scaleBitmapToFitWidth(Bitmap source, int newWidth) {
		int width = source.getWidth();
		int height = source.getHeight();
		float scaleWidth = ((float) newWidth) / width;
		int newHeight = (int)(height * scaleWidth);
		return Bitmap.createScaledBitmap(source, newWidth, newHeight, false);
	}
	
	/**
	 * Same as the width fit, driven by height: 640x480 fitted to 415 tall gives width 553.
	 */
	private Bitmap scaleBitmapToFitHeight(Bitmap source, int newHeight) {
		int width = source.getWidth();
		int height = source.getHeight();
		float scaleHeight = ((float)newHeight) / height;
		int newWidth = (int)(width * scaleHeight);
		return Bitmap.createScaledBitmap(source, newWidth, newHeight, false);
	}
	

	/**
	 * Looks views up in the current content view, so it must run after setContentView.
	 */
	private void findButtons() {
		_oneXZoom = (Button) findViewById(R.id.OneXZoom);
		_twoXZoom = (Button) findViewById(R.id.TwoXZoom);
		_fourXZoom = (Button) findViewById(R.id.FourXZoom);
		_setZoom = (Button) findViewById(R.id.SetZoomButton);
		_cameraName = (TextView) findViewById(R.id.CameraName);
		_cameraRSSILevel = (ImageView) findViewById(R.id.panzoom_rssi_level);
	}

	private void findViews() {
		_cameraImageView = (ImageView) findViewById(R.id.CameraPanZoomImageView);
		_cameraPanZoomFrameLayout = (ViewGroup) findViewById(R.id.CameraPanZoomFrameLayout);
		_cameraCropped = (ImageView) findViewById(R.id.CameraPanZoom_cropped_image);
		_cameraName = (TextView) findViewById(R.id.CameraName);
		_cameraBatteryLevel = (ImageView) findViewById(R.id.panzoom_battery_level);
		
	}

	/**
	 * Builds the click and touch listeners and attaches them to the current views.
	 */
	private void setListeners() {

		_allCamerasClickEventClickListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
					_camera.setZoom(initialZoom);
					StopCameraTask sct = new StopCameraTask();
					sct.execute(_camera);
					setResult(RESULT_ALL_CAMERAS);
					finish();
			}

		};

		// Ignores a click within 250 ms of the previous one; the time is updated on every click,
		// so taps at 0, 200 and 400 ms act only once, since 400 - 200 is under 250.
		_1xzoomClickEventClickListener = new OnClickListener() {

			private Long lastTouchTime = 0L;

			@Override
			public void onClick(View v) {
				long now = System.currentTimeMillis();
				if (((now - this.lastTouchTime) > 250)) {
					changeZoomLevel(1);
				}
				this.lastTouchTime = now;

			}

		};
		_oneXZoom.setOnClickListener(_1xzoomClickEventClickListener);

		_2xzoomClickEventClickListener = new OnClickListener() {

			private Long lastTouchTime = 0L;

			@Override
			public void onClick(View v) {
				long now = System.currentTimeMillis();
				if (((now - this.lastTouchTime) > 250)) {
					changeZoomLevel(2);
				}
				this.lastTouchTime = now;
			}
		};
		_twoXZoom.setOnClickListener(_2xzoomClickEventClickListener);

		_4xzoomClickEventClickListener = new OnClickListener() {

			private Long lastTouchTime = 0L;

			@Override
			public void onClick(View v) {
				long now = System.currentTimeMillis();
				if (((now - this.lastTouchTime) > 250)) {
					changeZoomLevel(4);
				}
				this.lastTouchTime = now;
			}
		};
		_fourXZoom.setOnClickListener(_4xzoomClickEventClickListener);

		_setZoomClickEventClickListener = new OnClickListener() {
			private Long lastTouchTime = 0L;

			@Override
			public void onClick(View v) {
				long now = System.currentTimeMillis();
				if (((now - this.lastTouchTime) > 250)) {
					// At 1x nothing is sent and the screen just closes; otherwise PanTask sends
					// zoom and offsets, and the clicked view is kept as the context for its error
					// dialog.
					if (_zoomLevel == 1) {
						finish();			
					} else {
						currentView = v;
						panTask = new PanTask();
						panTask.execute();
					}
				}
				this.lastTouchTime = now;
				// Tracked on every click, including ones the time check ignores.
				WelsanixApplication.getInstance().trackGenericEvent(R.string.kEventZoomChanged);
			}
		};
		_setZoom.setOnClickListener(_setZoomClickEventClickListener);

		// Dragging works only at 2x. Each move pans by the distance since the last event, then
		// resets the start point, so the crop follows the finger step by step.
		_cameraCroppedTouchEventListener = new OnTouchListener() {

			float startX = 0, startY = 0;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (_zoomLevel == 2) {
					int action = event.getAction();
					if (action == MotionEvent.ACTION_DOWN) {
						startX = event.getX();
						startY = event.getY();
					} else if (action == MotionEvent.ACTION_MOVE) {
						int deltaX = (int) (event.getX() - startX);
						int deltaY = (int) (event.getY() - startY);
						pan(deltaX, deltaY);
						startX = event.getX();
						startY = event.getY();
					} else if (action == MotionEvent.ACTION_UP) {
						startX = 0;
						startY = 0;
					}
				}
				// Consuming every event is what keeps move events coming after the down event.
				return true;
			}
		};
		_cameraCropped.setOnTouchListener(_cameraCroppedTouchEventListener);
	}

	/**
	 * Moves the crop by the increments and clamps it into the image: with a 320x240 image and a
	 * 160x120 crop, cropX 150 plus 30 gives 160. A crop wider than the image clamps offsets to 0.
	 */
	private void pan(int xIncr, int yIncr, int scale) {
		// Without an image (no thumbnail yet) there is nothing to crop.
		if (image == null) return;
		int maxCropX = image.getWidth() - cropWidth;
		int maxCropY = image.getHeight() - cropHeight;
		cropX = Math.max(0, Math.min(maxCropX, cropX + xIncr));
		cropY = Math.max(0, Math.min(maxCropY, cropY + yIncr));
		Bitmap cropped = image;
		
		// At scales other than 1 the crop is cut out and placed at its offset with padding; at 1
		// the whole image is shown with no padding.
		if (scale != 1) {
			cropped = Bitmap.createBitmap(image, cropX, cropY, cropWidth, cropHeight);
			_cameraCropped.setPadding(cropX, cropY, 0, 0);
		} else {
			_cameraCropped.setPadding(0, 0, 0, 0);
		}

		_cameraCropped.setImageBitmap(cropped);
	}

	private void pan(int xIncr, int yIncr) {
		pan(xIncr, yIncr, _zoomLevel);
	}

	/**
	 * Re-pans at the current offsets, clamped to the new crop size.
	 */
	private void pan() {
		pan(0, 0);
	}


		
    /**
     * Dialog ids passed to showDialog and dismissDialog.
     */
    private static final int SCHEDULED_CAMERA_IN_PROGRESS = 1;
    private static final int MOTION_IN_PROGRESS = 2;
    private Handler handler;

	/**
	 * Any event marks the camera as having reported, even while not loaded, so waiting tasks are
	 * released.
	 */
	@Override
	public void update(Observable observable, Object data) {
		_responseBack.set(true);
		if (loaded) {
		final CameraEvent ce = (CameraEvent)data;
		// Events for another camera are dropped after the flag is set.
		if (ce.camera.getCameraId() != _camera.getCameraId()) {
			Log.e(TAG, "wrong camera");
			return;
		}
		
			
			// Posting at the front runs the event on the main thread ahead of queued messages.
			handler.postAtFrontOfQueue(new Runnable() {
				public void run() {
					SocketEvents eventType = ce.socketEvent; 
					// An event without a type is handled as a new image.
					if (eventType == null) eventType = SocketEvents.QUERYIMAGE;
					switch (eventType) {
	
					// A new image refreshes the battery icon, reloads the thumbnail and redraws
					// the crop at the current offsets.
					case QUERYIMAGE:
						_cameraBatteryLevel.setImageBitmap(_camera.getBatteryImage());
						layoutPanView();
						pan(0, 0, _zoomLevel);
						break;
					// Recording started for another camera stops this stream and shows a
					// cancelable spinner; the matching stop dismisses it.
					case MOTION_VIDEO_START_FOR_ANOTHER:
						if (_camera.isStreaming()) _camera.stop();
						showDialog(MOTION_IN_PROGRESS);
						break;	
					case MOTION_VIDEO_STOP_FOR_ANOTHER:
						try {
							// dismissDialog throws when the dialog was never shown; that is caught
							// and ignored.
							dismissDialog(MOTION_IN_PROGRESS);
						} catch (Exception e) {
						
						}
						break;
					case MOTION_VIDEO_START:
						if (_camera.isStreaming()) _camera.stop();
	
						try {
							// The motion sensor is marked active only when the event's sensor
							// address matches this camera's.
							if (ce.sensorAddress == _camera.getSensorAddress())
								_camera.setMotionSensorActive();
							showDialog(MOTION_IN_PROGRESS);
						} catch (Exception e) {
	
						}
						break;
					case MOTION_VIDEO_STOP:
						try {
	
							dismissDialog(MOTION_IN_PROGRESS);
						} catch (Exception e) {
	
						}
						break;
					case SCHEDULE_VIDEO_START:
						if (_camera.isStreaming()) _camera.stop();
	
						showDialog(SCHEDULED_CAMERA_IN_PROGRESS);
						break;
					case SCHEDULE_VIDEO_STOP:
						try {
							dismissDialog(SCHEDULED_CAMERA_IN_PROGRESS);
						} catch (Exception e) {
	
						}
						break;
					}
				};

			});
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Cancelling either dialog runs the back-key path: restore zoom, stop the camera and
		// close.
		DialogInterface.OnCancelListener cancelDialogListener = new DialogInterface.OnCancelListener() {

		@Override
		public void onCancel(DialogInterface dialog) {
			CameraPanZoomActiviy.this.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK ));
		}

			
		};
		
		Dialog retval;
		if (id == SCHEDULED_CAMERA_IN_PROGRESS) {
			this.progressDialog = new ProgressDialog(this);
			this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			this.progressDialog.setMessage(getString(R.string.recInProgress));
			this.progressDialog.setCancelable(true);
			this.progressDialog.setIndeterminate(true);
			this.progressDialog.setOnCancelListener(cancelDialogListener );
			retval = this.progressDialog;
		} else if (id == MOTION_IN_PROGRESS) {
			this.progressDialog = new ProgressDialog(this);
			this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			this.progressDialog.setMessage(getString(R.string.motionInProgress));
			this.progressDialog.setCancelable(true);
			this.progressDialog.setIndeterminate(true);
			this.progressDialog.setOnCancelListener(cancelDialogListener);
			retval = this.progressDialog;
		} else {
			retval = null;
		}		
		return retval;
	}

	/**
	 * Loads the thumbnail first so the scale factor is current, then turns the camera's saved pan
	 * into crop offsets: a server pan of 200 at scale 2.0 gives cropX 100.
	 */
	public void setupCrop() {
		Log.i(TAG, "setupCrop");
		setButtonEnabledStatus(this.initialZoom);
		loadCamera();

		cropX = (int) (_camera.getPanX() / this.serverImageToPanImageScale);
		cropY = (int) (_camera.getPanY() / this.serverImageToPanImageScale);
		Log.d(TAG, "cropX: " + cropX + " cropY: " + cropY);
		// pan() adds its increments to the current crop, which already holds the offsets; the
		// result is clamped to the image bounds.
		pan(0, 0, initialZoom);
		
	}

	/**
	 * Stops the camera in the background. On false it hides the progress bar and shows an error
	 * dialog; on true it runs setupCrop again unless the screen is closing.
	 */
	private class StopCameraTask extends AsyncTask<Camera, Void, Boolean> {

		@Override
		protected void onCancelled() {
			super.onCancelled();
		
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (!result) {
				
				progressBar = (ProgressBar) findViewById(R.id.panZoomProgressImage);
				progressBar.setVisibility(View.INVISIBLE);

				try {
					_camera.setStreaming(false);
					final Dialog d = new Dialog(CameraPanZoomActiviy.this);
					d.setCanceledOnTouchOutside(true);
					d.setTitle(getString(R.string.error9));
					d.show();
				} catch (Exception e) {
					Log.e(TAG, e.getMessage());
				}

			} else if (!isFinishing()) {
				// A finished screen (back or exit) is not set up again as an observer.
				setupCrop();
				progressBar = (ProgressBar) findViewById(R.id.panZoomProgressImage);
				progressBar.setVisibility(View.INVISIBLE);
			}

			
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Camera... cam) {

			try {
				// Cleared before stop so a report caused by stop sets it again; this task does not
				// wait for it.
				_responseBack.set(false);
				_camera.stop();
			} catch (NullPointerException npe) {
				Log.e(TAG, "null pointer exception", npe);
				return false;
			} catch (Exception e) {
				Log.e(TAG, e.toString());
			    return false;
			}
			return true;

		}

	}
	
	
/**
 * Stops the camera, waits for a report, plays, then waits again with a 65-second limit; returns
 * false on a failed play or any exception.
 */
private class RestartCameraTask extends AsyncTask<Camera, Void, Boolean> {

	/**
	 * futureCall is the wait currently awaited; stopCall keeps the first wait so both can be
	 * cancelled.
	 */
	Future<Camera> futureCall, stopCall;
		@Override
		protected void onCancelled() {
			if (futureCall != null) futureCall.cancel(true);
			if (stopCall != null) stopCall.cancel(true);
			super.onCancelled();

		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (!result) {

				progressBar = (ProgressBar) findViewById(R.id.panZoomProgressImage);
				progressBar.setVisibility(View.INVISIBLE);

				try {
					_camera.setStreaming(false);
					final Dialog d = new Dialog(CameraPanZoomActiviy.this);
					d.setCanceledOnTouchOutside(true);
					d.setTitle(getString(R.string.error9));
					d.show();
				} catch (Exception e) {
					Log.e(TAG, e.getMessage());
				}

			} else if (!isFinishing()) {
				// A finished screen (back or exit) is not set up again as an observer.
				setupCrop();
				progressBar = (ProgressBar) findViewById(R.id.panZoomProgressImage);
				progressBar.setVisibility(View.INVISIBLE);
			}

			
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Camera... cam) {

			try {
				_responseBack.set(false);
				_camera.stop();
                
				
				// The first wait is queued on the single-thread pool and not awaited here; the
				// second wait queues behind it.
				stopCall = futureCall = _responsePool.submit(new Callable<Camera>() {
					public Camera call() throws Exception {
						// wait until the camera reports back
						while (!_responseBack.get()) {
							Thread.sleep(10);
						}
						return null;
					}
					
					
				});
				
				// Cleared again before play so the second wait needs a report that comes after
				// play.
				_responseBack.set(false);
				boolean succ = _camera.play();
				if (!succ) {
					return false;
				}
				
				// Second wait for the camera to report back after play(). get() bounds it at 65
				// seconds; a timeout throws, is caught below, both waits are cancelled and the task
				// returns false.
				futureCall = _responsePool.submit(new Callable<Camera>() {
					public Camera call() throws Exception {
						while (!_responseBack.get()) {
							Thread.sleep(10);
						}
						return null;
					}
					
					
				});
				futureCall.get(65, TimeUnit.SECONDS);

			} catch (NullPointerException npe) {
				Log.e(TAG, "null pointer exception", npe);
				return false;
			} catch (Exception e) {
				Log.e(TAG, e.toString());
				if (futureCall != null) futureCall.cancel(true);
				if (stopCall != null) stopCall.cancel(true);
			    return false;
			}
			return true;

		}

	}
	


	

	/**
	 * Sends the picked zoom and the crop offsets converted to server scale, then stops the camera;
	 * cropX 100 at scale 2.0 becomes 200.
	 */
	private class PanTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {
			_responseBack.set(false);
			_camera.setZoom(_zoomLevel);
			int scaledCropX = (int) (cropX * serverImageToPanImageScale);
			int scaledCropY = (int) (cropY * serverImageToPanImageScale);
			_camera.setPanX(scaledCropX);
			_camera.setPanY(scaledCropY);
			_camera.stop();
	    	

			return true;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressBar = (ProgressBar) findViewById(R.id.panZoomProgressImage);
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onPostExecute(Boolean result) {
		
			// progressBar was set in onPreExecute.
			progressBar.setVisibility(View.INVISIBLE);
			// On true, marks the camera as not streaming and closes; otherwise it shows an error
			// and closes with RESULT_CANCELED.
			if (result == true) {
				_camera.setStreaming(false);
				finish();
				
			} else {

				final Dialog d = new Dialog(currentView.getContext());
				d.setCanceledOnTouchOutside(true);
				d.setTitle(getString(R.string.error14));
				d.show();
		  		setResult(Activity.RESULT_CANCELED);
		  		finish();
			}

		}
	}
  		
	


}
