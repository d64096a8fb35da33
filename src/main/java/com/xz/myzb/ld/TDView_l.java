/*
 * Runs a tower-defense game on a 320×240 logical screen inside a SurfaceView. A worker thread
 * started in surfaceCreated locks the canvas about every 33 ms and calls onDraw, which switches on
 * s_gamestate to draw one screen; the loading states also advance s_loadstep so that resources
 * load a few per frame behind a progress bar. Touch and D-pad handlers only change static fields
 * such as s_gamestate, s_ingamestate, the selection fields and the pending key, and the next frame
 * acts on them. During play, s_ingamestate steps each wave through a start delay or countdown,
 * timed spawning from a pool of 20 monsters, row-ordered drawing of monsters, towers and bullets
 * into a 576×640 off-screen bitmap, and a win/loss check. Timers count frames in s_Alltime and
 * advance only while unpaused, and the highest unlocked level is kept in SharedPreferences.
 */
package com.xz.myzb.ld;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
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
 * Implementing TDCONST puts its constant tables (prices, map arrays, wave lists, help text) in
 * scope without qualification.
 */
public class TDView_l extends SurfaceView implements Runnable, SurfaceHolder.Callback, TDCONST{

	/**
	 * Static so that the static createBmp can reach resources; it is assigned only in the
	 * constructor, so createBmp needs a constructed view.
	 */
	public static Context ct;			//上下文UI

	public SurfaceHolder sh;			//SurfaceHolder画板
	/**
	 * Volatile because surfaceCreated and surfaceDestroyed write it on the UI thread while run
	 * reads it on the loop thread.
	 */
	public volatile boolean flag = false;		//线程停止标记
	public Thread t1;					//定义线程
	/**
	 * One Paint shared by every drawing helper; helpers that draw text set its color themselves,
	 * because earlier calls leave it changed.
	 */
	public static Paint s_paint = new Paint();		//画笔

	/**
	 * Level index 0..5 that selects a row in every per-level table; set from s_choice on level
	 * select and incremented after a win.
	 */
	static int s_lv;					//当前关卡

	//游戏中的一些必要数据
	static int s_delay = 0;				//游戏中的延时
	/**
	 * Set by onKeyDown and cleared by releaseKey after the frame handler acts on it, so each press
	 * takes effect once.
	 */
	static int nowKeyCode = 0;			//获得目前的键位
	/**
	 * Values handled in onDraw: -1 exit, 0 logo, 1 sound prompt, 2 welcome, 3 main menu, 4
	 * playing, 7 level select, 8 settings, 9 help, 10 about, 20/21/22/24 loading or restarting.
	 */
	public static int s_gamestate = 0;		//游戏大状态
	static int s_laststate = 0;			//上一次的大状态
	/**
	 * Stays -1 while the menu sprite plays its opening; paintMenu then sets it to 1, and
	 * afterwards it holds the highlighted row 1..5.
	 */
	static int s_menustate = -1;		//菜单选择状态
	/**
	 * Frame counter for the loading states: setGameState zeroes it for states 20 and above, each
	 * loader adds one per frame, and only the frames whose number matches a case do work.
	 */
	static int s_loadstep = 0;			//加载的状态

	/**
	 * Start of the current frame in milliseconds; run subtracts it to decide how long to sleep.
	 */
	static long s_frameTimer = 0;		//游戏的帧数时间控制(取ms时间)
	/**
	 * Frame counters: 0 means stopped and 1 means just started. This class uses index 0 for the
	 * logo, 1 for the wave start delay, 2 for the first-wave countdown and 4 for spawning.
	 */
	static int[] s_Alltime = new int[5];//游戏的计时时间组

	/**
	 * Cleared by every setGameState and set once an intro animation finishes; the welcome, menu
	 * and end-screen taps are ignored until then.
	 */
	static boolean isCanTouch = false;	//是否可以点击

	// 加载使用的图片资源
	static Bitmap bit_logo;
	static Bitmap bit_jixu;
	static Bitmap bit_load0;
	static Bitmap bit_load1;
	static Bitmap bit_loadbg;
	static Bitmap bit_welbg;				//欢乐世界背景图片

	public SpriteX sp_wel0;					//故事背景图片
	public SpriteX sp_wel1;					//故事背景图片

	public SpriteX sp_title;				//标题精灵
	public SpriteX sp_menu;					//游戏主菜单选项精灵

	static Bitmap bit_menufrm;				//菜单框
	static Bitmap bit_frmsel;				//菜单框的选项
	static Bitmap bit_choice;				//选择关的框
	static Bitmap bit_choicesel;			//选择关的选项
	static Bitmap bit_soundsel;				//声音选择精灵
	static Bitmap bit_duigou;				//对勾图片
	static Bitmap bit_guansou;				//关锁图片

	public SpriteX sp_win;					//凯旋而归精灵
	public SpriteX sp_fail;				//游戏输了精灵

	public Map s_map;						//游戏地图

	static Bitmap bit_gameScreen;
	public static Bitmap bit_mapScreen;  //游戏地图图片
	static Bitmap[] bit_map;				//游戏地图
	static Bitmap bit_towericon;
	static Bitmap[] bit_towernow;			//塔的icon可用
	static Bitmap[] bit_towernot;			//塔的icon不可用
	static Bitmap bit_bgred;				//红色背景
	static Bitmap bit_bgblue;				//蓝色背景
	static Bitmap bit_bggray;				//灰色背景

	static Bitmap bit_pause;				//暂停图片
	static Bitmap bit_start;				//开始图片
	static Bitmap bit_set;					//设置图片

	static Bitmap bit_money;				//金币icon
	static Bitmap bit_hpicon;				//生命值icon
	static Bitmap bit_num0;					//数字icon数据	
	static Bitmap bit_num1;					//数字icon数据
	static Bitmap bit_num2;					//数字icon数据

	static Bitmap bit_sou;					//技能锁


	static Bitmap bit_clock;				//计时icon
	static Bitmap bit_hprect;				//血量条

	//升级与出售icon
	static Bitmap bit_moneybg;				//选中塔的价钱显示框背景
	static Bitmap bit_moneyicon;	        //钱icon
	public static SpriteX sp_hurt;					//加在画板上的精灵

	//绿色圆图片
	static Bitmap bit_greenround;			//绿色半透明圆
	static Bitmap bit_redround;				//红色半透明圆

	static Bitmap bit_shengji;				//升级icon
	static Bitmap bit_shengjinot;			//升级不可用icon

	static Bitmap bit_sail;					//出售icon

	//菜单内的
	static Bitmap bit_menuin;				//菜单
	static Bitmap bit_menusel;				//选择icon	
	static Bitmap bit_closesound;			//关闭音效背景
	static Bitmap bit_opensound;			//开启音效背景


	public static Canvas screen_canvas; 	//游戏中显示地图的
	static Canvas game_canvas;				//游戏的画图

	//游戏中的精灵
	static SpriteX sp_bullet0;
	static SpriteX[] sp_bullet1;
	static SpriteX sp_bullet2;
	static SpriteX sp_bullet3;
	static SpriteX[] sp_bullet5;
	static SpriteX[] sp_bullet6;
	static SpriteX[] sp_bullet8;
	static SpriteX sp_die;
	static SpriteX sp_effect;
	static SpriteX sp_ice;
	/**
	 * Allocated as [6][3][4] in load_ingame; only the three directions U, L and D (indices 0..2)
	 * are filled.
	 */
	static SpriteX[][][] sp_monster;		//怪物精灵[类型][等级][方向]
	static SpriteX[][] sp_tower;			//塔精灵[类型][等级]
	static SpriteX sp_tower8effect;
	static SpriteX sp_xue;

	//游戏中的怪物与塔
	static Monster[] s_monster;
	static Tower s_temp;					//当前选中的塔
	/**
	 * Index i here matches slot i of s_tower_x, s_tower_y and s_tower_be; a sold tower stays in
	 * the Vector with its state set to 2.
	 */
	static Vector s_tower;					//塔集

	//商店塔icon的起始坐标
	static int towericon_X = 0;
	static int towericon_Y = 0;

	//怪物精灵的图片资源
	static int[][][] sprite_mon_id = {
		{{R.drawable.sprite_00u, R.drawable.sprite_00l, R.drawable.sprite_00d},
		 {R.drawable.sprite_01u, R.drawable.sprite_01l, R.drawable.sprite_01d},
		 {R.drawable.sprite_02u, R.drawable.sprite_02l, R.drawable.sprite_02d}},
		{{R.drawable.sprite_10u, R.drawable.sprite_10l, R.drawable.sprite_10d},
		 {R.drawable.sprite_11u, R.drawable.sprite_11l, R.drawable.sprite_11d},
		 {R.drawable.sprite_12u, R.drawable.sprite_12l, R.drawable.sprite_12d}},
		{{R.drawable.sprite_20u, R.drawable.sprite_20l, R.drawable.sprite_20d},
		 {R.drawable.sprite_21u, R.drawable.sprite_21l, R.drawable.sprite_21d},
		 {R.drawable.sprite_22u, R.drawable.sprite_22l, R.drawable.sprite_22d}},
		{{R.drawable.sprite_30u, R.drawable.sprite_30l, R.drawable.sprite_30d},
		 {R.drawable.sprite_31u, R.drawable.sprite_31l, R.drawable.sprite_31d},
		 {R.drawable.sprite_32u, R.drawable.sprite_32l, R.drawable.sprite_32d}},
		{{R.drawable.sprite_40u, R.drawable.sprite_40l, R.drawable.sprite_40d},
		 {R.drawable.sprite_41u, R.drawable.sprite_41l, R.drawable.sprite_41d},
		 {R.drawable.sprite_42u, R.drawable.sprite_42l, R.drawable.sprite_42d}},
		{{R.drawable.sprite_50u, R.drawable.sprite_50l, R.drawable.sprite_50d},
		 {R.drawable.sprite_51u, R.drawable.sprite_51l, R.drawable.sprite_51d},
		 {R.drawable.sprite_52u, R.drawable.sprite_52l, R.drawable.sprite_52d}}};

	//塔精灵的图片资源
	static int[][] tower_id = {
		{R.drawable.tower0_0, R.drawable.tower0_1, R.drawable.tower0_2, R.drawable.tower0_3, R.drawable.tower0_4},
		{R.drawable.tower1_0, R.drawable.tower1_1, R.drawable.tower1_2, R.drawable.tower1_3, R.drawable.tower1_4},
		{R.drawable.tower2_0, R.drawable.tower2_1, R.drawable.tower2_2},
		{R.drawable.tower3_0, R.drawable.tower3_1, R.drawable.tower3_2},
		{R.drawable.tower4_0, R.drawable.tower4_1},
		{R.drawable.tower5_0, R.drawable.tower5_1, R.drawable.tower5_2, R.drawable.tower5_3},
		{R.drawable.tower6_0, R.drawable.tower6_1, R.drawable.tower6_2},
		{R.drawable.tower7_0, R.drawable.tower7_1, R.drawable.tower7_2, R.drawable.tower7_3, R.drawable.tower7_4},
		{R.drawable.tower8_0}};

	static int nowId = 0;
	/**
	 * -1 when no shop icon is being dragged; otherwise the tower type taken from TOWER_LV for the
	 * dragged slot.
	 */
	static int s_tower_select = -1;			//选中的塔类型
	/**
	 * Screen coordinates of the last touch; during a drag Y is stored 32 px above the finger.
	 * getViewX and getViewY turn them into map cells.
	 */
	static int s_seltower_X = 0;			//点击的x坐标
	static int s_seltower_Y = 0;			//点击的y坐标
	/**
	 * Tab index shared by the settings (0), help (1, 2) and about (3) screens.
	 */
	public static int setSelect = 0;		//设置/帮助界面的选项

	//帮助文字的纵向偏移
	public static int ff_y = 0;

	//关卡选择
	static int s_choice = 0;				//选择的关
	/**
	 * Number of unlocked levels, 1..6; levels from this index to 5 show a lock in paintChoice.
	 */
	static int s_lockchoice = 1;				//可以解锁的关

	/**
	 * Pause-menu row 0..4 picked on ACTION_DOWN and acted on at ACTION_UP; -1 means no row.
	 */
	static int menuSel = -1;				//菜单选择

	//降低内存使用率的一些中转暂存变量
	static int s_translate = 0;				//暂存用的


	//闪屏
	static boolean s_istrans = false;		//是否闪屏			


	/**
	 * Tells buyOK whether to rebuild a sold tower's slot (true) or append a new tower (false).
	 */
	static boolean s_oneortwo = false;		//首次建造与二次建造，首次为false



	/**
	 * These four arrays are indexed by a tower's position in s_tower. s_tower_be holds 1 for a
	 * standing tower and 2 for a sold one.
	 */
	static int[] s_tower_draw = new int[100];	//塔的绘制层记录 默认同一坐标只有一座塔				
	static int[] s_tower_x = new int[100];		//塔要绘制的层的x坐标
	static int[] s_tower_y = new int[100];		//塔要绘制的层的y坐标（塔的重复绘制）
	static byte[] s_tower_be = new byte[100];//塔的状态

	/**
	 * Index of the tower found by the last successful checkBuild; upgrade, sell and rebuild all
	 * act on this slot.
	 */
	static int s_level_point = 0 ;				//塔的升级缓存	
	/**
	 * Pixel radius of the range circle, range cells × 64 + 32; a range of 2 gives 160 px and a 320
	 * px circle bitmap.
	 */
	static int m_round_r = 0;					//建造的时候的范围圈半径值(包括格子单位)
	
	

	//游戏内的数据变量，在战斗中提供运算
	public static int s_ingamestate = 1; //游戏内状态
	static int s_old_ingame = 0; //上一个游戏内状态
	/**
	 * Read from the table for level 0 when the class loads; initGame sets it again for the chosen
	 * level.
	 */
	static int s_money = LEVEL_START_MONEY[s_lv];						//金钱
	static int s_round = 0;								//波
	static int s_hp = 10;								//生命
	/**
	 * Packed counter: the hundreds count monsters spawned this wave and the units count those
	 * still alive. Example: three spawns (303) and one death (302) give 3 spawned and 2 alive.
	 */
	static int s_allmon = 0;	//高两位记录已经站队的怪物数量，低两位记录还存活的怪物
	/**
	 * Elapsed countdown in 1024 ms units, compared with LEVEL_TIME; paintUI shows LEVEL_TIME minus
	 * this value.
	 */
	static int s_freshtime = 0;				//当前波数计时
	
	/**
	 * X of the scrolling wave hint; run moves it 5 px left per unpaused play frame, down to -1000,
	 * and it is reset to 320 for each new wave and game.
	 */
	static int tishi_x = 320;				//暂时屏幕提示变量

	/**
	 * Monster indexes reset to 0..19 when a wave starts spawning; delMon removes an index by
	 * shifting the later entries left.
	 */
	static int[] s_aimmon = new int[20];	//怪物置换数组


	/**
	 * Registering the callback makes surfaceCreated start the loop, focus lets onKeyDown receive
	 * D-pad keys, and timer 0 starts counting for the logo shown while s_gamestate is 0.
	 */
	public TDView_l(Context context){
		super(context);
		ct = context;

		sh = this.getHolder();

		sh.addCallback(this);

		this.setFocusable(true);

		this.setFocusableInTouchMode(true);

		init();

		countStart(0);

		
		s_lv = 0;		//默认状态

	}

	/**
	 * One slot per level for the map bitmap; initGame and load_ingame call this again, which drops
	 * any map loaded earlier.
	 */
	public static void init(){

			bit_map = new Bitmap[6];
	}

	/**
	 * Called directly by run with the locked canvas, not by the view system, so it runs once per
	 * loop frame on the worker thread.
	 */
	@Override
	protected void onDraw(Canvas g)
	{
		s_paint.setTextSize(15);

		switch( s_gamestate )
		{
		case -1:	//退出
				// Moving to state 3 first means the exit request is posted only once; exitGame is
				// posted to the UI thread because this code runs on the loop thread.
				setGameState(3);
				MainActivity.isPause = true;
				MainActivity.micro.runOnUiThread(new Runnable(){public void run(){MainActivity.micro.exitGame();}});
			break;

		case 0:		//logo
			updateLogo(g);
			break;

		case 1:		//音乐选择
			paintPlay(g);
			break;

		case 2:		//欢迎界面
			paintWel(g);
			break;

		case 3:		//主菜单
			paintMenu(g);
			menukey();
			break;

		case 4:		//游戏中
			updateIngame(g);
			break;
		case 7:		//选关
			paintChoice(g);
			break;

		case 8:		//设置
			paintSet(g);
			break;

		case 9:		//帮助
		case 10:	//关于
			paintHelp(g);
			break;

		case 20:	//返回菜单的加载
			// PaintLoading draws the bar for the current step before the loader advances it; each
			// maxstep equals that loader's last case (20, 35 and 30), so the bar is full when the
			// state changes.
			PaintLoading(20,g);
			load_menuBack();
			break;
		case 21:	//进入游戏的加载
			PaintLoading(35,g);
			load_ingame();
			break;
		case 22:	//启动时的加载
			PaintLoading(30,g);
			load_Wel();
			break;

		case 24:	//重新开始的加载
			// restartGame runs before the bar is drawn, so the bar shows the step after the
			// increment.
			restartGame();
			PaintLoading(20,g);
			break;


		}
		super.onDraw(g);
	}






	public void paintSet(Canvas g){

		// The frame is centered on (160, 120). bit_frmsel holds four tab titles side by side, with
		// the selected look in its top half and the unselected look in its bottom half.
		int f_x = 160 - (bit_menufrm.getWidth()>>1);
		int f_y = 120 - (bit_menufrm.getHeight()>>1);
		int f_w = (bit_frmsel.getWidth()/4);
		int f_h = (bit_frmsel.getHeight()>>1);
		int f_jl = 2;

		g.drawBitmap(bit_welbg, 0, 0, s_paint);
		g.drawBitmap(bit_menufrm, f_x, f_y, s_paint);


		//绘制标题
		for(int i = 0 ; i < 1 ; i++){
			// The clip exposes one tab-wide window; drawing the strip f_h higher shows its bottom
			// (unselected) half in that window.
			TDUI.setClip(g, (f_x + 40 + (i -0)*(f_w + f_jl)), f_y, f_w, f_h);
			if(i == setSelect){
				g.drawBitmap(bit_frmsel, f_x + 40 - f_w * 0 + (i -1)*f_jl, f_y, s_paint);
			}else{
				g.drawBitmap(bit_frmsel, f_x + 40 - f_w * 0 + (i - 1)*f_jl, f_y - f_h, s_paint);
			}
		}

		//绘制声音背景

		//开启音效

		TDUI.setClip(g, 160 - (bit_soundsel.getWidth()>>1), 113 - bit_soundsel.getHeight(), bit_soundsel.getWidth()>>1, bit_soundsel.getHeight());

		// The left half of bit_soundsel is clipped in just above y 113 for the sound-on row.
		g.drawBitmap(bit_soundsel, 160 - (bit_soundsel.getWidth()>>1), 113 - bit_soundsel.getHeight(), s_paint);


		//关闭音效

		TDUI.setClip(g, 160 - (bit_soundsel.getWidth()>>1), 127, bit_soundsel.getWidth()>>1, bit_soundsel.getHeight());

		// The strip is drawn one full width to the left so that its right half falls inside the
		// clip below y 127 for the sound-off row.
		g.drawBitmap(bit_soundsel, 160 - bit_soundsel.getWidth(), 127, s_paint);	

		//先取一个正常裁剪的范围开始算
		TDUI.setClip(g, 0, 0, 576, 640);

		//绘制打钩
		g.drawBitmap(bit_duigou, 167, GameSound.s_sound?(113 - bit_soundsel.getHeight() ):127, s_paint);
	}

	/**
	 * Number of lines the last drawStaticStr call used; paintHelp multiplies by it to space
	 * paragraphs.
	 */
	static int strHang = 0;


	/**
	 * State 9 shows tabs 1 and 2 and state 10 shows tab 3. The body is clipped to the frame less a
	 * 40 px margin on each side.
	 */
	public void paintHelp(Canvas g){
		g.drawBitmap(bit_welbg, 0, 0, s_paint);
		s_paint.setTextSize(15);

		int f_x = 160 - (bit_menufrm.getWidth()>>1);
		int f_y = 120 - (bit_menufrm.getHeight()>>1);
		int f_w = (bit_frmsel.getWidth()/4);
		int f_h = (bit_frmsel.getHeight()>>1);
		int f_jl = 2;
		g.drawBitmap(bit_menufrm, f_x, f_y, s_paint);


		int i;

		//绘制标题
		if(s_gamestate == 9){
			for(i = 1 ; i < 3 ; i++){
				TDUI.setClip(g, (f_x + 40 + (i -1)*(f_w + f_jl)), f_y, f_w, f_h);
				if(i == setSelect){
					g.drawBitmap(bit_frmsel, f_x + 40 - f_w*1 + (i -1)*f_jl, f_y, s_paint);
				}else{
					g.drawBitmap(bit_frmsel, f_x + 40 - f_w*1 + (i - 1)*f_jl, f_y - f_h, s_paint);
				}
			}
		}else{
			for(i = 3 ; i < 4 ; i++){
				TDUI.setClip(g, (f_x + 40 + (i -1)*(f_w + f_jl)), f_y, f_w, f_h);
				if(i == setSelect){
					g.drawBitmap(bit_frmsel, f_x + 40 - f_w*1 + (i -1)*f_jl, f_y, s_paint);
				}else{
					g.drawBitmap(bit_frmsel, f_x + 40 - f_w*1 + (i - 1)*f_jl, f_y - f_h, s_paint);
				}
			}
		}


		TDUI.setClip(g, f_x + 40, f_y + 40, bit_menufrm.getWidth() - 80, bit_menufrm.getHeight() - 80);

		if(setSelect == 1){
			for(i = 0 ; i < STR_HELP[setSelect].length ; i++){
				// Each paragraph starts strHang*i*16 px below the first, using the line count of
				// the previous drawStaticStr call (from the previous frame when i is 0).
				drawStaticStr(g , STR_HELP[setSelect][i] , Color.WHITE , strHang*i*16 + (f_y + 60) ,  (f_x+ 40) , 160 + (bit_menufrm.getWidth() >> 1) - 50 );
			}

		}else if(setSelect == 2 || setSelect == 3){

			for(i = 0 ; i < STR_HELP[setSelect].length ; i++){
				s_paint.setColor(Color.WHITE);
				// Pages 2 and 3 draw one string per line, 16 px apart, shifted by ff_y.
				g.drawText(STR_HELP[setSelect][i], f_x +40, ff_y + f_y + 60 + i*16, s_paint);
			}

		}
	}




	// 画一段文本的方法
	public static void drawStaticStr(Canvas g, String s, int color,
			int starty, int startx, int endx) {
		// Assumes about 15 px per character, so a 150 px wide area holds 10 characters per line. A
		// 23-character string then gives 2 full lines and a third of 3 characters, and strHang
		// becomes 3.
		short w = 15;
		short f_num = (short) ((endx - startx) / w);
		
		int len = s.length();

		short hang = (short) (len / f_num);
		
		s_paint.setColor( color );

		for (int i = 0; i< hang; i++) {
			// Uses drawText with start and end character indices, so each line is a slice of the
			// same string.
			g.drawText(s, i*f_num, i*f_num+f_num, startx, (16 * i + starty), s_paint);
		}

		if (len % f_num != 0) {
			g.drawText(s, hang *f_num, len, startx,(16 * hang + starty), s_paint);
			strHang = hang + 1;
		} else {
			strHang = hang;
		}
	}


	public void paintChoice(Canvas g){

		int x = 160 - (bit_choice.getWidth()>>1);

		int y = 120 - (bit_choice.getHeight()>>1);
		g.drawBitmap(bit_welbg, 0, 0, s_paint);
		g.drawBitmap(bit_choice, x,  y, s_paint);

		//画锁
		for( int i = s_lockchoice ; i < 6 ; i++ ){
			// Cells sit 81 px apart in a 3-column grid: level 4 gives column 1, row 1, so the lock
			// is drawn at offset (140, 146).
			int xx = (i%3)*81+59;
			int yy = (i/3)*81+65;

			t_drawImage(g, bit_guansou,x + xx,y + yy);
		}


		if( nowKeyCode == KeyEvent.KEYCODE_DPAD_CENTER )		//确认键
		{
			s_lv = s_choice;
			setGameState( 21 );
			releaseKey();
		}

		else if( nowKeyCode == KeyEvent.KEYCODE_DPAD_LEFT )	//左键
		{
			// Left from column 0 wraps to the last unlocked level; with 4 unlocked, 0 goes to 3.
			s_choice = s_choice < 1 ? s_lockchoice-1 : s_choice-1;
			releaseKey();
		}else if( nowKeyCode == KeyEvent.KEYCODE_DPAD_RIGHT )	//右键
		{

			// Right past the last unlocked level wraps to 0; with 3 unlocked, 2 goes to 0.
			s_choice = s_choice > s_lockchoice-2 ? 0 : s_choice+1;
			releaseKey();
		}else if( nowKeyCode == KeyEvent.KEYCODE_DPAD_UP )	//上键
		{

			// Up moves only from the bottom row (3..5) to the cell above it.
			s_choice = s_choice < 3 ? s_choice : s_choice-3;
			releaseKey();
		}else if( nowKeyCode == KeyEvent.KEYCODE_DPAD_DOWN )	//下键
		{

			// Down moves only when the cell below is unlocked: with 5 unlocked, 1 goes to 4 but 2
			// stays.
			s_choice = s_choice > s_lockchoice-4 ? s_choice : s_choice+3;
			releaseKey();
		}

		// The highlight box follows s_choice on an 80 px grid.
		g.drawBitmap(bit_choicesel, x + 25 +  (s_choice%3)*80, y + 28 +  (s_choice/3)*80, s_paint);
	}

	/**
	 * D-pad control of the main menu: the row wraps between 1 and 5, and sp_menu's action number
	 * is kept equal to the row.
	 */
	public void menukey(){

		if( nowKeyCode == KeyEvent.KEYCODE_DPAD_UP )
		{
			s_menustate = s_menustate == 1 ? 5 : s_menustate-1;
			sp_menu.setAction(s_menustate);
			releaseKey();

		}else if( nowKeyCode == KeyEvent.KEYCODE_DPAD_DOWN )
		{
			s_menustate = s_menustate == 5 ? 1 : s_menustate+1;
			sp_menu.setAction(s_menustate);
			releaseKey();

		}else if( nowKeyCode == KeyEvent.KEYCODE_DPAD_CENTER )
		{
			switch(s_menustate){
			case 1:		//开始游戏
				setGameState(7);
				break;
			case 2:		//设置
				setGameState(8);
				break;
			case 3:		//帮助
				setSelect = 1;
				setGameState(9);
				break;

			case 5:		//退出
				setGameState(-1);
				break;
			}
			releaseKey();
		}
	}




	/**
	 * World content (map, monsters, towers, bullets) is drawn into game_canvas, a map-sized
	 * bitmap, and then copied to the screen at the map offset; the HUD is then drawn on the screen
	 * canvas so it does not scroll.
	 */
	public void updateIngame(Canvas g)
	{

		game_canvas.save();

		game_canvas.drawColor(Color.BLACK);
		s_map.drawMap(game_canvas);
		Log.i("test", "s_ingamestate==" + s_ingamestate);

	
		
		//主线逻辑
		switch( s_ingamestate )
		{
		// States 0 and 1 draw the scene and run the timers, but do not move monsters.
		case 0:
			//更新逻辑
			updateLogic(game_canvas);
			updateStart();
			break;

		case 1:
			//更新逻辑
			updateLogic(game_canvas);
			updateWait();
			break;

		case 2:
			addMon();
			updateWar(game_canvas);
			checkWin(); //这个放下面,是因为考虑到出怪,所以会发生时间停顿
			break;

		case 3:
			
			// States 3, 4 and 6 keep the underlying wave running: they spawn if the earlier state
			// was fighting, otherwise they keep the start or countdown timer going.
			if( !(s_old_ingame == 0 || s_old_ingame == 1))
			{
				addMon();
			}else if( s_old_ingame == 0)//是这个开始游戏的状态
			{
				updateStart();
			}else if( s_old_ingame == 1)
			{
				updateWait();
			}
			
			updateWar(game_canvas);
			checkWin(); //这个放下面,是因为考虑到出怪,所以会发生时间停顿
			break;

		case 4:
			if( !(s_old_ingame == 0 || s_old_ingame == 1))
			{
				addMon();
			}else if( s_old_ingame == 0)//是这个开始游戏的状态
			{
				updateStart();
			}else if( s_old_ingame == 1)
			{
				updateWait();
			}

			updateWar(game_canvas);
			// The drag preview is drawn after the scene so that it stays on top.
			towerMove(game_canvas);
			checkWin(); //这个放下面,是因为考虑到出怪,所以会发生时间停顿
			break;

		case 6:
			if( !(s_old_ingame == 0 || s_old_ingame == 1))
			{
				addMon();
			}else if( s_old_ingame == 0)//是这个开始游戏的状态
			{
				updateStart();
			}else if( s_old_ingame == 1)
			{
				updateWait();
			}
			updateWar(game_canvas);
			// The range circle and buttons are drawn after the scene so that they cover it.
			drawLevelRound(game_canvas);
			checkWin(); //这个放下面,是因为考虑到出怪,所以会发生时间停顿
			break;

		// States 9 to 11 only redraw the scene, which leaves monsters frozen behind the end
		// screens and the pause menu.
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



		// The bitmap is placed using the map's position plus its scroll offset.
		g.drawBitmap(bit_gameScreen, s_map.bit_x + s_map.map_offx, s_map.bit_y + s_map.map_offy, s_paint);

		game_canvas.restore();

		//paint UI
		paintUI(g);

		//魔法变身效果
		getHurt(g);
	}


	/**
	 * The pause-menu panel is centered on the screen, and the highlight moves 40 px per row,
	 * starting 14 px above the panel top.
	 */
	void paintInMenu(Canvas g){
		int m_x = 160 - (bit_menuin.getWidth()>>1);
		int m_y = 120 - (bit_menuin.getHeight()>>1);
		g.drawBitmap(bit_menuin, m_x, m_y, s_paint);//菜单背景

		if( menuSel >= 0 ){
			g.drawBitmap(bit_menusel, m_x - 17, m_y -14 +(40*menuSel), s_paint);//菜单选项
		}
		g.drawBitmap(GameSound.s_sound?bit_opensound:bit_closesound, (bit_closesound.getWidth()+160), 120 - (bit_closesound.getHeight()>>1), s_paint);//音效开关

	}

	/**
	 * Called after the HUD each play frame, so the damage flash covers everything.
	 */
	void getHurt(Canvas g){
		if(s_istrans)
		{
			sp_hurt.paint(g, 160, 120);
			if(sp_hurt.nextFrame2()){
				s_istrans = false;
			}
		}
	}



	//地图屏幕受攻击时，变身
	static void setTrans(){
		// Restarting action 0 replays the flash from its first frame on every hit.
		s_istrans = true;
		sp_hurt.setAction(0);
	}

	//画半透明遮罩
	void paintAlphaBG(Canvas g){

		// Draws s_alpha, which initAlpha must fill first.
		t_FillAlphaRect(g, 0, 0, 320, 240);	
	}


	//按行绘制怪物、塔和子弹
	void updateLogic(Canvas g){


		// Ten 64 px map rows cover the 640 px world. Within each row monsters, then towers, then
		// bullets are drawn, so items lower on the map overlap those above them.
		for(int i = 0 ; i < 10 ; i++ ){

			//画怪
			updateAll(g , 1 , i);	//r = 1

			//画塔
			updateAll(g , 0 , i);	//r = 0

			//画塔的子弹
			updateAll(g , 2 , i);	//r = 2
		}


	}


	/**
	 * who 1 draws monsters, who 0 draws towers and who 2 draws bullets, each only for the items
	 * whose cell row equals roady.
	 */
	void updateAll(Canvas g , int who , int roady){

		if( who == 1 ){

			//画怪
			for(int i = getMonNum() - 1 ; i >= 0 ; i--)
			{
				if( s_monster[i].getAlive() )
				{
					//如果y轴坐标,对应的可行走的物品的种类
					if(s_monster[i].getY() / 64 == roady)
					{
						// A monster's row is its pixel Y divided by 64; y 150 is row 2.
						s_monster[i].drawMonster(g, sp_xue , s_map.getOffX() , s_map.getOffY() , sp_monster );
					}

					Log.i("log2", "x========" + s_monster[0].getX());
				}
			}
		}else{

			for(int i = 0 ; i < s_tower.size() ; i++){

				switch(who){
				case 0: //塔
					Tower temp = (Tower)s_tower.elementAt(i);

					if(temp.getTowerY() == roady)
					{
						temp.drawAllTower(g, s_map.getOffX(), s_map.getOffY());

						if( !(s_ingamestate == 9 || s_ingamestate == 10 || MainActivity.isPause) )
						{
							// Tower targeting runs from the draw pass, so towers stop aiming while
							// the game has ended or is paused.
							temp.attackAim();
						}
					}
					break;
				case 2:	//子弹                    
					Tower temp1 = (Tower)s_tower.elementAt(i);
					// Bullets are placed by their own current row, not by their tower's row.
					if(temp1.m_bullet.getBullet_y() == roady)//子弹的画图数据是一帧
					{
						temp1.drawAllBullet(g,  s_map.getOffX(), s_map.getOffY());
					}
					break;
				}
			}

		}

	}


	/*判断逻辑 */

	//移动到
	void towerMove(Canvas g){
		// The preview snaps to the cell under the finger, and the sprite is anchored at the cell's
		// horizontal center and bottom edge.
		drawMoveRound(g, getViewX()*64, getViewY()*64);

		sp_tower[s_tower_select][0].paint(g, (getViewX()<<6) + 32 , (getViewY()<<6) + 64);
	}

	int getViewX(){
		// Screen X minus the scroll offset, divided by 64: with map_offx -50 and a touch at x 100,
		// (50+100)/64 gives cell 2.
		return (-s_map.map_offx + s_seltower_X) / 64;
	}

	int getViewY(){
		return (-s_map.map_offy + s_seltower_Y) / 64;
	}

	/**
	 * The new tower's id is its index in s_tower, and addIntTower then records its cell at that
	 * same index.
	 */
	void addTower(int type){

		Tower temp = new Tower(type , s_tower.size());

		int x = getViewX();
		int y = getViewY();

		temp.buildTower( x , y);

		s_tower.addElement(temp);

		addIntTower(x , y);

	}


	/**
	 * Reuses the sold tower found by checkBuild at s_level_point; the cell is unchanged, so
	 * s_tower_x and s_tower_y stay valid.
	 */
	void addTower2(int type){

		//在塔集中寻找老塔实例 ， 更新老塔类型， 
		Tower temp = (Tower)s_tower.elementAt(s_level_point);

		temp.rebuild(type);

		//原来的导致需要复原
		s_tower_be[s_level_point] = 1 ;
	}

	/**
	 * -1 marks draw slots that hold no tower.
	 */
	static void initTower(){

		for(int i  = 0 ; i < s_tower_draw.length ; i++ ){
			s_tower_draw[i] = -1;
		}

	}

	/**
	 * Must run after the tower is appended, because the slot index is size() - 1.
	 */
	void addIntTower(int x , int y){
		int id = s_tower.size() - 1;

		s_tower_draw[id] = id;

		s_tower_x[id] = x;

		s_tower_y[id] = y;

		//塔的状态
		s_tower_be[id] = 1 ;
	}


	/**
	 * The tower stays in s_tower; state 2 only marks its cell as free to build on.
	 */
	void delIntTower(int id){

		//塔的状态
		s_tower_be[id] = 2 ;

	}

	static int getTowerX(int index){return s_tower_x[index];}

	static int getTowerY(int index){return s_tower_y[index];}

	/**
	 * Finds the first recorded tower on the cell, sold or standing, and as a side effect sets
	 * s_level_point and s_temp to it for the later upgrade, sell or rebuild.
	 */
	static boolean checkBuild(int x , int y){
		for(int i = 0 ; i < s_tower.size() ; i++ ){
			int x1 =  getTowerX(i);
			int y1 =  getTowerY(i);
			if(x == x1 && y == y1){

				//塔的缓存
				s_level_point = i;
				s_temp = (Tower)s_tower.elementAt(i);
				return true;
			}
		}

		return false;

	}

	/**
	 * Only meaningful after a checkBuild that returned true; true means that tower was sold, so
	 * its cell may be rebuilt.
	 */
	static boolean checkOldBuild(){
		return s_tower_be[s_level_point] == 2;

	}




	//画选中塔的攻击范围及升级出售按钮
	void drawLevelRound(Canvas g) {

		// The circle is centered on the tower's cell center. With range 1 the radius is 96 px, and
		// for cell (3, 2) the circle's left edge is 3*64 - 96 + 32 = 128.
		int r =s_temp.getAttRD();

		m_round_r = r * 64 + 32 ;

		int rx = s_temp.getTowerX()*64 - m_round_r + 32;
		int ry = s_temp.getTowerY()*64 - m_round_r + 32;

		if(bit_greenround.getWidth() != m_round_r << 1)//因为有可能攻击距离会改变大小,所以必须根据攻击的半径来放大半透明的圆
		{
			// Rescaling happens only when the needed diameter changes, and each rescale starts
			// from the last scaled bitmap.
			bit_greenround = zoomBirmap(bit_greenround, m_round_r<< 1,m_round_r << 1);
		}

		g.drawBitmap(bit_greenround, rx, ry, s_paint);

		drawupsail(g);
		// The tower is drawn again over the circle so the tinted circle does not hide it.
		sp_tower[s_temp.getType()][s_temp.getLevel()].paint3(g , 
				s_temp.getTowerX()*64+32, 
				s_temp.getTowerY()*64+64,
				s_temp.m_towerframe,
				s_temp.m_toweraction);


		//恢复
		TDUI.setClip(g, 0, 0, 576, 640);
	}

	void drawupsail(Canvas g){

		// The upgrade button sits 8 px right of the tower's cell and the sell button 8 px left of
		// it; each has a colored backing offset 3 px as a shadow.
		int rx = s_temp.getTowerX()*64;
		int ry = s_temp.getTowerY()*64;

		// Levels count from 0, so a type with TOWER_MAX_LEVEL 3 cannot be upgraded once it reaches
		// level 2.
		if( s_temp.getLevel() >= (TOWER_MAX_LEVEL[ s_temp.getType() ]-1) )
		{
			//画一个字符集不可升级的图片 新的
			g.drawBitmap(bit_bggray, rx + 64 + 8 + 3, ry + 3, s_paint);
			g.drawBitmap(bit_shengjinot, rx + 64 + 8, ry, s_paint);
		}else{

			boolean canup = false;

			//价钱
			int price = s_temp.getPrice( s_temp.getLevel() + 1 );
			//条件
			if(s_money >= price){
				canup = true;
			}
			if(canup){
				//可以升级
				g.drawBitmap(bit_bgblue, rx + 64 + 8 + 3, ry + 3, s_paint);
				g.drawBitmap(bit_shengji, rx + 64 + 8, ry, s_paint);
			}else{
				//不可升级
				g.drawBitmap(bit_bggray, rx + 64 + 8 + 3, ry + 3, s_paint);
				g.drawBitmap(bit_shengji, rx + 64 + 8, ry, s_paint);
			}
			//画价钱
			t_drawNum(g, bit_num2, rx + 64 + 8 + 15, ry + 26, s_temp.getPrice( s_temp.getLevel() + 1 ));
		}

		// The sell button is drawn at every level and shows the tower's getSell refund.
		g.drawBitmap(bit_bgblue, rx - 8 - bit_sail.getWidth()+ 3, ry + 3, s_paint);
		g.drawBitmap(bit_sail, rx - 8 - bit_sail.getWidth(), ry, s_paint);
		t_drawNum(g, bit_num2, rx - 8 - bit_sail.getWidth() + 15, ry + 26, s_temp.getSell());


		//恢复
		TDUI.setClip(g, 0, 0, 576, 640);
	}


	void drawMoveRound(Canvas g , int x, int y) {
		
		//保证放的时候不会出现在全部画面的情况
		
		Log.i("test" , "m_round_r====" + m_round_r);
		TDUI.setClip(g, 0, 0, 576, 640);
		
		// The range is looked up for the type being dragged, not for a placed tower.
		int r = TOWER_ATTACK_ROUND[s_tower_select];

		m_round_r = r * 64  + 32;

		int rx =  x - m_round_r + 32;
		int ry =  y - m_round_r + 32;

		//可以建造的地方
		if(checkCanBuild(getViewX() , getViewY()))
		{
			// Green shows a buildable cell and red an unbuildable one; each bitmap is rescaled
			// only when its size no longer matches.
			if(bit_greenround.getWidth() != m_round_r << 1)//因为有可能攻击距离会改变大小,所以必须根据攻击的半径来放大半透明的圆
			{
				bit_greenround = zoomBirmap(bit_greenround,  m_round_r<< 1,  m_round_r << 1);
			}
			g.drawBitmap(bit_greenround, rx, ry, s_paint);

		}else{

			if(bit_redround.getWidth() != m_round_r << 1)//因为有可能攻击距离会改变大小,所以必须根据攻击的半径来放大半透明的圆
			{
				bit_redround = zoomBirmap(bit_redround,  m_round_r<< 1,  m_round_r << 1);
			}

			g.drawBitmap(bit_redround, rx, ry, s_paint);

		}

		//恢复
		TDUI.setClip(g, 0, 0, 576, 640);

	}

	boolean checkCanBuild(int x , int y){

		// A cell with a recorded tower is buildable only if that tower was sold; otherwise the map
		// cell value must be neither 0 nor 2. On release, onTouchEvent builds a fresh tower only
		// where the value is exactly 1.
		return checkBuild(x , y)? checkOldBuild():( (MAP_ARRAY[s_lv][y][x] != 0 && MAP_ARRAY[s_lv][y][x] != 2) );

	}





	/**
	 * After building, backIngameS returns to the state that was running before the drag began.
	 */
	void buyOK(){
		if(s_oneortwo)
		{
			addTower2(s_tower_select);

		}else
		{
			addTower(s_tower_select);
		}

		//播放建造的声音
		GameSound.playSound(MainActivity.micro, GameSound.soundid_uplevel , 0 );
		
		backIngameS();
	}


	/**
	 * The price is taken here with no check; the money check happened when the drag began on
	 * ACTION_DOWN.
	 */
	void buildTower(){

		//魔法变身
		sp_effect.setAction(0);
		//钱数处理
		int cost = TOWER_PRICE[s_tower_select];

		s_money -= cost;

		buyOK();
	}





	/**
	 * Draws the HUD on the screen canvas so it stays fixed while the map scrolls; the wave is
	 * shown 1-based out of the number of waves in the level's table.
	 */
	public void paintUI(Canvas g)
	{


		//画钱
		drawMoney(g, s_money, 0, 5);
		//生命值
		drawHP(g, s_hp, 240, 5);

		//波
		t_DrawTowText(g , Color.BLACK , Color.WHITE,  "波数:" + (s_round + 1) + " / " + LEVLE_MON_START_TL[s_lv].length, 130,  20);


		//画塔的选择
		updateShop(g);

		//恢复原状
		resaveScreen(g);
		updateGame(g);

		// Only one overlay is drawn: the pause menu, a win or loss animation, or the countdown and
		// the wave hint.
		if( s_ingamestate == 11 ){
			paintInMenu(g);
		}else if( s_ingamestate == 9 ){
			updateEnd(g ,true);
		}else if( s_ingamestate == 10 ){
			updateEnd(g ,false);
		}else{
			if(LEVEL_TIME[s_lv] - s_freshtime > 0){
				t_DrawTowText(g , Color.BLACK , Color.WHITE, "离怪物到达的时间还有："  + (LEVEL_TIME[s_lv] - s_freshtime) + "秒",70, 42);
				monTishi(g);	//画提示怪物信息
			}else{
				//画出怪物提示信息
				monTishi(g);	//画提示怪物信息
			}

		}
	}

	//封装描边的函数
	public static void t_DrawTowText(Canvas g , int color1   , int color2, String str, int x, int y){
		// Black at (x, y), then the second color 1 px up and left, giving a drop shadow.
		s_paint.setColor(color1);
		g.drawText(str, x, y, s_paint);

		s_paint.setColor(color2);
		g.drawText(str, x - 1, y - 1, s_paint);
	}

	//画塔的商店
	public void updateShop(Canvas g){


		// Five icons with four 13 px gaps are right-aligned 6 px from the right edge: with 40 px
		// icons, X = 320 - 252 - 6 = 62 and the icons sit 53 px apart, 5 px above the bottom.
		int icon_w = bit_towernow[0].getWidth(); 
		int icon_h = bit_towernow[0].getHeight();
		int icon_jg = 13;
		int i = icon_jg << 2;		
		towericon_X = (320 - (icon_w*5+i)) - (icon_jg >> 1);

		towericon_Y = 240 - icon_h - 5;

		int start_y1 = 240 - bit_moneybg.getHeight() - 4;

		//显示塔的icon，显示icon即可
		for(int i1 = 0 ; i1 < 5 ; i1++){
			boolean canbuy = false;
			int cost = TOWER_PRICE[TOWER_LV[s_lv][i1]];

			//条件
			if(s_money >= cost ){
				canbuy = true;
			}
			if(canbuy){
				// A red backing marks the type currently being dragged, blue an affordable one,
				// and gray an unaffordable one.
				if(s_tower_select == TOWER_LV[s_lv][i1]){
					g.drawBitmap(bit_bgred, towericon_X+3 + (icon_w+icon_jg)*i1, towericon_Y + 3, s_paint);	
				}else{
					g.drawBitmap(bit_bgblue, towericon_X+3 + (icon_w+icon_jg)*i1, towericon_Y + 3, s_paint);
				}

				g.drawBitmap(bit_towernow[TOWER_LV[s_lv][i1]], towericon_X + (icon_w+icon_jg)*i1, towericon_Y, s_paint);
			}else{
				//画一个字符集不可用的图片
				g.drawBitmap(bit_bggray, towericon_X+3 + (icon_w+icon_jg) *i1, towericon_Y + 3, s_paint);
				g.drawBitmap(bit_towernot[TOWER_LV[s_lv][i1]], towericon_X + (icon_w+icon_jg)*i1, towericon_Y, s_paint);
			}

			//钱背景	
			g.drawBitmap(bit_moneybg, towericon_X + (icon_w+icon_jg)*i1, start_y1, s_paint);
			//钱icon
			g.drawBitmap(bit_moneyicon, towericon_X + 2 + (icon_w+icon_jg)*i1, start_y1 + 2, s_paint);
			//钱的值
			t_drawNum(g, bit_num1 , towericon_X + 6 + (icon_w+icon_jg)*i1, start_y1 + 1, TOWER_PRICE[TOWER_LV[s_lv][i1]]);
		}


	}


	
	void updateGame(Canvas g){
		
		// onTouchEvent hit-tests these two buttons as 30×30 boxes at the same positions.
		g.drawBitmap(MainActivity.isPause?bit_pause:bit_start, 8, 212, s_paint);//开始的图片
		g.drawBitmap(bit_set, (8+bit_start.getWidth()+15), 212, s_paint);//设置的图片
	}


	/**
	 * 576×640 is the world bitmap size, larger than the screen, so this clears any tighter clip.
	 */
	static void resaveScreen(Canvas g){

		TDUI.setClip(g, 0, 0, 576, 640);

	}


	//画钱
	void drawMoney(Canvas g, int money, int x, int y){

		drawLittleIcon(g, bit_money, bit_num0, money, x, y);

	}

	//画生命值
	void drawHP(Canvas g, int hp, int x, int y){

		drawLittleIcon(g, bit_hpicon, bit_num0, hp, x, y);

	}

	//画时间
	void drawTime(Canvas g, int time, int x, int y, int offx){

		drawLittleIcon(g, bit_clock, bit_num0, time, x, y, offx);

	}


	void drawLittleIcon(Canvas g, Bitmap bit_icon, Bitmap bit_num, int num, int x, int y){

		drawLittleIcon(g, bit_icon, bit_num, num, x, y, 0);

	}

	/**
	 * The number starts right after the icon, plus offx extra pixels.
	 */
	void drawLittleIcon(Canvas g, Bitmap bit_icon, Bitmap bit_num, int num, int x, int y, int offx){

		g.drawBitmap(bit_icon, x, y, s_paint);
		t_drawNum(g, bit_num, bit_icon.getWidth() + x + offx, y ,num);

	}




	public void drawLoading(Canvas c){
		t_FillRect(c, Color.BLACK, 0, 0, 320, 240);
		s_paint.setColor(Color.WHITE);
		c.drawText("请稍候", 160, 120, s_paint);
	}

	//初始化游戏
	static void initGame(){

		// Timers 1 and 2 both start, and state 1 makes the first wave wait for the countdown;
		// s_old_ingame 0 gives overlays a defined state to return to.
		s_ingamestate = 1;
		countStart(1);
		countStart(2);
		s_old_ingame = 0;
		s_money = LEVEL_START_MONEY[s_lv];
		s_round = 0;
		s_hp = 10;
		s_allmon = 0;
		tishi_x = 320;

		nowId = 0;

		s_seltower_X = 0 ;
		s_seltower_Y = 0 ;	

		MainActivity.isPause = false;
		menuSel = -1;

		// Also reallocates bit_map, so callers that need the map must load it afterwards.
		init();
	}







	//减少血量
	static void downHp(int id){

		// A monster reaching the end costs one life, is removed from the alive count and triggers
		// the damage flash.
		s_hp--;
		delMon(id);

		//闪屏
		setTrans();
	}

	//增减金钱
	static void Money(int m){

		s_money += m;

	}


	/**
	 * Adding 101 raises both packed counts at once; subtracting 1 lowers only the alive count.
	 */
	static void Allmon(boolean up){

		if( up ){

			s_allmon += 101; 

		}else{

			s_allmon--;

		}




	}

	/**
	 * Integer division picks out the spawned count: 302 gives 3.
	 */
	static int getAddAll(){
		return s_allmon / 100;
	}

	/**
	 * The remainder picks out the alive count: 302 gives 2. This works while fewer than 100
	 * monsters are alive.
	 */
	static int getNowAll(){
		return s_allmon % 100;
	}

	/**
	 * True once every monster listed for this wave has spawned.
	 */
	static boolean getFreshEnd(){
		
		if(getAddAll() >= getMonNum()){
			
			System.out.println("-----------");
			return true;
		}
		return false;
	}

	//判断怪物是否已经已经全灭
	static boolean checkMonDeadAll(){

		// A wave ends only when every monster has spawned and none is still alive, so a gap
		// between spawns never counts as clearing the wave.
		System.out.println("s_allmon = " + s_allmon);
		return  (getNowAll() <= 0 ) && getFreshEnd();

	}


	//下一波
	static void nextRound(){

		// Checks the same limit as checkWin; past the last wave the game goes to state 9.
		if(s_round + 1 < LEVEL_MAXROUND){
			Log.i("test" , "下一波-------------");
			s_round++;

			// Clears both packed counts for the new wave.
			s_allmon = 0;

			// Restarts the start delay that updateStart waits on.
			countStart(1);

			//所有塔子弹消除
			for(int i1 = 0 ; i1 < s_tower.size() ; i1++){
				Tower temp = (Tower)s_tower.elementAt(i1);
				// Stops shots still in flight so that they do not carry into the next wave.
				temp.m_bullet.stopShoot();
			}

			//游戏状态重置
			setIngameS(0);
			
			//出现波数提示
			tishi_x = 320;
			

		}else{

			//游戏状态重置
			setIngameS(9);

		}

	}



	/**
	 * 判定玩游戏赢了没有 有通关就进下一关。
	 */

	
	static void checkWin(){

		//生命值耗尽结束游戏
		if(s_hp <= 0){

			//游戏状态重置
			setIngameS(10);

			//播放失败音乐
			
			GameSound.playMedia(MainActivity.micro, R.raw.fail, false);

		}else{

			//是否怪物死光？
			if(checkMonDeadAll()){

				//是否是最后一波
				if(s_round + 1 < LEVEL_MAXROUND){

					//下一波
					nextRound();					

				}else{

					//游戏状态重置
					setIngameS(9);
					//播放成功音乐
					GameSound.playMedia(MainActivity.micro, R.raw.win, false);

				}
			}

		}

	}


	//切换游戏内状态，胜利时解锁并存档
	static void setIngameS(int state){
		// Each call saves the state being left, and backIngameS returns to that saved state.
		s_old_ingame = s_ingamestate;
		s_ingamestate = state;
		
		switch(state)
		{
		
		case 9:
			
			// Winning unlocks one more level only when the level just beaten is the highest
			// unlocked one, capped at 6: with s_lockchoice 2, beating level 1 makes it 3, while
			// beating level 0 leaves it at 2. The value is saved either way.
			if(s_lv == s_lockchoice - 1)
			{
				s_lockchoice = s_lockchoice == 6 ? s_lockchoice : s_lockchoice+1;
			}
			shared(true);
			break;
		
		}
		m_round_r = 0;

	}

	//返回
	public static void backIngameS(){
		setIngameS(s_old_ingame);
		nowId = 0;
		s_seltower_X = 0 ;
		s_seltower_Y = 0 ;	

		MainActivity.isPause = false;
		menuSel = -1;

	}





	/****怪物开始部分**/
	//准备时间
	void updateStart(){

		// getTime(1, 1) becomes true once timer 1 has counted one frame past its start, so the
		// delay lasts a single frame.
		if(getTime(1, 1))
		{
			// While a drag or upgrade overlay is open, the state is left unchanged so the overlay
			// stays up; the spawn timer still starts.
			if( !(s_ingamestate == 6 || s_ingamestate == 4)){

				setIngameS(2);
			}
			//初始化怪物置换数组
			initAimmon();

			countStart(4);
		}
	}


	/**
	 * Each wave entry encodes (type+1)*10 + (level+1). Slot j is filled when an entry's type
	 * matches MONTER_FRESH[j], and is labelled air for MONTER_FRESH[j] values 1 and 4, ground
	 * otherwise. Repeated types overwrite the same slot, so each type is named once, in
	 * MONTER_FRESH order.
	 */
	String checkMonType(){
		
		String[] monType = {"", "", "", "", "", ""};
		
		//1. 获取当前波的怪物
		
		for ( int i = 0; i < LEVLE_MON_START_TL[s_lv][s_round].length;i++ ){
			
			for(int j = 0 ; j < monType.length ; j++){
				if( LEVLE_MON_START_TL[s_lv][s_round][i] / 10 == MONTER_FRESH[j] + 1){
					if(MONTER_FRESH[j] == 1 || MONTER_FRESH[j] == 4){
						monType[j] = "空中单位" + MONTER_NAME[j] + "，";
					}else{
						monType[j] = "地面单位" + MONTER_NAME[j] + "，";
					}
					
				}
			}
		}
		
		return monType[0] + monType[1] + monType[2] + monType[3] + monType[4] +monType[5];
	}
	
	
	/**
	 * Same as checkMonType for the next wave; monTishi calls it only when a next wave exists.
	 */
	String checkNextMonType(){
		
		String[] monnextType = {"", "", "", "", "", ""};
		
		//1. 获取下一波的怪物 
		
		for ( int i = 0; i < LEVLE_MON_START_TL[s_lv][s_round+1].length;i++ ){
			
			for(int j = 0 ; j < monnextType.length ; j++){
				if( LEVLE_MON_START_TL[s_lv][s_round+1][i] / 10 == MONTER_FRESH[j] + 1){
					if(MONTER_FRESH[j] == 1|| MONTER_FRESH[j] == 4){
						monnextType[j] = "空中单位" + MONTER_NAME[j] + "，";
					}else{
						monnextType[j] = "地面单位" + MONTER_NAME[j] + "，";
					}
					
				}
			}
		}
		
		return monnextType[0] + monnextType[1] + monnextType[2] + monnextType[3] + monnextType[4] +monnextType[5];
	}
	
	
	/**
	 * The hint mentions the next wave unless this is the last wave in the level's table.
	 */
	void monTishi(Canvas g){
		
		String temp ;
		
		if(s_round < LEVLE_MON_START_TL[s_lv].length - 1){
			temp = "本波怪" + checkMonType() + "将要发起进攻！下波怪" + checkNextMonType() + "请做好准备！";
		}else{
			temp = "本波怪" + checkMonType() + "将要发起进攻！";
		}
		
		//画出提示信息
		t_DrawTowText(g, Color.BLACK, Color.WHITE, temp, tishi_x, 180);
	}
	
	
	
	
	
	


	//轮询等待
	void updateWait(){

		// Shifting right by 10 gives 1024 ms units: 100 counted frames are 3300 ms, which gives 3.
		// initGame starts in state 1 while nextRound uses state 0, so this countdown runs before
		// the first wave.
		s_freshtime = getTime(2) >> 10; //更新本波怪满屏时间
		
		if(s_freshtime >= LEVEL_TIME[s_lv]){

			if( !(s_ingamestate == 6 || s_ingamestate == 4)){

				setIngameS(2);
			}

			//初始化怪物置换数组
			initAimmon();

			countStart(4);
		}

	}

	/**
	 * Entry 23 gives type 1.
	 */
	static int getRoundType(int index)
	{
		return LEVLE_MON_START_TL[s_lv][s_round][index] / 10 - 1;
	}

	/**
	 * Entry 23 gives level 2.
	 */
	static int getRoundLevel(int index)
	{
		return LEVLE_MON_START_TL[s_lv][s_round][index] % 10 - 1;
	}

	/**
	 * Returns the packed value, not a plain count.
	 */
	public static int checkMonNum(){

		return s_allmon;
	}



	static void initAimmon(){
		for(int i = 0 ; i < s_aimmon.length ;i++){
			s_aimmon[i] = i;
		}
	}

	/**
	 * Lowers the alive count, then removes index from s_aimmon by shifting the later entries left;
	 * the last entry keeps its old value.
	 */
	static void delMon(int index){

		//存活的怪物数量减一
		Allmon(false);

		int start = -1 ;
		for(int i = 0 ; i < s_allmon ; i++)
		{
			if(s_aimmon[i] == index)
			{
				start = i;
				break; 
			}
		}

		if(start != -1)
		{
			for(int i = start ; i < s_aimmon.length - 1 ; i++)
			{
				s_aimmon[i] = s_aimmon[i+1];
			}
		}
	}

	//本波怪物的数量
	static int getMonNum(){
		// addMon uses values below this count as indexes into the 20-slot s_monster pool.
		return LEVLE_MON_START_TL[s_lv][s_round].length;
	}


	/**
	 * Spawns one monster per 500 ms of timer 4. When 1000 ms have passed and two monsters have
	 * spawned, monster 2 is created and the spawned count becomes 3; nothing more spawns until
	 * 1500 ms. Monster 0 appears on the first frame.
	 */
	void addMon(){

		//怪物出现时间
		int time = getTime(4) / 500;

		//这一波怪物的数量
		int num = getMonNum();


		if( time >= getAddAll() && time < num){
			Allmon(true);
			s_monster[time].creatMonster(getRoundType(time), getRoundLevel(time), time);
		}

	}


	/**
	 * Monsters move only while the game is not paused.
	 */
	void updateMon(Canvas g)
	{
		if(!MainActivity.isPause){
			for(int i = 0 ; i < getMonNum() ; i++)
			{
				if(s_monster[i].getAlive()){
					s_monster[i].MMove();
				}
			}
		}
	}


	

	/**
	 * Monsters move before drawing so that each frame shows their new positions.
	 */
	void updateWar(Canvas g)
	{
		updateMon(g);
		updateLogic(g);
	}






	//画结束的动画，输了，赢了
	void updateEnd(Canvas g ,boolean win){

		// The win path first plays sp_wel0 and then sp_win; when both finish, taps are accepted. A
		// tap switches both to action 1, and when that finishes the game loads the next level, or
		// the menu after level 5.
		if(win)		//赢了
		{
			switch(sp_wel0.getAction()){
			case 0:
				sp_wel0.paint(g, 0, 240);
				if(sp_wel0.nextFrame2()){
					sp_win.paint(g, 160, 120);
					if(sp_win.nextFrame2()){
						isCanTouch = true;
					}
				}
				break;
			case 1:
				sp_wel0.paint(g, 0, 240);
				sp_win.paint(g, 160, 120);
				// With &&, sp_wel0 advances only after sp_win reports done, so the two sprites
				// finish one after the other.
				if(sp_win.nextFrame2() && sp_wel0.nextFrame2()){
					//还有下一关就进入下一关，否则回到菜单
					if(s_lv < 5){
						s_lv++;
						setGameState(21);
						
					}else{
						setGameState(20);
					}
				}
				break;

			}

		}else		//输了
		{
			// The loss path plays sp_wel1 and the fail sprite the same way, then always reloads
			// the menu.
			switch(sp_wel1.getAction()){
			case 0:
				sp_wel1.paint(g, 320, 240);
				if(sp_wel1.nextFrame2()){
					sp_fail.paint(g, 160, 120);
					if(sp_fail.nextFrame2()){
						isCanTouch = true;
					}
				}
				break;
			case 1:
				sp_wel1.paint(g, 320, 240);
				sp_fail.paint(g, 160, 120);
				if(sp_fail.nextFrame2() && sp_wel1.nextFrame2()){
					setGameState(20);
				}
				break;
			}
		}


	} 

	
	/***开始界面**/
	public void updateLogo(Canvas g){
		
		// The loading-bar bitmaps load here, because state 22 follows and PaintLoading needs them
		// right away.
		t_FillRect(g, Color.WHITE, 0, 0, 320, 240);
		
		if(bit_load0 == null)
		{
			bit_load0 = createBmp(R.drawable.loading0);
		}
		if(bit_load1 == null)
		{
			bit_load1 = createBmp(R.drawable.loading1);
		}

		if(bit_loadbg == null)
		{
			bit_loadbg = createBmp(R.drawable.loadbg);
		}
		
		if(bit_logo == null)
		{
			bit_logo = createBmp(R.drawable.logo);
		}
		
		g.drawBitmap(bit_logo, 160 - (bit_logo.getWidth()>>1), 120 - (bit_logo.getHeight()>>1), s_paint);

		// 2000 ms takes 61 counted frames at 33 ms each; the timer is stopped once it fires.
		if(getTime(0, 2000))
		{
			setGameState(22);
			countStop(0);
		}
		
	}

	
	/***音乐选择界面**/
	public void paintPlay(Canvas g){
		// The yes/no labels sit in the bottom corners, where ACTION_UP checks 30×30 boxes at (0,
		// 210) and (290, 210).
		t_FillRect(g, Color.BLACK, 0, 0, 320, 240);
		s_paint.setColor(Color.WHITE);
		g.drawText("是否开启音乐？", 115, 105, s_paint);
		g.drawText("是", 5, 225, s_paint);
		g.drawText("否", 300, 225, s_paint);
	}


	/**
	 * Each intro sprite starts only after the one before it reports done: sp_wel0, then sp_wel1,
	 * then the title, then the blinking prompt.
	 */
	public void paintWel(Canvas g){
		t_FillRect(g, Color.WHITE, 0, 0, 320, 240);
		g.drawBitmap(bit_welbg, 0, 0, s_paint);
		switch(sp_wel0.getAction()){
		case 0:
			sp_wel0.paint(g, 0, 240);
			if(sp_wel0.nextFrame2()){
				sp_wel1.paint(g, 320, 240);
				if(sp_wel1.nextFrame2()){
					sp_title.paint(g, 160, 0);
					if(sp_title.nextFrame2()){
						isCanTouch = true;
						// s_delay cycles so the prompt is visible for five frames out of every
						// eleven.
						if(s_delay > 10){
							s_delay = 0;

						}else if(s_delay > 5){
							g.drawBitmap(bit_jixu, 160 - (bit_jixu.getWidth() >> 1), 140, s_paint);
						}
						s_delay++;
					}
				}
			}
			break;
		case 1:
			sp_wel0.paint(g, 0, 240);
			sp_wel1.paint(g, 320, 240);
			sp_title.paint(g, 160, 0);
			// && again makes sp_wel0 advance only after sp_wel1 finishes; when both are done the
			// game goes to the main menu.
			if(sp_wel1.nextFrame2() && sp_wel0.nextFrame2()){
				setGameState(3);
			}
			break;
		}
	}

	
	/**
	 * Touch becomes active only after the menu opening has finished and row 1 is selected.
	 */
	public void paintMenu(Canvas g){
		t_FillRect(g, Color.WHITE, 0, 0, 320, 240);
		g.drawBitmap(bit_welbg, 0, 0, s_paint);
		sp_title.paint(g, 160, 0);
		if( s_menustate < 0 ){
			if(sp_menu.nextFrame2()){
				sp_menu.setAction(1);
				s_menustate = 1;
			}
		}else{
			isCanTouch = true;
		}
		sp_menu.paint(g, 160, 240);
	}

	
	
	/**** 加载界面的信息的读取***/
	public void load_Wel()
	{
		// Work is spread over sparse steps so the bar moves through the whole range; step 0 reads
		// the save and step 30 moves to the sound prompt, matching maxstep 30.
		Log.i("tag2", "s_loadstep===" + s_loadstep);
		switch( s_loadstep )
		{
		case 0:
			shared(false);
			break;
		case 1:
			
			try {
				
				//音乐资源初始化	
				GameSound.sound_init();
				GameSound.sound_Load(MainActivity.micro, s_lv);
				
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			
			break;
			
		case 4:
			
			// The logo is no longer shown after this point, so its bitmap is released.
			bit_logo = null;
			bit_welbg = createBmp(R.drawable.wel_bg);
			
			break;
			
		case 5:
			
			sp_wel0 = new SpriteX("/assets/ld/wel0.sprite", R.drawable.wel0);
			sp_wel1 = new SpriteX("/assets/ld/wel1.sprite", R.drawable.wel1);
			
			break;
			
		case 10:
			
			sp_title = new SpriteX("/assets/ld/title.sprite", R.drawable.title);
			sp_menu = new SpriteX("/assets/ld/menu.sprite", R.drawable.menu);
			bit_jixu = createBmp(R.drawable.jixu);
			bit_soundsel = createBmp(R.drawable.soundsel);
			bit_duigou = createBmp(R.drawable.duigou);
			break;
			
		case 15:
			
			//打开界面的资源读取
			bit_menufrm = createBmp(R.drawable.menufrm);
			bit_frmsel = createBmp(R.drawable.frmsel);
			bit_choice = createBmp(R.drawable.choice);
			bit_choicesel = createBmp(R.drawable.choicesel);
			bit_guansou = createBmp(R.drawable.guansuo);
			
			break;
			
		case 20:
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
	 * Drops the menu assets so their memory can be reclaimed before the game assets load.
	 */
	public void clearMenu(){
		//打开界面
		bit_welbg = null;
		sp_wel0 = null;
		sp_wel1 = null;	
	
		sp_title = null;
		sp_menu = null;
		bit_jixu = null;
		bit_soundsel = null;
		bit_duigou = null;
	


		bit_menufrm = null;
		bit_choice = null;
		bit_choicesel = null;
		bit_guansou = null;
		
		bit_frmsel = null;
		
		
	}

	
	/**
	 * Step 0 frees game assets and resets game state; step 20 sets s_menustate to -1 so the menu
	 * opening replays, then enters the menu.
	 */
	public void load_menuBack()
	{
		switch( s_loadstep )
		{
		case 0:
			
			clearGame();
			
			initGame();
			break;
		case 10:

			bit_welbg = createBmp(R.drawable.wel_bg);
			
			sp_title = new SpriteX("/assets/ld/title.sprite", R.drawable.title);
			sp_menu = new SpriteX("/assets/ld/menu.sprite", R.drawable.menu);
			sp_title.setAction(1);
			sp_menu.setAction(0);

			break;
		case 15:
			
			//打开界面
			bit_soundsel = createBmp(R.drawable.soundsel);
			bit_duigou = createBmp(R.drawable.duigou);

			break;
			
		case 18:
		
			//打开界面的资源读取
			bit_menufrm = createBmp(R.drawable.menufrm);
			bit_frmsel = createBmp(R.drawable.frmsel);
			bit_choice = createBmp(R.drawable.choice);
			bit_choicesel = createBmp(R.drawable.choicesel);
			bit_guansou = createBmp(R.drawable.guansuo);
			
			break;
		case 20:
			s_menustate = -1;
			setGameState( 3 );
			
			GameSound.playMedia(MainActivity.micro, R.raw.menubg,true);
			
			break;	
		}
		s_loadstep++;
	}
	
	
	/**
	 * Reads bit_map.length and sp_bullet1.length, so it needs the arrays that load_ingame creates.
	 * One loop clears all three bullet arrays, which each hold three sprites.
	 */
	public void clearGame()
	{
		//游戏界面
		
		bit_mapScreen = null;
		bit_gameScreen = null;
		
		for(int i = 0 ; i < bit_map.length ; i++)
		{
			bit_map[i] = null;
		}
		s_map = null;
		
		//游戏内的icon
		bit_towernow = null;
		bit_towernot = null;

		bit_bgred = null;
		bit_bgblue = null;
		bit_bggray = null;

		bit_pause = null;
		bit_start = null;
		bit_set = null;

		bit_money = null;
		bit_hpicon = null;

		bit_num0 = null;
		bit_num1 = null;
		bit_num2 = null;	

		bit_sou = null;

		bit_clock = null;

		bit_moneybg = null;
		bit_moneyicon = null;


		sp_hurt = null;
		//攻击范围的绿色半透明的圆
		bit_greenround = null;

		bit_shengji = null;
		bit_shengjinot = null;
		bit_sail = null;

		bit_menuin = null;
		bit_menusel = null;	

		bit_closesound = null;
		bit_opensound = null;

		//清除子弹数据
		for(int i = 0 ; i < sp_bullet1.length ; i++)
		{
			sp_bullet1[i] = null;
			sp_bullet5[i] = null;
			sp_bullet6[i] = null;
		}
		sp_bullet0 = null;
		
		///游戏场景内的画面
		
		sp_effect = null;
		sp_xue = null;
		sp_die = null;
		sp_ice = null;
		
	}
	
	
	/**
	 * One case runs per frame, and the gaps between case numbers pace the progress bar up to
	 * maxstep 35.
	 */
	public void load_ingame(){
		switch( s_loadstep )
		{
		
		case 0:
			//释放多余的资源
			clearMenu();
			GameSound.stopMedia();
			GameSound.sound_Load(MainActivity.micro, s_lv);
			break;
			
		case 1:
			// 创建地图空画布
			bit_mapScreen = Bitmap.createBitmap(576, 640, Bitmap.Config.ARGB_8888);
			screen_canvas = new Canvas(bit_mapScreen);

			bit_gameScreen = Bitmap.createBitmap(576, 640, Bitmap.Config.ARGB_8888);
			game_canvas = new Canvas(bit_gameScreen);
			break;
		case 2:


			init();

			//资源初始化
			switch(s_lv)
			{
			case 0:
				bit_map[0] = createBmp(R.drawable.map0);
				break;
			case 1:
				bit_map[1] = createBmp(R.drawable.map1);
				break;
			case 2:
				bit_map[2] = createBmp(R.drawable.map2);
				break;
			case 3:
				bit_map[3] = createBmp(R.drawable.map3);
				break;
			case 4:
				bit_map[4] = createBmp(R.drawable.map4);
				break;
			case 5:
				bit_map[5] = createBmp(R.drawable.map5);
				break;
			}
			// The map bitmap for the current level must already be in bit_map[s_lv].
			s_map = new Map(bit_map[s_lv], 40, 36);

			break;
		case 3:

			//小结局动画初始化
			
			sp_wel0 = new SpriteX("/assets/ld/wel0.sprite", R.drawable.wel0);
			sp_wel1 = new SpriteX("/assets/ld/wel1.sprite", R.drawable.wel1);
			sp_win = new SpriteX("/assets/ld/win.sprite", R.drawable.win);
			sp_fail = new SpriteX("/assets/ld/fail.sprite", R.drawable.fail);

			sp_wel0.setAction(0);
			sp_wel1.setAction(0);
			sp_win.setAction(0);
			sp_fail.setAction(0);

			bit_towericon = createBmp(R.drawable.towericon);

			bit_towernow = new Bitmap[9];
			bit_towernot = new Bitmap[9];

			// Each icon strip is cut into nine equal slices, one per tower type, in type order.
			int b_w = bit_towericon.getWidth() / 9;
			int b_h = bit_towericon.getHeight();

			//将绿色icon进行图片切割
			for(int i = 0 ; i < bit_towernow.length ; i++){

				bit_towernow[i] = Bitmap.createBitmap(bit_towericon, i*b_w, 0 , b_w ,b_h);
			}
			bit_towericon = null;
			bit_towericon = createBmp(R.drawable.towercannot);
			//将黑色icon进行图片切割
			for(int i = 0 ; i < bit_towernot.length ; i++){

				bit_towernot[i] = Bitmap.createBitmap(bit_towericon, i*b_w, 0 , b_w ,b_h);
			}
			bit_towericon = null;
			//切割完，将原图片资源释放

			//图片资源1

			bit_bgred = createBmp(R.drawable.red);//红色背景
			bit_bgblue = createBmp(R.drawable.blue);//蓝色背景
			bit_bggray = createBmp(R.drawable.gray);//灰色背景

			bit_pause = createBmp(R.drawable.pause);//暂停图片
			bit_start = createBmp(R.drawable.start);//开始图片
			bit_set = createBmp(R.drawable.set);	//设置图片

			break;
		case 5:

			//素材初始化
			bit_money = createBmp(R.drawable.money);
			bit_hpicon = createBmp(R.drawable.hp);

			// The HUD icons and digits are scaled to 80% of their resource size.
			bit_money = zoomBirmap(bit_money, bit_money.getWidth() * 0.8, bit_money.getHeight() * 0.8);
			bit_hpicon = zoomBirmap(bit_hpicon, bit_hpicon.getWidth() * 0.8, bit_hpicon.getHeight() * 0.8);

			bit_num0 = createBmp(R.drawable.num0);
			bit_num0 = zoomBirmap(bit_num0, bit_num0.getWidth() * 0.8, bit_num0.getHeight() * 0.8);

			bit_num1 = createBmp(R.drawable.num1);
			bit_num2 = createBmp(R.drawable.num2);

			Log.i("test5", "bit_money===" + bit_money.getHeight());

			bit_sou = createBmp(R.drawable.suo);

			bit_clock = createBmp(R.drawable.clock);
			
			bit_hprect = createBmp(R.drawable.hprect);

			break;

		case 6:

			s_tower = new Vector();

			bit_moneybg = createBmp(R.drawable.moneybg);
			bit_moneyicon = createBmp(R.drawable.moneyicon);


			sp_hurt = new SpriteX("/assets/ld/hurt.sprite", R.drawable.gezi);

			//绿色半透明圆
			bit_greenround = createBmp(R.drawable.round);

			//红色半透明圆
			bit_redround = createBmp(R.drawable.redround);

			//升级icon
			bit_shengji = createBmp(R.drawable.uplevel);
			bit_shengjinot = createBmp(R.drawable.nolevel);
			//出售icon
			bit_sail = createBmp(R.drawable.sail);

			//菜单背景
			bit_menuin = createBmp(R.drawable.menuin);

			//选择icon
			bit_menusel = createBmp(R.drawable.menusel);

			//音效开关图片
			bit_closesound = createBmp(R.drawable.close);

			bit_opensound = createBmp(R.drawable.open);


			//塔的层数初始化
			//一次游戏最多只有100个塔
			s_tower_draw = new int[100];
			s_tower_x = new int[100];
			s_tower_y = new int[100];
			s_tower_be = new byte[100];


			break;

		case 8:


			sp_monster = new SpriteX[6][3][4];

			String dir = "";
			// 加载怪物的动画
			for (int i = 0; i < 3; i++) {
				for (int j = 0; j < 3; j++) {
					switch(j){
					case 0:
						dir = "U";
						break;
					case 1:
						dir = "L";
						break;
					case 2:
						dir = "D";
						break;
					}

					// Loads three levels × three directions for one monster type per step; type 2,
					// level 1, direction L resolves to sprite_21L.sprite and
					// sprite_mon_id[2][1][1].
					int type = MONTER_FRESH[0]; 
					int level = i;

					String path = "/assets/actor/sprite_" + type + level + dir
							+ ".sprite";
					
					sp_monster[type][level][j] = new SpriteX(path,
							sprite_mon_id[type][level][j]);

				}
			}


			break;

		case 10:
			dir = "";
			// 加载怪物的动画
			for (int i = 0; i < 3; i++) {
				for (int j = 0; j < 3; j++) {
					switch(j){
					case 0:
						dir = "U";
						break;
					case 1:
						dir = "L";
						break;
					case 2:
						dir = "D";
						break;
					}

					int type = MONTER_FRESH[1]; 
					int level = i; 
					String path = "/assets/actor/sprite_" + type + level + dir
							+ ".sprite";
					
					sp_monster[type][level][j] = new SpriteX(path,
							sprite_mon_id[type][level][j]);

				}
			}

			break;

		case 12:
			dir = "";

			// 加载怪物的动画
			for (int i = 0; i < 3; i++) {
				for (int j = 0; j < 3; j++) {
					switch(j){
					case 0:
						dir = "U";
						break;
					case 1:
						dir = "L";
						break;
					case 2:
						dir = "D";
						break;
					}

					int type = MONTER_FRESH[2]; 
					int level = i; 
					String path = "/assets/actor/sprite_" + type + level + dir
							+ ".sprite";
					
					sp_monster[type][level][j] = new SpriteX(path, sprite_mon_id[type][level][j]);

				}
			}

			break;

		case 14:
			dir = "";

			// 加载怪物的动画
			for (int i = 0; i < 3; i++) {
				for (int j = 0; j < 3; j++) {
					switch(j){
					case 0:
						dir = "U";
						break;
					case 1:
						dir = "L";
						break;
					case 2:
						dir = "D";
						break;
					}

					int type = MONTER_FRESH[3]; 

					int level = i; 
					String path = "/assets/actor/sprite_" + type + level + dir
							+ ".sprite";
					
					sp_monster[type][level][j] = new SpriteX(path, sprite_mon_id[type][level][j]);

				}
			}

			break;

		case 16:
			dir = "";

			// 加载怪物的动画
			for (int i = 0; i < 3; i++) {
				for (int j = 0; j < 3; j++) {
					switch(j){
					case 0:
						dir = "U";
						break;
					case 1:
						dir = "L";
						break;
					case 2:
						dir = "D";
						break;
					}

					int type = MONTER_FRESH[4]; 

					int level = i; 
					String path = "/assets/actor/sprite_" + type + level + dir
							+ ".sprite";
					sp_monster[type][level][j] = new SpriteX(path, sprite_mon_id[type][level][j]);

				}
			}

			break;

		case 18:
			dir = "";

			// 加载怪物的动画
			for (int i = 0; i < 3; i++) {
				for (int j = 0; j < 3; j++) {
					switch(j){
					case 0:
						dir = "U";
						break;
					case 1:
						dir = "L";
						break;
					case 2:
						dir = "D";
						break;
					}

					int type = MONTER_FRESH[5]; 

					int level = i; 
					String path = "/assets/actor/sprite_" + type + level + dir
							+ ".sprite";
					sp_monster[type][level][j] = new SpriteX(path, sprite_mon_id[type][level][j]);

				}
			}

			break;

		case 20:

			//创建塔的动画信息(精灵实例)
			sp_tower = new SpriteX[9][5];

			// 加载塔的精灵
			for (int i = 0; i < 5; i++) {

				// Only the five types sold in this level's shop get sprites, with one sprite per
				// upgrade level.
				for (int j = 0, maxLevel = TOWER_MAX_LEVEL[TOWER_LV[s_lv][i]] ; j < maxLevel; j++) {

					String sppath = "/assets/tower/tower"
							+ TOWER_LV[s_lv][i]
									+ "_"
									+ j
									+ ".sprite";
					sp_tower[TOWER_LV[s_lv][i]][j] = new SpriteX(sppath, tower_id[TOWER_LV[s_lv][i]][j]);
				}
			}

			initTower();

			break;

		case 23:
			sp_bullet0 = new SpriteX("/assets/bullet/b_0.sprite", R.drawable.b_0);

			sp_bullet1 = new SpriteX[3];
			sp_bullet1[0] = new SpriteX("/assets/bullet/b_1_0.sprite", R.drawable.b_1_0);
			sp_bullet1[1] = new SpriteX("/assets/bullet/b_1_1.sprite", R.drawable.b_1_1);
			sp_bullet1[2] = new SpriteX("/assets/bullet/b_1_2.sprite", R.drawable.b_1_2);


			sp_bullet2 = new SpriteX("/assets/bullet/b_2.sprite", R.drawable.b_2);

			sp_bullet3 = new SpriteX("/assets/bullet/b_3.sprite", R.drawable.b_3);


			break;

		case 24:

			sp_bullet5 = new SpriteX[3];
			sp_bullet5[0] = new SpriteX("/assets/bullet/b_5_0.sprite", R.drawable.b_5_0);
			sp_bullet5[1] = new SpriteX("/assets/bullet/b_5_1.sprite", R.drawable.b_5_1);
			sp_bullet5[2] = new SpriteX("/assets/bullet/b_5_2.sprite", R.drawable.b_5_2);

			break;

		case 25:

			sp_bullet6 = new SpriteX[3];
			sp_bullet6[0] = new SpriteX("/assets/bullet/b_6_0.sprite", R.drawable.b_6_0);
			sp_bullet6[1] = new SpriteX("/assets/bullet/b_6_1.sprite", R.drawable.b_6_1);
			sp_bullet6[2] = new SpriteX("/assets/bullet/b_6_2.sprite", R.drawable.b_6_2);

			sp_bullet8 = new SpriteX[1];
			sp_bullet8[0] = new SpriteX("/assets/bullet/b_8.sprite", R.drawable.b_8);


			break;
		case 26:


			// 怪物实例
			s_monster = new Monster[20];

			for (int i = 0; i < s_monster.length; i++) {
				
				// Every pooled monster starts at the center of the level's start cell: cell (2, 0)
				// becomes (160, 32).
				int x = LEVEL_MON_START_XY[s_lv][0] * 64 + 32;
				int y = LEVEL_MON_START_XY[s_lv][1] * 64  + 32;
				

				s_monster[i] = new Monster(x , y);
			}

			break;
		case 27:

			//游戏中魔法的精灵初始化
			sp_effect = new SpriteX("/assets/ld/b_effect0.sprite", R.drawable.b_effect0);
			sp_xue = new SpriteX("/assets/ld/xue0.sprite", R.drawable.xue0);
			sp_die = new SpriteX("/assets/ld/baozha.sprite", R.drawable.baozha);
			sp_ice = new SpriteX("/assets/ld/jiansu.sprite", R.drawable.jiansu);

			break;




		case 30:

			//地图初始化相关
			s_map.readMap(s_lv, "ld/map/");
			s_map.createMap();

			break;
		// Enters play and resets the level state in the same frame.
		case 35:

			//游戏状态
			setGameState( 4 );

			initGame();
			break;	



		}
		s_loadstep++;
	}



	//模拟重开
	public void restartGame()
	{
		// Replays a level without reloading most sprites; initGame at step 0 reallocates bit_map,
		// which is why step 5 reloads the map bitmap.
		switch( s_loadstep )
		{


		case 0:	

			initGame();

			break;
		case 5:


			switch(s_lv)
			{
			case 0:
				bit_map[0] = createBmp(R.drawable.map0);
				break;
			case 1:
				bit_map[1] = createBmp(R.drawable.map1);
				break;
			case 2:
				bit_map[2] = createBmp(R.drawable.map2);
				break;
			case 3:
				bit_map[3] = createBmp(R.drawable.map3);
				break;
			case 4:
				bit_map[4] = createBmp(R.drawable.map4);
				break;
			case 5:
				bit_map[5] = createBmp(R.drawable.map5);
				break;
			}
			// With no break, case 5 continues into case 10, so the map and the monster pool are
			// rebuilt in the same frame.
			s_map = new Map(bit_map[s_lv], 40, 36);



		case 10:

			s_monster = new Monster[20];
			// 怪物实例
			for (int i = 0; i < s_monster.length; i++) {
				
				int x = LEVEL_MON_START_XY[s_lv][0] * 64 + 32 ;
				int y = LEVEL_MON_START_XY[s_lv][1] * 64  + 32;
				
				s_monster[i] = new Monster(x , y);
			}

			//清除老塔
			s_tower.removeAllElements();

			// A new Vector replaces the cleared one, so no reference to the old towers is left
			// here.
			s_tower = new Vector();


			break;


		case 13:

			//地图初始化相关
			s_map.readMap(s_lv, "ld/map/");
			s_map.createMap();

			break;

		case 17:

			//塔的层数初始化
			//一次游戏最多只有100个塔
			s_tower_draw = new int[100];
			s_tower_x = new int[100];
			s_tower_y = new int[100];
			s_tower_be = new byte[100];
			initTower();
			break; 
			
			
		case 19:
			
			System.gc();
			
			break;	

		case 20:
		
			//重新开始计时
			countStart(1);
			
			//游戏状态
			setGameState( 4 );

			break;	



		}
		s_loadstep++;
	}



	//画加载进度条
	public void PaintLoading( int maxstep , Canvas c )
	{

		// The knob moves from 20 px inside the bar across loading_w: with a 200 px bar and a 20 px
		// knob, step 15 of 30 gives an offset of 20 + 80 = 100.
		int start_x = 160 - (bit_load0.getWidth()>>1);
		int start_y = 144;

		int loading_w = bit_load0.getWidth() - 20 - bit_load1.getWidth();

		// Multiplying before dividing keeps the integer result from collapsing to 0 at small
		// steps.
		int now_x = start_x + 20 + (s_loadstep * loading_w / maxstep);


		c.drawColor( Color.BLACK );

		c.drawBitmap(bit_loadbg, 160 - (bit_loadbg.getWidth()>>1), 120 - bit_loadbg.getHeight(), s_paint);

		c.drawBitmap(bit_load0, start_x, start_y, s_paint);
		c.drawBitmap(bit_load1, now_x, start_y+20, s_paint);
	} 


	//存档的读取
	public static void shared(boolean save){
		SharedPreferences sp = MainActivity.micro.getSharedPreferences("TD", Context.MODE_PRIVATE);
		if(save){
			System.out.println("存档");
			// commit writes the value on the calling thread, here the game loop when a level is
			// won.
			sp.edit().putInt("level", s_lockchoice).commit();
		}else{
			System.out.println("读档");
			// A missing key returns the default 0, so s_lockchoice keeps 1.
			// Only a positive stored value is taken.
			if(sp.getInt("level", 0)>0){
				s_lockchoice = sp.getInt("level", 0);
			}
		}
	}


	/**
	 * Raw event coordinates are compared with the same layout numbers used for drawing.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int X = (int) event.getX();
		int Y = (int) event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			switch(s_gamestate){
			case 3:		//主菜单
				if(isCanTouch == true ){
					int menu_w = 140;
					int menu_h = 40;
					for(int i = 0 ; i < 5 ; i++){
						// Menu rows are 40 px tall starting at y 40: i = 0 covers 40..80 and i = 4
						// covers 200..240. Edges are inclusive, so the lower row wins on a shared
						// edge.
						if(pointTouch(90, 240-(5-i)*menu_h, menu_w, menu_h, X, Y)){
							s_menustate =  i + 1;
						}
					}
					sp_menu.setAction(s_menustate);

				}
				break;
			case 4:		//游戏中
				int select_tw = bit_towernow[0].getWidth() + 13; //+距离 
				int select_th = bit_towernow[0].getHeight() + 10; //+距离

				// A new drag cannot start while one is in progress, while a tower is selected,
				// after the game has ended, or while paused.
				if( !(s_ingamestate == 6 ||s_ingamestate == 4 || s_ingamestate == 9 || s_ingamestate == 10 || MainActivity.isPause ))
				{
					for(int i = 0 ; i < 5 ; i++){

						// Each box is one icon plus a 13 px gap wide and starts 7 px left of the
						// icon.
						if(pointTouch(towericon_X + i*select_tw - 7, towericon_Y, select_tw, select_th, X, Y)){

							int cost = TOWER_PRICE[TOWER_LV[s_lv][i]];

							//条件
							if(s_money >= cost ){

								s_seltower_X = X ;
								// The stored point sits 32 px above the finger, so the preview is
								// not hidden under the finger.
								s_seltower_Y = Y - 32 ;
								s_tower_select = TOWER_LV [s_lv][i];
								setIngameS(4);
								// On the edge two boxes share, the left one is taken.
								break;

							}
						}	
					}
				}

				//暂停菜单
				if(s_ingamestate != 11){
					// The bottom-left button toggles pause. The settings button closes an open
					// tower menu, so that resuming does not come back to it, then opens the pause
					// menu (state 11) and pauses.
					if( pointTouch(0, 212 , 30 , 30, X , Y) ){
						MainActivity.isPause = !MainActivity.isPause;
					}else if( pointTouch(8+bit_start.getWidth()+15, 212 , 30 , 30, X , Y) ){
						if(s_ingamestate == 6) backIngameS();
						setIngameS(11);
						MainActivity.isPause = true;
					}
				}else{

					int menuin_w = bit_menuin.getWidth();
					int menuin_h = bit_menuin.getHeight();
					
					for(int i = 0 ; i <= 4 ; i++){
						// The panel is split into five equal-height rows; the row is chosen here
						// and acted on at ACTION_UP.
						if(pointTouch(  160-(menuin_w>>1), 120 -(menuin_h>>1) + i*menuin_h/5  , menuin_w, menuin_h/5, X, Y)){
							menuSel = i ;
						}
					}
					
				}
				break;
			case 7:		//选关
				int ch_w = 80;
				int ch_h = 80;
				// The grid cells are 80×80 at x 40, 120 and 200 and y 40 and 120; a locked cell
				// leaves s_choice unchanged.
				int ch_startX = 160-ch_w-(ch_w>>1);
				int ch_startY = 120-ch_h; 

				if(pointTouch(ch_startX,ch_startY, ch_w, ch_h, X, Y)){
					s_choice = 0 ;
				}else if(pointTouch(ch_w+40,ch_startY, ch_w, ch_h, X, Y)){
					s_choice = s_lockchoice > 1 ? 1 : s_choice;
				}else if(pointTouch(ch_startX+160,ch_startY, ch_w, ch_h, X, Y)){
					s_choice = s_lockchoice > 2 ? 2 : s_choice;
				}else if(pointTouch(ch_startX,ch_h+40, ch_w, ch_h, X, Y)){
					s_choice = s_lockchoice > 3 ? 3 : s_choice;
				}else if(pointTouch(ch_w+40,ch_h+40, ch_w, ch_h, X, Y)){
					s_choice = s_lockchoice > 4 ? 4 : s_choice;
				}else if(pointTouch(ch_startX+160 ,ch_h+40, ch_w, ch_h, X, Y)){
					s_choice = s_lockchoice > 5 ? 5 : s_choice;
				}

				break;
			case 8:		//设置
				int sound_x = 160 - (bit_soundsel.getWidth()>>1);
				int sound_y1 = 113 - bit_soundsel.getHeight();
				int sound_y2 = 127;

				// Two 160×50 boxes: the upper one turns sound on and starts the menu music, the
				// lower one turns it off.
				if(pointTouch(sound_x,  sound_y1, 160, 50, X, Y)){
					GameSound.s_sound = true;
					GameSound.playMedia(MainActivity.micro, R.raw.menubg, true);
				}else if(pointTouch(sound_x,  sound_y2, 160, 50, X, Y)){
					GameSound.s_sound = false;
					GameSound.stopMedia();
				}

				break;
			}
			
			break;

		case MotionEvent.ACTION_UP:
			switch (s_gamestate) {
			case 1:		//音乐选择
				if(pointTouch(0, 210, 30, 30, event.getX(), event.getY())){
					setGameState(2);
					GameSound.s_sound = true;
					GameSound.playMedia(MainActivity.micro, R.raw.menubg,true);
				}
				if(pointTouch(290, 210, 30, 30, event.getX(), event.getY())){
					setGameState(2);
					GameSound.s_sound = false;
					GameSound.stopMedia();
				}
				break;
			case 2:		//欢迎界面
				// A tap starts the outro animations; paintWel switches to the menu when they end.
				if(isCanTouch == true){
					sp_wel1.setAction(1);
					sp_wel0.setAction(1);
					sp_title.setAction(1);
				}
				break;
				//游戏菜单的点击
			case 3:
				// Only a release on the selected row opens it.
				if(isCanTouch && pointTouch(90, 240-(6-s_menustate)*40, 140, 40, X, Y)){

					switch(s_menustate){
					case 1:		//开始游戏
						setGameState(7);
						break;
					case 2:		//设置
						setSelect = 0;
						setGameState(8);
						break;
					case 3:		//帮助
						setSelect = 1;
						setGameState(9);
						break;

					case 4:		//关于
						setSelect = 3;
						setGameState(10);
						break;

					case 5:		//退出
						MainActivity.isPause = true;
						MainActivity.micro.exitGame();
						break;

					}
				}
				break;
				/************************游戏中的点击控制***************************/
			case 4:
				
				Log.i("test", "x========" + (-s_map.map_offx + X) / 64);
				
				if(!MainActivity.isPause){

					switch (s_ingamestate) 
					{
					case 0:
					case 1:
					case 2:
					case 3:
						// Taps are only considered above y 190, which leaves the shop strip out;
						// tapping a standing tower opens its upgrade/sell overlay.
						if(pointTouch(0, 0, 320, 190, X, Y)){

							s_seltower_X = X;
							s_seltower_Y = Y;

							if(checkBuild(getViewX() , getViewY()) && !checkOldBuild()){

								setIngameS(6);

							}
						}	
						break;
					case 4:		//拖拽建塔

						// On release: a sold tower's cell is rebuilt, a standing tower's cell
						// cancels, a map value of 1 builds a new tower, and anything else cancels.
						int xx = getViewX();
						int yy = getViewY();

						//判断是否为拖拽到老塔
						if(checkBuild(xx , yy))
						{
							//升级中叠塔判断
							if(checkOldBuild())//老塔
							{
								s_oneortwo = true;
								//可以建塔了
								buildTower();
							}else{//新塔

								//回到初始状态
								backIngameS();
							}

						}else if( MAP_ARRAY[s_lv][yy][xx] == 1)//首次建塔
						{
							
							s_oneortwo = false;
							
							buildTower();

						}else{
							
							backIngameS();
						}

						// Cleared after buildTower, which still reads the type for price and kind.
						s_tower_select = -1 ;
						break;

					case 6:		//升级出售

						// Touch points are moved into world coordinates by subtracting the map
						// offset, to match the world positions drawn by drawupsail.
						if(pointTouch(s_temp.getTowerX()*64 + 64 + 8, s_temp.getTowerY()*64, bit_towernow[0].getWidth(),  bit_towernow[0].getHeight(), X - s_map.map_offx, Y - s_map.map_offy))
						{
							//是否是可以升级的
							if(s_temp.getLevel() < (TOWER_MAX_LEVEL[s_temp.getType()] - 1) )
							{
								//是否钱够
								boolean canup = false;
								//价钱
								int price = s_temp.getPrice(s_temp.getLevel() + 1);

								//条件
								if(s_money >= price){

									canup = true;
								}
								if(canup){
									// Upgrading costs the next level's price; a maxed or
									// unaffordable tower leaves the overlay open.
									s_temp.upLevel();
									//钱数处理
									Money( -price);
									//播放升级声音
									GameSound.playSound(MainActivity.micro, GameSound.soundid_uplevel , 0 );

									//回到初始状态
									backIngameS();
								}
							}
						}else if(pointTouch(s_temp.getTowerX()*64 - 8 - bit_towernow[0].getWidth(), s_temp.getTowerY()*64, bit_towernow[0].getWidth(),  bit_towernow[0].getHeight(), X - s_map.map_offx, Y - s_map.map_offy))
						{


							//设置塔不在地图上显示
							s_temp.destroy();//消灭老塔bitmap相关

							//设置为清除状态
							delIntTower(s_level_point);

							//退钱
							Money(s_temp.getSell());

							//播放出售声音
							GameSound.playSound(MainActivity.micro, GameSound.soundid_sail, 0 );

							//回到初始状态
							backIngameS();

						}else{
							//回到初始状态
							backIngameS();
						}
						break;
					case 9:		//胜利
						if(isCanTouch == true){
							sp_win.setAction(1);
							sp_wel0.setAction(1);
						}
						break;
					case 10:	//失败
						if(isCanTouch == true){
							sp_fail.setAction(1);
							sp_wel1.setAction(1);
						}
						break;

					}


				}else{

					// While paused, only the pause menu reacts, using the row chosen on
					// ACTION_DOWN.
					if(s_ingamestate == 11 ){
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
			case 7:		//选关
				int ch_w = 80;
				int ch_h = 80;
				int ch_startX = 160-ch_w-(ch_w>>1);
				int ch_startY = 120-ch_h; 


				// ACTION_DOWN has already set s_choice for an unlocked cell, so one tap selects
				// and starts it, while a tap on a locked cell starts nothing.
				if(pointTouch(ch_startX,ch_startY, ch_w, ch_h, X, Y)){
					if(s_choice == 0){
						s_lv = s_choice;
						setGameState(21);
					}
				}else if(pointTouch(ch_w+40,ch_startY, ch_w, ch_h, X, Y)){
					if(s_choice == 1){
						s_lv = s_choice;
						setGameState(21);
					}
				}else if(pointTouch(ch_startX+160,ch_startY, ch_w, ch_h, X, Y)){
					if(s_choice == 2){
						s_lv = s_choice;
						setGameState(21);
					}
				}else if(pointTouch(ch_startX,ch_h+40, ch_w, ch_h, X, Y)){
					if(s_choice == 3){
						s_lv = s_choice;
						setGameState(21);
					}
				}else if(pointTouch(ch_w+40,ch_h+40, ch_w, ch_h, X, Y)){
					if(s_choice == 4){
						s_lv = s_choice;
						setGameState(21);
					}
				}else if(pointTouch(ch_startX+160 ,ch_h+40, ch_w, ch_h, X, Y)){
					if(s_choice == 5){
						s_lv = s_choice;
						setGameState(21);
					}
				}else if(pointTouch(160 - (bit_choice.getWidth() >> 1), 120 - 40 + (bit_choice.getHeight() >> 1), 80, 40, X, Y))
				{


					s_lv = s_choice;
					setGameState(21);

				}
				if(pointTouch(160 + (bit_choice.getWidth()>>1) - 40, 120 - (bit_choice.getHeight()>>1), 40, 40, X, Y))
				{

					setGameState(3);
				}

				break;
			case 8:		//设置

				//返回菜单
				if(pointTouch(160 + (bit_choice.getWidth()>>1) - 40, 120 - (bit_choice.getHeight()>>1), 40, 40, X, Y))
				{
					setGameState(3);
					break;
				}

				break;
			case 9:		//帮助
				if(pointTouch(160 + (bit_choice.getWidth()>>1) - 40, 120 - (bit_choice.getHeight()>>1), 40, 40, X, Y))
				{
					setGameState(3);
				}
				//设置哪一个
				int start_x =  160 - (bit_menufrm.getWidth()>>1) + 40;
				int start_y = 120 - (bit_menufrm.getHeight()>>1);
				int one_w = bit_frmsel.getWidth()/4;

				// Two tabs, each a quarter of the strip wide, choose help pages 1 and 2.
				for(int i = 0 ; i < 2 ; i++){
					if(pointTouch(one_w*i + start_x , start_y, one_w,  bit_frmsel.getHeight(), X, Y)){

						setSelect =  i+1;
					}
				}

				break;

			case 10:	//关于
				if(pointTouch(160 + (bit_choice.getWidth()>>1) - 40, 120 - (bit_choice.getHeight()>>1), 40, 40, X, Y))
				{
					setGameState(3);
					break;
				}
				
				break;

			}
			break;

		case MotionEvent.ACTION_MOVE:

			switch(s_gamestate){

			case 4:

				// Only a drag in progress follows the finger, with the same 32 px lift.
				if(s_ingamestate == 4 && s_ingamestate != 6 && !MainActivity.isPause)
				{
					s_seltower_X = X ;
					s_seltower_Y = Y - 32 ;			
				}
				break;
			}
		}

		return true;
	}

	//判断点是否包含在矩形内
	public boolean pointTouch(float x, float y, float w, float h,
			float px, float py) {

		// Edges are inclusive, so a point on a shared border matches both boxes; loops without a
		// break keep the later one.
		if( px >= x && px <= (x + w) )
		{
			if( py >= y && py <= (y + h) )
			{
				return true;
			}
		}

		return false;
	}






	//方向键和确认键(19-23)交给nowKeyCode，其它键(返回键)留给MainActivity
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		if(keyCode < KeyEvent.KEYCODE_DPAD_UP || keyCode > KeyEvent.KEYCODE_DPAD_CENTER)return false;
		nowKeyCode = keyCode;
		return true;
	}

	//释放游戏中的按键
	public static void releaseKey(){
		nowKeyCode = 0;
	}

	public static void setGameState(int state){
		//游戏状态
		if(state < -1)return;
		// Loading states restart their step counter so the loader begins at case 0.
		if(state >= 20){
			s_loadstep = 0;
		}
		s_delay = 0;
		ff_y = 0;
		isCanTouch = false;

		// Clearing these per-screen values means no selection, scroll or tap permission carries
		// over to the next screen.
		menuSel = -1;
		s_laststate = s_gamestate;
		s_gamestate = state;

	}


	// ////////// 计时系统
	static void countUp()
	{
		// Running counters gain one per unpaused frame. At 2^30 frames, about 410 days at 33 ms,
		// they wrap back to 1 instead of overflowing.
		for (int i = 0; i < s_Alltime.length; i++) {
			if (s_Alltime[i] < 1)continue;
			s_Alltime[i]++;

			if (s_Alltime[i] >= 1024 * 1024 * 1024) {
				s_Alltime[i] = 1;
			}
		}
	}


	/**
	 * A started timer is still above 0 after it wraps, because it wraps to 1.
	 */
	static boolean checkStart(int countname) {
		return s_Alltime[countname] > 0;
	}

	static void countStart(int countname) {
		s_Alltime[countname] = 1;
	}

	static void countStop(int countname) {
		s_Alltime[countname] = 0;
	}

	/**
	 * count 1 gives 0 ms and count 31 gives 990 ms; a stopped timer gives -33.
	 */
	static int getTime(int countname) // 返回计时器经过的毫秒数，每帧按33毫秒计
	{
		int nowtime = (s_Alltime[countname] - 1) * 33;

		return nowtime;
	}

	/**
	 * A stopped timer never reports as having reached its time.
	 */
	static boolean getTime(int countname, int time) // 计时器是否已达到传入的毫秒数
	{
		if (s_Alltime[countname] == 0)return false;
		return getTime(countname) >= time;

	}

	// ///////////////////************************ 文字相关

	//画带描边的文字方法
	public static void t_DrawFiveStr(Canvas g, int colorw, int colorn, String str, int x, int y){
		// The outline color is drawn at four diagonal 1 px offsets, then the main color in the
		// middle; OR with 0xff000000 makes both colors fully opaque.
		s_paint.setColor(colorn|0xff000000);
		g.drawText(str, x - 1, y - 1, s_paint);
		g.drawText(str, x + 1, y - 1, s_paint);
		g.drawText(str, x - 1, y + 1, s_paint);
		g.drawText(str, x + 1, y + 1, s_paint);
		s_paint.setColor(colorw|0xff000000);
		g.drawText(str, x, y, s_paint);
	}

	// 画空心矩形的方法
	public static void t_DrawRect(Canvas g, int color, int x, int y, int w, int h){
		//重新定义裁剪区域
		TDUI.setClip(g, x, y, w, h);

		// The clip is set to the rectangle's bounds before drawing and then reset to the world
		// size.
		TDUI.setColor(color);
		TDUI.drawRect(g, x, y, w, h);

		//要记得清除裁剪区间啊，切记
		TDUI.setClip(g, 0, 0, 576, 640);
	}


	// 画弧形的方法
	public static void t_DrawArc(Canvas g, int color, int x, int y, int r){
		TDUI.setColor(color);
		// Passes the diameter, twice r.
		TDUI.drawArc(g, x, y, r << 1);
	}


	// 画矩形的方法
	public static void t_FillRect(Canvas g, int color, int x, int y, int w, int h){

		//重新定义裁剪区域
		TDUI.setClip(g, x, y, w, h);

		// Clipped to the rectangle while filling, then reset to the world size.
		TDUI.setColor(color);
		TDUI.fillRect(g, x, y, w, h);

		//要记得清除裁剪区间啊，切记
		TDUI.setClip(g, 0, 0, 576, 640);
	}



	// 画圆角矩形的方法
	public static void t_FillRdRect(Canvas g, int color, int x, int y, int w, int h){
		TDUI.setColor(color);
		TDUI.fillRoundRect(g, x, y, w, h, 16, 16);
	}

	// 画直线的方法
	public static void t_drawLine(Canvas g, int color, int x, int y, int x2, int y2){
		TDUI.setColor(color);
		TDUI.drawLine(g, x, y, x2, y2);
	}


	// 画实心圆的方法
	public static void t_FillArc(Canvas g, int color, int x, int y, int r){
		TDUI.setColor(color);
		TDUI.fillArc(g, x, y, r << 1);
	}


	// 透明度的数据数组
	static int[] s_alpha = null;
	
	/**
	 * Fills the buffer that t_FillAlphaRect draws with one repeated color value; it must run
	 * before that method is used.
	 */
	static void initAlpha(){
		
		s_alpha = new int[480 * 160];
		
		
		for(int i = 0 ; i < s_alpha.length ; i++ ){
			
			s_alpha[i] = 0x80FF0000;
		}
	}
	
	
	// 画透明度的方法
	public static void t_FillAlphaRect(Canvas g, int x, int y, int w, int h){
		
		//重新定义裁剪区域
		TDUI.setClip(g, x, y, w, h);				
		
		//画图
		TDUI.drawRGB(g, s_alpha, 0, 0, x, y, w, h, true);
		
		//要记得清除裁剪区间啊，切记
		TDUI.setClip(g, 0, 0, 576, 640);
	}


	//在裁剪区域内画图
	public static void t_drawImage(Canvas g, Bitmap img, int c_x, int c_y, int c_w, int c_h, int img_x, int img_y){

		// Clipping lets callers show only part of a larger strip bitmap placed at (img_x, img_y).
		TDUI.setClip(g, c_x, c_y, c_w, c_h);

		//在此贴图
		g.drawBitmap(img, img_x, img_y, s_paint);

		//要记得清除裁剪区间啊，切记
		TDUI.setClip(g, 0, 0, 576, 640);

	}

	public static void t_drawImage(Canvas g, Bitmap img, int c_x, int c_y, int img_x, int img_y){

		t_drawImage(g, img, c_x, c_y, img.getWidth(), img.getHeight(), img_x, img_y);
	}


	public static void t_drawImage(Canvas g, Bitmap img, int img_x, int img_y){

		t_drawImage(g, img, img_x, img_y, img.getWidth(), img.getHeight(), img_x, img_y);
	}


	//将图片缩放到指定的宽高
	public static Bitmap zoomBirmap(Bitmap bitmap, double w ,double h){
		// The scale factors are the target size over the source size: 64 px to 160 px is 2.5. The
		// filter argument smooths the scaled result.
		int width = bitmap.getWidth();   //获取资源位图的宽
		int height = bitmap.getHeight();  //获取资源位图的高
		Matrix matrix  = new Matrix();  
		float scaleWidht = (float) ((w )/width);
		float scaleHeight = (float) (( h)/height);
		matrix.postScale(scaleWidht,scaleHeight);   //通过缩放比率，图片要放大，则乘以比率
		Bitmap newBit = Bitmap.createBitmap(bitmap,0,0,width, height, matrix, true);   
		return newBit;
	}


	/**
	 * The strip holds digits 0 to 9 side by side, and transInt always yields four positions, so at
	 * most four digits are drawn, right-aligned.
	 */
	public static void t_drawNum(Canvas g, Bitmap img, int x, int y, int num){

		//每一个数字图片的宽和高
		int nw = img.getWidth() / 10;
		int nh = img.getHeight();

		//将整数处理成字节数组
		byte[] n = transInt( num );

		//开始画图
		for(int i = 0 ; i < n.length ; i++)
		{
			t_drawOneNum(g, img, (x + i*nw), y, n[i], nw, nh);
		}

	}


	public static void t_drawOneNum(Canvas g, Bitmap img, int x, int y, int num, int w, int h){

		if(num >= 0 && num <= 9)
		{
			// Shifts the strip left by num widths so that digit num falls in the clip: digit 3
			// with 8 px digits draws the strip at x - 24.
			int nx = x - num*w;

			t_drawImage(g, img, x, y, w, h, nx, y);
		}

	} 


	/**
	 * Fills positions from the right. 57 becomes {-1, -1, 5, 7}: once the digits run out, each
	 * remaining slot gets -1, which t_drawOneNum skips. 12345 keeps its last four digits, 2345.
	 */
	static byte[] transInt(int num){

		byte[] result = new byte[4];
		int temp = num;
		for(int i = 3 ; i > -1 ; i--){

			result[i] = (byte)(temp % 10);

			if(temp > 9) temp  /= 10;
			else temp = -1;
		}

		return result;
	}


	/**
	 * A killed monster leaves the alive count and pays out its value.
	 */
	public static void checkScore(int value, int index)
	{
		delMon(index);
		Money(value);
	}

	/**
	 * Decodes with the static context saved by the constructor.
	 */
	public static Bitmap createBmp(int id)
	{
		return BitmapFactory.decodeResource(ct.getResources(), id);
	}
	public Bitmap[] createBmp(int[] id , int num)
	{
		Bitmap[] bmp = new Bitmap[num];
		for(int i = 0 ; i < bmp.length ; i++)
		{

			Resources res = ct.getResources();
			bmp[i] = BitmapFactory.decodeResource( res , id[i] );

		}

		return bmp;
	}

	//主循环控制线程
	@Override
	public void run() {
		// Each pass is one frame: draw, scroll the hint, advance timers when unpaused, then sleep
		// whatever is left of 33 ms. Timers count frames, so slow frames stretch game time.
		while(flag) {
			Canvas c = null;
			s_frameTimer = System.currentTimeMillis();
			// Any exception, including drawing into a null canvas when lockCanvas fails, is
			// printed and the loop goes on. The finally block still posts any canvas that was
			// locked.
			try {
				c = sh.lockCanvas();
				this.onDraw(c);
				//提示文字滚动
				if( s_gamestate == 4 && ! MainActivity.isPause ){
					
					if(tishi_x > -1000){
						tishi_x-=5;						
					}
					
				}
				
				if(!MainActivity.isPause) {
					countUp( );
				}
				long temp = System.currentTimeMillis() - s_frameTimer;
				if(33 - temp < 0) {
					temp = 0;
				}else {
					temp = 33 - temp;
				}
				Thread.sleep(temp);
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally{
				if (c != null) {
					sh.unlockCanvasAndPost(c);
				}
			}
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	/**
	 * Each new surface gets a new loop thread; flag is set before start so the loop does not exit
	 * immediately.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		t1 = new Thread(this);
		flag = true;
		t1.start();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.i("test", "-----------exit-----------");
		// The loop exits after finishing its current frame, and the surface waits for that.
		flag = false;
		try {
			t1.join();
		} catch (InterruptedException e) {
		}
	}

}
