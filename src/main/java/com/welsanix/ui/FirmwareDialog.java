package com.welsanix.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.welsanix.R;
import com.welsanix.application.WelsanixApplication;

public class FirmwareDialog {
	
	interface OnFirmwareUpgradeTaskComplete {
		public void onFirmwareUpgradeTaskComplete();
	}	
	interface OnConfirmUpdateYes {
		public void onConfirmUpdateYes();
	}
	interface OnConfirmUpdateNo {
		public void onConfirmUpdateNo();
	}
 	/**
 	 * Always returns true. The static _activity keeps the last activity shown; the click
 	 * listeners check and call the activity captured here.
 	 */
 	static boolean show(Activity activity) {

 		_activity = activity;
		Context context = activity.getApplicationContext();

		Dialog d = new Dialog(activity);

		StringBuilder sb = new StringBuilder();
		String noButtonText = context.getString(R.string.update_later);
		
		
		// Counts add forced and optional updates; the base station count is printed even when
		// zero.
		int gwUpdateCount = WelsanixApplication.getInstance().getForcedUpdateGatewayCount()
							+ WelsanixApplication.getInstance().getOptionalUpdateGatewayCount();
		int camUpdateCount = WelsanixApplication.getInstance().getForcedUpdateCamCount()
				+ WelsanixApplication.getInstance().getOptionalUpdateCamCount();
		// The duration depends on whether any base station is updated.
		int time = WelsanixApplication.getInstance().getUpdateTime(gwUpdateCount > 0);

		sb.append("You have " + gwUpdateCount + " Base Station(s) ");
		if(camUpdateCount > 0) {
			sb.append("and " + camUpdateCount + " camera(s) ");
		}
		sb.append( "that will be updated. " + "This process will take up to " + time + " minute(s) to complete. " +
				"You will not be able to login during this time.");
		
		// create view and put dialog text in
		d.setContentView(R.layout.firmware_update_dialog);
		d.setTitle("Confirm update");
		TextView t = (TextView)d.findViewById(R.id.updateTextView);
		t.setText(sb);
		d.show();
		
		// capture yes button so we can bind the listener to the callback
		Button update = (Button)d.findViewById(R.id.btn_update);
		
		// capture no button so we can bind the listener to the callback
		Button no = (Button)d.findViewById(R.id.btn_no);
		no.setText(noButtonText);

		// bind the yes and no listeners to the activity callbacks
		update.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// If the activity does not implement the callback the dialog is not dismissed by
				// this button.
				if(activity instanceof OnConfirmUpdateYes)
				{
					((OnConfirmUpdateYes)activity).onConfirmUpdateYes();
					d.dismiss();
				}
			}
		});
		no.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(activity instanceof OnConfirmUpdateNo)
				{
					((OnConfirmUpdateNo)activity).onConfirmUpdateNo();
					d.dismiss();
				}
			}
		});
		
		// shown
		return true;
	}
	static private Activity _activity;
}
