/*
 * Lets the user pick a zoom level (1x, 2x or 4x) and a pan position for a camera's auto-record
 * captures, then saves them to the camera. onResume reads the saved zoom and pan from the
 * currently selected camera and calls setupCrop. That runs loadCamera, which scales the thumbnail
 * to the screen, shows it faded as a backdrop and lays a cropped copy over it. The zoom buttons go
 * through changeZoomLevel, which sizes the crop to the scaled image divided by the level, and
 * dragging at 2x moves the crop through pan; these share the crop fields, _image and _zoomLevel.
 * The Set button starts PanTask, which writes the zoom and pan to the camera, sends them through
 * the camera controller and closes the screen.
 */
package com.welsanix.ui.preferences;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welsanix.R;
import com.welsanix.application.WelsanixApplication;
import com.welsanix.model.Camera;
import com.welsanix.model.camera.ImageResolution;
import com.welsanix.model.camera.MotionCamSettingType;
import com.welsanix.model.camera.ZoomLevel;
import com.welsanix.ui.BaseActivity;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Allows the user to configure the zoom level of their camera's lens for auto record captures. The
 * pre-zoom thumbnail is shown in a semi-transparent view with a cropped, colored thumbnail as
 * configured by the user.
 *
 */
public class CameraAutoRecordSettingsPanZoomActivity extends BaseActivity {
	private static final String TAG = "CameraAutoRecordSettingsPanZoomActivity";

	private Button _oneXZoom;
	private Button _twoXZoom;
	private Button _fourXZoom;
	private Button _setZoom;
	private View _currentView;
	private ProgressBar progressBar;
	private ImageView _cameraImageView;
	private ViewGroup _cameraPanZoomFrameLayout;
	private ImageView _cameraCropped;
	// Camera bar
	private TextView _cameraName;
	private ImageView _cameraRSSILevel;
	private ImageView _cameraBatteryLevel;

	/**
	 * Set from the auto-record resolution in setButtonVisibility; it gates crop changes in
	 * changeZoomLevel and decides in loadCamera whether dragging is blocked.
	 */
	private int _maxZoom = 1;
	/**
	 * Zoom level saved on the camera for auto record, read in onResume and applied by loadCamera.
	 */
	private int _initialZoom = 1;

	private Camera _camera;

	// Variables that should be attributes of the camera so they persist
	private int _cropX = 0;
	/**
	 * _cropX and _cropY are the crop's top-left corner and _cropWidth and _cropHeight its size,
	 * all in pixels of the scaled thumbnail _image.
	 */
	private int _cropY = 0;
	private int _cropWidth = 100;
	private int _cropHeight = 100;

	//Executing the Execution of the Commands in Background
	protected ThreadPoolExecutor _responsePool;
	protected AtomicBoolean _responseBack;

	/**
	 * Level last chosen with the zoom buttons; PanTask writes it to the camera, and the drag
	 * listener pans only while it is 2.
	 */
	public int _zoomLevel = 1;

	private View.OnClickListener _1xzoomClickEventClickListener;
	private View.OnClickListener _2xzoomClickEventClickListener;
	private View.OnClickListener _4xzoomClickEventClickListener;
	private View.OnClickListener _setZoomClickEventClickListener;
	private View.OnTouchListener _cameraCroppedTouchEventListener;

	/**
	 * Thumbnail scaled to the screen; every crop made in pan is cut from this bitmap.
	 */
	private Bitmap _image;
	/**
	 * Screen size in pixels, filled in by loadCamera and used to choose between fitting the
	 * thumbnail to the height or to the width.
	 */
	private int width;
	private int height;
	private PanTask panTask;

	/**
	 * True when the intent extra BackMenuOnly is the string "true"; the options menu then inflates
	 * the back-only menu.
	 */
	private boolean useBackMenuOnly = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera_pan_zoom_view);
		
		Bundle extras = getIntent().getExtras();
        if(extras!=null && "true".equals(extras.getString("BackMenuOnly"))){
        	useBackMenuOnly = true;
        }

		_responsePool = (ThreadPoolExecutor) Executors.newFixedThreadPool(1);
		_responseBack = new AtomicBoolean();
		_responseBack.set(true);
		findButtons();
		findViews();
		try {
			setListeners();
		} catch (Exception ex) {
			Log.e("CameraPanZoom", "Exception setting Listeners", ex);
		}

		_camera = WelsanixApplication.getInstance().getCurrentlySelectedCamera();

		// Nothing from the camera is shown here; onResume reads the camera again and loads the
		// view.
		if(_camera == null)
			return;
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getMenuInflater();
        if(useBackMenuOnly){
        	inflater.inflate(R.menu.back_menu, menu);
        }
        else{
        	inflater.inflate(R.menu.camera_pan_zoom_menu, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case R.id.menu_back:
            	finish();
                break;
            case R.id.menu_exit:
            	// The exit result is a custom result code telling the caller to exit as well.
            	setResult(RESULT_EXIT);
            	finish();

                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    // this is called when the screen is rotated
    @Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// the line below ensures that the view is redrawn.
		setContentView(R.layout.camera_pan_zoom_view);
		// setContentView above replaced every view, so the pool, flag, widget references and
		// listeners are set up again before loadCamera redraws using the camera from the last
		// onResume.
		_responsePool = (ThreadPoolExecutor) Executors.newFixedThreadPool(1);
		_responseBack = new AtomicBoolean();
		_responseBack.set(true);
		findButtons();
		findViews();
		try {
			setListeners();
		} catch (Exception ex) {
			Log.e("CameraPanZoom", "Exception setting Listeners", ex);
		}
		loadCamera();
		progressBar = (ProgressBar) findViewById(R.id.panZoomProgressImage);
		progressBar.setVisibility(View.INVISIBLE);
    }

    /** Android Lifecycle */
	@Override
    protected void onSaveInstanceState(Bundle outState) {
		// Nothing is saved here; onResume reads the zoom and pan back from the camera each time
		// the screen returns.
		super.onSaveInstanceState(outState);
	}

	@Override
    protected void onResume() {
		super.onResume();

		_camera = WelsanixApplication.getInstance().getCurrentlySelectedCamera();
		// Without a selected camera the layout stays empty and progressBar is not assigned here.
		if (_camera != null) {
			ZoomLevel autoRecordZoom = _camera.getAutoRecordZoomLevel();
			_initialZoom = autoRecordZoom.getValue();
			// The pan defaults to the top-left corner when the camera has no saved location.
			_cropX = 0;
			_cropY = 0;
			Point cropPos = _camera.getAutoRecordPanLocation();
			if(cropPos != null){
				_cropX = cropPos.x;
				_cropY = cropPos.y;
			}
			setupCrop();
			progressBar = (ProgressBar) findViewById(R.id.panZoomProgressImage);
			progressBar.setVisibility(View.INVISIBLE);
		}
	}

	private void setButtonVisibility(){
		if (_camera == null) {
			return;
		}
		// Each resolution sets _maxZoom and which zoom buttons show: QVGA allows up to 4, VGA 2
		// and UXGA 1.
		ImageResolution imageRes = _camera.getAutoRecordResolution();
		switch(imageRes) {
			case QVGA:
				_maxZoom = 4;

				_oneXZoom.setVisibility(View.VISIBLE);
				_twoXZoom.setVisibility(View.VISIBLE);
				_fourXZoom.setVisibility(View.GONE);

				break;
			case VGA:
				_maxZoom = 2;

				_oneXZoom.setVisibility(View.VISIBLE);
				_twoXZoom.setVisibility(View.VISIBLE);
				_fourXZoom.setVisibility(View.GONE);

				break;
			case UXGA:
				_maxZoom = 1;

				_oneXZoom.setVisibility(View.VISIBLE);
				_twoXZoom.setVisibility(View.GONE);
				_fourXZoom.setVisibility(View.GONE);

				break;
			default:
				// shouldn't happen
				Log.w(TAG, "unmapped image resolution");

				break;
		}
	}

	/**
	 * The button of the current level is disabled so it can't be chosen again; any other level
	 * leaves the buttons as they are.
	 */
	private void setButtonEnabledStatus(int zoomLevel) {
		switch(zoomLevel) {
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
		default:
			// shouldn't happen
			break;
		}
	}

	@Override
    protected void onPause() {
		super.onPause();
	}

	@Override
    protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}

    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The search key is consumed and does nothing.
		if (KeyEvent.KEYCODE_SEARCH == keyCode) {
			return true;
		}
		// Back returns RESULT_OK and finishes, then still passes the key to the superclass.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			setResult(RESULT_OK);
			finish();
		}

		return super.onKeyDown(keyCode, event);
	}

	private void changeZoomLevel(int newZoomLevel) {
		// The thumbnail is rescaled first so the crop sizes below come from the current _image.
		layoutPanView();
		_zoomLevel = newZoomLevel;
		if(newZoomLevel == 1) {
			_oneXZoom.setEnabled(false);
			_twoXZoom.setEnabled(true);
			_fourXZoom.setEnabled(true);

			// The crop only changes while there is an image and the camera zoom is at most
			// _maxZoom. At 2x a 320x240
			// thumbnail gives a 160x120 crop.
			if (_image != null && _camera.getZoom() <= _maxZoom) {
				_cropHeight = _image.getHeight();
				_cropWidth = _image.getWidth();
				_cropX = 0;
				_cropY = 0;
				pan(0, 0, 1);
			}
		} else if (newZoomLevel == 2) {
			_oneXZoom.setEnabled(true);
			_twoXZoom.setEnabled(false);
			_fourXZoom.setEnabled(true);

			if (_image != null && _camera.getZoom() <= _maxZoom) {
				// At 2x and 4x the crop origin is kept and pan(0, 0, ...) only clamps it into
				// range and redraws; at 4x a 320x240 image gives an 80x60 crop.
				_cropHeight = _image.getHeight() / 2;
				_cropWidth = _image.getWidth() / 2;
				pan(0, 0, 2);
			}
		} else if (newZoomLevel == 4) {
			_oneXZoom.setEnabled(true);
			_twoXZoom.setEnabled(true);
			_fourXZoom.setEnabled(false);

			if (_image != null && _camera.getZoom() <= _maxZoom) {
				_cropHeight = _image.getHeight() / 4;
				_cropWidth = _image.getWidth() / 4;
				pan(0, 0, 4);
			}
		}
	}

	private void layoutPanView() {
		Bitmap scaledImage = null;
		try {
			// The thumbnail is copied into a mutable ARGB_4444 bitmap before scaling; any failure,
			// such as a missing thumbnail, is caught and logged.
			Bitmap tempImage = _camera.getThumbnail();
			Bitmap fullSize = tempImage.copy(Bitmap.Config.ARGB_4444, true);

			// In landscape the image fits the screen height less 65 pixels; in portrait it fits
			// the full width.
			if(width > height){
				scaledImage = scaleBitmapToFitHeight(fullSize, height - 65);
			} else {
				scaledImage = scaleBitmapToFitWidth(fullSize, width);
			}

			_cameraImageView.setImageBitmap(scaledImage);
		} catch(Exception e) {
			Log.e(TAG, e.getMessage());
		}
		// If scaling fails, the previous _image is kept.
		if (scaledImage != null) _image = scaledImage;
	}

	private void loadCamera() {
		// We need to work out if we should show the zoomed in image and what that should look like
		// - if the max zoom is 1 @ uxga then there is no zoom
		// - if capture was taken in VGA then the zoom is up to 2x and if current zoom is 2x then show crop
		// - if capture was taken in QVGA then the zoom is up to 4x and if current zoom is 4x zoom show crop

		width = WelsanixApplication.windowWidth;
		// The stored window size is used if known; if either side is 0 the default display's
		// metrics are read instead.
		height = WelsanixApplication.windowHeight;

		if(width == 0 || height == 0){
			WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE); 
			Display display = wm.getDefaultDisplay();

   		    DisplayMetrics metrics = new DisplayMetrics();
   		    display.getMetrics(metrics);
   		    width = metrics.widthPixels;
   		    height = metrics.heightPixels;
		}
		Bitmap scaledImage = null;
		try {
				Bitmap tempImage = _camera.getThumbnail();
				Bitmap fullSize = tempImage.copy(Bitmap.Config.ARGB_4444, true);
				// An alpha of 50 out of 255 makes the full thumbnail a faint backdrop under the
				// crop.
				_cameraImageView.setAlpha(50);
				if(width > height){
					scaledImage = scaleBitmapToFitHeight(fullSize, height - 65);
				} else {
					scaledImage = scaleBitmapToFitWidth(fullSize, width);
				}

			// The crop starts as the whole scaled image.
			_cropHeight = scaledImage.getHeight();
			_cropWidth = scaledImage.getWidth();

			_cameraImageView.setImageBitmap(scaledImage);

			// position frame:
			ViewGroup.LayoutParams layoutParams = _cameraPanZoomFrameLayout.getLayoutParams();
			// The frame takes the image's size so the backdrop and the cropped overlay line up
			// pixel for pixel.
			layoutParams.width = scaledImage.getWidth();
			layoutParams.height = scaledImage.getHeight();
			_cameraPanZoomFrameLayout.setLayoutParams(layoutParams);
		} catch(Exception e) {
			Log.e(TAG, e.getMessage());
		}
		// Unlike layoutPanView, _image is set here even when scaling failed; pan then returns
		// without drawing.
		_image = scaledImage;
		_cameraCropped.setImageBitmap(_image);

		setViewStatus(_initialZoom);

		// When the saved zoom is above the maximum, dragging is blocked by a listener that uses
		// up every touch; at the maximum itself (2x on VGA) the crop can still be dragged.
		if (_initialZoom > _maxZoom) {
			_cameraCropped.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});
		}

		// changeZoomLevel rescales the thumbnail again and sizes the crop for the saved level.
		changeZoomLevel(_initialZoom);
	}

	private void setViewStatus(int zoom) {
		// _maxZoom and the button visibility are set before anything reads them; the battery and
		// signal icons are hidden on this screen.
		setButtonVisibility();

		_cameraName.setText(_camera.getName());
		_cameraBatteryLevel.setVisibility(View.GONE);
		_cameraRSSILevel.setVisibility(View.GONE);

		setButtonEnabledStatus(zoom);
	}

	private Bitmap scaleBitmapToFitWidth(Bitmap source, int newWidth) {
		int width = source.getWidth();
		int height = source.getHeight();

		// The height keeps the aspect ratio and is truncated: 320x240 fitted to 720 wide scales by
		// 2.25 to 720x540.
		float scaleWidth = ((float) newWidth) / width;
		int newHeight = (int) (height * scaleWidth);

		return Bitmap.createScaledBitmap(source, newWidth, newHeight, false);
	}

	private Bitmap scaleBitmapToFitHeight(Bitmap source, int newHeight) {
		int width = source.getWidth();
		int height = source.getHeight();

		// The width is truncated: 320x240 fitted to 1015 high scales by about 4.229 to 1353x1015.
		float scaleHeight = ((float) newHeight) / height;
		int newWidth = (int) (width * scaleHeight);

		return Bitmap.createScaledBitmap(source, newWidth, newHeight, false);
	}

	/**
	 * Find all the widgets within the layout
	 */
	private void findButtons() {
		// Must run before setListeners, which attaches listeners to these buttons; _cameraName is
		// found here and again in findViews.
		_oneXZoom = (Button)findViewById(R.id.OneXZoom);
		_twoXZoom = (Button)findViewById(R.id.TwoXZoom);
		_fourXZoom = (Button)findViewById(R.id.FourXZoom);
		_setZoom = (Button)findViewById(R.id.SetZoomButton);
		_cameraName = (TextView)findViewById(R.id.CameraName);
		_cameraRSSILevel = (ImageView)findViewById(R.id.panzoom_rssi_level);
	}

	private void findViews() {
		_cameraImageView = (ImageView)findViewById(R.id.CameraPanZoomImageView);
		_cameraPanZoomFrameLayout = (ViewGroup)findViewById(R.id.CameraPanZoomFrameLayout);
		_cameraCropped = (ImageView)findViewById(R.id.CameraPanZoom_cropped_image);
		_cameraName = (TextView)findViewById(R.id.CameraName);
		_cameraBatteryLevel = (ImageView)findViewById(R.id.panzoom_battery_level);
	}

	private void setListeners() {
		_1xzoomClickEventClickListener = new View.OnClickListener() {
			private Long lastTouchTime = 0L;

			public void onClick(View v) {
				long currTime = System.currentTimeMillis();
				// A click within 250 ms of the previous one is ignored, and the time is stored
				// even for ignored clicks, so after an accepted tap at 0 ms, taps at 200 and 400
				// ms are both dropped. The other three click listeners work the same way.
				if (currTime - lastTouchTime > 250) {
					changeZoomLevel(1);
				}
				lastTouchTime = currTime;
			}
		};

		_oneXZoom.setOnClickListener(_1xzoomClickEventClickListener);

		_2xzoomClickEventClickListener = new View.OnClickListener() {
			private Long lastTouchTime = 0L;

			public void onClick(View v) {
				long currTime = System.currentTimeMillis();
				if (currTime - lastTouchTime > 250) {
					changeZoomLevel(2);
				}
				lastTouchTime = currTime;
			}
		};

		_twoXZoom.setOnClickListener(_2xzoomClickEventClickListener);

		_4xzoomClickEventClickListener = new View.OnClickListener() {
			private Long lastTouchTime = 0L;

			public void onClick(View v) {
				long currTime = System.currentTimeMillis();
				if (currTime - lastTouchTime > 250) {
					changeZoomLevel(4);
				}
				lastTouchTime = currTime;
			}
		};

		_fourXZoom.setOnClickListener(_4xzoomClickEventClickListener);

		_setZoomClickEventClickListener = new View.OnClickListener() {
			private Long lastTouchTime = 0L;

			public void onClick(View v) {
				long currTime = System.currentTimeMillis();
				if (currTime - lastTouchTime > 250) {
					// The clicked view is kept so PanTask can build its error dialog from that
					// view's context.
					_currentView = v;
					panTask = new PanTask();
					panTask.execute();
				}
				lastTouchTime = currTime;
			}
		};

		_setZoom.setOnClickListener(_setZoomClickEventClickListener);

		// Dragging the cropped image pans it while zoomed to 2x.
		_cameraCroppedTouchEventListener = new View.OnTouchListener() {
			float startX = 0;
			float startY = 0;

			public boolean onTouch(View v, MotionEvent event) {
				// At other levels touches are still consumed but nothing moves.
				if(_zoomLevel == 2) {
					int action = event.getAction();
					if (action == MotionEvent.ACTION_DOWN) {
						startX = event.getX();
						startY = event.getY();
					} else if (action == MotionEvent.ACTION_MOVE) {
						// Each move pans by the distance since the previous event, then resets the
						// start point so the same movement isn't counted twice.
						int moveX = (int)(event.getX() - startX);
						int moveY = (int)(event.getY() - startY);
						pan(moveX, moveY);
						startX = event.getX();
						startY = event.getY();
					} else if (action == MotionEvent.ACTION_UP) {
						startX = 0;
						startY = 0;
					}
				}
				// Returning true for ACTION_DOWN is what lets this view receive the move events
				// that follow.
				return true;
			}
		};

		_cameraCropped.setOnTouchListener(_cameraCroppedTouchEventListener);
	}

	private void pan(int xIncr, int yIncr, int scale){
		// Without an image (no thumbnail yet) there is nothing to crop.
		if (_image == null) return;
		// The origin is clamped between 0 and the crop size, which keeps origin plus size inside
		// the image: with a 320-wide image at 2x the crop is 160 wide and x stops at 160, reaching
		// the right edge exactly.
		_cropX = Math.max(0, Math.min(_cropWidth, _cropX + xIncr));
		_cropY = Math.max(0, Math.min(_cropHeight, _cropY + yIncr));
		Bitmap cropped = Bitmap.createBitmap(_image, _cropX, _cropY, _cropWidth, _cropHeight);
		_cameraCropped.setImageBitmap(cropped);
		// Padding shifts the crop by its origin so it sits over the same spot of the faded
		// backdrop.
		_cameraCropped.setPadding(_cropX, _cropY, 0, 0);
	}

	private void pan(int xIncr, int yIncr){
		pan(xIncr, yIncr, 2);
	}

	public void setupCrop() {
		setButtonEnabledStatus(_initialZoom);
		// loadCamera relies on _initialZoom and the crop origin already read from the camera by
		// onResume.
		loadCamera();
	}

	private class PanTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {
			_responseBack.set(false);

			// The current zoom and pan and the auto-record copies are set on the camera model
			// before the controller sends the motion sensor settings and an arm/disarm message
			// built from the sensor's current state.
			_camera.setZoom(_zoomLevel);
			_camera.setPanX(_cropX);
			_camera.setPanY(_cropY);

			_camera.setAutoRecordZoomLevel(ZoomLevel.getLevel(_zoomLevel).getName());
			_camera.setAutoRecordPanLocation(_cropX, _cropY);
			WelsanixApplication.getInstance().getCameraController().updateMotionSensor(_camera, MotionCamSettingType.AUTO_RECORD_SETTINGS);

			byte []latestMessage = WelsanixApplication.getInstance().getCameraController().buildArmDisarmSensorMessage(_camera, _camera.isMotionSensorOn());
			WelsanixApplication.getInstance().getCameraController().sendArmDisarm(latestMessage, _camera);

			return true;
		}

		protected void onPreExecute() {
			super.onPreExecute();
			// Show the ProgressBar
			progressBar = (ProgressBar) findViewById(R.id.panZoomProgressImage);
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onPostExecute(Boolean response) {
			// Hide the ProgressBar
			progressBar.setVisibility(View.INVISIBLE);
			
			// A true result closes the screen; false shows an error dialog on the clicked view's
			// context, sets RESULT_CANCELED and closes it as well.
			if(response) {
				finish();
			} else {
				Dialog zoomErrorDialog = new Dialog(_currentView.getContext());
				zoomErrorDialog.setCanceledOnTouchOutside(true);
				zoomErrorDialog.setTitle(getString(R.string.error14));
				zoomErrorDialog.show();
				setResult(RESULT_CANCELED);
				finish();
			}
		}
	}
}
