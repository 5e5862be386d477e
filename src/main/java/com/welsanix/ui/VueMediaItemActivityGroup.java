package com.welsanix.ui;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.welsanix.R;
import com.welsanix.application.WelsanixApplication;
import com.welsanix.model.Camera;
import com.welsanix.model.LoadCameraMedia;
import com.welsanix.model.LoadCameraMediaCompletionListener;
import com.welsanix.model.media.MediaType;
import com.welsanix.model.media.VueImage;
import com.welsanix.model.media.VueMediaItem;
import com.welsanix.model.media.VueVideo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This activity is an Activity Group that hosts the image and video playback activities
 * as child activities and forwards the options menu calls to the currently shown child.
 */
public class VueMediaItemActivityGroup extends ActivityGroup implements LoadCameraMediaCompletionListener {
	private static final String TAG = "VueMediaItemActivityGroup";
	//Indirect handle to VueMediaItemActivityGroup.
	static VueMediaItemActivityGroup group;
	// Arbitrary ID for launching the Activity
	private static int VIDEO_ACTIVITY_ID = 1;
	private static int IMAGE_ACTIVITY_ID = 2;
	private Camera _camera;
	//Constants for circular dots (radius and screen dimension defaults)
	public static int CIRCLE_RADIUS = 6;
	public static int STANDARD_WIDTH = 640;

	// Listens for and handles user touch gestures
	private GestureDetector myGestureDetector;
	// A list of all the image and video files from which the user can navigate
	private List<VueMediaItem> vueMediaItems;
	// Variable to contain the Image view
	private View imageView;
	// Variable to contain the Video view
	private View videoView;
	// Array List of dots which are added to the main Media frame of the app
	ArrayList<CircleView> m_CircleViewList = new ArrayList<CircleView>();
	// Set while media is being loaded so that further load calls are blocked
	private AtomicBoolean m_bIsLoadingMedia;
	private LoadCameraMedia m_vTask = null;
	private Boolean m_bOnResume = false;
	private ProgressDialog m_progressbar;
	
	//Getter-Setters
	public Camera getCamera() {
		return _camera;
	}
	
	@Override
	public Activity getCurrentActivity() {
		return super.getCurrentActivity();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		m_bIsLoadingMedia = new AtomicBoolean();
		m_bIsLoadingMedia.set(false);
		group=VueMediaItemActivityGroup.this;
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Tells resultCallback that this load came from a resume, so it should open a child view.
		// Other loads only refresh the list.
		m_bOnResume=true;
		// The flag is cleared before loading so a load that was still marked busy when the
		// activity left the screen cannot block this reload; a load still running is kept, and
		// its result opens the child view.
		if (m_vTask == null || m_vTask.getStatus() == AsyncTask.Status.FINISHED)
			m_bIsLoadingMedia.set(false);
		loadVueMediaItems();
	}
	
	@Override
	public void resultCallback(Long time) {
		// The dialog is hidden and dismissed before the list is read, so a failure further down
		// does not leave it on screen.
		m_progressbar.hide();
		m_progressbar.dismiss();

    	vueMediaItems = _camera.getVueMediaItems();
    	WelsanixApplication app=WelsanixApplication.getInstance();
    	app.setCameraLastMediaViewedDate(_camera,new Date());
    	
    	//Only display the video or image if this was from a resume call
    	if(m_bOnResume) 
    	{
    		m_bOnResume=false;
    		//If we have gotten back no media at all, then finish this activity
    		if(getCurrentVueMediaItem()==null)
    		{
    			//Show the user a toast letting them know that there is no media.
				(new ToastMessageLongTask()).execute(getString(R.string.error8));
    			VueMediaItemActivityGroup.this.finish();
    			return;
    		}

    		if (getCurrentVueMediaItem().mediaType == MediaType.VIDEO) {
    			showVideoView();
    		} else if (getCurrentVueMediaItem().mediaType == MediaType.IMAGE) {
    			showImageView();
    		} else {
    			Log.e(TAG, "invalid media type");
    			//Show the user a toast letting them know that there is an invalid media type.
    			(new ToastMessageLongTask()).execute(getString(R.string.error7));

    			// Neither child activity can show this type, so the group closes here rather than
    			// staying open with no content.
    			VueMediaItemActivityGroup.this.finish();
    			return;
    		}

    	}
       	// The flag is cleared only after the results are handled, so a second load cannot start
       	// while a child view is being chosen.
       	m_bIsLoadingMedia.set(false);
		// The detector is made once, after the first load finishes. Until then onTouchEvent
		// returns false, and onTouch would throw.
		if (myGestureDetector == null)
        	myGestureDetector = new GestureDetector(new MyGestureDetector());

	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	//Getter-Setter
	public VueMediaItem getCurrentVueMediaItem() {
		// Returns null for a missing or empty list. Otherwise the camera's stored position is used
		// as is and must be within range.
		if (vueMediaItems == null || vueMediaItems.isEmpty())
			return null;
		else
			return vueMediaItems.get(_camera.getCurrentVueMediaItemPosition());
	}
	
	private void loadCamera() 	{

	    	
	    	WelsanixApplication app=WelsanixApplication.getInstance();
	    	_camera=app.getCurrentlySelectedCamera();
	}

	public void loadVueMediaItems() {
		//Blocks further calls to load media while media is being loaded.
		if(m_bIsLoadingMedia.compareAndSet(false, true))
		{
	    	if (_camera == null)
	    		loadCamera();
	    	
	    	
	        m_progressbar = new ProgressDialog(this);
	        m_progressbar.setMessage(getString(R.string.LoadingMedia));
	        m_progressbar.setCanceledOnTouchOutside(false);
	        m_progressbar.setOnCancelListener(new DialogInterface.OnCancelListener()
	        {

				@Override
				public void onCancel(DialogInterface dialog) {
					//Cancel the loading task and close this activity.
					m_vTask.cancel(true);
					VueMediaItemActivityGroup.this.finish();
				}
	        	
	        });
	        
	        m_progressbar.show();
	        
	        //Starts task to load camera media.
	    	m_vTask=new LoadCameraMedia(10,_camera,this,null ,null, null);
	    	m_vTask.execute();
		}
	}

	public void showNextVueMediaItem() {
		// Wraps forward, so with 5 items position 4 moves to (4 + 1) % 5 = 0. Assumes
		// vueMediaItems is non-empty, or the modulo divides by zero.
		_camera.setCurrentVueMediaItemPosition((_camera.getCurrentVueMediaItemPosition() + 1) % vueMediaItems.size());
		if (getCurrentVueMediaItem().mediaType == MediaType.VIDEO) 
			showVideoView();
		else 
			showImageView();
	}

	public void showPreviousVueMediaItem() {
		// Adding size before subtracting keeps the dividend non-negative, so from position 0 of 5
		// items the result is (5 + 0 - 1) % 5 = 4 and the list wraps to the last item instead of
		// giving -1.
		_camera.setCurrentVueMediaItemPosition((vueMediaItems.size() + _camera.getCurrentVueMediaItemPosition() - 1) % vueMediaItems.size());
		if (getCurrentVueMediaItem().mediaType == MediaType.VIDEO)
			showVideoView();
		else
			showImageView();
	}

	public void showVideoView() {
		// Only one child activity is kept at a time; the old child is removed before the new one
		// is started and its window set as content.
		getLocalActivityManager().removeAllActivities();
		videoView = getLocalActivityManager().startActivity("" + VIDEO_ACTIVITY_ID, new Intent(VueMediaItemActivityGroup.this, VueVideoActivity.class).addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)).getDecorView();
		setContentView(videoView);
	}

	public void showImageView() {
		getLocalActivityManager().removeAllActivities();
		imageView = getLocalActivityManager().startActivity("" + IMAGE_ACTIVITY_ID, new Intent(VueMediaItemActivityGroup.this, VueImageActivity.class).addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)).getDecorView();
		setContentView(imageView);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// These menu calls go to whichever child activity is current, so the menu depends on
		// whether an image or a video is shown. The menu is built once, so the current child
		// rebuilds it (each child clears it first) before preparing it.
		getLocalActivityManager().getCurrentActivity().onCreateOptionsMenu(menu);
		return getLocalActivityManager().getCurrentActivity().onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return getLocalActivityManager().getCurrentActivity().onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		return getLocalActivityManager().getCurrentActivity().onMenuItemSelected(featureId, item);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return myGestureDetector != null && myGestureDetector.onTouchEvent(event);
	}
	
	public boolean onTouch(View view, MotionEvent event) {
		return myGestureDetector.onTouchEvent(event);
	}

	 //Getter-Setter
	public List<VueMediaItem> getVueMediaItems() {
		return vueMediaItems;
	}
	
	 //Getter-Setter
	public void setVueMediaItems(List<VueMediaItem> vueMediaItems) {
		this.vueMediaItems = vueMediaItems;
	}
	
	 //Getter-Setter
	public GestureDetector getMyGestureDetector() {
		return myGestureDetector;
	}
	
	 //Getter-Setter
	public void setMyGestureDetector(GestureDetector myGestureDetector) {
		this.myGestureDetector = myGestureDetector;
	}
	
	//App call on delete video.
	public boolean deleteVideo() {
		boolean result = true;
		WelsanixApplication application = WelsanixApplication.getInstance();
		if (application.deleteVideo(getCurrentVueMediaItem().id)) {
			vueMediaItems = _camera.getVueMediaItems();
			if (vueMediaItems == null || vueMediaItems.size() == 0) {
				//Show the user a toast letting them know that there is no more media.
    			(new ToastMessageLongTask()).execute(getString(R.string.noMediaLeft));
				finish();
			} else {
				// Steps back one so the showNextVueMediaItem call below lands on the item that
				// slid into the deleted item's place. At position 0 this stores -1, which the next
				// call turns into (-1 + 1) % size = 0.
				_camera.setCurrentVueMediaItemPosition(_camera.getCurrentVueMediaItemPosition() - 1);
				
	        	/**
	        	 * showNextVueMediaItem must be run on the UI thread because it calls showVideoView
	        	 * which calls VueMediaItemActivityGroup.this.setContentView which must be called by the UI thread.
	        	 */
	        	runOnUiThread(
	        			new Runnable(){
	        				public void run() {
	        					showNextVueMediaItem();
	        				}
	        			}
	        	);
			}
		} else {
			Log.e(TAG, "problem deleting video");
			result = false;
		}
		
		return result;
	}
	
	//App call on delete Image.
	public void deleteImage() {
		// The camera is captured in a final local so the worker thread uses the camera that was
		// selected when the delete started.
		final Camera camera = _camera;
		final long id = getCurrentVueMediaItem().id;
		new Thread(new Runnable() {
			@Override
			public void run() {
				WelsanixApplication application = WelsanixApplication.getInstance();
				// The delete request runs on this worker thread; vueMediaItems and the position
				// are changed on the UI thread, which reads them.
				if (application.deleteImage(id)) {
					runOnUiThread(new Runnable() {
						public void run() {
							vueMediaItems = camera.getVueMediaItems();
							if (vueMediaItems == null || vueMediaItems.size() == 0) {
								//Show the user a toast letting them know that there is no more media.
				    			(new ToastMessageLongTask()).execute(getString(R.string.noMediaLeft));
								finish();
							} else {
								// Same step back as in deleteVideo, so showNextVueMediaItem shows the item
								// that took the deleted one's place; position 0 becomes -1 and then 0
								// again.
								camera.setCurrentVueMediaItemPosition(camera.getCurrentVueMediaItemPosition() - 1);
								
					        	/**
					        	 * showNextVueMediaItem must be run on the UI thread because it calls showVideoView
					        	 * which calls VueMediaItemActivityGroup.this.setContentView which must be called by the UI thread.
					        	 */
					        	showNextVueMediaItem();
							}
						}
					});
				} else {
					Log.e(TAG, "problem deleting image");
				}
			}
		}).start();
	}
	
	//Shares the current media item with the given e-mail addresses.
	public boolean shareMedia(List<String> emails) {
		WelsanixApplication application = WelsanixApplication.getInstance();
		application.trackGenericEvent(R.string.kEventSharedMedia);
		boolean success = true;
    	if (MediaType.VIDEO == getCurrentVueMediaItem().mediaType) {
    		List<VueVideo> vv = new ArrayList<VueVideo>();
    		vv.add(getCurrentVueMediaItem().video);
    		success = getCamera().shareMediaVideo(vv, emails);
    	} else if (MediaType.IMAGE == getCurrentVueMediaItem().mediaType) {
    		List<VueImage> vi = new ArrayList<VueImage>();
    		vi.add(getCurrentVueMediaItem().image);
    		success = getCamera().shareMediaImages(vi, emails);
    	}
    	
    	return success;
	}

	// Used to just hide the MediaDots
	public void	HideDots(){
		
        if(m_CircleViewList!=null)
        {
        	for(int i=0;i<m_CircleViewList.size();i++)
        	{
	        	CircleView cView=m_CircleViewList.get(i);
	        	if(cView!=null)cView.setVisibility(View.INVISIBLE);
        	}

        }		
	}
	public void FadeOutDots()
	{
		//Fade out the dots
        if(m_CircleViewList!=null)
        {
            Animation fadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.fadeout);
            fadeOutAnimation.setAnimationListener(new Animation.AnimationListener(){

            	// Once the fade ends the dots are set INVISIBLE, so they stop taking touches that
            	// should reach the media view underneath.
            	public void onAnimationEnd(Animation animation) {
            		//Immediately hide the dots to not block touch interaction
            		//after the animation completes
            		VueMediaItemActivityGroup.this.HideDots();
            	}

            	public void onAnimationRepeat(Animation animation) {
            		
            	}

            	public void onAnimationStart(Animation animation) {
            	}
            	
            });
        	for(int i=0;i<m_CircleViewList.size();i++)
        	{
	        	CircleView cView=m_CircleViewList.get(i);
	        	if(cView!=null)cView.startAnimation(fadeOutAnimation);
        	}
        }
	}
	public void ShowDots()
	{
        if(m_CircleViewList!=null)
        {
        	for(int i=0;i<m_CircleViewList.size();i++)
        	{
	        	CircleView cView=m_CircleViewList.get(i);
	        	if(cView!=null)cView.setVisibility(View.VISIBLE);
        	}

        }
	}
	public void DrawVueMediaDots(View vMain,RelativeLayout rl)
	{
		if(vMain==null){Log.d(TAG, "Error getting main view");return;}
		int width=vMain.getWidth();
		int height=vMain.getHeight();
		/** Based on position assign the circles to the relative layout*/
		m_CircleViewList.clear();
		int iCount=getVueMediaItems().size();
		// Dots are centred on width/2, with the first half to the left and the rest to the right,
		// 4 radii apart. For example, 5 items, width 640 and radius 6 give iHalfCount = 2 and x =
		// 272, 296, 320, 344, 368.
		int iHalfCount=iCount/2;
		//setup drawing/sizing the circle based on screen width
		int iNormalWidth=VueMediaItemActivityGroup.STANDARD_WIDTH;
		int iNormalRadius=VueMediaItemActivityGroup.CIRCLE_RADIUS;
		//do this differently based on screen width
		int iProportionalRadius=Math.max(iNormalRadius, iNormalRadius*width/iNormalWidth);
		for(int i=0;i<iCount;i++)
		{
			if(i<iHalfCount)
				AddCircle(rl,width/2-iProportionalRadius*4*(iHalfCount-i),height/2,getCurrentVueMediaItem().id==getVueMediaItems().get(i).id);
			else
				AddCircle(rl,iProportionalRadius*4*(i-iHalfCount)+width/2,height/2,getCurrentVueMediaItem().id==getVueMediaItems().get(i).id);
		}
		FadeOutDots();
	}
	/* Method that takes in the x and y coordinates of where the left and top minimum position for 
	 * the Media Dot(Circle).
	 */
	public void AddCircle(RelativeLayout rl,int iX,int iY,boolean bDrawWhite)
	{
		//Coordinate sanity check
		if (iX<0) iX=0;
		if (iY<0) iY=0;
		// create the view object, and make sure that we have the right constructor!
		CircleView circle = new CircleView(rl,bDrawWhite);
		// assign a layout (using the correct relative layout constants etc.)
		RelativeLayout.LayoutParams circle_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		circle_params.leftMargin=iX;
		circle_params.topMargin=iY;
		//setup drawing/sizing the circle based on screen width
		int iProportionalRadius=Math.max(VueMediaItemActivityGroup.CIRCLE_RADIUS, VueMediaItemActivityGroup.CIRCLE_RADIUS*rl.getWidth()/VueMediaItemActivityGroup.STANDARD_WIDTH);
		circle_params.height=iProportionalRadius*2;
		circle_params.width=iProportionalRadius*2;
		circle.setBackgroundColor(Color.TRANSPARENT);
		  // add the view to the layout
		m_CircleViewList.add(circle);
		rl.addView(circle,circle_params);
		circle.setBackgroundColor(Color.TRANSPARENT);
	}
	// This public inner class draws a media dot, highlighted when it marks the current item
	public class CircleView extends View
	{
		//  Whether this dot marks the current media item
		private boolean bWhite=false;
		//relevant paint info for circle.
		Paint paint = new Paint();
		int m_iScreenWidth=0;
		int m_iProportionalRadius;
		RadialGradient rgWhite;
		RadialGradient rg;

		public CircleView(RelativeLayout vParent,boolean bDrawWhite) 
		{
			/** Calls the base class (View) constructor */
			super(vParent.getContext());
			bWhite=bDrawWhite;
			m_iScreenWidth=vParent.getWidth();
			//Set the drawing radius for the media dots
			m_iProportionalRadius=Math.max(VueMediaItemActivityGroup.CIRCLE_RADIUS, VueMediaItemActivityGroup.CIRCLE_RADIUS*m_iScreenWidth/VueMediaItemActivityGroup.STANDARD_WIDTH);
			//Create the radial gradients for the media dots.
			if(m_iProportionalRadius!=0)
			{
				//red to white radialgradient of the current dot
				rgWhite = new RadialGradient(m_iProportionalRadius, m_iProportionalRadius, m_iProportionalRadius*2/3,Color.RED , Color.WHITE,Shader.TileMode.REPEAT);
				//white to black radialgradient of the other dots
				rg = new RadialGradient(m_iProportionalRadius, m_iProportionalRadius, m_iProportionalRadius*2/3,Color.WHITE , Color.BLACK,Shader.TileMode.REPEAT);
			}
			
		}
		@Override
		protected void onDraw(Canvas canvas) 
		{
			super.onDraw(canvas);
			//set the lines of our outline
			paint.setStyle(Paint.Style.STROKE);
			//Pick a stroke width that is dependant on view width. Scales down proportionally.
			paint.setStrokeWidth(Math.max(2, m_iProportionalRadius/4));
			paint.setColor(Color.WHITE);
			
			if (!bWhite)
			{
				paint.setStyle(Paint.Style.FILL);
				if(rg!=null)paint.setShader(rg);
		         canvas.drawCircle(m_iProportionalRadius,m_iProportionalRadius, m_iProportionalRadius, paint);
			}
			else
			{
				paint.setStyle(Paint.Style.FILL);
				if(rgWhite!=null)paint.setShader(rgWhite);
		        canvas.drawCircle(m_iProportionalRadius,m_iProportionalRadius, m_iProportionalRadius, paint);
			}
		}
	}

	   class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
		    private static final int SWIPE_MIN_DISTANCE = 120;
	        private static final int SWIPE_THRESHOLD_VELOCITY = 200;

	        @Override
	        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
	        	boolean result = false;

	        	// Swipes are ignored while the video playback spinner is visible, so the user
	        	// cannot move to another item while a video is still loading.
	        	if (videoView != null) {
		        	ProgressBar spinner = (ProgressBar)videoView.findViewById(R.id.motionCameraPlaybackProgressImage);
		        	if (spinner != null && spinner.getVisibility() == View.VISIBLE) {
		        		return result;
		        	}
	        	}
	        	

	            // A fling counts as a swipe only if it moves more than 120 pixels horizontally and
	            // faster than 200 pixels per second.
	            if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
	                // right to left swipe
	                showNextVueMediaItem();
	                result = true;
	            }  else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY){
	                // left to right swipe
	                showPreviousVueMediaItem();
	                result = true;
	            }
	            
	            return result;
	        }
	    }		   
}
