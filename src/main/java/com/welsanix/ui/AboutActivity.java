/*
 * Shows the app version, the firmware version of up to three gateways and a list of cameras with
 * their firmware versions, and offers a back menu item that closes the screen. onCreate fills in
 * the version text, then the gateway rows, then binds FirmwareVersionAdapter to the cameras
 * returned by the application's getMyNoFriendCameras.
 */
package com.welsanix.ui;

import android.app.ListActivity;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welsanix.R;
import com.welsanix.application.WelsanixApplication;
import com.welsanix.model.Camera;
import com.welsanix.model.VueGateway;

import java.util.List;

public class AboutActivity extends ListActivity{
	private static final String TAG = "AboutActivity";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_dialog);
		String sVer = WelsanixApplication.getInstance().getAppVer();
		if (sVer != null) {
			TextView gw1 = (TextView) findViewById(R.id.about_version);
			// In debug builds the part of the host name before its first dot is appended, so a
			// host of the form name.domain shows the version followed by name.
			if (WelsanixApplication.debug) {   // add the server we are using
				String serverSuffix = WelsanixApplication.host.substring(0, WelsanixApplication.host.indexOf("."));
				gw1.setText(sVer + serverSuffix);
			}
			else
				gw1.setText(sVer);
		}

		setGwVersions();

		setupListView();

	}

	/**
	 * Rows two and three are made visible only when that many gateways exist; the index passed to
	 * getVueFirmwareVersionInHex matches the array index, and gateways past the third are not
	 * shown.
	 */
	private void setGwVersions() {
		VueGateway[] gtw = WelsanixApplication.getInstance().getGateways();
		if (gtw != null) {
			int gwCount = gtw.length;

			TextView gw1 = (TextView) findViewById(R.id.about_gateway1_firmware_version);
			gw1.setText(" " + gtw[0].name + " " +  getString(R.string.gwfw2) + " " + WelsanixApplication.getInstance().getVueFirmwareVersionInHex(0));
			if (gwCount > 1) {
				TextView gw2 = (TextView) findViewById(R.id.about_gateway2_firmware_version);
				LinearLayout ll2 = (LinearLayout) findViewById(R.id.ll_gw2);
				ll2.setVisibility(View.VISIBLE);
				gw2.setText(" " + gtw[1].name + " " + getString(R.string.gwfw2) + " " + WelsanixApplication.getInstance().getVueFirmwareVersionInHex(1));
			}
			if (gwCount > 2) {
				TextView gw3 = (TextView) findViewById(R.id.about_gateway3_firmware_version);
				LinearLayout ll3 = (LinearLayout) findViewById(R.id.ll_gw3);
				ll3.setVisibility(View.VISIBLE);
				gw3.setText(" " + gtw[2].name + " " + getString(R.string.gwfw2) + " " + WelsanixApplication.getInstance().getVueFirmwareVersionInHex(2));
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Lets the application run its own pause handling each time this screen leaves the
		// foreground.
		WelsanixApplication.getInstance().WelsanixOnPause();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.back_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.menu_back:
			Log.i(TAG,"menu_back");
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * The adapter keeps the very list reference returned by the application rather than building
	 * its own.
	 */
	private void setupListView()  {
		List<Camera> data = WelsanixApplication.getInstance().getMyNoFriendCameras();

		setListAdapter(new FirmwareVersionAdapter(data));
	}
	/**
	 * Lists one row per camera, showing its name and its firmware version in hex; a null list
	 * counts as empty.
	 */
	class FirmwareVersionAdapter extends BaseAdapter {
		private List<Camera> firmwareVersions;

		public FirmwareVersionAdapter(List<Camera> list) {
			firmwareVersions = list;
		}

		@Override
		public int getCount() {
			return (firmwareVersions != null) ? firmwareVersions.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			// Out-of-range positions and a null list give null instead of throwing.
			return (firmwareVersions != null && firmwareVersions.size() > position) ? firmwareVersions.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final View view;
			final Camera i = (Camera) getItem(position);

			if (i != null) {
				// Reuses the recycled row view when the list supplies one, inflating a new row
				// only otherwise.
				if (convertView == null)
					view = getLayoutInflater().inflate(R.layout.camera_firmware_row, parent, false);
				else
					view = convertView;
				TextView camera_name = (TextView) view.findViewById(R.id.camera_firmware_name);
				camera_name.setText(i.getName());
				TextView firmware_version = (TextView) view.findViewById(R.id.camera_firmware_version);
				firmware_version.setText(i.getFirmwareVersionInHex());
			} else {
				view = null;
			}

			return view;
		}

	}
}
