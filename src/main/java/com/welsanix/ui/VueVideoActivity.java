/*
 * Plays one recorded camera video inside a parent activity group. On creation it shows the item's
 * first image as a scaled still. Playback waits until the play button or menu fetches the stream
 * path on a background task and a MediaPlayer is prepared asynchronously. It starts only once both
 * the prepared callback and a nonzero video size have arrived. A self-posting runnable then moves
 * the seek bar and position label, and a delayed task hides the controls unless a button was
 * pressed. The parent group supplies the current item, camera, dots and gesture detector.
 */
package com.welsanix.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.welsanix.R;
import com.welsanix.application.WelsanixApplication;
import com.welsanix.service.ServiceException;
import com.welsanix.ui.preferences.VueMediaItemPreferenceActivity;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * View that shows the video activity
 */
public class VueVideoActivity extends VueMediaItemActivity implements
		MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener,
		SurfaceHolder.Callback, SeekBar.OnSeekBarChangeListener {

	private static final String TAG = "VueVideoActivity";

	private ImageButton _playButton;
	private ImageButton _deleteButton;

	private VideoView videoView;
	private SurfaceHolder holder;
	private MediaPlayer mMediaPlayer;
	/**
	 * Together with the next flag this gates playback: onPrepared and onVideoSizeChanged each set
	 * one, and each starts the video only when both are true; doCleanUp clears both.
	 */
	private boolean mIsVideoSizeKnown = false;
	private boolean mIsVideoReadyToBePlayed = false;

	private View _videoButtons;
	private View _videoTitleBar;

	private String path;
	private int videoDuration;
	private SeekBar seekBar;
	private TextView _videoCurrentPositionTextView;
	private TextView _videoLengthTextView;
	private TextView videoNameView;

	/**
	 * Set by every button click and by the delete menu item; FadeButtonsTask clears it when it
	 * starts and hides the controls after its delay only if it is still false.
	 */
	private boolean buttonPressed = false;

	/**
	 * Pads to at least two digits, e.g. 5 gives "05", while 125 stays "125", so hours above 99 are
	 * not cut.
	 */
	private NumberFormat videoTimeFormatter = new DecimalFormat("00");

	/**
	 * Keeps the posted runnable in onCreate from drawing the parent's dots more than once.
	 */
	private boolean m_bCreatedDotsAlready = false;

	
	/**
	 * Store the previous values for the width and height
	 */
	int m_iPrevWidth;  // image width
	/**
	 * Both hold the decoded first image's size and stay zero until it decodes; setVideoDimensions
	 * does nothing while either is zero.
	 */
	int m_iPrevHeight; // image height
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera_playback_view);
		findButtons();
		findViews();
		setListeners();
		if (seekBar != null) {
			seekBar.setVisibility(View.INVISIBLE);
		}
		
		
		View v = findViewById(android.R.id.content);
		if (v != null) 
		{
			// Posting defers the check to the view's message queue, after onCreate has returned
			// and the layout is attached, so the dots are drawn into a real layout.
			v.post(new Runnable()
			{
				@Override
				public void run() {
				if (!isVideoPlaying() && !m_bCreatedDotsAlready)
				{
					m_bCreatedDotsAlready = true;
					View v = findViewById(android.R.id.content);
					RelativeLayout rl = (RelativeLayout) findViewById(R.id.camera_playback_view_layout);
					parent.DrawVueMediaDots(v, rl);
				}
				}
			});
		}
	}

	@Override
	 public void onConfigurationChanged(Configuration newConfig) {
	     super.onConfigurationChanged(newConfig);
	     if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) 
	     {
	     } 
	     else 
	     if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
	     {
	     }
	     // The frame is resized from the display metrics rather than from newConfig, so both
	     // orientation branches above are left empty.
	     setVideoDimensions(newConfig);
	 }
	
	private void hideButtons()
	{
		_videoButtons.setVisibility(View.INVISIBLE);
		_videoTitleBar.setVisibility(View.INVISIBLE);
	}

	private void showButtons()
	{
		_videoButtons.setVisibility(View.VISIBLE);
		_videoTitleBar.setVisibility(View.VISIBLE);
	}

	public String getPlaybackPath() throws ServiceException {
		String s = "";
		try
		{
			// Any exception here, such as a missing current item, leaves the empty string, which
			// setupVideo treats as a playback error.
			long videoId = this.parent.getCurrentVueMediaItem().id;
			s = WelsanixApplication
				.getInstance()
				.getCameraController()
				.getVideoPlayBackPath(videoId);
		} 
		catch (Exception e) 
		{
			
		}
		return s;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Remove any existing menus
		menu.clear();

		// Get the new menu inflater
		MenuInflater inflater = getMenuInflater();

		// Inflate the menu resource
		if (parent.getCamera().isMotionCamera())
		{
			inflater.inflate(R.menu.motion_camera_video_playback_menu, menu);
		} else
		{
			inflater.inflate(R.menu.motion_camera_video_playback_nosettings_menu, menu);
		}
		return true;
	}

	@Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // The play entry's title follows the player state each time the menu opens, so it reads
        // pause while the video runs.
        MenuItem item = menu.findItem(R.id.menu_play);

        if (isVideoPlaying()) 
        {
            item.setTitle(getString(R.string.menu_pause));
        } 
        else 
        {
            item.setTitle(getString(R.string.menu_play));
        }
        return true;
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean b = true;

		switch (item.getItemId())
		{
			case R.id.menu_delete:
				// Marking the press keeps a running fade task from hiding the controls under the
				// delete dialog.
				buttonPressed = true;
				this.onDeleteButtonClick();
				break;
			case R.id.menu_play:
				this.onPlayButtonClick();
				break;

			case R.id.menu_share:
				this.onShareButtonClick();
				break;

			case R.id.menu_exit:
                // The result code tells the parent how this screen was left: exit or, for back,
                // the media item result.
                parent.setResult(RESULT_EXIT);
                parent.finish();
				break;
				
			case R.id.menu_back:
                parent.setResult(RESULT_MEDIA_ITEM);
                parent.finish();
				break;
				
			
			case R.id.menu_settings:
				Intent i = new Intent(this, VueMediaItemPreferenceActivity.class);
				// The preference screen's result reaches onActivityResult, which only passes it to
				// the superclass.
				startActivityForResult(i, RESULT_DEFAULT);
				break;
				
			case R.id.menu_next:
				showNextVueMediaItem();
				break;
				
			case R.id.menu_previous:
				showPreviousVueMediaItem();
				break;
				
			default:
				b = super.onOptionsItemSelected(item);
				break;
		}
		return b;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

	protected void findButtons() 
	{
		_playButton = (ImageButton) findViewById(R.id.VideoPlaybackButton);
		_shareButton = (ImageButton) findViewById(R.id.VideoShareButton);
		_deleteButton = (ImageButton) findViewById(R.id.VideoDeleteButton);
	}

	protected void findViews() 
	{
		
		_videoCurrentPositionTextView = (TextView) findViewById(R.id.VideoCurrentPosition);
		_videoLengthTextView = (TextView) findViewById(R.id.VideoLength);
		_videoButtons = findViewById(R.id.VideoButtons);
		_videoTitleBar = findViewById(R.id.VideoTitleBar);

		videoNameView = (TextView)findViewById(R.id.VideoName);
		// The parent's current media item must already be set, because the title and the first
		// image both come from it.
		videoNameView.setText(parent.getCurrentVueMediaItem().getMediaItemName());

		videoView = (VideoView) findViewById(R.id.videoPlaybackView);
		holder = videoView.getHolder();
		holder.addCallback(this);
		// The push-buffer type lets the MediaPlayer render into this surface; newer platforms set
		// it automatically and ignore the call.
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		Configuration config = getResources().getConfiguration();
		
		// If the bytes are null or fail to decode, the stored size stays zero and the frame keeps
		// its layout size.
		byte[] data = parent.getCurrentVueMediaItem().video.firstImage.imageBytes;
		if (data != null)
		{
			Bitmap image = BitmapFactory.decodeByteArray(data, 0, data.length);
			if (image != null) {
			m_iPrevWidth = image.getWidth();
			m_iPrevHeight = image.getHeight();
			BitmapDrawable bitmapDrawable = new BitmapDrawable(image);
			// This still stays behind the surface until startVideoPlayback clears the background.
			videoView.setBackgroundDrawable(bitmapDrawable);
			}
		}
		// This must follow the decode above, since the frame size is derived from the stored image
		// size.
		setVideoDimensions(config);
	
		seekBar = (SeekBar) findViewById(R.id.VideoPlaybackProgressBar);

	}

	protected void setListeners()
	{
		_playButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				buttonPressed = true;
				onPlayButtonClick();
			}
		});

		_shareButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				buttonPressed = true;
				onShareButtonClick();
			}
		});

		_deleteButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
                buttonPressed = true;
                onDeleteButtonClick();
                WelsanixApplication.getInstance().trackGenericEvent(R.string.kEventDeletedMedia);
			}
		});

		try 
		{
			// A touch on the content goes first to the group's gesture detector; a consumed
			// gesture returns true and leaves the controls alone, anything else shows them and
			// returns false.
			View vParent = this.getWindow().getDecorView().findViewById(android.R.id.content);
			if (vParent != null) 
			{
				vParent.setOnTouchListener(new View.OnTouchListener() 
				{
					@Override
					public boolean onTouch(View v, MotionEvent event) 
					{
						myGestureDetector = VueMediaItemActivityGroup.group.getMyGestureDetector();
						if (myGestureDetector != null)
						{
							if (myGestureDetector.onTouchEvent(event)) 
							{
								return true;
							}
						}

						showButtons();
						return false;
					}
				});
			} 

		} 
		catch (Exception ex) { Log.d(TAG, "Error getting parent Window");}

	}

	public void onDeleteButtonClick()
	{
		// Playback is paused so the video does not keep running behind the confirmation dialog.
		if (this.isVideoPlaying()) {
			this.pauseVideoPlayback();
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(
				this.getString(R.string.confirmDelVid))
				.setCancelable(
						false)
				.setPositiveButton(
						this.getString(R.string.yes),
						new DialogInterface.OnClickListener() {
							public void onClick(
										DialogInterface dialog,
										int id) 
							{
								DeleteVideoTask vTask = new DeleteVideoTask();
								// Deletion runs off the UI thread through the parent; the task
								// only logs the outcome and its post-execute step does nothing to
								// this screen.
								vTask.execute();
							}
						}).setNegativeButton(
						this.getString(R.string.no),
						new DialogInterface.OnClickListener() 
						{
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
		AlertDialog alert = builder.create();
		alert.show();
		
	}

	public void onPlayButtonClick() 
	{
		// Three cases: once prepared, the button toggles play and pause; before any path exists it
		// fetches one; a path fetched but not yet prepared does nothing, so repeated taps start no
		// second fetch.
		if (mIsVideoReadyToBePlayed)
		{
			if (this.isVideoPlaying()) 
			{
				this.pauseVideoPlayback();
                WelsanixApplication.getInstance().trackGenericEvent(R.string.kEventPausedMediaClip);
			} 
			else 
			{
				this.startVideoPlayback();
                WelsanixApplication.getInstance().trackGenericEvent(R.string.kEventPlayedMediaClip);
			}
		}
		else if (this.path == null)
		{
			showSpinner();
			GetVideoPath gvp = new GetVideoPath();
			gvp.execute();
		}
	}

	public boolean isVideoPlaying() 
	{

		if (mMediaPlayer != null &&
			mMediaPlayer.isPlaying())
		{
			return true;
		} else 
		{
			return false;
		}
	}

	private void setupVideo() 
	{

		// A new player is built on each call; this runs only from GetVideoPath after the path is
		// fetched.
		mMediaPlayer = new MediaPlayer();
		try 
		{

			// A null path raises NullPointerException here, which the catch below turns into the
			// same error message and finish.
			if (path.equals("")) 
			{
				displayErrorPlayingVideoMessageAndFinish();
			} 
			else 
			{
				// The suffix is added when "mp4" is absent or sits only at index 0, e.g.
				// "/clips/7" becomes "/clips/7.mp4" while "/clips/7.mp4" is left unchanged.
				if (path.toLowerCase().indexOf("mp4") < 1) 
				{
					path += ".mp4";
				}
				mMediaPlayer.setDataSource(path);
				mMediaPlayer.setDisplay(holder);
				mMediaPlayer.setScreenOnWhilePlaying(true);
				mMediaPlayer
						.setOnBufferingUpdateListener(new MyOnBufferingUpdateListener());
				mMediaPlayer.setOnCompletionListener(this);
				mMediaPlayer.setOnPreparedListener(this);
				mMediaPlayer.setOnVideoSizeChangedListener(this);
				seekBar.setOnSeekBarChangeListener(this);

				// Dots are hidden before preparing so they do not cover the video once it starts.
				parent.HideDots();
				// This returns at once; onPrepared and onVideoSizeChanged follow later on the
				// player's callbacks.
				mMediaPlayer.prepareAsync();
			}
		} 
		catch (NullPointerException e) 
		{
			Log.d(TAG, "setupVideo NullPointerException", e);
			displayErrorPlayingVideoMessageAndFinish();
		} catch (IllegalArgumentException e) {
			Log.d(TAG, "setupVideo IllegalArgumentException", e);
			displayErrorPlayingVideoMessageAndFinish();
		} catch (IllegalStateException e) {
			Log.d(TAG, "setupVideo IllegalStateException", e);
			displayErrorPlayingVideoMessageAndFinish();
		} catch (IOException e) {
			Log.d(TAG, "setupVideo IOException", e);
			displayErrorPlayingVideoMessageAndFinish();
		}catch (Exception e) {
			Log.d(TAG, "setupVideo Generic Exception", e);
			this.hideSpinner();
			finish();
		}
	}
	
	public void textToast(String textToDisplay) {
	    Toast toast = Toast.makeText(getApplicationContext(), textToDisplay, Toast.LENGTH_SHORT);
	    toast.setGravity(Gravity.CENTER, 0, 0);
	    toast.show();
	}
	
	private void displayErrorPlayingVideoMessageAndFinish()
	{
		hideSpinner();
		textToast(getString(R.string.error9));
		finish();
	}
	
	@Override
	public void onCompletion(MediaPlayer mp) 
	{
		_playButton.setImageResource(R.drawable.play);
		// Rewinding means the next play starts from the beginning, and the controls reappear for
		// that tap.
		mp.seekTo(0);
		showButtons();
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		// The size callback may come before or after this one, so playback starts here only if the
		// size is already known.
		mIsVideoReadyToBePlayed = true;
		if (mIsVideoReadyToBePlayed && mIsVideoSizeKnown) 
		{
			startVideoPlayback();
		}

		videoDuration = mMediaPlayer.getDuration();
		// The duration is in milliseconds, so seek bar progress is a millisecond position the
		// player can seek to directly.
		seekBar.setMax(videoDuration);
		_videoLengthTextView.setText(formatVideoTime(videoDuration));
		updateCurrentPositionText(0);
		_playButton.setEnabled(true);
		_playButton.setClickable(true);
		hideSpinner();
	}

	class MyOnBufferingUpdateListener implements
			MediaPlayer.OnBufferingUpdateListener 
	{

		@Override
		public void onBufferingUpdate(MediaPlayer mp, int percent) 
		{
			// Buffering updates also refresh the position label, so it moves while data arrives
			// even if onEveryFrame has stopped.
			if (videoView != null && mMediaPlayer != null) 
			{
				int currentPosition = mMediaPlayer.getCurrentPosition();
				seekBar.setProgress(currentPosition);
				updateCurrentPositionText(currentPosition);
			}
		}
	}

	private void updateCurrentPositionText(int value) 
	{
		_videoCurrentPositionTextView.setText(formatVideoTime(value));
	}

	/**
	 * Splits milliseconds into hours, minutes and seconds, e.g. 3725000 ms is 3725 s, giving 5 s
	 * and 62 min, then 1 h and 2 min, so "01:02:05".
	 */
	private String formatVideoTime(int milliseconds) 
	{
		int seconds = milliseconds / 1000;
		int videoDurationSeconds = seconds % 60;
		int videoDurationMinutes = seconds / 60;
		int videoDurationHours = videoDurationMinutes / 60;
		videoDurationMinutes = videoDurationMinutes % 60;
		String videoDurationHourString = videoTimeFormatter
				.format(videoDurationHours);
		String videoDurationMinuteString = videoTimeFormatter
				.format(videoDurationMinutes);
		String videoDurationSecondString = videoTimeFormatter
				.format(videoDurationSeconds);
		return videoDurationHourString + ":" + videoDurationMinuteString + ":"
				+ videoDurationSecondString;
	}

	/**
	 * Posted on the seek bar's handler, so it runs on the UI thread and may touch the views
	 * directly.
	 */
	private Runnable onEveryFrame = new Runnable() 
	{
		public void run() 
		{
			if (mMediaPlayer != null) 
			{
				int currentPosition = mMediaPlayer.getCurrentPosition();
				seekBar.setProgress(currentPosition);
				updateCurrentPositionText(currentPosition);
			}

			if (isVideoPlaying())
			{
				// This reschedules itself every 33 ms only while the video plays. Once playback
				// pauses or ends, the updates stop; startVideoPlayback posts it again.
				seekBar.postDelayed(onEveryFrame, 33);
			}
		}
	};

	private class GetVideoPath extends AsyncTask<Void, Void, Boolean> 
	{

		@Override
		protected Boolean doInBackground(Void... params) 
		{
			try 
			{
				// The path is written on the background thread and read by setupVideo in
				// onPostExecute on the UI thread; the Boolean result is always null and unused.
				path = VueVideoActivity.this.getPlaybackPath();
			} catch (ServiceException e) { }
			return null;
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			super.onPostExecute(result);
			setupVideo();
		}
	}

	private class FadeButtonsTask extends AsyncTask<Void, Void, Boolean> 
	{

		@Override
		protected void onPostExecute(Boolean result) 
		{
			super.onPostExecute(result);
			// Controls hide only if no button was pressed during the delay and the video is still
			// running.
			if (!buttonPressed	&& isVideoPlaying()) 
			{
				hideButtons();
			}
		}

		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
			// Clearing here starts a fresh window for each fade, so a press made before this
			// playback began does not block hiding.
			buttonPressed = false;
		}

		@Override
		protected Boolean doInBackground(Void... params) 
		{
			try 
			{
				// The 3.5-second sleep runs on the background thread, so the UI keeps responding
				// while the fade waits.
				Thread.sleep(3500);
			} catch (InterruptedException e) {
			}
			return true;
		}
	}

	private void showSpinner() 
	{
		((ProgressBar) findViewById(R.id.motionCameraPlaybackProgressImage))
				.setVisibility(View.VISIBLE);
	}

	private void hideSpinner() 
	{
		((ProgressBar) findViewById(R.id.motionCameraPlaybackProgressImage))
				.setVisibility(View.INVISIBLE);
	}

	@Override
	protected void onResume() 
	{

		if (mMediaPlayer == null) 
		{
			// Before a player exists the length comes from the item's metadata in seconds, e.g.
			// 12.5 gives 12500 ms and "00:00:12"; after preparation the player's duration stays on
			// screen.
			videoDuration = (int) (parent.getCurrentVueMediaItem().video.length * 1000.0);
			String lTime = formatVideoTime(videoDuration);
			_videoLengthTextView.setText(lTime);
			updateCurrentPositionText(0);
		}

		super.onResume();
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) 
	{
		// A zero width or height is only logged, leaving the size flag false so this callback
		// starts nothing.
		if (width != 0 && height != 0) 
		{
			mIsVideoSizeKnown = true;
			if (mIsVideoReadyToBePlayed && mIsVideoSizeKnown) 
			{
				startVideoPlayback();
			}
		} 
		else 
		{
			Log.e(TAG, "invalid video width(" + width + ") or height(" + height + ")");
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) 
	{
		
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) 
	{
		// The spinner hides as soon as the surface exists, and again in onPrepared.
		hideSpinner();
	}

	private void setVideoDimensions(Configuration config) 
	{
        Display d = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics m = new DisplayMetrics();
        d.getMetrics(m);
        
        int width  = 0;
        int height = 0;
        // Without a decoded first image the frame keeps its layout size.
        if (m_iPrevWidth == 0 || m_iPrevHeight == 0)
        	return;

        // Portrait fits the screen width, landscape uses 4/5 of the screen height
        if (m.widthPixels < m.heightPixels)
        {
	        // Portrait: the frame fills the screen width and the height follows the first image's
	        // aspect ratio, e.g. a 320x240 image on a 480-wide screen gives 480x360. This divides
	        // by m_iPrevWidth, so it needs the decoded first image checked above.
	        width = m.widthPixels;
	        height = (m_iPrevHeight * width) / m_iPrevWidth;
        }
        else
        {
	        // Landscape example: an 800x480 screen gives a height of 384, and a 320x240 image then
	        // gives a width of 512; integer division drops any fraction.
	        height = (m.heightPixels * 4) / 5;
	        width = (m_iPrevWidth * height) / m_iPrevHeight;
        }
        
        View vFrame = findViewById(R.id.videoPlaybackFrame);
        // The frame's own layout params are changed and set back, which makes the frame lay out
        // again at the new size.
        ViewGroup.LayoutParams layoutParams = vFrame.getLayoutParams();
        layoutParams.height = height;
        layoutParams.width = width;
        vFrame.setLayoutParams(layoutParams); 
		if (holder != null)
		{
			// The surface then takes its size from the resized layout instead of any fixed size.
			holder.setSizeFromLayout();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) 
	{
		
	}

	@Override
	protected void onPause() 
	{
		super.onPause();
	}

	class DeleteVideoTask extends AsyncTask<Void, Void, Boolean>
	{
	
	    /** Create the task **/
	    public DeleteVideoTask ()
	    {
	    }
	    
	    /**
	     * Get things ready to run task
	     */
	    protected void onPreExecute ()
	    {
	        super.onPreExecute();
	    }
	    
	    /**
	     * start task
	     */
	    protected Boolean doInBackground(Void... arg0)
	    {
	        if (parent.deleteVideo())
	        {
	            Log.d(TAG, "video was deleted successfully");
	        }
	        else
	        {
	            Log.d(TAG, "problem deleting video");
	        }
	        return true;
	    }
	    
	    /**
	     * Finish the task
	     */
	    @Override
	    protected void onPostExecute (Boolean result)
	    {
	        super.onPostExecute(result);
	        
	    }
	    
	}

	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		// Releasing and nulling the player makes isVideoPlaying return false afterwards, and the
		// flags are reset so nothing is treated as ready.
		releaseMediaPlayer ( );    	    	
		doCleanUp ( );    	
	}

    private void releaseMediaPlayer ( )
    {
    	if (mMediaPlayer != null)
    	{
    		mMediaPlayer.release ( );
    		mMediaPlayer = null;
    	}
    }
    
    private void doCleanUp ( )
    {
    	// reset readyness to play video
    	mIsVideoReadyToBePlayed = false;
    	mIsVideoSizeKnown = false;
    }

    private void startVideoPlayback() 
    {
    	// Clearing the first-image background uncovers the video surface.
    	videoView.setBackgroundDrawable( null );
    	if (seekBar != null) 
    	{
    		seekBar.setVisibility(View.VISIBLE);
    	}
    	mMediaPlayer.start();
    	_playButton.setImageResource(R.drawable.pause);
    	// Each start restarts the progress loop and a new fade timer.
    	seekBar.post(onEveryFrame);
    	new FadeButtonsTask().execute();
    }

    private void pauseVideoPlayback() 
    {
    	// Callers reach this only after isVideoPlaying returned true, so the player exists.
    	mMediaPlayer.pause();
    	_playButton.setImageResource(R.drawable.play);
    }    

	@Override
	protected void onPostCreate(Bundle savedInstanceState) 
	{
	    super.onPostCreate(savedInstanceState);
	}	
	
	public void onProgressChanged(SeekBar sb, int progress,
			boolean fromUser)
    {
		// Only user drags seek; setProgress calls from onEveryFrame and the buffering listener
		// report fromUser false, so they do not seek back into the player.
		if (fromUser) 
		{
			mMediaPlayer.seekTo(progress);
		}
    }

    public void onStartTrackingTouch(SeekBar seekBar)
    {
         // Touching the bar seeks at once to its current progress, before any drag moves it.
         this.onProgressChanged(seekBar, seekBar.getProgress(), true);
    }

    public void onStopTrackingTouch(SeekBar seekBar)
    {
    
    }    
}
