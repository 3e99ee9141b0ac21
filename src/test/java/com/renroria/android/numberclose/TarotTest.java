/*
 * Builds Tarot from the intent the name screen starts and checks the name greeting, the letter
 * grid, the photo, the timing of the two card dialogs, the greeting by hour and the card buttons.
 * All timing is main-looper time moved by wait. The tests show that letters take a pick once 3.5 s
 * have passed since setup, and that a card dialog appears 2.5 s after a pick. Native graphics lets
 * the photo test write and decode a real JPEG.
 */
package com.renroria.android.numberclose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.widget.Button;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TarotTest extends AppTest {

	/** The Tarot screen that the name screen starts for this name, with no camera opened. */
	private static Tarot tarot(String name) {
		// No camera was added, so Start goes straight to Tarot and the intent carries only the
		// name.
		Intent intent = start(launch().get(), name);
		return Robolectric.buildActivity(Tarot.class, intent).setup().get();
	}

	private static String rowText(Tarot tarot, int row) {
		TableRow tableRow = (TableRow) tarot.findViewById(row);
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < tableRow.getChildCount(); i++)
			text.append(((Button) tableRow.getChildAt(i)).getText());
		return text.toString();
	}

	/** Picks the letter at this place in the first row. */
	private static void pick(Tarot tarot, int place) {
		((TableRow) tarot.findViewById(R.id.tableRow1)).getChildAt(place).performClick();
	}

	private static void pickFirstLetter(Tarot tarot) {
		// 3500 ms after setup the letters take a pick; see
		// lettersWaitUntilReadyThenShowCardOneThenTwo.
		wait(3500);
		pick(tarot, 0);
	}

	@Test
	public void nameAndOneLetterCardPerCharacter() {
		// The ten letters of "maximilian" fill the rows three at a time in capitals, MAX, IMI,
		// LIA. The greeting starts with the name capitalized.
		Tarot tarot = tarot("maximilian");
		assertEquals("Maximilian" + tarot.getString(R.string.hello2),
				((TextView) tarot.findViewById(R.id.FortuneText)).getText().toString());
		assertEquals("MAX", rowText(tarot, R.id.tableRow1));
		assertEquals("IMI", rowText(tarot, R.id.tableRow2));
		assertEquals("LIA", rowText(tarot, R.id.tableRow3));
	}

	@Test
	public void landscapePhotoIsTurnedToPortrait() throws Exception {
		Intent intent = focus(startSelfie("anna"));
		// ShadowCamera hands over no bytes: the test writes the camera's landscape JPEG.
		try (FileOutputStream out = new FileOutputStream(intent.getStringExtra("PhotoFileName"))) {
			// A 200 by 100 landscape picture comes out 50 by 100: turned to portrait, at half the
			// turned size.
			Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)
					.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		Tarot tarot = Robolectric.buildActivity(Tarot.class, intent).setup().get();
		assertEquals(50, tarot.photo.getWidth());
		assertEquals(100, tarot.photo.getHeight());

		pickFirstLetter(tarot);
		wait(2500);
		// 2.5 s after the pick, the frame holds five children and the name line reads "Anna...".
		// Another 4.5 s brings it back to two children and one new dialog.
		assertEquals(5, tarot.frameLayout.getChildCount());
		assertEquals("Anna...", tarot.nameView.getText().toString());
		int dialogs = ShadowDialog.getShownDialogs().size();
		wait(4500);
		assertEquals(2, tarot.frameLayout.getChildCount());
		assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void cameraStillOpeningAtStartGivesCardsWithoutPhoto() {
		addFrontCamera(Camera.Parameters.FOCUS_MODE_AUTO);
		// The dropped task means the camera never opens, yet a card still appears without a photo.
		ShadowPausedAsyncTask.overrideExecutor(task -> {});
		Tarot tarot = tarot("anna");
		int dialogs = ShadowDialog.getShownDialogs().size();
		pickFirstLetter(tarot);
		wait(7000);
		assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void lettersWaitUntilReadyThenShowCardOneThenTwo() {
		Tarot tarot = tarot("anna");
		int dialogs = ShadowDialog.getShownDialogs().size();
		pick(tarot, 0);
		// A pick made before the letters are ready is ignored: 3 s later no dialog has come.
		wait(3000);
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

		pickFirstLetter(tarot);
		wait(2500);
		assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
		assertTrue(dialogText().endsWith(tarot.getString(R.string.hello3)));
		assertDialogTextSize(R.dimen.card_font_size);
		latestDialog().dismiss();
		// After card one is dismissed, the next pick shows card two, whose whole text is hello4.
		pick(tarot, 1);
		wait(2500);
		assertEquals(tarot.getString(R.string.hello4), dialogText());
	}

	@Test
	public void leavingBeforeTheCardShowsNone() {
		Tarot tarot = tarot("anna");
		int dialogs = ShadowDialog.getShownDialogs().size();
		pickFirstLetter(tarot);
		// Finishing before the 2.5 s are up means the card dialog is never shown.
		tarot.finish();
		wait(2500);
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void greetingFollowsTheHour() {
		Tarot tarot = tarot("anna");
		int[] hours = {3, 4, 11, 12, 17, 18};
		int[] greetings = {R.string.night, R.string.morning, R.string.morning,
				R.string.afternoon, R.string.afternoon, R.string.night};
		TimeZone zone = TimeZone.getDefault();
		// Minutes since midnight UTC. Offset = (hour·60 + 30 − utcMinute) minutes puts local time
		// at half past the hour. For example, at 600 (10:00 UTC) and hour 3, that is −390 minutes,
		// giving 3:30.
		long utcMinute = System.currentTimeMillis() / 60000 % (24 * 60);
		try {
			for (int i = 0; i < hours.length; i++) {
				// a zone where it is now half past the hour
				TimeZone.setDefault(new SimpleTimeZone(
						(int) ((hours[i] * 60 + 30 - utcMinute) * 60000), "test"));
				tarot.onCreateDialog(1).show();
				assertEquals(tarot.getString(greetings[i]) + tarot.getString(R.string.hello3),
						dialogText());
			}
		} finally {
			// The default zone is shared by the whole JVM, so it is put back even when an
			// assertion fails.
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void cardButtonsVibrateToastAndAddTheContact() {
		Tarot tarot = tarot("anna");
		Vibrator vibrator = (Vibrator) tarot.getSystemService(Context.VIBRATOR_SERVICE);
		// For each card, the positive button's toast comes first and the negative button's second.
		int[][] toasts = {{R.string.toast_yes, R.string.toast_no}, {R.string.toast_yes2, R.string.toast_no2}};
		for (int card = 1; card <= 2; card++) {
			int button = AlertDialog.BUTTON_POSITIVE;
			for (int toast : toasts[card - 1]) {
				shadowOf(vibrator).reset();
				AlertDialog dialog = (AlertDialog) tarot.onCreateDialog(card);
				dialog.show();
				dialog.getButton(button).performClick();
				wait(50);
				// Every button vibrates for 800 ms, shows its toast and starts a contact insert
				// with the capitalized name.
				assertEquals(800, shadowOf(vibrator).getMilliseconds());
				assertEquals(tarot.getString(toast), ShadowToast.getTextOfLatestToast());
				Intent contact = shadowOf(tarot).getNextStartedActivity();
				assertEquals(Intent.ACTION_INSERT, contact.getAction());
				assertEquals(ContactsContract.Contacts.CONTENT_URI, contact.getData());
				assertEquals("Anna", contact.getStringExtra(ContactsContract.Intents.Insert.NAME));
				button = AlertDialog.BUTTON_NEGATIVE;
			}
		}
	}

	@Test
	public void personalFortuneCardNeitherVibratesNorToasts() {
		// A personal fortune replaces the card's text. With vibration off, OK gives neither
		// vibration nor toast but still starts the contact insert.
		prefs().edit().putBoolean("use_default_fortune", false)
				.putBoolean("vibration_enabled", false)
				.putString("personal_fortune", "Luck is near").commit();
		Tarot tarot = tarot("anna");
		pickFirstLetter(tarot);
		wait(2500);
		assertEquals("Luck is near", dialogText());
		int toasts = ShadowToast.shownToastCount();
		latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		wait(50);
		assertEquals(toasts, ShadowToast.shownToastCount());
		Vibrator vibrator = (Vibrator) tarot.getSystemService(Context.VIBRATOR_SERVICE);
		assertEquals(0, shadowOf(vibrator).getMilliseconds());
		assertEquals(Intent.ACTION_INSERT, shadowOf(tarot).getNextStartedActivity().getAction());
	}
}
