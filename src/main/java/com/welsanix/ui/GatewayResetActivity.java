/*
 * Lets the user pick, from up to three of the application's gateways, the ones to reboot, and
 * hands their indexes to the progress screen. onCreate binds the views, then attaches listeners,
 * then fills the checkboxes from the application's gateway array, so findButtons has to run first.
 * The reset button opens a hint dialog when nothing is ticked; otherwise it opens a confirmation
 * dialog whose negative button calls resetGateways. resetGateways packs the ticked indexes into an
 * int array extra, starts the progress screen and finishes this one. The options menu handles
 * exit, which sets the exit result, and back.
 */
package com.welsanix.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckedTextView;

import com.welsanix.R;
import com.welsanix.application.WelsanixApplication;
import com.welsanix.model.VueGateway;

import java.util.ArrayList;
import java.util.List;

public class GatewayResetActivity extends Activity {
	private static final String TAG = "Settings";
	private CheckedTextView checkview_gw1;
	private CheckedTextView checkview_gw2;
	private CheckedTextView checkview_gw3;
	private Button resetgtwbtn;
	protected Context _context;
	/**
	 * Set to the latest instance in onCreate, so it refers to whichever screen was created last,
	 * until that one is destroyed.
	 */
	public static GatewayResetActivity group;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gateway_reset_dialog);
		group = this;
		findButtons();
		setListeners();
		showAllGateways();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clear the field only if it still points here, so destroying an older screen does not
		// drop the reference to a newer one.
		if (group == this)
			group = null;
	}

	private void showAllGateways() {
		boolean isActiveGw = false;

		// A gateway's position in this array is the index later sent to the progress screen. If
		// the array is null, v.length throws inside each try, the exception is swallowed, and the
		// reset button ends up disabled.
		VueGateway v[] = WelsanixApplication.getInstance().getGateways();

		// show only these gateways who is not shared and is active.
		try {
			// A box is shown only when its slot exists, is not shared and is active. An exception
			// on one slot, such as a null element, is swallowed and skips only that slot.
			if (isSet(v, 0) && !v[0].isShared && v[0].isActive) {
				isActiveGw = true;
				checkview_gw1.setVisibility(View.VISIBLE);
				checkview_gw1.setText(v[0].name);
				if (!v[0].isActive) {
					checkview_gw1.setEnabled(false);
				}
			}
		} catch (Exception e) {
		}
		try {
			if (isSet(v, 1) && !v[1].isShared && v[1].isActive) {
				isActiveGw = true;
				checkview_gw2.setVisibility(View.VISIBLE);
				checkview_gw2.setText(v[1].name);
				if (!v[1].isActive) {
					checkview_gw2.setEnabled(false);
				}
			}
		} catch (Exception e) {
		}
		try {
			if (isSet(v, 2) && !v[2].isShared && v[2].isActive) {
				isActiveGw = true;
				checkview_gw3.setVisibility(View.VISIBLE);
				checkview_gw3.setText(v[2].name);
				if (!v[2].isActive) {
					checkview_gw3.setEnabled(false);
				}
			}
		} catch (Exception e) {
		}

		// if no gateways are active, then disable reset gateways button.
		if (!isActiveGw) {
			// No slot qualified, so there is nothing to reset.
			resetgtwbtn.setEnabled(false);
		}
	}

	/**
	 * Checks only that the index is within the array. For example, with a length of 2, indexes 0
	 * and 1 give true and index 2 gives false. A null element still passes.
	 */
	private boolean isSet(VueGateway[] v, int index) {
		if (v.length > index) {
			return true;
		} else {
			return false;
		}
	}

	int myProgress = 0;

	/**
	 * The other setup methods dereference these fields, so this must run first in onCreate.
	 */
	private void findButtons() {
		resetgtwbtn = (Button) this.findViewById(R.id.resetgate);
		checkview_gw1 = (CheckedTextView) this.findViewById(R.id.gwTextView1);
		checkview_gw2 = (CheckedTextView) this.findViewById(R.id.gwTextView2);
		checkview_gw3 = (CheckedTextView) this.findViewById(R.id.gwTextView3);
	}

	private void setListeners() {

		resetgtwbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (gatewaysSelected()) {
					promptConfirmReset();
				} else {
					promptSelectGw();
				}
			}
		});

		// The listener toggles the box itself, because a CheckedTextView does not change its
		// checked state on click alone. gatewaysSelected and getRebootList read that state.
		checkview_gw1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckedTextView ctv = ((CheckedTextView) v);
				ctv.toggle();
			}
		});

		checkview_gw2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckedTextView ctv = ((CheckedTextView) v);
				ctv.toggle();
			}
		});
		checkview_gw3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckedTextView ctv = ((CheckedTextView) v);
				ctv.toggle();
			}
		});
	}

	private boolean gatewaysSelected() {
		return checkview_gw1.isChecked() || checkview_gw2.isChecked()
				|| checkview_gw3.isChecked();
	}

	/**
	 * Indexes are added in box order. For example, if the first and third boxes are ticked, the
	 * result is {0, 2}.
	 */
	private int[] getRebootList() {
		List<Integer> gw = new ArrayList<Integer>();
		if (checkview_gw1.isChecked()) {
			gw.add(0);
		}
		if (checkview_gw2.isChecked()) {
			gw.add(1);
		}
		if (checkview_gw3.isChecked()) {
			gw.add(2);
		}

		int result[] = new int[gw.size()];
		int i = 0;
		for (Integer e : gw) {
			result[i++] = e;
		}
		return result;
	}

	/**
	 * An informational dialog only; its button closes it and does nothing else.
	 */
	private void promptSelectGw() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.selectGw));
		builder.setPositiveButton(getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		builder.show();
	}

	private void promptConfirmReset() {

		DialogClickListener dialogClickListener = new DialogClickListener();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		// The negative button carries the ok label and the positive button carries cancel.
		// DialogClickListener depends on that pairing.
		builder.setMessage(getString(R.string.confirmRebootGw))
				.setNegativeButton(getString(R.string.ok),
						dialogClickListener)
				.setPositiveButton(getString(R.string.cancel),
						dialogClickListener).show();
	}

	private void resetGateways() {

		Intent myIntent = new Intent(GatewayResetActivity.this,
				GatewayResetProgress.class);
		myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The key "gw" must match the key GatewayResetProgress reads.
		myIntent.putExtra("gw", getRebootList());

		startActivityForResult(myIntent, BaseActivity.RESULT_DEFAULT);

		// This screen closes right away, so no result from that request ever comes back here.
		finish();
	}

	private class DialogClickListener implements
			DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// BUTTON_NEGATIVE, the ok button, starts the reset. BUTTON_POSITIVE, the cancel
			// button, only lets the dialog close.
			switch (which) {
			case DialogInterface.BUTTON_NEGATIVE:
				resetGateways();
				break;
			case DialogInterface.BUTTON_POSITIVE:
				break;
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// This screen reuses the camera grid menu, but only exit and back are handled here. Any
		// other item falls through to super.
		getMenuInflater().inflate(R.menu.all_cameras_grid_view_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retValue = true;
		switch (item.getItemId()) {
		case R.id.menu_exit: {
			Log.i(TAG, "menu_exit");
			// The exit result is the signal that callers check.
			setResult(BaseActivity.RESULT_EXIT);
			finish();
		}
			break;
		case R.id.menu_back: {
			Log.i(TAG, "menu_back");
			// Back finishes without setting a result, so the caller gets the default cancelled
			// result, not the exit one.
			finish();
		}
			break;

		default:
			retValue = super.onOptionsItemSelected(item);
			break;
		}
		return retValue;
	}
}
