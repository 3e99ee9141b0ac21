/*
 * Opens the preferences the way the name screen's Options item does and taps rows through the
 * preference screen's item-click handler. The tests check the language entry, the personal fortune
 * and the about dialog. A language choice restarts the preferences screen; the fortune text
 * becomes the row's summary.
 */
package com.renroria.android.numberclose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.PreferenceScreen;
import android.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest extends AppTest {

	/** Opens the preferences from the name screen's menu, as the app does. */
	private static MyPreferencesActivity open() {
		// The name screen is launched first so that the intent comes from its own menu handling.
		HeythereActivity main = launch().get();
		Menu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		main.onOptionsItemSelected(menu.findItem(R.id.options));
		Intent intent = shadowOf(main).getNextStartedActivity();
		return Robolectric.buildActivity(MyPreferencesActivity.class, intent).setup().get();
	}

	/** Taps the preference with this key, as a tap on its row of the list does. */
	private static void tap(MyPreferencesActivity activity, String key) {
		PreferenceScreen screen = activity.getPreferenceScreen();
		int position = 0;
		// The key must be on the screen, as the loop has no other stop.
		while (!key.equals(screen.getPreference(position).getKey()))
			position++;
		// The handler opens the preference at this position, as a row tap does; wait then lets its
		// dialog appear.
		screen.onItemClick(null, null, position, position);
		wait(50);
	}

	@Test
	public void languageSummaryAndChoiceRelaunch() {
		prefs().edit().putString("languagePref", "es").commit();
		MyPreferencesActivity activity = open();
		// The summary shows the language's name for the stored code "es".
		assertEquals("Español", activity.findPreference("languagePref").getSummary().toString());

		tap(activity, "languagePref");
		// Item 0 of the language list is English, stored as "en". The choice relaunches the
		// preferences screen.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		wait(50);
		assertEquals("en", prefs().getString("languagePref", ""));
		assertTrue(activity.isFinishing());
		assertEquals(MyPreferencesActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void personalFortuneBecomesSummaryAndAboutOpensDialog() {
		MyPreferencesActivity activity = open();
		EditTextPreference fortune = (EditTextPreference) activity.findPreference("personal_fortune");
		tap(activity, "personal_fortune");
		fortune.getEditText().setText("Luck is near");
		((AlertDialog) fortune.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		wait(50);
		assertEquals("Luck is near", fortune.getSummary().toString());
		assertEquals("Luck is near", prefs().getString("personal_fortune", ""));

		// The about row opens a dialog with the about message at the about font size.
		tap(activity, "about");
		assertEquals(activity.getString(R.string.about_message), dialogText());
		assertDialogTextSize(R.dimen.about_font_size);
	}
}
