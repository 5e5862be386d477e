/*
 * Exercises the camera list and the live view against standIns: battery, signal and thumbnails on
 * list rows, streaming, pause, snapshot, record, brightness, swiping between cameras, a TLS
 * gateway and a gateway that stops answering. The static helpers log in through the launcher, find
 * cameras by name in getMyAndFriendCameras and open a camera's live view by clicking its row.
 * AccountScreensTest reuses logIn.
 */
package com.welsanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welsanix.application.WelsanixApplication;
import com.welsanix.model.Camera;
import com.welsanix.stubs.CloudStandIn;
import com.welsanix.ui.AllCamerasActivity;
import com.welsanix.ui.CameraSelectActivity;
import com.welsanix.ui.CameraSelectActivityGroup;

/**
 * Native graphics gives real Bitmap decoding and pixels, which the JPEG thumbnail and image
 * comparisons rely on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveViewTest {
	/**
	 * Each test creates its own, one of them with the TLS gateway, and stop() closes it
	 * afterwards.
	 */
	StandIns standIns;

	@After
	public void stop() throws Exception {
		standIns.stop();
	}

	/**
	 * Returns once the login screen has handed over to AllCamerasActivity.
	 */
	static AllCamerasActivity logIn(String user, String password) throws Exception {
		Activity login = AppStart.launch(null);
		StandIns.typeAndLogin(login, user, password);
		return StandIns.next(login, AllCamerasActivity.class);
	}

	static Camera camera(String name) {
		for (Camera c : WelsanixApplication.getInstance().getMyAndFriendCameras())
			if (c.getName().equals(name))
				return c;
		// Carries the missing name, so a failing test shows which camera was looked up.
		throw new AssertionError(name);
	}

	/**
	 * Throws ClassCastException unless the view is an ImageView showing a BitmapDrawable.
	 */
	static Bitmap shown(View view) {
		return ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
	}

	/** Taps the camera's row on the list and brings up the live view that it opens. */
	static CameraSelectActivity open(AllCamerasActivity list, String name) throws Exception {
		// The live view is the group's current child activity.
		return (CameraSelectActivity) openGroup(list, name).get().getCurrentActivity();
	}

	static ActivityController<CameraSelectActivityGroup> openGroup(AllCamerasActivity list, String name) throws Exception {
		ListView rows = list.getListView();
		// Rows are taken to follow getMyAndFriendCameras order, so the camera's index there is its
		// row position.
		int position = WelsanixApplication.getInstance().getMyAndFriendCameras().indexOf(camera(name));
		rows.performItemClick(rows.getAdapter().getView(position, null, rows), position, position);
		return StandIns.nextController(list, CameraSelectActivityGroup.class);
	}

	/**
	 * Waits until the gateway's report sets battery level 1. It then checks that the row shows the
	 * very Bitmap objects the camera hands out, and that two frame 72 carried sensor 0xffffffff.
	 */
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
	public void newThumbnailStaysOnTheRowWhenTheListRedraws() throws Exception {
		standIns = new StandIns();
		AllCamerasActivity list = logIn("alice", "secret");
		ListView rows = list.getListView();
		View row = rows.getChildAt(0);
		// Builds a solid red 64 by 48 JPEG with java.awt on the host JVM to send as a camera
		// image.
		java.awt.image.BufferedImage red = new java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics g = red.getGraphics();
		g.setColor(java.awt.Color.RED);
		g.fillRect(0, 0, 64, 48);
		java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
		javax.imageio.ImageIO.write(red, "jpg", jpeg);
		// Waits for the app's frame 72 to the Home gateway before sending the event for sensor
		// 1001.
		StandIns.waitFor(() -> standIns.gateway.frames(72).stream().anyMatch(f -> f.mac == PanZoomAndGridTest.HOME_MAC && f.sensor() == 0xffffffffL));
		standIns.gateway.event(PanZoomAndGridTest.HOME_MAC, 1001, 33, jpeg.toByteArray());
		StandIns.waitFor(() -> isRed(shown(row.findViewById(R.id.camera_row_image))));
		// Passing the old row as convertView checks that a redraw reusing the view keeps the new
		// thumbnail.
		View redrawn = rows.getAdapter().getView(0, row, rows);
		assertTrue(isRed(shown(redrawn.findViewById(R.id.camera_row_image))));
	}

	static boolean isRed(Bitmap bitmap) {
		// Samples only the middle pixel, and the loose bounds allow for JPEG colour error: 250,8,4
		// passes, while 180,0,0 does not.
		int middle = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
		return android.graphics.Color.red(middle) > 200 && android.graphics.Color.green(middle) < 60;
	}

	/**
	 * Needs at least two images and then more. The first one is copied so that the comparison uses
	 * its pixels at that moment, even if the same Bitmap object is drawn into later.
	 */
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

		// Pausing must stop streaming, send one frame 36 and make one StopStream request.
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
		// Waits for exactly one non-empty file in the pictures folder that FileSaver writes to.
		StandIns.waitFor(() -> pictures.listFiles() != null && pictures.listFiles().length == 1 && pictures.listFiles()[0].length() > 0);
		assertEquals(1, standIns.cloud.requests("RecordSnapshot").size());
	}

	@Test
	public void recordStartsAndStopsOnTheGateway() throws Exception {
		standIns = new StandIns();
		CameraSelectActivity live = open(logIn("alice", "secret"), "Front");
		Camera front = camera("Front");
		// Waits for the buttons to be enabled before each tap; the first press must send frame 70
		// and start recording, and the second must send frame 71 for sensor 1001.
		StandIns.waitFor(() -> front.getReceivedImages() >= 1 && live.isButtonsEnabled());
		live.findViewById(R.id.ButtonRecord).performClick();
		StandIns.waitFor(() -> standIns.gateway.frames(70).size() == 1 && live.isButtonsEnabled());
		assertTrue(front.isRecording());
		live.findViewById(R.id.ButtonRecord).performClick();
		StandIns.waitFor(() -> standIns.gateway.frames(71).size() == 1);
		assertEquals(1001, standIns.gateway.frames(71).get(0).registeredSensor);
		assertEquals(1, standIns.cloud.requests("StartStream").size());
	}

	@Test
	public void brightnessChangeIsSentAndShown() throws Exception {
		standIns = new StandIns();
		CameraSelectActivity live = open(logIn("alice", "secret"), "Front");
		Camera front = camera("Front");
		StandIns.waitFor(() -> front.getReceivedImages() >= 1 && live.isButtonsEnabled());
		live.findViewById(R.id.ButtonBrightnessChange).performClick();
		// Button 2 of the brightness chooser must give Brightness BrightLight in UpdateCamera and,
		// in a later frame 33, byte 11 set to 1.
		live.findViewById(R.id.BrightnessChangeViewButton_2).performClick();
		StandIns.waitFor(() -> standIns.cloud.requests("UpdateCamera").size() == 1 && live.isButtonsEnabled());
		assertEquals("BrightLight", CloudStandIn.text(standIns.cloud.requests("UpdateCamera").get(0), "Brightness"));
		StandIns.waitFor(() -> standIns.gateway.frames(33).stream().anyMatch(f -> f.data[11] == 1));
		assertEquals(R.drawable.light_change_bright,
				shadowOf(((ImageView) live.findViewById(R.id.ButtonBrightnessChange)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void swipeShowsTheNextCamera() throws Exception {
		standIns = new StandIns();
		CameraSelectActivityGroup group = openGroup(logIn("alice", "secret"), "Front").get();
		CameraSelectActivity live = (CameraSelectActivity) group.getCurrentActivity();
		StandIns.waitFor(() -> camera("Front").getReceivedImages() >= 1 && live.isButtonsEnabled());
		// A right-to-left drag on the group of 200 pixels over 100 milliseconds, from x 300 to x
		// 100 at y 100.
		group.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 100, 0));
		group.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 200, 100, 0));
		group.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 100, 100, 0));
		StandIns.waitFor(() -> group.getCurrentActivity() != live);
		CameraSelectActivity next = (CameraSelectActivity) group.getCurrentActivity();
		// Expects Back to follow Front.
		assertEquals("Back", ((TextView) next.findViewById(R.id.CameraNameCameraSelect)).getText().toString());
		StandIns.waitFor(() -> camera("Back").getReceivedImages() >= 1);
	}

	@Test
	public void imageBytesThatDoNotDecodeKeepTheThumbnail() throws Exception {
		standIns = new StandIns();
		Camera camera = new Camera("Test");
		Bitmap before = camera.getThumbnail();
		// Three bytes that do not form an image must leave the same thumbnail object in place.
		camera.setLastImageData(new byte[] { 1, 2, 3 });
		assertSame(before, camera.getThumbnail());
	}

	@Test
	public void tlsGatewayStreamsToo() throws Exception {
		// true adds the TLS gateway; this account's Porch camera is served there, and the plain
		// gateway must see no frame 72.
		standIns = new StandIns(true);
		open(logIn("carol", "secret3"), "Porch");
		StandIns.waitFor(() -> camera("Porch").getReceivedImages() >= 2);
		assertEquals(3001, standIns.sslGateway.frames(33).get(0).sensor());
		assertTrue(standIns.gateway.frames(72).isEmpty());
	}

	@Test
	public void gatewayThatStopsAnsweringShowsLostConnection() throws Exception {
		standIns = new StandIns();
		CameraSelectActivity live = open(logIn("alice", "secret"), "Front");
		StandIns.waitFor(() -> camera("Front").getReceivedImages() >= 1 && live.isButtonsEnabled());
		// Stopping the gateway mid-stream must end in a dialog titled with error4, waited for with
		// the longer limit of 75.
		standIns.gateway.stop();
		StandIns.waitFor(() -> ShadowDialog.getLatestDialog() != null && live.getString(R.string.error4)
				.equals(String.valueOf(shadowOf(ShadowDialog.getLatestDialog()).getTitle())), 75);
	}
}
