/*
 * Robolectric tests of the pan-and-zoom screen and the all-cameras grid, run against the local
 * servers that StandIns starts before each test and closes after it. Each test logs in through
 * LiveViewTest, moves from screen to screen with StandIns.next or nextController, and uses
 * StandIns.waitFor to run the main looper until a condition holds. Results are checked on the
 * views and on the frames the gateway recorded, fetched by numeric type. Counts taken before an
 * action let a later wait see only the frames that action caused.
 */
package com.welsanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Set;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.widget.GridView;

import com.welsanix.stubs.GatewayStandIn;
import com.welsanix.ui.AllCameraGridViewActivity;
import com.welsanix.ui.AllCamerasActivity;
import com.welsanix.ui.CameraPanZoomActiviy;
import com.welsanix.ui.CameraSelectActivity;
import com.welsanix.ui.CameraSelectActivityGroup;

/**
 * NATIVE graphics mode makes bitmaps use Android's real graphics code, so the sizes the crop
 * assertions compare are actual ones.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PanZoomAndGridTest {
	/**
	 * Used only as the first argument of gateway.event in the motion test.
	 */
	static final long HOME_MAC = 146666422273L;
	StandIns standIns;

	@Before
	public void start() throws Exception {
		// Built without the TLS gateway. It points the JVM's HTTP proxy at the cloud server, so
		// the app's service calls reach it.
		standIns = new StandIns();
	}

	@After
	public void stop() throws Exception {
		// Closes every screen registered through StandIns.started, newest first, then stops
		// brokers, background tasks and servers. This keeps an open screen from leaking into the
		// next test.
		standIns.stop();
	}

	@Test
	public void zoomShowsTheCropAndReachesTheGatewayInTheNextStream() throws Exception {
		AllCamerasActivity list = LiveViewTest.logIn("alice", "secret");
		ActivityController<CameraSelectActivityGroup> group = LiveViewTest.openGroup(list, "Front");
		CameraSelectActivity live = (CameraSelectActivity) group.get().getCurrentActivity();
		// waitFor idles the main looper and polls every 20 ms, failing with "timed out" after 20
		// s. Clicking before buttons are enabled would do nothing.
		StandIns.waitFor(() -> LiveViewTest.camera("Front").getReceivedImages() >= 1 && live.isButtonsEnabled());

		live.findViewById(R.id.ButtonPanZoom).performClick();
		// Pausing the group mimics Android covering it with the new screen. The resume later is
		// what makes it send a fresh request.
		group.pause();
		CameraPanZoomActiviy panZoom = StandIns.next(group.get(), CameraPanZoomActiviy.class);
		Bitmap whole = LiveViewTest.shown(panZoom.findViewById(R.id.CameraPanZoomImageView));
		panZoom.findViewById(R.id.TwoXZoom).performClick();
		Bitmap crop = LiveViewTest.shown(panZoom.findViewById(R.id.CameraPanZoom_cropped_image));
		// 2x halves each side with integer division: a 320×240 image gives a 160×120 crop.
		assertEquals(whole.getWidth() / 2, crop.getWidth());
		assertEquals(whole.getHeight() / 2, crop.getHeight());

		// The entry at index requestsBefore is read below as the first type-33 frame sent after
		// Set Zoom.
		int requestsBefore = standIns.gateway.frames(33).size();
		panZoom.findViewById(R.id.SetZoomButton).performClick();
		StandIns.waitFor(() -> panZoom.isFinishing() && standIns.gateway.frames(36).size() == 1);
		group.resume();
		StandIns.waitFor(() -> standIns.gateway.frames(33).size() > requestsBefore);
		GatewayStandIn.Frame restart = standIns.gateway.frames(33).get(requestsBefore);
		assertEquals(3, restart.data[6]);
		assertEquals(2, restart.data[16]);
	}

	@Test
	public void savedZoomAndPanAreShownAndPutBackOnLeaving() throws Exception {
		AllCamerasActivity list = LiveViewTest.logIn("alice", "secret");
		ActivityController<CameraSelectActivityGroup> group = LiveViewTest.openGroup(list, "Front");
		CameraSelectActivity live = (CameraSelectActivity) group.get().getCurrentActivity();
		com.welsanix.model.Camera front = LiveViewTest.camera("Front");
		StandIns.waitFor(() -> front.getReceivedImages() >= 1 && live.isButtonsEnabled());
		front.setZoom(2);
		// With a 640-pixel-wide thumbnail, this sets panX to 80.
		front.setPanX(front.getThumbnail().getWidth() / 8);

		live.findViewById(R.id.ButtonPanZoom).performClick();
		group.pause();
		ActivityController<CameraPanZoomActiviy> screen = StandIns.nextController(group.get(), CameraPanZoomActiviy.class);
		CameraPanZoomActiviy panZoom = screen.get();
		android.view.View crop = panZoom.findViewById(R.id.CameraPanZoom_cropped_image);
		Bitmap whole = LiveViewTest.shown(panZoom.findViewById(R.id.CameraPanZoomImageView));
		// The height ratio converts the camera-image pan into pixels of the shown image. For
		// example, thumbnail height 480 over shown height 240 gives 2.0, so panX 80 becomes
		// padding 40.
		double scale = front.getThumbnail().getHeight() / (double) whole.getHeight();
		int saved = (int) (front.getPanX() / scale);
		// A zero offset would match an unpanned crop and prove nothing.
		assertTrue(saved > 0);
		StandIns.waitFor(() -> front.isStreaming() && crop.getPaddingLeft() == saved);
		// choosing 2x again keeps the crop where it is
		panZoom.findViewById(R.id.TwoXZoom).performClick();
		assertEquals(saved, crop.getPaddingLeft());

		// leaving the screen briefly, then Back, gives the camera its own zoom again
		long plays = standIns.gateway.frames(33).stream().filter(f -> f.data[6] == 3).count();
		// The count taken just before lets the wait below see only frames caused by this pause and
		// resume.
		screen.pause().resume();
		StandIns.waitFor(() -> standIns.gateway.frames(33).stream().filter(f -> f.data[6] == 3).count() > plays);
		// Taken before Back so the wait below notices a new type-36 frame.
		int stops = standIns.gateway.frames(36).size();
		panZoom.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The zoom is checked right after Back, before any background work runs.
		assertEquals(2, front.getZoom());
		// the closed screen is not made an observer of the camera again once the stop is done
		int observers = front.countObservers();
		StandIns.waitFor(() -> standIns.gateway.frames(36).size() > stops);
		// The sleep lets late work finish, and waitFor(() -> true) then runs one pass of the main
		// looper before observers are counted again.
		Thread.sleep(500);
		StandIns.waitFor(() -> true);
		assertEquals(observers, front.countObservers());
	}

	@Test
	public void panZoomOpenedWithNoCameraSelectedPausesCleanly() throws Exception {
		com.welsanix.application.WelsanixApplication.getInstance().setCurrentlySelectedCamera(null);
		// Builds, starts, resumes and pauses the screen. The test passes as long as none of this
		// throws.
		StandIns.started(org.robolectric.Robolectric.buildActivity(CameraPanZoomActiviy.class).setup()).pause();
	}

	Set<Long> sensors(int type) {
		// A set ignores duplicates and order, so repeated frames from one sensor still count once.
		return standIns.gateway.frames(type).stream().map(GatewayStandIn.Frame::sensor).collect(Collectors.toSet());
	}

	@Test
	public void gridRefreshesEveryCameraUntilBack() throws Exception {
		AllCamerasActivity list = LiveViewTest.logIn("alice", "secret");
		list.findViewById(R.id.allCamerasButton).performClick();
		AllCameraGridViewActivity grid = StandIns.next(list, AllCameraGridViewActivity.class);
		StandIns.waitFor(() -> LiveViewTest.camera("Front").getReceivedImages() >= 1 && LiveViewTest.camera("Back").getReceivedImages() >= 1);
		// 1001 and 1002 are the two cameras in the account data that StandIns loads.
		assertEquals(Set.of(1001L, 1002L), sensors(44));
		GridView cells = (GridView) grid.findViewById(R.id.CameraGridView);
		assertEquals(2, cells.getAdapter().getCount());

		grid.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Back must produce a type-45 frame for both sensors and close the grid.
		StandIns.waitFor(() -> sensors(45).equals(Set.of(1001L, 1002L)) && grid.isFinishing());
	}

	@Test
	public void motionEventPausesTheGridAndItsEndResumesIt() throws Exception {
		AllCamerasActivity list = LiveViewTest.logIn("alice", "secret");
		list.findViewById(R.id.allCamerasButton).performClick();
		AllCameraGridViewActivity grid = StandIns.next(list, AllCameraGridViewActivity.class);
		StandIns.waitFor(() -> sensors(44).size() == 2 && LiveViewTest.camera("Back").getReceivedImages() >= 1);

		standIns.gateway.event(HOME_MAC, 1001, 28, (byte) 0x30);
		// The first event must bring type-45 frames for both sensors without closing the grid.
		StandIns.waitFor(() -> sensors(45).equals(Set.of(1001L, 1002L)));
		assertTrue(!grid.isFinishing());
		standIns.gateway.event(HOME_MAC, 1001, 28, (byte) 0x31);
		// Four means two type-44 frames from opening the grid plus two more after the second
		// event.
		StandIns.waitFor(() -> standIns.gateway.frames(44).size() == 4);
	}
}
