/*
 * A background task that reloads media items either for one camera or, when none is given, for
 * every camera from getMyAndFriendCameras. onPreExecute resets each camera's media position and
 * empties its item list. doInBackground then queries the media service one camera at a time.
 * Results go straight into the camera's list when no list UI is wired; otherwise they are posted
 * through the Handler and runOnUiThread, so the list changes on the UI thread. On normal
 * completion the listener receives 0L whatever happened.
 */
package com.welsanix.model;

import android.app.ListActivity;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.widget.BaseAdapter;

import com.welsanix.application.WelsanixApplication;
import com.welsanix.model.media.VueMediaItem;
import com.welsanix.model.media.VueMediaSearchCriteria;
import com.welsanix.model.media.VueMediaSearchResult;
import com.welsanix.service.ServiceResponse;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LoadCameraMedia extends AsyncTask<Void, Void, Boolean> {
	/**
	 * Sent as maxReturnCount in each camera's query.
	 */
	int m_iMaxMediaItemsToGet;
	BaseAdapter _adapter;
	final ListActivity _activity;
	Handler _postView;
	Camera _singleCamera;
	/**
	 * Optional; when null, no completion callback is made.
	 */
	private LoadCameraMediaCompletionListener _listener;

	public LoadCameraMedia(int iMaxMediaItemsToGet, Camera singleCamera,
			LoadCameraMediaCompletionListener listener, BaseAdapter adapter, ListActivity activity, Handler postView){

		m_iMaxMediaItemsToGet = iMaxMediaItemsToGet;
                _adapter = adapter;
            _activity = activity;
            _postView = postView;

            _singleCamera = singleCamera;
            _listener = listener;
	}
	

	@Override
	protected void onPreExecute() {
		// Runs on the UI thread before doInBackground, so the lists are emptied before any results
		// arrive.
		try {
			List<Camera> camList = new ArrayList<Camera>();
			if (_singleCamera != null) {
				camList.add(_singleCamera);
			} else {
				camList = WelsanixApplication.getInstance().getMyAndFriendCameras();
			}
			for (int i = 0; i < camList.size(); i++) {
				camList.get(i).setCurrentVueMediaItemPosition(0);
				camList.get(i).getVueMediaItems().clear();
			}
		} catch (Exception e) {
			Log.v("Welsanix", "error onPreExecute");
		}

		super.onPreExecute();
	}

	@Override
	protected Boolean doInBackground(Void... arg0) {

		// Exceptions are only logged, and the task reports true regardless.
		try {
			ReloadCameraMediaData(m_iMaxMediaItemsToGet);

		} catch (Exception e) {
			Log.v("Welsanix", "error onResume calling ReloadCameraMediaData in LoadCameraMedia");
		}

		return true;
	}

	@Override
	protected void onPostExecute(Boolean result) {

		super.onPostExecute(result);

		if (_listener != null)
		{
			// Skipped when the task is cancelled, because AsyncTask then calls onCancelled instead
			// of onPostExecute.
			_listener.resultCallback(0L);
		}
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
	}

	private void ReloadCameraMediaData(int iMaxNumber) {
		List<Camera> camList = new ArrayList<Camera>();
		// Repeats the camera selection from onPreExecute, so the same cameras that were cleared
		// are the ones reloaded.
		if (_singleCamera != null) {
			camList.add(_singleCamera);
		} else {
			camList = WelsanixApplication.getInstance().getMyAndFriendCameras();
		}
		VueMediaSearchCriteria criteria = new VueMediaSearchCriteria();
		criteria.startDate = new Date(1, 12, 30);
		criteria.endDate = new Date(4001, 1, 1);
		criteria.maxReturnCount = iMaxNumber;
		criteria.startWith = 0;
		WelsanixApplication instance = WelsanixApplication.getInstance();
		// A one-element array reused for every camera; each getVueMedia call returns before the
		// next camera overwrites it.
		criteria.cameraIds = new int[1];

		// Notifies the adapter once before any query so the view reflects the lists emptied in
		// onPreExecute.
		if (_postView != null && _activity != null && _adapter != null)
		{
			try{
				_postView.post(new Runnable()
				{
					public void run()
					{
						_activity.runOnUiThread(new Runnable()
						{
							public void run()
							{
								_adapter.notifyDataSetChanged();
							}
						});
					}
				});
			}catch(Exception e) {
				Log.d("ReloadCameraMediaData", "Exception In Media Lock", e);
			}
		}

		for (int i = 0; i < camList.size(); i++) {
			// Cancellation is checked only between cameras, never during a service call.
			if (isCancelled()){
				break;
			}
			try {
				Camera theCamera = camList.get(i);
				criteria.cameraIds[0] = theCamera.getCameraId();
								
				ServiceResponse<VueMediaSearchResult> results = instance.getMediaService().getVueMedia(criteria);
				VueMediaSearchResult searchResult = results.response;
				// A null result skips only this camera; the loop goes on to the next one.
				if (searchResult == null)
				{
					continue;
				}

				try
				{
					// Final copies let the posted Runnable, which may run after the loop has moved
					// on, add the right items to the right camera.
					final Camera mediaCamera = theCamera;
					final List<VueMediaItem> mediaItems = searchResult.vueMediaItems;
					// With a list showing, the items are added on the UI thread that its adapter reads on.
					if (_postView == null || _activity == null || _adapter == null) {
					for (VueMediaItem item : searchResult.vueMediaItems) {
						theCamera.getVueMediaItems().add(item);

					}
					}
					
					if (_postView != null && _activity != null && _adapter != null)
					{
						_postView.post(new Runnable()
						{
							public void run()
							{
								_activity.runOnUiThread(new Runnable()
								{
									public void run()
									{
										// Adds and notifies in one UI-thread step, once per camera
										// that returned results.
										mediaCamera.getVueMediaItems().addAll(mediaItems);
										_adapter.notifyDataSetChanged();
									}
								});
							}
						});
					}
				}
				catch(Exception e) {
					Log.d("ReloadCameraMediaData", "Exception In Media Lock", e);
					// Any exception ends the whole reload, so the remaining cameras are never
					// queried.
					return;
				}

			} catch (Exception e) {
				Log.d("ReloadCameraMediaData", "Exception Getting Media Data", e);
				return;
			}
		}
		return;
	}


}
