/*
 * Starts the StandInServer, launches the app's launcher activity, and prints each screen's class
 * name and texts while following the chain of started screens. The loop ends when
 * followWhenStarted returns null, taken as no further screen within 15 s.
 */
package com.talrezo.dailydata;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as a phone would: the stand-in server, the manifest's launcher activity, and every
 * screen the app goes on to, printing what each shows. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

	@Test
	public void start() throws Exception {
		TestApp.device();
		Activity screen = TestApp.launchApp();
		while (screen != null) {
			System.out.println("== " + screen.getClass().getSimpleName() + ": " + TestApp.texts(screen));
			screen = TestApp.followWhenStarted(15000);
		}
	}
}
