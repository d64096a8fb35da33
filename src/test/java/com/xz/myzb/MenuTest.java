package com.xz.myzb;

import static android.view.KeyEvent.ACTION_DOWN;
import static android.view.KeyEvent.ACTION_UP;
import static android.view.KeyEvent.KEYCODE_BACK;
import static android.view.KeyEvent.KEYCODE_DPAD_CENTER;
import static android.view.KeyEvent.KEYCODE_DPAD_DOWN;
import static android.view.KeyEvent.KEYCODE_DPAD_LEFT;
import static android.view.KeyEvent.KEYCODE_DPAD_RIGHT;
import static android.view.KeyEvent.KEYCODE_DPAD_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Process;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;

import java.util.Arrays;
import java.util.List;

/**
 * Jobs 1-5, 16-18 and 20 of jobs.md played through MainActivity on each screen size: the start,
 * the main menu, settings, help, about, the Back key, the D-pad, saved progress, and leaving and
 * coming back.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class MenuTest {
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> sizes() {
		return Game.sizes();
	}

	/**
	 * Per size (ld, md, hd): main menu row height, settings rows' distance from the middle, help tabs'
	 * x in the frame.
	 */
	static final int[] ROW_H = {40, 50, 75}, GAP = {7, 10, 15}, TAB_X = {40, 45, 76};
	/** Per size: centre of level 0's cell and the steps to the next column and row. */
	static final int[][] CELL = {{80, 80, 80, 80}, {132, 110, 105, 100}, {230, 155, 170, 170}};
	/** Per size: the in-game menu icon. */
	static final int[][] MENU_ICON = {{62, 227}, {65, 300}, {110, 452}};

	final String size;
	final int s;
	Game g;
	Phone phone;
	int w, h;

	public MenuTest(String size) {
		this.size = size;
		s = Arrays.asList(Game.SIZES).indexOf(size);
	}

	/**
	 * From launch to the main menu as a player: logo and loading, the music prompt answered, the
	 * welcome tapped.
	 */
	void menu(boolean sound) {
		launch();
		assertTrue(g.until("s_gamestate", 1, 200));
		phone.tap(sound ? 10 : w - 10, h - 10);
		waitTouch();
		phone.tap(w / 2, h / 2);
		assertTrue(g.until("s_gamestate", 3, 300));
		waitTouch();
	}

	void launch() {
		g = new Game(size);
		phone = g.phone;
		w = phone.width;
		h = phone.height;
	}

	void waitTouch() {
		for (int k = 0; k < 300 && !canTouch(); k++) g.frame();
		assertTrue(canTouch());
	}

	boolean canTouch() {
		return (Boolean) g.get("isCanTouch");
	}

	int state() {
		return g.i("s_gamestate");
	}

	/** Taps main menu row i (0 start .. 4 exit) once the menu takes touches. */
	void row(int i) {
		g.frame();
		phone.tap(w / 2, h - (5 - i) * ROW_H[s] + ROW_H[s] / 2);
	}

	/** Taps the close box at the top right of the level select, settings and help frames. */
	void close() {
		Bitmap c = bmp("bit_choice");
		phone.tap(w / 2 + c.getWidth() / 2 - 20, h / 2 - c.getHeight() / 2 + 20);
	}

	void cell(int n) {
		int[] c = CELL[s];
		phone.tap(c[0] + n % 3 * c[2], c[1] + n / 3 * c[3]);
	}

	/** Main menu -> level select -> a tap on the level's cell -> playing. */
	void play(int level) {
		row(0);
		assertEquals(7, state());
		cell(level);
		assertTrue(g.until("s_gamestate", 4, 200));
		assertEquals(level, g.i("s_lv"));
	}

	/** The main menu sprite's action: the row it lights. */
	int lit() {
		return ((SpriteX) g.field("sp_menu")).getAction();
	}

	void press(int code) {
		phone.key(ACTION_DOWN, code);
		g.frame();
		phone.key(ACTION_UP, code);
	}

	Bitmap bmp(String name) {
		return (Bitmap) g.get(name);
	}

	/** The menu music is playing, looped. */
	static boolean music() {
		MediaPlayer m = GameSound.mp_Game;
		return m != null && m.isPlaying() && m.isLooping() && shadowOf(m).getSourceResId() == R.raw.menubg;
	}

	static AlertDialog dialog() {
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void answer(int button) {
		dialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** White pixels (the colour of the game's text) on the screen in the box. */
	int white(int x0, int y0, int x1, int y1) {
		int n = 0;
		for (int x = Math.max(x0, 0); x < Math.min(x1, w); x++)
			for (int y = Math.max(y0, 0); y < Math.min(y1, h); y++)
				if (phone.screen.getPixel(x, y) == 0xffffffff) n++;
		return n;
	}

	/** White pixels inside the help / about frame. */
	int frameText() {
		Bitmap f = bmp("bit_menufrm");
		int x = w / 2 - f.getWidth() / 2, y = h / 2 - f.getHeight() / 2;
		return white(x + 30, y + f.getHeight() / 5, x + f.getWidth() - 30, y + f.getHeight() - 20);
	}

	/** The text of one frame's lines that are drawn whole inside the canvas's clip, in order. */
	String shownText() {
		StringBuilder b = new StringBuilder();
		Canvas screen = phone.canvas;
		phone.canvas = new Canvas(phone.screen) {
			@Override
			public void drawText(String t, int start, int end, float x, float y, Paint p) {
				Rect c = getClipBounds();
				Paint.FontMetrics m = p.getFontMetrics();
				if (x >= c.left && x + p.measureText(t, start, end) <= c.right && y + m.ascent >= c.top && y + m.descent <= c.bottom)
					b.append(t, start, end);
				super.drawText(t, start, end, x, y, p);
			}
		};
		g.frame();
		phone.canvas = screen;
		return b.toString();
	}

	/** Every opaque pixel of the tick is on the screen at the sound on (or off) row. */
	boolean tick(boolean on) {
		Bitmap d = bmp("bit_duigou");
		int x = w / 2 + GAP[s], y = on ? h / 2 - GAP[s] - bmp("bit_soundsel").getHeight() : h / 2 + GAP[s];
		for (int i = 0; i < d.getWidth(); i++)
			for (int j = 0; j < d.getHeight(); j++)
				if (d.getPixel(i, j) >>> 24 == 255 && phone.screen.getPixel(x + i, y + j) != d.getPixel(i, j)) return false;
		return true;
	}

	/**
	 * Job 1: logo, loading, the prompt ("是": sound and menu music on), welcome, a tap, the menu.
	 * Mistakes: a tap off both answers, a tap before the welcome is ready.
	 */
	@Test
	public void start() {
		launch();
		g.frames(55);
		assertEquals("logo for 2 s", 0, state());
		assertTrue(g.until("s_gamestate", 22, 10));
		assertTrue(g.until("s_gamestate", 1, 40));
		g.frame();
		assertTrue("prompt drawn", white(0, h - 40, 40, h) > 0 && white(w - 40, h - 40, w, h) > 0);
		phone.tap(w / 2, h / 2);
		assertEquals("a tap off both answers", 1, state());
		MediaPlayer first = GameSound.mp_Game;
		phone.tap(10, h - 10);
		assertEquals(2, state());
		assertTrue(GameSound.s_sound);
		assertTrue(music());
		assertEquals("the player replaced is released", ShadowMediaPlayer.State.END, shadowOf(first).getState());
		phone.tap(w / 2, h / 2);
		g.frames(2);
		assertEquals("a tap before the welcome is ready", 0, ((SpriteX) g.field("sp_wel0")).getAction());
		waitTouch();
		phone.tap(w / 2, h / 2);
		assertTrue(g.until("s_gamestate", 3, 300));
		waitTouch();
		assertTrue(g.i("s_menustate") > 0);
		assertTrue(music());
	}

	/** Job 2: the five rows by touch; exit asks, and "是" ends the app. */
	@Test
	public void mainMenu() {
		menu(false);
		phone.tap(5, 5);
		assertEquals("a tap off the rows opens nothing", 3, state());
		int[] states = {7, 8, 9, 10};
		for (int i = 0; i < 4; i++) {
			row(i);
			assertEquals(states[i], state());
			assertEquals("the touched row is lit", g.i("s_menustate"), lit());
			close();
			assertEquals(3, state());
		}
		row(4);
		AlertDialog d = dialog();
		assertTrue(d.isShowing());
		assertEquals("退出游戏", shadowOf(d).getTitle().toString());
		assertTrue(MainActivity.isPause);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(phone.activity.isFinishing());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	/**
	 * Job 3: sound on / off moves the tick and starts / stops the menu music (the start answered "否":
	 * off).
	 */
	@Test
	public void settings() {
		menu(false);
		assertFalse(GameSound.s_sound);
		assertFalse(music());
		row(1);
		assertEquals(8, state());
		g.frame();
		assertTrue(tick(false));
		assertFalse(tick(true));
		Bitmap b = bmp("bit_soundsel");
		int x = w / 2 - b.getWidth() / 2 + 10;
		phone.tap(x, h / 2 - GAP[s] - b.getHeight() + 10);
		g.frame();
		assertTrue(GameSound.s_sound);
		assertTrue(music());
		assertTrue(tick(true));
		assertFalse(tick(false));
		phone.tap(x, h / 2 + GAP[s] + 10);
		g.frame();
		assertFalse(GameSound.s_sound);
		assertFalse(GameSound.mp_Game.isPlaying());
		assertTrue(tick(false));
		close();
		assertEquals(3, state());
	}

	/**
	 * Job 4: wrapped text on tab 1, the line list on tab 2 scrolled by a drag, close. Mistake: a drag
	 * on tab 1 does not scroll.
	 */
	@Test
	public void help() {
		menu(false);
		row(2);
		assertEquals(9, state());
		assertEquals(1, g.i("setSelect"));
		g.frame();
		assertTrue("wrapped", g.i("strHang") > 1);
		assertTrue(frameText() > 0);
		String[] page = ((String[][]) g.field("STR_HELP"))[1];
		assertEquals("every paragraph whole in the frame", String.join("", page), shownText());
		phone.drag(w / 2, h / 2 + 40, w / 2, h / 2 - 40);
		assertEquals("tab 1 does not scroll", 0, g.i("ff_y"));
		Bitmap f = bmp("bit_menufrm");
		int tab = bmp("bit_frmsel").getWidth() / 4;
		phone.tap(w / 2 - f.getWidth() / 2 + TAB_X[s] + tab * 3 / 2, h / 2 - f.getHeight() / 2 + 10);
		assertEquals(2, g.i("setSelect"));
		g.frame();
		assertTrue(frameText() > 0);
		phone.drag(w / 2, h / 2 + 40, w / 2, h / 2 - 40);
		assertTrue("scrolled up", g.i("ff_y") < -40);
		g.frame();
		phone.drag(w / 2, h / 2 - 60, w / 2, h / 2 + 60);
		assertEquals("stops at the top", 0, g.i("ff_y"));
		close();
		assertEquals(3, state());
	}

	/** Job 5: the about page STR_HELP[3], close. */
	@Test
	public void about() {
		menu(false);
		row(3);
		assertEquals(10, state());
		assertEquals(3, g.i("setSelect"));
		g.frame();
		assertTrue(frameText() > 0);
		close();
		assertEquals(3, state());
	}

	/**
	 * Job 16: Back from level select, settings, help and about to the menu; in the in-game menu it
	 * resumes; in play it asks, and "否" carries on.
	 */
	@Test
	public void backKey() {
		menu(false);
		for (int i = 0; i < 4; i++) {
			row(i);
			assertTrue(state() >= 7);
			press(KEYCODE_BACK);
			assertEquals(3, state());
		}
		play(0);
		int before = g.i("s_ingamestate");
		phone.tap(MENU_ICON[s][0], MENU_ICON[s][1]);
		assertEquals(11, g.i("s_ingamestate"));
		assertTrue(MainActivity.isPause);
		press(KEYCODE_BACK);
		assertEquals("in-game menu closed", before, g.i("s_ingamestate"));
		assertFalse(MainActivity.isPause);
		press(KEYCODE_BACK);
		assertTrue(dialog().isShowing());
		assertTrue(MainActivity.isPause);
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(dialog().isShowing());
		assertFalse(MainActivity.isPause);
		assertEquals(4, state());
		assertFalse(phone.activity.isFinishing());
	}

	/**
	 * Job 17: up/down move the menu highlight (wrapping), centre opens; in level select the arrows
	 * move over unlocked levels and centre loads one. Mistake: down onto a locked level.
	 */
	@Test
	public void dpad() {
		RuntimeEnvironment.getApplication().getSharedPreferences("TD", 0).edit().putInt("level", 4).commit();
		menu(false);
		int first = g.i("s_menustate");
		press(KEYCODE_DPAD_DOWN);
		assertEquals(first + 1, g.i("s_menustate"));
		assertEquals("the chosen row is lit", first + 1, lit());
		press(KEYCODE_DPAD_UP);
		press(KEYCODE_DPAD_UP);
		assertEquals("wraps to exit", first + 4, g.i("s_menustate"));
		press(KEYCODE_DPAD_CENTER);
		g.frames(3);
		assertEquals("one quit dialog", 1, ShadowAlertDialog.getShownDialogs().size());
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(3, state());
		assertFalse(MainActivity.isPause);
		press(KEYCODE_DPAD_DOWN);
		press(KEYCODE_DPAD_DOWN);
		press(KEYCODE_DPAD_CENTER);
		assertEquals(8, state());
		close();
		g.frame();
		press(KEYCODE_DPAD_UP);
		press(KEYCODE_DPAD_CENTER);
		assertEquals(7, state());
		int[] keys = {KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_LEFT, KEYCODE_DPAD_LEFT, KEYCODE_DPAD_UP, KEYCODE_DPAD_DOWN};
		int[] choice = {1, 1, 0, 3, 0, 3};
		for (int i = 0; i < keys.length; i++) {
			press(keys[i]);
			assertEquals("key " + i, choice[i], g.i("s_choice"));
		}
		press(KEYCODE_DPAD_CENTER);
		assertTrue(g.until("s_gamestate", 4, 200));
		assertEquals(3, g.i("s_lv"));
	}

	/**
	 * Job 18: a fresh start has one level; a won level unlocks the next, which is there on the next
	 * start.
	 */
	@Test
	public void savedProgress() {
		menu(false);
		SharedPreferences p = phone.activity.getSharedPreferences("TD", 0);
		assertFalse(p.contains("level"));
		assertEquals(1, g.i("s_lockchoice"));
		play(0);
		g.call("setIngameS", 9);
		assertEquals(2, p.getInt("level", 0));
		phone.controller.pause().stop().destroy();
		menu(false);
		assertEquals(2, g.i("s_lockchoice"));
		play(1);
	}

	/**
	 * Job 20: onPause stops the music and the thread; focus back restarts the thread (once) and, in
	 * the menu only, the music.
	 */
	@Test
	public void leaveAndComeBack() throws Exception {
		menu(true);
		try {
			assertTrue(music());
			phone.controller.pause();
			assertFalse(GameSound.mp_Game.isPlaying());
			phone.controller.resume();
			phone.activity.onWindowFocusChanged(true);
			Thread t = (Thread) g.field("t1");
			assertTrue(t.isAlive());
			assertTrue(music());
			phone.activity.onWindowFocusChanged(true);
			assertSame("one thread", t, g.field("t1"));
			phone.controller.pause();
			t.join(5000);
			assertFalse("onPause ends the thread", t.isAlive());
			assertFalse(GameSound.mp_Game.isPlaying());
			assertEquals(3, state());
			phone.controller.resume();
			play(0);
			phone.controller.pause();
			phone.controller.resume();
			phone.activity.onWindowFocusChanged(true);
			Thread t2 = (Thread) g.field("t1");
			assertNotSame(t, t2);
			assertTrue(t2.isAlive());
			assertFalse("no menu music in play", GameSound.mp_Game.isPlaying());
			phone.stop();
			assertEquals(4, state());
			assertEquals(0, g.i("s_lv"));
		} finally {
			phone.stop();
		}
	}
}
