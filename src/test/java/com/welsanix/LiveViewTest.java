package com.welsanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.welsanix.application.WelsanixApplication;
import com.welsanix.model.Camera;
import com.welsanix.ui.AllCamerasActivity;
import com.welsanix.ui.CameraSelectActivity;
import com.welsanix.ui.CameraSelectActivityGroup;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveViewTest {
	StandIns standIns;

	@After
	public void stop() throws Exception {
		standIns.stop();
	}

	static AllCamerasActivity logIn(String user, String password) throws Exception {
		Activity login = AppStart.launch(null);
		StandIns.typeAndLogin(login, user, password);
		return StandIns.next(login, AllCamerasActivity.class);
	}

	static Camera camera(String name) {
		for (Camera c : WelsanixApplication.getInstance().getMyAndFriendCameras())
			if (c.getName().equals(name))
				return c;
		throw new AssertionError(name);
	}

	static Bitmap shown(View view) {
		return ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
	}

	/** Taps the camera's row on the list and brings up the live view that it opens. */
	static CameraSelectActivity open(AllCamerasActivity list, String name) throws Exception {
		ListView rows = list.getListView();
		int position = WelsanixApplication.getInstance().getMyAndFriendCameras().indexOf(camera(name));
		rows.performItemClick(rows.getAdapter().getView(position, null, rows), position, position);
		CameraSelectActivityGroup group = StandIns.next(list, CameraSelectActivityGroup.class);
		return (CameraSelectActivity) group.getLocalActivityManager().getActivity("1");
	}

	@Test
	public void listShowsBatteryAndSignalThatTheGatewayReports() throws Exception {
		standIns = new StandIns();
		AllCamerasActivity list = logIn("alice", "secret");
		Camera front = camera("Front");
		StandIns.waitFor(() -> front.get_batteryLevel() == 1);
		View row = list.getListView().getChildAt(0);
		StandIns.waitFor(() -> shown(row.findViewById(R.id.camera_row_battery)) == front.getBatteryImage());
		assertSame(front.getRSSIImage(), shown(row.findViewById(R.id.camera_row_rssi)));
		assertEquals(2, standIns.gateway.frames(72).stream().filter(f -> f.sensor() == 0xffffffffL).count());
	}

	@Test
	public void playStreamsImagesAndPauseStopsThem() throws Exception {
		standIns = new StandIns();
		CameraSelectActivity live = open(logIn("alice", "secret"), "Front");
		Camera front = camera("Front");
		StandIns.waitFor(() -> front.isStreaming() && front.getReceivedImages() >= 2);
		Bitmap first = shown(live.findViewById(R.id.ImageViewSingleCamera)).copy(Bitmap.Config.ARGB_8888, false);
		int received = front.getReceivedImages();
		StandIns.waitFor(() -> front.getReceivedImages() > received + 1);
		assertFalse(first.sameAs(shown(live.findViewById(R.id.ImageViewSingleCamera))));
		assertEquals(3, standIns.gateway.frames(33).get(0).data[6]);

		live.findViewById(R.id.ButtonPlayPause).performClick();
		StandIns.waitFor(() -> !front.isStreaming() && standIns.gateway.frames(36).size() == 1);
		assertEquals(1, standIns.cloud.requests("StopStream").size());
	}

	@Test
	public void snapshotSavesTheImage() throws Exception {
		standIns = new StandIns();
		CameraSelectActivity live = open(logIn("alice", "secret"), "Front");
		Camera front = camera("Front");
		StandIns.waitFor(() -> front.getReceivedImages() >= 1);
		live.findViewById(R.id.ButtonSnapShot).performClick();
		File pictures = live.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		StandIns.waitFor(() -> pictures.list() != null && pictures.list().length == 1);
		assertEquals(1, standIns.cloud.requests("RecordSnapshot").size());
		assertTrue(new File(pictures, pictures.list()[0]).length() > 0);
	}
}
