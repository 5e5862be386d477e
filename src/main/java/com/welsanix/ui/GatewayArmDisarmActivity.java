package com.welsanix.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckedTextView;

import com.welsanix.R;
import com.welsanix.application.WelsanixApplication;
import com.welsanix.model.Camera;
import com.welsanix.model.VueGateway;
import com.welsanix.model.camera.AutoRecordModeType;

import java.util.ArrayList;
import java.util.List;

/**
 * Arms or disarms motion cameras on up to three selected gateways; views beyond the gateway count
 * stay at their layout defaults.
 */
public class GatewayArmDisarmActivity extends Activity {
	private Button armbtn;
	private Button disarmbtn;
	private CheckedTextView gw1;
	private CheckedTextView gw2;
	private CheckedTextView gw3;
	private List<Camera> _motionCams;
	private VueGateway[] _gateways; 
	private boolean wasMotionOn;
	private boolean allCameraMotionOn; 
	public static GatewayArmDisarmActivity group;
	public List<Camera> _cams = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera_arm_disarm_dialog);
		group = this;
		_motionCams = new ArrayList<Camera>();
		// Only the first three gateways are shown; any beyond index 2 cannot be selected.
		_gateways = WelsanixApplication.getInstance().getGateways();

		findButtons();
		setListeners();
		showAllGateways();

	}

	private void setListeners() {
		// Set listeners for the arm button
		armbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				armDisarmCameras(AutoRecordModeType.MOTION_SENSOR_ARMED);
			}
		});

		// Set listeners for the disarm button
		disarmbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				armDisarmCameras(AutoRecordModeType.MOTION_SENSOR_DISARMED);
			}
		});

		gw1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View gwSelect) {
				// This will set the textviews to a checked state
				((CheckedTextView) gwSelect).toggle();
			}
		});
		gw2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View gwSelect) {
				// This will set the textviews to a checked state
				((CheckedTextView) gwSelect).toggle();				
			}
		});

		gw3.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View gwSelect) {
				// This will set the textviews to a checked state
				((CheckedTextView) gwSelect).toggle();
			}
		});
	}

	private void findButtons() {
		armbtn = (Button)findViewById(R.id.armCameras);
		disarmbtn = (Button)findViewById(R.id.disarmCameras);
		gw1 = (CheckedTextView)findViewById(R.id.gwTextView1);
		gw2 = (CheckedTextView)findViewById(R.id.gwTextView2);
		gw3 = (CheckedTextView)findViewById(R.id.gwTextView3);
	}

	/* Method to show the gateways as checkable entries */
	private void showAllGateways() {
		boolean isGwActive = false;
		if(isSet(_gateways, 0)) {
			gw1.setText(_gateways[0].name);
			if(_gateways[0].isActive == false) {
				gw1.setEnabled(false);
			}else {
				isGwActive = true;
			}
		}
		if(isSet(_gateways, 1)) {
			gw2.setVisibility(View.VISIBLE);
			gw2.setText(_gateways[1].name);
			if(_gateways[1].isActive == false) {
				gw2.setEnabled(false);
			}else {
				isGwActive = true;
			}
		}
		if(isSet(_gateways, 2)) {
			gw3.setVisibility(View.VISIBLE);
			gw3.setText(_gateways[2].name);
			if(_gateways[2].isActive == false) {
				gw3.setEnabled(false);
			}else {
				isGwActive = true;
			}
		}
		// If no listed gateway is active both action buttons are disabled.
		if(isGwActive == false) {
			armbtn.setEnabled(false);
			disarmbtn.setEnabled(false);
		}

	}


	private boolean isSet(VueGateway v[], int index) {
		// True when the array has an entry at index, e.g. length 2 gives true for 0 and 1, false
		// for 2.
		return v.length > index;
	}

	private void armDisarmCameras(AutoRecordModeType optionMode) {
		ArrayList<Integer> gwIds = new ArrayList<Integer>();
		_cams = new ArrayList<Camera>();
		if(isSet(_gateways, 0)) {
			// A gateway counts only if it is active and its row is checked.
			if(_gateways[0].isActive && gw1.isChecked()) {
				gwIds.add(_gateways[0].id);
			}
		}
		if(isSet(_gateways, 1)) {
			if(_gateways[1].isActive && gw2.isChecked()) {
				gwIds.add(_gateways[1].id);
			}
		}
		if(isSet(_gateways, 2)) {
			if(_gateways[2].isActive && gw3.isChecked()) {
				gwIds.add(_gateways[2].id);
			}
		}	

		// Works on the application's shared motion camera list, keeping only cameras on the
		// selected gateways.
		_motionCams = WelsanixApplication.getInstance()._motionCameras;
		for(int i = 0; i < _motionCams.size(); i++) {
			if(gwIds.contains(_motionCams.get(i).getGatewayId())) {
				_cams.add(_motionCams.get(i));
			}
		}
		if(_cams.size() > 0) {
			for (int i = 0; i < _cams.size(); i++) {
				// The state before the change is recorded so a camera already in the requested
				// mode is not sent anything.
				wasMotionOn = _cams.get(i).isMotionSensorOn();
				// if camera is offline, don't arm or disarm
				if(GatewayArmDisarmActivity.this.getString(R.string.connected).equals(_cams.get(i).getStatus()) || 
						GatewayArmDisarmActivity.this.getString(R.string.event_in_progress).equals(_cams.get(i).getStatus())) 				{	 
					if(optionMode.equals(AutoRecordModeType.MOTION_SENSOR_ARMED)) {
						allCameraMotionOn = true;
					}else {
						allCameraMotionOn = false;
					}

					// check if previous armdisarm state is same as new one
					// motionSensorOn is true, allCameraMotionOn is false
					// motionSensorOn is false, allCameraMotionOn is true
					// not allowed when armdisarm state is same as previous state
					if((wasMotionOn == true && allCameraMotionOn == false) || (wasMotionOn == false && allCameraMotionOn == true))
					{
						// The task takes the camera at this index of _cams when it is made, since
						// _cams is replaced on each armDisarmCameras call.
						AllCameraArmDisarmTask allCameraArmDisarmTask = new AllCameraArmDisarmTask(optionMode, i, wasMotionOn);
						allCameraArmDisarmTask.execute();
					}
				}
				// finish() is called on every loop pass, so once any camera matches the screen
				// closes while tasks keep running.
				finish();
			}
		}else {
			// No matching camera, including when nothing was checked, asks the user to pick a
			// gateway instead of closing.
			promptSelectGw();
		}

	}

	private byte[] buildMessage(final Camera c)
	{
		byte[] message = null;
		if(c != null)
		{
			message = WelsanixApplication.getInstance().getCameraController().buildArmDisarmSensorMessage(c, c.isMotionSensorOn());
		}
		return message;
	}

	/**
	 * 
	 * Displays an alert dialog asking the user to select a gateway
	 * 
	 * 
	 */
	private void promptSelectGw()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.selectGw));

		// OK is selected and the dialog is canceled
		builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		// show the dialog
		builder.show();
	}

	/**
	 * AsyncTask for making all cams arm/disarm
	 */
	private class AllCameraArmDisarmTask extends AsyncTask<Void, Void, Boolean>
	{
		public AutoRecordModeType optionMode;
		int cameraPos;
		boolean prevArmOn;
		final Camera camera;

		public AllCameraArmDisarmTask(AutoRecordModeType optionMode, int cameraPos, boolean prevArmOn)
		{
			// init the mode to apply
			this.optionMode = optionMode;

			// init the camera pos
			this.cameraPos = cameraPos;
			this.prevArmOn = prevArmOn;
			this.camera = _cams.get(cameraPos);
		}

		/**
		 * Persists the option and sends arm/disarm to the camera
		 * 
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected Boolean doInBackground(Void... arg0) 
		{
			boolean result = false;
			boolean rcvd;

			// persist the new mode
			rcvd = WelsanixApplication.getInstance().getCameraService().updateAutoRecordModeType(
					camera.getSensorAddress(), 
					camera.getVueCamera().gatewayId, 
					optionMode);

			// check to see if it was successful
			if(rcvd)
			{	
				// track arm/disarm changed
				WelsanixApplication.getInstance().trackGenericEvent(R.string.kEventChangedArmed_m);

				// build the messsage
				final byte[] message = WelsanixApplication.getInstance().getCameraController().buildArmDisarmSensorMessage(camera, 
						optionMode == AutoRecordModeType.MOTION_SENSOR_ARMED);

				// send it
				WelsanixApplication.getInstance().getCameraController().sendArmDisarm(message, camera); 
				// save the state
				camera.setMotionSensorOn(optionMode == AutoRecordModeType.MOTION_SENSOR_ARMED, true);
				result = true;
			}
			else  // not successful
			{
				// The result is true on both paths and onPostExecute does not use it.
				result = true;
			}

			return result;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(final Boolean result) 
		{
			super.onPostExecute(result);
		}

		@Override
		protected void onCancelled()
		{
			super.onCancelled();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.all_cameras_grid_view_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		case R.id.menu_back:
			finish();
			result = true;
			break;
		case R.id.menu_exit:
			setResult(BaseActivity.RESULT_EXIT);
			finish();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
}
