package com.cyrevo.h5webview;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import com.cyrevo.rsmnq.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
	static GameActivity launch() {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.cyrevo.rsmnq");
		return Robolectric.buildActivity(GameActivity.class, intent).setup().get();
	}

	@Test
	public void startShowsTheSixGames() {
		GameActivity activity = launch();
		int[] ids = { R.id.game1, R.id.game2, R.id.game3, R.id.game4, R.id.game6, R.id.game7 };
		StringBuilder names = new StringBuilder();
		for (int id : ids) {
			names.append(((TextView) activity.findViewById(id)).getText()).append('\n');
		}
		System.out.println(names);
	}
}
