package com.xz.myzb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.media.MediaPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowSoundPool;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * Jobs 10 (waves), 11 (win), 12 (lose) and 19 (sound), played on each screen size. The game runs
 * frame by frame (Game.frame) and step() checks every frame of a wave against the rules.
 * Towers are built as a player builds them: an icon dragged from the shop onto a free tile.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class WaveTest {
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> sizes() {
		return Game.sizes();
	}

	static final int[] TOWER_SOUND = {R.raw.tower0, R.raw.tower1, R.raw.tower2, R.raw.tower3, R.raw.tower4,
			R.raw.tower5, R.raw.tower6, R.raw.tower7, R.raw.tower8};
	static final int[] SOUNDS = {R.raw.ton, R.raw.uplevel, R.raw.sail, R.raw.dead, R.raw.end};

	final String size;
	Game g;
	Phone phone;
	int frame, lastSpawn, kills, lost;
	boolean[] was = new boolean[20];

	public WaveTest(String size) {
		this.size = size;
	}

	/** The start as a player plays it, up to the music prompt, answered "是" (bottom left) or "否". */
	void start(boolean sound) {
		g = new Game(size);
		phone = g.phone;
		assertTrue(g.until("s_gamestate", 1, 400));
		phone.tap(sound ? 10 : phone.width - 10, phone.height - 10);
		assertEquals(sound, GameSound.s_sound);
	}

	/** Level lv as level select starts it (s_lv, state 21); PlayTest plays that path by touch. */
	void load(int lv) {
		g.level(lv);
		g.frame();
		Arrays.fill(was, false);
	}

	static final HashMap<String, AccessibleObject> members = new HashMap<>();

	/** A package-private getter (or, with '.', a private field) of a Monster, Tower or SpriteX. */
	static int inv(Object o, String name) {
		try {
			String key = o.getClass().getName() + name;
			AccessibleObject a = members.get(key);
			if (a == null) {
				a = name.startsWith(".") ? o.getClass().getDeclaredField(name.substring(1)) : o.getClass().getDeclaredMethod(name);
				a.setAccessible(true);
				members.put(key, a);
			}
			Object r = a instanceof Field ? ((Field) a).get(o) : ((Method) a).invoke(o);
			return r instanceof Boolean ? ((Boolean) r ? 1 : 0) : (Integer) r;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	int[][] map() {
		return ((int[][][]) g.field("MAP_ARRAY"))[g.i("s_lv")];
	}

	/** The road tiles {column, row} from the start to the goal, walked as Monster.checkDir walks it. */
	List<int[]> road() {
		int[][] m = map();
		int[] t = ((int[][]) g.field("LEVEL_MON_START_XY"))[g.i("s_lv")];
		int x = t[0], y = t[1], px = -1, py = -1;
		List<int[]> l = new ArrayList<>();
		l.add(new int[]{x, y});
		for (int n = 0; m[y][x] != 3 && n < 200; n++) {
			for (int[] d : new int[][]{{0, -1}, {0, 1}, {-1, 0}, {1, 0}}) {
				int nx = x + d[0], ny = y + d[1];
				if (ny >= 0 && ny < m.length && nx >= 0 && nx < m[0].length && (m[ny][nx] == 0 || m[ny][nx] == 3)
						&& (nx != px || ny != py)) {
					px = x;
					py = y;
					x = nx;
					y = ny;
					break;
				}
			}
			l.add(new int[]{x, y});
		}
		return l;
	}

	static int at(List<int[]> l, int x, int y) {
		for (int i = 0; i < l.size(); i++) if (l.get(i)[0] == x && l.get(i)[1] == y) return i;
		return -1;
	}

	/** Buildable tiles (value 1) next to the road, where a finger can drop a tower, nearest the start first. */
	List<int[]> spots() {
		int[][] m = map();
		List<int[]> l = new ArrayList<>();
		for (int[] r : road()) {
			for (int y = r[1] - 1; y <= r[1] + 1; y++) {
				for (int x = r[0] - 1; x <= r[0] + 1; x++) {
					if (y >= 0 && y < m.length && x >= 0 && x < m[0].length && m[y][x] == 1
							&& x * 64 + 32 < phone.width && y * 64 + 40 < phone.height && at(l, x, y) < 0) {
						l.add(new int[]{x, y});
					}
				}
			}
		}
		return l;
	}

	Bitmap icon() {
		return ((Bitmap[]) g.get("bit_towernow"))[0];
	}

	Vector<?> towers() {
		return (Vector<?>) g.get("s_tower");
	}

	/** Drags the icon of shop slot `slot` onto tile t and lets go (the tower is held 32 px above the finger). */
	void build(int slot, int[] t) {
		int[] p;
		if (g.view.getSimpleName().equals("TDView_m")) {
			p = new int[]{170 + slot * 62 + 31, 295};
		} else {
			int tw = icon().getWidth() + 13, th = icon().getHeight() + 10;
			p = new int[]{g.i("towericon_X") + slot * tw - 7 + tw / 2, g.i("towericon_Y") + th / 2};
		}
		int n = towers().size(), money = g.i("s_money");
		int type = ((int[][]) g.field("TOWER_LV"))[g.i("s_lv")][slot];
		phone.drag(p[0], p[1], t[0] * 64 + 32, t[1] * 64 + 40);
		assertEquals(n + 1, towers().size());
		assertEquals(money - ((int[]) g.field("TOWER_PRICE"))[type], g.i("s_money"));
	}

	/** Taps the first of the five towers built on tiles l whose upgrade button is on screen, then that button. */
	void upgrade(List<int[]> l) {
		int iw = icon().getWidth(), ih = icon().getHeight();
		for (int i = 0; i < 5; i++) {
			int x = l.get(i)[0] * 64, y = l.get(i)[1] * 64;
			if (x + 72 + iw <= phone.width && y + 64 <= phone.height - 60) {
				phone.tap(x + 32, y + 32);
				assertEquals(6, g.i("s_ingamestate"));
				g.frame();
				phone.tap(x + 72 + iw / 2, y + ih / 2);
				assertEquals(1, inv(towers().get(i), "getLevel"));
				return;
			}
		}
		throw new AssertionError("no tower with its upgrade button on screen");
	}

	/**
	 * One frame, checked: monsters spawn one by one 15 or 16 frames (0.5 s) apart on the start tile
	 * and keep to the road; one that leaves the game on the goal costs a life and starts the red
	 * flash; a kill pays (level+1)*(type+1).
	 */
	void step() {
		int money = g.i("s_money"), hp = g.i("s_hp"), added = g.i("s_allmon") / 100, round = g.i("s_round");
		g.frame();
		frame++;
		int[][] m = map();
		Object[] mon = (Object[]) g.get("s_monster");
		int pay = 0, gone = 0;
		for (int i = 0; i < mon.length; i++) {
			boolean alive = inv(mon[i], "getAlive") == 1;
			int x = inv(mon[i], "getX") / 64, y = inv(mon[i], "getY") / 64;
			if (alive) {
				assertTrue("monster " + i + " off the road at " + x + "," + y, m[y][x] == 0 || m[y][x] == 3);
			} else if (was[i]) {
				if (inv(mon[i], ".m_isend") == 1) {
					assertEquals(3, m[y][x]);
					gone++;
				} else {
					pay += (inv(mon[i], "getLevel") + 1) * (inv(mon[i], "getType") + 1);
					kills++;
				}
			}
			was[i] = alive;
		}
		assertEquals("a kill pays (level+1)*(type+1)", money + pay, g.i("s_money"));
		assertEquals("a monster at the goal costs a life", hp - gone, g.i("s_hp"));
		if (gone > 0) assertTrue("red flash", (Boolean) g.get("s_istrans"));
		lost += gone;
		int now = g.i("s_allmon") / 100;
		if (g.i("s_round") == round && now != added) {
			assertEquals(added + 1, now);
			if (added > 0) assertEquals(15.5, frame - lastSpawn, 0.5);
			lastSpawn = frame;
			int[] s = ((int[][]) g.field("LEVEL_MON_START_XY"))[g.i("s_lv")];
			assertEquals(s[0], inv(mon[added], "getX") / 64);
			assertEquals(s[1], inv(mon[added], "getY") / 64);
		}
	}

	/** Steps checked frames until the in-game state is s. */
	void until(int s, int max) {
		for (int n = 0; n < max && g.i("s_ingamestate") != s; n++) step();
		assertEquals(s, g.i("s_ingamestate"));
	}

	/** Waits for the end animation, taps, and waits for the game state that tap leads to. */
	void tapEnd(int state) {
		for (int n = 0; n < 300 && !(Boolean) g.get("isCanTouch"); n++) g.frame();
		assertTrue((Boolean) g.get("isCanTouch"));
		phone.tap(phone.width / 2, phone.height / 2);
		assertTrue(g.until("s_gamestate", state, 300));
	}

	/** The last wave of level 1 against five towers by the road's start, to the win. */
	void winLevel1() {
		load(0);
		g.set("s_round", 5); // to keep it short: the last wave, and money for five towers
		g.set("s_money", 2000);
		List<int[]> s = spots();
		for (int i = 0; i < 5; i++) build(i, s.get(i));
		upgrade(s);
		until(9, 5000);
		assertTrue(g.i("s_hp") > 0 && kills > 0);
	}

	void assertPlaying(int id, boolean loop) {
		assertEquals(id, shadowOf(GameSound.mp_Game).getSourceResId());
		assertTrue(GameSound.mp_Game.isPlaying());
		assertEquals(loop, GameSound.mp_Game.isLooping());
	}

	int saved() {
		return phone.activity.getSharedPreferences("TD", 0).getInt("level", 0);
	}

	@Test
	public void waves() {
		start(false);
		load(0);
		// one tower, dropped where it reaches most of the road
		List<int[]> road = road();
		int[] spot = null;
		int most = 0;
		for (int[] t : spots()) {
			int n = 0;
			for (int[] r : road) if (Math.abs(r[0] - t[0]) <= 1 && Math.abs(r[1] - t[1]) <= 1) n++;
			if (n > most) {
				most = n;
				spot = t;
			}
		}
		build(0, spot);
		int n = 0;
		for (; g.i("s_ingamestate") == 1; n++) {
			step();
			assertEquals(0, g.i("s_allmon"));
		}
		// the countdown: LEVEL_TIME[0] seconds (of 1024 ms) of 33 ms frames, then the wave
		assertEquals(((int[]) g.field("LEVEL_TIME"))[0] * 1024 / 33, n, 2);
		assertEquals(2, g.i("s_ingamestate"));
		// the mistake: a tap on the road, where no tower stands, opens nothing
		phone.tap(road.get(0)[0] * 64 + 32, road.get(0)[1] * 64 + 32);
		assertEquals(2, g.i("s_ingamestate"));
		// waves until some were killed and some got through; each ends when all its monsters are gone
		int[][] tl = ((int[][][]) g.field("LEVLE_MON_START_TL"))[0];
		int round = 0, gone = 0;
		for (n = 0; n < 9000 && (kills == 0 || lost == 0 || g.i("s_allmon") != 0); n++) {
			step();
			if (g.i("s_round") != round) {
				gone += tl[round++].length;
				assertEquals(round, g.i("s_round"));
				assertEquals(gone, kills + lost);
			}
		}
		assertTrue("killed " + kills + ", at the goal " + lost, kills > 0 && lost > 0);
		assertEquals(10 - lost, g.i("s_hp"));
		// and the next wave starts
		for (n = 0; n < 40 && g.i("s_allmon") == 0; n++) step();
		assertEquals(101, g.i("s_allmon"));
		assertEquals(round, g.i("s_round"));
	}

	@Test
	public void win() {
		start(true);
		winLevel1();
		assertPlaying(R.raw.win, false);
		assertEquals(2, g.i("s_lockchoice"));
		assertEquals(2, saved());
		// the mistake: a tap while the win animation still plays is ignored
		assertFalse((Boolean) g.get("isCanTouch"));
		phone.tap(phone.width / 2, phone.height / 2);
		g.frames(200);
		assertEquals(9, g.i("s_ingamestate"));
		tapEnd(21);
		assertTrue(g.until("s_gamestate", 4, 100));
		assertEquals(1, g.i("s_lv"));
		assertEquals(0, g.i("s_round"));
		assertEquals(10, g.i("s_hp"));
		assertEquals(((int[]) g.field("LEVEL_START_MONEY"))[1], g.i("s_money"));
		assertTrue("the wave hint scrolls in from the right again", g.i("tishi_x") > phone.width - 100);
		// after the sixth level, the menu
		g.set("s_lockchoice", 6); // as if all were open
		load(5);
		g.set("s_round", 5); // to keep it short: the last wave, unguarded, with lives for all of it
		g.set("s_hp", 99);
		until(9, 5000);
		assertEquals(6, saved());
		tapEnd(20);
		assertTrue(g.until("s_gamestate", 3, 100));
		assertPlaying(R.raw.menubg, true);
	}

	@Test
	public void lose() {
		start(true);
		load(0);
		g.set("s_hp", 1); // to keep it short: one life left
		until(10, 3000);
		assertEquals(0, g.i("s_hp"));
		assertEquals(1, lost);
		assertPlaying(R.raw.fail, false);
		// the mistake: a tap while the fail animation still plays is ignored
		assertFalse((Boolean) g.get("isCanTouch"));
		phone.tap(phone.width / 2, phone.height / 2);
		g.frames(200);
		assertEquals(10, g.i("s_ingamestate"));
		tapEnd(20);
		assertTrue(g.until("s_gamestate", 3, 100));
		assertPlaying(R.raw.menubg, true);
		assertEquals(1, g.i("s_lockchoice"));
		assertEquals(0, saved());
	}

	/** With sound on: menu music, and on every level each tower's shot, build, upgrade, kill and goal. */
	@Test
	public void soundOn() {
		start(true);
		assertPlaying(R.raw.menubg, true);
		ShadowSoundPool pool = shadowOf(GameSound.game_soundPool);
		int[][] shop = (int[][]) g.field("TOWER_LV");
		int[][][] waves = (int[][][]) g.field("LEVLE_MON_START_TL");
		boolean dead = false, end = false;
		for (int lv = 0; lv < 6; lv++) {
			load(lv);
			pool.clearPlayed();
			g.set("s_money", 2000); // money for five towers
			List<int[]> s = spots();
			for (int i = 0; i < 5; i++) {
				build(i, s.get(i));
				assertEquals(i + 1, pool.getResourcePlaybacks(R.raw.uplevel).size());
			}
			if (lv == 0) {
				upgrade(s);
				assertEquals(6, pool.getResourcePlaybacks(R.raw.uplevel).size());
			}
			// from the first wave after which both ground and air monsters have come
			int r = 0;
			while ((kinds(waves[lv][r]) | kinds(waves[lv][r + 1])) != 3) r++;
			g.set("s_round", r);
			for (int n = 0; n < 6000 && !heard(pool, shop[lv]) && g.i("s_ingamestate") < 9; n++) step();
			for (int t : shop[lv]) assertTrue("level " + (lv + 1) + " tower " + t, pool.wasResourcePlayed(TOWER_SOUND[t]));
			dead |= pool.wasResourcePlayed(R.raw.dead);
			end |= pool.wasResourcePlayed(R.raw.end);
		}
		assertTrue(kills > 0 && dead);
		assertTrue(lost > 0 && end);
	}

	/** 1 when wave w has ground monsters, 2 when flying ones (types 1 and 4), 3 both. */
	static int kinds(int[] w) {
		int k = 0;
		for (int m : w) k |= (m / 10 - 1) % 3 == 1 ? 2 : 1;
		return k;
	}

	static boolean heard(ShadowSoundPool pool, int[] types) {
		for (int t : types) if (!pool.wasResourcePlayed(TOWER_SOUND[t])) return false;
		return true;
	}

	/** With sound off: a level won and one lost, with towers built, upgraded, firing and killing, and no sound. */
	@Test
	public void soundOff() {
		start(false);
		MediaPlayer mp = GameSound.mp_Game;
		winLevel1();
		tapEnd(21);
		assertTrue(g.until("s_gamestate", 4, 100));
		g.set("s_hp", 1); // to keep it short: one life left
		until(10, 3000);
		assertTrue(lost > 0);
		assertSame(mp, GameSound.mp_Game);
		assertFalse(mp.isPlaying());
		ShadowSoundPool pool = shadowOf(GameSound.game_soundPool);
		for (int id : TOWER_SOUND) assertFalse(pool.wasResourcePlayed(id));
		for (int id : SOUNDS) assertFalse(pool.wasResourcePlayed(id));
	}
}
