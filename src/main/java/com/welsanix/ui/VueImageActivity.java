/*
 * Shows one media item's image inside the media-item group and routes share, delete, next and
 * previous to the group activity. onCreate takes the group from VueMediaItemActivityGroup.group,
 * binds buttons and views, and attaches listeners. It then posts the drawing of the group's dots
 * so that it runs after onCreate returns. findViews decodes the current item's bytes, sizes them
 * to the display with ResizeBitmapForScreen, and draws them through scaleBitmap. Touches on the
 * image go to the group's gesture detector.
 */
package com.welsanix.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welsanix.R;
import com.welsanix.application.WelsanixApplication;
import com.welsanix.ui.preferences.VueMediaItemPreferenceActivity;

public class VueImageActivity extends VueMediaItemActivity {
	private ImageView _motionCameraImageView;
	private ImageButton _deleteButton;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.motion_camera_image);
		// This assigns even when group is null, unlike the base class. It must come before
		// findViews, which reads the current item through parent.
		parent = VueMediaItemActivityGroup.group;

		findButtons();
		findViews();

		try {
			setListeners();
		} catch (Exception ex) {
			Log.e("CameraSelect", "Exception setting Listeners", ex);
		}

		View v = findViewById(android.R.id.content);
		if (v != null) {
			// Posting delays the dot drawing until after onCreate returns, once the content view
			// is attached.
			v.post(new Runnable() {
				@Override
				public void run() {
					View vMain = findViewById(android.R.id.content);
					RelativeLayout rl = (RelativeLayout) findViewById(R.id.motion_camera_image_view_layout);
					parent.DrawVueMediaDots(vMain, rl);
				}
			});
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.clear();
		MenuInflater inflater = getMenuInflater();
		// depending on if motion camera, different options will show up
		if (parent.getCamera().isMotionCamera()) {
			inflater.inflate(R.menu.motion_camera_image_menu, menu);
		} else {
			inflater.inflate(R.menu.motion_camera_image_nosettings_menu, menu);
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean retValue = true;
		switch (item.getItemId()) {
		case R.id.menu_exit: {
			// The exit result goes to the group, not this child, so the whole group closes.
			parent.setResult(RESULT_EXIT);
			parent.finish();
		}
			break;
		case R.id.menu_settings: {
			Intent i = new Intent(this, VueMediaItemPreferenceActivity.class);
			// The base class's onActivityResult acts only on RESULT_SHARE_EMAILS, so a settings
			// result is otherwise ignored here.
			startActivityForResult(i, RESULT_DEFAULT);
		}
			break;
		case R.id.menu_share: {
			onShareButtonClick();
		}
			break;
		case R.id.menu_delete: {
			onDeleteButtonClick();
		}
			break;
		case R.id.menu_next: {
			showNextVueMediaItem();
		}
			break;
		case R.id.menu_previous: {
			showPreviousVueMediaItem();
		}
			break;

		default:
			retValue = super.onOptionsItemSelected(item);
			break;
		}
		return retValue;
	}

	public void onDeleteButtonClick() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Not cancelable, so back cannot dismiss the dialog; only yes or no closes it, and only
		// yes deletes.
		builder.setMessage(getString(R.string.confirmDelImg))
				.setCancelable(false)
				.setPositiveButton(getString(R.string.yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

								parent.deleteImage();
							}
						}).setNegativeButton(getString(R.string.no),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
		AlertDialog alert = builder.create();
		alert.show();
	}

	protected void setListeners() {
		_shareButton.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onShareButtonClick();
			}
		});

		_deleteButton
				.setOnClickListener(new android.view.View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onDeleteButtonClick();
						// The event is tracked when the dialog opens, whatever the answer turns
						// out to be.
						WelsanixApplication.getInstance().trackGenericEvent(R.string.kEventDeletedMedia);
					}
				});

		_motionCameraImageView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The detector is fetched from the group on every touch. Without one, the touch is
				// not consumed.
				myGestureDetector = VueMediaItemActivityGroup.group
						.getMyGestureDetector();
				return myGestureDetector != null
						&& myGestureDetector.onTouchEvent(event);
			}
		});
	}

	protected void findButtons() {
		_shareButton = (ImageButton) findViewById(R.id.VideoShareButton);
		_deleteButton = (ImageButton) findViewById(R.id.VideoDeleteButton);
	}

	protected void findViews() {
		_motionCameraImageView = (ImageView) findViewById(R.id.MotionCameraImageView);
		byte[] data = parent.getCurrentVueMediaItem().image.imageBytes;
		if (data != null) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Turning off density scaling and dithering and using ARGB_8888 keeps the decoded
			// pixels as stored, at full colour.
			options.inScaled = false;
			options.inDither = false;
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			Bitmap image = BitmapFactory.decodeByteArray(data, 0, data.length,
					options);
			// Bytes that do not decode leave the view empty.
			if (image != null)
				image = ResizeBitmapForScreen(image);
			_motionCameraImageView.setImageBitmap(image);
		}

		TextView cameraName = (TextView) findViewById(R.id.CameraName);
		String name = parent.getCurrentVueMediaItem().getMediaItemName();
		cameraName.setText(name);
	}

	Bitmap ResizeBitmapForScreen(Bitmap image) {

		int width;
		int height;
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		DisplayMetrics m = new DisplayMetrics();
		d.getMetrics(m);
		width = m.widthPixels;
		height = m.heightPixels;

		// In portrait, the screen width is kept and the height follows the image ratio. For
		// example, a 1080x1920 screen and a 640x480 image give 1080x810. Otherwise the height is
		// four fifths of the screen height: a 1920x1080 screen gives 864x1152. Integer division
		// truncates both results.
		if (width < height) {
			// portrate
			width = m.widthPixels;
			height = (width * image.getHeight()) / image.getWidth();
		} else {
			// landscape
			height = (m.heightPixels * 4) / 5;
			width = (height * image.getWidth()) / image.getHeight();
		}

		Bitmap resizedBitmap = scaleBitmap(image, width, height);

		return resizedBitmap;
	}
	
	/**
	 * The matrix scales about the origin by the target-to-source ratio in each axis, so the drawn
	 * image exactly fills the new bitmap. Bitmap filtering smooths the result.
	 */
	public static Bitmap scaleBitmap(Bitmap bitmap, int newWidth, int newHeight) {
	    Bitmap scaledBitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);

	    float ratioX = newWidth / (float) bitmap.getWidth();
	    float ratioY = newHeight / (float) bitmap.getHeight();

	    Matrix scaleMatrix = new Matrix();
	    scaleMatrix.setScale(ratioX, ratioY, 0, 0);

	    Canvas canvas = new Canvas(scaledBitmap);
	    canvas.setMatrix(scaleMatrix);
	    canvas.drawBitmap(bitmap, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG));
	    return scaledBitmap;
	}
}
