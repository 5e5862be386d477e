/*
 * Checks a camera's motion-sensor settings and the arming of cameras end to end, through the app's
 * screens and the data held by StandIns. standIns.cloud keeps camera settings as XML elements and
 * records requests, and standIns.gateway records frames, which tests read with frames(54).
 * openSettings opens the settings screen from the first camera row, and tap, choose and type act
 * on its preferences as a user would. motion and setMotion read and write a camera's motion
 * attributes in the cloud data. Every tap on a row icon is preceded by afterTheTapGuard.
 */
package com.welsanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.DialogPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.SeekBar;

import com.welsanix.model.Camera;
import com.welsanix.stubs.CloudStandIn;
import com.welsanix.stubs.GatewayStandIn;
import com.welsanix.ui.AllCamerasActivity;
import com.welsanix.ui.GatewayArmDisarmActivity;
import com.welsanix.ui.preferences.CameraAutoRecordSettingsPanZoomActivity;
import com.welsanix.ui.preferences.VueMediaItemPreferenceActivity;

@RunWith(RobolectricTestRunner.class)
public class MotionSettingsTest {
	StandIns standIns;

	@Before
	public void start() throws Exception {
		standIns = new StandIns();
	}

	@After
	public void stop() throws Exception {
		standIns.stop();
	}

	static ActivityController<VueMediaItemPreferenceActivity> openSettings(AllCamerasActivity list) throws Exception {
		View icon = list.getListView().getChildAt(0).findViewById(R.id.camera_row_motion_sensor);
		// The tap waits until the icon has a click listener and then until the double-tap guard
		// has passed, since a tap sooner could be swallowed.
		StandIns.waitFor(() -> icon.hasOnClickListeners());
		afterTheTapGuard();
		icon.performClick();
		// The controller of the started settings activity is returned so tests can also pause and
		// destroy it.
		return StandIns.nextController(list, VueMediaItemPreferenceActivity.class);
	}

	/** Lets the list's guard against double taps (500 ms of wall-clock time) pass. */
	static void afterTheTapGuard() throws InterruptedException {
		Thread.sleep(600);
	}

	/** Taps the preference in the screen's list, as a user does. */
	static void tap(PreferenceActivity settings, String key) {
		PreferenceScreen screen = settings.getPreferenceScreen();
		// Every root-adapter entry whose key matches is clicked by its position, and a key not on
		// the screen clicks nothing.
		for (int i = 0; i < screen.getRootAdapter().getCount(); i++)
			if (key.equals(((Preference) screen.getRootAdapter().getItem(i)).getKey()))
				screen.onItemClick(null, null, i, 0);
	}

	static Preference pref(VueMediaItemPreferenceActivity settings, String key) {
		return settings.getPreferenceScreen().findPreference(key);
	}

	/** Picks a value of a list preference: the framework hands the choice to its change listener. */
	static void choose(VueMediaItemPreferenceActivity settings, String key, String value) {
		ListPreference list = (ListPreference) pref(settings, key);
		// A value the listener refuses leaves the preference as it was.
		if (list.getOnPreferenceChangeListener().onPreferenceChange(list, value))
			list.setValue(value);
	}

	static void type(VueMediaItemPreferenceActivity settings, String key, String text) {
		// Tapping an EditTextPreference opens its dialog, and the text is then set in the dialog's
		// field and confirmed with the positive button.
		tap(settings, key);
		((EditTextPreference) pref(settings, key)).getEditText().setText(text);
		((AlertDialog) ((DialogPreference) pref(settings, key)).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		StandIns.waitFor(() -> true);
	}

	/** A motion setting of a camera (by name) as the cloud stand-in keeps it. */
	String motion(String camera, String field) {
		org.w3c.dom.NodeList cameras = standIns.cloud.data().getElementsByTagName("camera");
		for (int i = 0; i < cameras.getLength(); i++) {
			org.w3c.dom.Element c = (org.w3c.dom.Element) cameras.item(i);
			// The first camera with that name is read. A missing attribute reads as an empty
			// string, and an unknown camera fails the test with its name.
			if (c.getAttribute("name").equals(camera))
				return ((org.w3c.dom.Element) c.getElementsByTagName("motion").item(0)).getAttribute(field);
		}
		throw new AssertionError(camera);
	}

	String motion(String field) {
		return motion("Front", field);
	}

	/** Changes a motion setting of a camera in the cloud stand-in's data, before a login reads it. */
	void setMotion(String camera, String field, String value) {
		org.w3c.dom.NodeList cameras = standIns.cloud.data().getElementsByTagName("camera");
		for (int i = 0; i < cameras.getLength(); i++) {
			org.w3c.dom.Element c = (org.w3c.dom.Element) cameras.item(i);
			// Every camera of that name is changed, and an unknown name changes nothing and raises
			// no error.
			if (c.getAttribute("name").equals(camera))
				((org.w3c.dom.Element) c.getElementsByTagName("motion").item(0)).setAttribute(field, value);
		}
	}

	@Test
	public void settingsShowTheServicesValues() throws Exception {
		VueMediaItemPreferenceActivity settings = openSettings(LiveViewTest.logIn("alice", "secret")).get();
		// The first camera starts with sensitivity 5, capture duration 10, Normal lighting, one
		// alert address, an alert message and its sensor off.
		assertEquals("5", pref(settings, "seekBarPreference").getSummary().toString());
		assertEquals("10", ((ListPreference) pref(settings, "motion_sensor_capture_duration")).getValue());
		assertEquals("Normal", ((ListPreference) pref(settings, "auto_record_lighting")).getValue());
		assertEquals("alice@example.com", ((EditTextPreference) pref(settings, "motion_sensor_alert_email_list")).getText());
		assertEquals("Motion at the front", ((EditTextPreference) pref(settings, "motion_sensor_alert_message")).getText());
		assertFalse(((CheckBoxPreference) pref(settings, "motion_sensor_on")).isChecked());
	}

	@Test
	public void changesAreSavedOnTheServiceAndShownOnReopening() throws Exception {
		AllCamerasActivity list = LiveViewTest.logIn("alice", "secret");
		ActivityController<VueMediaItemPreferenceActivity> controller = openSettings(list);
		VueMediaItemPreferenceActivity settings = controller.get();
		tap(settings, "seekBarPreference");
		// Slider progress 6 is saved as pirSensitivityMSS 7 and later shown as the summary 7, one
		// above the progress.
		AlertDialog slider = (AlertDialog) ((DialogPreference) pref(settings, "seekBarPreference")).getDialog();
		((SeekBar) slider.findViewById(R.id.seek_bar)).setProgress(6);
		slider.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		StandIns.waitFor(() -> motion("pirSensitivityMSS").equals("7"));
		// A capture duration of 90 is saved as imageDurationMSS 91, yet the reopened screen shows
		// 90 again.
		choose(settings, "motion_sensor_capture_duration", "90");
		StandIns.waitFor(() -> motion("imageDurationMSS").equals("91"));
		choose(settings, "auto_record_lighting", "BrightLight");
		StandIns.waitFor(() -> motion("BrightnessARS").equals("BrightLight"));
		type(settings, "motion_sensor_alert_email_list", "alice@example.com,bob@example.com");
		StandIns.waitFor(() -> motion("EmailToAS").equals("alice@example.com,bob@example.com"));
		// Saving the alert e-mail list does not turn the alert switch on.
		assertFalse(((CheckBoxPreference) pref(settings, "motion_sensor_alert_on")).isChecked());

		// Once the screen is destroyed, frames(54) holds one frame and the cloud has one
		// GetSettingsForMotionCamera request, both before the screen is opened again.
		controller.pause().stop().destroy();
		StandIns.waitFor(() -> standIns.gateway.frames(54).size() == 1 && standIns.cloud.requests("GetSettingsForMotionCamera").size() == 1);
		VueMediaItemPreferenceActivity again = openSettings(list).get();
		assertEquals("7", pref(again, "seekBarPreference").getSummary().toString());
		assertEquals("90", ((ListPreference) pref(again, "motion_sensor_capture_duration")).getValue());
		assertEquals("BrightLight", ((ListPreference) pref(again, "auto_record_lighting")).getValue());
		assertEquals("alice@example.com,bob@example.com", ((EditTextPreference) pref(again, "motion_sensor_alert_email_list")).getText());
	}

	@Test
	public void invalidEmailListIsRefused() throws Exception {
		VueMediaItemPreferenceActivity settings = openSettings(LiveViewTest.logIn("alice", "secret")).get();
		type(settings, "motion_sensor_alert_email_list", "alice@example.com,not an address");
		// A list with one bad address is refused with the invalid_email dialog, and 300 ms later
		// the service still holds the old list.
		AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(settings.getString(R.string.invalid_email), org.robolectric.Shadows.shadowOf(refused).getMessage().toString());
		SystemClock.sleep(300);
		assertEquals("alice@example.com", motion("EmailToAS"));

		// spaces after the commas are not part of the addresses
		type(settings, "motion_sensor_alert_email_list", "alice@example.com, bob@example.com");
		StandIns.waitFor(() -> motion("EmailToAS").equals("alice@example.com,bob@example.com"));
	}

	List<Integer> armBytes() {
		// Takes byte 20 of each frames(54) frame, in the order recorded; the tests below see 3
		// after arming and 1 after disarming.
		return standIns.gateway.frames(54).stream().map(f -> (int) f.data[20]).collect(Collectors.toList());
	}

	@Test
	public void motionIconArmsAndDisarmsTheCamera() throws Exception {
		// This account's first row is the Garage camera, which the first tap arms.
		AllCamerasActivity list = LiveViewTest.logIn("dave", "secret4");
		View icon = list.getListView().getChildAt(0).findViewById(R.id.camera_row_motion_sensor);
		StandIns.waitFor(() -> icon.hasOnClickListeners());
		Camera garage = LiveViewTest.camera("Garage");
		afterTheTapGuard();
		icon.performClick();
		// The first tap gives one frame with byte 3, the camera on and MotionSensorArmed in the
		// cloud, and then the row icon shows the camera's motion sensor image.
		StandIns.waitFor(() -> armBytes().equals(List.of(3)) && garage.isMotionSensorOn());
		assertEquals("MotionSensorArmed", motion("Garage", "AutoRecordModeType"));
		StandIns.waitFor(() -> LiveViewTest.shown(icon) == garage.getMotionSensorImage());
		afterTheTapGuard();
		icon.performClick();
		// The second tap adds a frame with byte 1, turns the camera off and sets
		// MotionSensorDisArmed.
		StandIns.waitFor(() -> armBytes().equals(List.of(3, 1)) && !garage.isMotionSensorOn());
		assertEquals("MotionSensorDisArmed", motion("Garage", "AutoRecordModeType"));
	}

	@Test
	public void cameraLoadedArmedShowsTheArmedIcon() throws Exception {
		// A camera built from a VueCamera already in MOTION_SENSOR_ARMED mode reports its sensor
		// on. Turning it on again with false as the second argument keeps the very same bitmap
		// object.
		com.welsanix.model.camera.VueCamera armed = new com.welsanix.model.camera.VueCamera();
		armed.motionCamSettingsInfo = new com.welsanix.model.camera.MotionCamSettingsInfo();
		armed.motionCamSettingsInfo.autoRecordModeType = com.welsanix.model.camera.AutoRecordModeType.MOTION_SENSOR_ARMED;
		Camera camera = new Camera(armed);
		assertTrue(camera.isMotionSensorOn());
		android.graphics.Bitmap shown = camera.getMotionSensorImage();
		camera.setMotionSensorOn(true, false);
		assertSame(camera.getMotionSensorImage(), shown);
	}

	@Test
	public void armAllAndDisarmAllReachBothStandIns() throws Exception {
		AllCamerasActivity list = LiveViewTest.logIn("alice", "secret");
		Camera front = LiveViewTest.camera("Front");
		// Arm-all is used only after the Front camera reports Connected.
		StandIns.waitFor(() -> "Connected".equals(front.getStatus()));
		// Each pass opens the arm/disarm screen, selects its Home entry and presses arm on the
		// first pass and disarm on the second. The frame count grows from 1 to 2, and the cloud
		// mode follows each press.
		for (boolean arm : new boolean[] { true, false }) {
			list.findViewById(R.id.arm_disarm_all).performClick();
			GatewayArmDisarmActivity armAll = StandIns.next(list, GatewayArmDisarmActivity.class);
			CheckedTextView home = (CheckedTextView) armAll.findViewById(R.id.gwTextView1);
			assertEquals("Home", home.getText().toString());
			home.performClick();
			armAll.findViewById(arm ? R.id.armCameras : R.id.disarmCameras).performClick();
			StandIns.waitFor(() -> front.isMotionSensorOn() == arm && armBytes().size() == (arm ? 1 : 2));
			assertEquals(arm ? "MotionSensorArmed" : "MotionSensorDisArmed", motion("AutoRecordModeType"));
		}
		// Arm-all leaves the same byte sequence as the row icon: 3, then 1.
		assertEquals(List.of(3, 1), armBytes());
	}

	@Test
	public void autoRecordPanZoomSavesTheZoom() throws Exception {
		VueMediaItemPreferenceActivity settings = openSettings(LiveViewTest.logIn("alice", "secret")).get();
		tap(settings, "auto_record_zoom_level");
		CameraAutoRecordSettingsPanZoomActivity panZoom = StandIns.next(settings, CameraAutoRecordSettingsPanZoomActivity.class);
		// The 2x zoom is saved as ZoomLevel_2 with motionCamSettingType AutoRecordSettings, byte
		// 17 of the single frames(54) frame is 2, and the pan-zoom screen finishes.
		panZoom.findViewById(R.id.TwoXZoom).performClick();
		panZoom.findViewById(R.id.SetZoomButton).performClick();
		StandIns.waitFor(() -> motion("ZoomLevelARS").equals("ZoomLevel_2") && panZoom.isFinishing()
				&& standIns.gateway.frames(54).size() == 1);
		GatewayStandIn.Frame record = standIns.gateway.frames(54).get(0);
		assertEquals(2, record.data[17]);
		assertEquals("AutoRecordSettings", CloudStandIn.text(standIns.cloud.requests("UpdateSettingsForMotionCamera").get(0), "motionCamSettingType"));
	}

	@Test
	public void autoRecordPanZoomSavedAtTheVgaMaximumCanBeDragged() throws Exception {
		// The zoom is written into the cloud data before login, so the settings screen loads it
		// already at ZoomLevel_2.
		setMotion("Front", "ZoomLevelARS", "ZoomLevel_2");
		VueMediaItemPreferenceActivity settings = openSettings(LiveViewTest.logIn("alice", "secret")).get();
		tap(settings, "auto_record_zoom_level");
		CameraAutoRecordSettingsPanZoomActivity panZoom = StandIns.next(settings, CameraAutoRecordSettingsPanZoomActivity.class);
		View crop = panZoom.findViewById(R.id.CameraPanZoom_cropped_image);
		int before = crop.getPaddingLeft();
		// A drag from x 10 to x 20 moves the crop's left padding by the same 10 pixels, so a crop
		// saved at this zoom can still be moved.
		crop.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		crop.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 20, 10, 0));
		assertEquals(before + 10, crop.getPaddingLeft());
	}
}
