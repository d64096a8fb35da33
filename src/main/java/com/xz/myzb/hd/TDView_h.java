/*
 * Runs a tile-based tower defence game on a SurfaceView. A draw thread started in surfaceCreated
 * calls onDraw about every 33 ms, and onDraw switches on s_gamestate to the logo, sound prompt,
 * welcome, menu, level select, settings, help, loading and in-game screens. Loading screens do one
 * numbered step of load_Wel, load_menuBack, load_ingame or restartGame per frame, advancing
 * s_loadstep and a progress bar. Nearly all state is static and shared: money, lives, the packed
 * monster count, the tower list with its parallel tile arrays, and the frame counters in s_Alltime
 * that countUp advances once per unpaused frame. Touch and key handlers run on the UI thread and
 * mostly set fields such as nowKeyCode, s_seltower_X or the state values, which the next frame
 * reads; screen changes go through setGameState, and in-game changes go through setIngameS and
 * backIngameS, which keep the previous state so building and upgrading can overlay a running wave.
 */
package com.xz.myzb.hd;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.SoundPool;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.xz.myzb.GameSound;
import com.xz.myzb.MainActivity;
import com.xz.myzb.Map;
import com.xz.myzb.R;
import com.xz.myzb.SpriteX;
import com.xz.myzb.TDUI;

import java.util.Vector;

/**
 * Constants such as TOWER_PRICE, MAP_ARRAY and LEVEL_TIME are used without qualification and come
 * from the implemented TDCONST interface. Tiles are 64 px squares throughout: a tile index is
 * (screen position minus map offset)/64, and a tile's center is at tile*64+32.
 */
public class TDView_h extends SurfaceView implements Runnable,
		SurfaceHolder.Callback,TDCONST{
	/**
	 * Obtained in the constructor; run() locks its canvas for each frame and posts it back.
	 */
	public SurfaceHolder sh;
	public Thread t1;//绘制线程
	/**
	 * Set by the constructor and read by createBmp, so no bitmap can be decoded before a view has
	 * been built.
	 */
	public static Context ct;
	/**
	 * Canvas over bit_mapScreen, created once in load_ingame step 1 together with game_canvas and
	 * reused for later levels.
	 */
	public static Canvas screen_canvas;
	/**
	 * Off-screen 896x576 canvas: updateIngame draws the map, monsters, towers and bullets into it,
	 * then copies its bitmap to the screen at the map position.
	 */
	static Canvas game_canvas;
	/**
	 * One paint for all drawing. The text helpers change its color on each call, so a caller must
	 * set the color it needs right before drawing.
	 */
	public static Paint s_paint=new Paint();
	/**
	 * Volatile because surfaceCreated and surfaceDestroyed write it on the UI thread while the
	 * draw thread reads it on each loop pass.
	 */
	public static volatile boolean flag=false;//控制绘制线程循环
	/**
	 * Frame counter for blinking prompts, reset by setGameState. In paintWel the prompt shows
	 * while the counter is 6 to 10, and at 11 it wraps to 0 and then 1. After the first pass, the
	 * prompt is therefore visible for 5 frames out of every 11.
	 */
	static int s_delay=0;
	/**
	 * Written by onKeyDown and consumed by the per-frame handlers, which clear it through
	 * releaseKey so that one key press acts only once.
	 */
	static int nowKeyCode=0;
	/**
	 * Screen id switched on by onDraw and onTouchEvent. Change it only through setGameState, so
	 * that the loading step, touch lock and menu selection are reset with it.
	 */
	public static int s_gamestate=0;
	static int s_laststate=0;
	/**
	 * Vertical offset added to the text of help pages 2 and 3; setGameState resets it to 0.
	 */
	public static int ff_y=0;
	static int s_lv;//当前关卡
	//  start menu
	public SpriteX sp_title;
	/**
	 * Main menu sprite. Action 0 is its intro, and actions 1 to 5 show the highlighted row, kept
	 * equal to s_menustate.
	 */
	public SpriteX sp_menu;
	/**
	 * Used with sp_wel1 on the welcome screen and with sp_win on the win screen. Action 0 plays on
	 * entry, and action 1, set by a touch, plays before the screen changes.
	 */
	public SpriteX sp_wel0;
	/**
	 * Pairs with sp_wel0 on the welcome screen and with sp_fail on the fail screen, using the same
	 * action 0 entry and action 1 exit.
	 */
	public SpriteX sp_wel1;
	public SpriteX sp_win;
	public SpriteX sp_fail;
	/**
	 * Holds -1 while the menu intro plays; paintMenu then sets it to 1, and afterwards it holds
	 * the selected row 1 to 5.
	 */
	static int s_menustate=-1;
	/**
	 * Cleared by every setGameState and set once the current screen's intro animation has
	 * finished. The welcome, menu and win or fail touch handlers ignore touches until then.
	 */
	static boolean isCanTouch=false;
	/**
	 * Left edge of the shop row, recomputed by updateShop each frame and read by onTouchEvent, so
	 * taps are tested against the layout of the last drawn frame.
	 */
	static int towericon_X=0;
	static int towericon_Y=0;
	SoundPool sp;
	int soundid1;
	//菜单图片
	static Bitmap bit_welbg,bit_jixu,bit_soundsel,bit_duigou;
	static Bitmap bit_menufrm,bit_frmsel,bit_choice,bit_choicesel,bit_guansou;
	static Bitmap bit_buton;
	//数字图片
	static Bitmap bit_num0,bit_num1,bit_num2;
	//暂停时图标
	static Bitmap bit_pause;
	//开始时图标
	static Bitmap bit_start;
	//钱数图标
	static Bitmap bit_money;
	//生命图标
	static Bitmap bit_hpicon;
	static Bitmap bit_hprect;
	static Bitmap bit_sou;
	//时钟图标
	static Bitmap bit_clock;
	//set图标
	static Bitmap bit_set;
	//钱数的背景图
	static Bitmap bit_moneybg;
	//钱数的图标
	static Bitmap bit_moneyicon;
	//受伤动画
	public static SpriteX sp_hurt;
	//绿色的攻击范围圈
	static Bitmap bit_greenround;
	//红色的圈圈
	static Bitmap bit_redround;
	/**
	 * Map of the current level, rebuilt in load_ingame and restartGame. Its map_offx and map_offy
	 * turn screen taps into tile columns and rows.
	 */
	public Map s_map;
	/**
	 * Created once at 896x576 and kept across levels, since load_ingame creates it only while it
	 * is null.
	 */
	public static Bitmap bit_mapScreen;
	static Bitmap bit_gameScreen;
	//版塔图片集合
	static Bitmap[] bit_towernow;
	static Bitmap[] bit_towernot;
	/**
	 * Upgrade, maxed-out and sell buttons, each 64x64, drawn beside a selected tower.
	 */
	static Bitmap bit_shengji,bit_shengjinot,bit_sail;
	static Bitmap bit_towericon;
	/**
	 * 58x58 backgrounds behind icons and buttons: red for the type being placed, blue for an
	 * affordable one, gray otherwise.
	 */
	static Bitmap bit_bggray,bit_bgblue,bit_bgred;

	/**
	 * Pool of 20 monsters created per level. Monster k of the current wave lives in slot k, so a
	 * wave list can have at most 20 entries.
	 */
	static Monster[] s_monster;//怪物类
	/**
	 * Towers in build order. A tower's index is its id in s_tower_x, s_tower_y and s_tower_be, and
	 * a sold tower keeps its entry.
	 */
	static Vector s_tower;//版塔列表
	static SpriteX sp_bullet0;
	static SpriteX[] sp_bullet1;
	static SpriteX sp_bullet2;
	static SpriteX sp_bullet3;
	static SpriteX[] sp_bullet5;
	static SpriteX[] sp_bullet6;
	static SpriteX[] sp_bullet8;
	static SpriteX sp_tower8effect;
	static SpriteX sp_ice;//冰冻怪物
	/**
	 * Tower sprites indexed [type][level]. load_ingame fills only the types offered in the current
	 * level's shop, up to each type's maximum level.
	 */
	static SpriteX[][] sp_tower;//版塔等级动画精灵
	/**
	 * Monster sprites indexed [type][level][direction], with direction 0 up, 1 left and 2 down, as
	 * loaded by load_ingame.
	 */
	static SpriteX[][][] sp_monster;//怪物精灵
	static SpriteX sp_effect,sp_xue,sp_die;
	static Bitmap[] bit_map;
	/**
	 * Index of the tower last found by checkBuild; checkOldBuild, addTower2 and the sell handler
	 * read it.
	 */
	static int s_level_point=0;//选中的版塔序号
	/**
	 * Radius of the range circle in pixels, range*64+32; setIngameS resets it to 0.
	 */
	static int m_round_r=0;//攻击范围圈的半径
	/**
	 * In-game states as used here: 0 a wave about to start, 1 waiting for the first wave, 2
	 * battle, 4 placing a tower, 6 a tower selected for upgrade or sale, 9 won, 10 lost and 11 the
	 * in-game menu. States 4 and 6 are overlays that keep the wave logic of s_old_ingame running.
	 */
	public static int s_ingamestate=1;//游戏内状态
	/**
	 * State restored by backIngameS. updateIngame also reads it in states 3, 4 and 6 to keep
	 * counting down or spawning.
	 */
	static int s_old_ingame=0;//上一个游戏内状态
	/**
	 * Static initialization uses level 0's starting money; initGame sets the amount for the chosen
	 * level.
	 */
	static int s_money=LEVEL_START_MONEY[s_lv];
	/**
	 * Zero-based wave index into LEVLE_MON_START_TL[s_lv].
	 */
	static int s_round=0;
	/**
	 * Lives. downHp takes one for each monster that gets through, and checkWin ends the level at 0
	 * or below.
	 */
	static int s_hp=10;
	/**
	 * Example: three spawns and then one death give 303 - 1 = 302, so getAddAll returns 3 and
	 * getNowAll returns 2.
	 */
	static int s_allmon=0;//百位以上为已刷出数量，低两位为存活数量
	/**
	 * Whole seconds of the pre-wave wait, derived by updateWait from counter 2.
	 */
	static int s_freshtime=0;//等待怪物到来的秒数
	/**
	 * X position of the scrolling wave message. run() moves it 5 px left per unpaused in-game
	 * frame until it passes minus twice the screen width, and nextRound puts it back at the right
	 * edge.
	 */
	static int tishi_x=MainActivity.SCREEN_WIDTH;
	/**
	 * Slot indices of monsters in spawn order. initAimmon fills it with 0 to 19, and delMon
	 * removes a dead monster's index by shifting the rest left.
	 */
	static int[] s_aimmon=new int[20];
	static int s_translate=0;
	
	/**
	 * Drawable ids indexed [type][level][up, left, down], matching the sprite files that
	 * load_ingame opens for sp_monster.
	 */
	static int[][][] sprite_mon_id={{
		{R.drawable.sprite_00u,R.drawable.sprite_00l,R.drawable.sprite_00d},
		{R.drawable.sprite_01u,R.drawable.sprite_01l,R.drawable.sprite_01d},
		{R.drawable.sprite_02u,R.drawable.sprite_02l,R.drawable.sprite_02d}},{
		{R.drawable.sprite_10u,R.drawable.sprite_10l,R.drawable.sprite_10d},
		{R.drawable.sprite_11u,R.drawable.sprite_11l,R.drawable.sprite_11d},
		{R.drawable.sprite_12u,R.drawable.sprite_12l,R.drawable.sprite_12d}},{
		{R.drawable.sprite_20u,R.drawable.sprite_20l,R.drawable.sprite_20d},
		{R.drawable.sprite_21u,R.drawable.sprite_21l,R.drawable.sprite_21d},
		{R.drawable.sprite_22u,R.drawable.sprite_22l,R.drawable.sprite_22d}},{
		{R.drawable.sprite_30u,R.drawable.sprite_30l,R.drawable.sprite_30d},
		{R.drawable.sprite_31u,R.drawable.sprite_31l,R.drawable.sprite_31d},
		{R.drawable.sprite_32u,R.drawable.sprite_32l,R.drawable.sprite_32d}},{
		{R.drawable.sprite_40u,R.drawable.sprite_40l,R.drawable.sprite_40d},
		{R.drawable.sprite_41u,R.drawable.sprite_41l,R.drawable.sprite_41d},
		{R.drawable.sprite_42u,R.drawable.sprite_42l,R.drawable.sprite_42d}},{
		{R.drawable.sprite_50u,R.drawable.sprite_50l,R.drawable.sprite_50d},
		{R.drawable.sprite_51u,R.drawable.sprite_51l,R.drawable.sprite_51d},
		{R.drawable.sprite_52u,R.drawable.sprite_52l,R.drawable.sprite_52d}}};//怪物图片
	
	/**
	 * Drawable ids indexed [type][level]. Rows differ in length (5, 5, 3, 3, 2, 4, 3, 5 and 1
	 * entries), and load_ingame reads TOWER_MAX_LEVEL entries of each row it needs.
	 */
	static int[][] tower_id={{R.drawable.tower0_0,R.drawable.tower0_1,R.drawable.tower0_2,R.drawable.tower0_3,R.drawable.tower0_4},
		{R.drawable.tower1_0,R.drawable.tower1_1,R.drawable.tower1_2,R.drawable.tower1_3,R.drawable.tower1_4},
		{R.drawable.tower2_0,R.drawable.tower2_1,R.drawable.tower2_2},
		{R.drawable.tower3_0,R.drawable.tower3_1,R.drawable.tower3_2},
		{R.drawable.tower4_0,R.drawable.tower4_1},
		{R.drawable.tower5_0,R.drawable.tower5_1,R.drawable.tower5_2,R.drawable.tower5_3,},
		{R.drawable.tower6_0,R.drawable.tower6_1,R.drawable.tower6_2},
		{R.drawable.tower7_0,R.drawable.tower7_1,R.drawable.tower7_2,R.drawable.tower7_3,R.drawable.tower7_4},
		{R.drawable.tower8_0}};
	static int nowId=0;//选择地块
	/**
	 * Type of the tower being placed, or -1. It is set by a shop tap and reset after the drop.
	 */
	static int s_tower_select=-1;
	/**
	 * Last tap position in screen pixels. While a new tower is dragged, the Y is stored 32 px
	 * above the finger.
	 */
	static int s_seltower_X=0,s_seltower_Y=0;
	/**
	 * 0 is the settings tab, 1 and 2 are the help tabs of state 9, and 3 is the single tab of
	 * state 10.
	 */
	public static int setSelect=0;//设置与帮助页的选项卡
	/**
	 * Line count left by the last drawStaticStr call; paintHelp multiplies it into the spacing of
	 * the next string.
	 */
	static int strHang=0;
	/**
	 * Registering the callback lets surfaceCreated start the draw thread. Counter 0 starts here
	 * and times the logo screen.
	 */
	public TDView_h(Context context){
		super(context);
		ct=context;
		sh=this.getHolder();
		sh.addCallback(this);
		setFocusable(true);//设置焦点
		setFocusableInTouchMode(true);
		init();
		countStart(0);
		s_lv=0;
	}
	/**
	 * Reallocates the six map slots, one for each level index 0 to 5.
	 */
	public static void init(){
		bit_map=new Bitmap[6];
	}
	/**
	 * run() calls this once per frame on the draw thread with the locked surface canvas. Each
	 * loading state draws the bar and does one load step, which increments s_loadstep, so the bar
	 * advances one step per frame.
	 */
	@Override
	protected void onDraw(Canvas g){
		s_paint.setTextSize(30);
		
		switch(s_gamestate){
		// Back to the menu, then the quit dialog once on the UI thread, like the last main menu item.
		case -1://退出
			setGameState(3);
			MainActivity.isPause=true;
			MainActivity.micro.runOnUiThread(new Runnable(){public void run(){MainActivity.micro.exitGame();}});
			break;
		case 0://logo
			updateLogo(g);
			break;
		case 1://plays
			paintPlay(g);
			break;
		case 2://欢迎界面
			paintWel(g);
			break;
		case 3://游戏主菜单		
			paintMenu(g);
			menukey();
			break;
		case 4://游戏运行
			updateIngame(g);
			break;
		case 7://关卡选择
			paintChoice(g);
			break;
		case 8://设置
			paintSet(g);
			break;
		case 9://游戏帮助
		case 10:
			paintHelp(g);
			break;
		case 20://加载菜单
			// The maximum passed to PaintLoading matches the last step of the loader it pairs
			// with: 20 here, 35 for load_ingame, 30 for load_Wel and 20 for restartGame.
			PaintLoading(20, g);
			load_menuBack();
			break;			
		case 21://加载游戏
			PaintLoading(35, g);
			load_ingame();
			break;
		case 22:
			PaintLoading(30, g);
			load_Wel();
			break;
		case 24:
			// Here the step runs before the bar is drawn, so the bar already shows the incremented
			// step.
			restartGame();
			PaintLoading(20, g);
			break;
		}
		super.onDraw(g);
	}
	/**
	 * Selected level on the level screen, kept within 0 to s_lockchoice-1 by the key and touch
	 * handlers.
	 */
	static int s_choice=0;
	/**
	 * Number of open levels, from 1 to 6. shared(false) restores it from preferences, and a win
	 * raises it.
	 */
	static int s_lockchoice=1;
	/**
	 * Settings screen: one tab, then two sound rows that each show half of bit_soundsel, and a
	 * check mark beside the row matching GameSound.s_sound (the top row when sound is on).
	 */
	public void paintSet(Canvas g){//设置
		int f_x=MainActivity.SCREEN_W_HALF-(bit_menufrm.getWidth()>>1);
		int f_y=MainActivity.SCREEN_H_HALF-(bit_menufrm.getHeight()>>1);
		// bit_frmsel is a tab sheet four tabs wide and two rows high. The top row is the selected
		// look and the bottom row the plain one, chosen by drawing at the clip top or f_h above
		// it.
		int f_w=bit_frmsel.getWidth()/4;
		int f_h=bit_frmsel.getHeight()>>1;
		int f_jl=2,f_jh=8;
		g.drawBitmap(bit_welbg, 0, 0, s_paint);
		g.drawBitmap(bit_menufrm, f_x, f_y, s_paint);
		for(int i=0;i<1;i++){
			TDUI.setClip(g, f_x+76+(i-0)*(f_w+f_jl),f_y+f_jh, f_w, f_h);
			if(i==setSelect){
				g.drawBitmap(bit_frmsel, f_x+76-f_w*0+(i-1)*(f_jl), f_y+f_jh, s_paint);
			}else{
				g.drawBitmap(bit_frmsel, f_x+76-f_w*0+(i-1)*(f_jl), f_y+f_jh-f_h, s_paint);
			}	
		}
		// Both rows clip to half the image width. The upper row draws the bitmap at the clip's
		// left edge, showing its left half; the lower row draws it half a width further left,
		// showing its right half.
		TDUI.setClip(g, MainActivity.SCREEN_W_HALF-(bit_soundsel.getWidth()>>1), MainActivity.SCREEN_H_HALF-15-bit_soundsel.getHeight(), bit_soundsel.getWidth()>>1, bit_soundsel.getHeight());
		g.drawBitmap(bit_soundsel, MainActivity.SCREEN_W_HALF-(bit_soundsel.getWidth()>>1), MainActivity.SCREEN_H_HALF-15-bit_soundsel.getHeight(), s_paint);
		TDUI.setClip(g, MainActivity.SCREEN_W_HALF-(bit_soundsel.getWidth()>>1), MainActivity.SCREEN_H_HALF+15, bit_soundsel.getWidth()>>1, bit_soundsel.getHeight());//两张声音图
		g.drawBitmap(bit_soundsel, MainActivity.SCREEN_W_HALF-bit_soundsel.getWidth(), MainActivity.SCREEN_H_HALF+15, s_paint);
		// Restores the full clip so that later drawing is not cut off.
		TDUI.setClip(g, 0, 0, 896, 576);
		g.drawBitmap(bit_duigou, MainActivity.SCREEN_W_HALF+15,(GameSound.s_sound)?MainActivity.SCREEN_H_HALF-15-bit_soundsel.getHeight():MainActivity.SCREEN_H_HALF+15, s_paint);
	}
	/**
	 * State 9 shows tabs 1 and 2, and state 10 shows tab 3. Each tab is clipped at
	 * f_x+76+(i-1)(f_w+2), while the sheet is drawn at f_x+76-f_w+(i-1)*2, so sheet column i lands
	 * in the clip. For i=2, column 2 starts at f_x+76-f_w+2+2f_w = f_x+76+f_w+2, which is the
	 * clip's left edge.
	 */
	public void paintHelp(Canvas g){//游戏_帮助
		int f_x=MainActivity.SCREEN_W_HALF-(bit_menufrm.getWidth()>>1);
		int f_y=MainActivity.SCREEN_H_HALF-(bit_menufrm.getHeight()>>1);
		int f_w=bit_frmsel.getWidth()/4;
		int f_h=bit_frmsel.getHeight()>>1;
		int f_jl=2,f_jh=8;
		g.drawBitmap(bit_welbg, 0, 0, s_paint);
		g.drawBitmap(bit_menufrm, f_x, f_y, s_paint);
		if(s_gamestate==9){
			for(int i=1;i<3;i++){
				TDUI.setClip(g, f_x+76+(i-1)*(f_w+f_jl),f_y+f_jh, f_w, f_h);
				if(i==setSelect){
					g.drawBitmap(bit_frmsel, f_x+76-f_w*1+(i-1)*(f_jl), f_y+f_jh, s_paint);
				}else{
					g.drawBitmap(bit_frmsel, f_x+76-f_w*1+(i-1)*(f_jl), f_y+f_jh-f_h, s_paint);
				}	
			}	
		}else{
			for(int i=3;i<4;i++){
				TDUI.setClip(g, f_x+76+(i-1)*(f_w+f_jl),f_y+f_jh, f_w, f_h);
				if(i==setSelect){
					g.drawBitmap(bit_frmsel, f_x+76-f_w*1+(i-1)*(f_jl), f_y+f_jh, s_paint);
				}else{
					g.drawBitmap(bit_frmsel, f_x+76-f_w*1+(i-1)*(f_jl), f_y+f_jh-f_h, s_paint);
				}	
			}
		}	
		// Text is clipped to the frame's inner area, 76 px in from each side, so long or shifted
		// lines are cut off.
		TDUI.setClip(g,f_x+76, f_y+70+30-5,bit_menufrm.getWidth()-152,bit_menufrm.getHeight()-140-30-1);
		// Page 1 is wrapped with drawStaticStr. Pages 2 and 3 draw each string as one line, 31 px
		// apart, moved by ff_y.
		if(setSelect==1){
			for(int i=0;i<STR_HELP[setSelect].length;i++){
				drawStaticStr(g, STR_HELP[setSelect][i], Color.WHITE,strHang*i*31+(f_y+70+60),f_x+76,MainActivity.SCREEN_W_HALF+(bit_menufrm.getWidth()>>1)-76); 
			}
		}else if(setSelect==2||setSelect==3){
			for(int i=0;i<STR_HELP[setSelect].length;i++){
				s_paint.setColor(Color.WHITE);
				g.drawText(STR_HELP[setSelect][i], f_x+76,ff_y+f_y+70+60+i*31, s_paint);	
			}
		}
		TDUI.setClip(g, 0, 0, 896, 576);
	}
	
	static int s_alpha[]=null;
	/**
	 * Wraps s into lines of (endx-startx)/30 characters, about 30 px per character at text size
	 * 30. endx-startx must be at least 30, since num is used as a divisor. The line count is left in
	 * strHang. Example: width 300 and 25 characters give 10 per line: two full lines and one of 5,
	 * so strHang=3.
	 */
	public static void drawStaticStr(Canvas g,String s,int color,int starty,int startx,int endx){
		int num=(endx-startx)/30;//每行字数
		int length=s.length();
		int hang=length/num;
		s_paint.setColor(color);
		for(int i=0;i<hang;i++){
			// Canvas.drawText with start and end draws characters [i*num, i*num+num) of s on line
			// i, 31 px below the previous line.
			g.drawText(s, i*num,num+i*num, startx,i*31+starty, s_paint);
		}
		if(length%num!=0){
			g.drawText(s, hang*num, length, startx, hang*31+starty, s_paint);
			strHang=hang+1;
		}else{
			strHang=hang;
		}
	}
	/**
	 * Level select: levels below s_lockchoice are open and the rest get a lock icon, three per
	 * row. The D-pad moves s_choice within 0 to s_lockchoice-1, and the center key starts that
	 * level through state 21.
	 */
	public void paintChoice(Canvas g){
		int x=MainActivity.SCREEN_W_HALF-(bit_choice.getWidth()>>1);//map_x
		int y=MainActivity.SCREEN_H_HALF-(bit_choice.getHeight()>>1);//map_y
		g.drawBitmap(bit_welbg, 0, 0, s_paint);
		g.drawBitmap(bit_choice, x, y, s_paint);
		for(int i=s_lockchoice;i<6;i++){
			int xx=(i%3*166)+130;
			int yy=(i/3*166)+170;
			t_drawImage(g, bit_guansou, x+xx,y+yy);
		}
		if(nowKeyCode==KeyEvent.KEYCODE_DPAD_CENTER){
			s_lv=s_choice;
			setGameState(21);
			releaseKey();
		}else if(nowKeyCode==KeyEvent.KEYCODE_DPAD_LEFT){
			// Left from 0 wraps to the last open level, and right from the last open level wraps
			// to 0.
			s_choice=(s_choice<1)?s_lockchoice-1:s_choice-1;
			releaseKey();
		}else if(nowKeyCode==KeyEvent.KEYCODE_DPAD_RIGHT){
			s_choice=(s_choice>s_lockchoice-2)?0:s_choice+1;
			releaseKey();
		}else if(nowKeyCode==KeyEvent.KEYCODE_DPAD_UP){
			// Up leaves the top row unchanged and moves the bottom row up by 3. Down adds 3 only
			// if the target is open: with s_lockchoice 5, down from 1 gives 4, while down from 2
			// stays at 2 because 2 > 5-4.
			s_choice=(s_choice<3)?s_choice:s_choice-3;
			releaseKey();
		}else if(nowKeyCode==KeyEvent.KEYCODE_DPAD_DOWN){
			s_choice=(s_choice>s_lockchoice-4)?s_choice:s_choice+3;
			releaseKey();
		}
		g.drawBitmap(bit_choicesel, x+55+(s_choice%3*170),y+63+(s_choice/3*170), s_paint);//选择的关卡
	}
	/**
	 * 主菜单的按键
	 */
	public  void menukey(){
		// Up and down cycle s_menustate through 1 to 5 with wrap-around and keep the sprite action
		// in step. The center key opens the row's screen, except row 4, which has no key action.
		if(nowKeyCode==KeyEvent.KEYCODE_DPAD_UP){
			s_menustate=(s_menustate==1)?5:s_menustate-1;
			sp_menu.setAction(s_menustate);
			releaseKey();
		}else if(nowKeyCode==KeyEvent.KEYCODE_DPAD_DOWN){
			s_menustate=(s_menustate==5)?1:s_menustate+1;
			sp_menu.setAction(s_menustate);
			releaseKey();
		}else if(nowKeyCode==KeyEvent.KEYCODE_DPAD_CENTER){
			switch(s_menustate){
			case 1:
				setGameState(7);
				break;
			case 2:
				setGameState(8);
				break;
			case 3:
				setSelect=1;
				setGameState(9);
				break;
			case 5:
				setGameState(-1);
				break;
			}
			releaseKey();
		}
	}
	/**
	 * Each frame clears game_canvas, draws the map into it and runs the logic for s_ingamestate.
	 * It then copies the canvas to the screen at the map position and draws the HUD and the hurt
	 * flash on top. Overlay states 3, 4 and 6 keep the interrupted wave going: when s_old_ingame
	 * is 0 or 1, the start or wait timer continues; otherwise monsters keep spawning.
	 */
	public void updateIngame(Canvas g) {//游戏运行	
		game_canvas.save();
		game_canvas.drawColor(Color.BLACK);
		s_map.drawMap(game_canvas);
		Log.i("test", "s_ingamestate=="+s_ingamestate);
		switch (s_ingamestate) {
		case 0://游戏开始
			updateStart();
			updateLogic(game_canvas);
			break;
		case 1://等待准备
			updateWait();
			updateLogic(game_canvas);
			break;
		case 2://游戏战斗状态
			addMon();
			updateWar(game_canvas);
			checkWin();
			break;
		case 3:
			if (s_old_ingame != 0 && s_old_ingame != 1) {
				addMon();
			} else {
				if (s_old_ingame == 0) {
					updateStart();
				} else if (s_old_ingame == 1) {
					updateWait();
				}
			}
			updateWar(game_canvas);
			checkWin();
			break;
		case 4://移动要建的塔
			if (s_old_ingame != 0 && s_old_ingame != 1) {
				addMon();
			} else {
				if (s_old_ingame == 0) {
					updateStart();
				} else if (s_old_ingame == 1) {
					updateWait();
				}
			}
			updateWar(game_canvas);
			towerMove(game_canvas);
			checkWin();
			break;
		case 6://升级或拆塔
			if (s_old_ingame != 0 && s_old_ingame != 1) {
				addMon();
			} else {
				if (s_old_ingame == 0) {
					updateStart();
				} else if (s_old_ingame == 1) {
					updateWait();
				}
			}
			updateWar(game_canvas);
			drawLevelRound(game_canvas);
			checkWin();
			break;
		// The end and menu states only redraw the field. Monsters do not move, and towers do not
		// attack, because updateAll skips attacks in states 9 and 10 and while paused.
		case 9:
			updateLogic(game_canvas);
			break;
		case 10:
			updateLogic(game_canvas);
			break;
		case 11:
			updateLogic(game_canvas);
			break;
		}
		g.drawBitmap(bit_gameScreen, s_map.bit_x+s_map.map_offx, s_map.bit_y+s_map.map_offy,s_paint);
		game_canvas.restore();
		paintUI(g);
		getHurt(g);
	}
	/**
	 * Highlighted row of the in-game menu, or -1 for none. It is set on touch down and acted on at
	 * touch up.
	 */
	static int menuSel=-1;
	/**
	 * bit_menuin is scaled to 320 px high, five rows of 64 px, so the highlight for row i is drawn
	 * at m_y-14+64i. onTouchEvent splits the same height into fifths to pick menuSel.
	 */
	void paintInMenu(Canvas g){
		int m_x=MainActivity.SCREEN_W_HALF-(bit_menuin.getWidth()>>1);
		int m_y=MainActivity.SCREEN_H_HALF-(bit_menuin.getHeight()>>1);
		g.drawBitmap(bit_menuin, m_x, m_y, s_paint);
		if(menuSel>=0){
			g.drawBitmap(bit_menusel, m_x-17, m_y-14+(menuSel*64), s_paint);
		}
		g.drawBitmap((GameSound.s_sound)?bit_opensound:bit_closesound, MainActivity.SCREEN_W_HALF+bit_closesound.getWidth(), MainActivity.SCREEN_H_HALF-(bit_closesound.getHeight()>>1), s_paint);
	}
	/**
	 * Plays the hurt animation, started by setTrans, on top of the screen until nextFrame2 reports
	 * its end.
	 */
	void getHurt(Canvas g){
		if(s_istrans){
			sp_hurt.paint(g, MainActivity.SCREEN_W_HALF, MainActivity.SCREEN_H_HALF);
			if(sp_hurt.nextFrame2()){
				s_istrans=false;
			}
		}
	}
	/**
	 * True while the hurt flash plays.
	 */
	static boolean s_istrans=false;
	/**
	 * Restarts the hurt flash at action 0; downHp calls it each time a monster gets through.
	 */
	static void setTrans(){
		s_istrans=true;
		sp_hurt.setAction(0);
	}
	/**
	 * Needs s_alpha to have been filled by initAlpha first.
	 */
	void paintAlphaBG(Canvas g){
		t_FillAlphaRect(g, 0, 0, MainActivity.SCREEN_WIDTH, MainActivity.SCREEN_HEIGHT);
	}
	/**
	 * Draws the field row by row over nine 64 px rows. For each row it draws monsters, then
	 * towers, then bullets, so objects in lower rows cover those above.
	 */
	void updateLogic(Canvas g){
		for(int i=0;i<9;i++){
			updateAll(g,1,i);
			updateAll(g,0,i);
			updateAll(g,2,i);
		}
	}
	/**
	 * who selects monsters (1), towers (0) or bullets (2), and roady is the tile row to draw.
	 * Monsters and bullets are shifted 20 px up, and the translate is undone afterwards, so the
	 * caller's canvas origin is unchanged.
	 */
	void updateAll(Canvas g,int who,int roady){
		int offsetY=-20;
		Tower temp;
		if(who==1){
			g.translate(0, offsetY);
			// A monster's row is its pixel Y divided by 64, so a monster at y=200 is in row 3.
			for(int i=getMonNum()-1;i>=0;i--){
				if(s_monster[i].getAlive()){
					if(s_monster[i].getY()/64==roady)
						s_monster[i].drawMonster(g,sp_xue,s_map.getOffX(), s_map.getOffY(),sp_monster);
				}
			}
			g.translate(0, -offsetY);
			return;
		}
		for(int i=0;i<s_tower.size();i++){
			switch(who){
			case 0:
				temp=(Tower)s_tower.elementAt(i);
				if(temp.getTowerY()==roady){
					temp.drawAllTower(g, s_map.getOffX(), s_map.getOffY());
					// Towers pick and hit targets during drawing, once per frame, and only outside
					// the win and loss states and while not paused.
					if (s_ingamestate != 9 && s_ingamestate != 10) {
						if(!MainActivity.isPause){
							temp.attackAim();
						}
					}	
				}
				break;
			case 2:
				g.translate(0, offsetY);
				temp=(Tower)s_tower.elementAt(i);
				if(temp.m_bullet.getBullet_y()==roady)
					temp.drawAllBullet(g, s_map.getOffX(), s_map.getOffY());
				g.translate(0, -offsetY);
				break;
			}
		}
	}
	/**
	 * Tower found by the last successful checkBuild.
	 */
	static Tower s_temp;
	/**
	 * Shows the tower being placed, snapped to the tile under the finger, with its sprite anchored
	 * at the tile's horizontal center and bottom edge.
	 */
	void towerMove(Canvas g){
		drawMoveRound(g,getViewX()*64, getViewY()*64);
		sp_tower[s_tower_select][0].paint(g, getViewX()*64+32, getViewY()*64+64);//画现在的塔
	}
	/**
	 * Converts the stored tap to a tile column. With map_offx 36 and a tap at x 200, (200-36)/64 =
	 * 2. Integer division truncates toward zero, so the 63 px left of the map origin also give
	 * column 0.
	 */
	int getViewX(){
		return (-s_map.map_offx+s_seltower_X)/64;//点击的x对应到地图上的x
	}
	/**
	 * Same conversion for the tile row, using map_offy.
	 */
	int getViewY(){
		return (-s_map.map_offy+s_seltower_Y)/64;//点击的y对应到地图上的y
	}
	/**
	 * The new tower's id is the list size before adding, which is also its index. addIntTower must
	 * run right after addElement, because it derives the id from size-1.
	 */
	void addTower(int type){
		Tower temp=new Tower(type,s_tower.size());
		int x=getViewX();
		int y=getViewY();
		temp.buildTower(x,y);
		s_tower.addElement(temp);
		addIntTower(x,y);
	}
	/**
	 * Building on a sold tile reuses that tower object and its slot and marks the slot built
	 * again. s_level_point must come from the checkBuild of this drop.
	 */
	void addTower2(int type){
		Tower temp=(Tower)s_tower.elementAt(s_level_point);
		temp.rebuild(type);
		s_tower_be[s_level_point]=1;
	}
	/**
	 * -1 marks an empty slot in s_tower_draw.
	 */
	static void initTower(){
		for(int t=0;t<s_tower_draw.length;t++){
			s_tower_draw[t]=-1;
		}
	}
	/**
	 * Per-tower arrays indexed by tower id, sized for 100 towers per level; load_ingame and
	 * restartGame recreate them.
	 */
	static int[] s_tower_draw=new int[100];
	static int[] s_tower_x=new int[100];
	static int[] s_tower_y=new int[100];
	static byte[] s_tower_be=new byte[100];//1 已建 2 已拆
	/**
	 * Records the tile and marks slot size-1 as built.
	 */
	void addIntTower(int x,int y){
		int id=s_tower.size()-1;
		s_tower_draw[id]=id;
		s_tower_x[id]=x;
		s_tower_y[id]=y;
		s_tower_be[id]=1;
	}
	/**
	 * The slot is only flagged as sold, so checkBuild still finds the tile, and a later build
	 * there goes through addTower2.
	 */
	void delIntTower(int id){
		s_tower_be[id]=2;
	}
	static int getTowerX(int index){
		return s_tower_x[index];
	}
	static int getTowerY(int index){
		return s_tower_y[index];
	}
	/**
	 * Searches every tower slot in turn, sold ones included. On a match it stores the index in
	 * s_level_point and the tower in s_temp. checkOldBuild, drawLevelRound and the upgrade and
	 * sell handlers rely on these side effects.
	 */
	static boolean checkBuild(int x,int y){
		int x1,y1;
		for(int i=0;i<s_tower.size();i++	){
			x1=getTowerX(i);
			y1=getTowerY(i);
			if(x==x1&&y==y1){
				s_level_point=i;
				s_temp=(Tower)s_tower.elementAt(i);
				return true;
			}
		}
		return false;
	}
	/**
	 * Meaningful only right after checkBuild has returned true.
	 */
	static boolean checkOldBuild(){
		return s_tower_be[s_level_point]==2;
	}
	/**
	 * Draws a range circle centered on the tower's tile with radius range*64+32: range 2 gives 160
	 * px, so a 320 px image is drawn at tileX*64-128. The image is rescaled only when its width
	 * differs from the diameter.
	 */
	void drawLevelRound(Canvas g){
		int r=s_temp.getAttRD();
		m_round_r=r*64+32;//计算圆的半径
		int rx=(s_temp.getTowerX()*64)-m_round_r+32;
		int ry=(s_temp.getTowerY()*64)-m_round_r+32;
		if(bit_greenround.getWidth()!=m_round_r<<1){
			bit_greenround=zoomBitmap(bit_greenround,m_round_r<<1, m_round_r<<1);
		}
		g.drawBitmap(bit_greenround, rx, ry, s_paint);
		drawupsail(g);
		sp_tower[s_temp.getType()][s_temp.getLevel()].paint3(g, s_temp.getTowerX()*64+32,s_temp.getTowerY()*64+64,s_temp.m_towerframe,s_temp.m_toweraction);
		TDUI.setClip(g, 0, 0, 896, 576);
	}
	/**
	 * The upgrade button sits 8 px right of the tile and the sell button 8 px left, each over a
	 * background offset by 3 px. The upgrade side shows gray with the maxed-out icon at the last
	 * level (level >= TOWER_MAX_LEVEL-1). Otherwise it is gray when the next level costs more than
	 * s_money and blue when affordable, with the next price shown below it.
	 */
	void drawupsail(Canvas g){
		boolean canup;
        int m_XX=s_temp.getTowerX()*64;
        int m_YY=s_temp.getTowerY()*64;
        if(s_temp.getLevel()>=TOWER_MAX_LEVEL[s_temp.getType()]-1){
        	g.drawBitmap(bit_bggray, m_XX+64+8+3, m_YY+3, s_paint);
        	g.drawBitmap(bit_shengjinot, m_XX+64+8, m_YY, s_paint);
        }else{
        	canup=false;
        	int price=s_temp.getPrice(s_temp.getLevel()+1);
    		if(s_money>=price){
    			canup=true;
    		}
        	if(canup){
        		g.drawBitmap(bit_bgblue, m_XX+64+8+3, m_YY+3, s_paint);
        		g.drawBitmap(bit_shengji, m_XX+64+8, m_YY, s_paint);
        	}else{
        		g.drawBitmap(bit_bggray, m_XX+64+8+3, m_YY+3, s_paint);
        		g.drawBitmap(bit_shengji, m_XX+64+8, m_YY, s_paint);
        	}
        	t_drawNum(g, bit_num2, m_XX+64+8+28, m_YY+50, s_temp.getPrice(s_temp.getLevel()+1));//下一级的价格
        }
        g.drawBitmap(bit_bgblue, m_XX-8-bit_sail.getWidth()+3, m_YY+3, s_paint);
        g.drawBitmap(bit_sail, m_XX-8-bit_sail.getWidth(), m_YY, s_paint);
        t_drawNum(g, bit_num2, m_XX-8-bit_sail.getWidth()+28, m_YY+50, s_temp.getSell());
		TDUI.setClip(g, 0, 0, 896, 576);
	}
	static Bitmap bit_menuin;
	static Bitmap bit_menusel;
	static Bitmap bit_closesound,bit_opensound;
	/**
	 * The radius comes from the attack range of the type being placed. The circle is green where
	 * checkCanBuild allows the tile and red elsewhere, and each image is rescaled only when the
	 * radius changes.
	 */
	void drawMoveRound(Canvas g,int x,int y){
		  Log.i("test", "m_round_r===="+m_round_r);
        TDUI.setClip(g, 0, 0, 896, 576);
		int r= TOWER_ATTACK_ROUND[s_tower_select];
		m_round_r=r*64+32;//计算圆的半径
		int rx=x-m_round_r+32;
		int ry=y-m_round_r+32;
		if(checkCanBuild(getViewX(),getViewY())){
			if(bit_greenround.getWidth()!=m_round_r<<1){
				bit_greenround=zoomBitmap(bit_greenround,m_round_r<<1, m_round_r<<1);
			}
			g.drawBitmap(bit_greenround, rx, ry, s_paint);
		}else{
			if(bit_redround.getWidth()!=m_round_r<<1){
				bit_redround=zoomBitmap(bit_redround,m_round_r<<1, m_round_r<<1);
			}
			g.drawBitmap(bit_redround, rx, ry, s_paint);
		}
		TDUI.setClip(g, 0, 0, 896, 576);
	}
	/**
	 * An occupied tile is buildable only if its tower was sold. A free tile is refused when its
	 * MAP_ARRAY cell is 0 or 2 and allowed for any other value.
	 */
	boolean checkCanBuild(int x,int y){//检测是否可以建塔
		if(checkBuild(x,y)){
			return checkOldBuild();
		}
		return (MAP_ARRAY[s_lv][y][x]==0||MAP_ARRAY[s_lv][y][x]==2)?false:true;
	}
	/**
	 * True when the drop is on a sold slot, so buyOK rebuilds there instead of adding a new tower.
	 */
	static boolean s_oneortwo=false;
	/**
	 * s_oneortwo, set by the drop handler, chooses between rebuilding a sold slot and adding a new
	 * tower. Afterwards the game returns to the state it was in before the drag.
	 */
	void buyOK(){
		if(s_oneortwo)
			addTower2(s_tower_select);
		else
			addTower(s_tower_select);
		GameSound.playSound(MainActivity.micro,GameSound.soundid_uplevel,0);
		backIngameS();
	}
	/**
	 * The price is taken here without a check; affordability was tested when the shop icon was
	 * touched.
	 */
	void buildTower(){
		sp_effect.setAction(0);
		int cost=TOWER_PRICE[s_tower_select];
		s_money-=cost;
		buyOK();
	}
	/**
	 * 游戏界面paint以及ui
	 */
	public void paintUI(Canvas g){
		// HUD drawn each in-game frame: money, lives, the wave number out of the level's wave
		// count, the shop and the buttons. Then comes the in-game menu, the win or fail animation,
		// or the countdown and scrolling wave message.
		drawMoney(g,s_money,0,5);
		drawHP(g, s_hp, SHOP_LIFE_X, 5);
		t_DrawTowText(g, Color.BLACK, Color.WHITE, "波数:"+(s_round+1)+" / "+LEVLE_MON_START_TL[s_lv].length, ROUND_UI_X, 35);
		updateShop(g);
		resaveScreen(g);
		updateGame(g);
		if(s_ingamestate==11){
			paintInMenu(g);
		}else if(s_ingamestate==9){
			updateEnd(g, true);
		}else if(s_ingamestate==10){
			updateEnd(g, false);
		}else{
			// s_freshtime is updated only by updateWait, so the countdown shows only during the
			// first wait. Once it reaches LEVEL_TIME, only the message remains.
			if(LEVEL_TIME[s_lv]-s_freshtime>0){
				t_DrawTowText(g, Color.BLACK, Color.WHITE, "离怪物到达的时间还有："+(LEVEL_TIME[s_lv]-s_freshtime)+"秒", LEVEL_UI_MONSTER_X,80);
				monTishi(g);
			}else{
				monTishi(g);
			}
		}
	}
	/**
	 * Shadowed text: color1 is drawn at (x, y), then color2 one pixel up and left on top of it.
	 */
	public static void t_DrawTowText(Canvas g,int color1,int color2,String str,int x,int y){
		s_paint.setColor(color1);
		g.drawText(str,x, y, s_paint);
		s_paint.setColor(color2);
		g.drawText(str, x-1, y-1, s_paint);
		
	}
	/**
	 * 游戏界面--商店UI画
	 */
	public void updateShop(Canvas g){
		// The five slots show the tower types listed in TOWER_LV[s_lv]. With 64 px icons and an
		// 896 px wide screen, towericon_X = 896-(320+52)-6 = 518, and slots step by 77 px: 518,
		// 595, 672, 749 and 826. Each slot shows its price under the icon on bit_moneybg.
		int icon_w=bit_towernow[0].getWidth();//单一塔图标宽
		int icon_h=bit_towernow[0].getHeight();//的高
		int icon_jg=13;//图标之间的距离间隔
		int len=MainActivity.SCREEN_WIDTH;
		towericon_X=len-(icon_w*5+52)-(icon_jg>>1);
		towericon_Y=MainActivity.SCREEN_HEIGHT-icon_h-5;//商店的UI离底边间距离
		int start_y1=MainActivity.SCREEN_HEIGHT-bit_moneybg.getHeight()-4;
		int cost;
		// Red marks the type currently being placed, blue an affordable type, and gray one that
		// costs more than s_money.
		for(int slot=0;slot<5;slot++){
			cost=TOWER_PRICE[TOWER_LV[s_lv][slot]];
			if(s_money>=cost){//塔的钱
				if(s_tower_select==TOWER_LV[s_lv][slot]){
					g.drawBitmap(bit_bgred, towericon_X+3+(icon_w+icon_jg)*slot, towericon_Y+3, s_paint);
				}else{
					g.drawBitmap(bit_bgblue, towericon_X+3+(icon_w+icon_jg)*slot, towericon_Y+3, s_paint);
				}	
				g.drawBitmap(bit_towernow[TOWER_LV[s_lv][slot]], towericon_X+(icon_w+icon_jg)*slot, towericon_Y, s_paint);
			}else{
				g.drawBitmap(bit_bggray, towericon_X+3+(icon_w+icon_jg)*slot, towericon_Y+3, s_paint);
				g.drawBitmap(bit_towernot[TOWER_LV[s_lv][slot]], towericon_X+(icon_w+icon_jg)*slot, towericon_Y, s_paint);
			}
			g.drawBitmap(bit_moneybg,towericon_X+(icon_w+icon_jg)*slot,start_y1, s_paint);
			g.drawBitmap(bit_moneyicon, towericon_X+2+(icon_w+icon_jg)*slot, start_y1+2, s_paint);	
			t_drawNum(g, bit_num1, towericon_X+6+(icon_w+icon_jg)*slot, start_y1+1, TOWER_PRICE[TOWER_LV[s_lv][slot]]);
		}
	}
	/**
	 * The pause/start icon sits at the bottom-left corner, 8 px in, and follows
	 * MainActivity.isPause; the settings icon sits 30 px to its right.
	 */
	void updateGame(Canvas g){
		g.drawBitmap((MainActivity.isPause)?bit_pause:bit_start, 8, MainActivity.SCREEN_HEIGHT-bit_pause.getHeight(), s_paint);//8是离左边的
		g.drawBitmap(bit_set,8+bit_start.getWidth()+30, MainActivity.SCREEN_HEIGHT-bit_set.getHeight(), s_paint);//30    set icon
	}
	/**
	 * Only restores the full 896x576 clip.
	 */
	static void resaveScreen(Canvas g){
		TDUI.setClip(g, 0, 0, 896, 576);
	}
	
	//绘制金钱
	void drawMoney(Canvas g,int money,int x,int y){
		drawLittleIcon(g, bit_money, bit_num0, money, x, y);
	}
	//绘制生命
	void drawHP(Canvas g,int hp,int x,int y){
		drawLittleIcon(g, bit_hpicon, bit_num0, hp, x, y);
	}
	//绘制时间
	void drawTime(Canvas g,int time,int x,int y,int offx){
		drawLittleIcon(g, bit_clock, bit_num0, time, x, y,offx);
	}
	/**
	 * Draws the number's digits directly right of the icon, shifted by offx.
	 */
	void drawLittleIcon(Canvas g,Bitmap bit_icon,Bitmap bit_num,int num,int x,int y){
		drawLittleIcon(g, bit_icon, bit_num,num,x,y,0);
	}
	void drawLittleIcon(Canvas g,Bitmap bit_icon,Bitmap bit_num,int num,int x,int y,int offx){
		g.drawBitmap(bit_icon, x, y, s_paint);
		t_drawNum(g, bit_num,bit_icon.getWidth()+x+offx,y, num);
	}
	/**
	 * Draws a black screen with a centered wait text.
	 */
	public void drawLoading(Canvas c){
		t_FillRect(c, Color.BLACK, 0, 0, MainActivity.SCREEN_WIDTH, MainActivity.SCREEN_HEIGHT);
		s_paint.setColor(Color.WHITE);
		c.drawText("请稍候", MainActivity.SCREEN_W_HALF, MainActivity.SCREEN_H_HALF, s_paint);
	}
	/**
	 * Resets per-level state for a new or restarted level. Counters 1 and 2 restart, so the first
	 * wave waits LEVEL_TIME seconds in state 1. init() also reallocates the map bitmap slots.
	 */
	static void initGame(){
		s_ingamestate=1;
		countStart(1);
		countStart(2);
		s_old_ingame=0;
		s_money=LEVEL_START_MONEY[s_lv];
		s_round=0;//基础程序都应该从0开始，因为用了数组这样比较方便
		s_hp=10;
		s_allmon=0;
		tishi_x=MainActivity.SCREEN_WIDTH;
		nowId=0;
		s_seltower_X=0;
		s_seltower_Y=0;
		MainActivity.isPause=false;
		menuSel=-1;
		init();
	}
	/**
	 * Handles a monster that reaches the end: one life is lost, its slot is freed through delMon,
	 * and the hurt flash starts.
	 */
	static void downHp(int id){
		s_hp--;
		delMon(id);
		setTrans();
	}
	/**
	 * Spawned count, the hundreds part of s_allmon.
	 */
	static int getAddAll(){
		return s_allmon/100;
	}
	/**
	 * Alive count, the low two digits of s_allmon.
	 */
	static int getNowAll(){
		return s_allmon%100;
	}
	/**
	 * True once every entry of the current wave has spawned.
	 */
	static boolean getFreshEnd(){
		boolean isend=false;
		if(getAddAll()>=getMonNum()){
			System.out.println("-----------");
			isend=true;
		}
		return isend;
	}
	/**
	 * Negative amounts spend money, as upgrades do with Money(-price).
	 */
	static void Money(int m){
		s_money+=m;
	}
	/**
	 * Spawning adds 101, raising both packed counts by one. A death subtracts 1 from the alive
	 * count only.
	 */
	static void Allmon(boolean up){
		if(up){
			s_allmon+=101;
			return;
		}
		s_allmon--;
	}
	/**
	 * A wave is over only when no monster is alive and all of its entries have spawned.
	 */
	static boolean checkMonDeadAll(){//所有怪刷完且全部死亡
		System.out.println("s_allmon = "+s_allmon);
		return (getNowAll()>0)?false:getFreshEnd();
	}
	/**
	 * Moves to the next wave while s_round+1 < LEVEL_MAXROUND: it clears the counts, restarts
	 * counter 1, stops every tower's bullet, enters state 0 and resets the message scroll.
	 * Otherwise it declares the win.
	 */
	static void nextRound(){
		if(s_round+1<LEVEL_MAXROUND){
			Log.i("test", "下一波-------------");
			s_round++;
			s_allmon=0;
			countStart(1);
			System.out.println("time==="+s_Alltime[1]);
			for(int i=0;i<s_tower.size();i++){
				Tower temp=(Tower)s_tower.elementAt(i);
				temp.m_bullet.stopShoot();
			}
			setIngameS(0);
			tishi_x=MainActivity.SCREEN_WIDTH;
		}else{
			setIngameS(9);
		}
	}
	/**
	 * Lives are tested before the wave check, so losing the last life on a wave's last monster
	 * counts as a loss.
	 */
	static void checkWin(){
		if(s_hp<=0){
			setIngameS(10);
			GameSound.playMedia(MainActivity.micro, R.raw.fail, false);
		}else if(checkMonDeadAll()){
			if(s_round+1<LEVEL_MAXROUND){
				nextRound();	
			}else{
				System.out.println("winwin");
				setIngameS(9);
				GameSound.playMedia(MainActivity.micro, R.raw.win, false);
			}
		}
	}
	/**
	 * Entering state 9 unlocks the next level, capped at 6 levels, when the won level is the
	 * highest open one, and saves the result. With s_lockchoice 2, winning level 1 makes it 3,
	 * while replaying level 0 changes nothing. m_round_r is cleared on every change.
	 */
	static void setIngameS(int state){
		s_old_ingame=s_ingamestate;
		s_ingamestate=state;
		switch(state){
		case 9:
			if(s_lv==s_lockchoice-1){
				s_lockchoice=(s_lockchoice==6)?s_lockchoice:s_lockchoice+1;
			}
			shared(true);
			break;
		}
		m_round_r=0;
	}
	/**
	 * Returns to s_old_ingame. Because setIngameS records the current state, s_old_ingame then
	 * holds the overlay that was left. It also clears the tap position and menu selection and
	 * unpauses.
	 */
	public static void backIngameS(){
		setIngameS(s_old_ingame);
		nowId=0;
		s_seltower_X=0;
		s_seltower_Y=0;
		MainActivity.isPause=false;
		menuSel=-1;
	}
	/**
	 * getTime(1,1) is true once counter 1 has run for at least one frame. During an overlay the
	 * state is not switched, so this repeats each frame and keeps restarting counter 4; spawning
	 * therefore waits until the overlay ends.
	 */
	void updateStart(){
		if(getTime(1,1)){
			if(s_ingamestate!=4&&s_ingamestate!=6)
				setIngameS(2);
			initAimmon();
			countStart(4);
		}
	}
	
	
	/**
	 * Builds the attack message for the current wave. An entry's tens digit minus 1 is its monster
	 * type, so entry 23 is type 1. Each of the six MONTER_FRESH kinds that matches adds its name,
	 * labelled as air for kinds 1 and 4 and as ground otherwise. Each kind is listed once, however
	 * many entries it has.
	 */
	String checkMonType(){
		String []monType={"","","","","",""};
		for(int i=0;i<LEVLE_MON_START_TL[s_lv][s_round].length;i++){
			for(int j=0;j<monType.length;j++){
				if(LEVLE_MON_START_TL[s_lv][s_round][i]/10==MONTER_FRESH[j]+1){
					if(MONTER_FRESH[j]==1||MONTER_FRESH[j]==4){
	    			    monType[j]="空中单位"+MONTER_NAME[j]+"，";	    			    
	    			}else{
	    			    monType[j]="地面单位"+MONTER_NAME[j]+"，";
	    			} 
				}
			}
		}
		return monType[0]+monType[1]+monType[2]+monType[3]+monType[4]+monType[5];
	}
	/**
	 * Same as checkMonType for wave s_round+1; monTishi calls it only when that wave exists.
	 */
	String checkNextMonType(){
		String []monnextType={"","","","","",""};
		for(int i=0;i<LEVLE_MON_START_TL[s_lv][s_round+1].length;i++){
			for(int j=0;j<monnextType.length;j++){
				if(LEVLE_MON_START_TL[s_lv][s_round+1][i]/10==MONTER_FRESH[j]+1){
					if(MONTER_FRESH[j]==1||MONTER_FRESH[j]==4){
						monnextType[j]="空中单位"+MONTER_NAME[j]+"，";	    			    
	    			}else{
	    			    monnextType[j]="地面单位"+MONTER_NAME[j]+"，";
	    			} 
				}
			}
		}
		return monnextType[0]+monnextType[1]+monnextType[2]+monnextType[3]+monnextType[4]+monnextType[5];
	}
	/**
	 * Adds the next wave's kinds to the message unless the current wave is the level's last.
	 */
	void monTishi(Canvas g){
		String temp;
		if(s_round<LEVLE_MON_START_TL[s_lv].length-1){
			temp="本波怪"+checkMonType()+"将要发起进攻！下波怪"+checkNextMonType()+"请做好准备！";
		}else{
			temp="本波怪"+checkMonType()+"将要发起进攻！";
		}
		t_DrawTowText(g, Color.BLACK, Color.WHITE, temp, tishi_x, TISHI_UI_MONSTER_Y);
	}
	/**
	 * Shifts counter 2's milliseconds right by 10, dividing by 1024 as an approximate second:
	 * after 40 frames, 39*33 = 1287 ms gives 1. When the wait reaches LEVEL_TIME, the battle
	 * starts as in updateStart.
	 */
	void updateWait(){
		s_freshtime=getTime(2)>>10;
		if(s_freshtime>=LEVEL_TIME[s_lv]){
			if(s_ingamestate!=4&&s_ingamestate!=6){
				setIngameS(2);
			}
			initAimmon();
			countStart(4);
		}
	}
	/**
	 * An entry's tens digit minus 1 is the monster type, and its units digit minus 1 is the level:
	 * entry 32 is type 2, level 1.
	 */
	static int getRoundType(int index){
		return (LEVLE_MON_START_TL[s_lv][s_round][index])/10-1;
	}
	static int getRoundLevel(int index){
		return (LEVLE_MON_START_TL[s_lv][s_round][index])%10-1;
	}
	public static int checkMonNum(){//显示怪物的个数
		return s_allmon;
	}
	
	/**
	 * Resets the spawn-order list to slots 0 to 19.
	 */
	static void initAimmon(){
		for(int i=0;i<s_aimmon.length;i++){
			s_aimmon[i]=i;
		}
	}
	/**
	 * Lowers the alive count first, then removes index from s_aimmon by shifting later entries
	 * left. If index is not found, the list is left as it is.
	 */
	static void delMon(int index){
		Allmon(false);
		int start=-1;
		for(int i=0;i<s_allmon;i++){
			if(s_aimmon[i]==index){
				start=i;
				break;
			}
		}
		if(start!=-1) for(int i=start;i<s_aimmon.length-1;i++){
			s_aimmon[i]=s_aimmon[i+1];
		}
	}
	/**
	 * Entry count of the current wave.
	 */
	static int getMonNum(){
		return LEVLE_MON_START_TL[s_lv][s_round].length;
	}
	/**
	 * Spawns one monster per 500 ms of counter 4, where time is the number of the monster due now.
	 * It spawns once time reaches the spawned count: at 1500 ms, time is 3, so if three have
	 * spawned, slot 3 is created and the count becomes 4. Later frames of the same half second
	 * then return early.
	 */
	void addMon() {// 刷怪
		int time = getTime(4) / 500;
		int num=getMonNum();
		if(time<getAddAll()||time>=num){
			return;
		}
		Allmon(true);
		s_monster[time].creatMonster(getRoundType(time),getRoundLevel(time),time);
	}
	/**
	 * Moves every alive monster of the wave one step unless paused.
	 */
	void updateMon(Canvas g) {
		// 更新怪物移动
		if (!MainActivity.isPause) {
			for (int i = 0; i < getMonNum(); i++) {
				if (s_monster[i].getAlive()){
					s_monster[i].MMove();
				}
			}
		}
	}
	/**
	 * Monsters move before drawing, so each frame shows their new positions.
	 */
	void updateWar(Canvas g){
		updateMon(g);
		updateLogic(g);
	}
	/**
	 * Action 0 plays the entry animations in a chain and then allows touches. A touch sets action
	 * 1, and once both exit animations end, a win loads the next level (up to level 5) or returns
	 * to the menu, while a loss returns to the menu.
	 */
	void updateEnd(Canvas g,boolean win){
		if(win){
			switch(sp_wel0.getAction()){
			case 0:
				sp_wel0.paint(g, 0, MainActivity.SCREEN_HEIGHT);
				if(sp_wel0.nextFrame2()){
					sp_win.paint(g, MainActivity.SCREEN_W_HALF, MainActivity.SCREEN_H_HALF);
					if(sp_win.nextFrame2()){
						isCanTouch=true;
					}
				}
				break;
			case 1:
				sp_wel0.paint(g, 0, MainActivity.SCREEN_HEIGHT);
				sp_win.paint(g, MainActivity.SCREEN_W_HALF, MainActivity.SCREEN_H_HALF);
				if(sp_win.nextFrame2()&&sp_wel0.nextFrame2()){
					if(s_lv<5){
						s_lv++;
						setGameState(21);
					}else{
						setGameState(20);						
					}
				}	
				break;
			}
		}else{
			switch(sp_wel1.getAction()){
			case 0:
				sp_wel1.paint(g, MainActivity.SCREEN_WIDTH, MainActivity.SCREEN_HEIGHT);
				if(sp_wel1.nextFrame2()){
					sp_fail.paint(g, MainActivity.SCREEN_W_HALF, MainActivity.SCREEN_H_HALF);
					if(sp_fail.nextFrame2()){
						isCanTouch=true;
					}
				}
				break;
			case 1:
				sp_wel1.paint(g, MainActivity.SCREEN_WIDTH, MainActivity.SCREEN_HEIGHT);
				sp_fail.paint(g, MainActivity.SCREEN_W_HALF, MainActivity.SCREEN_H_HALF);
				if(sp_fail.nextFrame2()&&sp_wel1.nextFrame2()){
					setGameState(20);
				}	
				break;
			}
		}
	}
	
	static Bitmap bit_load0,bit_load1,bit_loadbg;
	static Bitmap bit_logo;
	/**
	 * Loads the loading-bar images first, since every loading screen needs them. It then shows the
	 * logo until counter 0, started in the constructor, reaches 2000 ms: (n-1)*33 >= 2000 first
	 * holds at n = 62, after 61 counted frames.
	 */
	public void updateLogo(Canvas g){
		t_FillRect(g, Color.WHITE, 0, 0, MainActivity.SCREEN_WIDTH, MainActivity.SCREEN_HEIGHT);
		if(bit_load0==null)
		bit_load0=createBmp(R.drawable.loading0);
		if(bit_load1==null)
		bit_load1=createBmp(R.drawable.loading1);
		if(bit_loadbg==null)
		bit_loadbg=createBmp(R.drawable.loadbg);
		if(bit_logo==null)
		bit_logo=createBmp(R.drawable.logo);
		g.drawBitmap(bit_logo, MainActivity.SCREEN_W_HALF-(bit_logo.getWidth()>>1),MainActivity.SCREEN_H_HALF-(bit_logo.getHeight()>>1), s_paint);
		if(getTime(0, 2000)){
			setGameState(22);
			countStop(0);
		}
	}
	/**
	 * Sound prompt. onTouchEvent tests 60 px squares in the bottom corners for yes and no.
	 */
	public void paintPlay(Canvas g){
		t_FillRect(g, Color.BLACK, 0, 0, MainActivity.SCREEN_WIDTH,MainActivity.SCREEN_HEIGHT);
		s_paint.setColor(Color.WHITE);
		g.drawText("是否开启音乐？", MainActivity.SCREEN_W_HALF-90, MainActivity.SCREEN_H_HALF-30, s_paint);
		g.drawText("是", 5, MainActivity.SCREEN_HEIGHT-30, s_paint);
		g.drawText("否", MainActivity.SCREEN_WIDTH-30-5, MainActivity.SCREEN_HEIGHT-30, s_paint);        
	}
	/**
	 * Plays sp_wel0, then sp_wel1, then the title, each starting once the previous one reports its
	 * end, then blinks the press prompt and allows touch. After a touch sets action 1, the menu
	 * opens when both halves finish.
	 */
	public void paintWel(Canvas g){
		t_FillRect(g, Color.WHITE, 0, 0, MainActivity.SCREEN_WIDTH, MainActivity.SCREEN_HEIGHT);
		g.drawBitmap(bit_welbg, 0, 0, s_paint);
		switch(sp_wel0.getAction()){
		case 0:
			sp_wel0.paint(g, 0, MainActivity.SCREEN_HEIGHT);
			if(sp_wel0.nextFrame2()){
				sp_wel1.paint(g, MainActivity.SCREEN_WIDTH, MainActivity.SCREEN_HEIGHT);
				if(sp_wel1.nextFrame2()){
					sp_title.paint(g, MainActivity.SCREEN_W_HALF, 0);
					if(sp_title.nextFrame2()){
						isCanTouch=true;
						if(s_delay>10){
							s_delay=0;
						}else if(s_delay>5){
							g.drawBitmap(bit_jixu, MainActivity.SCREEN_W_HALF-(bit_jixu.getWidth()>>1), MainActivity.SCREEN_HEIGHT-100, s_paint);//PRESS
						}
						s_delay++;
					}
				}
			}
			break;
		case 1:
			sp_wel0.paint(g, 0, MainActivity.SCREEN_HEIGHT);
			sp_wel1.paint(g, MainActivity.SCREEN_WIDTH, MainActivity.SCREEN_HEIGHT);
			sp_title.paint(g, MainActivity.SCREEN_W_HALF, 0);
			if(sp_wel1.nextFrame2()&&sp_wel0.nextFrame2()){
				setGameState(3);
			}			
			break;
		}
	}
	/**
	 * While s_menustate is -1, the menu intro plays. When it ends, row 1 is selected, and touch is
	 * allowed from later frames.
	 */
	public void paintMenu(Canvas g){
		t_FillRect(g, Color.WHITE, 0, 0, MainActivity.SCREEN_WIDTH, MainActivity.SCREEN_HEIGHT);
		g.drawBitmap(bit_welbg, 0, 0, s_paint);
		sp_title.paint(g, MainActivity.SCREEN_W_HALF, 0);
		if(s_menustate<0){
			if(sp_menu.nextFrame2()){
				sp_menu.setAction(1);
				s_menustate=1;
			}
		}else{
			isCanTouch=true;
		}
		sp_menu.paint(g, MainActivity.SCREEN_W_HALF, MainActivity.SCREEN_HEIGHT);
	}
	/**
	 * Step of the active loader. setGameState zeroes it for loading states, and each loader
	 * increments it once per call.
	 */
	static int s_loadstep=0;
	/**
	 * Runs one case per frame; step numbers with no case only advance the bar, and step 30 matches
	 * the maximum of 30 given to PaintLoading. Step 0 reads the saved unlock level, step 1 loads
	 * sounds, the middle steps load welcome and menu images, and the last step opens the sound
	 * prompt.
	 */
	public void load_Wel(){//加载欢迎界面和菜单
		switch(s_loadstep){
		case 0:
			try{
				shared(false);
			}catch(Exception ex){
				ex.printStackTrace();
			}
			break;
		case 1:
			// flag is cleared before the sound load and set again only when LoadSound.load()
			// returns true. run() tests flag at the top of each pass, so a false result ends the
			// draw loop after this frame.
			flag = false;
			new Thread(new LoadSound()).start();
			if(LoadSound.load()){
				flag=true;
				
			}
			break;
		case 4:
			bit_logo=null;
			bit_welbg=createBmp(R.drawable.wel_bg);
			break;
		case 5:
			sp_wel0=new SpriteX("/assets/hd/wel0.sprite",R.drawable.wel0);
			sp_wel1=new SpriteX("/assets/hd/wel1.sprite",R.drawable.wel1);
			break;
		case 10:
			sp_title=new SpriteX("/assets/hd/title.sprite",R.drawable.title);
			sp_menu=new SpriteX("/assets/hd/menu.sprite",R.drawable.menu);
			bit_jixu=createBmp(R.drawable.jixu);
			bit_soundsel=createBmp(R.drawable.soundsel);//开音乐
			bit_duigou=createBmp(R.drawable.duigou);//勾
			break;
		case 15:
			bit_menufrm=createBmp(R.drawable.menufrm);
			// Frames and the level grid are scaled by 1.6 and the selection mark by 1.7, so a 100
			// px image becomes 160 px.
			bit_menufrm=zoomBitmap(bit_menufrm, bit_menufrm.getWidth()*1.6,bit_menufrm.getHeight()*1.6);
			bit_frmsel=createBmp(R.drawable.frmsel);
			bit_frmsel=zoomBitmap(bit_frmsel, bit_frmsel.getWidth()*1.6,bit_frmsel.getHeight()*1.6);
			bit_choice=createBmp(R.drawable.choice);
			bit_choice=zoomBitmap(bit_choice, bit_choice.getWidth()*1.6,bit_choice.getHeight()*1.6);
			bit_choicesel=createBmp(R.drawable.choicesel);
			bit_choicesel=zoomBitmap(bit_choicesel, bit_choicesel.getWidth()*1.7,bit_choicesel.getHeight()*1.7);
			bit_guansou=createBmp(R.drawable.guansuo);
			break;
		case 20:
			// Rewinds the welcome animations so paintWel starts them from the beginning.
			sp_wel0.setAction(0);
			sp_wel1.setAction(0);
			sp_title.setAction(0);
			break;
		case 30:
			setGameState(1);
			break;
		}
		s_loadstep++;
	}
	/**
	 * Drops the menu images when a level starts loading; load_menuBack reloads what it needs.
	 */
	public void clearMenu(){
		bit_welbg=null;
		sp_wel0=null;
		sp_wel1=null;
		sp_title=null;
		sp_menu=null;
		bit_jixu=null;
		bit_soundsel=null;//开音乐
		bit_duigou=null;//勾
		bit_menufrm=null;
		bit_choice=null;
		bit_choicesel=null;
		bit_guansou=null;
		bit_frmsel=null;
	}
	/**
	 * Returns to the menu over 20 steps. Step 0 frees the level's resources and resets game state,
	 * later steps reload menu images (the frame and grid only if missing), and step 20 opens the
	 * menu with its intro and music.
	 */
	public void load_menuBack(){//加载菜单
		Log.i("test5", "s_loadstep==="+s_loadstep);
		switch(s_loadstep){
		case 0:
			clearGame();
			initGame();
			break;
		case 5:
			bit_welbg=createBmp(R.drawable.wel_bg);
			break;
		case 10:
			sp_title=new SpriteX("/assets/hd/title.sprite",R.drawable.title);
			sp_menu=new SpriteX("/assets/hd/menu.sprite",R.drawable.menu);
			sp_title.setAction(1);
			sp_menu.setAction(0);
			break;
		case 15:
			bit_soundsel=createBmp(R.drawable.soundsel);//开音乐
			bit_duigou=createBmp(R.drawable.duigou);//勾
			break;
		case 18:
			if(bit_menufrm==null){
				bit_menufrm=createBmp(R.drawable.menufrm);
				bit_menufrm=zoomBitmap(bit_menufrm, bit_menufrm.getWidth()*1.6,bit_menufrm.getHeight()*1.6);
			}
			if(bit_frmsel==null){
				bit_frmsel=createBmp(R.drawable.frmsel);
				bit_frmsel=zoomBitmap(bit_frmsel, bit_frmsel.getWidth()*1.6,bit_frmsel.getHeight()*1.6);
			}
			if(bit_choice==null){
				bit_choice=createBmp(R.drawable.choice);
				bit_choice=zoomBitmap(bit_choice, bit_choice.getWidth()*1.6,bit_choice.getHeight()*1.6);
			}
			bit_choicesel=createBmp(R.drawable.choicesel);
			bit_choicesel=zoomBitmap(bit_choicesel, bit_choicesel.getWidth()*1.7,bit_choicesel.getHeight()*1.7);
			bit_guansou=createBmp(R.drawable.guansuo);
			break;
		case 20:
			s_menustate=-1;
			setGameState(3);
			GameSound.playMedia(MainActivity.micro, R.raw.menubg,true);
			break;	
		}
		s_loadstep++;
	}
	
	/**
	 * Drops in-game images and sprites. The bullet loop relies on sp_bullet1, sp_bullet5 and
	 * sp_bullet6 having the same length, three each from load_ingame, and so on a level having
	 * been loaded.
	 */
	public void clearGame(){
		for(int i=0;i<bit_map.length;i++){
			bit_map[i]=null;
		}
		s_monster=null;//怪物类
		sp_tower=null;
		s_map=null;
		bit_towernow=null;//版塔图片集合
		bit_towernot=null;
		bit_bgred=null;
		bit_bgblue=null;
		bit_bggray=null;
		bit_pause=null;//暂停时图标
		bit_start=null;//开始时图标
		bit_money=null;//钱数图标
		bit_hpicon=null;
		bit_num0=null;
		bit_num1=null;
		bit_num2=null;
		bit_sou=null;
		bit_clock=null;
		bit_set=null;
		bit_moneybg=null;
		bit_moneyicon=null;
		sp_hurt=null;
		bit_greenround=null;
		bit_shengji=null;
		bit_shengjinot=null;
		bit_sail=null;
		bit_menuin=null;
		bit_menusel=null;
		bit_closesound=null;
		bit_opensound=null;
		for(int i=0;i<sp_bullet1.length;i++){
			sp_bullet1[i]=null;
			sp_bullet5[i]=null;
			sp_bullet6[i]=null;
		}
		sp_bullet0=null;
		sp_effect=null;
		sp_xue=null;
		sp_die=null;
		sp_ice=null;//冰冻怪物
		sp_wel0=null;
		sp_wel1=null;
		sp_win=null;
		sp_fail=null;
	}
	/**
	 * Loads a level over 35 steps. It stops the menu music and loads level sounds, creates the
	 * off-screen buffers, and loads the map, HUD images, monster sprites for the six kinds, tower
	 * sprites for this level's shop, bullets, the monster pool and effects. It then reads the map
	 * layout and enters state 4 with initGame.
	 */
	public void load_ingame(){//加载游戏
		switch(s_loadstep){
		case 0:
			clearMenu();
			GameSound.stopMedia();
			GameSound.sound_Load(MainActivity.micro, s_lv);
			break;
		case 1:
			if(bit_mapScreen==null){
				// Created only while null, so both 896x576 buffers are made once and reused.
				bit_mapScreen=Bitmap.createBitmap(896, 576, Bitmap.Config.ARGB_8888);
				screen_canvas=new Canvas(bit_mapScreen);
				bit_gameScreen=Bitmap.createBitmap(896, 576, Bitmap.Config.ARGB_8888);
				game_canvas=new Canvas(bit_gameScreen);
			}
			break;
		case 2:
			init();
			switch(s_lv){
			case 0:
				bit_map[0]=createBmp(R.drawable.map0);
				break;
			case 1:
				bit_map[1]=createBmp(R.drawable.map1);
				break;
			case 2:
				bit_map[2]=createBmp(R.drawable.map2);
				break;
			case 3:
				bit_map[3]=createBmp(R.drawable.map3);
				break;
			case 4:
				bit_map[4]=createBmp(R.drawable.map4);
				break;
			case 5:
				bit_map[5]=createBmp(R.drawable.map5);
				break;
			}
			s_map=new Map(bit_map[s_lv],36,56);
			break;
		case 3:
			sp_wel0=new SpriteX("/assets/hd/wel0.sprite",R.drawable.wel0);
			sp_wel1=new SpriteX("/assets/hd/wel1.sprite",R.drawable.wel1);
			sp_win=new SpriteX("/assets/hd/win.sprite",R.drawable.win);
			sp_fail=new SpriteX("/assets/hd/fail.sprite",R.drawable.fail);
			sp_wel0.setAction(0);
			sp_wel1.setAction(0);
			sp_win.setAction(0);
			sp_fail.setAction(0);
			
			bit_towericon=createBmp(R.drawable.towericon);
			bit_towericon=zoomBitmap(bit_towericon, 576, 64);
			bit_towernow=new Bitmap[9];
			bit_towernot=new Bitmap[9];
			int b_w,b_h;
			// 576/9 = 64, so each icon is a 64x64 slice of the strip.
			b_w=bit_towericon.getWidth()/9;
			b_h=bit_towericon.getHeight();
			for(int i=0;i<bit_towernow.length;i++){
				bit_towernow[i]=Bitmap.createBitmap(bit_towericon, i*b_w, 0, b_w, b_h);
			}
			bit_towericon=null;
			bit_towericon=createBmp(R.drawable.towercannot);
			bit_towericon=zoomBitmap(bit_towericon, 576, 64);
			for(int i=0;i<bit_towernot.length;i++){
				bit_towernot[i]=Bitmap.createBitmap(bit_towericon, i*b_w, 0, b_w, b_h);
			}
			bit_towericon=null;
			bit_bgred=createBmp(R.drawable.red);
			bit_bgred=zoomBitmap(bit_bgred,58, 58);
			bit_bgblue=createBmp(R.drawable.blue);
			bit_bgblue=zoomBitmap(bit_bgblue,58, 58);
			bit_bggray=createBmp(R.drawable.gray);
			bit_bggray=zoomBitmap(bit_bggray,58, 58);
			
			bit_shengji=createBmp(R.drawable.uplevel);
			bit_shengji=zoomBitmap(bit_shengji, 64, 64);
			bit_shengjinot=createBmp(R.drawable.nolevel);
			bit_shengjinot=zoomBitmap(bit_shengjinot, 64, 64);
			bit_sail=createBmp(R.drawable.sail);
			bit_sail=zoomBitmap(bit_sail, 64, 64);
			
			bit_pause=createBmp(R.drawable.pause);
			bit_pause=zoomBitmap(bit_pause, bit_pause.getWidth()*2,bit_pause.getHeight()*2);
			bit_start=createBmp(R.drawable.start);
			bit_start=zoomBitmap(bit_start, bit_start.getWidth()*2,bit_start.getHeight()*2);
			bit_set=createBmp(R.drawable.set);
			bit_set=zoomBitmap(bit_set, bit_set.getWidth()*2,bit_set.getHeight()*2);
			break;
		case 5:
			bit_money=createBmp(R.drawable.money);
			bit_hpicon=createBmp(R.drawable.hp);
			bit_money=zoomBitmap(bit_money, bit_money.getWidth()*1.2,bit_money.getHeight()*1.2);
			bit_hpicon=zoomBitmap(bit_hpicon, bit_hpicon.getWidth()*1.2,bit_hpicon.getHeight()*1.2);
			bit_num0=createBmp(R.drawable.num0);
			bit_num0=zoomBitmap(bit_num0, bit_num0.getWidth()*1.2,bit_num0.getHeight()*1.2);
			bit_num1=createBmp(R.drawable.num1);
			bit_num2=createBmp(R.drawable.num2);
			bit_sou=createBmp(R.drawable.suo);
			bit_clock=createBmp(R.drawable.clock);
			bit_hprect=createBmp(R.drawable.hprect);
			break;
		case 6:
			s_tower=new Vector();
			bit_moneybg=createBmp(R.drawable.moneybg);
			bit_moneyicon=createBmp(R.drawable.moneyicon);
			sp_hurt=new SpriteX("/assets/hd/hurt.sprite",R.drawable.gezi);
			bit_greenround=createBmp(R.drawable.round);
			bit_redround=createBmp(R.drawable.redround);
			bit_menuin=createBmp(R.drawable.menuin);
			bit_menuin=zoomBitmap(bit_menuin, bit_menuin.getWidth()*1.3,320);
			bit_menusel=createBmp(R.drawable.menusel);
			bit_menusel=zoomBitmap(bit_menusel, bit_menusel.getWidth()*1.3,bit_menusel.getHeight()*1.3);
			bit_closesound=createBmp(R.drawable.close);
			bit_opensound=createBmp(R.drawable.open);
			s_tower_draw=new int[100];
			s_tower_x=new int[100];
			s_tower_y=new int[100];
			s_tower_be=new byte[100];
			break;
		case 8:
			sp_monster=new SpriteX[6][3][4];
			// Each kind gets 3 levels times 3 directions. The file name joins kind, level and
			// direction letter, so kind 2, level 1, left opens sprite_21L.sprite.
			String dir="";
			for(int i=0;i<3;i++){
				for(int j=0;j<3;j++){
					if(j==0){
						dir="U";
					}else if(j==1){
						dir="L";
					}else if(j==2){
						dir="D";
					}
					sp_monster[MONTER_FRESH[0]][i][j]=new SpriteX("/assets/actor/sprite_"+MONTER_FRESH[0]+i+dir+".sprite",sprite_mon_id[MONTER_FRESH[0]][i][j]);
				}
			}
			break;
		case 10:
			dir="";
			for(int i=0;i<3;i++){
				for(int j=0;j<3;j++){
					if(j==0){
						dir="U";
					}else if(j==1){
						dir="L";
					}else if(j==2){
						dir="D";
					}
					sp_monster[MONTER_FRESH[1]][i][j]=new SpriteX("/assets/actor/sprite_"+MONTER_FRESH[1]+i+dir+".sprite",sprite_mon_id[MONTER_FRESH[1]][i][j]);
				}
			}
			break;
		case 12:
			dir="";
			for(int i=0;i<3;i++){
				for(int j=0;j<3;j++){
					if(j==0){
						dir="U";
					}else if(j==1){
						dir="L";
					}else if(j==2){
						dir="D";
					}
					sp_monster[MONTER_FRESH[2]][i][j]=new SpriteX("/assets/actor/sprite_"+MONTER_FRESH[2]+i+dir+".sprite",sprite_mon_id[MONTER_FRESH[2]][i][j]);
				}
			}
			break;
		case 14:
			dir="";
			for(int i=0;i<3;i++){
				for(int j=0;j<3;j++){
					if(j==0){
						dir="U";
					}else if(j==1){
						dir="L";
					}else if(j==2){
						dir="D";
					}
					sp_monster[MONTER_FRESH[3]][i][j]=new SpriteX("/assets/actor/sprite_"+MONTER_FRESH[3]+i+dir+".sprite",sprite_mon_id[MONTER_FRESH[3]][i][j]);
				}
			}
			break;
		case 16:
			dir="";
			for(int i=0;i<3;i++){
				for(int j=0;j<3;j++){
					if(j==0){
						dir="U";
					}else if(j==1){
						dir="L";
					}else if(j==2){
						dir="D";
					}
					sp_monster[MONTER_FRESH[4]][i][j]=new SpriteX("/assets/actor/sprite_"+MONTER_FRESH[4]+i+dir+".sprite",sprite_mon_id[MONTER_FRESH[4]][i][j]);
				}
			}
			break;
		case 18:
			dir="";
			for(int i=0;i<3;i++){
				for(int j=0;j<3;j++){
					if(j==0){
						dir="U";
					}else if(j==1){
						dir="L";
					}else if(j==2){
						dir="D";
					}
					sp_monster[MONTER_FRESH[5]][i][j]=new SpriteX("/assets/actor/sprite_"+MONTER_FRESH[5]+i+dir+".sprite",sprite_mon_id[MONTER_FRESH[5]][i][j]);
				}
			}
			break;
		case 20:
			sp_tower=new SpriteX[9][5];
			for(int i=0;i<5;i++){
				// Loads only the five types offered in this level, each up to its TOWER_MAX_LEVEL.
				for(int j=0;j<TOWER_MAX_LEVEL[TOWER_LV[s_lv][i]];j++){
					String sppath="/assets/tower/tower"+TOWER_LV[s_lv][i]+"_"+j+".sprite";
					sp_tower[TOWER_LV[s_lv][i]][j]=new SpriteX(sppath, tower_id[TOWER_LV[s_lv][i]][j]);
				}
			}			
			initTower();
			break;
		case 23:
			sp_bullet0=new SpriteX("/assets/bullet/b_0.sprite",R.drawable.b_0);
			sp_bullet1=new SpriteX[3];
			sp_bullet1[0]=new SpriteX("/assets/bullet/b_1_0.sprite",R.drawable.b_1_0);
			sp_bullet1[1]=new SpriteX("/assets/bullet/b_1_1.sprite",R.drawable.b_1_1);
			sp_bullet1[2]=new SpriteX("/assets/bullet/b_1_2.sprite",R.drawable.b_1_2);
			sp_bullet2=new SpriteX("/assets/bullet/b_2.sprite",R.drawable.b_2);
			sp_bullet3=new SpriteX("/assets/bullet/b_3.sprite",R.drawable.b_3);
			break;
		case 24:
			sp_bullet5=new SpriteX[3];
			sp_bullet5[0]=new SpriteX("/assets/bullet/b_5_0.sprite",R.drawable.b_5_0);
			sp_bullet5[1]=new SpriteX("/assets/bullet/b_5_1.sprite",R.drawable.b_5_1);
			sp_bullet5[2]=new SpriteX("/assets/bullet/b_5_2.sprite",R.drawable.b_5_2);
			break;
		case 25:
			sp_bullet6=new SpriteX[3];
			sp_bullet6[0]=new SpriteX("/assets/bullet/b_6_0.sprite",R.drawable.b_6_0);
			sp_bullet6[1]=new SpriteX("/assets/bullet/b_6_1.sprite",R.drawable.b_6_1);
			sp_bullet6[2]=new SpriteX("/assets/bullet/b_6_2.sprite",R.drawable.b_6_2);
			sp_bullet8=new SpriteX[1];
			sp_bullet8[0]=new SpriteX("/assets/bullet/b_8.sprite",R.drawable.b_8);
			break;
		case 26:
			s_monster=new Monster[20];
			for(int i=0;i<s_monster.length;i++){
				// Every pooled monster starts at the center of the level's start tile, tile*64+32.
				int x=LEVEL_MON_START_XY[s_lv][0]*64+32;
				int y=LEVEL_MON_START_XY[s_lv][1]*64+32;
				s_monster[i]=new Monster(x,y);
			}
			break;
		case 27:
			// 版塔特效
			sp_effect=new SpriteX("/assets/hd/b_effect0.sprite",R.drawable.b_effect0);
			sp_xue=new SpriteX("/assets/hd/xue0.sprite",R.drawable.xue0);
			sp_die=new SpriteX("/assets/hd/baozha.sprite",R.drawable.baozha);
			sp_ice=new SpriteX("/assets/hd/jiansu.sprite",R.drawable.jiansu);
			break;
		case 30:
			// 读取并生成地图
			s_map.readMap(s_lv,"hd/map/");
			s_map.createMap();
			break;
		case 35:
			// setGameState comes first; initGame then resets money, lives and timers for s_lv.
			setGameState(4);
			initGame();
			break;
		}
		s_loadstep++;
	}
	/**
	 * Restarts the current level over 20 steps without reloading sprites. It resets game state,
	 * reloads the map bitmap, recreates the monster pool and an empty tower list, rereads the map
	 * layout, clears the tower arrays, requests garbage collection and returns to state 4.
	 */
	public void restartGame(){
		switch(s_loadstep){
		case 0:
			initGame();
			break;
		case 5:
			switch(s_lv){
			case 0:
				bit_map[0]=createBmp(R.drawable.map0);
				break;
			case 1:
				bit_map[1]=createBmp(R.drawable.map1);
				break;
			case 2:
				bit_map[2]=createBmp(R.drawable.map2);
				break;
			case 3:
				bit_map[3]=createBmp(R.drawable.map3);
				break;
			case 4:
				bit_map[4]=createBmp(R.drawable.map4);
				break;
			case 5:
				bit_map[5]=createBmp(R.drawable.map5);
				break;
			}
			s_map=new Map(bit_map[s_lv],36,56);
		case 10:
			s_monster=new Monster[20];
			for(int i=0;i<s_monster.length;i++){
				int x=LEVEL_MON_START_XY[s_lv][0]*64+32;
				int y=LEVEL_MON_START_XY[s_lv][1]*64+32;
				s_monster[i]=new Monster(x,y);
			}
			s_tower.removeAllElements();
			s_tower=new Vector();
			break;
		case 13:
			// 读取并生成地图
			s_map.readMap(s_lv,"hd/map/");
			s_map.createMap();
			break;
		case 17:
			s_tower_draw=new int[100];
			s_tower_x=new int[100];
			s_tower_y=new int[100];
			s_tower_be=new byte[100];
			initTower();
			break;
		case 19:
			System.gc();
			break;
		case 20:
			countStart(1);
			setGameState(4);
			break;
		}
		s_loadstep++;
	}
	/**
	 * The marker sits at start_x + 20 + step*loading_w/maxstep. With a 400 px bar and a 40 px
	 * marker, loading_w is 340, so step 10 of 20 places it 170 px past start_x+20. The product is
	 * taken before dividing, so early steps do not round to zero.
	 */
	public void PaintLoading(int maxstep,Canvas c){
	    int start_x = MainActivity.SCREEN_W_HALF-(bit_load0.getWidth()>>1);
	    int start_y=LOADING_RECTY;
	    int loading_w=bit_load0.getWidth()-20-bit_load1.getWidth();
	    int now_x=start_x+20+s_loadstep*loading_w/maxstep;
	    c.drawColor(Color.BLACK);
	    c.drawBitmap(bit_loadbg, MainActivity.SCREEN_W_HALF-(bit_loadbg.getWidth()>>1), MainActivity.SCREEN_H_HALF-bit_loadbg.getHeight(), s_paint);
	    c.drawBitmap(bit_load0, start_x, start_y, s_paint);
	    c.drawBitmap(bit_load1, now_x, start_y+20, s_paint);
	}
	/**
	 * Uses key "level" in preferences "TD" (private mode). The read default is 0, so a missing
	 * or non-positive value leaves s_lockchoice unchanged. commit writes synchronously.
	 */
	public static void shared(boolean save){
		SharedPreferences sp=MainActivity.micro.getSharedPreferences("TD", Context.MODE_PRIVATE);
		if(save){
			System.out.println("存档");
			sp.edit().putInt("level",s_lockchoice).commit();
		}else{
			System.out.println("读档");
			if(sp.getInt("level", 0)>0){
				s_lockchoice = sp.getInt("level", 0);
			}							
		}					
	}
	/**
	 * Down mostly selects and up acts.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Coordinates are truncated to int pixels. Returning true claims the gesture, so the MOVE
		// and UP events that follow a DOWN are delivered here.
		int select_fw,select_th;
		int Y;
		int X;
		Y=(int)event.getY();
		X=(int)event.getX();
		switch(event.getAction()){
		case MotionEvent.ACTION_DOWN://按下
			switch(s_gamestate){
			case 3://游戏菜单
				if(isCanTouch){
					int menu_x=MainActivity.SCREEN_W_HALF-135;
					int menu_w=275;
					int menu_h=75;
					// Five 275x75 rows are stacked from the bottom of the screen: row i's top is
					// SCREEN_HEIGHT-(5-i)*75, so the bottom row is row 5. The up handler's
					// (6-s_menustate)*75 gives the same box for s_menustate = i+1.
					for(int i=0;i<5;i++){
						if(pointTouch(menu_x,MainActivity.SCREEN_HEIGHT-((5-i)*menu_h),menu_w,menu_h,X,Y)){
							s_menustate=i+1;
						}
					}
					sp_menu.setAction(s_menustate);
				}
				break;
			case 4://游戏开始逻辑
				//版塔位置
				select_fw=bit_towernow[0].getWidth()+13;
				select_th=	bit_towernow[0].getHeight()+10;
				if (s_ingamestate != 9
						&& s_ingamestate != 10 && !MainActivity.isPause) {
					for(int i=0;i<5;i++){
						if(pointTouch(towericon_X+i*(select_fw)-7,towericon_Y ,select_fw, select_th, X,Y)){//判断钱是否够
							int cost = TOWER_PRICE[TOWER_LV[s_lv][i]];
							// Only an affordable type starts a drag, with the tower shown 32 px
							// above the finger. In states 4 and 6, only the selected type changes.
							if(s_money>=cost){
								s_seltower_X=X;
								s_seltower_Y=Y-32;
								s_tower_select=TOWER_LV[s_lv][i];//版塔的选择
								if(s_ingamestate!=4&&s_ingamestate!=6){
									setIngameS(4);
								}	
							}
						}
					}
				}
					// The corner button toggles pause, and the settings icon pauses and opens the
					// in-game menu. A selected tower is released first, so that s_old_ingame holds
					// the wave state rather than 6.
					if (s_ingamestate != 11) {// 左下角菜单
						if (pointTouch(0, MainActivity.SCREEN_HEIGHT- bit_set.getHeight(), bit_set.getWidth(),bit_set.getHeight(), X, Y)) {
							MainActivity.isPause = !MainActivity.isPause;
						} else if (pointTouch(8 + bit_start.getWidth() + 30,
								MainActivity.SCREEN_HEIGHT - bit_set.getHeight(),
								bit_set.getWidth(), bit_set.getHeight(),
								X, Y)) {
							if (s_ingamestate == 6) backIngameS();
							setIngameS(11);
							MainActivity.isPause = true;
						}
					} else {
						int menuin_w=bit_menuin.getWidth();
						int menuin_h=bit_menuin.getHeight();
						// Menu rows are fifths of bit_menuin's height; the row is picked here and
						// acted on when the finger lifts.
						for(int i=0;i<=4;i++){
							if(pointTouch((MainActivity.SCREEN_W_HALF-(menuin_w>>1)),(MainActivity.SCREEN_H_HALF-(menuin_h>>1)+((i*(menuin_h)/5))),menuin_w,menuin_h/5,X,Y))
								menuSel=i;
						}
					}
				break;
			case 7:
				int ch_w=170;
				int ch_h=170;
				// Level cells are 170 px squares in a 3-by-2 grid centered on the screen. A locked
				// cell leaves s_choice unchanged.
				int ch_startX=MainActivity.SCREEN_W_HALF-ch_w-(ch_w>>1);
				int ch_startY=MainActivity.SCREEN_H_HALF-ch_h;
				if(pointTouch(ch_startX,ch_startY,ch_w,ch_h,X,Y)){
					s_choice=0;
				}else if(pointTouch(ch_startX+ch_w,ch_startY,ch_w,ch_h,X,Y)){
					if(s_lockchoice>1)
					s_choice=1;
				}else if(pointTouch(ch_startX+ch_w+ch_w,ch_startY,ch_w,ch_h,X,Y)){
					if(s_lockchoice>2)
					s_choice=2;
				}else if(pointTouch(ch_startX,ch_startY+ch_h,ch_w,ch_h,X,Y)){
					if(s_lockchoice>3)
					s_choice=3;
				}else if(pointTouch(ch_startX+ch_w,ch_startY+ch_h,ch_w,ch_h,X,Y)){
					if(s_lockchoice>4)
					s_choice=4;
				}else if(pointTouch(ch_startX+ch_w+ch_w,ch_startY+ch_h,ch_w,ch_h,X,Y)){
					if(s_lockchoice>5)
					s_choice=5;
				}
				break;
			case 8:
				// The upper and lower sound rows turn music on and off. Each box is half the
				// screen wide and 50 px tall.
				int sound_x=MainActivity.SCREEN_W_HALF-(bit_soundsel.getWidth()>>1);
				int sound_y1=MainActivity.SCREEN_H_HALF-15-bit_soundsel.getHeight();
				int sound_y2=MainActivity.SCREEN_H_HALF+15;
				if(pointTouch(sound_x,sound_y1,MainActivity.SCREEN_W_HALF,50,X,Y)){
					GameSound.s_sound=true;
					GameSound.playMedia(MainActivity.micro, R.raw.menubg,true);
				}else if(pointTouch(sound_x, sound_y2,MainActivity.SCREEN_W_HALF,50,X,Y)){
					GameSound.s_sound=false;
					GameSound.stopMedia();
				}
				break;
			}
			break;
		case MotionEvent.ACTION_UP://抬起
			switch(s_gamestate){
			case 1:
				// The bottom-left 60 px square answers yes and the bottom-right one answers no;
				// both go on to the welcome screen.
				if(pointTouch(0,MainActivity.SCREEN_HEIGHT-60,60,60,event.getX(),event.getY())){
					GameSound.s_sound=true;
					GameSound.playMedia(MainActivity.micro, R.raw.menubg,true);
					setGameState(2);
				}
				if(pointTouch(MainActivity.SCREEN_WIDTH-60,MainActivity.SCREEN_HEIGHT-60,60,60,event.getX(),event.getY())){
					setGameState(2);
					GameSound.s_sound=false;
				}
				break;
			case 2:
				if(isCanTouch){
					// Starts the exit animations; paintWel opens the menu when they end.
					sp_wel1.setAction(1);
					sp_wel0.setAction(1);
					sp_title.setAction(1);
				}
				break;
			case 3://游戏菜单
				// Only a release on the selected row opens it.
				if(isCanTouch&&pointTouch(MainActivity.SCREEN_W_HALF-135,MainActivity.SCREEN_HEIGHT-(6-s_menustate)*75,275,75,X,Y)){
					switch(s_menustate){
					case 1:
						setGameState(7);
						break;
					case 2:
						setSelect=0;
						setGameState(8);
						break;
					case 3:
						setSelect=1;
						setGameState(9);
						break;
					case 4:
						setSelect=3;
						setGameState(10);
						break;
					case 5:
						MainActivity.isPause=true;
						MainActivity.micro.exitGame();
						break;
					}
				}
				break;
			case 4://游戏开始逻辑
				Log.i("test", "x========"+(-s_map.map_offx+X)/64);
				if(!MainActivity.isPause){
					switch(s_ingamestate){
					case 0:
					case 1:
					case 2:
					case 3:
						// A tap above the bottom 50 px on a built, unsold tower opens its upgrade
						// and sell buttons.
						if(pointTouch(0, 0, MainActivity.SCREEN_WIDTH, MainActivity.SCREEN_HEIGHT-50, X, Y)){
							s_seltower_X=X;
							s_seltower_Y=Y;
							if(checkBuild(getViewX(),getViewY())&&!checkOldBuild()){//进入升级或拆建
								if(s_ingamestate!=6&&s_ingamestate!=4){
									setIngameS(6);
								}
							}
						}
						break;
					case 4:
						// Handles dropping a new tower. On a sold slot it rebuilds there; on a
						// standing tower it cancels; on a MAP_ARRAY cell of 1 it builds a new
						// tower; anywhere else it cancels. The selected type is cleared in every
						// case.
						int xx=getViewX();
						int yy=getViewY();
						if(checkBuild(xx, yy)){
							if(checkOldBuild()){
								s_oneortwo=true;
								buildTower();
							}else{
								backIngameS();
							}
						}else if(MAP_ARRAY[s_lv][yy][xx]==1){
							s_oneortwo=false;
							buildTower();
						}else{
							backIngameS();
						}
						s_tower_select=-1;
						break;
					case 6:
						// Buttons are tested in map coordinates by subtracting the map offset from
						// the tap. The upgrade box lies 8 px right of the tile and the sell box 8
						// px left, matching drawupsail, and any other tap closes the selection.
						if(pointTouch(s_temp.getTowerX()*64+64+8,s_temp.getTowerY()*64, bit_towernow[0].getWidth(), bit_towernow[0].getHeight(),X-s_map.map_offx,Y-s_map.map_offy)){//升级
							if(s_temp.getLevel()<TOWER_MAX_LEVEL[s_temp.getType()]-1){
								boolean canup = false;
								int price=s_temp.getPrice(s_temp.getLevel()+1);
								if(s_money>=price){
									canup = true;
								}
								if(canup){
									GameSound.playSound(MainActivity.micro,GameSound.soundid_uplevel,0);
									s_temp.upLevel();
									Money(-price);
									backIngameS();
								}
							}
						}else if(pointTouch((s_temp.getTowerX()*64-8-bit_towernow[0].getWidth()),s_temp.getTowerY()*64, bit_towernow[0].getWidth(), bit_towernow[0].getHeight(),X-s_map.map_offx,Y-s_map.map_offy)){//拆
							s_temp.destroy();
							delIntTower(s_level_point);
							Money(s_temp.getSell());//计钱
							backIngameS();
						}else{
							backIngameS();
						}
						break;
					case 9:
						// After the win or loss animation, a tap starts the exit animations and
						// stops the music.
						if(isCanTouch){
							sp_win.setAction(1);
							sp_wel0.setAction(1);
							GameSound.stopMedia();
						}
						break;
					case 10:
						if(isCanTouch){
							sp_fail.setAction(1);
							sp_wel1.setAction(1);
							GameSound.stopMedia();
						}	
						break;
					}
				}else{
					// While paused, only the in-game menu reacts. Its rows resume, restart the
					// level (24), toggle sound and resume, return to the menu (20), or quit.
					if(s_ingamestate==11){
						switch(menuSel){
						case 0:
							backIngameS();
							break;
						case 1:
							setGameState(24);
							break;
						case 2:
							GameSound.s_sound = !GameSound.s_sound;
							backIngameS();
							break;
						case 3:
							setGameState(20);
							break;
						case 4:
							backIngameS();
							MainActivity.isPause = true;
							MainActivity.micro.exitGame();
							break;
						}
					}
				}
				break;
			case 7:				
				int ch_w=170;
				int ch_h=170;
				int ch_startX=MainActivity.SCREEN_W_HALF-ch_w-(ch_w>>1);
				int ch_startY=MainActivity.SCREEN_H_HALF-ch_h;
				// The down event has already selected an open cell, so releasing on it starts that
				// level. Releasing on a locked cell does nothing, since s_choice never takes its
				// index.
				if(pointTouch(ch_startX,ch_startY,ch_w,ch_h,X,Y)){
					if(s_choice==0){
						s_lv=s_choice;
						setGameState(21);
					}						
				}else if(pointTouch(ch_startX+ch_w,ch_startY,ch_w,ch_h,X,Y)){
					if(s_choice==1){
						s_lv=s_choice;
						setGameState(21);
					}	
				}else if(pointTouch(ch_startX+ch_w+ch_w,ch_startY,ch_w,ch_h,X,Y)){
					if(s_choice==2){
						s_lv=s_choice;
						setGameState(21);
					}	
				}else if(pointTouch(ch_startX,ch_startY+ch_h,ch_w,ch_h,X,Y)){
					if(s_choice==3){
						s_lv=s_choice;
						setGameState(21);
					}	
				}else if(pointTouch(ch_startX+ch_w,ch_startY+ch_h,ch_w,ch_h,X,Y)){
					if(s_choice==4){
						s_lv=s_choice;
						setGameState(21);
					}	
				}else if(pointTouch(ch_startX+ch_w+ch_w,ch_startY+ch_h,ch_w,ch_h,X,Y)){
					if(s_choice==5){
						s_lv=s_choice;
						setGameState(21);
					}						
				}else if(pointTouch(MainActivity.SCREEN_W_HALF-(bit_choice.getWidth()>>1), (MainActivity.SCREEN_H_HALF+ (bit_choice.getHeight()>>1))-70,152,70, X, Y)){
					s_lv=s_choice;
					setGameState(21);
				}
				if(pointTouch(MainActivity.SCREEN_W_HALF+(bit_choice.getWidth()>>1)-76, (MainActivity.SCREEN_H_HALF- (bit_choice.getHeight()>>1)),76,70, X, Y)){
					setGameState(3);
				}
				break;
			case 8:
				// The settings, help and state-10 screens use the same top-right close box,
				// measured from bit_choice.
				if(pointTouch(MainActivity.SCREEN_W_HALF+(bit_choice.getWidth()>>1)-76, (MainActivity.SCREEN_H_HALF- (bit_choice.getHeight()>>1)),76,70, X, Y)){
					setGameState(3);
				}
				break;
			case 10:
				if(pointTouch(MainActivity.SCREEN_W_HALF+(bit_choice.getWidth()>>1)-76, (MainActivity.SCREEN_H_HALF- (bit_choice.getHeight()>>1)),76,70, X, Y)){
					setGameState(3);
				}
				break;
			case 9:
				if(pointTouch(MainActivity.SCREEN_W_HALF+(bit_choice.getWidth()>>1)-76, (MainActivity.SCREEN_H_HALF- (bit_choice.getHeight()>>1)),76,70, X, Y)){
					setGameState(3);
				}
				int start_x=MainActivity.SCREEN_W_HALF-(bit_menufrm.getWidth()>>1)+76;
				int start_y=MainActivity.SCREEN_H_HALF-(bit_menufrm.getHeight()>>1);
				int one_w=bit_frmsel.getWidth()/4;
				// The two help tabs are each a quarter of bit_frmsel wide, start 76 px inside the
				// frame, and set setSelect to 1 or 2.
				for(int i=0;i<2;i++){
					if(pointTouch(one_w*i+start_x, start_y, one_w, bit_frmsel.getHeight(), X, Y)){
						setSelect=i+1;
					}
				}				
				break;
			}
			break;
		case MotionEvent.ACTION_MOVE://移动
			switch(s_gamestate){
			case 4:
				// The drag moves the tower only while one is being placed and the game is running.
				// The Y offset matches the one used when the drag started.
				if(s_ingamestate==4&&s_ingamestate!=6&&!MainActivity.isPause){
					s_seltower_X=X;
					s_seltower_Y=Y-32;
				}
				break;
			}
			break;
		}
		return true;
	}
	/**
	 * Edges are inclusive, so a point on a border shared by two boxes hits both; in the loops
	 * above, the later box wins.
	 */
	public boolean pointTouch(float x,float y,float w,float h,float px,float py){
		if(px>=x&&px<=x+w){
			if(py>=y&&py<=y+h){
				return true;
			}
		}
		return false;
	}
	//方向键和确认键(19-23)交给nowKeyCode，其它键(返回键)留给MainActivity
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		if(keyCode<KeyEvent.KEYCODE_DPAD_UP||keyCode>KeyEvent.KEYCODE_DPAD_CENTER)return false;
		nowKeyCode=keyCode;
		return true;
	}
	/**
	 * Called once a key has been handled, so the same press is not seen again on the next frame.
	 */
	public static void releaseKey(){
		nowKeyCode=0;
	}
	/**
	 * Values below -1 are ignored. Loading states (20 and up) restart at step 0, and every change
	 * resets the blink counter, help offset, touch lock and in-game menu selection.
	 */
	public static void setGameState(int state){
		if(state>=-1){
			if(state>=20){
				s_loadstep=0;
			}
			s_delay=0;
			ff_y=0;
			isCanTouch=false;
			menuSel=-1;
			s_laststate=s_gamestate;//游戏状态
			s_gamestate=state;	
		}	
	}
	/**
	 * Frame counters used here: 0 for the logo, 1 for the wave start, 2 for the pre-wave wait and
	 * 4 for spawn timing. A value of 0 means stopped, and n >= 1 means the counter has run for n-1
	 * frames.
	 */
	static int s_Alltime[]=new int[5];
	/**
	 * run() calls this once per unpaused frame. A running counter that reaches 1<<30 goes back to
	 * 1, so the int itself never overflows.
	 */
	static void countUp(){
		for(int i=0;i<s_Alltime.length;i++){
			if(s_Alltime[i]>=1){
				s_Alltime[i]++;
				if(s_Alltime[i]>=1<<30){
					s_Alltime[i]=1;
				}
			}
		}
	}
	static boolean checkStart(int countname) {
		return (s_Alltime[countname] > 0) ? true : false;
	}
	/**
	 * Restarts at 1, which means zero elapsed time.
	 */
	static void countStart(int countname) {
		s_Alltime[countname] = 1;
	}
	static void countStop(int countname) {
		s_Alltime[countname] = 0;
	}
	/**
	 * Elapsed milliseconds, assuming 33 ms frames: a counter at 31 gives 990 ms.
	 */
	static int getTime(int countname) {
		int nowtime = (s_Alltime[countname] - 1) * 33;
		return nowtime;
	}
	/**
	 * A stopped counter never reports that the time has passed.
	 */
	static boolean getTime(int countname, int time) {
		return (s_Alltime[countname] == 0) ? false: (getTime(countname) >= time) ? true : false;
	}
	/**
	 * Outlined text: four copies in colorn, each one pixel off diagonally, then colorw on top.
	 * OR-ing with 0xff000000 forces both colors to full opacity.
	 */
	public static void t_DrawFiveStr(Canvas g,int colorw,int colorn,String str,int x,int y){
		s_paint.setColor(0xff000000|colorn);
		g.drawText(str, x-1, y-1, s_paint);
		g.drawText(str, x+1, y-1, s_paint);
		g.drawText(str, x-1, y+1, s_paint);
		g.drawText(str, x+1, y+1, s_paint);
		s_paint.setColor(0xff000000|colorw);
		g.drawText(str, x, y, s_paint);
	}
	/**
	 * Each of these clipped helpers sets the clip to the rectangle, draws through TDUI and
	 * restores the full 896x576 clip.
	 */
	public static void t_DrawRect(Canvas g,int color,int x,int y,int w,int h){
		TDUI.setClip(g, x, y, w, h);
		TDUI.setColor(color);
		TDUI.drawRect(g, x, y, w, h);
		TDUI.setClip(g, 0, 0, 896, 576);
	}
	/**
	 * Passes r<<1, twice the radius, to TDUI.drawArc.
	 */
	public static void t_DrawArc(Canvas g,int color,int x,int y,int r){
		TDUI.setColor(color);
		TDUI.drawArc(g, x, y, r<<1);
	}
	public static void t_FillRect(Canvas g,int color,int x,int y,int w,int h){
		TDUI.setClip(g, x, y, w, h);
		TDUI.setColor(color);
		TDUI.fillRect(g, x, y, w, h);
		TDUI.setClip(g, 0, 0, 896, 576);
	}
	public static void t_FillRdRect(Canvas g,int color,int x,int y,int w,int h){
		TDUI.setColor(color);
		TDUI.fillRoundRect(g, x, y, w, h, 16, 16);
	}
	public static void t_drawLine(Canvas g,int color,int x,int y,int x2,int y2){
		TDUI.setColor(color);
		TDUI.drawLine(g, x, y, x2, y2);
	}
	public static void t_FillArc(Canvas g,int color,int x,int y,int r){
		TDUI.setColor(color);
		TDUI.fillArc(g, x, y, r<<1);
	}
	/**
	 * Allocates one int per screen pixel, all set to the same color, for t_FillAlphaRect.
	 */
	static void initAlpha(){
		s_alpha=new int[MainActivity.SCREEN_WIDTH*MainActivity.SCREEN_HEIGHT];
		for(int i=0;i<s_alpha.length;i++){
			s_alpha[i]=0x80ff0000;
		}
	}
	/**
	 * Needs initAlpha to have run; copies the pixel array into the clipped rectangle.
	 */
	public static void t_FillAlphaRect(Canvas g,int x,int y,int w,int h){
		TDUI.setClip(g, x, y, w, h);
		TDUI.drawRGB(g, s_alpha, 0, 0, x, y, w, h, true);
		TDUI.setClip(g, 0, 0, 896, 576);
	}
	/**
	 * Draws img at (img_x, img_y), but only inside the clip window, so shifting the image shows a
	 * single cell of a sheet; t_drawOneNum relies on this.
	 */
	public static void t_drawImage(Canvas g,Bitmap img,int c_x,int c_y,int c_w,int c_h,int img_x,int img_y){
		TDUI.setClip(g, c_x, c_y, c_w, c_h);
		g.drawBitmap(img, img_x, img_y, s_paint);
		TDUI.setClip(g, 0, 0, 896, 576);
	}
	public static void t_drawImage(Canvas g,Bitmap img,int c_x,int c_y,int img_x,int img_y){
		t_drawImage(g, img, c_x, c_y, img.getWidth(), img.getHeight(), img_x, img_y);
	}
	/**
	 * The clip equals the image bounds, so the whole image is drawn.
	 */
	public static void t_drawImage(Canvas g,Bitmap img,int img_x,int img_y){
		t_drawImage(g, img, img_x, img_y, img.getWidth(), img.getHeight(), img_x, img_y);
	}
	/**
	 * Scales to exactly w by h with filtering and returns a new bitmap. Each scale factor is
	 * target over source, so 100 px to 160 px is 1.6.
	 */
	public static Bitmap zoomBitmap(Bitmap bitmap,double w,double h){
		int width=bitmap.getWidth();
		int height=bitmap.getHeight();
		Matrix matrix=new Matrix();
		float scaleWidht=(float) w/width;
		float scaleHeight =(float) h/height;
		matrix.postScale(scaleWidht, scaleHeight);
		Bitmap newBit=Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
		return newBit;
	}
	/**
	 * The number images hold the glyphs 0 to 9 side by side, each a tenth of the width. transInt
	 * gives four positions, so numbers are right-aligned in a four-digit field.
	 */
	public static void t_drawNum(Canvas g,Bitmap img,int x,int y,int num){
		int nw=img.getWidth()/10,nh=img.getHeight();
		byte[] n=transInt(num);
		for(int i=0;i<n.length;i++){
			t_drawOneNum(g, img, x+nw*i, y, n[i], nw, nh);//+nw*i是下一个数的位置 
		}
	}
	/**
	 * Clips one glyph cell at x and draws the strip shifted left by w*num, so glyph num appears;
	 * blank places (-1) draw nothing.
	 */
	public static void t_drawOneNum(Canvas g,Bitmap img,int x,int y,int num,int w,int h){
		if(num<0||num>9)return;
		int nx=x-w*num;
		t_drawImage(g, img, x, y, w, h, nx, y);
	}
	/**
	 * Fills four digits from the right. Once the remaining value is a single digit, temp becomes
	 * -1, and the leading places hold -1. So 45 gives [-1, -1, 4, 5], and 12345 keeps only its
	 * last four digits, [2, 3, 4, 5]. A negative number gives one negative entry and draws
	 * nothing.
	 */
	static byte[] transInt(int num){
		 byte[] result=new byte[4];
		 int temp=num;
		 for(int d=3;d>-1;d--){
			 result[d]=(byte)(temp%10);
			 temp=(temp>9)?temp/10:-1;
		 }
		 return result;
	}
	/**
	 * Handles a killed monster: frees its slot through delMon and adds value to the money.
	 */
	public  static void checkScore(int value,int index){
		delMon(index);
		Money(value);
	}
	/**
	 * Decodes a drawable through ct, so it needs a constructed view.
	 */
	public static Bitmap createBmp(int id){//取单张图片
		return BitmapFactory.decodeResource(ct.getResources(), id);
	}
	/**
	 * Decodes the first num ids into a new array.
	 */
	public Bitmap[] createBmp(int[] id,int num){//取一组
		Bitmap[] bmp = new Bitmap[num];
		for(int i=0;i<bmp.length;i++){
			Resources res=ct.getResources();
			bmp[i]=BitmapFactory.decodeResource(res, id[i]);
		}
		return bmp;
	}
	/**
	 * Start time of the current frame in milliseconds, used to pace the loop.
	 */
	static long s_frameTimer=0;
	/**
	 * Each pass locks the canvas, draws one frame, advances the message scroll and counters unless
	 * paused, then sleeps for the rest of 33 ms. A slow frame is not made up, and because counters
	 * count frames, game time slows with it. An exception ends only the current frame, and the
	 * canvas is still posted in finally.
	 */
	@Override
	public void run() {
		while(flag){
			Canvas c=null;
			s_frameTimer=System.currentTimeMillis();//本帧开始时间
			try{
				c=sh.lockCanvas();//锁定屏幕
				onDraw(c);
				if(s_gamestate==4&&!MainActivity.isPause&&tishi_x>-(MainActivity.SCREEN_WIDTH<<1)){
					tishi_x-=5;
				}
				if(!MainActivity.isPause){
					countUp();
				}
				long temp = System.currentTimeMillis()-s_frameTimer; 
				temp = 33L-temp < 0 ? 0 : 33L-temp; //每帧33毫秒
				Thread.sleep(temp);
			}catch(Exception e){
				e.printStackTrace();
			}finally{
				if(c!=null){
					sh.unlockCanvasAndPost(c);
				}
			}
		}
	}
	/**
	 * Nothing happens on a size or format change; layout uses MainActivity's screen size.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,int height) {
	}
	/**
	 * Starts a new draw thread each time the surface appears; surfaceDestroyed ends its loop by
	 * clearing flag and waits for it. The interrupt wakes it from LoadSound.load(), which would
	 * otherwise set flag again.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		t1=new Thread(this);
		flag=true;
		t1.start();//启用run线程
	}
	/**
	 * Returns only after the draw thread has ended, so no frame draws on a destroyed surface. An
	 * interrupt during the wait is ignored.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		flag=false;
		t1.interrupt();
		try{
			t1.join();
		}catch(InterruptedException e){
		}
	}
}
