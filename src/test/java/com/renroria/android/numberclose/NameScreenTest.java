/*
 * Drives the name screen through the shared helpers: launching it, typing a name, pressing Start,
 * finishing the camera's focus, using the menu and changing the language. The tests check what it
 * shows, stores and starts. setUpHost clears the camera list, so the host has no camera unless a
 * test calls addFrontCamera before launch. Together these cover both paths of Start: straight to
 * Tarot with no photo, or focus, picture, then Tarot with the photo's path.
 */
package com.renroria.android.numberclose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Environment;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NameScreenTest extends AppTest {

	@Test
	public void launcherIntentOpensNameScreen() {
		// launch() has already waited 50 ms, so the camera setup's onPostExecute has run before
		// these views are checked.
		HeythereActivity activity = launch().get();
		assertTrue(activity.findViewById(R.id.editText1).isShown());
		Button start = (Button) activity.findViewById(R.id.button0);
		assertTrue(start.isShown());
		assertEquals(activity.getString(R.string.start), start.getText().toString());
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void firstRunWelcomesAndEighthRunShowsAbout() {
		Activity activity = launch().get();
		// The first launch counts as run one and greets with the welcome message.
		assertEquals(activity.getString(R.string.welcome_message), dialogText());
		assertDialogTextSize(R.dimen.about_font_size);
		assertEquals(1, prefs().getInt("numTimesRan", 0));

		// A stored count of 7 makes the next launch the eighth run, which shows the about message
		// instead. The activity from the first launch is kept only for its strings.
		prefs().edit().putInt("numTimesRan", 7).commit();
		launch();
		assertEquals(activity.getString(R.string.about_message), dialogText());
		assertDialogTextSize(R.dimen.about_font_size);
		assertEquals(8, prefs().getInt("numTimesRan", 0));
	}

	@Test
	public void noFrontCameraTurnsThePhotoOff() {
		// No camera was added, so the screen finds no front camera.
		Activity activity = launch().get();
		assertTrue(ShadowToast.showedToast(activity.getString(R.string.no_front_camera)));
		// The default of true means false can only come from the screen writing it.
		assertFalse(prefs().getBoolean("photo_enabled", true));
	}

	@Test
	public void emptyNameStartsNothing() {
		HeythereActivity activity = launch().get();
		// A null intent means Start opened nothing; the screen stays and only toasts.
		assertNull(start(activity, ""));
		assertEquals(activity.getString(R.string.no_name), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void nameWithoutCameraStartsTarot() {
		HeythereActivity activity = launch().get();
		Intent tarot = start(activity, "anna");
		assertEquals(Tarot.class.getName(), tarot.getComponent().getClassName());
		assertEquals("anna", tarot.getStringExtra("Name"));
		// Without a camera the name goes to Tarot alone, with no photo path.
		assertNull(tarot.getStringExtra("PhotoFileName"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void resumeOpensFrontCameraAndPauseReleasesIt() {
		// Both focus modes are offered; the check below shows continuous-picture is picked over
		// auto.
		Camera.Parameters parameters = addFrontCamera(Camera.Parameters.FOCUS_MODE_AUTO,
				Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
		ActivityController<HeythereActivity> controller = launch();
		HeythereActivity activity = controller.get();
		Camera camera = activity.mCamera;
		assertNotNull(camera);
		// For this front camera the preview is turned by 90 and the picture rotation is set to
		// 270.
		assertEquals(90, shadowOf(camera).getDisplayOrientation());
		assertEquals(270, shadowOf(parameters).getRotation());
		assertEquals("off", parameters.getFlashMode());
		assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, parameters.getFocusMode());
		ViewGroup preview = (ViewGroup) activity.findViewById(R.id.camera_preview);
		assertEquals(1, preview.getChildCount());
		View cameraPreview = preview.getChildAt(0);
		assertTrue(cameraPreview instanceof CameraPreview);

		// Pausing releases the camera and clears the field, so nothing holds it while the screen
		// is away.
		controller.pause();
		assertTrue(shadowOf(camera).isReleased());
		assertNull(activity.mCamera);

		// Resume opens the camera again in the background; the 50 ms wait lets onPostExecute run.
		// The old preview view is reused, not added a second time.
		controller.resume();
		wait(50);
		assertNotNull(activity.mCamera);
		assertEquals(1, preview.getChildCount());
		assertSame(cameraPreview, preview.getChildAt(0));
		assertEquals(View.VISIBLE, cameraPreview.getVisibility());
	}

	@Test
	public void cameraOpenedAfterPauseIsReleasedAndReopenedOnResume() {
		addFrontCamera(Camera.Parameters.FOCUS_MODE_AUTO);
		// Queuing the background steps instead of running them lets the test choose when each
		// camera opening finishes.
		List<Runnable> opening = new ArrayList<>();
		ShadowPausedAsyncTask.overrideExecutor(opening::add);
		ActivityController<HeythereActivity> controller = launch();
		controller.pause();
		// This opening finishes after the pause, so the camera it gets must not be kept: mCamera
		// stays null.
		opening.remove(0).run();
		wait(50);
		assertNull(controller.get().mCamera);

		// Resume queues a second opening, which this time ends with a camera held.
		controller.resume();
		opening.remove(0).run();
		wait(50);
		assertNotNull(controller.get().mCamera);
	}

	@Test
	public void selfieIsTakenAfterFocusAndHandedToTarot() {
		// startSelfie has already checked that Start opened nothing yet: with a camera, Tarot
		// waits for the picture.
		HeythereActivity activity = startSelfie("anna");
		ViewGroup frame = (ViewGroup) activity.findViewById(R.id.frameLayout2);
		// The newest child of the frame is a clickable image that covers the screen while the
		// picture is taken.
		View overlay = frame.getChildAt(frame.getChildCount() - 1);
		assertTrue(overlay instanceof ImageView && overlay.isClickable());
		assertTrue(shadowOf(activity.mCamera).hasRequestedAutoFocus());

		// Completing the focus takes the picture, which then hands its file to Tarot.
		Intent tarot = focus(activity);
		assertEquals(Tarot.class.getName(), tarot.getComponent().getClassName());
		assertEquals("anna", tarot.getStringExtra("Name"));
		File photo = new File(tarot.getStringExtra("PhotoFileName"));
		assertTrue(photo.isFile());
		assertEquals("Fortune", photo.getParentFile().getName());
		// The file goes in a Fortune folder and is named IMG_, eight digits, an underscore, six
		// digits, then .jpg.
		assertTrue(photo.getName().matches("IMG_\\d{8}_\\d{6}\\.jpg"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void photoFolderThatCannotBeMadeFreesTheScreen() throws IOException {
		// a link to itself stands where the Fortune folder would be made
		Path fortune = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
				.toPath().resolve("Fortune");
		Files.createSymbolicLink(fortune, fortune.getFileName());
		HeythereActivity activity = startSelfie("anna");
		// When the folder can't be made, no intent is started and the overlay is taken off, so the
		// screen can be used again.
		assertNull(focus(activity));
		assertNull(activity.captureOverlay.getParent());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void menuOpensOptionsOrQuits() {
		addFrontCamera(Camera.Parameters.FOCUS_MODE_AUTO);
		HeythereActivity activity = launch().get();
		Camera camera = activity.mCamera;
		Menu menu = new RoboMenu(activity);
		assertTrue(activity.onCreateOptionsMenu(menu));
		// Options releases the camera before opening the preferences, and the name screen stays
		// open.
		activity.onOptionsItemSelected(menu.findItem(R.id.options));
		assertTrue(shadowOf(camera).isReleased());
		assertEquals(MyPreferencesActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertFalse(activity.isFinishing());

		activity.onOptionsItemSelected(menu.findItem(R.id.quit));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void storedLanguageIsShownAndAChangeRestarts() {
		// A language stored before launch is used for the screen's text.
		prefs().edit().putString("languagePref", "es").commit();
		HeythereActivity activity = launch().get();
		assertEquals("¿Cómo te llamas?", ((TextView) activity.findViewById(R.id.text1)).getText().toString());
		assertFalse(activity.isFinishing());

		prefs().edit().putString("languagePref", "en").commit();
		// Changing the language while the screen is paused makes resume finish it and start it
		// again, so it shows the new language.
		ActivityController<HeythereActivity> controller = launch();
		controller.pause();
		prefs().edit().putString("languagePref", "es").commit();
		controller.resume();
		assertTrue(controller.get().isFinishing());
		assertEquals(HeythereActivity.class.getName(),
				shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
	}
}
