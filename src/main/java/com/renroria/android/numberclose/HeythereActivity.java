/*
 * Runs the app's main screen, where the user types a name and, if a front camera is available and
 * the photo preference is on, takes a selfie before moving on to the Tarot screen. On create it
 * applies any stored language, counts launches to show a welcome or about dialog, and looks for
 * the front-facing camera, using -100 to mean none was found. Each resume opens that camera on a
 * background CameraSetupTask, which then sets it up and attaches the preview on the UI thread.
 * Each pause releases it. The start button either shoots a JPEG into Pictures/Fortune and passes
 * its path to Tarot, or passes only the name.
 */
package com.renroria.android.numberclose;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/*
 * The main screen where the user enters the name and snaps a photo
 */
public class HeythereActivity extends Activity {

	// the id of front camera
	int frontCameraId = -100;
	// the count of cameras
	int cameraCount;
	// the flag of whether the camera has been opened and used
	boolean cameraOpened = false;

	// flag for the first camera use
	boolean firstPreview = true;
	// the Camera object is instantiated here
	public Camera mCamera = null;
	/**
	 * Language of the configuration read in onCreate; onResume compares the stored preference
	 * against it to decide whether to restart.
	 */
	public String language;
	/**
	 * Created once, on the first successful camera open in this instance; later opens reuse it
	 * through setCamera.
	 */
	private CameraPreview mPreview = null;
	/** Set from onPause until onResume, so a camera opened meanwhile is let go. */
	private boolean paused = false;

	// INPUT
	public EditText editText1;
	public TextView messageText;
	// full path string of the photo to use
	public String photoFileName = null;

	/**
	 * Container that receives the click-blocking overlay while a picture is being taken.
	 */
	ViewGroup frameLayout;
	ImageView captureOverlay;

	/**
	 * Releases the camera before finishing so the new instance can open it, then relaunches this
	 * activity so its onCreate applies the newly stored language.
	 */
	private void restart() {
		releaseCamera();
		firstPreview = true;
		// to extract actions from app life cycle
		onPause();
		finish();
		Intent mIntent = new Intent(this, HeythereActivity.class);
		startActivity(mIntent);
	}

	private View.OnClickListener startButtonListener = new View.OnClickListener() {

		public void onClick(View v) {
			// An empty name only shows a toast; nothing is launched.
			if (editText1.getText().length() == 0) { // if name field is empty
				Toast.makeText(HeythereActivity.this,
						getString(R.string.no_name), Toast.LENGTH_SHORT).show();
			} else {
				// cameraOpened is true only when CameraSetupTask opened the front camera;
				// otherwise the photo step is skipped and Tarot gets just the name.
				if (cameraOpened) {

					// transparent overlay that blocks further clicks
					frameLayout = (ViewGroup) findViewById(R.id.frameLayout2);
					captureOverlay = new ImageView(HeythereActivity.this);
					// Fully transparent but clickable, so it absorbs taps on the frame and a
					// second press cannot start another capture while this one is pending.
					captureOverlay.setAlpha(0);
					captureOverlay.setClickable(true);
					frameLayout.addView(captureOverlay);

					// focus first when in auto focus mode
					if (Camera.Parameters.FOCUS_MODE_AUTO.equals(mCamera.getParameters().getFocusMode()))
						mCamera.autoFocus(new Camera.AutoFocusCallback() {
							public void onAutoFocus(boolean success, Camera c) {
								c.takePicture(null, null, pictureCallback);
							}
						});
					else
						mCamera.takePicture(null, null, pictureCallback);

				} else {
					// intent to start the Tarot activity
					Intent tarot = new Intent();
					tarot.setClass(HeythereActivity.this, Tarot.class);
					// passing the name to Tarot
					tarot.putExtra("Name", editText1.getText().toString());
					startActivity(tarot);
					// Finishing removes this screen, so going back from Tarot does not return
					// here.
					HeythereActivity.this.finish();
				}
			}
		}
	};

	/**
	 * Receives the JPEG bytes, since it is passed as the third takePicture argument, and writes
	 * them to a new file. The finally block always starts Tarot, even when writing failed.
	 */
	private Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {

			// new File to store the photo
			// the path is generated inside the sub-method
			File pictureFile = createOutputFile(MEDIA_TYPE_IMAGE);
			// This return comes before the try block, so in this case Tarot is not started and the
			// activity stays open: the overlay is taken away and the preview started again.
			if (pictureFile == null) {
				// Log the errors
				Log.d("PictureCallback",
						"Error creating media file, check storage permissions: ");
				frameLayout.removeView(captureOverlay);
				camera.startPreview();
				return;
			}

			// write the byte array (photo data) to file
			try {
				FileOutputStream fos = new FileOutputStream(pictureFile);
				try {
					fos.write(data);
				} finally {
					fos.close();
				}
			} catch (FileNotFoundException e) {
				Log.d("PictureCallback", "File not found: " + e.getMessage());
			} catch (IOException e) {
				Log.d("PictureCallback",
						"Error accessing file: " + e.getMessage());
			} finally {
				Intent tarot = new Intent();
				tarot.setClass(HeythereActivity.this, Tarot.class);
				// passes both the name and the path of photo
				tarot.putExtra("Name", editText1.getText().toString());
				// photoFileName was set as a side effect of createOutputFile above.
				tarot.putExtra("PhotoFileName", photoFileName);
				startActivity(tarot);

				HeythereActivity.this.finish();
			}
		}
	};

	/**
	 * Type codes for createOutputFile; only MEDIA_TYPE_IMAGE is used here.
	 */
	public static final int MEDIA_TYPE_IMAGE = 1;
	public static final int MEDIA_TYPE_VIDEO = 2;

	/** Create a File for saving an image or video */
	private File createOutputFile(int type) {
		// Builds a path under the public Pictures directory in a "Fortune" folder, named by
		// second-level timestamp, e.g. IMG_yyyyMMdd_HHmmss.jpg, and also stores it in
		// photoFileName. It returns null when the folder cannot be created, or for an unknown
		// type, which leaves photoFileName untouched. Two captures in the same second get the same
		// name.
		File file = null;
		// To be safe, you should check that the SDCard is mounted
		// using Environment.getExternalStorageState() before doing this.

		File mediaStorageDir = new File(
				Environment
						.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				"Fortune");
		// This location works best if you want the created images to be shared
		// between applications and persist after your app has been uninstalled.

		// Create the storage directory if it does not exist
		if (!mediaStorageDir.exists()) {
			if (!mediaStorageDir.mkdirs()) {
				Log.d("MyCameraApp", "failed to create directory");
				return null;
			}
		}

		// Create a media file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)
				.format(new Date());

		// stores the path in the string for later use
		if (type == MEDIA_TYPE_IMAGE) {
			photoFileName = mediaStorageDir.getPath() + File.separator + "IMG_"
					+ timeStamp + ".jpg";
			file = new File(photoFileName);
		} else if (type == MEDIA_TYPE_VIDEO) {
			photoFileName = mediaStorageDir.getPath() + File.separator + "VID_"
					+ timeStamp + ".mp4";
			file = new File(photoFileName);
		}

		return file;
	}

	/**
	 * Frees any held camera first; returns true only if Camera.open gave a non-null camera. Any
	 * exception, such as the camera being in use, is logged and yields false.
	 */
	private boolean openCamera(int id) {
		boolean result = false;
		try {
			releaseCamera();
			mCamera = Camera.open(id);
			if (mCamera != null) {
				result = true;
			}
		} catch (Exception e) {
			Log.e(getString(R.string.app_name), "failed to open Camera");
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Detaches and hides the preview before releasing the camera, so the preview never holds a
	 * released camera. Clearing cameraOpened makes the start button fall back to the no-photo
	 * path. The null checks make repeated calls harmless.
	 */
	private void releaseCamera() {
		if (mPreview != null) {
			mPreview.setVisibility(View.INVISIBLE);
			mPreview.setCamera(null);
		}
		if (mCamera != null) {
			mCamera.release();
			mCamera = null;
		}
		cameraOpened = false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Portrait is fixed because the 90 and 270 degree rotations set in onPostExecute assume
		// it.
		super.onCreate(savedInstanceState);
		// force portrait orientation
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		// check update of language
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		Configuration conf = getResources().getConfiguration();
		String oldLang = prefs.getString("languagePref", "");
		// When a language is stored and differs from the current one, it is applied before
		// setContentView so the layout inflates with its strings.
		if (!"".equals(oldLang) && !oldLang.equals(conf.locale.getLanguage())) {
			Locale locale = new Locale(prefs.getString("languagePref", "en"));
			Locale.setDefault(locale);
			Configuration config = new Configuration();
			config.locale = locale;
			getResources().updateConfiguration(config,
					getResources().getDisplayMetrics());
		}

		language = conf.locale.getLanguage();

		// start of run-count code
		// welcome message on the first run, about dialog on the 8th and 16th run
		int counter = prefs.getInt("numTimesRan", 0) + 1;
		prefs.edit().putInt("numTimesRan", counter).apply();
		switch (counter) {
		case 8:
		case 16:
			TextView about = new TextView(this);
			SpannableString aboutText = new SpannableString(
					getString(R.string.about_message));
			// Linkify turns web addresses in the about text into spans, and the movement method
			// lets taps follow them.
			Linkify.addLinks(aboutText, Linkify.WEB_URLS);
			about.setText(aboutText);
			float aboutFont = getResources().getDimension(
					R.dimen.about_font_size);
			about.setTextSize(TypedValue.COMPLEX_UNIT_PX, aboutFont);
			about.setMovementMethod(LinkMovementMethod.getInstance());
			new AlertDialog.Builder(this)
					.setView(about)
					.setPositiveButton(getString(R.string.back),
							new DialogInterface.OnClickListener() {

								// No action; the button only dismisses the dialog.
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).show();
			break;
		case 1:

			TextView welcome = new TextView(this);
			SpannableString welcomeText = new SpannableString(
					this.getString(R.string.welcome_message));
			// set final content
			welcome.setText(welcomeText);
			// set size
			float fontsize = getResources().getDimension(
					R.dimen.about_font_size);
			welcome.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontsize);
			// enable link
			welcome.setMovementMethod(LinkMovementMethod.getInstance());
			// display alert
			new AlertDialog.Builder(this)
					.setView(welcome)
					.setPositiveButton(getString(R.string.back),
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).show();
			break;
		default:
			break;
		}
		// end of run-count code

		setContentView(R.layout.main);

		editText1 = (EditText) findViewById(R.id.editText1);
		messageText = (TextView) findViewById(R.id.text1);

		// message text style
		if (!(getString(R.string.hello_font).equals("DEFAULT"))) {
			Typeface messageFont = Typeface.createFromAsset(getAssets(),
					this.getString(R.string.hello_font));
			messageText.setTypeface(messageFont);
		}
		// initialize the start button
		Button startbutton = (Button) findViewById(R.id.button0);
		startbutton.setOnClickListener(startButtonListener);

		// initialize the first camera preview
		firstPreview = true;

		// find the front camera
		cameraCount = Camera.getNumberOfCameras();
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

		// iterate through all cameras
		for (int camIndex = 0; camIndex < cameraCount; camIndex++) {
			Camera.getCameraInfo(camIndex, cameraInfo);
			if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				frontCameraId = camIndex;
			}
		}

		// if there is no front camera but the photo is still enabled
		if (frontCameraId == -100
				&& prefs.getBoolean("photo_enabled", true)) {
			Toast.makeText(this,
							getString(R.string.no_front_camera),
							Toast.LENGTH_SHORT).show();

			// disable the photo
			SharedPreferences.Editor edit = prefs.edit();
			edit.putBoolean("photo_enabled", false);
			edit.commit();
		}
	}

	// Menu code
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Create and inflate the menu from xml
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		// process the clicks
		switch (item.getItemId()) {
		case R.id.options:
			// Called directly to release the camera before the preference screen opens; the
			// system's own onPause call then finds nothing left to release.
			onPause();
			intent = new Intent(this, MyPreferencesActivity.class);
			startActivity(intent);
			break;
		case R.id.quit:
			// finish the activity
			onPause();
			HeythereActivity.this.finish();
			break;
		default:
			break;
		}

		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Freeing the camera on every pause lets other apps use it; onResume reopens it through
		// CameraSetupTask. A task still opening it releases it when it ends.
		paused = true;
		releaseCamera();
	}

	/**
	 * doInBackground opens the camera off the main thread because Camera.open can block, and it
	 * writes cameraOpened. onPostExecute runs on the UI thread, where it may touch the camera
	 * parameters and views.
	 */
	private class CameraSetupTask extends AsyncTask<Void, Void, Void> {
		// open the camera in the background
		@Override
		protected Void doInBackground(Void... params) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(HeythereActivity.this);
			if (prefs.getBoolean("photo_enabled", true) && frontCameraId != -100) // if user enable the camera
				cameraOpened = openCamera(frontCameraId);
			return null;
		}

		// what to do after the job
		@Override
		protected void onPostExecute(Void n) {
			// opened after a pause: release it, which clears cameraOpened
			if (paused)
				releaseCamera();
			if (cameraOpened) { // if it has a front camera

				// set the camera rotation in the preview
				mCamera.setDisplayOrientation(90);
				// camera parameter
				Camera.Parameters parameters = mCamera.getParameters();
				// set the camera's picture orientation
				parameters.setRotation(270);
				// flashmode
				List<String> modes = parameters.getSupportedFlashModes();
				// getSupportedFlashModes returns null when the camera has no flash.
				if (modes != null) { // if it has the flash
					if (modes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
						parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
					}
				}
				// prefer continuous focus, else auto focus
				List<String> focusModes = parameters.getSupportedFocusModes();
				// Continuous picture is preferred, so the start button's autoFocus call only
				// happens when the fallback "auto" mode is in use.
				if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
					parameters
							.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO))
					parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
				// save modified parameters to mcamera
				mCamera.setParameters(parameters);
					// The first open adds the preview view once. Later resumes reuse it, rebind
					// the new camera and make it visible again, because releaseCamera hid it.
					if (firstPreview) { // if this is the first time creating the
										// preview set the
										// cameraPreview on the ui
						// create the preview
						mPreview = new CameraPreview(HeythereActivity.this,
								mCamera);
						FrameLayout preview = (FrameLayout) findViewById(R.id.camera_preview);
						// adding the preview to ui
						preview.addView(mPreview);
						firstPreview = false;
						// basically this is the only place that execute
						// preview.addView
					} else { // if not, reuse the previous preview and just
								// update
						mPreview.setCamera(mCamera);
						mPreview.setVisibility(View.VISIBLE);
					}
				}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		paused = false;

		// show a loading message
		Toast t = Toast.makeText(this, getString(R.string.loading),
				Toast.LENGTH_SHORT);
		// let it show in below ActionBar
		t.setGravity(Gravity.TOP, 0, 50);
		t.show();

		// get preferences
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String newLang = prefs.getString("languagePref", "");

		// if language setting bas been changed, restart
		if (!"".equals(newLang) && !newLang.equals(language)) {
			restart(); // restart
		}
		// if there is no front camera but the photo is still enabled, disable
		// the photo feature
		else if (frontCameraId == -100 && prefs.getBoolean(
				"photo_enabled", true)) {
			Toast.makeText(
					this,
					getString(R.string.no_front_camera),
					Toast.LENGTH_SHORT).show();
			// disable the photo
			SharedPreferences.Editor edit = prefs.edit();
			edit.putBoolean("photo_enabled", false);
			edit.commit();
		}
		// normal scenario
		else {
			// if the photo is enabled, open the camera
			if (prefs.getBoolean("photo_enabled",true) && mCamera==null) {
				new CameraSetupTask().execute();
			}
		}
	}
}
