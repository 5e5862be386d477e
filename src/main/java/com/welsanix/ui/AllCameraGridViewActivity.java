/*
 * Shows the cameras returned by getMyNoFriendActiveCameras in a grid and adds each one to the
 * camera controller's round robin, colouring each cell's name as responses arrive. startUpdating
 * makes one LoadCurrentCameraImageTask per camera, keyed by camera id. Each task adds its camera
 * to round robin, then waits on a pool thread until update() sets its responseReturned flag, the
 * shared _interrupt flag is set, or 60 seconds pass. stopUpdating cancels those tasks, shuts the
 * pool down and runs DelRoundRobinTask to remove the cameras again, finishing the activity only
 * when asked. Motion and schedule events from observed cameras pause and resume this cycle behind
 * a progress dialog.
 */
package com.welsanix.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welsanix.R;
import com.welsanix.application.WelsanixApplication;
import com.welsanix.model.Camera;
import com.welsanix.model.CameraEvent;

import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

public class AllCameraGridViewActivity extends BaseActivity implements Observer {
	private Handler handler;

	static int THREAD_BREATHE_TIME = 100;
	static int MAX_THREAD_WAIT_RETRIES = 30;
	ImageAdapter m_GridAdapter;
	DelRoundRobinTask m_myTask;
	/**
	 * Pool for the polling callables; stopUpdating shuts it down through DelRoundRobinTask, so
	 * startUpdating must recreate it before new tasks submit to it.
	 */
	protected ThreadPoolExecutor _responsePool;
	/**
	 * Shared stop flag read by every polling callable; once true, each wait ends early on its next
	 * 100 ms check.
	 */
	protected AtomicBoolean _interrupt;
	View progressView;
	private static final int HORIZONTAL_SPACING = 10;
	
	private static final int SCHEDULED_CAMERA_IN_PROGRESS = 1;
	private static final int MOTION_IN_PROGRESS = 2;
	private ProgressDialog progressDialog;
	
	private ImageButton _backToAllCameras;
	private View.OnClickListener _backToAllCamerasOnClickListener;

	private List<Camera> cameras;
	private GridView gridview;
	/**
	 * One task per camera id, so cameras sharing an id share one entry; update() looks tasks up
	 * here to signal their responses.
	 */
	private Map<Integer,LoadCurrentCameraImageTask> loadCameraTasks;

	private int m_iColumnsPerRow = 3;

	/**
	 * Screen width in pixels; it drives both the column width and the size of scaled thumbnails.
	 */
	private int _width;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Only landscape and portrait change the count; any other orientation keeps the previous
		// value.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			m_iColumnsPerRow = 3;
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			m_iColumnsPerRow = 2;
		}

		// Re-read after rotation because widthPixels changes, e.g. from 1080 to 1920.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
		.getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		_width = metrics.widthPixels;
		
		SetGridWidth();
		NotifyDataSetChanged();

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera_grid_view);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
		.getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		_width = metrics.widthPixels;

		// The list is read once here, while the adapter re-reads the application's list on every
		// call.
		cameras = WelsanixApplication.getInstance().getMyNoFriendActiveCameras();
		_responsePool = (ThreadPoolExecutor) Executors.newCachedThreadPool();
		_interrupt = new AtomicBoolean();
		_interrupt.set(false);

		handler = new Handler();
		loadCameraTasks = new TreeMap<Integer, LoadCurrentCameraImageTask>();

		findButtons();
		findViewSetAdapter();
		setListeners();
		startUpdating();

		// Set after startUpdating but before onResume, so the first SetGridWidth already uses the
		// right count.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			m_iColumnsPerRow = 3; // Landscape Mode
		} else {
			m_iColumnsPerRow = 2; // Portrait Mode
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.all_cameras_grid_view_menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	boolean handled = true;
        switch (item.getItemId()) {
	        case R.id.menu_back:
	        	// Both items stop updating; the activity then finishes in
	        	// DelRoundRobinTask.onPostExecute, or at once when there are no cameras.
	        	_interrupt.set(true);
	        	stopUpdating(true);
	        	break;
	          
			case R.id.menu_exit:
				// Set before the asynchronous finish so that finish delivers RESULT_EXIT to the
				// caller.
				setResult(BaseActivity.RESULT_EXIT);
				_interrupt.set(true);
				stopUpdating(true);
				break;
				  
			default:
				handled = super.onOptionsItemSelected(item);
				break;
        }
           
        return handled;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		// Back is consumed when cameras exist because finishing happens later, after round robin
		// removal; with no cameras stopUpdating has already called finish.
		if (KeyEvent.KEYCODE_BACK == keyCode) { // If Back pressed
            _interrupt.set(true);
            stopUpdating(true);
            if (cameras.size() <= 0) {
            	handled = super.onKeyDown(keyCode, event);
            }
        } else if (KeyEvent.KEYCODE_SEARCH != keyCode) {// Search key is ignored
        	handled =  super.onKeyDown(keyCode, event);
        }
        
        return handled;
	}
	
	//creates the progress dialogs
	@Override
	protected Dialog onCreateDialog(int id) {
		// create cancel listener to handle when dialog is cancelled.
		DialogInterface.OnCancelListener cancelDialogListener = new DialogInterface.OnCancelListener() {
	    	@Override
	    	public void onCancel(final DialogInterface dialog) {
	    		// Cancelling either progress dialog is handled exactly like pressing Back, so the
	    		// grid stops and closes.
	    		onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        	}
		};
		
		Dialog dialog = null;
		
		switch (id) {
		case SCHEDULED_CAMERA_IN_PROGRESS:
			progressDialog = new ProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(getString(R.string.scheduleInProgress));
			progressDialog.setCancelable(true);
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(cancelDialogListener);
			dialog = progressDialog;
			break;
			
		case MOTION_IN_PROGRESS:
			progressDialog = new ProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(getString(R.string.motionInProgress));
			progressDialog.setCancelable(true);
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(cancelDialogListener);
			dialog = progressDialog;
			break;
		}
	
		return dialog;
	}
	
    private void startUpdating() {
    	// With no cameras, no pool is checked and no task is created or started.
    	if (cameras == null || cameras.size() <= 0) {
    		return;
    	}
    	
	    if (_responsePool == null || _responsePool.isShutdown()) {
	    	_responsePool = (ThreadPoolExecutor) Executors.newCachedThreadPool();
	    }
	    // Cleared so that waits started by the new tasks are not ended at once by a flag left over
	    // from the last stop.
	    _interrupt.set(false);
		
	    // create the tasks
	    for(int i=0; i < this.cameras.size(); i++) {
	    	// A new task is needed each time because an AsyncTask runs only once; put replaces any
	    	// task stored under the same id, and the constructor registers this activity as
	    	// observer.
	    	loadCameraTasks.put(cameras.get(i).getCameraId(), new LoadCurrentCameraImageTask(cameras.get(i), i));
	    }
	    
	    // execute the tasks
    	for (LoadCurrentCameraImageTask task: loadCameraTasks.values()) {
    		// Tasks for inactive cameras stay in the map but never run, so their cells show no
    		// spinner.
    		if (task.taskCamera.isActive()) {
    			task.execute();
    		}
    	}
    }
    
    private void stopUpdating(boolean bEndActivity) {
    	_interrupt.set(true);
    	
    	// With an empty list the activity finishes directly, even when bEndActivity is false.
    	if (cameras.size() > 0)
        {
			m_myTask = new DelRoundRobinTask(cameras, bEndActivity);
			m_myTask.execute();
        } else {
            finish();
        }
    }

		private void findButtons() {
		_backToAllCameras = (ImageButton) findViewById(R.id.backToAllCamerasButton);
	}

	private void findViewSetAdapter() {
		// Instance of ImageAdapter Class
		gridview = (GridView) findViewById(R.id.CameraGridView);
		if(gridview != null)
		{
			m_GridAdapter = new ImageAdapter(this);
			gridview.setAdapter(m_GridAdapter);
		}
	}
	
	private void setListeners() {
		_backToAllCamerasOnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_interrupt.set(true);
				stopUpdating(true);
			}
		};
		_backToAllCameras.setOnClickListener(_backToAllCamerasOnClickListener);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(this.cameras.size() > 0)
		{
			for(Camera c : cameras)
			{
				c.addObserver(this);
				// The first camera found in a motion event ends the screen; the early return skips
				// observing the cameras after it and skips SetGridWidth.
				if(c.isCameraInMotionEvent()) 
				{
					new ToastMessageShortTask().execute(getString(R.string.motionInProgress));
					_interrupt.set(true);
					stopUpdating(true);
					return;
				}
			}
			SetGridWidth();
		} else
		{
			SetGridWidth();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if(this.cameras.size() > 0)
		{
			for(Camera c : cameras)
			{
				// Observers are removed on every pause, so no camera events reach update() while
				// the activity is paused.
				c.deleteObserver(this);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// RESULT_ALL_CAMERAS and RESULT_EXIT both end this screen; every other result restarts
		// updating with fresh tasks.
		if (resultCode == BaseActivity.RESULT_ALL_CAMERAS)
		{
			_interrupt.set(true);
			stopUpdating(true);
		}
		else if (resultCode == BaseActivity.RESULT_EXIT)
		{
			setResult(BaseActivity.RESULT_EXIT);
			_interrupt.set(true);
			stopUpdating(true);
		}
		else
		{
			startUpdating();
		}
	}

	//helper method to set the grid width
	void SetGridWidth() {

		if(gridview != null)
		{
			float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
					35.0f, getResources().getDisplayMetrics());
			// Column width is screen width split across columns minus 35 dp; e.g. 1080 px in
			// portrait with density 3 gives 1080 / 2 - 105 = 435 px.
			gridview.setColumnWidth(_width / m_iColumnsPerRow - (int)px);
		}
	}

	//helper method to get the grid view for a camera
	View GetGridViewForCamera(int iCamera) {
		// getChildAt indexes only the visible children and returns null when out of range, which
		// includes an index of -1 for a camera not in the list.
		return gridview.getChildAt(iCamera);
	}

	//helper method to notify the grid adapter
	void NotifyDataSetChanged()
	{
		// Posted through the grid view's message queue, so it can be called from any callback and
		// the refresh runs later on the UI thread.
		gridview.post(new Runnable() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {				
						try
						{
							m_GridAdapter.notifyDataSetChanged();
						}
						catch (NullPointerException e)
						{
						}
						catch (Exception e)
						{
						}
					}            	
				});
			}
		});
	}

	//helper method to make the camera name text back to white
	void BackToWhiteOnUI(final TextView cameraName) {
		// Resets the colour after 2000 ms; by then the TextView may have been recycled for another
		// camera's cell.
		handler.postDelayed(new Runnable() {
		    public void run() {
		    	cameraName.setTextColor(Color.WHITE);
		    	NotifyDataSetChanged();
		    }
		}, 2000);
	}

	@Override //from Observer
	public void update(Observable observable, Object data) {
		// data must be a CameraEvent or the cast throws; a null event is ignored.
		final CameraEvent ce = (CameraEvent)data;

		if (ce != null) {
			// The Handler was created in onCreate on the UI thread, so views and the task map are
			// touched there even when a camera notifies from another thread.
			handler.post(new Runnable() {
				@Override
				public void run() {
					Camera currentCamera = ce.camera;
					if(cameras.contains(currentCamera))
					{
						if(currentCamera != null)
						{
							LoadCurrentCameraImageTask task = loadCameraTasks.get(currentCamera.getCameraId());
							if(task != null && task.responseReturned != null)
							{
								// Setting the flag ends this camera's polling loop, so its
								// doInBackground returns true and the name turns white.
								task.responseReturned.set(true);
							}
							// Events are handled while the grid is paused too, so a stop event can
							// restart it.
							switch (ce.socketEvent) {
								// Pauses without finishing: tasks are cancelled and cameras leave
								// round robin until MOTION_VIDEO_STOP restarts them.
								case MOTION_VIDEO_START:
									ShowDialogOnUI(MOTION_IN_PROGRESS); //start motion video progress dialog
									stopUpdating(false);
									// don't update
									break;
								case MOTION_VIDEO_STOP:
									HideDialogOnUI(MOTION_IN_PROGRESS); //end motion video progress dialog
									startUpdating();
									break;
								case SCHEDULE_VIDEO_START:
									ShowDialogOnUI(SCHEDULED_CAMERA_IN_PROGRESS); //start scheduled video progress dialog
									try {
										stopUpdating(false);
									} catch (Exception e) { }
									break;
								case SCHEDULE_VIDEO_STOP:
									HideDialogOnUI(SCHEDULED_CAMERA_IN_PROGRESS); //end scheduled video progress dialog
									try {

										startUpdating();
									} catch (Exception e) { }
									break;
								// A disconnect paints the name red for 2000 ms.
								case SOCKETDISCONNECT:
								{
									View iSView = GetGridViewForCamera(cameras.indexOf(currentCamera));
									if(iSView != null)
									{
										TextView cameraName = (TextView) iSView.findViewById(R.id.camera_grid_name);
										cameraName.setTextColor(Color.RED);
										BackToWhiteOnUI(cameraName);
									}
									break;
								}
								// A received image paints the name green for 2000 ms and hides the
								// cell's spinner.
								case QUERYIMAGE:

									try
									{
										View cView = GetGridViewForCamera(cameras.indexOf(currentCamera));
										if(cView != null)
										{
											TextView cameraName = (TextView) cView.findViewById(R.id.camera_grid_name);
											cameraName.setTextColor(Color.GREEN);
											BackToWhiteOnUI(cameraName);
											ProgressBar progressImage = (ProgressBar) cView.findViewById(R.id.progressImage);
											if (progressImage != null && progressImage.isEnabled()) {
												progressImage.setEnabled(false);
												progressImage.setVisibility(View.INVISIBLE);
											}
										}
										else
										{
											// no visible cell, nothing to refresh
											return;
										}
									}
									catch (NullPointerException e)
									{
									}
									catch (Exception e)
									{
									}
									break;
								
								default:
								break;
							}
							NotifyDataSetChanged();
						}
					}
				}
			});
			
		}
	}

	//helper method to show the dialog
	void ShowDialogOnUI(final int iDialogID)
	{
		handler.post(new Runnable() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showDialog(iDialogID);
					}
				});
			}
		});
	}

	//helper method to hide the dialog
	void HideDialogOnUI(final int iDialogID)
	{
		handler.post(new Runnable() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {       	
						try {
							dismissDialog(iDialogID);
						} catch (IllegalArgumentException e) {
						
						}
					}
				});
			}
		});
	}


	//holds the views of a grid cell
	static class ViewHolder {
		/**
		 * Filled in again on every getView call, even when the holder is reused.
		 */
		public ImageView iView;
		public TextView grid_name;
		public ProgressBar progressImage;
	}
	
	//image adapter class
	public class ImageAdapter extends BaseAdapter {
	
		/**
		 * Stores the context; getView inflates rows with the activity's inflater instead.
		 */
		public ImageAdapter(Context c) {
			mContext = c;
		}
	
		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}
		
		@Override
		public boolean isEnabled(int position) {
		    return false;
		}
	
		@Override
		public int getCount() {
			int size = 0;
			try {
				List<Camera> cameras = 	WelsanixApplication.getInstance().getMyNoFriendActiveCameras();
				// A null list, or any exception while reading it, makes the grid empty.
				if (cameras != null) size = cameras.size();
			} catch (NullPointerException e) {
			
			} catch (Exception e) {
	
			}
			return size;
		}
	
		@Override
		public Object getItem(int position) {
			List<Camera> cameras = 	WelsanixApplication.getInstance().getMyNoFriendActiveCameras();
			// position must be inside the list; a null list gives a null item.
			return cameras == null ? null : cameras.get(position);
		}
	
		@Override
		public long getItemId(int position) {
			List<Camera> cameras = 	WelsanixApplication.getInstance().getMyNoFriendActiveCameras();
			return cameras == null ? 0 : cameras.get(position).getCameraId();
		}
	
		// builds the grid cell for a camera
		@Override
		public View getView(int position, View row, ViewGroup parent) {
			final Camera camera = (Camera) getItem(position);
			ViewHolder holder = null;
	
			if (camera == null) {
				// Cameras missing from the list at this position give a null row.
				return null;
			}
	
			// A new row gets a fresh holder; a recycled row reuses the holder kept in its tag.
			if (row == null) {
				row = getLayoutInflater().inflate(R.layout.camera_grid_view_item, parent, false);
				holder = new ViewHolder();
				row.setTag(holder);
			} else {
				holder = (ViewHolder) row.getTag();
			}
	
			holder.iView = (ImageView) row.findViewById(R.id.gridImage);
			holder.grid_name = (TextView) row.findViewById(R.id.camera_grid_name);
			holder.progressImage = (ProgressBar) row.findViewById(R.id.progressImage);
			
			// retrieves an image
			Bitmap image = camera.getThumbnail();

			// Scales to a square of width / columns, e.g. 1080 / 2 = 540 px on each side in
			// portrait.
			Bitmap scaledImage = Bitmap.createScaledBitmap(image, _width/ m_iColumnsPerRow, _width/ m_iColumnsPerRow, false);
			holder.iView.setImageBitmap(scaledImage);

			String name = camera.getName();
			if(name == null) {
				// A missing name shows as empty text, so a recycled row never keeps an old name.
				holder.grid_name.setText("");
			} else {
				holder.grid_name.setText(name);
			}

			return row;
		}
	
		private Context mContext;
	}

	//helper class to add a camera to round robin and wait for its response
    private class LoadCurrentCameraImageTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Public so startUpdating can check isActive before running the task.
		 */
		public Camera taskCamera;
		/**
		 * Position of the camera in the list, used to find its grid cell.
		 */
		private int idx;
		/**
		 * Set by update() on any event from this camera; the polling callable reads it.
		 */
		public AtomicBoolean responseReturned;

		public LoadCurrentCameraImageTask(Camera taskCamera, int idx) {
    		this.taskCamera = taskCamera;
    		this.idx = idx;
    		// java.util.Observable skips an observer it already holds, so re-creating tasks does
    		// not register this activity twice.
    		taskCamera.addObserver(AllCameraGridViewActivity.this);
    		this.responseReturned = new AtomicBoolean();
    		this.responseReturned.set(false);
    	}

    	@Override 
    	protected Boolean doInBackground(Void... params) {
    		WelsanixApplication app = WelsanixApplication.getInstance();
    		Boolean success;

    		try {
    			// A null camera or one already in round robin counts as success with no wait.
    			if(taskCamera == null || taskCamera.isInRoundRobinMode()) {
    				success = true;
    			} else {

    				app.getCameraController().addRoundRobinSensor(taskCamera);

    				// Cleared after adding the sensor, so a flag set by an earlier event cannot
    				// end this wait.
    				responseReturned.set(false);
    				// Polls every 100 ms until the response flag or the shared interrupt flag is
    				// set; breaking on interrupt still returns normally, so the task reports
    				// success.
    				Future<?> responseTimerTask = _responsePool.submit(new Callable<Camera>() {
    					@Override
    					public Camera call() throws Exception {
    						while (!responseReturned.get()) {
    							Thread.sleep(100);
    							//exit if cancelled.
    							if (_interrupt.get()) {
    								break;
    							}
    						}
    						return null;
    					}
    				});
    				// Waits at most 60 seconds; a timeout, or shutdownNow interrupting the sleep,
    				// makes success false and the name red.
    				responseTimerTask.get(60, TimeUnit.SECONDS);
    				success = true;
    			}
    		} catch (InterruptedException e) {
    			success = false;
    		} catch (ExecutionException e) {
    			success = false;
    		} catch (TimeoutException e) {
    			success = false;
    		}
    		return success;
    	}
    	
    	@Override 
    	protected void onPreExecute() {
    		super.onPreExecute();
    		
    		// Runs on the UI thread before the background work, showing the cell's spinner if the
    		// cell is visible.
    		View cView = GetGridViewForCamera(idx);
			if(cView != null) {
				ProgressBar progressImage = (ProgressBar) cView.findViewById(R.id.progressImage);
				if (progressImage != null) {
					progressImage.setEnabled(true);
					progressImage.setVisibility(View.VISIBLE);
				}
			}
    	}

    	@Override 
    	protected void onPostExecute(Boolean result) {
			// Colours the name white on success and red on failure, then hides the spinner;
			// nothing changes if the cell is not visible.
			View cView = GetGridViewForCamera(idx);
			if(cView != null) {
				TextView cameraName = (TextView) cView.findViewById(R.id.camera_grid_name);
				if (result) {
					cameraName.setTextColor(Color.WHITE);
				} else {
					cameraName.setTextColor(Color.RED);
				}

				ProgressBar progressImage = (ProgressBar) cView.findViewById(R.id.progressImage);
				if (progressImage != null) {
					progressImage.setEnabled(false);
					progressImage.setVisibility(View.INVISIBLE);
				}
	    		NotifyDataSetChanged();
			}
    	}
    	
    	@Override
    	protected void onCancelled() {
    		super.onCancelled();
    		
    		// Cancelled tasks skip onPostExecute, so the spinner is hidden here instead.
    		View cView = GetGridViewForCamera(idx);
			if(cView != null) {
				ProgressBar progressImage = (ProgressBar) cView.findViewById(R.id.progressImage);
				if (progressImage != null) {
					progressImage.setEnabled(false);
					progressImage.setVisibility(View.INVISIBLE);
				}
	    		NotifyDataSetChanged();
			}
    	}
    }

    //helper class to remove the cameras from round robin
    class DelRoundRobinTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Holds the list passed in by stopUpdating, which is the activity's own list.
		 */
		private List<Camera> m_Cameras;
		private boolean m_bEndActivity;

		// constructor
		public DelRoundRobinTask(List<Camera> cameraList, boolean bEndActivity) {
			m_Cameras = cameraList;
			m_bEndActivity = bEndActivity;
			
			// Done in the constructor on the UI thread: tasks still queued are cancelled before
			// the pool goes, and shutdownNow interrupts waits already running.
			for (LoadCurrentCameraImageTask task : loadCameraTasks.values()) {
				task.cancel(true);
			}
			// Clearing the map makes the lookups in doInBackground find nothing, and update() can
			// no longer flag these tasks.
			loadCameraTasks.clear();
			_responsePool.shutdownNow();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Void... arg0) {
			try {
				WelsanixApplication app = WelsanixApplication.getInstance();
				

				// Every camera in the list is removed from round robin, including inactive ones
				// that were never added.
				for (Camera c : m_Cameras)
				{
					app.getCameraController().delRoundRobinSensor(c);
					LoadCurrentCameraImageTask task = loadCameraTasks.get(c.getCameraId());
					if(task != null) {
						task.cancel(true);
					}
					// A paused grid keeps observing, so a stop event can restart it.
					if(m_bEndActivity) {
						c.deleteObserver(AllCameraGridViewActivity.this);
					}
				}
			}
			catch(Exception e)
			{
				Log.v("Welsanix", "error calling DelRoundRobinTask in AllCameraGridViewActivity");
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// A pause (false) keeps the activity open for the matching stop event to restart it.
			if(m_bEndActivity) {
				finish();
			}
		}
	}

    // holds whether loading a camera succeeded
	 class CameraLoaded {
		private Boolean successful;
		/**
		 * Only the success flag is stored; the camera argument is not kept.
		 */
		public CameraLoaded(Camera loadedCamera, Boolean successful) {
			this.successful = successful;
		}
		public void setSuccessful(Boolean successful) {
			this.successful = successful;
		}
		public Boolean getSuccessful() {
			return this.successful;
		}
	}
}
