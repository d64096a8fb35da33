package com.xz.myzb;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the game in Robolectric on one screen and plays the given steps, then writes
 * what the screen shows to target/play-WIDTHxHEIGHT.png.
 * mvn -q test -Dtest=Play -Dscreen=800x480 -Dtaps="4000;30,450;6000;400,240" -Dmillis=3000
 * Steps, separated by ';': "x,y" a tap, "x1,y1-x2,y2" a drag, "kCODE" a key (KeyEvent code),
 * a plain number waits that many milliseconds. millis is how long the game runs after the last step.
 */
@RunWith(RobolectricTestRunner.class)
public class Play {
	@Test
	public void play() throws Exception {
		String size = System.getProperty("screen", "480x320");
		Phone phone = new Phone(size);
		phone.launch();
		phone.showSurface();
		for (String step : System.getProperty("taps", "").split(";")) {
			step = step.trim();
			if (step.isEmpty()) continue;
			if (step.startsWith("k")) {
				phone.key(KeyEvent.ACTION_DOWN, Integer.parseInt(step.substring(1)));
				phone.run(100);
				phone.key(KeyEvent.ACTION_UP, Integer.parseInt(step.substring(1)));
			} else if (step.contains("-")) {
				String[] a = step.split("[,-]");
				phone.drag(Integer.parseInt(a[0]), Integer.parseInt(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3]));
			} else if (step.contains(",")) {
				String[] a = step.split(",");
				phone.tap(Integer.parseInt(a[0]), Integer.parseInt(a[1]));
			} else {
				phone.run(Long.parseLong(step));
			}
			phone.run(100);
		}
		phone.run(Long.parseLong(System.getProperty("millis", "3000")));
		phone.stop();
		String png = "target/play-" + size + ".png";
		phone.savePng(png);
		System.out.println("screen " + size + " written to " + png);
	}
}
