package com.xz.myzb;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The phone's part that Robolectric does not give: a surface whose canvas the game view draws on
 * (Robolectric's own SurfaceHolder gives none), media info so that music can play, and a finger
 * and keys that reach MainActivity and its view as on a phone. Nothing of the game is imitated.
 */
public class Phone implements SurfaceHolder {
	public final int width, height;
	public final Bitmap screen;
	/** What the view draws on; a test may put a recording canvas over the same screen. */
	Canvas canvas;
	public ActivityController<MainActivity> controller;
	public MainActivity activity;
	public SurfaceView view;

	/** screen is "WIDTHxHEIGHT" in pixels (landscape, mdpi, so pixels = dp). */
	public Phone(String screen) {
		String[] wh = screen.split("x");
		width = Integer.parseInt(wh[0]);
		height = Integer.parseInt(wh[1]);
		this.screen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(this.screen);
	}

	/** Starts MainActivity on this screen and hands its view this surface, without starting the view's thread. */
	public MainActivity launch() {
		RuntimeEnvironment.setQualifiers("w" + width + "dp-h" + height + "dp-land-mdpi");
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		view = activity.tv_l != null ? activity.tv_l : activity.tv_m != null ? activity.tv_m : activity.tv_h;
		if (activity.tv_l != null) activity.tv_l.sh = this;
		else if (activity.tv_m != null) activity.tv_m.sh = this;
		else activity.tv_h.sh = this;
		return activity;
	}

	/** As a phone does once the window shows: the surface is created and the view starts its own thread. */
	public void showSurface() {
		((SurfaceHolder.Callback) view).surfaceCreated(this);
	}

	/** Real time passes while the main thread handles what the game posts to it. */
	public void run(long millis) throws InterruptedException {
		long end = System.nanoTime() + millis * 1000000L;
		while (System.nanoTime() < end) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	public void tap(int x, int y) {
		drag(x, y, x, y);
	}

	/** A finger down at (x1,y1), moved in steps to (x2,y2), and lifted there. */
	public void drag(int x1, int y1, int x2, int y2) {
		long down = SystemClock.uptimeMillis();
		touch(down, MotionEvent.ACTION_DOWN, x1, y1);
		for (int i = 1; i <= 4 && (x1 != x2 || y1 != y2); i++) {
			touch(down, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 4, y1 + (y2 - y1) * i / 4);
		}
		touch(down, MotionEvent.ACTION_UP, x2, y2);
	}

	public void touch(long down, int action, int x, int y) {
		MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
		view.dispatchTouchEvent(e);
		e.recycle();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A key pressed (down) or released, delivered through the activity's window as on a phone. */
	public void key(int action, int code) {
		activity.dispatchKeyEvent(new KeyEvent(action, code));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Ends the view's thread after its current frame, as onPause does. */
	public void stop() throws InterruptedException {
		Thread t;
		if (activity.tv_l != null) {
			activity.tv_l.flag = false;
			t = activity.tv_l.t1;
		} else if (activity.tv_m != null) {
			activity.tv_m.flag = false;
			t = activity.tv_m.t1;
		} else {
			com.xz.myzb.hd.TDView_h.flag = false;
			t = activity.tv_h.t1;
		}
		if (t != null) t.join(5000);
	}

	public void savePng(String path) throws IOException {
		try (FileOutputStream out = new FileOutputStream(path)) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	@Override
	public Canvas lockCanvas() {
		return canvas;
	}

	@Override
	public Canvas lockCanvas(Rect dirty) {
		return canvas;
	}

	@Override
	public void unlockCanvasAndPost(Canvas c) {
	}

	@Override
	public void addCallback(Callback callback) {
	}

	@Override
	public void removeCallback(Callback callback) {
	}

	@Override
	public boolean isCreating() {
		return false;
	}

	@Override
	public void setType(int type) {
	}

	@Override
	public void setFixedSize(int width, int height) {
	}

	@Override
	public void setSizeFromLayout() {
	}

	@Override
	public void setFormat(int format) {
	}

	@Override
	public void setKeepScreenOn(boolean screenOn) {
	}

	@Override
	public Surface getSurface() {
		return null;
	}

	@Override
	public Rect getSurfaceFrame() {
		return new Rect(0, 0, width, height);
	}
}
