/*
 * Drives the account-side screens end to end: firmware offers and confirmations after login,
 * firmware read from a gateway list reply, gateway reset, the about screen, the offer page, login
 * settings and the debug server choice. Each test starts through AppStart or LiveViewTest.logIn.
 * It then checks what the screens show and which frames reached standIns.gateway or which requests
 * reached standIns.cloud, using StandIns.waitFor wherever the app answers on another thread.
 */
package com.welsanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.preference.ListPreference;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.welsanix.application.WelsanixApplication;
import com.welsanix.ui.AboutActivity;
import com.welsanix.ui.AllCamerasActivity;
import com.welsanix.ui.GatewayResetActivity;
import com.welsanix.ui.GatewayResetProgress;
import com.welsanix.ui.WebFrameActivity;
import com.welsanix.ui.preferences.LoginPreferenceActivity;
import com.welsanix.ui.preferences.ServerPreferenceActivity;

@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {
	/**
	 * Rebuilt before each test and stopped after it, so each test reads the frames and requests of
	 * its own run.
	 */
	StandIns standIns;

	@Before
	public void start() throws Exception {
		standIns = new StandIns();
	}

	@After
	public void stop() throws Exception {
		standIns.stop();
	}

	/**
	 * Throws ClassCastException if the view is not a TextView, and NullPointerException if the
	 * dialog has no view with that id.
	 */
	static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/** Waits for a new firmware dialog (after the given one) to be shown. */
	static Dialog nextDialog(Dialog after) {
		// Dialogs without updateTextView are passed over, so only update dialogs count; with after
		// null, the first such dialog is returned.
		StandIns.waitFor(() -> ShadowDialog.getLatestDialog() != after && ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().findViewById(R.id.updateTextView) != null);
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * The offer carries the optional text and an update-later button. Accepting it leads to a
	 * confirmation naming one base station and two minutes, and confirming that sends one frame 40
	 * and one Logout.
	 */
	@Test
	public void optionalUpdateSendsTheUpgradeLocksOutAndTellsTheMinutesLeft() throws Exception {
		Activity login = AppStart.launch(null);
		StandIns.typeAndLogin(login, "erin", "secret5");
		Dialog offer = nextDialog(null);
		assertEquals(login.getString(R.string.firmwareOtionalUpdate), text(offer, R.id.updateTextView));
		assertEquals(login.getString(R.string.update_later), text(offer, R.id.btn_no));
		offer.findViewById(R.id.btn_update).performClick();
		Dialog confirm = nextDialog(offer);
		assertEquals("You have 1 base station(s) that will be updated. This takes about 2 minutes to complete.",
				text(confirm, R.id.updateTextView));
		confirm.findViewById(R.id.btn_update).performClick();
		// Waits for the frame and the Logout together before reading the frame's fields.
		StandIns.waitFor(() -> standIns.gateway.frames(40).size() == 1 && standIns.cloud.requests("Logout").size() == 1);
		assertEquals(0xffffffffL, standIns.gateway.frames(40).get(0).registeredSensor);

		// Logging in again during the update shows the lockout instead of sending a request, so
		// the Login count below stays at one.
		login.findViewById(R.id.LoginButton).performClick();
		AlertDialog lockout = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("A firmware update is in progress. Please try again in 2 minutes.",
				shadowOf(lockout).getMessage().toString());
		assertEquals(1, standIns.cloud.requests("Login").size());
	}

	/**
	 * Feeds a hand-written GetUserGatewaysResponse straight to getUserGatewaysResponse with no
	 * network. It then checks the firmware fields and the update check for a shared gateway.
	 */
	@Test
	public void firmwareIsReadPerGatewayAndAForcedSharedGatewayIsReported() throws Exception {
		String reply = "<GetUserGatewaysResponse><VueGateway><Id>1</Id></VueGateway><VueGateway><Id>2</Id>"
				+ "<VueFirmware><CurrentVersion>7</CurrentVersion><Type>Forced</Type></VueFirmware></VueGateway></GetUserGatewaysResponse>";
		org.w3c.dom.Document doc = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new java.io.ByteArrayInputStream(reply.getBytes()));
		WelsanixApplication app = WelsanixApplication.getInstance();
		com.welsanix.model.VueGateway[] gateways = app.getGatewayService().getUserGatewaysResponse(doc);
		// A gateway without a VueFirmware element keeps vueFirmware null.
		assertEquals(null, gateways[0].vueFirmware);
		assertEquals(7, gateways[1].vueFirmware.currentVersion);

		// a friend-only account: no gateways of its own, this one shared with it
		app.setGateways(null);
		app.setSharedGateways(new com.welsanix.model.VueGateway[] { gateways[1] });
		// With no own gateways, the Forced type on the shared one alone makes the check return 2.
		assertEquals(2, app.isGatewayFirmwareUpdateRequired());
	}

	/**
	 * A forced offer names logout as its other choice; after both confirmations, one frame 75 is
	 * sent.
	 */
	@Test
	public void forcedUpdateOffersLogoutAndSendsTheSecureUpgrade() throws Exception {
		Activity login = AppStart.launch(null);
		StandIns.typeAndLogin(login, "frank", "secret6");
		Dialog offer = nextDialog(null);
		assertEquals(login.getString(R.string.firmwareForcedUpdate), text(offer, R.id.updateTextView));
		assertEquals(login.getString(R.string.logout), text(offer, R.id.btn_no));
		offer.findViewById(R.id.btn_update).performClick();
		nextDialog(offer).findViewById(R.id.btn_update).performClick();
		StandIns.waitFor(() -> standIns.gateway.frames(75).size() == 1);
		// The first and last bytes of the frame's data are left out, and the bytes between are
		// compared as the file name.
		assertEquals("firmware-upgrade.zip.2.3.0.3.IMX25", new String(standIns.gateway.frames(75).get(0).data, 1,
				standIns.gateway.frames(75).get(0).data.length - 2));
	}

	/**
	 * Tapping the first camera row goes straight to the confirmation, which counts no base station
	 * and one camera at one minute. Confirming sends frame 47 for sensor 7001, logs out once and
	 * finishes the list.
	 */
	@Test
	public void cameraNeedingAnUpdateIsUpgradedFromTheList() throws Exception {
		AllCamerasActivity list = LiveViewTest.logIn("gina", "secret7");
		ListView rows = list.getListView();
		rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
		Dialog confirm = nextDialog(null);
		assertEquals("You have 0 base station(s) and 1 camera(s) that will be updated. This takes about 1 minutes to complete.",
				text(confirm, R.id.updateTextView));
		confirm.findViewById(R.id.btn_update).performClick();
		StandIns.waitFor(() -> standIns.gateway.frames(47).size() == 1 && list.isFinishing());
		assertEquals(7001, standIns.gateway.frames(47).get(0).sensor());
		assertEquals(1, standIns.cloud.requests("Logout").size());
	}

	/**
	 * Opens the reset screen from the list's setting button and picks the gateway labelled Home.
	 * It then confirms with the alert's negative button, which this flow uses to go ahead.
	 */
	@Test
	public void resetSendsFrame80OnAFreshConnectionAndReturnsToLogin() throws Exception {
		AllCamerasActivity list = LiveViewTest.logIn("alice", "secret");
		list.findViewById(R.id.setting).performClick();
		GatewayResetActivity reset = StandIns.next(list, GatewayResetActivity.class);
		TextView home = (TextView) reset.findViewById(R.id.gwTextView1);
		assertEquals("Home", home.getText().toString());
		home.performClick();
		reset.findViewById(R.id.resetgate).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		GatewayResetProgress progress = StandIns.next(reset, GatewayResetProgress.class);
		StandIns.waitFor(() -> standIns.gateway.frames(80).size() == 1);
		assertEquals(1001, standIns.gateway.frames(80).get(0).registeredSensor);
		// the progress runs for its two minutes, then the login screen is started
		StandIns.next(progress, login.class, 130);
		assertTrue(WelsanixApplication.getInstance().islogin);
	}

	@Test
	public void aboutListsTheGatewaysFirmware() throws Exception {
		AllCamerasActivity list = LiveViewTest.logIn("alice", "secret");
		shadowOf(list).clickMenuItem(R.id.menu_about);
		AboutActivity about = StandIns.next(list, AboutActivity.class);
		assertEquals(" Home Firmware: 02.03.00.00", ((TextView) about.findViewById(R.id.about_gateway1_firmware_version)).getText().toString());
		// Everything but digits and dots is stripped, so a label such as Version 1.0 still
		// compares as 1.0.
		assertEquals("1.0", ((TextView) about.findViewById(R.id.about_version)).getText().toString().replaceAll("[^0-9.]", ""));
	}

	/**
	 * Logging in with this account opens WebFrameActivity straight after the camera list, loading
	 * the offer URL.
	 */
	@Test
	public void offerUrlFromTheLoginOpensTheOfferPageOnce() throws Exception {
		AllCamerasActivity list = LiveViewTest.logIn("bob", "hunter2");
		WebFrameActivity offer = StandIns.next(list, WebFrameActivity.class);
		WebView page = (WebView) offer.findViewById(R.id.webView);
		assertEquals("http://my.camhub.example/offers/spring", shadowOf(page).getLastLoadedUrl());

		// a link tapped while the page loads opens outside, and the page is shown once loaded
		android.webkit.WebViewClient client = shadowOf(page).getWebViewClient();
		client.onPageStarted(page, "http://my.camhub.example/offers/spring", null);
		client.shouldOverrideUrlLoading(page, "http://my.camhub.example/terms");
		client.onPageFinished(page, "http://my.camhub.example/offers/spring");
		assertEquals(android.view.View.VISIBLE, page.getVisibility());
		// a link that ends in a bare # does nothing
		client.shouldOverrideUrlLoading(page, "http://my.camhub.example/offers/spring#");
		assertTrue(!offer.isFinishing());
	}

	/**
	 * Taps remember-me, leaves with back and delivers result 901 to login as onActivityResult
	 * would; login's RememberMe box must then be ticked.
	 */
	@Test
	public void loginSettingsRoundTripRememberMe() throws Exception {
		Activity login = AppStart.launch(null);
		shadowOf(login).clickMenuItem(R.id.menu_settings);
		LoginPreferenceActivity settings = StandIns.next(login, LoginPreferenceActivity.class);
		MotionSettingsTest.tap(settings, "preferences_login_remember_me");
		settings.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// 901 is the code LoginPreferenceActivity sets through BaseActivity.RESULT_PREFERENCE on
		// back.
		assertEquals(901, shadowOf(settings).getResultCode());
		shadowOf(login).receiveResult(new Intent(login, LoginPreferenceActivity.class), 901, null);
		assertTrue(((CheckBox) login.findViewById(R.id.RememberMe)).isChecked());
	}

	@Test
	public void debugBuildsServerChoiceSwitchesTheUrls() throws Exception {
		// Marks the app debuggable before setDebug runs, as a debug build would be.
		RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		WelsanixApplication.setDebug();
		Activity login = AppStart.launch(null);
		shadowOf(login).clickMenuItem(R.id.menu_server);
		ServerPreferenceActivity servers = StandIns.next(login, ServerPreferenceActivity.class);
		ListPreference list = (ListPreference) servers.findPreference("preferences_login_server");
		// Calls the preference's change listener directly with entry value 2. This switches
		// loginUrl to the second server's LoginService URL and finishes the settings screen.
		list.getOnPreferenceChangeListener().onPreferenceChange(list, "2");
		assertEquals("http://stageqa.camhub.example/LoginService.asmx", WelsanixApplication.loginUrl);
		assertTrue(servers.isFinishing());
	}
}
