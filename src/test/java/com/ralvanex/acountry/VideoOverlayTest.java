/*
 * Drives the video overlay of the launched game through Robolectric. Each test opens a video
 * through the PlatformUI and idles the main looper, which lets the overlay be added to the
 * activity's content view. It then calls the player's listeners by hand through ShadowVideoView.
 * The engine's record of nativeOnVideoEnded calls shows how each way of ending is reported: "true"
 * for a video played to its end, "false" for one closed or failed, and only one report per video.
 * setUp resets the engine before each launch.
 */
package com.ralvanex.acountry;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.ralvanex.host.Device;
import com.ralvanex.host.Engine;
import com.ralvanex.icefarm.ru.IceFarm;
import com.ralvanex.icefarm.ru.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J11: the video overlay that PlatformUI.openVideoPlayerDlg puts over the launched game. */
@RunWith(RobolectricTestRunner.class)
public class VideoOverlayTest {
	private ActivityController<IceFarm> controller;
	private PlatformUI ui;
	/**
	 * The activity's android.R.id.content group, which is where overlay() searches for the
	 * VideoPlayerView.
	 */
	private ViewGroup content;

	@Before
	public void setUp() {
		Engine.reset();
		controller = Device.launch();
		ui = GameMain.instance().getPlatformUI();
		content = controller.get().findViewById(android.R.id.content);
	}

	@After
	public void tearDown() {
		Device.close(controller);
	}

	/**
	 * Idling the main looper runs the work the open call posted, so the overlay is in place before
	 * it is searched for; the open must have returned true.
	 */
	private VideoPlayerView open(String path) {
		assertTrue(ui.openVideoPlayerDlg(path));
		shadowOf(getMainLooper()).idle();
		return overlay();
	}

	/**
	 * Returns the first VideoPlayerView child, or null when there is none, and the tests read null
	 * as "the overlay has closed".
	 */
	private VideoPlayerView overlay() {
		for (int i = 0; i < content.getChildCount(); i++) {
			if (content.getChildAt(i) instanceof VideoPlayerView) {
				return (VideoPlayerView) content.getChildAt(i);
			}
		}
		return null;
	}

	/**
	 * Child 0 of the overlay is taken to be the VideoViewExtended; closeAsksFirstAndReportsOnce
	 * clicks child 1 to close.
	 */
	private static ShadowVideoView video(VideoPlayerView overlay) {
		return shadowOf((VideoViewExtended) overlay.getChildAt(0));
	}

	private static List<List<String>> ended() throws Exception {
		return Engine.calls("nativeOnVideoEnded");
	}

	/**
	 * The idle after the click lets the dialog's button handlers finish before the test asserts on
	 * them.
	 */
	private static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		shadowOf(getMainLooper()).idle();
	}

	@Test
	public void videoPlaysToItsEndOverTheGame() throws Exception {
		GameMain.instance().getSoundManager().reduceMusicVolume();
		VideoPlayerView overlay = open("cdn.example.com/intro.mp4");
		ShadowVideoView video = video(overlay);
		assertEquals("http://cdn.example.com/intro.mp4", video.getVideoURIString());
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
		// The latest dialog is the loading spinner, shown while nothing has been rendered yet.
		Dialog spinner = ShadowDialog.getLatestDialog();
		assertTrue(spinner.isShowing());

		MediaPlayer player = new MediaPlayer();
		// The spinner is checked only after both the prepared callback and the rendering-start
		// info have arrived.
		video.getOnPreparedListener().onPrepared(player);
		shadowOf(player).invokeInfoListener(MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
		assertFalse(spinner.isShowing());

		// Completion alone removes the overlay, reports "true" once and restores the music volume.
		video.getOnCompletionListener().onCompletion(player);
		assertNull(overlay());
		assertEquals(Collections.singletonList(Arrays.asList("true")), ended());
		assertFalse(GameMain.instance().getSoundManager().isMusicVolumeReduced());

		// A later onVideoClosed adds no second report, so the count stays at 1.
		ui.onVideoClosed();
		assertEquals(1, ended().size());
	}

	@Test
	public void closeAsksFirstAndReportsOnce() throws Exception {
		VideoPlayerView overlay = open("https://example.com/a.mp4");
		// Opening again while a video is shown returns the same overlay and keeps the first URI.
		assertSame(overlay, open("http://example.com/b.mp4"));
		assertEquals("https://example.com/a.mp4", video(overlay).getVideoURIString());

		// The close button does not close at once; it shows a confirmation with the
		// video_close_alert_text message.
		overlay.getChildAt(1).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(controller.get().getString(R.string.video_close_alert_text), shadowOf(confirm).getMessage().toString());
		// The negative button only dismisses the confirmation, and the overlay stays where it was.
		click(confirm, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(confirm.isShowing());
		assertSame(overlay, overlay());

		View root = controller.get().getWindow().getDecorView();
		// Back, dispatched before the IME on the decor view, is consumed and shows the same
		// confirmation again, and nothing has been reported yet.
		assertTrue(root.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(confirm.isShowing());
		assertTrue(ended().isEmpty());
		click(confirm, DialogInterface.BUTTON_POSITIVE);
		assertNull(overlay());
		// A completion that arrives after the positive button has closed the overlay adds nothing,
		// so the only report is "false".
		video(overlay).getOnCompletionListener().onCompletion(new MediaPlayer());
		assertEquals(Collections.singletonList(Arrays.asList("false")), ended());

		// Once the old overlay is closed, opening builds a new one.
		assertNotSame(overlay, open("http://example.com/c.mp4"));
		// Pausing and resuming the activity closes the open video, which gives the second report.
		controller.pause().resume();
		assertNull(overlay());
		assertEquals(2, ended().size());
	}

	@Test
	public void errorShowsTheDialogWhoseButtonCloses() throws Exception {
		VideoPlayerView overlay = open("example.com/broken.mp4");
		Dialog spinner = ShadowDialog.getLatestDialog();
		// onError handles the error itself (it returns true), hides the spinner and shows an alert
		// with the platform's VideoView error title. Nothing is reported until that alert's button
		// is pressed.
		assertTrue(video(overlay).getOnErrorListener().onError(new MediaPlayer(), MediaPlayer.MEDIA_ERROR_UNKNOWN, 0));
		assertFalse(spinner.isShowing());
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(controller.get().getString(android.R.string.VideoView_error_title), shadowOf(error).getTitle().toString());
		assertTrue(ended().isEmpty());
		// The error alert's positive button removes the overlay and reports "false".
		click(error, DialogInterface.BUTTON_POSITIVE);
		assertNull(overlay());
		assertEquals(Collections.singletonList(Arrays.asList("false")), ended());
	}
}
