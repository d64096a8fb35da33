/*
 * Sets up a full-screen landscape game and shows one of three game views, picking low, mid or high
 * by screen height under 300, under 400 or above. Every later handler makes the same height test
 * again to reach that view's static state. Touch input goes to a GestureDetector, whose scroll
 * callback pans the map or the help text. The back key moves between game states or asks whether
 * to quit. onPause stops the view's thread flag and the music, and regaining window focus starts a
 * new render thread.
 */
package com.xz.myzb;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Process;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;

import com.xz.myzb.hd.TDView_h;
import com.xz.myzb.ld.TDCONST;
import com.xz.myzb.ld.TDView_l;
import com.xz.myzb.md.TDView_m;

public class MainActivity extends Activity implements OnGestureListener,OnTouchListener{
	/**
	 * Distances from the latest onScroll, read back through micro when panning.
	 */
	public float move_x,move_y;
	GestureDetector gestureDector;//用来处理移动
	/**
	 * Static handle to the running activity, used by the dialog listeners and scroll code.
	 */
	public static MainActivity micro;
	/**
	 * Set in onCreate from the display metrics; the halves use a shift, so a width of 480 gives
	 * 240.
	 */
	public static int SCREEN_WIDTH,SCREEN_HEIGHT,SCREEN_W_HALF,SCREEN_H_HALF;
	public  TDView_l tv_l;
	public  TDView_m tv_m;
	public  TDView_h tv_h;
	private DisplayMetrics dm;
	/**
	 * Set while the quit dialog is showing; it blocks map panning in onScroll and is cleared by
	 * the dialog's "no" button.
	 */
	public static boolean isPause = false;
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		gestureDector =new GestureDetector(this);
		micro=this;
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//保持屏幕常亮
		this.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		// Must come before setContentView below, which the window feature request requires.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);	
		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);	
		
		 SCREEN_WIDTH = dm.widthPixels;	
		 SCREEN_HEIGHT = dm.heightPixels;	
         SCREEN_W_HALF=SCREEN_WIDTH>>1;
		 SCREEN_H_HALF=SCREEN_HEIGHT>>1;
		 // The thresholds here (under 300, under 400) must match every other height test in this
		 // class, or handlers would touch a view that was never created.
		 if(SCREEN_HEIGHT<300){
		      tv_l = new TDView_l(this);
			  tv_l.setOnTouchListener(this);
			  tv_l.setFocusable(true);
			  tv_l.setClickable(true);
			  tv_l.setLongClickable(true);
		     setContentView(tv_l);
		      tv_l.flag = true;
		}else if(SCREEN_HEIGHT<400){
			 tv_m = new TDView_m(this);
			  tv_m.setOnTouchListener(this);
			  tv_m.setFocusable(true);
			  tv_m.setClickable(true);
			  tv_m.setLongClickable(true);
		     setContentView(tv_m);
		      tv_m.flag = true;
		}else{
			 tv_h = new TDView_h(this);
			  tv_h.setOnTouchListener(this);
			  tv_h.setFocusable(true);
			  tv_h.setClickable(true);
			  tv_h.setLongClickable(true);
		     setContentView(tv_h);
		     // The high view's flag is reached through the class, while the other two are reached
		     // through the instance.
		     TDView_h.flag = true;
		}
		
		// The view is also set clickable and long-clickable, so it keeps receiving the rest of a
		// gesture even though onDown returns false.
		gestureDector.setIsLongpressEnabled(true);//支持长按
	}
	/**
	 * Only the back key is handled, and it is then consumed by returning true; in states 7 to 10
	 * it calls setGameState(3), and otherwise it either calls backIngameS (state 4 with in-game
	 * state 11) or opens the quit dialog.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(SCREEN_HEIGHT<300){
				if(TDView_l.s_gamestate!=8 && TDView_l.s_gamestate!=7 && TDView_l.s_gamestate!=9 && TDView_l.s_gamestate!=10)
				{
					if(TDView_l.s_gamestate == 4 && TDView_l.s_ingamestate == 11)TDView_l.backIngameS();
					else{
						isPause = true;
					    exitGame();
					}
				}
				else
					TDView_l.setGameState(3);
			}
			else if(SCREEN_HEIGHT<400){
				if(TDView_m.s_gamestate!=8 && TDView_m.s_gamestate!=7 && TDView_m.s_gamestate!=9 && TDView_m.s_gamestate!=10)
				{
					if(TDView_m.s_gamestate == 4 && TDView_m.s_ingamestate == 11)TDView_m.backIngameS();
					else{
						isPause = true;
					    exitGame();
					}
				}
				else
					TDView_m.setGameState(3);
			}else {
				if(TDView_h.s_gamestate!=8 && TDView_h.s_gamestate!=7 && TDView_h.s_gamestate!=9 && TDView_h.s_gamestate!=10)
				{
					if(TDView_h.s_gamestate == 4 && TDView_h.s_ingamestate == 11)TDView_h.backIngameS();
					else{
						isPause = true;
					    exitGame();
					}
				}
				else
					TDView_h.setGameState(3);
			}
		    ret = true;
		}
		return ret;
	}
	
	/**
	 * 退出游戏
	 */
	public void exitGame(){
		// "Yes" finishes the activity, cancels notification id 0 and kills the process; "no" only
		// clears isPause, so the game carries on.
		new AlertDialog.Builder(this)
		.setTitle("退出游戏")
		.setMessage("是否退出游戏？")
		.setPositiveButton("是", new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
		    micro.finish();
	        NotificationManager notiManager = 
		(NotificationManager)micro.getSystemService(Context.NOTIFICATION_SERVICE);
	        notiManager.cancel(0);
	        Process.killProcess(Process.myPid());
		}
		})
		.setNegativeButton("否", new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
		    isPause = false;
		}
		}).show();
	}
	
	/**
	 * Every key release is passed to the active view class before the default handling.
	 */
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		
		if(SCREEN_HEIGHT<300){
			TDView_l.releaseKey();
		}else if(SCREEN_HEIGHT<400){
			TDView_m.releaseKey();
		}else{
			TDView_h.releaseKey();
		}	
		return super.onKeyUp(keyCode, event);
	}
	public boolean onDown(MotionEvent e) {
		return false;
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	public void onLongPress(MotionEvent e) {
		switch (e.getAction()) {
		default:
			break;
		}

	}

	/**
	 * distanceX and distanceY are the distance scrolled since the previous callback, positive when
	 * the finger moves left or up, so subtracting them moves the content with the finger.
	 */
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		move_x = distanceX;
		move_y = distanceY;
		
		if(MainActivity.SCREEN_HEIGHT<300){
			// On the help page (state 9, setSelect 2) ff_y scrolls between 0 and minus half the
			// help line count times 16; with 20 lines the floor is -160. The floor is tested
			// before subtracting, so one step can go past it.
			if(TDView_l.s_gamestate == 9 && TDView_l.setSelect==2){
				if(micro.move_y>0){
					if(TDView_l.ff_y>-(((TDCONST.STR_HELP[TDView_l.setSelect].length>>1)*16)))
					TDView_l.ff_y-=micro.move_y;
				}else{
					if(TDView_l.ff_y<0)
					TDView_l.ff_y-=micro.move_y;
				}
				if(TDView_l.ff_y>0)TDView_l.ff_y=0;				
			}
			// Map panning is off during in-game states 4 and 6 and while the quit dialog is open.
			if(TDView_l.s_gamestate ==4&&
					(TDView_l.s_ingamestate != 4 
					&& TDView_l.s_ingamestate != 6)&&!isPause)
			        {
		    if(micro.move_x>0){
			            if(tv_l.s_map.map_offx>-(576-MainActivity.SCREEN_WIDTH))tv_l.s_map.map_offx -= micro.move_x;
		            }else{
			            if(tv_l.s_map.map_offx<0)tv_l.s_map.map_offx -= micro.move_x;
		            	}
		    // Clamps map_offx to the range from -(576 - width) to 0; a width of 320 gives -256 to
		    // 0. If the screen is wider than 576 the first clamp gives a positive value and the
		    // next line resets it to 0.
		    if(tv_l.s_map.map_offx<-(576-MainActivity.SCREEN_WIDTH))tv_l.s_map.map_offx = -(576-MainActivity.SCREEN_WIDTH);
		    if(tv_l.s_map.map_offx>0)tv_l.s_map.map_offx =0;
		    if(micro.move_y>0){
			            if(tv_l.s_map.map_offy>-(640-MainActivity.SCREEN_HEIGHT))tv_l.s_map.map_offy -= micro.move_y;

		            }else{
			            if(tv_l.s_map.map_offy<0)tv_l.s_map.map_offy -= micro.move_y;
		            	}
		    // Same for height: with height 240 map_offy stays between -400 and 0.
		    if(tv_l.s_map.map_offy<-(640-MainActivity.SCREEN_HEIGHT))tv_l.s_map.map_offy = -(640-MainActivity.SCREEN_HEIGHT);
		    if(tv_l.s_map.map_offy>0)tv_l.s_map.map_offy =0;
			}
			// Any scroll made while in-game state 6 is active calls backIngameS.
			if(TDView_l.s_ingamestate == 6)
				TDView_l.backIngameS();
		}else if(MainActivity.SCREEN_HEIGHT<400){
			if(TDView_m.s_gamestate == 9 && TDView_m.setSelect==2){
				if(micro.move_y>0){
					// The mid view uses 21 pixels per two help lines.
					if(TDView_m.ff_y>-(((com.xz.myzb.md.TDCONST.STR_HELP[TDView_m.setSelect].length>>1)*21)))
					TDView_m.ff_y-=micro.move_y;
				}else{
					if(TDView_m.ff_y<0)
					TDView_m.ff_y-=micro.move_y;
				}
				if(TDView_m.ff_y>0)TDView_m.ff_y=0;				
			}
			if(TDView_m.s_gamestate ==4&&
					(TDView_m.s_ingamestate != 4 
					&& TDView_m.s_ingamestate != 6)&&!isPause)
			        {
		    if(micro.move_x>0){
			            if(tv_m.s_map.map_offx>-(576-MainActivity.SCREEN_WIDTH))tv_m.s_map.map_offx -= micro.move_x;
		            }else{
			            if(tv_m.s_map.map_offx<0)tv_m.s_map.map_offx -= micro.move_x;
		            	}
		    if(tv_m.s_map.map_offx<-(576-MainActivity.SCREEN_WIDTH))tv_m.s_map.map_offx = -(576-MainActivity.SCREEN_WIDTH);
		    if(tv_m.s_map.map_offx>0)tv_m.s_map.map_offx =0;
		    if(micro.move_y>0){
			            if(tv_m.s_map.map_offy>-(640-MainActivity.SCREEN_HEIGHT))tv_m.s_map.map_offy -= micro.move_y;

		            }else{
			            if(tv_m.s_map.map_offy<0)tv_m.s_map.map_offy -= micro.move_y;
		            	}
		    if(tv_m.s_map.map_offy<-(640-MainActivity.SCREEN_HEIGHT))tv_m.s_map.map_offy = -(640-MainActivity.SCREEN_HEIGHT);
		    if(tv_m.s_map.map_offy>0)tv_m.s_map.map_offy =0;
			}
			if(TDView_m.s_ingamestate == 6)
				TDView_m.backIngameS();
		}else {
			if(TDView_h.s_gamestate == 9 && TDView_h.setSelect==2){
				if(micro.move_y>0){
					// The high view adds one line to the count and uses 31 pixels, so 20 lines
					// give a floor of -(11*31) = -341.
					if(TDView_h.ff_y>-((((com.xz.myzb.hd.TDCONST.STR_HELP[TDView_h.setSelect].length>>1)+1)*31)))
					TDView_h.ff_y-=micro.move_y;
				}else{
					if(TDView_h.ff_y<0)
					TDView_h.ff_y-=micro.move_y;
				}
				if(TDView_h.ff_y>0)TDView_h.ff_y=0;				
			}
			if(TDView_h.s_gamestate ==4&&
					(TDView_h.s_ingamestate != 4 
					&& TDView_h.s_ingamestate != 6)&&!isPause)
			        {
		    if(micro.move_x>0){
			            // The high view's map is 896 by 576, so on an 800 by 480 screen both
			            // offsets range from -96 to 0.
			            if(tv_h.s_map.map_offx>-(896-MainActivity.SCREEN_WIDTH))tv_h.s_map.map_offx -= micro.move_x;
		            }else{
			            if(tv_h.s_map.map_offx<0)tv_h.s_map.map_offx -= micro.move_x;
		            	}
		    if(tv_h.s_map.map_offx<-(896-MainActivity.SCREEN_WIDTH))tv_h.s_map.map_offx = -(896-MainActivity.SCREEN_WIDTH);
		    if(tv_h.s_map.map_offx>0)tv_h.s_map.map_offx =0;
		    if(micro.move_y>0){
			            if(tv_h.s_map.map_offy>-(576-MainActivity.SCREEN_HEIGHT))tv_h.s_map.map_offy -= micro.move_y;

		            }else{
			            if(tv_h.s_map.map_offy<0)tv_h.s_map.map_offy -= micro.move_y;
		            	}
		    if(tv_h.s_map.map_offy<-(576-MainActivity.SCREEN_HEIGHT))tv_h.s_map.map_offy = -(576-MainActivity.SCREEN_HEIGHT);
		    if(tv_h.s_map.map_offy>0)tv_h.s_map.map_offy =0;
			}
			if(TDView_h.s_ingamestate == 6)
				TDView_h.backIngameS();
		}
		// Returns false, so the scroll is not reported as consumed.
		return false;
	}

	public void onShowPress(MotionEvent e) {
		
	}

	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	/**
	 * Every touch on the game view goes to the gesture detector, and its result is returned.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		
		return gestureDector.onTouchEvent(event);
	}
	/**
	 * Clearing the flag is what onWindowFocusChanged checks when deciding to start a new thread.
	 */
	protected void onPause() {
		if(SCREEN_HEIGHT<300){
		       tv_l.flag = false;
		}else if(SCREEN_HEIGHT<400){
		       tv_m.flag = false;
		}else{
		       TDView_h.flag = false;
		}
		 GameSound.stopMedia();
		 super.onPause();
	}
	
	protected void onResume() {
		super.onResume();
	}
	/**
	 * The view runs as a Runnable; flag is set true before the thread starts so that it is already
	 * set when the thread begins running.
	 */
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus) {
			if(SCREEN_HEIGHT<300){
			    if (tv_l.flag == false) {
			    	tv_l.t1 = new Thread(tv_l);
			    	 tv_l.flag = true;
				     tv_l.t1.start();
				     // Menu music restarts only for states below 20 other than 4 and 6.
				     if(TDView_l.s_gamestate < 20 && TDView_l.s_gamestate != 4 && TDView_l.s_gamestate != 6){
				    	 GameSound.playMedia(micro, R.raw.menubg, true);
				     }
			    }
			}else if(SCREEN_HEIGHT<400){
			    if (tv_m.flag == false) {
			    	tv_m.t1 = new Thread(tv_m);
			    	 tv_m.flag = true;
				     tv_m.t1.start();
				     if(TDView_m.s_gamestate < 20 && TDView_m.s_gamestate != 4 && TDView_m.s_gamestate != 6){
				    	 GameSound.playMedia(micro, R.raw.menubg, true);
				     }
			    }
			}else{
			    if (TDView_h.flag == false) {
			    	tv_h.t1 = new Thread(tv_h);
			    	 TDView_h.flag = true;
				     tv_h.t1.start();
				     if(TDView_h.s_gamestate < 20 && TDView_h.s_gamestate != 4 && TDView_h.s_gamestate != 6){
				    	 GameSound.playMedia(micro, R.raw.menubg, true);
				     }
			    }
			}
		
		}
	}
}
