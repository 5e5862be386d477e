/*
 * Sends a reset request to each gateway chosen on the previous screen, shows a fixed two-minute
 * progress bar, and then opens the login screen. onCreate reads the "gw" index array before
 * resetgateway starts two independent pieces of work. ResetGatewayTask maps each index to its
 * gateway and to the first active camera on that gateway. For each pair that has a proxy and a
 * camera, it opens a broker client and sends one RESET_GATEWAY message. A plain thread advances
 * the bar one step at a time, posting each value through handler. The bar's timing does not wait
 * for the task.
 */
package com.welsanix.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import com.welsanix.R;
import com.welsanix.application.WelsanixApplication;
import com.welsanix.login;
import com.welsanix.model.Camera;
import com.welsanix.model.GatewayRequestMessage;
import com.welsanix.model.VueGateway;
import com.welsanix.model.gateway.VueGatewayProxy;
import com.welsanix.service.Msg;
import com.welsanix.service.ServiceException;
import com.welsanix.service.SimpleBrokerClient;

import java.util.ArrayList;
import java.util.List;

public class GatewayResetProgress extends Activity {

	private int progress = 0;
	private ProgressBar progressBar;
	private int progressStatus = 0;
	/**
	 * It is created during field initialization on the UI thread, so runnables posted to it run on
	 * the main thread.
	 */
	private Handler handler = new Handler();
	private int[] rebootList;
	int myProgress = 0;

	/**
	 * 2 * 60 * 10 = 1200 ms per step. One hundred steps take 120000 ms, which is two minutes.
	 */
	private static final int TWO_MINUTES_MILLISECONDS_DIV_100 = 2 * 60 * 10;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();

		// passed parameter shuld be array of gateway(index) that needs reset.
		if (extras != null) {
			// Without extras, rebootList stays null, and doInBackground reads its length.
			rebootList = extras.getIntArray("gw");
		}
		setContentView(R.layout.gateway_reset_progress);
		resetgateway();

	}

	public void resetgateway() {

		progressBar = (ProgressBar) findViewById(R.id.progressbar);
		progressBar.setVisibility(View.VISIBLE);
		ResetGatewayTask resetGatewayTask = new ResetGatewayTask();
		resetGatewayTask.execute();

		// Start long running operation in a background thread
		new Thread(new Runnable() {
			@Override
			public void run() {
				while (progressStatus < 100) {
					// doSomeWork() will return progress %, 100 = 2 minutes as
					// we used 2 min for both camera and gateway
					try {
						// Each call sleeps 1.2 s and returns the incremented counter. If the sleep
						// is interrupted, progressStatus keeps its old value and the loop runs
						// again.
						progressStatus = doSomeWork();
					} catch (InterruptedException e) {

					}

					// Update the progress bar
					handler.post(new Runnable() {
						@Override
						public void run() {
							// The bar may only be changed on the UI thread, so each update is
							// posted.
							progressBar.setProgress(progressStatus);
						}
					});
				}

				// Send the user back to the login screen.
				handler.post(new Runnable() {
					@Override
					public void run() {
						progressBar.setVisibility(View.GONE);
						WelsanixApplication.getInstance().islogin = true;
						Intent intent = new Intent(GatewayResetProgress.this,
                                login.class);
						startActivity(intent);
					}
				});
			}

			private int doSomeWork() throws InterruptedException {
				Thread.sleep(TWO_MINUTES_MILLISECONDS_DIV_100);
				return ++progress;
			}
		}).start();

	}

	private class ResetGatewayTask extends AsyncTask<Void, Void, Boolean> {

		public ResetGatewayTask() {
		}

		protected Boolean doInBackground(Void... arg0) {

			VueGateway vueGateway[] = WelsanixApplication.getInstance()
					.getGateways();
			List<VueGateway> rebootGatewayList = new ArrayList<VueGateway>();
			List<Camera> rebootCameraList = new ArrayList<Camera>();
			int i;
			// Every index must be within the application's gateway array, or the lookup throws.
			for (i = 0; i < rebootList.length; i++) {
				rebootGatewayList.add(vueGateway[rebootList[i]]);
				// The camera may be null. It is still added, so the camera list stays aligned with
				// the gateway list by position.
				rebootCameraList.add(getActiveCameraForGateway(vueGateway[rebootList[i]]));
			}
			if (( rebootGatewayList.size() > 0) && (rebootCameraList.size()>0)){
				// One message object is built once and sent to every selected gateway.
				GatewayRequestMessage grm = new GatewayRequestMessage();
				// reboot gateway request
				grm.type = Msg.RESET_GATEWAY;
				grm.id = 1;
				grm.data = null;

				for(i=0;i<rebootGatewayList.size();i++){
					
					VueGateway vgw = rebootGatewayList.get(i);
					Camera cam = rebootCameraList.get(i);
					
					VueGatewayProxy vueGatewayProxy = WelsanixApplication.getInstance()
							.getGatewayService()
							.getVueGatewayProxy(vgw.id);
					boolean isSSL = vgw.isSSL;
					
					if(vueGatewayProxy != null && cam != null){					
						SimpleBrokerClient simpleBrokerClient = new SimpleBrokerClient(
								vueGatewayProxy.brokerIPAddress,
								vueGatewayProxy.brokerPort, vgw,cam, isSSL);
						// A failed connect is only logged, and the send below is still attempted.
						try {
							simpleBrokerClient.connect(false);
						} catch (ServiceException  e) {
							Log.v("REBOOT GW","reboot ServiceException:"+e.toString());
						}
						simpleBrokerClient.sendImmediateMessage(grm);
					}else{
						Log.v("REBOOT GW"," not initalized, has null value");
					}
				}

				
			}
			return true;
		}
		
		/**
		 * Returns the first camera in the application's list that is on this gateway and active,
		 * or null if there is no list or no match. Each camera checked is refreshed through the
		 * camera controller before its fields are compared.
		 */
		private Camera getActiveCameraForGateway(VueGateway vgw) {

			Camera _camera = null;
			List<Camera> camerasList = WelsanixApplication.getInstance()
					.getMyCameras();

			if (camerasList != null) {
				for (Camera camera : camerasList) {
					WelsanixApplication.getInstance()
							.getCameraController().getCameraInfo(camera);
					if (camera.getGatewayId() == vgw.id && camera.isActive()) {
						_camera = camera;
						break;
					}
				}
			}
			return _camera;
		}
		protected void onPreExecute() {
			super.onPreExecute();
		}

		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
		}

		protected void onCancelled() {
			super.onCancelled();
		}

	}
}
