/*
 * Runs a tower-defence game on a SurfaceView. surfaceCreated starts a render thread whose run loop
 * locks the canvas about every 33 ms, calls onDraw, scrolls the wave tip and advances the frame
 * timers in s_Alltime. onDraw dispatches on the static s_gamestate: it either paints one screen
 * (logo, music prompt, welcome, menu, level choice, settings, help or play) or runs one step of a
 * loader, which bumps s_loadstep each frame and calls setGameState when it is done. During play,
 * updateIngame dispatches again on s_ingamestate for the countdowns, wave combat, tower placement,
 * the upgrade/sell overlay, win, loss and the pause menu. onTouchEvent and onKeyDown run on the UI
 * thread and only change these shared static fields, which the next frame reads, while the load_*
 * and clear* methods create and drop the static bitmaps and sprites.
 */
package com.xz.myzb.md;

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
 * Nearly every field is static, so whichever instance was built last shares one game state with
 * the static helpers, and the render thread and input callbacks read and write the same values.
 */
public class TDView_m extends SurfaceView implements Runnable, SurfaceHolder.Callback, TDCONST {

    public Thread t1 = null;
    /**
     * Written by surfaceCreated and surfaceDestroyed on the UI thread and read by the run loop on
     * the render thread, so it is volatile to let the loop see the stop request.
     */
    public volatile boolean flag = false;
    public SurfaceHolder sh = null;
    public static Context ct = null;
    public static Paint s_paint = new Paint();//画笔
    public static Canvas screen_canvas;
    static Canvas game_canvas;
    /**
     * Frame counter used by paintWel to blink the continue prompt; setGameState resets it to 0.
     */
    static int s_delay = 0;
    /**
     * Last accepted D-pad key code, with 0 for none; menukey and paintChoice poll it each frame
     * and call releaseKey so that one press acts once.
     */
    static int nowKeyCode = 0;
    /**
     * Top-level screen: -1 exit, 0 logo, 1 music prompt, 2 welcome, 3 menu, 4 play, 7 level
     * choice, 8 settings, 9 and 10 help, and 20, 21, 22 and 24 are multi-frame loaders.
     */
    public static int s_gamestate = 0;
    static int s_laststate = 0;
    /**
     * Highlighted menu row. -1 means the menu sprite is still running its intro, and rows run from
     * 2 to 6, which is also the action index passed to sp_menu.
     */
    static int s_menustate = -1;
    /**
     * Step counter of the active loader. Each load/restart call increments it once per frame, and
     * setGameState resets it to 0 for every state of 20 or more.
     */
    static int s_loadstep = 0;
    static long s_frameTimer = 0;
    /**
     * Frame timers by slot: 0 times the logo, 1 the start of a round, 2 the level countdown and 4
     * monster spawning. A value of 0 means stopped and n>0 means running for n-1 counted frames.
     */
    static int[] s_Alltime = new int[5];//总共设置5个时间
    /**
     * Gate for touch input on animated screens; setGameState clears it, and a screen sets it once
     * its intro animation has finished.
     */
    static boolean isCanTouch = false;
    /**
     * 怪物资源ID,根据资源文件自己更改
     */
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
                    {R.drawable.sprite_52u, R.drawable.sprite_52l, R.drawable.sprite_52d}}
    };
    /**
     * 炮塔资源
     */
    static int tower_id[][] = {
            {R.drawable.tower0_0, R.drawable.tower0_1, R.drawable.tower0_2, R.drawable.tower0_3, R.drawable.tower0_4},
            {R.drawable.tower1_0, R.drawable.tower1_1, R.drawable.tower1_2, R.drawable.tower1_3, R.drawable.tower1_4},
            {R.drawable.tower2_0, R.drawable.tower2_1, R.drawable.tower2_2},
            {R.drawable.tower3_0, R.drawable.tower3_1, R.drawable.tower3_2},
            {R.drawable.tower4_0, R.drawable.tower4_1},
            {R.drawable.tower5_0, R.drawable.tower5_1, R.drawable.tower5_2, R.drawable.tower5_3},
            {R.drawable.tower6_0, R.drawable.tower6_1, R.drawable.tower6_2},
            {R.drawable.tower7_0, R.drawable.tower7_1, R.drawable.tower7_2, R.drawable.tower7_3, R.drawable.tower7_4},
            {R.drawable.tower8_0}
    };

    static int nowId = 0;//选择地块
    /**
     * Tower type picked in the shop, -1 for none; the release that ends placement mode sets it
     * back to -1.
     */
    static int s_tower_select = -1;//选择要建的塔的类型
    static int s_seltower_X = 0;//选择时，选择框的位置X
    static int s_seltower_Y = 0;//选择时，选择框的位置Y
    /**
     * Selected tab on the settings and help screens, which indexes STR_HELP; menu and touch
     * handlers set it before entering states 8 to 10.
     */
    public static int setSelect = 0;
    /**
     * Line count of the last string wrapped by drawStaticStr; paintHelp uses it to space the next
     * paragraph.
     */
    static int strHang = 0;
    /**
     * Vertical offset added to help text for tabs 2 and 3; setGameState resets it to 0 on every
     * state change.
     */
    public static int ff_y = 0;
    /**
     * Level cell selected on the level-choice grid, 0 to 5, laid out three per row.
     */
    static int s_choice = 0;
    /**
     * Number of unlocked levels, from 1 to 6; levels 0 to s_lockchoice-1 can be chosen. Winning
     * the highest unlocked level raises it, and shared stores and restores it.
     */
    static int s_lockchoice = 1;
    /**
     * Pause-menu row under the last touch-down, -1 for none; a release while paused acts on it.
     */
    static int menuSel = -1;
    static int s_translate = 0;
    /**
     * True while the hurt flash animation is playing; setTrans starts it and getHurt ends it when
     * the sprite reports its last frame.
     */
    static boolean s_istrans = false;
    /**
     * Chooses what buyOK does: false adds a new tower, true rebuilds the sold tower found at
     * s_level_point.
     */
    static boolean s_oneortwo = false;
    /**
     * Parallel per-tower arrays indexed by the tower's position in s_tower, so a level holds at
     * most 100 towers; load_ingame and restartGame reallocate them.
     */
    static int[] s_tower_draw = new int[100];
    static int[] s_tower_x = new int[100];
    static int[] s_tower_y = new int[100];
    /**
     * Per-slot build state as written by addIntTower, addTower2 and delIntTower, with the meanings
     * given at delIntTower.
     */
    static byte[] s_tower_be = new byte[100];
    /**
     * In-play sub-state: 0 round start, 1 level countdown, 2 combat, 4 placing a tower, 6
     * upgrade/sell overlay, 9 win, 10 loss, 11 pause menu.
     */
    public static int s_ingamestate = 0;
    /**
     * Sub-state saved by setIngameS before each change. States 4 and 6 use it to keep the
     * underlying round running, and backIngameS returns to it.
     */
    static int s_old_ingame = 0;
    /**
     * Static initialisers run in textual order and s_lv is declared later, so this reads index 0;
     * initGame sets the real amount for the chosen level.
     */
    static int s_money = TDView_m.LEVEL_START_MONEY[TDView_m.s_lv];
    /**
     * Zero-based index of the current wave in LEVLE_MON_START_TL[s_lv]; the HUD shows s_round+1.
     */
    static int s_round = 0;
    static int s_hp = 10;
    static int s_allmon = 0;
    /**
     * Whole countdown seconds elapsed in state 1, taken from timer 2 by updateWait and compared
     * with LEVEL_TIME[s_lv].
     */
    static int s_freshtime = 0;
    static int nowMediaID = 0;
    //bit
    static Bitmap bit_logo;
    static Bitmap bit_load0;//进度条底
    static Bitmap bit_load1;//进度条
    static Bitmap bit_loadbg;//加载背景
    public static Bitmap bit_mapScreen;//背景
    static Bitmap bit_gameScreen;//人物
    /**
     * One slot per level; only bit_map[s_lv] is filled, by load_ingame or restartGame, and init
     * replaces the array.
     */
    static Bitmap[] bit_map;
    static Bitmap bit_towericon;
    static Bitmap[] bit_towernow;//建塔界面
    static Bitmap[] bit_towernot;//灰色
    static Bitmap bit_bgred;
    static Bitmap bit_bgblue;
    static Bitmap bit_bggray;
    static Bitmap bit_buton;
    static Bitmap bit_start;
    static Bitmap bit_set;
    static Bitmap bit_pause;
    static Bitmap bit_money;
    static Bitmap bit_score;
    static Bitmap bit_scoreicon;
    static Bitmap bit_hpicon;
    static Bitmap bit_sou;
    static Bitmap bit_num0;
    static Bitmap bit_num1;
    static Bitmap bit_num2;
    static Bitmap bit_clock;
    static Bitmap bit_greenround;//攻击范围
    static Bitmap bit_redround;
    static Bitmap bit_shengji;//升级
    static Bitmap bit_shengjinot;
    static Bitmap bit_sail;//卖出
    static Bitmap bit_moneyicon;
    static Bitmap bit_moneybg;
    static Bitmap bit_hprect;
    static Bitmap bit_menuin;
    static Bitmap bit_menusel;
    static Bitmap bit_closesound;
    static Bitmap bit_opensound;
    public Map s_map;
    public SpriteX sp_title;//标题
    public SpriteX sp_menu;//菜单
    public SpriteX sp_wel0;//门
    public SpriteX sp_wel1;
    public SpriteX sp_win;//胜利标志
    public SpriteX sp_fail;//失败标志
    static Bitmap bit_jixu;//点击继续
    static Bitmap bit_welbg;//背景
    static Bitmap bit_choice;//选关界面
    static Bitmap bit_choicesel;//选择框
    static Bitmap bit_guansou;//锁
    static Bitmap bit_menufrm;//设置、帮助界面
    static Bitmap bit_frmsel;
    static Bitmap bit_soundsel;//开关
    static Bitmap bit_duigou;
    public static SpriteX sp_hurt;//屏幕被攻击效果
    /**
     * 子弹资源
     */
    static SpriteX sp_bullet0, sp_bullet2, sp_bullet3;
    static SpriteX[] sp_bullet1;
    static SpriteX[] sp_bullet5;
    static SpriteX[] sp_bullet6;
    static SpriteX[] sp_bullet8;
    /**
     * 其他效果资源
     */
    static SpriteX sp_effect, sp_xue, sp_die, sp_ice;
    static SpriteX sp_tower8effect;
    /**
     * Monster sprites indexed [type][level][direction], with directions U, L and D at 0 to 2;
     * load_ingame fills the entries for the six MONTER_FRESH types.
     */
    static SpriteX[][][] sp_monster;
    /**
     * Tower sprites indexed [type][level]; step 20 of load_ingame fills only the five types in
     * TOWER_LV[s_lv], up to TOWER_MAX_LEVEL of each.
     */
    static SpriteX[][] sp_tower;
    /**
     * Fixed pool of 20 monsters created at the level's start tile; the wave entry index i is
     * spawned into s_monster[i], so a wave can have at most 20 entries.
     */
    static Monster[] s_monster;
    /**
     * Towers in build order. Sold towers stay in the vector, so an index here is also the slot in
     * the s_tower_* arrays.
     */
    static Vector s_tower;
    /**
     * Tower last found by checkBuild; the upgrade/sell overlay and the touch handler for state 6
     * act on it.
     */
    static Tower s_temp;
    /**
     * Current level index, 0 to 5, which selects rows in every per-level table.
     */
    static int s_lv = 0;

    /**
     * Registers this view for surface callbacks so that the render thread starts with the surface,
     * makes it focusable so onKeyDown receives D-pad keys, and starts timer 0 for the logo screen,
     * since s_gamestate starts at 0.
     */
    public TDView_m(Context context) {
        super(context);
        ct = context;
        sh = this.getHolder();
        sh.addCallback(this);
        setFocusable(true);
        setFocusableInTouchMode(true);
        init();
        countStart(0);
        s_lv = 0;
    }

    /**
     * Replaces the map bitmap array with six empty slots; initGame calls it too, so references
     * held here are dropped when a level starts.
     */
    public static void init() {
        bit_map = new Bitmap[6];

    }


    /**
     * Called by the run loop once per frame with the locked surface canvas. Painter states draw
     * one screen, while loader states draw the progress bar and run one load step, so loading is
     * spread over many frames.
     */
    protected void onDraw(Canvas g) {

        s_paint.setTextSize(20);
        switch (s_gamestate) {
            // Switches to state 3 in the same frame so the exit request is posted only once;
            // exitGame is posted to the UI thread because onDraw runs on the render thread.
            case -1:
                setGameState(3);
                MainActivity.isPause = true;
                MainActivity.micro.runOnUiThread(new Runnable() {public void run() {MainActivity.micro.exitGame();}});
                break;
            case 0: {
                updateLogo(g);
                break;
            }
            case 1: {
                paintPlay(g);

                break;
            }
            case 2: {
                paintWel(g);
                break;
            }
            case 3: {
                paintMenu(g);
                menukey();
                break;
            }
            case 4: {
                updateIngame(g);
                break;
            }
            case 7: {
                paintChoice(g);
                break;
            }
            case 8: {
                paintSet(g);
                break;
            }
            case 9:
            case 10: {
                paintHelp(g);
                break;
            }
            // Each loader pairs with its step count as the bar maximum: 20 for the menu, 35 for a
            // level, 30 for the welcome screen and 20 for a restart.
            case 20: {
                PaintLoading(20, g);
                load_menuBack();
                break;
            }
            case 21: {
                PaintLoading(35, g);
                load_ingame();
                break;
            }
            case 22: {
                PaintLoading(30, g);
                load_Wel();
                break;
            }
            case 24: {
                // Here the step runs before the bar is drawn, so the bar already shows the
                // incremented s_loadstep.
                restartGame();
                PaintLoading(20, g);
                break;
            }
        }
        super.onDraw(g);
    }

    /**
     * Draws the settings screen: one tab cut from the bit_frmsel sheet, the two halves of the
     * sound switch, and a check mark on the row that matches GameSound.s_sound.
     */
    public void paintSet(Canvas g) {
        int f_x = 240 - (bit_menufrm.getWidth() >> 1);
        int f_y = 160 - (bit_menufrm.getHeight() >> 1);

        // bit_frmsel holds four tab columns and two rows, with the selected look on top and the
        // unselected look below; f_w and f_h are one cell.
        int f_w = bit_frmsel.getWidth() / 4;

        int f_h = bit_frmsel.getHeight() >> 1;
        int f_jl = 2;
        g.drawBitmap(bit_welbg, 0, 0, s_paint);
        g.drawBitmap(bit_menufrm, f_x, f_y, s_paint);
        // Runs only for tab 0; the clip shows one cell and the bitmap offset picks the row, f_h
        // higher for the unselected look.
        for (int i = 0; i < 1; i++) {
            TDUI.setClip(g, f_x + 45 + (i - 0) * (f_w + f_jl), f_y + 6, f_w, f_h);
            if (i == setSelect) {
                g.drawBitmap(bit_frmsel, f_x + 45 - f_w * 0 + (i - 1) * f_jl, f_y + 6, s_paint);
            } else {
                g.drawBitmap(bit_frmsel, f_x + 45 - f_w * 0 + (i - 1) * f_jl, f_y + 6 - f_h, s_paint);
            }
        }
        //声音开关
        TDUI.setClip(g, 240 - (bit_soundsel.getWidth() >> 1), 150 - bit_soundsel.getHeight(), bit_soundsel.getWidth() >> 1, bit_soundsel.getHeight());
        // Clip and bitmap share the same left edge, so only the left half of bit_soundsel shows on
        // the upper row.
        g.drawBitmap(bit_soundsel, 240 - (bit_soundsel.getWidth() >> 1), 150 - bit_soundsel.getHeight(), s_paint);
        TDUI.setClip(g, 240 - (bit_soundsel.getWidth() >> 1), 170, bit_soundsel.getWidth() >> 1, bit_soundsel.getHeight());
        // The bitmap is drawn a full half-width further left than the clip, so the right half of
        // bit_soundsel shows on the lower row.
        g.drawBitmap(bit_soundsel, 240 - bit_soundsel.getWidth(), 170, s_paint);
        TDUI.setClip(g, 0, 0, 576, 640);
        // The check mark sits at the upper row's y when sound is on and at 170 otherwise, beside
        // the switch halves drawn above.
        g.drawBitmap(bit_duigou, 250, GameSound.s_sound ? 150 - bit_soundsel.getHeight() : 170, s_paint);
    }

    /**
     * Help screen. State 9 draws tabs 1 and 2, state 10 draws tab 3, and the text of the selected
     * tab is drawn inside a clipped panel.
     */
    public void paintHelp(Canvas g) {
        s_paint.setTextSize(15);
        int f_x = 240 - (bit_menufrm.getWidth() >> 1);
        int f_y = 160 - (bit_menufrm.getHeight() >> 1);

        int f_w = bit_frmsel.getWidth() / 4;

        int f_h = bit_frmsel.getHeight() >> 1;
        int f_jl = 2;
        g.drawBitmap(bit_welbg, 0, 0, s_paint);
        g.drawBitmap(bit_menufrm, f_x, f_y, s_paint);
        if (s_gamestate == 9) {
            for (int i = 1; i < 3; i++) {
                // Column i of the sheet lines up with its clip: with f_w 100 and i=2 the clip
                // starts at f_x+147 and the bitmap at f_x-53, whose column 2 starts at f_x-53+200
                // = f_x+147.
                TDUI.setClip(g, f_x + 45 + (i - 1) * (f_w + f_jl), f_y + 6, f_w, f_h);
                if (i == setSelect) {
                    g.drawBitmap(bit_frmsel, f_x + 45 - f_w * 1 + (i - 1) * f_jl, f_y + 6, s_paint);
                } else {
                    g.drawBitmap(bit_frmsel, f_x + 45 - f_w * 1 + (i - 1) * f_jl, f_y + 6 - f_h, s_paint);
                }
            }
        } else {
            for (int i = 3; i < 4; i++) {
                TDUI.setClip(g, f_x + 45 + (i - 1) * (f_w + f_jl), f_y + 6, f_w, f_h);
                if (i == setSelect) {
                    g.drawBitmap(bit_frmsel, f_x + 45 - f_w * 1 + (i - 1) * f_jl, f_y + 6, s_paint);
                } else {
                    g.drawBitmap(bit_frmsel, f_x + 45 - f_w * 1 + (i - 1) * f_jl, f_y + 6 - f_h, s_paint);
                }
            }
        }
        // Limits text to the panel's inner area so wrapped or scrolled lines do not spill outside
        // it.
        TDUI.setClip(g, f_x + 50, f_y + 50, bit_menufrm.getWidth() - 80, 210);
        if (setSelect == 1) {
            for (int i = 0; i < STR_HELP[setSelect].length; i++) {
                // Paragraph i starts i*strHang lines down, where strHang is the line count left by
                // the previous drawStaticStr call, and each line is 21 px tall.
                drawStaticStr(g, STR_HELP[setSelect][i], Color.WHITE, f_y + 65 + i * strHang * 21, f_x + 50, 480 - f_x - 40);
            }
        } else if (setSelect == 2 || setSelect == 3) {
            for (int i = 0; i < STR_HELP[setSelect].length; i++) {
                s_paint.setColor(Color.WHITE);
                // Tabs 2 and 3 draw one unwrapped line per entry, shifted by ff_y.
                g.drawText(STR_HELP[setSelect][i], f_x + 50, ff_y + f_y + 65 + i * 21, s_paint);
            }
        }
        TDUI.setClip(g, 0, 0, 480, 320);
    }

    public static void drawStaticStr(Canvas g, String s, int color, int starty, int startx, int endx) {

        // Example: startx 100 and endx 340 give 12 characters per line; a 30-character string
        // gives hang 2 and a 6-character remainder, so three lines and strHang 3.
        int num = (endx - startx) / 20;
        int length = s.length();
        int hang = length / num;
        boolean ishang = length % num != 0;
        s_paint.setColor(color);
        for (int i = 0; i < hang; i++) {
            g.drawText(s, (i * num), (i * num) + num, startx, starty + i * 21, s_paint);
        }
        if (ishang) {
            g.drawText(s, hang * num, length, startx, starty + hang * 21, s_paint);
            // The last partial line counts as an extra line; when the length divides evenly,
            // strHang is just hang.
            strHang = hang + 1;
        } else {
            strHang = hang;
        }
    }

    /**
     * Level-choice screen: locked cells get a padlock, D-pad keys move or confirm s_choice within
     * the unlocked range, and a selection frame is drawn on the chosen cell.
     */
    public void paintChoice(Canvas g) {
        int x = 240 - (bit_choice.getWidth() >> 1);
        int y = 160 - (bit_choice.getHeight() >> 1);
        g.drawBitmap(bit_welbg, 0, 0, s_paint);
        g.drawBitmap(bit_choice, x, y, s_paint);
        // Cell i sits at column i%3 and row i/3 with a 106 px pitch; for example i=4 gives offset
        // (188, 200). Only cells from s_lockchoice up are locked.
        for (int i = s_lockchoice; i < 6; i++) {
            int xx = (i % 3) * 106 + 82;
            int yy = (i / 3) * 106 + 94;
            t_drawImage(g, bit_guansou, x + xx, y + yy);
        }
        // Centre starts the chosen level through loader state 21.
        if (nowKeyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            s_lv = s_choice;
            setGameState(21);
            releaseKey();
        } else if (nowKeyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            // Left from cell 0 wraps to the last unlocked cell, s_lockchoice-1.
            s_choice = s_choice < 1 ? s_lockchoice - 1 : s_choice - 1;
            releaseKey();
        } else if (nowKeyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            // Right past the last unlocked cell wraps to 0.
            s_choice = s_choice > s_lockchoice - 2 ? 0 : s_choice + 1;
            releaseKey();
        } else if (nowKeyCode == KeyEvent.KEYCODE_DPAD_UP) {
            s_choice = s_choice < 3 ? s_choice : s_choice - 3;
            releaseKey();
        } else if (nowKeyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            // Down moves three cells only when the target is unlocked. With s_lockchoice 5, cell 1
            // goes to 4, while cell 2 stays because 5 would be locked.
            s_choice = s_choice > s_lockchoice - 4 ? s_choice : s_choice + 3;
            releaseKey();
        }

        // The frame uses a 105 px pitch from offset (39, 45), so it follows s_choice rather than
        // touch coordinates.
        g.drawBitmap(bit_choicesel, x + 39 + (s_choice % 3) * 105, y + 45 + (s_choice / 3) * 105, s_paint);
    }

    /**
     * D-pad handling for the main menu; up and down cycle s_menustate between 2 and 6 and keep the
     * sp_menu action equal to it.
     */
    public void menukey() {
        if (nowKeyCode == KeyEvent.KEYCODE_DPAD_UP) {
            // Up from the top row, 2, wraps to the bottom row, 6; down at 1397 wraps the other
            // way.
            s_menustate = s_menustate == 2 ? 6 : s_menustate - 1;
            sp_menu.setAction(s_menustate);
            releaseKey();
        } else if (nowKeyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            s_menustate = s_menustate == 6 ? 2 : s_menustate + 1;
            sp_menu.setAction(s_menustate);
            releaseKey();
        } else if (nowKeyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            switch (s_menustate) {
                case 2://进入游戏
                    setGameState(7);
                    break;
                case 3://游戏设置
                    setGameState(8);
                    break;
                case 4:
                    setSelect = 1;
                    setGameState(9);
                    break;
                case 6:
                    setGameState(-1);
                    break;
            }
            releaseKey();
        }

    }

    /**
     * Draws one frame of play. The map and the current sub-state's world are drawn into
     * game_canvas, the bitmap behind it is blitted at the map offset, and the HUD and hurt flash
     * are drawn on top in screen space.
     */
    public void updateIngame(Canvas g) {
        // The save/restore pair around the world drawing keeps clip and matrix changes made by the
        // helpers from reaching later frames.
        game_canvas.save();
        game_canvas.drawColor(Color.BLACK);
        s_map.drawMap(game_canvas);
        Log.i("test", "s_ingamestate==" + s_ingamestate);
        // In states 0, 1, 9, 10 and 11 only updateLogic draws, so monsters stay still; monsters
        // move only in states 2, 4 and 6 through updateWar.
        switch (s_ingamestate) {
            case 0: {
                updateLogic(game_canvas);
                updateStart();
            }
            break;
            case 1: {
                updateLogic(game_canvas);
                updateWait();
            }
            break;
            case 2: {
                addMon();
                updateWar(game_canvas);
                checkWin();
            }
            break;
            // While placing (4) or on the overlay (6), the round keeps going: s_old_ingame picks
            // whether to keep spawning or keep running the countdown that preceded it.
            case 4: {
                if (s_old_ingame != 0 && s_old_ingame != 1) {
                    addMon();
                } else if (s_old_ingame == 0) {
                    updateStart();
                } else if (s_old_ingame == 1) {
                    updateWait();
                }
                updateWar(game_canvas);
                towerMove(game_canvas);
                checkWin();
            }
            break;
            case 6: {
                if (s_old_ingame != 0 && s_old_ingame != 1) {
                    addMon();
                } else if (s_old_ingame == 0) {
                    updateStart();
                } else if (s_old_ingame == 1) {
                    updateWait();
                }
                updateWar(game_canvas);
                drawLevelRound(game_canvas);
                checkWin();
            }
            break;
            case 9: {
                updateLogic(game_canvas);
            }
            break;
            case 10: {
                updateLogic(game_canvas);
            }
            break;
            case 11: {
                updateLogic(game_canvas);
            }
            break;

        }

        // bit_gameScreen is the 576x640 bitmap behind game_canvas; it is shifted by the map scroll
        // offset so the visible part of the world lands on the 480x320 screen.
        g.drawBitmap(bit_gameScreen, s_map.bit_x + s_map.map_offx, s_map.bit_y + s_map.map_offy, s_paint);
        game_canvas.restore();
        // The HUD is drawn after restore so it is not clipped or offset with the world.
        paintUI(g);
        getHurt(g);
    }

    /**
     * Pause-menu panel centred on the 480x320 screen; the highlight moves 40 px per row, matching
     * the 40 px touch rows in onTouchEvent.
     */
    void paintInMenu(Canvas g) {
        int m_x = 240 - (bit_menuin.getWidth() >> 1);
        int m_y = 160 - (bit_menuin.getHeight() >> 1);
        g.drawBitmap(bit_menuin, m_x, m_y, s_paint);
        if (menuSel >= 0) {
            g.drawBitmap(bit_menusel, m_x - 17, m_y - 14 + menuSel * 40, s_paint);
        }
        // Shows the open or closed sound icon according to GameSound.s_sound.
        g.drawBitmap(GameSound.s_sound ? bit_opensound : bit_closesound, bit_closesound.getWidth() + 240, 160 - (bit_closesound.getHeight() >> 1), s_paint);
    }

    /**
     * 屏幕被攻击效果
     *
     * @param g
     */
    void getHurt(Canvas g) {
        // Plays the hurt flash over the screen centre one frame per call until the sprite reports
        // the end, then clears s_istrans.
        if (s_istrans) {
            sp_hurt.paint(g, 240, 160);
            if (sp_hurt.nextFrame2()) {
                s_istrans = false;
            }
        }
    }

    /**
     * Starts the hurt flash from frame 0 of action 0; downHp calls it when a monster gets through.
     */
    static void setTrans() {
        s_istrans = true;
        sp_hurt.setAction(0);
    }

    /**
     * Needs initAlpha to have filled s_alpha first; the tint covers the full 480x320 screen.
     */
    void paintAlphaBG(Canvas g) {
        t_FillAlphaRect(g, 0, 0, 480, 320);
    }

    /**
     * 主要更新人物、塔和子弹的位置绘制
     *
     * @param g
     */
    void updateLogic(Canvas g) {
        // Draws by map row from 0 to 9. In each row monsters come first, then towers, then
        // bullets, so objects lower on the map overdraw those above.
        for (int i = 0; i < 10; i++) {
            updateAll(g, 1, i);
            updateAll(g, 0, i);
            updateAll(g, 2, i);
        }
    }

    /**
     * @param who   绘制什么 0是塔 1是人物 2是子弹
     * @param roady 选择行
     */
    void updateAll(Canvas g, int who, int roady) {
        // Monsters are visited from the highest index down; a monster's row is its y divided by
        // the 64 px tile size.
        if (who == 1) {
            for (int i = getMonNum() - 1; i >= 0; i--) {
                if (s_monster[i].getAlive()) {
                    // Example: y 200 gives row 3, so this monster is drawn during the pass for
                    // roady 3.
                    if (s_monster[i].getY() / 64 == roady)
                        s_monster[i].drawMonster(g, sp_xue, s_map.getOffX(), s_map.getOffY(), sp_monster);
                }
            }
        } else {
            for (int i = 0; i < s_tower.size(); i++) {
                switch (who) {
                    case 0:
                        Tower temp = (Tower) s_tower.elementAt(i);
                        if (temp.getTowerY() == roady) {
                            temp.drawAllTower(g, s_map.getOffX(), s_map.getOffY());
                            // Towers pick targets only while play is live: not on the win or loss
                            // screens and not paused.
                            if (s_ingamestate != 9 && s_ingamestate != 10 && !MainActivity.isPause) {
                                temp.attackAim();
                            }
                        }
                        break;
                    case 2:
                        Tower t = (Tower) s_tower.elementAt(i);
                        // A bullet is drawn in the pass for its own row, not its tower's, so it
                        // layers with whatever it crosses.
                        if (t.m_bullet.getBullet_y() == roady) {
                            t.drawAllBullet(g, s_map.getOffX(), s_map.getOffY());
                        }
                        break;
                }
            }
        }
    }

    /**
     * Placement preview: the range circle and the selected tower sprite follow the tile under the
     * stored touch point, with the sprite anchored at the tile's horizontal centre and bottom
     * edge.
     */
    void towerMove(Canvas g) {
        drawMoveRound(g, getViewX() * 64, getViewY() * 64);
        sp_tower[s_tower_select][0].paint(g, getViewX() * 64 + 32, getViewY() * 64 + 64);
    }

    int getViewX() {
        // Screen x to tile column. Example: map_offx -64 and touch x 100 give (64+100)/64 = 2.
        return (-s_map.map_offx + s_seltower_X) / 64;
    }

    int getViewY() {
        return (-s_map.map_offy + s_seltower_Y) / 64;
    }

    /**
     * 增加第一级塔
     *
     * @param type
     */
    void addTower(int type) {
        // The new tower's index is the current vector size, and addIntTower then reads size-1, so
        // it must run after addElement.
        Tower temp = new Tower(type, s_tower.size());
        int x = getViewX();
        int y = getViewY();
        temp.buildTower(x, y);
        s_tower.addElement(temp);
        addIntTower(x, y);
    }

    /**
     * 增加升级后的塔
     *
     * @param type
     */
    void addTower2(int type) {
        // Rebuilds in place the sold tower at s_level_point, which checkBuild set, and marks its
        // slot as built again.
        Tower temp = (Tower) s_tower.elementAt(s_level_point);
        temp.rebuild(type);
        s_tower_be[s_level_point] = 1;
    }

    /**
     * Marks every draw slot as empty with -1; load_ingame and restartGame call it after
     * reallocating the arrays.
     */
    static void initTower() {
        for (int i = 0; i < s_tower_draw.length; i++) {
            s_tower_draw[i] = -1;
        }
    }

    /**
     * Records the tower's tile and marks slot id as built, where id is the index of the tower just
     * appended to s_tower.
     */
    void addIntTower(int x, int y) {
        int id = s_tower.size() - 1;
        s_tower_draw[id] = id;
        s_tower_x[id] = x;
        s_tower_y[id] = y;
        s_tower_be[id] = 1;
    }

    /**
     * The Tower stays in s_tower and keeps its tile here, so checkBuild still finds it and the
     * tile can be rebuilt.
     */
    void delIntTower(int id) {
        s_tower_be[id] = 2;//0没有(没建塔) 1建着塔 2曾经建过
    }

    /**
     * Tile column of the tower in slot index, as stored by addIntTower.
     */
    static int getTowerX(int index) {
        return s_tower_x[index];
    }

    static int getTowerY(int index) {
        return s_tower_y[index];
    }

    /**
     * 检查得到的坐标处有没有炮塔
     *
     * @param x
     * @param y
     * @return
     */
    static boolean checkBuild(int x, int y) {
        // Linear search for the first tower, live or sold, on tile (x, y). On a hit it also sets
        // s_level_point and s_temp, which checkOldBuild, addTower2, the overlay and the sell
        // branch then use.
        boolean found = false;
        for (int i = 0; i < s_tower.size(); i++) {
            int towerX = getTowerX(i);
            int towerY = getTowerY(i);
            if (x == towerX && y == towerY) {
                found = true;
                s_level_point = i;
                s_temp = (Tower) s_tower.elementAt(i);
                return found;
            }
        }
        return found;
    }

    /**
     * True when the tower last found by checkBuild has been sold; only valid right after a
     * successful checkBuild.
     */
    static boolean checkOldBuild() {
        return s_tower_be[s_level_point] == 2;
    }

    /**
     * s_level_point is the slot of the last tower found by checkBuild; m_round_r is the pixel
     * radius of the range circle now shown, which setIngameS resets to 0.
     */
    static int s_level_point = 0, m_round_r = 0;

    /***
     * 画升级出售框
     * @param g
     */
    void drawLevelRound(Canvas g) {
        // Radius in pixels is range tiles times 64 plus half a tile. Example: range 2 gives 160, a
        // 320 px box whose corner is the tile centre minus 160 on each axis.
        int r = s_temp.getAttRD();
        m_round_r = r * 64 + 32;
        int rx = s_temp.getTowerX() * 64 - m_round_r + 32;
        int ry = s_temp.getTowerY() * 64 - m_round_r + 32;
        // The circle bitmap is rescaled only when its width differs from the diameter, so a tower
        // of the same range reuses it; each rescale works from the bitmap as last scaled.
        if (bit_greenround.getWidth() != m_round_r << 1) {
            bit_greenround = zoomBirmap(bit_greenround, m_round_r << 1, m_round_r << 1);
        }
        g.drawBitmap(bit_greenround, rx, ry, s_paint);
        drawupsail(g);//画升级出售
        // The selected tower is drawn again above the circle so the circle does not hide it.
        sp_tower[s_temp.getType()][s_temp.getLevel()].paint3(g, s_temp.getTowerX() * 64 + 32, s_temp.getTowerY() * 64 + 64, s_temp.m_towerframe, s_temp.m_toweraction);
        TDUI.setClip(g, 0, 0, 576, 640);
    }

    /**
     * 升级出售
     *
     * @param g
     */
    void drawupsail(Canvas g) {
        // Upgrade button 8 px right of the tile and sell button 8 px left of it, each over a
        // coloured box shifted 3 px as a shadow; the hit boxes in onTouchEvent use the same
        // offsets.
        int rx = s_temp.getTowerX() * 64;
        int ry = s_temp.getTowerY() * 64;
        // At the last level of its type the tower gets the grey disabled button and no price.
        if (s_temp.getLevel() >= TOWER_MAX_LEVEL[s_temp.getType()] - 1) {
            g.drawBitmap(bit_bggray, rx + 64 + 8 + 3, ry + 3, s_paint);
            g.drawBitmap(bit_shengjinot, rx + 64 + 8, ry, s_paint);
        } else {
            boolean canup = false;
            int price = s_temp.getPrice(s_temp.getLevel() + 1);
            if (s_money >= price) {
                canup = true;
            }
            if (canup) {
                g.drawBitmap(bit_bgblue, rx + 64 + 8 + 3, ry + 3, s_paint);
                g.drawBitmap(bit_shengji, rx + 64 + 8, ry, s_paint);
            } else {
                g.drawBitmap(bit_bggray, rx + 64 + 8 + 3, ry + 3, s_paint);
                g.drawBitmap(bit_shengji, rx + 64 + 8, ry, s_paint);
            }
            // The next level's price is drawn in the bit_num2 digits under the upgrade button,
            // whether or not it is affordable.
            t_drawNum(g, bit_num2, rx + 64 + 8 + 18, ry + 32, s_temp.getPrice(s_temp.getLevel() + 1));
        }
        //出售
        g.drawBitmap(bit_bgblue, rx - 8 - bit_sail.getWidth() + 3, ry + 3, s_paint);
        // Selling is always offered; the refund shown comes from getSell.
        g.drawBitmap(bit_sail, rx - 8 - bit_sail.getWidth(), ry, s_paint);
        t_drawNum(g, bit_num2, rx - 8 + 18 - bit_sail.getWidth(), ry + 32, s_temp.getSell());
        TDUI.setClip(g, 0, 0, 576, 640);
    }

    /**
     * Range preview for placement: the radius comes from TOWER_ATTACK_ROUND of the selected type,
     * and the circle is green or red according to checkCanBuild on the tile under the finger.
     */
    void drawMoveRound(Canvas g, int x, int y) {
        Log.i("test", "m_round_r====" + m_round_r);
        TDUI.setClip(g, 0, 0, 576, 640);
        int r = TOWER_ATTACK_ROUND[s_tower_select];
        m_round_r = r * 64 + 32;
        int rx = x - m_round_r + 32;
        int ry = y - m_round_r + 32;
        // Green and red bitmaps are rescaled separately, each only when its width no longer
        // matches the diameter.
        if (checkCanBuild(getViewX(), getViewY())) {
            if (bit_greenround.getWidth() != m_round_r << 1) {
                bit_greenround = zoomBirmap(bit_greenround, m_round_r << 1, m_round_r << 1);
            }
            g.drawBitmap(bit_greenround, rx, ry, s_paint);
        } else {
            if (bit_redround.getWidth() != m_round_r << 1) {
                bit_redround = zoomBirmap(bit_redround, m_round_r << 1, m_round_r << 1);
            }
            g.drawBitmap(bit_redround, rx, ry, s_paint);
        }
        TDUI.setClip(g, 0, 0, 576, 640);
    }

    /**
     * A tile holding a tower can take one only if that tower was sold; other tiles are blocked
     * where MAP_ARRAY is 0 or 2 and open for any other value.
     */
    boolean checkCanBuild(int x, int y) {
        if (checkBuild(x, y)) {

            return checkOldBuild();
        } else {
            // MAP_ARRAY is indexed [level][row][column], so y comes before x.
            return MAP_ARRAY[s_lv][y][x] == 0 || MAP_ARRAY[s_lv][y][x] == 2 ? false : true;
        }
    }

    /**
     * 升级、建造返回
     */
    void buyOK() {
        // Ends a purchase: adds or rebuilds according to s_oneortwo, plays the upgrade sound, and
        // returns to the sub-state that was live before placement.
        if (s_oneortwo) {
            addTower2(s_tower_select);
        } else {
            addTower(s_tower_select);
        }
        GameSound.playSound(MainActivity.micro, GameSound.soundid_uplevel, 0);
        backIngameS();

    }

    /**
     * 建造分类
     */
    void buildTower() {
        sp_effect.setAction(0);
        // The price is taken before building without a balance check here; the shop touch only
        // lets affordable types be selected.
        int cost = TOWER_PRICE[s_tower_select];
        s_money -= cost;
        buyOK();

    }

    /**
     * HUD drawing order: money, HP, wave counter, shop bar, clip reset, play/settings buttons,
     * then the pause menu, the end screen, or the countdown and wave tip.
     */
    public void paintUI(Canvas g) {
        drawMoney(g, s_money, 32, 12);
        drawHP(g, s_hp, 380, 12);
        // Shows the wave as s_round+1 over the number of waves in LEVLE_MON_START_TL for this
        // level.
        t_DrawTowText(g, Color.BLACK, Color.WHITE, "波数:" + (s_round + 1) + " / " + LEVLE_MON_START_TL[s_lv].length, 200, 30);
        updateShop(g);
        resaveScreen(g);
        updateGame(g);
        if (s_ingamestate == 11) {
            paintInMenu(g);
        } else if (s_ingamestate == 9) {//胜利界面
            updateEnd(g, true);
        } else if (s_ingamestate == 10) {//失败界面
            updateEnd(g, false);
        } else {
            // The countdown line shows while the level's LEVEL_TIME has not run out; the scrolling
            // wave tip shows in both branches.
            if (LEVEL_TIME[s_lv] - s_freshtime > 0) {
                t_DrawTowText(g, Color.BLACK, Color.WHITE, "离怪物到达的时间还有：" + (LEVEL_TIME[s_lv] - s_freshtime) + "秒", 120, 60);//开场倒计时关卡提示
                monTishi(g);
            } else {
                monTishi(g);//怪物来袭文字提示
            }
        }


    }

    /**
     * Draws str in color1 at (x, y), then in color2 one pixel up and left, so the first colour
     * reads as a shadow.
     */
    public static void t_DrawTowText(Canvas g, int color1, int color2, String str, int x, int y) {
        s_paint.setColor(color1);
        g.drawText(str, x, y, s_paint);
        s_paint.setColor(color2);
        g.drawText(str, x - 1, y - 1, s_paint);
    }

    public void updateShop(Canvas g) {
        // Each shop slot is 42 px with a 20 px gap, a 62 px stride that matches the 62 px touch
        // boxes in onTouchEvent.
        int icon_w = 40 + 2;
        int icon_h = bit_towernow[0].getHeight();
        int icon_jg = 20;

        // Example: 480 - (42*5 + 80) - 20 = 170, the same left edge the shop touch test uses.
        int start_x = 480 - (icon_w * 5 + 40 * 2) - icon_jg;
        int start_y = 320 - icon_h - 5;
        int start_y1 = 320 - bit_moneybg.getHeight() - 4;
        for (int i1 = 0; i1 < 5; i1++) {
            // TOWER_LV[s_lv] lists the five tower types sold in this level. Affordable types get a
            // blue box, or red when already selected; the rest get grey boxes and the grey icon.
            int cost = TOWER_PRICE[TOWER_LV[s_lv][i1]];
            if (s_money >= cost) {
                if (s_tower_select == TOWER_LV[s_lv][i1]) {
                    g.drawBitmap(bit_bgred, start_x + 3 + i1 * (icon_w + icon_jg), start_y + 3, s_paint);
                } else {
                    g.drawBitmap(bit_bgblue, start_x + 3 + i1 * (icon_w + icon_jg), start_y + 3, s_paint);
                }

                g.drawBitmap(bit_towernow[TOWER_LV[s_lv][i1]], start_x + i1 * (icon_w + icon_jg), start_y, s_paint);
            } else {
                g.drawBitmap(bit_bggray, start_x + 3 + i1 * (icon_w + icon_jg), start_y + 3, s_paint);
                g.drawBitmap(bit_towernot[TOWER_LV[s_lv][i1]], start_x + i1 * (icon_w + icon_jg), start_y, s_paint);
            }
            //damoney
            g.drawBitmap(bit_moneybg, start_x + i1 * (icon_w + icon_jg), start_y1, s_paint);
            g.drawBitmap(bit_moneyicon, start_x + 2 + i1 * (icon_w + icon_jg), start_y1 + 2, s_paint);
            t_drawNum(g, bit_num1, start_x + 8 + i1 * (icon_w + icon_jg), start_y1 + 3, TOWER_PRICE[TOWER_LV[s_lv][i1]]);
        }
    }

    void updateGame(Canvas g) {
        // The pause toggle sits at x 20 and settings 20 px to its right; their touch boxes in
        // onTouchEvent are at x 0 and 45, each 40 px square.
        g.drawBitmap(MainActivity.isPause ? bit_pause : bit_start, 20, 320 - bit_start.getHeight() - 5, s_paint);
        g.drawBitmap(bit_set, bit_start.getWidth() + 20 + 20, 320 - bit_set.getHeight() - 5, s_paint);
    }

    static void resaveScreen(Canvas g) {
        // Resets the clip to the full 576x640 offscreen area so earlier clipped drawing does not
        // cut off what follows.
        TDUI.setClip(g, 0, 0, 576, 640);
    }

    /**
     * 建造金钱
     *
     * @param g
     * @param money
     * @param x
     * @param y
     */
    void drawMoney(Canvas g, int money, int x, int y) {
        // Money icon with its value drawn in the bit_num0 digits; drawHP and drawScore work the
        // same way with other icons.
        drawLittleIcon(g, bit_money, bit_num0, money, x, y);
    }

    void drawHP(Canvas g, int hp, int x, int y) {
        drawLittleIcon(g, bit_hpicon, bit_num0, hp, x, y);
    }

    /**
     * 分数
     *
     * @param g
     * @param score
     * @param x
     * @param y
     */
    void drawScore(Canvas g, int score, int x, int y) {
        drawLittleIcon(g, bit_score, bit_num0, score, x, y);
    }

    void drawTime(Canvas g, int time, int x, int y, int offx) {
        drawLittleIcon(g, bit_clock, bit_num0, time, x, y, offx);
    }

    /**
     * 一些小图绘制(比如钱数、砖头数等)
     *
     * @param g
     * @param bit_icon
     * @param bit_num
     * @param num
     * @param x
     * @param y
     */
    void drawLittleIcon(Canvas g, Bitmap bit_icon, Bitmap bit_num, int num, int x, int y) {
        // Same as the seven-argument form with no extra digit offset.
        drawLittleIcon(g, bit_icon, bit_num, num, x, y, 0);
    }

    /**
     * 一些小图绘制(比如钱数、砖头数等)
     *
     * @param g
     * @param bit_icon
     * @param offx     图标偏移(如果数字位数多的话就偏一些防止图与数字重合)
     * @param bit_num
     * @param num
     * @param x
     * @param y
     */
    void drawLittleIcon(Canvas g, Bitmap bit_icon, Bitmap bit_num, int num, int x, int y, int offx) {
        // Digits start 25 px right of the icon's left edge, plus offx.
        g.drawBitmap(bit_icon, x, y, s_paint);
        t_drawNum(g, bit_num, x + 25 + offx, y, num);
    }

    public void drawLoading(Canvas c) {
        // Black screen with a centred wait message.
        t_FillRect(c, Color.BLACK, 0, 0, 480, 320);
        s_paint.setColor(Color.WHITE);
        c.drawText("请稍候", 480 >> 1, 320 >> 1, s_paint);
    }

    /**
     * Resets per-level play state. The sub-state becomes 1 (level countdown), and timers 1 and 2
     * restart. s_lv must already be set because the starting money is read from it.
     */
    static void initGame() {
        s_ingamestate = 1;
        countStart(1);
        countStart(2);
        s_old_ingame = 0;
        // Money is reset only here; restartGame gets it by calling initGame in its step 0.
        s_money = LEVEL_START_MONEY[s_lv];
        s_round = 0;
        s_hp = 10;
        s_allmon = 0;
        // Puts the wave tip back at the right edge so it scrolls in again.
        tishi_x = 480;
        nowId = 0;
        s_seltower_X = 0;
        s_seltower_Y = 0;
        MainActivity.isPause = false;
        menuSel = -1;
        // Replaces the map bitmap array; by the time load_ingame calls this at step 35, the Map
        // built at step 2 has already been created from the old slot.
        init();
    }

    /**
     * A monster got through: one HP lost, the monster removed from the live count, and the hurt
     * flash started.
     */
    static void downHp(int id) {
        s_hp--;
        delMon(id);
        setTrans();
    }

    /**
     * Adds m to the balance; negative values pay for upgrades.
     */
    static void Money(int m) {
        s_money += m;
    }

    /**
     * s_allmon packs two counters: each spawn adds 101, one to the hundreds (spawned) and one to
     * the units (alive), and each removal subtracts 1. Example: 3 spawns and 1 removal give 303-1
     * = 302.
     */
    static void Allmon(boolean up) {
        if (up) {
            s_allmon += 101;
        } else {
            s_allmon--;
        }
    }

    /**
     * Spawned so far, the hundreds part; 302 gives 3.
     */
    static int getAddAll() {
        return s_allmon / 100;
    }

    /**
     * Still alive, the units part; 302 gives 2. This holds while fewer than 100 monsters are
     * alive.
     */
    static int getNowAll() {
        return s_allmon % 100;
    }

    /**
     * 是否加完
     *
     * @return
     */
    static boolean getFreshEnd() {
        // True once every entry of the current wave has been spawned.
        if (getAddAll() >= getMonNum()) {
            System.out.println("-----------");
            return true;
        }
        return false;
    }

    static boolean checkMonDeadAll() {
        System.out.println("s_allmon = " + s_allmon);
        // The wave is over when nothing is alive and all entries have been spawned; either
        // condition alone is not enough.
        return	getNowAll() <= 0 && getFreshEnd();
    }

    /**
     * Moves to the next wave if one exists: clears the counters, restarts timer 1, stops every
     * tower's bullet and returns to sub-state 0; after the last wave it sets the win state
     * instead.
     */
    static void nextRound() {
        if (s_round + 1 < LEVEL_MAXROUND) {
            Log.i("test", "下一波-------------");
            s_round++;
            s_allmon = 0;
            countStart(1);
            // Stops bullets still in flight so they do not carry into the new wave.
            for (int i = 0; i < s_tower.size(); i++) {
                Tower temp = (Tower) s_tower.elementAt(i);
                temp.m_bullet.stopShoot();
            }
            setIngameS(0);
            tishi_x = 480;
        } else {
            setIngameS(9);
        }

    }

    static void checkWin() {
        // HP is checked first, so losing the last HP and clearing the wave in the same frame
        // counts as a loss.
        if (s_hp <= 0) {
            setIngameS(10);
            GameSound.playMedia(MainActivity.micro, R.raw.fail, false);
            nowMediaID = R.raw.fail;
        } else if (checkMonDeadAll()) {
            if (s_round + 1 < LEVEL_MAXROUND) {
                nextRound();
            } else {
                setIngameS(9);
                GameSound.playMedia(MainActivity.micro, R.raw.win, false);
                nowMediaID = R.raw.win;
            }
        }
    }

    /**
     * Every change saves the outgoing sub-state so backIngameS can return to it; entering 9 also
     * unlocks and saves progress.
     */
    static void setIngameS(int state) {
        s_old_ingame = s_ingamestate;
        s_ingamestate = state;
        switch (s_ingamestate) {
            case 9: {
                // Unlocks the next level only when the level just won is the highest unlocked one,
                // with a cap of 6. Example: s_lockchoice 3 and s_lv 2 give 4.
                if (s_lv == s_lockchoice - 1) {
                    s_lockchoice = s_lockchoice == 6 ? s_lockchoice : s_lockchoice + 1;
                }
                shared(true);

            }
            break;
        }
        // Resets the recorded circle radius on every sub-state change.
        m_round_r = 0;
    }

    /**
     * Returns to the saved sub-state and clears placement and pause-menu state; used to leave
     * placement, the overlay and the pause menu.
     */
    public static void backIngameS() {
        setIngameS(s_old_ingame);
        nowId = 0;
        s_seltower_X = 0;
        s_seltower_Y = 0;
        MainActivity.isPause = false;
        menuSel = -1;
    }

    void updateStart() {
        // Timer 1 passes 1 ms on the frame after countStart, when its value is 2 and gives 33 ms,
        // so a new wave starts one counted frame after nextRound.
        if (getTime(1, 1)) {
            // During placement or the overlay the sub-state is left alone so those modes stay
            // open, but the spawn timer still starts.
            if (s_ingamestate != 4 && s_ingamestate != 6) {
                setIngameS(2);
            }
            initAimmon();
            countStart(4);
        }
    }

    String checkMonType() {
        String[] monType = {"", "", "", "", "", ""};
        // Collects the names of monster types in the current wave. Slot j is overwritten for each
        // match, so every type appears once in MONTER_FRESH order whatever its count in the wave.
        for (int i = 0; i < LEVLE_MON_START_TL[s_lv][s_round].length; i++) {
            for (int j = 0; j < monType.length; j++) {
                // Wave entries encode type*10+level, both counted from 1, so entry/10 is the
                // 1-based type.
                if (LEVLE_MON_START_TL[s_lv][s_round][i] / 10 == MONTER_FRESH[j] + 1) {
                    // Types whose MONTER_FRESH value is 1 or 4 are labelled air units; all others
                    // are labelled ground units.
                    if (MONTER_FRESH[j] == 1 || MONTER_FRESH[j] == 4) {
                        monType[j] = "空中单位" + MONTER_NAME[j] + "，";
                    } else {
                        monType[j] = "地面单位" + MONTER_NAME[j] + "，";
                    }
                }
            }
        }
        return monType[0] + monType[1] + monType[2] + monType[3] + monType[4] + monType[5];
    }

    /**
     * 检查下一波的怪物
     *
     * @return
     */
    String checkNextMonType() {
        String[] monnextType = {"", "", "", "", "", ""};
        // Same scan over wave s_round+1; monTishi calls it only when that wave exists.
        for (int i = 0; i < LEVLE_MON_START_TL[s_lv][s_round + 1].length; i++) {
            for (int j = 0; j < monnextType.length; j++) {
                if (LEVLE_MON_START_TL[s_lv][s_round + 1][i] / 10 == MONTER_FRESH[j] + 1) {
                    if (MONTER_FRESH[j] == 1 || MONTER_FRESH[j] == 4) {
                        monnextType[j] = "空中单位" + MONTER_NAME[j] + "，";
                    } else {
                        monnextType[j] = "地面单位" + MONTER_NAME[j] + "，";
                    }
                }
            }
        }
        return monnextType[0] + monnextType[1] + monnextType[2] + monnextType[3] + monnextType[4] + monnextType[5];
    }

    static int tishi_x = 480;

    /**
     * 怪物信息预览
     *
     * @param g
     */
    void monTishi(Canvas g) {
        // Builds the wave tip from the current wave's types, adding a preview of the next wave
        // unless this is the last one, and draws it at tishi_x, which run scrolls left.
        String temp;
        if (s_round < LEVLE_MON_START_TL[s_lv].length - 1) {
            temp = "本波怪" + checkMonType() + "将要发起进攻！下波怪" + checkNextMonType() + "请做好准备！";
        } else {
            temp = "本波怪" + checkMonType() + "将要发起进攻！";
        }
        t_DrawTowText(g, Color.BLACK, Color.WHITE, temp, tishi_x, 255);
    }

    void updateWait() {
        // Shifting by 10 divides by 1024, giving whole seconds. Example: LEVEL_TIME 10 is reached
        // once timer 2 shows 10240 ms, about 311 counted frames.
        s_freshtime = getTime(2) >> 10;
        if (s_freshtime >= LEVEL_TIME[s_lv]) {
            if (s_ingamestate != 4 && s_ingamestate != 6) {
                setIngameS(2);
            }
            initAimmon();
            countStart(4);
        }
    }

    /** 获取怪获取关卡数据*/
    static int getRoundType(int index) {
        // Entry 23 gives type 23/10-1 = 1, and getRoundLevel gives 23%10-1 = 2.
        return LEVLE_MON_START_TL[s_lv][s_round][index] / 10 - 1;
    }

    static int getRoundLevel(int index) {
        return LEVLE_MON_START_TL[s_lv][s_round][index] % 10 - 1;
    }

    public static int checkMonNum() {
        // Returns the packed counter as a whole, not the alive count; see Allmon.
        return s_allmon;
    }

    /**
     * Ordered list of monster indices that delMon keeps compacted; sized to match the 20-monster
     * pool.
     */
    static int[] s_aimmon = new int[20];

    /**
     * Fills the list with 0 to 19 in order at the start of each wave.
     */
    static void initAimmon() {
        for (int i = 0; i < s_aimmon.length; i++) {
            s_aimmon[i] = i;
        }
    }

    /**
     * 怪物值
     */
    static void delMon(int index) {
        // Decrements the alive count, then removes index from the list by shifting later entries
        // one place left, which keeps their order; the last slot keeps its old value.
        Allmon(false);
        int start = -1;
        {
            for (int i = 0; i < s_allmon; i++) {
                if (s_aimmon[i] == index) {
                    start = i;
                    break;
                }
            }
            if (start != -1) {
                for (int i = start; i < s_aimmon.length - 1; i++) {
                    s_aimmon[i] = s_aimmon[i + 1];
                }
            }

        }
    }

    /**
     * Number of entries in the current wave, which is also the number of monsters it spawns.
     */
    static int getMonNum() {
        return LEVLE_MON_START_TL[s_lv][s_round].length;
    }

    void addMon() {
        // One entry every 500 ms of timer 4: the entry index equals the elapsed half-seconds.
        // Example: 1000 ms gives index 2, spawned only if fewer than 3 have been spawned.
        int time = getTime(4) / 500;
        int num = getMonNum();
        // The check against the spawned count makes each index spawn once even though many frames
        // share the same half-second.
        if (time >= getAddAll() && time < num) {
            Allmon(true);
            s_monster[time].creatMonster(getRoundType(time), getRoundLevel(time), time);
        }
    }

    void updateMon(Canvas g) {
        // Monsters move only while the game is not paused; drawing still happens in updateLogic.
        if (!MainActivity.isPause) {
            for (int i = 0; i < getMonNum(); i++) {
                if (s_monster[i].getAlive()) {
                    s_monster[i].MMove();
                }
            }
        }
    }

    /**
     * Moves monsters before drawing so each frame shows the updated positions.
     */
    void updateWar(Canvas g) {
        updateMon(g);
        updateLogic(g);
    }

    /**
     * End-screen animation. Action 0 plays the panel in and then the win or loss sign, enabling
     * touch when done; a touch switches both sprites to action 1, and when both finish the next
     * screen loads.
     */
    void updateEnd(Canvas g, boolean win) {
        if (win) {
            // Win: after the exit animation the next level loads, or after level 5 the menu loads.
            switch (sp_wel0.getAction()) {
                case 0:
                    sp_wel0.paint(g, 0, 320);
                    if (sp_wel0.nextFrame2()) {
                        sp_win.paint(g, 240, 160);
                        if (sp_win.nextFrame2()) {
                            isCanTouch = true;
                        }
                    }
                    break;
                case 1://退出状态
                    sp_wel0.paint(g, 0, 320);
                    sp_win.paint(g, 240, 160);
                    if (sp_win.nextFrame2() && sp_wel0.nextFrame2()) {
                        // 只有6关(0..5)，最后一关胜利后回菜单
                        if (s_lv < 5) {
                            s_lv++;
                            setGameState(21);
                        } else {
                            setGameState(20);
                        }

                    }
                    break;
            }
        } else {
            // Loss: the other panel comes in from x 480, and after the exit animation the menu
            // loads through state 20.
            switch (sp_wel1.getAction()) {
                case 0:
                    sp_wel1.paint(g, 480, 320);
                    if (sp_wel1.nextFrame2()) {
                        sp_fail.paint(g, 240, 160);
                        if (sp_fail.nextFrame2()) {
                            isCanTouch = true;
                        }
                    }
                    break;
                case 1://退出状态
                    sp_wel1.paint(g, 480, 320);
                    sp_fail.paint(g, 240, 160);
                    if (sp_fail.nextFrame2() && sp_wel1.nextFrame2()) {
                        setGameState(20);
                    }
                    break;
            }
        }
    }

    /**
     * Logo screen. It also loads the progress-bar bitmaps that every loader state draws with, and
     * after 2000 ms of timer 0, about 62 counted frames, it stops that timer and starts the
     * welcome loader.
     */
    public void updateLogo(Canvas g) {
        t_FillRect(g, Color.WHITE, 0, 0, 480, 320);
        // Loaded lazily on the first frame so the logo shows without a separate step; later frames
        // skip these checks.
        if (bit_load0 == null) {
            bit_load0 = createBmp(R.drawable.loading0);
        }
        if (bit_load1 == null) {
            bit_load1 = createBmp(R.drawable.loading1);
        }
        if (bit_loadbg == null) {
            bit_loadbg = createBmp(R.drawable.loadbg);
        }
        if (bit_logo == null) {
            bit_logo = createBmp(R.drawable.logo);
        }
        g.drawBitmap(bit_logo, (480 >> 1) - (bit_logo.getWidth() >> 1), (320 >> 1) - (bit_logo.getHeight() >> 1), s_paint);
        if (getTime(0, 2000)) {
            setGameState(22);
            countStop(0);
        }
    }

    /**
     * Music prompt. The yes and no labels sit in the bottom corners that the release handler for
     * state 1 tests as 40 px squares.
     */
    public void paintPlay(Canvas g) {
        t_FillRect(g, Color.BLACK, 0, 0, 480, 320);
        s_paint.setColor(Color.WHITE);
        g.drawText("是否开启音乐？", 180, 140, s_paint);
        g.drawText("是", 5, 300, s_paint);
        g.drawText("否", 455, 300, s_paint);
    }

    /**
     * Welcome intro: the two panels, then the title, each starting only after the previous sprite
     * reports its end. A release then switches all three to action 1, and when the panels finish
     * the menu opens.
     */
    public void paintWel(Canvas g) {
        t_FillRect(g, Color.WHITE, 0, 0, 480, 320);
        g.drawBitmap(bit_welbg, 0, 0, s_paint);
        switch (sp_wel0.getAction()) {
            case 0:
                sp_wel0.paint(g, 0, 320);
                if (sp_wel0.nextFrame2()) {
                    sp_wel1.paint(g, 480, 320);
                    if (sp_wel1.nextFrame2()) {
                        sp_title.paint(g, 240, 15);
                        if (sp_title.nextFrame2()) {
                            isCanTouch = true;
                            // s_delay runs 1 to 11 and is reset at 11, so the prompt shows on
                            // values 6 to 10, 5 frames out of every 11.
                            if (s_delay > 10) {
                                s_delay = 0;
                            } else if (s_delay > 5) {
                                g.drawBitmap(bit_jixu, (240 - (bit_jixu.getWidth() >> 1)), 220, s_paint);
                            }
                            s_delay++;
                        }
                    }
                }
                break;
            // Exit animation: the menu state is set only once both panels report their end.
            case 1:
                sp_wel0.paint(g, 0, 320);
                sp_wel1.paint(g, 480, 320);
                sp_title.paint(g, 240, 15);
                if (sp_wel1.nextFrame2() && sp_wel0.nextFrame2()) {
                    setGameState(3);
                }
                break;
        }
    }

    public void paintMenu(final Canvas g) {
        t_FillRect(g, Color.WHITE, 0, 0, 480, 320);
        g.drawBitmap(bit_welbg, 0, 0, s_paint);
        sp_title.paint(g, 240, 15);
        // While s_menustate is -1 the menu sprite plays its intro; when it ends, row 2 becomes the
        // highlighted row. Touch is enabled on the following frames.
        if (s_menustate < 0) {
            if (sp_menu.nextFrame2()) {
                sp_menu.setAction(2);
                s_menustate = 2;
            }
        } else {
            isCanTouch = true;
        }
        sp_menu.paint(g, 240, 320);

    }

    /**
     * Welcome loader, one case per frame, on a 30-step bar. Steps without a case only advance the
     * bar. Step 0 restores the unlocked level count, and step 30 opens the music prompt.
     */
    public void load_Wel() {
        Log.i("tag2", "s_loadstep===" + s_loadstep);
        switch (s_loadstep) {
            case 0:
                shared(false);
                break;
            // Sound loading failures are only printed, so the welcome screen still comes up.
            case 1://声音
                try {
                    GameSound.sound_init();
                    GameSound.sound_Load(MainActivity.micro, s_lv);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            case 4://背景
                bit_logo = null;
                bit_welbg = createBmp(R.drawable.wel_bg);
                break;
            case 5://门
                sp_wel0 = new SpriteX("/assets/md/wel0.sprite", R.drawable.wel0);
                sp_wel1 = new SpriteX("/assets/md/wel1.sprite", R.drawable.wel1);
                break;
            case 10://菜单界面图标
                sp_title = new SpriteX("/assets/md/title.sprite", R.drawable.title);
                sp_menu = new SpriteX("/assets/md/menu.sprite", R.drawable.menu);
                bit_jixu = createBmp(R.drawable.jixu);
                bit_soundsel = createBmp(R.drawable.soundsel);
                bit_duigou = createBmp(R.drawable.duigou);
                break;
            case 15:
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
            case 30://完成加载
                // setGameState(1) does not reset s_loadstep because 1 is below 20; the next loader
                // state resets it.
                setGameState(1);
                break;
        }
        s_loadstep++;
    }

    /**
     * Drops references to menu and welcome resources so the bitmaps can be garbage-collected while
     * a level runs; load_menuBack recreates them.
     */
    public void clearMenu() {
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
     * Return-to-menu loader on a 20-step bar: free play resources and reset play state, rebuild
     * menu graphics, then open the menu with its intro and the menu music.
     */
    public void load_menuBack() {
        switch (s_loadstep) {
            case 0:
                // clearGame loops over the bullet sprite arrays, so this loader needs a level to
                // have been loaded since start-up.
                clearGame();
                initGame();
                break;
            case 10:
                bit_welbg = createBmp(R.drawable.wel_bg);
                sp_title = new SpriteX("/assets/md/title.sprite", R.drawable.title);
                sp_menu = new SpriteX("/assets/md/menu.sprite", R.drawable.menu);
                sp_title.setAction(1);
                sp_menu.setAction(0);
                break;
            case 15:
                bit_soundsel = createBmp(R.drawable.soundsel);
                bit_duigou = createBmp(R.drawable.duigou);
                break;
            case 18:
                bit_menufrm = createBmp(R.drawable.menufrm);
                bit_frmsel = createBmp(R.drawable.frmsel);
                bit_choice = createBmp(R.drawable.choice);
                bit_choicesel = createBmp(R.drawable.choicesel);
                bit_guansou = createBmp(R.drawable.guansuo);
                break;
            case 20:
                // -1 makes paintMenu replay the menu sprite's intro before rows can be used.
                s_menustate = -1;
                setGameState(3);
                GameSound.playMedia(MainActivity.micro, R.raw.menubg, true);
                nowMediaID = R.raw.menubg;
                break;
        }
        s_loadstep++;
    }

    /**
     * Drops references to play resources so they can be garbage-collected.
     */
    public void clearGame() {
        bit_mapScreen = null;
        bit_gameScreen = null;
        for (int i = 0; i < bit_map.length; i++) {
            bit_map[i] = null;
        }
        s_map = null;
        bit_towernow = null;
        bit_towernot = null;
        bit_bgred = null;
        bit_bgblue = null;
        bit_bggray = null;
        bit_pause = null;
        bit_start = null;
        bit_set = null;
        bit_money = null;
        bit_score = null;
        bit_hpicon = null;
        bit_num0 = null;
        bit_num1 = null;
        bit_num2 = null;
        bit_sou = null;
        bit_clock = null;
        bit_moneybg = null;
        bit_moneyicon = null;
        bit_scoreicon = null;
        sp_hurt = null;
        bit_greenround = null;
        bit_shengji = null;
        bit_shengjinot = null;
        bit_sail = null;
        bit_menuin = null;
        bit_menusel = null;
        bit_closesound = null;
        bit_opensound = null;
        // The three bullet arrays are cleared with the length of sp_bullet1; all three are created
        // with 3 entries in load_ingame.
        for (int i = 0; i < sp_bullet1.length; i++) {
            sp_bullet1[i] = null;
            sp_bullet5[i] = null;
            sp_bullet6[i] = null;
        }
        sp_bullet0 = null;
        sp_effect = null;
        sp_xue = null;
        sp_die = null;
        sp_ice = null;
        s_monster = null;
        sp_tower = null;
        bit_set = null;
    }

    /**
     * Level loader on a 35-step bar. Steps without a case only advance the bar. Step order
     * matters: the offscreen canvases exist before the map, the tower arrays exist before
     * initTower at step 20, and the map is read only after its Map object exists.
     */
    public void load_ingame() {
        switch (s_loadstep) {
            case 0:
                // Frees menu graphics and swaps the menu music for this level's sounds.
                clearMenu();
                GameSound.stopMedia();
                GameSound.sound_Load(MainActivity.micro, s_lv);
                break;
            case 1:
                // Two 576x640 offscreen bitmaps, each with a canvas; game_canvas is the one
                // updateIngame draws the world into.
                bit_mapScreen = Bitmap.createBitmap(576, 640, Bitmap.Config.ARGB_8888);
                screen_canvas = new Canvas(bit_mapScreen);
                bit_gameScreen = Bitmap.createBitmap(576, 640, Bitmap.Config.ARGB_8888);
                game_canvas = new Canvas(bit_gameScreen);
                break;
            case 2:
                init();
                switch (s_lv) {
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
                // Builds the Map from this level's background bitmap; the 40 and 36 are passed as
                // given.
                s_map = new Map(bit_map[s_lv], 40, 36);
                break;
            case 3:
                sp_wel0 = new SpriteX("/assets/md/wel0.sprite", R.drawable.wel0);
                sp_wel1 = new SpriteX("/assets/md/wel1.sprite", R.drawable.wel1);
                sp_win = new SpriteX("/assets/md/win.sprite", R.drawable.win);
                sp_fail = new SpriteX("/assets/md/fail.sprite", R.drawable.fail);
                sp_wel0.setAction(0);
                sp_wel1.setAction(0);
                sp_win.setAction(0);
                sp_fail.setAction(0);
                bit_towericon = createBmp(R.drawable.towericon);
                bit_towernow = new Bitmap[9];
                bit_towernot = new Bitmap[9];
                // The icon strip holds nine tower types side by side. The grey strip is cut with
                // the same cell width and height, so both strips must share that layout.
                int b_w = (bit_towericon.getWidth() / 9);
                int b_h = (bit_towericon.getHeight());
                for (int i = 0; i < bit_towernow.length; i++) {
                    bit_towernow[i] = Bitmap.createBitmap(bit_towericon, (i) * b_w, 0, b_w, b_h);
                }
                bit_towericon = null;
                bit_towericon = createBmp(R.drawable.towercannot);
                for (int i = 0; i < bit_towernot.length; i++) {
                    bit_towernot[i] = Bitmap.createBitmap(bit_towericon, (i) * b_w, 0, b_w, b_h);
                }
                bit_towericon = null;
                bit_bgred = createBmp(R.drawable.red);
                bit_bgblue = createBmp(R.drawable.blue);
                bit_bggray = createBmp(R.drawable.gray);
                bit_pause = createBmp(R.drawable.pause);
                bit_start = createBmp(R.drawable.start);
                bit_set = createBmp(R.drawable.set);
                break;
            case 5:
                bit_money = createBmp(R.drawable.money);
                bit_score = createBmp(R.drawable.score);
                bit_hpicon = createBmp(R.drawable.hp);
                bit_num0 = createBmp(R.drawable.num0);
                bit_num1 = createBmp(R.drawable.num1);
                bit_num2 = createBmp(R.drawable.num2);
                bit_sou = createBmp(R.drawable.suo);
                bit_clock = createBmp(R.drawable.clock);
                bit_hprect = createBmp(R.drawable.hprect);
                break;
            case 6:
                s_tower = new Vector();
                bit_moneybg = createBmp(R.drawable.moneybg);
                bit_moneyicon = createBmp(R.drawable.moneyicon);
                bit_scoreicon = createBmp(R.drawable.scoreicon);
                sp_hurt = new SpriteX("/assets/md/hurt.sprite", R.drawable.gezi);
                bit_greenround = createBmp(R.drawable.round);
                bit_redround = createBmp(R.drawable.redround);
                bit_shengji = createBmp(R.drawable.uplevel);
                bit_shengjinot = createBmp(R.drawable.nolevel);
                bit_sail = createBmp(R.drawable.sail);
                bit_menuin = createBmp(R.drawable.menuin);
                bit_menusel = createBmp(R.drawable.menusel);
                bit_closesound = createBmp(R.drawable.close);
                bit_opensound = createBmp(R.drawable.open);
                // Fresh tower slot arrays for the level; initTower marks them empty at step 20.
                s_tower_draw = new int[100];
                s_tower_x = new int[100];
                s_tower_y = new int[100];
                s_tower_be = new byte[100];
                break;
            case 8: {
                // The last dimension has room for four directions, but only U, L and D (0 to 2)
                // are loaded.
                sp_monster = new SpriteX[6][3][4];
                String dir = "";
                for (int i = 0; i < 3; i++) {
                    for (int j = 0; j < 3; j++) {
                        if (j == 0) {
                            dir = "U";
                        } else if (j == 1) {
                            dir = "L";
                        } else if (j == 2) {
                            dir = "D";
                        }
                        // The asset path joins type, level and direction letter. Example: type 2,
                        // level 1, j=1 gives "/assets/actor/sprite_21L.sprite" and
                        // sprite_mon_id[2][1][1].
                        sp_monster[MONTER_FRESH[0]][i][j] = new SpriteX("/assets/actor/sprite_" + MONTER_FRESH[0] + i + dir + ".sprite", sprite_mon_id[MONTER_FRESH[0]][i][j]);

                    }
                }
            }
            break;
            case 10: {
                String dir = "";
                for (int i = 0; i < 3; i++) {
                    for (int j = 0; j < 3; j++) {
                        if (j == 0) {
                            dir = "U";
                        } else if (j == 1) {
                            dir = "L";
                        } else if (j == 2) {
                            dir = "D";
                        }
                        sp_monster[MONTER_FRESH[1]][i][j] = new SpriteX("/assets/actor/sprite_" + MONTER_FRESH[1] + i + dir + ".sprite", sprite_mon_id[MONTER_FRESH[1]][i][j]);
                    }
                }
            }
            break;
            case 12: {
                String dir = "";
                for (int i = 0; i < 3; i++) {
                    for (int j = 0; j < 3; j++) {
                        if (j == 0) {
                            dir = "U";
                        } else if (j == 1) {
                            dir = "L";
                        } else if (j == 2) {
                            dir = "D";
                        }
                        sp_monster[MONTER_FRESH[2]][i][j] = new SpriteX("/assets/actor/sprite_" + MONTER_FRESH[2] + i + dir + ".sprite", sprite_mon_id[MONTER_FRESH[2]][i][j]);
                    }
                }
            }
            break;
            case 14: {
                String dir = "";
                for (int i = 0; i < 3; i++) {
                    for (int j = 0; j < 3; j++) {
                        if (j == 0) {
                            dir = "U";
                        } else if (j == 1) {
                            dir = "L";
                        } else if (j == 2) {
                            dir = "D";
                        }
                        sp_monster[MONTER_FRESH[3]][i][j] = new SpriteX("/assets/actor/sprite_" + MONTER_FRESH[3] + i + dir + ".sprite", sprite_mon_id[MONTER_FRESH[3]][i][j]);
                    }
                }
            }
            break;
            case 16: {
                String dir = "";
                for (int i = 0; i < 3; i++) {
                    for (int j = 0; j < 3; j++) {
                        if (j == 0) {
                            dir = "U";
                        } else if (j == 1) {
                            dir = "L";
                        } else if (j == 2) {
                            dir = "D";
                        }
                        sp_monster[MONTER_FRESH[4]][i][j] = new SpriteX("/assets/actor/sprite_" + MONTER_FRESH[4] + i + dir + ".sprite", sprite_mon_id[MONTER_FRESH[4]][i][j]);
                    }
                }
            }
            break;
            case 18: {
                String dir = "";
                for (int i = 0; i < 3; i++) {
                    for (int j = 0; j < 3; j++) {
                        if (j == 0) {
                            dir = "U";
                        } else if (j == 1) {
                            dir = "L";
                        } else if (j == 2) {
                            dir = "D";
                        }
                        sp_monster[MONTER_FRESH[5]][i][j] = new SpriteX("/assets/actor/sprite_" + MONTER_FRESH[5] + i + dir + ".sprite", sprite_mon_id[MONTER_FRESH[5]][i][j]);
                    }
                }
            }
            break;
            case 20: {
                sp_tower = new SpriteX[9][5];
                for (int i = 0; i < 5; i++) {
                    // Loads every level sprite of the five tower types sold in this level; types
                    // not sold keep null entries.
                    for (int j = 0; j < TOWER_MAX_LEVEL[TOWER_LV[s_lv][i]]; j++) {
                        String sppath = "/assets/tower/tower" + TOWER_LV[s_lv][i] + "_" + j + ".sprite";
                        sp_tower[TOWER_LV[s_lv][i]][j] = new SpriteX(sppath, tower_id[TOWER_LV[s_lv][i]][j]);
                    }
                }
                // Runs after the arrays were reallocated at step 6, so every slot starts at -1.
                initTower();
            }
            break;
            case 23://子弹初始化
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
            case 26://怪物
                // All 20 monsters start at the centre of the level's start tile, whose coordinates
                // are stored in tiles.
                s_monster = new Monster[20];
                for (int i = 0; i < s_monster.length; i++) {
                    int x = LEVEL_MON_START_XY[s_lv][0] * 64 + 32;
                    int y = LEVEL_MON_START_XY[s_lv][1] * 64 + 32;
                    s_monster[i] = new Monster(x, y);
                }
                break;
            case 27:
                sp_effect = new SpriteX("/assets/md/b_effect0.sprite", R.drawable.b_effect0);
                sp_xue = new SpriteX("/assets/md/xue0.sprite", R.drawable.xue0);
                sp_die = new SpriteX("/assets/md/baozha.sprite", R.drawable.baozha);
                sp_ice = new SpriteX("/assets/md/jiansu.sprite", R.drawable.jiansu);
                break;
            case 30:
                // Reads this level's map data from "md/map/" and builds the map; both need the Map
                // object from step 2.
                s_map.readMap(s_lv, "md/map/");
                s_map.createMap();
                break;
            case 35:
                // Play state first, then initGame, so the level starts in its countdown with fresh
                // money and timers.
                setGameState(4);
                initGame();
                break;
        }
        s_loadstep++;
    }

    /**
     * Restart loader on a 20-step bar: reset play state, rebuild map and monster pool, empty the
     * tower list and slot arrays, and re-enter play. Loaded sprites are kept.
     */
    public void restartGame() {
        switch (s_loadstep) {
            case 0:
                initGame();
                break;
            case 5:
                switch (s_lv) {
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
                // No break follows, so step 5 also runs the step-10 block; the monster pool and
                // tower vector are rebuilt at step 5 and again at step 10.
                s_map = new Map(bit_map[s_lv], 40, 36);
            case 10:
                s_monster = new Monster[20];
                for (int i = 0; i < s_monster.length; i++) {
                    int x = LEVEL_MON_START_XY[s_lv][0] * 64 + 32;
                    int y = LEVEL_MON_START_XY[s_lv][1] * 64 + 32;
                    s_monster[i] = new Monster(x, y);
                }
                // Sold and live towers alike are dropped, and a new vector replaces the old one.
                s_tower.removeAllElements();
                s_tower = new Vector();
                break;
            case 13:
                s_map.readMap(s_lv, "md/map/");
                s_map.createMap();
                break;
            case 17:
                s_tower_draw = new int[100];
                s_tower_x = new int[100];
                s_tower_y = new int[100];
                s_tower_be = new byte[100];
                initTower();
                break;
            case 19:
                // Asks for a garbage collection after the old pool and arrays have been released.
                System.gc();
                break;
            case 20:
                // Restarts timer 1 and returns to play; initGame at step 0 already set the
                // sub-state and the other timers.
                countStart(1);
                setGameState(4);
                break;
        }
        s_loadstep++;
    }

    /**
     * Progress bar: bit_load1 moves from 20 px inside the track to its end as s_loadstep goes from
     * 0 to maxstep.
     */
    public void PaintLoading(int maxstep, Canvas c) {
        int start_x = (480 >> 1) - (bit_load0.getWidth() >> 1);
        int start_y = 192;
        int loading_w = bit_load0.getWidth() - 20 - (bit_load1.getWidth());
        // Example: track 300 px and marker 20 px give a 260 px range, so step 15 of 30 puts the
        // marker 150 px into the track.
        int now_x = start_x + 20 + (loading_w * s_loadstep / maxstep);
        c.drawColor(Color.BLACK);
        c.drawBitmap(bit_loadbg, (480 >> 1) - (bit_loadbg.getWidth() >> 1), (320 >> 1) - bit_loadbg.getHeight(), s_paint);
        c.drawBitmap(bit_load0, start_x, start_y, s_paint);
        c.drawBitmap(bit_load1, now_x, start_y + 20, s_paint);
    }

    /**
     * 存档
     *
     * @param save
     */
    public static void shared(boolean save) {
        // Stores the unlocked-level count under "level" in private preferences named "TD"; commit
        // writes it synchronously.
        SharedPreferences sp = MainActivity.micro.getSharedPreferences("TD", Context.MODE_PRIVATE);
        if (save) {
            System.out.println("存档");
            sp.edit().putInt("level", s_lockchoice).commit();
        } else {
            System.out.println("读档");
            // A stored value of 0, the default when nothing is saved, leaves s_lockchoice at its
            // current value, 1 on first run.
            if (sp.getInt("level", 0)>0) {
                s_lockchoice = sp.getInt("level", 0);
            }
        }
    }




    /**
     * Touch handling by screen. Down selects, move drags the placement preview, and up confirms;
     * all of it only changes shared state that the next frame draws. Always returns true so the
     * view receives the rest of the gesture.
     */
    public boolean onTouchEvent(MotionEvent event) {
        int X = (int) event.getX();
        int Y = (int) event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                switch (s_gamestate) {
                    case 3:
                        if (isCanTouch) {
                            for (int i = 0; i < 6; i++) {
                                // Rows are 50 px tall starting at y 70 for s_menustate 2. Example:
                                // a touch at y 180 falls in the row at 170-220, which is
                                // s_menustate 4.
                                if (pointTouch(130, 320 - (((6 - (i + 1)) * (50))), 180, 50, X, Y)) {
                                    s_menustate = i + 2;
                                }
                            }
                            sp_menu.setAction(s_menustate);
                        }
                        break;
                    case 4: {
                        int select_tw = 62, select_th = 50;
                        // The shop opens only in round start, countdown or combat while not
                        // paused; during placement, the overlay, the end screens or the pause menu
                        // it is ignored.
                        if (s_ingamestate != 4 && s_ingamestate != 6 && s_ingamestate != 9 && s_ingamestate != 10 && !MainActivity.isPause) {
                            for (int i = 0; i < 5; i++) {
                                if (pointTouch(170 + i * (select_tw), 270, select_tw, select_th, X, Y)) {
                                    int cost = TOWER_PRICE[TOWER_LV[s_lv][i]];
                                    if (s_money >= cost) {
                                        s_seltower_X = X;
                                        // The preview tile is taken 32 px above the finger so the
                                        // finger does not cover it; the move handler applies the
                                        // same offset.
                                        s_seltower_Y = Y - 32;
                                        s_tower_select = TOWER_LV[s_lv][i];
                                        setIngameS(4);
                                        // On the edge two boxes share, the left one is taken.
                                        break;
                                    }
                                }
                            }
                        }
                        if (s_ingamestate != 11) {
                            // Pause toggle and pause-menu button, each 40 px square at the bottom
                            // left, matching updateGame's drawing.
                            if (pointTouch(0, 280, 40, 4 * 10, X, Y)) {
                                MainActivity.isPause = !MainActivity.isPause;
                            } else if (pointTouch(45, 280, 40, 4 * 10, X, Y)) {
                                // Opening the menu from the overlay first returns to the
                                // underlying sub-state, so leaving the menu goes back to the round
                                // rather than to the overlay.
                                if (s_ingamestate == 6) backIngameS();
                                setIngameS(11);
                                MainActivity.isPause = true;
                            }
                        } else {
                            // Five 40 px rows from y 60, matching the highlight pitch in
                            // paintInMenu; the release while paused acts on the row chosen here.
                            for (int i = 0; i <= 4; i++) {
                                if (pointTouch(150, 60 + i * 40, 180, 40, X, Y)) {
                                    menuSel = i;

                                }
                            }
                        }
                    }
                    break;
                    case 7: {
                        int ch_w = 105, ch_h = 100;
                        // Cells 105x100 in a 3x2 grid from (80, 60). A touch selects a cell only
                        // if it is unlocked; cell 0 is always open.
                        if (pointTouch(80, 60, ch_w, ch_h, X, Y)) {
                            s_choice = 0;
                        }
                        if (pointTouch(185, 60, ch_w, ch_h, X, Y)) {
                            // On a locked cell s_choice keeps its old value, so the release
                            // handler's equality test fails and nothing starts.
                            s_choice = s_lockchoice > 1 ? 1 : s_choice;
                        }
                        if (pointTouch(290, 60, ch_w, ch_h, X, Y)) {
                            s_choice = s_lockchoice > 2 ? 2 : s_choice;
                        }
                        if (pointTouch(80, 160, ch_w, ch_h, X, Y)) {
                            s_choice = s_lockchoice > 3 ? 3 : s_choice;
                        }
                        if (pointTouch(185, 160, ch_w, ch_h, X, Y)) {
                            s_choice = s_lockchoice > 4 ? 4 : s_choice;
                        }
                        if (pointTouch(290, 160, ch_w, ch_h, X, Y)) {
                            s_choice = s_lockchoice > 5 ? 5 : s_choice;
                        }

                    }
                    break;
                    case 8: {
                        // Upper box turns sound on and restarts menu music; lower box turns it off
                        // and stops the music.
                        if (pointTouch(140, 110, 160, 50, X, Y)) {
                            GameSound.s_sound = true;
                            GameSound.playMedia(MainActivity.micro, R.raw.menubg, true);
                            nowMediaID = R.raw.menubg;
                        } else if (pointTouch(140, 160, 160, 50, X, Y)) {
                            GameSound.s_sound = false;
                            GameSound.stopMedia();
                        }
                    }
                    break;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                switch (s_gamestate) {
                    case 4: {
                        // Only placement mode follows the finger, and not while paused.
                        if (s_ingamestate == 4 && s_ingamestate != 6 && !MainActivity.isPause) {
                            s_seltower_X = X;
                            s_seltower_Y = Y - 32;
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                switch (s_gamestate) {
                    case 1: {
                        // Yes on the left and no on the right. Either one goes to the welcome
                        // screen, and only yes starts the menu music.
                        if (pointTouch(0, 280, 40, 40, event.getX(), event.getY())) {
                            setGameState(2);
                            GameSound.s_sound = true;
                            GameSound.playMedia(MainActivity.micro, R.raw.menubg, true);
                        }
                        if (pointTouch(440, 280, 40, 40, event.getX(), event.getY())) {
                            setGameState(2);
                            GameSound.s_sound = false;
                        }
                    }
                    break;
                    case 2: {
                        // Starts the welcome exit animation; paintWel opens the menu when it ends.
                        if (isCanTouch) {
                            sp_wel1.setAction(1);
                            sp_wel0.setAction(1);
                            sp_title.setAction(1);
                        }
                    }
                    break;
                    case 3: {
                        // Only a release on the selected row opens it.
                        if (isCanTouch && pointTouch(130, 320 - (7 - s_menustate) * 50, 180, 50, X, Y)) {
                            switch (s_menustate) {
                                case 2://进入游戏
                                    setGameState(7);
                                    break;
                                case 3://游戏设置
                                    setSelect = 0;
                                    setGameState(8);
                                    break;
                                case 4:
                                    setSelect = 1;
                                    setGameState(9);
                                    break;
                                case 5:
                                    setSelect = 3;
                                    setGameState(10);
                                    break;
                                case 6://game_exit
                                    MainActivity.isPause = true;
                                    MainActivity.micro.exitGame();
                                    break;
                            }
                        }
                    }
                    break;
                    case 4: {
                        if (!MainActivity.isPause) {
                            switch (s_ingamestate) {
                                case 0://选塔地放界面
                                case 1:
                                case 2:
                                case 3:
                                {
                                    // A tap above the shop bar on a live tower opens its
                                    // upgrade/sell overlay; taps on empty or sold tiles do nothing
                                    // here.
                                    if (pointTouch(0, 0, 480, 270, X, Y)) {
                                        s_seltower_X = X;
                                        s_seltower_Y = Y;
                                        // checkBuild must run before checkOldBuild because it sets
                                        // the slot checkOldBuild reads.
                                        if (checkBuild(getViewX(), getViewY()) && !checkOldBuild()) {
                                            setIngameS(6);
                                        }
                                    }
                                }
                                break;
                                case 4://放置新塔模式
                                {
                                    int xx = getViewX();
                                    int yy = getViewY();
                                    // Placement uses the tile stored by the last down or move
                                    // event, not this event's coordinates. A sold tower's tile is
                                    // rebuilt; a live tower's tile cancels.
                                    if (checkBuild(xx, yy)) {
                                        if (checkOldBuild()) {
                                            s_oneortwo = true;
                                            buildTower();
                                        } else {
                                            backIngameS();
                                        }
                                    } else {
                                        // New towers need a MAP_ARRAY value of exactly 1, and any
                                        // other value cancels placement.
                                        if (MAP_ARRAY[s_lv][yy][xx] == 1) {
                                            s_oneortwo = false;
                                            buildTower();
                                        } else {
                                            backIngameS();
                                        }
                                    }
                                    // Clears the shop selection however placement ended, so the
                                    // shop highlight goes away.
                                    s_tower_select = -1;
                                }
                                break;
                                case 6://升级模式
                                {
                                    // Hit tests run in map coordinates by subtracting the map
                                    // offset, against boxes the size of a shop icon placed as
                                    // drawupsail draws them. A tap elsewhere just closes the
                                    // overlay.
                                    if (pointTouch(s_temp.getTowerX() * 64 + 64 + 8, s_temp.getTowerY() * 64, bit_towernow[0].getWidth(), bit_towernow[0].getHeight(), X - s_map.map_offx, Y - s_map.map_offy)) {
                                        if (s_temp.getLevel() < TOWER_MAX_LEVEL[s_temp.getType()] - 1) {
                                            boolean canup = false;
                                            int price = s_temp.getPrice(s_temp.getLevel() + 1);
                                            if (s_money >= price) {
                                                canup = true;
                                            }
                                            if (canup) {
                                                GameSound.playSound(MainActivity.micro, GameSound.soundid_uplevel, 0);
                                                s_temp.upLevel();
                                                Money(-price);
                                                backIngameS();
                                            }
                                        }
                                    } else if (pointTouch(s_temp.getTowerX() * 64 - 8 - bit_towernow[0].getWidth(), s_temp.getTowerY() * 64, bit_towernow[0].getWidth(), bit_towernow[0].getHeight(), X - s_map.map_offx, Y - s_map.map_offy)) {
                                        // Selling destroys the tower object, marks its slot as
                                        // sold and refunds getSell.
                                        GameSound.playSound(MainActivity.micro, GameSound.soundid_sail, 0);
                                        s_temp.destroy();
                                        delIntTower(s_level_point);
                                        Money(s_temp.getSell());
                                        backIngameS();
                                    } else {
                                        backIngameS();
                                    }
                                }
                                break;
                                case 9: {
                                    if (isCanTouch) {
                                        sp_win.setAction(1);
                                        sp_wel0.setAction(1);
                                    }
                                }
                                break;
                                case 10: {
                                    if (isCanTouch) {
                                        sp_fail.setAction(1);
                                        sp_wel1.setAction(1);
                                    }
                                }
                                break;
                            }
                        } else {
                            // While paused only the pause menu reacts, using the row chosen on
                            // touch-down: 0 resume, 1 restart, 2 toggle the sound flag, 3 return
                            // to the menu, 4 exit.
                            if (s_ingamestate == 11) {
                                switch (menuSel) {
                                    case 0:
                                        backIngameS();
                                        break;
                                    case 1:
                                        setGameState(24);
                                        break;
                                    case 2:
                                        // Only the flag is flipped; music already playing is not
                                        // stopped here.
                                        GameSound.s_sound = GameSound.s_sound == true ? false : true;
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
                    }
                    break;
                    case 7: {
                        int ch_w = 105, ch_h = 100;
                        // The down event already set s_choice for an unlocked cell, so one tap on
                        // an unlocked level starts it, while a locked cell fails the equality
                        // test.
                        if (pointTouch(80, 60, ch_w, ch_h, X, Y)) {
                            if (s_choice == 0) {
                                s_lv = s_choice;
                                setGameState(21);
                            }
                        } else if (pointTouch(185, 60, ch_w, ch_h, X, Y)) {
                            if (s_choice == 1) {
                                s_lv = s_choice;
                                setGameState(21);
                            }
                        } else if (pointTouch(290, 60, ch_w, ch_h, X, Y)) {
                            if (s_choice == 2) {
                                s_lv = s_choice;
                                setGameState(21);
                            }
                        } else if (pointTouch(80, 160, ch_w, ch_h, X, Y)) {
                            if (s_choice == 3) {
                                s_lv = s_choice;
                                setGameState(21);
                            }
                        } else if (pointTouch(185, 160, ch_w, ch_h, X, Y)) {
                            if (s_choice == 4) {
                                s_lv = s_choice;
                                setGameState(21);
                            }
                        } else if (pointTouch(290, 160, ch_w, ch_h, X, Y)) {
                            if (s_choice == 5) {
                                s_lv = s_choice;
                                setGameState(21);
                            }
                        } else if (pointTouch(40, 260, 100, 60, X, Y)) {
                            s_lv = s_choice;
                            setGameState(21);
                        }

                        // The top-right 50 px square returns to the menu.
                        if (pointTouch(390, 10, 50, 50, X, Y)) {
                            setGameState(3);
                        }
                    }
                    break;
                    case 8: {
                        // Close box at the top-right 50 px corner of the area the level-choice
                        // bitmap takes when centred; the help screens use the same box.
                        if (pointTouch(240 + (bit_choice.getWidth() >> 1) - 50, 160 - (bit_choice.getHeight() >> 1), 50, 50, X, Y)) {
                            setGameState(3);
                        }

                    }
                    break;
                    case 9: {
                        if (pointTouch(240 + (bit_choice.getWidth() >> 1) - 50, 160 - (bit_choice.getHeight() >> 1), 50, 50, X, Y)) {
                            setGameState(3);
                        }
                        // Two 100 px tabs 102 px apart from x 85, which select help tabs 1 and 2;
                        // state 10 uses the third position for tab 3.
                        for (int i = 0; i < 2; i++) {
                            if (pointTouch(85 + i * (100 + 2), 8, 100, 50, X, Y)) {
                                setSelect = i + 1;
                            }
                        }
                    }
                    break;
                    case 10: {
                        if (pointTouch(240 + (bit_choice.getWidth() >> 1) - 50, 160 - (bit_choice.getHeight() >> 1), 50, 50, X, Y)) {
                            setGameState(3);
                        }
                        for (int i = 2; i < 3; i++) {
                            if (pointTouch(85 + i * (100 + 2), 8, 100, 50, X, Y)) {
                                setSelect = i + 1;
                            }
                        }
                    }
                    break;
                }
                break;
        }

        return true;
    }

    /**
     * Edges count as inside, so a point on a shared border matches both boxes and the handler's
     * loop order decides.
     */
    public boolean pointTouch(float x, float y, float w, float h, float px, float py) {
        if (px >= x && px <= x + w && py >= y && py <= y + h) {
            return true;
        } else {
            return false;
        }
    }

    // D-pad keys 19 to 23 go to nowKeyCode for menukey and paintChoice; other keys (Back) go on to MainActivity.
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode < KeyEvent.KEYCODE_DPAD_UP || keyCode > KeyEvent.KEYCODE_DPAD_CENTER) {
            return false;
        }
        nowKeyCode = keyCode;
        return true;
    }

    /**
     * Consumes the pending key so it acts only once.
     */
    public static void releaseKey() {
        nowKeyCode = 0;
    }

    /**
     * Values below -1 are ignored. Every change resets per-screen state (blink counter, help
     * scroll, touch gate, pause-menu row) and records the previous state; loader states of 20 or
     * more also restart their step count.
     */
    public static void setGameState(int state) {
        if (state >= -1) {
            if (state >= 20) {
                s_loadstep = 0;
            }
            s_delay = 0;
            ff_y = 0;
            isCanTouch = false;
            menuSel = -1;
            s_laststate = s_gamestate;
            s_gamestate = state;
        }
    }

    /**
     * Called once per frame while not paused; running timers advance by one and stopped ones stay
     * at 0.
     */
    static void countUp() {
        for (int i = 0; i < s_Alltime.length; i++) {
            if (s_Alltime[i] >= 1) {
                s_Alltime[i]++;
                // Wraps back to 1 at 2^30 so the value never overflows and getTime stays
                // non-negative.
                if (s_Alltime[i] >= 1073741824) {
                    s_Alltime[i] = 1;
                }
            }
        }
    }

    /**
     * True while the timer runs.
     */
    static boolean checkStart(int countname) {
        return (s_Alltime[countname] > 0 ? true : false);
    }

    /**
     * Restarts the timer from zero elapsed time; calling it again on a running timer resets it.
     */
    static void countStart(int countname) {
        s_Alltime[countname] = 1;
    }

    static void countStop(int countname) {
        s_Alltime[countname] = 0;
    }

    /**
     * Elapsed time assumes 33 ms per counted frame, so it follows frames rather than the clock.
     * Example: a value of 32 gives 31*33 = 1023 ms.
     */
    static int getTime(int countname) {
        int nowtime = (s_Alltime[countname] - 1) * 33;
        return nowtime;
    }

    /**
     * A stopped timer never reports the time as reached.
     */
    static boolean getTime(int countname, int time) {
        if (s_Alltime[countname] == 0) {
            return false;
        } else {
            return (getTime(countname) >= time ? true : false);
        }
    }

    /**
     * Outlined text: colorn is drawn at the four diagonal one-pixel offsets and colorw in the
     * middle, with both colours forced fully opaque.
     */
    public static void t_DrawFiveStr(Canvas g, int colorw, int colorn, String str, int x, int y) {
        s_paint.setColor(0xff000000 | colorn);
        g.drawText(str, x - 1, y - 1, s_paint);
        g.drawText(str, x + 1, y - 1, s_paint);
        g.drawText(str, x - 1, y + 1, s_paint);
        g.drawText(str, x + 1, y + 1, s_paint);
        s_paint.setColor(0xff000000 | colorw);
        g.drawText(str, x, y, s_paint);

    }

    /**
     * Draws inside a clip of the same rectangle, then resets the clip to the full 576x640 area.
     */
    public static void t_DrawRect(Canvas g, int color, int x, int y, int w, int h) {
        TDUI.setClip(g, x, y, w, h);
        TDUI.setColor(color);
        TDUI.drawRect(g, x, y, w, h);
        TDUI.setClip(g, 0, 0, 576, 640);
    }

    /**
     * Passes the diameter, twice r, to TDUI.drawArc; t_FillArc does the same for filled circles.
     */
    public static void t_DrawArc(Canvas g, int color, int x, int y, int r) {

        TDUI.setColor(color);
        TDUI.drawArc(g, x, y, (r << 1));

    }

    /**
     * Fills the rectangle inside a clip of the same size, then resets the clip to the full
     * offscreen area.
     */
    public static void t_FillRect(Canvas g, int color, int x, int y, int w, int h) {
        TDUI.setClip(g, x, y, w, h);
        TDUI.setColor(color);
        TDUI.fillRect(g, x, y, w, h);
        TDUI.setClip(g, 0, 0, 576, 640);

    }

    /**
     * Rounded rectangle with 16 px corner values and no clip change.
     */
    public static void t_FillRdRect(Canvas g, int color, int x, int y, int w, int h) {

        TDUI.setColor(color);
        TDUI.fillRoundRect(g, x, y, w, h, 16, 16);
    }

    public static void t_drawLine(Canvas g, int color, int x, int y, int x2, int y2) {

        TDUI.setColor(color);
        TDUI.drawLine(g, x, y, x2, y2);

    }

    public static void t_FillArc(Canvas g, int color, int x, int y, int r) {

        TDUI.setColor(color);
        TDUI.fillArc(g, x, y, (r << 1));

    }

    /**
     * One ARGB pixel per screen pixel for the 480x320 tint; null until initAlpha runs.
     */
    static int[] s_alpha = null;

    /**
     * Fills every pixel with 0x80ff0000, which in ARGB is red at alpha 128, about half
     * transparent.
     */
    static void initAlpha() {
        s_alpha = new int[480 * 320];
        for (int i = 0; i < s_alpha.length; i++) {
            s_alpha[i] = 0x80ff0000;
        }
    }

    /**
     * Draws the tint buffer clipped to the rectangle, then resets the clip.
     */
    public static void t_FillAlphaRect(Canvas g, int x, int y, int w, int h) {
        TDUI.setClip(g, x, y, w, h);
        TDUI.drawRGB(g, s_alpha, 0, 0, x, y, w, h, true);
        TDUI.setClip(g, 0, 0, 576, 640);
    }

    /**
     * Draws img at (img_x, img_y) but shows only the part inside the clip rectangle, which lets
     * callers cut one cell out of a sprite sheet.
     */
    public static void t_drawImage(Canvas g, Bitmap img, int c_x, int c_y, int c_w, int c_h, int img_x, int img_y) {
        TDUI.setClip(g, c_x, c_y, c_w, c_h);
        g.drawBitmap(img, img_x, img_y, s_paint);
        TDUI.setClip(g, 0, 0, 576, 640);
    }

    public static void t_drawImage(Canvas g, Bitmap img, int c_x, int c_y, int img_x, int img_y) {
        t_drawImage(g, img, c_x, c_y, img.getWidth(), img.getHeight(), img_x, img_y);
    }

    /**
     * Clip and position coincide, so the whole image is drawn at (img_x, img_y).
     */
    public static void t_drawImage(Canvas g, Bitmap img, int img_x, int img_y) {
        t_drawImage(g, img, img_x, img_y, img.getWidth(), img.getHeight(), img_x, img_y);
    }

    /**
     * Returns a new bitmap scaled with filtering to exactly w by h; the source is left as it is.
     */
    public static Bitmap zoomBirmap(Bitmap bitmap, int w, int h) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Matrix matrix = new Matrix();
        float scaleWidht = ((float) w / width);
        float scaleHeight = ((float) h / height);
        matrix.postScale(scaleWidht, scaleHeight);
        Bitmap newBit = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
        return newBit;
    }

    /**
     * The digit strip holds 0 to 9 side by side, each a tenth of its width. transInt gives four
     * digits, which are drawn left to right in cells nw apart, so numbers are right-aligned in
     * four cells.
     */
    public static void t_drawNum(Canvas g, Bitmap img, int x, int y, int num) {
        int nw = img.getWidth() / 10;
        int nh = img.getHeight();
        byte n[] = transInt(num);
        for (int i = 0; i < n.length; i++) {
            t_drawOneNum(g, img, x + (i * nw), y, n[i], nw, nh);
        }
    }

    /**
     * Digits outside 0 to 9, which transInt uses for blank leading places, are skipped. Otherwise
     * the strip is shifted left by num cells, for example 3 cells of 10 px to x-30, so that digit
     * lands in the clipped cell.
     */
    public static void t_drawOneNum(Canvas g, Bitmap img, int x, int y, int num, int w, int h) {

        if (num >= 0 && num <= 9) {
            int nx = x - (num * w);
            t_drawImage(g, img, x, y, w, h, nx, y);
        }
    }

    /**
     * Fills four places from the right. Once the value runs out, the remaining places get -1
     * because -1 % 10 is -1. Example: 305 gives {-1, 3, 0, 5}, and 12345 gives {2, 3, 4, 5}, the
     * last four digits.
     */
    static byte[] transInt(int num) {
        byte[] result = new byte[4];
        int temp = num;
        for (int d = 3; d > -1; d--) {
            result[d] = (byte) (temp % 10);
            // For a negative num, temp % 10 is never in 0 to 9, so every place is skipped and
            // nothing is drawn.
            if (temp > 9) {
                temp /= 10;
            } else {
                temp = -1;
            }
        }
        return result;
    }

    /**
     * 移除被击杀的怪物并加钱
     * @param value
     * @param index
     */
    public static void checkScore(int value, int index) {
        // Called for a killed monster: removes it from the live count and list, then pays its
        // value.
        delMon(index);
        Money(value);
    }

    /**
     * Decodes through the static context set in the constructor, so it needs a TDView_m to exist
     * first.
     */
    public static Bitmap createBmp(int id) {
        return BitmapFactory.decodeResource(ct.getResources(), id);
    }

    /**
     * Decodes the first num ids, so id needs at least num entries.
     */
    public Bitmap[] createBmp(int[] id, int num) {
        Bitmap bmp[] = new Bitmap[num];
        for (int i = 0; i < bmp.length; i++) {
            Resources res = ct.getResources();
            bmp[i] = BitmapFactory.decodeResource(res, id[i]);
        }
        return bmp;
    }

    /**
     * Render loop: one frame per pass, capped at about 30 fps. Pausing freezes the timers and the
     * tip scroll, but screens keep redrawing.
     */
    public void run() {
        while (flag) {
            Canvas c = null;
            // Frame start time, used below to sleep for the rest of the 33 ms budget.
            s_frameTimer = System.currentTimeMillis();
            try {
                c = sh.lockCanvas();
                this.onDraw(c);
                // The wave tip scrolls left 5 px per frame while playing and stops at -1000;
                // nextRound and initGame reset it to 480.
                if (s_gamestate == 4 && !MainActivity.isPause) {
                    if (tishi_x > -1000) {
                        tishi_x -= 5;
                    }
                }
                if (!MainActivity.isPause) {
                    countUp();
                }
                // Example: a 20 ms frame sleeps 13 ms, while a 40 ms frame sleeps 0 and the next
                // pass starts at once.
                long temp = (System.currentTimeMillis() - s_frameTimer);
                if ((33 - temp) < 0) {
                    temp = 0;
                } else {
                    temp = (33 - temp);
                }
                Thread.sleep(temp);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Posting in finally keeps the surface unlocked even when drawing throws;
                // exceptions are printed and the loop continues.
                if (c != null) {
                    sh.unlockCanvasAndPost(c);
                }
            }
        }
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
    }

    /**
     * A new thread starts each time the surface is created. surfaceDestroyed clears flag and waits
     * for the old loop to end after its current frame.
     */
    public void surfaceCreated(SurfaceHolder holder) {
        t1 = new Thread(this);//创建一个线程
        flag = true;//线程消息循环标记
        t1.start();//线程开始
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.i("test", "-----------exit-----------");
        flag = false;
        try {
            // Waits for the render loop to finish its current frame so it does not lock a canvas
            // on a destroyed surface; an interrupt ends the wait silently.
            t1.join();
        } catch (InterruptedException e) {
        }
    }



}
