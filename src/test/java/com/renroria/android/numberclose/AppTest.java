package com.renroria.android.numberclose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** What the app's tests share: the host's set-up and the steps that join its screens. */
abstract class AppTest {

	@Before
	public void setUpHost() {
		ShadowCamera.clearCameraInfo();
		// CameraSetupTask's background step runs at once; its onPostExecute waits for the looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Animation frames would otherwise move the clock on by themselves. A frame comes each
		// 15 ms, and until it does, the screens' messages wait behind it.
		ShadowChoreographer.setPaused(true);
	}

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** Lets this much time pass on the main looper. */
	static void wait(int millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Adds a front camera to the host with these focus modes and flash modes "on" and "off". */
	static Camera.Parameters addFrontCamera(String... focusModes) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		ShadowCamera.addCameraInfo(0, info);
		Camera camera = Camera.open(0);
		Camera.Parameters parameters = camera.getParameters();
		shadowOf(parameters).setSupportedFocusModes(focusModes);
		shadowOf(parameters).setSupportedFlashModes("on", "off");
		camera.release();
		return parameters;
	}

	/** Starts the name screen as the launcher does and lets its camera setup finish. */
	static ActivityController<HeythereActivity> launch() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		ActivityController<HeythereActivity> controller =
				Robolectric.buildActivity(HeythereActivity.class, intent).setup();
		wait(50);
		return controller;
	}

	/** Types the name, presses Start and returns the intent that the name screen started. */
	static Intent start(HeythereActivity activity, String name) {
		((EditText) activity.findViewById(R.id.editText1)).setText(name);
		activity.findViewById(R.id.button0).performClick();
		wait(50);
		return shadowOf(activity).getNextStartedActivity();
	}

	/** With a front camera in "auto" focus, types the name and presses Start. */
	static HeythereActivity startSelfie(String name) {
		addFrontCamera(Camera.Parameters.FOCUS_MODE_AUTO);
		HeythereActivity activity = launch().get();
		assertNull(start(activity, name));
		return activity;
	}

	/** Completes the camera's focus, which takes the picture, and returns the intent to Tarot. */
	static Intent focus(HeythereActivity activity) {
		Camera camera = activity.mCamera;
		shadowOf(camera).invokeAutoFocusCallback(true, camera);
		return shadowOf(activity).getNextStartedActivity();
	}

	static AlertDialog latestDialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static TextView dialogView() {
		return (TextView) shadowOf(latestDialog()).getView();
	}

	/** The text of the dialog shown last. */
	static String dialogText() {
		return dialogView().getText().toString();
	}

	/** Checks that the last dialog's text is in pixels as large as this dimension. */
	static void assertDialogTextSize(int dimen) {
		assertEquals(RuntimeEnvironment.getApplication().getResources().getDimension(dimen),
				dialogView().getTextSize(), 0.01f);
	}
}
