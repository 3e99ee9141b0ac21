package com.renroria.android.numberclose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NameScreenTest {

	@Test
	public void launcherIntentOpensNameScreen() {
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(HeythereActivity.class.getName(), launch.getComponent().getClassName());

		Activity activity = Robolectric.buildActivity(HeythereActivity.class, launch).setup().get();
		assertTrue(activity.findViewById(R.id.editText1).isShown());
		Button start = (Button) activity.findViewById(R.id.button0);
		assertTrue(start.isShown());
		assertEquals(activity.getString(R.string.start), start.getText().toString());
	}
}
