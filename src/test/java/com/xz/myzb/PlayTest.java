package com.xz.myzb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

/**
 * Jobs 6 (level select), 7 (play screen), 8 (build), 9 (upgrade / sell), 13 (pause), 14 (in-game
 * menu) and 15 (map panning), played by touch on each screen size.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayTest {
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> sizes() {
		return Game.sizes();
	}

	// Touch points per size (ld, md, hd), centres of the boxes in each view's onTouchEvent.
	static final int[][] MENU_START = {{160, 60}, {220, 95}, {400, 142}};      // main menu row "start"
	static final int[][] LEVEL_CELL = {{80, 80, 80}, {132, 110, 105}, {230, 155, 170}}; // level 1 centre, pitch
	// pause, menu
	static final int[][] ICONS = {{15, 227, 62, 227}, {20, 300, 65, 300}, {24, 452, 110, 452}};

	final String size;
	final int z;
	Game g;
	Phone phone;
	int W, H;

	public PlayTest(String size) {
		this.size = size;
		z = Arrays.asList(Game.SIZES).indexOf(size);
	}

	void launch() {
		g = new Game(size);
		phone = g.phone;
		W = phone.width;
		H = phone.height;
	}

	/** The first time as a player: start, music "否", welcome tap, main menu "start" (level select). */
	void toLevelSelect() {
		launch();
		assertTrue(g.until("s_gamestate", 1, 400));
		phone.tap(W - 15, H - 15);
		untilTouch();
		phone.tap(W / 2, H / 2);
		assertTrue(g.until("s_gamestate", 3, 300));
		startFromMenu();
	}

	void startFromMenu() {
		untilTouch();
		phone.tap(MENU_START[z][0], MENU_START[z][1]);
		assertEquals(7, g.i("s_gamestate"));
		g.frame();
	}

	/** Taps level n (0-5) in the level select's 3x2 grid. */
	void tapLevel(int n) {
		int[] c = LEVEL_CELL[z];
		phone.tap(c[0] + n % 3 * c[2], c[1] + n / 3 * c[2]);
		g.frame();
	}

	/** The menu path into level 1 (toLevelSelect, a tap on level 1) to the play screen. */
	void enterLevel1ByMenu() {
		toLevelSelect();
		tapLevel(0);
		assertTrue(g.until("s_gamestate", 4, 100));
		g.frame();
	}

	/** Level 1 as the level select starts it (s_lv, then state 21), skipping the menu path that levelSelect plays. */
	void play() {
		play(0);
	}

	void play(int lv) {
		launch();
		assertTrue(g.until("s_gamestate", 1, 400));
		g.level(lv);
		g.frame();
	}

	void untilTouch() {
		for (int k = 0; k < 300 && !(Boolean) g.get("isCanTouch"); k++) g.frame();
		assertTrue((Boolean) g.get("isCanTouch"));
	}

	Map map() {
		return (Map) g.field("s_map");
	}

	static int inv(Object o, String name) {
		try {
			Method m = o.getClass().getDeclaredMethod(name);
			m.setAccessible(true);
			Object r = m.invoke(o);
			return r instanceof Boolean ? ((Boolean) r ? 1 : 0) : (Integer) r;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	Bitmap icon() {
		return ((Bitmap[]) g.get("bit_towernow"))[0];
	}

	int[] shop(int slot) {
		if (z == 1) return new int[]{170 + slot * 62 + 31, 295};
		int tw = icon().getWidth() + 13, th = icon().getHeight() + 10;
		return new int[]{g.i("towericon_X") + slot * tw - 7 + tw / 2, g.i("towericon_Y") + th / 2};
	}

	/** Tiles {column, row, screen x, screen y} of map value v, on screen with room for the upgrade / sell buttons. */
	List<int[]> cells(int v) {
		int[][] a = ((int[][][]) g.field("MAP_ARRAY"))[g.i("s_lv")];
		Map m = map();
		int iw = icon().getWidth();
		List<int[]> l = new ArrayList<>();
		for (int r = 0; r < a.length; r++) {
			for (int c = 0; c < a[r].length; c++) {
				int x = m.map_offx + c * 64, y = m.map_offy + r * 64;
				if (a[r][c] == v && x - 8 - iw >= 0 && x + 72 + iw <= W && y >= 0 && y + 92 <= H - 60) {
					l.add(new int[]{c, r, x, y});
				}
			}
		}
		return l;
	}

	/** Drags shop icon `slot` and lets go over tile t (the tower is held 32 px above the finger). */
	void build(int slot, int[] t) {
		int[] p = shop(slot);
		phone.drag(p[0], p[1], t[2] + 32, t[3] + 64);
		g.frame();
	}

	Vector<?> towers() {
		return (Vector<?>) g.get("s_tower");
	}

	void tapAt(int x, int y) {
		phone.tap(x, y);
		g.frame();
	}

	void tapTower(int[] t) {
		tapAt(t[2] + 32, t[3] + 32);
	}

	/** The upgrade button, 8 px right of the tile, and the sell button, 8 px left, where drawupsail draws them. */
	void tapUpgrade(int[] t) {
		Bitmap b = (Bitmap) g.get("bit_shengji");
		tapAt(t[2] + 72 + b.getWidth() / 2, t[3] + b.getHeight() / 2);
	}

	void tapSell(int[] t) {
		Bitmap b = (Bitmap) g.get("bit_sail");
		tapAt(t[2] - 8 - b.getWidth() / 2, t[3] + b.getHeight() / 2);
	}

	/** 0 the pause icon, 1 the menu icon. */
	void tapIcon(int which) {
		tapAt(ICONS[z][which * 2], ICONS[z][which * 2 + 1]);
	}

	/** Opens the in-game menu and picks row i (0 resume .. 4 exit), as paintInMenu lays them out. */
	void menuRow(int i) {
		tapIcon(1);
		assertEquals(11, g.i("s_ingamestate"));
		assertTrue(MainActivity.isPause);
		int h = ((Bitmap) g.get("bit_menuin")).getHeight();
		phone.tap(W / 2, H / 2 - h / 2 + (2 * i + 1) * h / 10);
	}

	/** A canvas that keeps what the game draws on it. */
	static class Rec extends Canvas {
		final List<String> texts = new ArrayList<>();
		final List<Float> xs = new ArrayList<>();
		/** Each bitmap drawn, with the x it was last drawn at. */
		final java.util.Map<Bitmap, Float> bitmaps = new java.util.HashMap<>();

		Rec(Bitmap b) {
			super(b);
		}

		@Override
		public void drawText(String s, float x, float y, Paint p) {
			texts.add(s);
			xs.add(x);
			super.drawText(s, x, y, p);
		}

		@Override
		public void drawBitmap(Bitmap b, float x, float y, Paint p) {
			bitmaps.put(b, x);
			super.drawBitmap(b, x, y, p);
		}

		String find(String start) {
			for (String s : texts) if (s.startsWith(start)) return s;
			return null;
		}

		float x(String start) {
			return xs.get(texts.indexOf(find(start)));
		}
	}

	Rec draw() {
		Rec r = new Rec(phone.screen);
		g.call("onDraw", r);
		return r;
	}

	// Job 6: a locked level cannot be chosen, close goes back to the menu, a tap on level 1 loads it.
	@Test
	public void levelSelect() {
		toLevelSelect();
		tapLevel(1); // still locked: nothing
		assertEquals(7, g.i("s_gamestate"));
		assertEquals(0, g.i("s_choice"));
		Bitmap f = (Bitmap) g.get("bit_choice"); // close: top right corner of the frame (md a fixed box)
		if (z == 1) phone.tap(415, 35);
		else phone.tap(W / 2 + f.getWidth() / 2 - (z == 0 ? 20 : 38), H / 2 - f.getHeight() / 2 + 20);
		assertEquals(3, g.i("s_gamestate"));
		startFromMenu();
		tapLevel(0);
		assertEquals(21, g.i("s_gamestate"));
		assertEquals(0, g.i("s_lv"));
		assertTrue(g.until("s_gamestate", 4, 100));
		assertEquals(1, g.i("s_ingamestate"));
	}

	// Job 7: what the play screen shows at the start of level 1, and the countdown and hint moving.
	@Test
	public void playScreen() {
		enterLevel1ByMenu();
		assertEquals(((int[]) g.field("LEVEL_START_MONEY"))[0], g.i("s_money"));
		assertEquals(10, g.i("s_hp"));
		assertEquals(0, g.i("s_round"));
		Rec r = draw();
		int waves = ((int[][][]) g.field("LEVLE_MON_START_TL"))[0].length;
		assertTrue(r.texts.contains("波数:1 / " + waves));
		int time = ((int[]) g.field("LEVEL_TIME"))[0];
		assertTrue(r.texts.contains("离怪物到达的时间还有：" + time + "秒"));
		String hint = r.find("本波怪");
		String name = ((String[]) g.field("MONTER_NAME"))[0];
		assertEquals("本波怪地面单位" + name + "，将要发起进攻！下波怪地面单位" + name + "，请做好准备！", hint);
		Bitmap[] now = (Bitmap[]) g.get("bit_towernow");
		for (int t : ((int[][]) g.field("TOWER_LV"))[0]) assertTrue(r.bitmaps.containsKey(now[t]));
		float x0 = r.x("本波怪");
		g.frames(40);
		r = draw();
		assertTrue(r.texts.contains("离怪物到达的时间还有：" + (time - 1) + "秒"));
		assertTrue(r.x("本波怪") < x0);
	}

	// Job 8, on level 2: build from the shop onto buildable tiles; a drop on the road and an unaffordable icon do nothing.
	@Test
	public void buildTower() {
		play(1);
		int type = ((int[][]) g.field("TOWER_LV"))[1][4];
		int price = ((int[]) g.field("TOWER_PRICE"))[type];
		int money = g.i("s_money");
		List<int[]> ok = cells(1);
		phone.touch(0, MotionEvent.ACTION_DOWN, shop(4)[0], shop(4)[1]);
		assertEquals(4, g.i("s_ingamestate")); // placing
		assertEquals(type, g.i("s_tower_select"));
		Rec placing = draw(); // the placed tower's slot is the one lit red
		assertEquals(placing.bitmaps.get(((Bitmap[]) g.get("bit_towernow"))[type]) + 3, placing.bitmaps.get((Bitmap) g.get("bit_bgred")), 0);
		phone.touch(0, MotionEvent.ACTION_MOVE, ok.get(0)[2] + 32, ok.get(0)[3] + 64);
		phone.touch(0, MotionEvent.ACTION_UP, ok.get(0)[2] + 32, ok.get(0)[3] + 64);
		assertEquals(1, towers().size());
		assertEquals(money - price, g.i("s_money"));
		Object t = towers().get(0);
		assertEquals(ok.get(0)[0], inv(t, "getTowerX"));
		assertEquals(ok.get(0)[1], inv(t, "getTowerY"));
		assertEquals(type, inv(t, "getType"));
		assertEquals(1, g.i("s_ingamestate"));
		build(4, cells(0).get(0)); // the road: cancelled, nothing taken
		assertEquals(1, towers().size());
		assertEquals(money - price, g.i("s_money"));
		assertEquals(1, g.i("s_ingamestate"));
		assertEquals(-1, g.i("s_tower_select"));
		int tw = shop(1)[0] - shop(0)[0], edge = shop(0)[0] + tw - tw / 2; // pressed on the edge two boxes share, dropped on the road: placing ends
		phone.drag(edge, shop(0)[1], cells(0).get(0)[2] + 32, cells(0).get(0)[3] + 64);
		g.frame();
		assertEquals(1, g.i("s_ingamestate"));
		build(4, ok.get(1));
		build(4, ok.get(2));
		assertEquals(3, towers().size());
		assertEquals(money - 3 * price, g.i("s_money"));
		int[] p = shop(0); // nothing affordable now
		phone.touch(0, MotionEvent.ACTION_DOWN, p[0], p[1]);
		assertEquals(1, g.i("s_ingamestate"));
		assertEquals(-1, g.i("s_tower_select"));
		phone.touch(0, MotionEvent.ACTION_UP, p[0], p[1]);
		Bitmap[] not = (Bitmap[]) g.get("bit_towernot");
		Rec r = draw();
		for (int t2 : ((int[][]) g.field("TOWER_LV"))[1]) assertTrue(r.bitmaps.containsKey(not[t2]));
	}

	// Job 9: a tap on a tower opens upgrade / sell; upgrading takes the price, not when unaffordable or at the top; selling pays.
	@Test
	public void upgradeSell() {
		play();
		int type = ((int[][]) g.field("TOWER_LV"))[0][4];
		int price = ((int[]) g.field("TOWER_PRICE"))[type], up = price - price / 4; // upgrade price, sell a quarter of it
		assertEquals(2, ((int[]) g.field("TOWER_MAX_LEVEL"))[type]);
		List<int[]> ok = cells(1);
		int[] a = ok.get(0), b = ok.get(1);
		build(4, a);
		Object ta = towers().get(0);
		int money = g.i("s_money");
		tapTower(a);
		assertEquals(6, g.i("s_ingamestate"));
		tapTower(a); // a tap elsewhere than the buttons closes the panel
		assertEquals(1, g.i("s_ingamestate"));
		tapTower(a);
		tapUpgrade(a);
		assertEquals(1, inv(ta, "getLevel"));
		assertEquals(money -= up, g.i("s_money"));
		assertEquals(1, g.i("s_ingamestate"));
		assertTrue(money >= up);
		tapTower(a);
		tapUpgrade(a); // already at the top level: nothing, the panel stays
		assertEquals(1, inv(ta, "getLevel"));
		assertEquals(money, g.i("s_money"));
		assertEquals(6, g.i("s_ingamestate"));
		tapSell(a);
		assertEquals(money += up / 4, g.i("s_money"));
		assertEquals(2, ((byte[]) g.get("s_tower_be"))[0]);
		assertEquals(1, g.i("s_ingamestate"));
		tapTower(a); // sold: no panel
		assertEquals(1, g.i("s_ingamestate"));
		build(4, b);
		Object tb = towers().get(1);
		money = g.i("s_money");
		assertTrue(money < up);
		tapTower(b);
		tapUpgrade(b); // not affordable: nothing
		assertEquals(0, inv(tb, "getLevel"));
		assertEquals(money, g.i("s_money"));
		assertEquals(6, g.i("s_ingamestate"));
	}

	int[] monsters() {
		Object[] ms = (Object[]) g.get("s_monster");
		int[] r = new int[ms.length * 2];
		for (int i = 0; i < ms.length; i++) {
			if (inv(ms[i], "getAlive") == 1) {
				r[2 * i] = inv(ms[i], "getX");
				r[2 * i + 1] = inv(ms[i], "getY");
			}
		}
		return r;
	}

	// Job 13: the pause icon stops monsters, spawning and timers; a second tap goes on.
	@Test
	public void pause() {
		play();
		assertTrue(g.until("s_ingamestate", 2, 400));
		g.frames(20);
		tapIcon(0);
		assertTrue(MainActivity.isPause);
		assertTrue(draw().bitmaps.containsKey((Bitmap) g.get("bit_pause")));
		int[] time = ((int[]) g.get("s_Alltime")).clone();
		int all = g.i("s_allmon");
		int[] pos = monsters();
		assertTrue(all % 100 > 0);
		g.frames(30);
		assertArrayEquals(time, (int[]) g.get("s_Alltime"));
		assertEquals(all, g.i("s_allmon"));
		assertArrayEquals(pos, monsters());
		tapIcon(0);
		assertFalse(MainActivity.isPause);
		g.frames(30);
		assertNotEquals(all, g.i("s_allmon"));
		assertFalse(Arrays.equals(pos, monsters()));
	}

	// Job 14: the menu icon opens the in-game menu (paused); resume, sound, exit "否", restart, main menu.
	@Test
	public void inGameMenu() {
		play();
		menuRow(0);
		assertEquals(1, g.i("s_ingamestate"));
		assertFalse(MainActivity.isPause);
		int t = ((int[]) g.get("s_Alltime"))[2];
		g.frame();
		assertEquals("the countdown runs", t + 1, ((int[]) g.get("s_Alltime"))[2]);
		tapTower(cells(1).get(0));
		assertEquals("no tower armed", 0, towers().size());
		boolean sound = GameSound.s_sound;
		menuRow(2);
		assertEquals(!sound, GameSound.s_sound);
		assertEquals(1, g.i("s_ingamestate"));
		assertFalse(MainActivity.isPause);
		menuRow(4);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(MainActivity.isPause);
		assertEquals(4, g.i("s_gamestate"));
		assertEquals(1, g.i("s_ingamestate"));
		t = ((int[]) g.get("s_Alltime"))[2];
		g.frame();
		assertEquals(t + 1, ((int[]) g.get("s_Alltime"))[2]);
		build(4, cells(1).get(0));
		assertEquals(1, towers().size());
		tapTower(cells(1).get(0)); // the menu over a tower's menu: resume goes back to play
		assertEquals(6, g.i("s_ingamestate"));
		menuRow(0);
		assertEquals(1, g.i("s_ingamestate"));
		menuRow(1);
		assertEquals(24, g.i("s_gamestate"));
		assertTrue(g.until("s_gamestate", 4, 100));
		assertEquals(0, towers().size());
		assertEquals(((int[]) g.field("LEVEL_START_MONEY"))[0], g.i("s_money"));
		g.frame();
		menuRow(3);
		assertEquals(20, g.i("s_gamestate"));
		assertTrue(g.until("s_gamestate", 3, 100));
	}

	// Job 15: a drag scrolls the map within its edges; not while placing a tower or paused.
	@Test
	public void mapPanning() {
		play();
		Map m = map();
		Bitmap screen = (Bitmap) g.get("bit_gameScreen");
		int minX = W - screen.getWidth(), minY = H - screen.getHeight();
		phone.drag(W / 2, H / 3, W / 2 - 40, H / 3 - 30);
		assertEquals(-40, m.map_offx);
		assertEquals(-30, m.map_offy);
		for (int i = 0; i < 5; i++) phone.drag(W * 3 / 4, H * 2 / 3, W / 4, H / 6);
		assertEquals(minX, m.map_offx);
		assertEquals(minY, m.map_offy);
		for (int i = 0; i < 5; i++) phone.drag(W / 4, H / 6, W * 3 / 4, H * 2 / 3);
		assertEquals(0, m.map_offx);
		assertEquals(0, m.map_offy);
		int[] p = shop(0); // placing a tower: the map stays
		phone.drag(p[0], p[1], p[0] - 100, p[1] - 100);
		assertEquals(0, m.map_offx);
		assertEquals(0, m.map_offy);
		tapIcon(0);
		phone.drag(W * 3 / 4, H * 2 / 3, W / 4, H / 6);
		assertEquals(0, m.map_offx);
		assertEquals(0, m.map_offy);
	}
}
