package com.cyrevo.h5webview;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Starts the app as the launcher does, with Robolectric as the host, and prints the game list it shows. */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
	@Test
	public void start() {
		GameActivity activity = GameActivityTest.launch();
		for (int id : GameActivityTest.GAMES) {
			System.out.println(((TextView) activity.findViewById(id)).getText());
		}
	}
}
