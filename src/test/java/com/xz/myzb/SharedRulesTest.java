package com.xz.myzb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Rules of the code that all three sizes share: SpriteX's actions and frames, the resource ids used as numbers. */
@RunWith(RobolectricTestRunner.class)
public class SharedRulesTest {
	/** A canvas that keeps the image and screen rectangles of each drawBitmap, as "src>dst". */
	static class Drawn extends Canvas {
		final List<String> parts = new ArrayList<>();

		@Override
		public void drawBitmap(Bitmap b, Rect src, Rect dst, Paint p) {
			parts.add(src.toShortString() + ">" + dst.toShortString());
		}
	}

	// assets/bullet/b_0.sprite: frame n is at image x 0, 6, 10, 20, 36; action 0 = frames 0 1, action 1 = frames 2 3 4
	SpriteX bullet;

	@Before
	public void start() {
		new Game(Game.SIZES[1]);
		bullet = new SpriteX("/assets/bullet/b_0.sprite", R.drawable.b_0);
	}

	/** The image x of the frame paint draws now. */
	static int shown(SpriteX s) {
		Drawn c = new Drawn();
		s.paint(c, 100, 50);
		assertEquals(1, c.parts.size());
		return Integer.parseInt(c.parts.get(0).substring(1, c.parts.get(0).indexOf(',')));
	}

	@Test
	public void nextFrame2StepsToTheLastFrameThenStaysThereReportingTheEnd() {
		bullet.setAction(1);
		assertEquals(10, shown(bullet));
		assertFalse(bullet.nextFrame2());
		assertEquals(20, shown(bullet));
		assertFalse(bullet.nextFrame2());
		assertEquals(36, shown(bullet));
		assertTrue(bullet.nextFrame2());
		assertTrue(bullet.nextFrame2());
		assertEquals(36, shown(bullet));
		// setAction rewinds, even to the action already playing
		bullet.setAction(1);
		assertEquals(10, shown(bullet));
		assertFalse(bullet.nextFrame2());
	}

	@Test
	public void nextFrameLoopsWithinTheCurrentAction() {
		int[] action0 = {6, 0, 6}, action1 = {20, 36, 10, 20};
		for (int x : action0) {
			bullet.nextFrame();
			assertEquals(x, shown(bullet));
		}
		bullet.setAction(1);
		for (int x : action1) {
			bullet.nextFrame();
			assertEquals(x, shown(bullet));
		}
		bullet.setAction(1);
		assertEquals(10, shown(bullet));
	}

	@Test
	public void sequenceLengthIsOfTheCurrentOrTheGivenAction() {
		assertEquals(2, bullet.getSequenceLength());
		bullet.setAction(1);
		assertEquals(3, bullet.getSequenceLength());
		assertEquals(2, bullet.getSequenceLength(0));
		assertEquals(3, bullet.getSequenceLength(1));
	}

	@Test
	public void paint3DrawsEveryPartOfTheGivenFrameAtTheAnchor() {
		Drawn c = new Drawn();
		bullet.paint3(c, 100, 50, 2, 1);
		bullet.paint2(c, 100, 50, 1);
		assertEquals("[36,0][54,18]>[91,41][109,59]", c.parts.get(0));
		assertEquals("[6,0][10,4]>[98,48][102,52]", c.parts.get(1));
		assertEquals(2, c.parts.size());
		// a frame of two parts (the menu with row 1 lit), and a frame of none (the flash's off frame)
		c.parts.clear();
		new SpriteX("/assets/ld/menu.sprite", R.drawable.menu).paint3(c, 160, 240, 0, 1);
		assertEquals("[910,0][1050,200]>[90,40][230,240]", c.parts.get(0));
		assertEquals("[1050,0][1190,40]>[90,40][230,80]", c.parts.get(1));
		assertEquals(2, c.parts.size());
		c.parts.clear();
		new SpriteX("/assets/ld/hurt.sprite", R.drawable.gezi).paint3(c, 160, 120, 1, 0);
		assertEquals(0, c.parts.size());
	}

	@Test
	public void towerSoundIdsAreTheNumbersGameSoundAdds() throws Exception {
		assertEquals(2130968582, R.raw.tower0);
		for (int t = 0; t < GameSound.soundid_num; t++) {
			assertEquals("tower" + t, 2130968582 + t, R.raw.class.getField("tower" + t).getInt(null));
		}
	}
}
