package com.xz.myzb;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.os.Looper;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The game that MainActivity made on a Phone, stepped frame by frame on the test's thread: each
 * frame is the body of the view's run() without its sleep. Reads and sets the view's static state
 * by name (the three views name it alike), and puts every static of the game back as it was
 * before the first game, so that tests do not see each other's state.
 */
public class Game {
	public static final String[] SIZES = {"320x240", "480x320", "800x480"};
	static final String[] CLASSES = {"MainActivity", "GameSound", "Map", "TDUI", "SpriteX",
			"ld.TDView_l", "ld.Tower", "ld.Monster", "md.TDView_m", "md.Tower", "md.Monster",
			"hd.TDView_h", "hd.Tower", "hd.Monster", "hd.LoadSound"};
	static HashMap<Field, Object> start;

	public final Phone phone;
	public final Class<?> view;

	public Game(String size) {
		resetStatics();
		phone = new Phone(size);
		phone.launch();
		view = phone.view.getClass();
	}

	static void resetStatics() {
		try {
			if (start == null) {
				start = new HashMap<>();
				for (String name : CLASSES) {
					for (Field f : Class.forName("com.xz.myzb." + name).getDeclaredFields()) {
						int m = f.getModifiers();
						if (Modifier.isStatic(m) && !Modifier.isFinal(m)) {
							f.setAccessible(true);
							start.put(f, copy(f.get(null)));
						}
					}
				}
			}
			for (Field f : start.keySet()) f.set(null, copy(start.get(f)));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static Object copy(Object o) {
		if (o == null || !o.getClass().isArray()) return o;
		int n = Array.getLength(o);
		Object c = Array.newInstance(o.getClass().getComponentType(), n);
		for (int i = 0; i < n; i++) Array.set(c, i, copy(Array.get(o, i)));
		return c;
	}

	/** One frame, as the view's run() does it. */
	public void frame() {
		try {
			Method draw = view.getDeclaredMethod("onDraw", Canvas.class);
			draw.setAccessible(true);
			draw.invoke(phone.view, phone.lockCanvas());
			if (i("s_gamestate") == 4 && !MainActivity.isPause) {
				int limit = view.getSimpleName().equals("TDView_h") ? -(MainActivity.SCREEN_WIDTH << 1) : -1000;
				if (i("tishi_x") > limit) set("tishi_x", i("tishi_x") - 5);
			}
			if (!MainActivity.isPause) {
				Method count = view.getDeclaredMethod("countUp");
				count.setAccessible(true);
				count.invoke(null);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	public void frames(int n) {
		for (int k = 0; k < n; k++) frame();
	}

	/** Steps frames until the game state is s (at most max frames); returns whether it got there. */
	public boolean until(String field, int value, int max) {
		for (int k = 0; k < max && i(field) != value; k++) frame();
		return i(field) == value;
	}

	/** Loads level lv as the level select starts it (s_lv, then state 21), up to play (state 4). */
	public void level(int lv) {
		set("s_lv", lv);
		call("setGameState", 21);
		if (!until("s_gamestate", 4, 100)) throw new AssertionError("level " + lv + " did not load");
	}

	public Object get(String name) {
		try {
			Field f = view.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(null);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** A public field of the view, static or its own: its TDCONST data, thread t1, sprites, map. */
	public Object field(String name) {
		try {
			return view.getField(name).get(phone.view);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public int i(String name) {
		return ((Number) get(name)).intValue();
	}

	public void set(String name, Object value) {
		try {
			Field f = view.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, value);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Calls a static or instance method of the view by name. */
	public Object call(String name, Object... args) {
		try {
			for (Method m : view.getDeclaredMethods()) {
				if (m.getName().equals(name) && m.getParameterCount() == args.length) {
					m.setAccessible(true);
					return m.invoke(Modifier.isStatic(m.getModifiers()) ? null : phone.view, args);
				}
			}
			throw new NoSuchMethodException(name);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static List<Object[]> sizes() {
		List<Object[]> l = new ArrayList<>();
		for (String s : SIZES) l.add(new Object[]{s});
		return l;
	}
}
