/*
 * Tests the game rules once for each screen size, on that size's own classes and constants.
 * level() must run first in every test: it starts a Game and loads a level, and every helper that
 * reaches the view goes through it. cls, k and val look up classes, TDCONST constants and view
 * fields by name in the view's package. make, run, num and field call constructors, methods and
 * fields by reflection. Each test then builds monsters and towers, steps MMove or attackAim, or
 * sets view state and calls a view method, and checks the result against the constants.
 */
package com.xz.myzb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * The rules the jobs rest on, in each size's own Monster, Tower, view and data: roads, slowing,
 * tower range, rate, damage and prices, wave spawning and its end, saving, and the map files.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class RulesTest {
	/**
	 * Each size string from Game.sizes() becomes one run of every test below, named by that
	 * string.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> sizes() {
		return Game.sizes();
	}

	final String size;
	/**
	 * Replaced on each level() call, so every test sees a fresh game.
	 */
	Game g;

	public RulesTest(String size) {
		this.size = size;
	}

	/** The game started and level lv loaded (the level-select path itself is PlayTest's). */
	void level(int lv) {
		g = new Game(size);
		// The level is loaded only once the game has reached state 1; a false result fails the
		// test.
		assertTrue(g.until("s_gamestate", 1, 300));
		g.level(lv);
	}

	String pkg() {
		// Drops the common prefix to leave the size's subpackage, e.g. "hd" for com.xz.myzb.hd,
		// which is also the folder name under assets.
		return g.view.getPackage().getName().substring("com.xz.myzb.".length());
	}

	Class<?> cls(String name) throws Exception {
		// Resolving the name in the view's package gives the Monster, Tower or TDCONST of the size
		// under test, not another size's.
		return Class.forName(g.view.getPackage().getName() + "." + name);
	}

	/** A constant of this size's TDCONST. */
	Object k(String name) throws Exception {
		// Read with a null receiver, so the constant must be a public static field.
		return cls("TDCONST").getField(name).get(null);
	}

	/** A field of the view, static or not. */
	Object val(String name) throws Exception {
		// getDeclaredField looks only at the view class itself, not its superclasses;
		// setAccessible opens private fields, and get ignores the receiver for static ones.
		Field f = g.view.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(g.phone.view);
	}

	static Object make(Class<?> c, Object... args) throws Exception {
		// Matches by parameter count alone, ignoring types, so with two constructors of the same
		// count the first one reflection lists is used; boxed Integer arguments are unboxed into
		// int parameters.
		for (Constructor<?> k : c.getDeclaredConstructors()) {
			if (k.getParameterCount() == args.length) {
				k.setAccessible(true);
				return k.newInstance(args);
			}
		}
		throw new NoSuchMethodException(c + " constructor");
	}

	static Object run(Object o, String name, Object... args) throws Exception {
		// Same matching for methods declared on the object's own class; inherited methods are not
		// found, and a void method returns null.
		for (Method m : o.getClass().getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				return m.invoke(o, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	static int num(Object o, String name) throws Exception {
		Object r = run(o, name);
		// A Boolean becomes 1 or 0 so alive flags compare as ints; any other non-Integer result
		// fails with ClassCastException.
		return r instanceof Boolean ? ((Boolean) r ? 1 : 0) : (Integer) r;
	}

	static int field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		// Number.intValue lets a byte, short or int field be read alike.
		return ((Number) f.get(o)).intValue();
	}

	/** A monster of this size standing at (x, y), made the way addMon makes one. */
	Object monster(int x, int y, int type, int lv) throws Exception {
		// x and y are pixels; a tile is 64 px, so tile (1,0)'s centre is (96,32).
		Object m = make(cls("Monster"), x, y);
		run(m, "creatMonster", type, lv, 0);
		return m;
	}

	/** m is the only monster the towers see. */
	void only(Object m) throws Exception {
		((Object[]) val("s_monster"))[0] = m;
		g.call("initAimmon");
		// spawned() decodes this value as hundreds spawned and units alive, so 101 is one spawned
		// and one alive.
		g.set("s_allmon", 101);
	}

	Object tower(int type, int level, int x, int y) throws Exception {
		// Built on tile (x, y), then upLevel is called level times, so level 0 means no upgrade.
		Object t = make(cls("Tower"), type, 0);
		run(t, "buildTower", x, y);
		for (int l = 0; l < level; l++) run(t, "upLevel");
		return t;
	}

	@Test
	public void monsterWalksEachLevelsWholeRoadFromStartToGoal() throws Exception {
		level(0);
		int[][][] maps = (int[][][]) k("MAP_ARRAY");
		int[][] start = (int[][]) k("LEVEL_MON_START_XY");
		for (int lv = 0; lv < 6; lv++) {
			int[][] map = maps[lv];
			int road = 0;
			// Road tiles are those of value 0 or 3; 3 is the tile a walk must end on.
			for (int[] row : map) for (int v : row) if (v == 0 || v == 3) road++;
			for (int type : new int[]{0, 1}) {
				String at = size + " level " + (lv + 1) + " monster " + type;
				g.set("s_lv", lv);
				g.set("s_hp", 10);
				Object m = monster(start[lv][0] * 64 + 32, start[lv][1] * 64 + 32, type, 0);
				// 640 divided by speed, rounded up: a speed of 30 gives 22 MMove calls per 64 px
				// tile.
				int perCell = (640 + num(m, "getSpeed") - 1) / num(m, "getSpeed");
				List<Integer> cells = new ArrayList<>();
				int steps = 0;
				// The 5000-step cap ends the loop if the monster never stops being alive.
				while (num(m, "getAlive") == 1 && steps < 5000) {
					int x = num(m, "getX"), y = num(m, "getY");
					// A tile is coded as row*100+column, e.g. pixel (200,100) is row 1, column 3,
					// code 103, so a horizontal neighbour differs by 1 and a vertical one by 100.
					int cell = y / 64 * 100 + x / 64, last = cells.isEmpty() ? -1 : cells.get(cells.size() - 1);
					assertTrue(at + " on the road at " + x + "," + y, map[y / 64][x / 64] == 0 || map[y / 64][x / 64] == 3);
					if (cell != last) {
						assertFalse(at + " back on " + cell, cells.contains(cell));
						assertTrue(at + " steps to a neighbour", last < 0 || Math.abs(cell - last) == 1 || Math.abs(cell - last) == 100);
						cells.add(cell);
					}
					// Every perCell steps, the monster must stand exactly on a tile centre.
					if (steps % perCell == 0) {
						assertEquals(at + " cell centre x", 32, x % 64);
						assertEquals(at + " cell centre y", 32, y % 64);
					}
					run(m, "MMove");
					steps++;
				}
				int goal = cells.get(cells.size() - 1);
				assertEquals(at + " ends on the goal", 3, map[goal / 100][goal % 100]);
				assertEquals(at + " walks the whole road", road, cells.size());
				// road-1 tile crossings of perCell steps each, plus one more MMove in which the
				// monster leaves at the goal.
				assertEquals(at + " 64 px a cell at its speed", (road - 1) * perCell + 1, steps);
				// s_hp is set back to 10 before each walk, so the drop to 9 is this monster's
				// alone.
				assertEquals(at + " costs a life", 9, g.i("s_hp"));
				g.set("s_allmon", 0);
			}
		}
	}

	@Test
	public void slowTowerHitSlowsForItsSlowDistanceThenFullSpeedAgain() throws Exception {
		level(0);
		int[] slowTime = (int[]) k("MONSTER_SLOW_TIME");
		int[] slowPct = (int[]) k("TOWER_SLOW_NUN");
		// slow tower 2 against a ground monster, crystal tower 6 against a flying one
		for (int[] c : new int[][]{{2, 0}, {6, 1}}) {
			String at = size + " tower " + c[0];
			// The monster stands on tile (1,0), next to the tower built on tile (2,0).
			Object m = monster(96, 32, c[1], 0);
			only(m);
			Object t = tower(c[0], 0, 2, 0);
			int full = num(m, "getSpeed");
			// attackAim is repeated until the speed drops, as the tower may not fire on every
			// call; the cap is 100 calls.
			for (int i = 0; i < 100 && num(m, "getSpeed") == full; i++) run(t, "attackAim");
			// Integer percent of full speed, e.g. 30 at 50 percent gives 15.
			assertEquals(at + " slowed speed", full * slowPct[c[0]] / 100, num(m, "getSpeed"));
			int moved = 0;
			boolean again = false;
			while (num(m, "getSpeed") != full && moved < 1000) {
				int x = num(m, "getX"), y = num(m, "getY");
				run(m, "MMove");
				// The slow is measured in pixels walked, summing each MMove's x and y
				// displacement.
				moved += Math.abs(num(m, "getX") - x) + Math.abs(num(m, "getY") - y);
				if (!again && moved > slowTime[c[0]] / 2) {
					// a second hit while slowed does not lengthen the slow
					run(m, "checkAlive", 0, slowPct[c[0]], c[0]);
					again = true;
				}
			}
			assertTrue(at + " slowed for " + moved + " px", moved >= slowTime[c[0]] && moved <= slowTime[c[0]] + 4);
			// A hit with a slow of 100 percent leaves the speed at 100 percent of full.
			run(m, "checkAlive", 1, 100, 0);
			assertEquals(at + " a hit without slow keeps full speed", full, num(m, "getSpeed"));
		}
	}

	/** The calls of attackAim (from 1) on which m lost hp, and the hp lost each time, over n calls. */
	static List<int[]> hits(Object t, Object m, int n) throws Exception {
		List<int[]> l = new ArrayList<>();
		// Calls count from 1, so the first entry's index is the number of calls before the first
		// hit.
		for (int i = 1; i <= n; i++) {
			int hp = field(m, "m_hp");
			run(t, "attackAim");
			if (field(m, "m_hp") < hp) l.add(new int[]{i, hp - field(m, "m_hp")});
		}
		return l;
	}

	@Test
	public void towerHitsOnlyInRangeAndKindAtItsRateWithItsLevelsAttack() throws Exception {
		level(0);
		int[] attack = (int[]) k("TOWER_ATTACK");
		int[] rate = (int[]) k("TOWER_ATTACK_V");
		// tower 0 (ground, range 1) on tile (3,3) covers x 128..319, y 128..319; monster 5 of level 2 has 210 hp
		int[][] edges = {{128, 224, 1}, {319, 319, 1}, {127, 224, 0}, {320, 224, 0}, {224, 320, 0}, {224, 127, 0}};
		for (int[] e : edges) {
			Object m = monster(e[0], e[1], 5, 2);
			only(m);
			assertEquals(size + " hit at " + e[0] + "," + e[1], e[2] == 1, !hits(tower(0, 0, 3, 3), m, 40).isEmpty());
		}
		for (int lv : new int[]{0, 2}) {
			Object m = monster(224, 224, 5, 2);
			only(m);
			List<int[]> h = hits(tower(0, lv, 3, 3), m, 60);
			// Calls between hits fall by one per level, e.g. a rate of 10 at level 2 gives 7;
			// damage at attack 20 is 20 at level 0 and 20+2*10+1*20=60 at level 2.
			int every = rate[0] - lv - 1, a = attack[0];
			assertTrue(size + " level " + lv + " hits " + h.size(), h.size() >= 3);
			assertTrue(size + " no shot before its rate", h.get(0)[0] > every);
			for (int i = 0; i < h.size(); i++) {
				if (i > 0) assertEquals(size + " frames between hits", every, h.get(i)[0] - h.get(i - 1)[0]);
				assertEquals(size + " level " + lv + " damage", a + lv * (a >> 1) + (lv >> 1) * a, h.get(i)[1]);
			}
		}
		// two tiles away only the top level (4 of 5) reaches
		for (int lv : new int[]{3, 4}) {
			// 383 is the last pixel of column 5, two tiles right of the tower's column 3.
			Object m = monster(383, 224, 5, 2);
			only(m);
			assertEquals(size + " range at level " + lv, lv == 4, !hits(tower(0, lv, 3, 3), m, 40).isEmpty());
		}
		// a ground tower ignores a flying monster, an air tower (3) a ground one
		int[][] kinds = {{0, 1, 0}, {3, 0, 0}, {3, 1, 1}};
		for (int[] c : kinds) {
			Object m = monster(224, 224, c[1], 2);
			only(m);
			assertEquals(size + " tower " + c[0] + " on monster " + c[1], c[2] == 1, !hits(tower(c[0], 0, 3, 3), m, 40).isEmpty());
		}
	}

	@Test
	public void upgradeCostsTheSamePriceAtEachLevelAndSellRefundsAQuarterOfIt() throws Exception {
		level(0);
		int type = ((int[][]) k("TOWER_LV"))[0][1];
		int price = ((int[]) k("TOWER_PRICE"))[type], top = ((int[]) k("TOWER_MAX_LEVEL"))[type];
		// The upgrade price, e.g. 100-25=75; selling afterwards refunds 75>>2=18.
		int up = price - (price >> 2);
		g.set("s_money", 1000);
		// as the shop's drag does: placing (4) over the waiting state, released on tile (2,0)
		g.call("setIngameS", 4);
		g.set("s_tower_select", type);
		// The pixel centre of tile (2,0), where the release is taken to be.
		g.set("s_seltower_X", 2 * 64 + 32);
		g.set("s_seltower_Y", 32);
		g.call("buildTower");
		assertEquals(1000 - price, g.i("s_money"));
		g.frame();
		Object t = ((Vector<?>) val("s_tower")).get(0);
		Map map = (Map) val("s_map");
		// Taps add the map offset to turn map pixels into screen pixels; the upgrade button lies
		// 72 px plus half an icon right of the tile's left edge, the sell button 8 px plus half an
		// icon left of it.
		int ox = map.map_offx, oy = map.map_offy, w = ((android.graphics.Bitmap[]) val("bit_towernow"))[0].getWidth();
		// top-1 upgrades take the tower from level 0 to top-1.
		for (int l = 0; l < top - 1; l++) {
			int money = g.i("s_money");
			g.phone.tap(2 * 64 + 32 + ox, 32 + oy);
			assertEquals(size + " panel open", 6, g.i("s_ingamestate"));
			g.phone.tap(2 * 64 + 72 + w / 2 + ox, 10 + oy);
			assertEquals(size + " upgraded", l + 1, num(t, "getLevel"));
			assertEquals(size + " upgrade price from level " + l, money - up, g.i("s_money"));
		}
		int money = g.i("s_money");
		g.phone.tap(2 * 64 + 32 + ox, 32 + oy);
		g.phone.tap(2 * 64 - 8 - w / 2 + ox, 10 + oy);
		assertEquals(size + " sell refund after upgrades", money + (up >> 2), g.i("s_money"));
	}

	int[] spawned() throws Exception {
		int n = g.i("s_allmon") / 100;
		// E.g. s_allmon 302 gives {3, 2}: three spawned, two alive.
		return new int[]{n, g.i("s_allmon") % 100};
	}

	@Test
	public void waveSpawnsItsEntriesHalfASecondApartAndIsNotOverBetweenSpawns() throws Exception {
		level(0);
		// The sixth wave of level 1, the last; an entry such as 23 means type 23/10-1=1 and level
		// 23%10-1=2.
		int[] wave = ((int[][][]) k("LEVLE_MON_START_TL"))[0][5];
		g.set("s_round", 5);
		// the countdown is WaveTest's: its timer is set to its end
		((int[]) val("s_Alltime"))[2] = ((int[]) k("LEVEL_TIME"))[0] * 1024 / 33 + 2;
		Object[] mons = (Object[]) val("s_monster");
		int[] clock = (int[]) val("s_Alltime");
		List<Integer> at = new ArrayList<>();
		boolean gap = false;
		for (int f = 0; f < 250; f++) {
			// The spawn time is read before the frame, as slot 4 of s_Alltime less one, times 33
			// ms.
			int before = spawned()[0], ms = (clock[4] - 1) * 33;
			g.frame();
			if (spawned()[0] > before) {
				assertEquals(size + " one a frame", before + 1, spawned()[0]);
				at.add(ms);
				assertEquals(size + " type of " + before, wave[before] / 10 - 1, num(mons[before], "getType"));
				assertEquals(size + " level of " + before, wave[before] % 10 - 1, num(mons[before], "getLevel"));
				// The first monster takes 10000 damage at once, so none is alive before the second
				// spawns.
				if (before == 0) run(mons[0], "checkAlive", 10000, 100, 0);
			}
			if (at.size() == 1 && spawned()[1] == 0) {
				// the only monster is gone but the wave is not over: the last wave is not won
				assertEquals(size + " wave goes on", 2, g.i("s_ingamestate"));
				assertEquals(5, g.i("s_round"));
				gap = true;
			}
		}
		assertTrue(size + " first monster gone before the second came", gap);
		assertEquals(size + " spawns", wave.length, at.size());
		for (int i = 1; i < at.size(); i++) {
			int ms = at.get(i);
			// Spawn i must fall in the one 33 ms frame after 500*i, e.g. the third spawn in
			// 1000..1032 ms.
			assertTrue(size + " spawn " + i + " at " + ms + " ms", ms >= 500 * i && ms < 500 * i + 33);
		}
	}

	@Test
	public void checkWinEndsAWaveWhenAllSpawnedAreGoneWinsOnlyTheLastAndLossComesFirst() throws Exception {
		level(0);
		int[][] waves = ((int[][][]) k("LEVLE_MON_START_TL"))[0];
		// Partly spawned waves stay in state 2; a fully spawned, emptied wave goes to state 0 and
		// the next round, except the last round, which goes to 9; hp 0 gives 10 even with monsters
		// alive.
		int[][] cases = {
				// round, spawned, alive, hp -> state, round
				{0, 3, 0, 10, 2, 0},
				{0, waves[0].length, 1, 10, 2, 0},
				{0, waves[0].length, 0, 10, 0, 1},
				{4, waves[4].length, 0, 10, 0, 5},
				{5, 3, 0, 10, 2, 5},
				{5, waves[5].length, 0, 10, 9, 5},
				{5, waves[5].length, 0, 0, 10, 5},
				{2, 2, 2, 0, 10, 2}};
		for (int[] c : cases) {
			g.set("s_round", c[0]);
			// Packed as spawned()*100+alive, the form spawned() decodes.
			g.set("s_allmon", c[1] * 100 + c[2]);
			g.set("s_hp", c[3]);
			// Each case starts from state 2, so the result is checkWin's alone.
			g.set("s_ingamestate", 2);
			g.call("checkWin");
			String at = size + " round " + c[0] + " spawned " + c[1] + " alive " + c[2] + " hp " + c[3];
			assertEquals(at, c[4], g.i("s_ingamestate"));
			assertEquals(at, c[5], g.i("s_round"));
			if (c[4] == 0) assertEquals(at + " counter reset", 0, g.i("s_allmon"));
		}
	}

	@Test
	public void storedProgressIsTakenOnlyWhenPositiveAndAWinNeverLowersIt() throws Exception {
		SharedPreferences sp = RuntimeEnvironment.getApplication().getSharedPreferences("TD", Context.MODE_PRIVATE);
		// Stored before level() starts the game, so the game reads this 0 and keeps its default of
		// 1.
		sp.edit().putInt("level", 0).commit();
		level(0);
		assertEquals(size + " a stored 0 is not taken", 1, g.i("s_lockchoice"));
		// won: a level below the highest unlocked, the highest, the sixth of six
		int[][] wins = {{6, 5, 6}, {3, 0, 3}, {3, 2, 4}};
		for (int[] w : wins) {
			g.set("s_lockchoice", w[0]);
			g.set("s_lv", w[1]);
			// State 9 is the one checkWin sets when the last round is won.
			g.call("setIngameS", 9);
			assertEquals(size + " unlocked after winning level " + (w[1] + 1), w[2], g.i("s_lockchoice"));
			assertEquals(size + " saved", w[2], sp.getInt("level", -1));
		}
	}

	@Test
	public void readMapReadsBothLayersOfEachLevelFromItsFiles() throws Exception {
		// Level 3's map comes from the game's own load; the others are read into new Maps of the
		// same size.
		level(2);
		Map loaded = (Map) val("s_map");
		for (int lv = 0; lv < 6; lv++) {
			Map m = lv == 2 ? loaded : new Map(null, loaded.m_row, loaded.m_column);
			if (lv != 2) m.readMap(lv, pkg() + "/map/");
			for (int layer = 0; layer < 2; layer++) {
				// Each file holds one byte per cell, row by row; & 0xff reads a byte such as 200
				// as 200 rather than -56.
				byte[] b = Files.readAllBytes(Paths.get("assets", pkg(), "map", "map" + lv + "_" + layer + ".dat"));
				assertEquals(size + " cells", m.map_w * m.map_h, b.length);
				int[] read = new int[b.length], file = new int[b.length];
				for (int i = 0; i < b.length; i++) {
					// Index i is row i/map_w, column i%map_w, e.g. with map_w 15, i 17 is row 1,
					// column 2.
					read[i] = m.m_map[layer][i / m.map_w][i % m.map_w];
					file[i] = b[i] & 0xff;
				}
				assertArrayEquals(size + " level " + (lv + 1) + " layer " + layer, file, read);
			}
		}
	}

	@Test
	public void eachLevelLoadsTheSoundsOfItsShopsTowers() throws Exception {
		level(0);
		// The shared GameSound table must equal this size's TOWER_LV constant, row for row.
		assertArrayEquals(size, GameSound.TOWER_LV, (int[][]) k("TOWER_LV"));
	}
}
