/*
 * Shows the preference screen from XML after applying the stored language the same way the main
 * screen does. Picking a new language finishes and relaunches this screen so its labels are
 * redrawn. The language and personal fortune entries show their current values as summaries, and
 * "about" opens a link-enabled dialog through showDialog(0).
 */
package com.renroria.android.numberclose;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.widget.TextView;

import java.util.Locale;

public class MyPreferencesActivity extends PreferenceActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Language update
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		Configuration conf = getBaseContext().getResources().getConfiguration();
		String oldLang = prefs.getString("languagePref", "");
		if (!"".equals(oldLang) && !oldLang.equals(conf.locale.getLanguage())) {
			// apply the language from preferences
			Locale locale = new Locale(prefs.getString("languagePref", "en"));
			Locale.setDefault(locale);
			Configuration config = new Configuration();
			config.locale = locale;
			getResources().updateConfiguration(config,
					getResources().getDisplayMetrics());
		}
		// language updated end

		addPreferencesFromResource(R.xml.preferences);
		ListPreference lp = (ListPreference) findPreference("languagePref");
		// The summary shows the human-readable label of the chosen entry rather than its stored
		// value.
		lp.setSummary(lp.getEntry());
		lp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				// Returning true lets the new value be saved. The relaunched screen applies it in
				// onCreate, and the main screen's onResume restarts itself when it sees the
				// changed value.
				finish();
				Intent mIntent = new Intent(MyPreferencesActivity.this,
						MyPreferencesActivity.class);
				startActivity(mIntent);
				return true;
			}
		});
		// listen to the personal fortune change
		EditTextPreference pf = (EditTextPreference) findPreference("personal_fortune");
		// set initial summary
		pf.setSummary(pf.getText());
		pf.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference p, Object newValue) {
				// During this callback the preference still holds the old text, so the summary is
				// taken from newValue.
				p.setSummary(newValue.toString());
				return true;
			}
		});
		// about dialog
		Preference about = findPreference("about");
		about.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference p) {
				// showDialog caches the dialog by id, so onCreateDialog builds it only on first
				// use.
				showDialog(0);
				return true;
			}
		});

	}

	/**
	 * Only id 0 is handled; any other id returns null.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog curDialog = null;
		TextView about;
		switch (id) {
		case 0:
			about = new TextView(this);
			// linkify
			SpannableString aboutText = new SpannableString(
					this.getString(R.string.about_message));
			Linkify.addLinks(aboutText, Linkify.WEB_URLS);
			// set final content
			about.setText(aboutText);
			// set size
			float aboutFont = getResources().getDimension(
					R.dimen.about_font_size);
			about.setTextSize(TypedValue.COMPLEX_UNIT_PX, aboutFont);
			// enable link
			about.setMovementMethod(LinkMovementMethod.getInstance());

			curDialog = new AlertDialog.Builder(this)
					.setView(about)
					.setPositiveButton(getString(R.string.back),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();
		}
		return curDialog;
	}
}
