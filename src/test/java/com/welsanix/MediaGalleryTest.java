/*
 * Exercises the media gallery opened from the first camera row: moving between a clip and an
 * image, playing the clip, deleting, sharing by e-mail and the options menu. openGallery logs in
 * through LiveViewTest, opens the gallery group and returns its controller once a child activity
 * is shown, and child reads whichever item activity is current. The account's data in
 * standIns.cloud holds two media items, the first shown being the clip with Id 5002. Tests check
 * the requests the app sends there by operation name. Native graphics mode gives real bitmaps, so
 * a shown picture can be read pixel by pixel.
 */
package com.welsanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.util.DataSource;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.welsanix.stubs.CloudStandIn;
import com.welsanix.ui.AllCamerasActivity;
import com.welsanix.ui.EmailEntryActivity;
import com.welsanix.ui.VueImageActivity;
import com.welsanix.ui.VueMediaItemActivityGroup;
import com.welsanix.ui.VueVideoActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaGalleryTest {
	StandIns standIns;

	@Before
	public void start() throws Exception {
		standIns = new StandIns();
	}

	@After
	public void stop() throws Exception {
		standIns.stop();
	}

	/** Logs in and taps the Front camera's media badge, once the list shows it. */
	ActivityController<VueMediaItemActivityGroup> openGallery() throws Exception {
		AllCamerasActivity list = LiveViewTest.logIn("alice", "secret");
		View badge = list.getListView().getChildAt(0).findViewById(R.id.camera_row_motion_sensor_gallery);
		// The tap waits until the badge is visible, then sends a bare ACTION_DOWN at (5, 5) inside
		// it, with no up event, and the gallery opens on that touch-down.
		StandIns.waitFor(() -> badge.getVisibility() == View.VISIBLE);
		badge.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		ActivityController<VueMediaItemActivityGroup> group = StandIns.nextController(list, VueMediaItemActivityGroup.class);
		// The group hosts each item as a child activity of its LocalActivityManager; returning
		// before one is current would leave child() returning null.
		StandIns.waitFor(() -> group.get().getLocalActivityManager().getCurrentActivity() != null);
		return group;
	}

	static Activity child(ActivityController<VueMediaItemActivityGroup> group) {
		return group.get().getLocalActivityManager().getCurrentActivity();
	}

	@Test
	public void galleryOpensOnTheNewestItemAndMovesToTheImage() throws Exception {
		ActivityController<VueMediaItemActivityGroup> group = openGallery();
		assertTrue(child(group) instanceof VueVideoActivity);
		assertEquals(2, group.get().getVueMediaItems().size());
		group.get().showNextVueMediaItem();
		StandIns.waitFor(() -> child(group) instanceof VueImageActivity);
		Bitmap picture = LiveViewTest.shown(child(group).findViewById(R.id.MotionCameraImageView));
		// The image item shows a picture whose centre is strongly red: red above 150 and green
		// below 100, on the 0 to 255 scale.
		int middle = picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2);
		assertTrue(Color.red(middle) > 150 && Color.green(middle) < 100);
	}

	@Test
	public void clipPlaysAndItsPositionAdvances() throws Exception {
		// Registering a 12000 ms duration and a zero preparation delay for the clip's URL on the
		// cloud port lets Robolectric's media player prepare the clip.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1:" + standIns.cloudPort + "/media/5002.mp4"),
				new ShadowMediaPlayer.MediaInfo(12000, 0));
		VueVideoActivity video = (VueVideoActivity) child(openGallery());
		View play = video.findViewById(R.id.VideoPlaybackButton);
		play.performClick();
		SeekBar seekBar = (SeekBar) video.findViewById(R.id.VideoPlaybackProgressBar);
		// The seek bar's maximum becomes the clip's length in milliseconds, and the length label
		// shows 12000 ms as 00:00:12.
		StandIns.waitFor(() -> seekBar.getMax() == 12000);
		assertEquals("00:00:12", ((TextView) video.findViewById(R.id.VideoLength)).getText().toString());
		// If the first click has not started playback, a second click is made, and playback must
		// be running after it.
		if (!video.isVideoPlaying())
			play.performClick();
		assertTrue(video.isVideoPlaying());
		// Advancing the main looper by 2500 ms moves the progress to at least 2000, while the
		// position label reads 00:00:02, so the label shows whole seconds.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
		assertTrue(seekBar.getProgress() >= 2000);
		assertEquals("00:00:02", ((TextView) video.findViewById(R.id.VideoCurrentPosition)).getText().toString());
	}

	@Test
	public void deleteRemovesTheItemOnTheService() throws Exception {
		ActivityController<VueMediaItemActivityGroup> group = openGallery();
		child(group).findViewById(R.id.VideoDeleteButton).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// Confirming sends DeleteVideo for item 5002. The gallery then moves on to the remaining
		// image, leaving one item in the group and one media element in the cloud data.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		StandIns.waitFor(() -> child(group) instanceof VueImageActivity);
		assertEquals("5002", CloudStandIn.text(standIns.cloud.requests("DeleteVideo").get(0), "Id"));
		assertEquals(1, group.get().getVueMediaItems().size());
		assertEquals(1, standIns.cloud.data().getElementsByTagName("media").getLength());
	}

	/** Opens the e-mail entry from the shown item's share button and types the addresses. */
	EmailEntryActivity share(Activity item, String... addresses) throws Exception {
		item.findViewById(R.id.VideoShareButton).performClick();
		EmailEntryActivity entry = StandIns.next(item, EmailEntryActivity.class);
		// Row i of emailTable holds the i-th address field as its second child, and rows beyond
		// the given addresses are left untouched.
		TableLayout table = (TableLayout) entry.findViewById(R.id.emailTable);
		for (int i = 0; i < addresses.length; i++)
			((EditText) ((TableRow) table.getChildAt(i)).getChildAt(1)).setText(addresses[i]);
		entry.findViewById(R.id.emailShareButton).performClick();
		return entry;
	}

	/** Hands the entry's result back to the item that asked for it, as the group does. */
	static void returnResult(EmailEntryActivity entry, Activity item) {
		Intent result = shadowOf(entry).getResultIntent();
		// The entry's result code and intent are replayed into the item with request code 1.
		shadowOf(item).callOnActivityResult(1, shadowOf(entry).getResultCode(), result);
	}

	@Test
	public void shareWithTwoAddressesReachesTheService() throws Exception {
		Activity video = child(openGallery());
		EmailEntryActivity entry = share(video, "bob@example.com", "carol@example.com");
		// With two valid addresses the entry finishes, and its result is handed back to the clip
		// before the requests are awaited.
		assertTrue(entry.isFinishing());
		returnResult(entry, video);
		// One SendEmailForSharedImagesAndClips request goes out per address, in table order, and
		// one SaveSharedImagesAndClips request carries the clip's Id.
		StandIns.waitFor(() -> standIns.cloud.requests("SendEmailForSharedImagesAndClips").size() == 2);
		List<String> to = List.of(CloudStandIn.text(standIns.cloud.requests("SendEmailForSharedImagesAndClips").get(0), "toAddress"),
				CloudStandIn.text(standIns.cloud.requests("SendEmailForSharedImagesAndClips").get(1), "toAddress"));
		assertEquals(List.of("bob@example.com", "carol@example.com"), to);
		assertEquals("5002", CloudStandIn.text(standIns.cloud.requests("SaveSharedImagesAndClips").get(0), "Id"));
	}

	@Test
	public void invalidAddressIsFlaggedAndNothingIsSent() throws Exception {
		Activity video = child(openGallery());
		EmailEntryActivity entry = share(video, "bob@example.com", "not an address");
		// One bad address in the second row keeps the entry open, paints that field red, shows an
		// alert and sends nothing, even though the first address is valid.
		assertFalse(entry.isFinishing());
		EditText flagged = (EditText) ((TableRow) ((TableLayout) entry.findViewById(R.id.emailTable)).getChildAt(1)).getChildAt(1);
		assertEquals(Color.RED, ((ColorDrawable) flagged.getBackground()).getColor());
		assertNotEquals(null, ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(standIns.cloud.requests("SaveSharedImagesAndClips").isEmpty());
	}

	@Test
	public void allFieldsEmptySendsNoMailAndDoesNotCrash() throws Exception {
		ActivityController<VueMediaItemActivityGroup> group = openGallery();
		group.get().showNextVueMediaItem();
		StandIns.waitFor(() -> child(group) instanceof VueImageActivity);
		Activity image = child(group);
		// With every field empty, the entry still finishes and the share is still saved once.
		EmailEntryActivity entry = share(image);
		assertTrue(entry.isFinishing());
		returnResult(entry, image);
		StandIns.waitFor(() -> standIns.cloud.requests("SaveSharedImagesAndClips").size() == 1);
		// The 500 ms pause gives a late send time to arrive before the check that none was made.
		SystemClock.sleep(500);
		assertTrue(standIns.cloud.requests("SendEmailForSharedImagesAndClips").isEmpty());
	}

	@Test
	public void shareThatTheServiceRefusesIsReportedAsFailed() throws Exception {
		ActivityController<VueMediaItemActivityGroup> group = openGallery();
		standIns.cloud.stop();
		// shareMedia is called directly on the group, and its false return is the only sign of the
		// failure checked here.
		assertFalse(group.get().shareMedia(List.of("bob@example.com")));
	}

	@Test
	public void itemsWhosePictureIsUnreadableOrMissingStillOpen() throws Exception {
		ActivityController<VueMediaItemActivityGroup> group = openGallery();
		// Item 1's picture becomes three bytes that form no image, and item 0's first frame loses
		// its bytes; both items must still open.
		group.get().getVueMediaItems().get(1).image.imageBytes = new byte[] { 1, 2, 3 };
		group.get().getVueMediaItems().get(0).video.firstImage.imageBytes = null;
		group.get().showNextVueMediaItem();
		StandIns.waitFor(() -> child(group) instanceof VueImageActivity);
		// With two items, moving next from the image at index 1 wraps back to the clip at index 0.
		group.get().showNextVueMediaItem();
		StandIns.waitFor(() -> child(group) instanceof VueVideoActivity);
	}

	@Test
	public void menuBuiltOnAnImageServesTheClipAfterASwipe() throws Exception {
		ActivityController<VueMediaItemActivityGroup> group = openGallery();
		group.get().showNextVueMediaItem();
		StandIns.waitFor(() -> child(group) instanceof VueImageActivity);
		Menu menu = new RoboMenu(group.get());
		// The menu is built while the image is shown and prepared only after the swipe to the
		// clip, and its play item must then carry the menu_play title.
		group.get().onCreateOptionsMenu(menu);
		group.get().showNextVueMediaItem();
		StandIns.waitFor(() -> child(group) instanceof VueVideoActivity);
		group.get().onPrepareOptionsMenu(menu);
		assertEquals(group.get().getString(R.string.menu_play), menu.findItem(R.id.menu_play).getTitle().toString());
	}
}
