/*
 * Drives the login activity and checks each outcome of a login: a good pair opens the camera list,
 * and each kind of refusal shows a dialog and leaves the form usable. Each test gets a fresh
 * StandIns in start and stops it in stop, and standIns.cloud records the requests the app sends,
 * which tests count or read by operation name. All refusals are checked through assertRefused, and
 * two tests redirect http.proxyPort, either to StandIns.freePort() or to a local server with a
 * crafted reply.
 */
package com.welsanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.welsanix.ui.AllCamerasActivity;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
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
	 * Each row is built through the adapter with no view to reuse, so the names come from the
	 * adapter's data and not from whichever rows the ListView has laid out.
	 */
	static List<String> rowNames(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.camera_row_name)).getText().toString());
		return names;
	}

	@Test
	public void goodLoginListsOwnAndFriendCameras() throws Exception {
		Activity login = AppStart.launch(null);
		StandIns.typeAndLogin(login, "alice", "secret");
		AllCamerasActivity list = StandIns.next(login, AllCamerasActivity.class);
		// The list holds the account's two cameras followed by the shared one, fetched with
		// exactly one GetSharedCameras request.
		assertEquals(List.of("Front", "Back", "Neighbour"), rowNames(list.getListView()));
		assertEquals(1, standIns.cloud.requests("GetSharedCameras").size());
	}

	void assertRefused(Activity login, String dialogText) {
		// Requiring the re-enabled button as well as a dialog keeps the checks below from running
		// while the login is still in progress.
		StandIns.waitFor(() -> ShadowDialog.getLatestDialog() != null && login.findViewById(R.id.LoginButton).isEnabled());
		Dialog dialog = ShadowDialog.getLatestDialog();
		TextView message = (TextView) dialog.findViewById(R.id.serviceResponse);
		// Some refusals use a dialog with a serviceResponse text view, while others are plain
		// alert dialogs whose text sits in the framework's message view.
		if (message == null)
			message = (TextView) dialog.findViewById(android.R.id.message);
		assertEquals(dialogText, message.getText().toString());
		assertTrue(login.findViewById(R.id.Username).isEnabled());
		assertTrue(shadowOf(login).getNextStartedActivity() == null);
	}

	@Test
	public void wrongPasswordShowsItsDialogAndReenablesTheForm() throws Exception {
		Activity login = AppStart.launch(null);
		StandIns.typeAndLogin(login, "alice", "wrong");
		assertRefused(login, "Invalid user name or password.");
	}

	@Test
	public void emptyFieldsAreRefusedLikeAWrongPair() throws Exception {
		Activity login = AppStart.launch(null);
		StandIns.typeAndLogin(login, "", "");
		assertRefused(login, "Invalid user name or password.");
		// Empty fields are not stopped before sending: a Login request still goes out, carrying an
		// empty userName.
		assertEquals("", com.welsanix.stubs.CloudStandIn.text(standIns.cloud.requests("Login").get(0), "userName"));
	}

	@Test
	public void serviceFaultShowsItsApiErrorType() throws Exception {
		Activity login = AppStart.launch(null);
		StandIns.typeAndLogin(login, "mallory", "secret");
		assertRefused(login, "UserNotFound");
	}

	@Test
	public void unreachableServiceShowsInvalidNetwork() throws Exception {
		// With http.proxyPort redirected to StandIns.freePort(), the login cannot reach its
		// service, and the expected refusal text is the app's invalidNetwork string.
		System.setProperty("http.proxyPort", String.valueOf(StandIns.freePort()));
		Activity login = AppStart.launch(null);
		StandIns.typeAndLogin(login, "alice", "secret");
		assertRefused(login, login.getString(R.string.invalidNetwork));
	}

	@Test
	public void replyWithoutTheSuccessFlagShowsLoginFailed() throws Exception {
		// Port 0 lets the system choose the port, which server.getAddress() reports once the
		// server exists.
		com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// Every request gets this fixed LoginResponse, whose LoginResult carries only a
			// UserMessage.
			byte[] reply = "<LoginResponse><LoginResult><UserMessage>x</UserMessage></LoginResult></LoginResponse>".getBytes();
			exchange.sendResponseHeaders(200, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		server.start();
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		try {
			Activity login = AppStart.launch(null);
			StandIns.typeAndLogin(login, "alice", "secret");
			StandIns.waitFor(() -> ShadowDialog.getLatestDialog() != null && login.findViewById(R.id.LoginButton).isEnabled());
			// This case is told apart by the dialog's title, the error1 string, rather than by a
			// message text.
			assertEquals(login.getString(R.string.error1), String.valueOf(shadowOf(ShadowDialog.getLatestDialog()).getTitle()));
		} finally {
			// Stopping in finally frees the port even when an assertion fails.
			server.stop(0);
		}
	}

	@Test
	public void rememberMeRestoresTheCredentialsAndUncheckingForgetsThem() throws Exception {
		// Ticking remember-me before a successful login makes the next launch start with the same
		// pair filled in and the box ticked.
		Activity login = AppStart.launch(null);
		((CheckBox) login.findViewById(R.id.RememberMe)).setChecked(true);
		StandIns.typeAndLogin(login, "alice", "secret");
		StandIns.next(login, AllCamerasActivity.class);

		Activity again = AppStart.launch(null);
		assertEquals("alice", ((EditText) again.findViewById(R.id.Username)).getText().toString());
		assertEquals("secret", ((EditText) again.findViewById(R.id.Password)).getText().toString());
		CheckBox rememberMe = (CheckBox) again.findViewById(R.id.RememberMe);
		assertTrue(rememberMe.isChecked());
		// Unticking before the next successful login forgets the pair, so the third launch shows
		// an empty user name and an unticked box.
		rememberMe.setChecked(false);
		StandIns.typeAndLogin(again, "alice", "secret");
		StandIns.next(again, AllCamerasActivity.class);

		Activity third = AppStart.launch(null);
		assertEquals("", ((EditText) third.findViewById(R.id.Username)).getText().toString());
		assertFalse(((CheckBox) third.findViewById(R.id.RememberMe)).isChecked());
	}

	@Test
	public void backOnTheCameraListLogsOut() throws Exception {
		// A controller, unlike AppStart.launch, keeps hold of the login activity's lifecycle so
		// the test can bring it back to the front after the list closes.
		ActivityController<? extends Activity> launcher = AppStart.launcher(null);
		Activity login = launcher.get();
		StandIns.typeAndLogin(login, "alice", "secret");
		AllCamerasActivity list = StandIns.next(login, AllCamerasActivity.class);
		// Back, sent as a key press to onKeyDown, must send exactly one Logout request and finish
		// the list.
		list.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		StandIns.waitFor(() -> standIns.cloud.requests("Logout").size() == 1);
		assertTrue(list.isFinishing());
		// Bringing the login activity back through restart and resume is expected to leave
		// WelsanixApplication's brokers empty.
		launcher.pause().stop().restart().start().resume();
		StandIns.waitFor(() -> com.welsanix.application.WelsanixApplication.getInstance().brokers.isEmpty());
	}
}
