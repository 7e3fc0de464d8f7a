/*
 * Routes each launch: after installing the system splash screen, it opens CalendarActivity if
 * IntroActivity has set the isIntro preference, otherwise it opens the intro, then finishes so it
 * never stays in the back stack.
 */
package com.garvevik.intro;

import android.content.Intent;
import android.os.Bundle;

import androidx.core.splashscreen.SplashScreen;

import com.garvevik.calendar.CalendarActivity;
import com.garvevik.habitx.BaseActivity;
import com.garvevik.habitx.R;
import com.garvevik.utils.Utils;

public class SplashActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		SplashScreen.installSplashScreen(this);
		super.onCreate(savedInstanceState);

		Intent intent = Utils.pref.getBoolean("isIntro", false) ? new Intent(this, CalendarActivity.class) : new Intent(this, IntroActivity.class);
		startActivity(intent);
		finish();
		overridePendingTransition(R.anim.n_fade_in, R.anim.hold);
	}
}
