/*
 * Drives one enemy that is built once at a fixed start point and reused: creatMonster revives it
 * with a type and level, MMove advances it along the map's path tiles each tick, checkAlive
 * applies tower hits, and drawMonster paints it and plays its death. Movement is counted in tenths
 * of a pixel: m_movestep holds what is left of the current 64-pixel tile (640 tenths), and a new
 * direction is picked only when a tile is fully crossed. Reaching a tile of value 3 or finishing
 * the death animation reports back to TDView_h with m_index.
 */
package com.xz.myzb.hd;

import android.graphics.Canvas;

import com.xz.myzb.GameSound;
import com.xz.myzb.MainActivity;
import com.xz.myzb.SpriteX;
import com.xz.myzb.TDUI;

public class Monster implements TDCONST{
	private int m_type = 0;          //怪物的种类
	private int m_direction = 0;     //怪物的方向

	/**
	 * These initializers read m_type while it is still 0; creatMonster sets both again.
	 */
	private int m_speed = MONSTER_SPEED[m_type];
	private int m_hp = MONSTER_MONSTER_HP[m_type];
	private int m_level = 0;

	private boolean m_bdead = true;

	private int m_isslow = 0;
	private byte m_slow = 100;

	private boolean m_isend = false;//判断怪物是否移动到了终点

	private int m_ishurt = -1;
	private int m_focusX = 0;
	private int m_focusY = 0;
	private int m_movestep = 640; //移动步长
	/**
	 * 累计不足一个单位的移动量（以十分之一为单位）
	 * */
	private int m_tenmove = 0;
	private int m_startX = 0;          //只能在构造函数中改变的值
	private int m_startY = 0;          //只能在构造函数中改变的值

	private int m_index = 0;
	private int m_movetype = 0;     //0表示是 移动怪物，1表示飞行怪物

	private boolean m_die = false;
	private int m_dieframe = 0;

	int m_frame = 0;
	int m_action = 0;

	public Monster(int StartX, int StartY) {
		m_startX = StartX;
		m_startY = StartY;             	//只能在构造函数中改变的值
	}

	/**
	 * 将这种小怪怪看成对象池里对象，一开始创造出来让后有用的时候，修改其参数
	 * */
	void creatMonster(int type, int level,int index) {
		// A monster that is still alive is left as it is, so a pooled slot is never taken over
		// mid-walk.
		if (m_bdead == false) {
			return;
		}
		m_type = type;
		if (type == 1 || type == 4) {
			m_movetype = 1;
		} else {
			m_movetype = 0;
		}
		m_index = index;//校验是否是这个怪
		
		m_direction = 0;
		m_movestep = 640;
		m_tenmove = 0;

		m_focusX = m_startX;
		m_focusY = m_startY;
		m_level = level;
		m_speed = MONSTER_SPEED[m_type];

		// Base HP grows with level and round; e.g. base 100, level 1, s_round 2 gives 100*2 +
		// 100*3/2 = 350. getMaxHp repeats this formula and must stay the same.
		m_hp = MONSTER_MONSTER_HP[m_type] * (m_level + 1) + MONSTER_MONSTER_HP[m_type]
				* (TDView_h.s_round + 1) / 2;
		m_bdead = false;
		m_isend = false;
		m_die = false;
		m_dieframe = 0;
		m_isslow = 0;
		m_ishurt = -1;
	}

	int getMovetype(){
		return m_movetype;
	}
	
	int getType() {
		return m_type;
	}
	
	int getLevel(){
		return  m_level;
	}
	int getMaxHp() {
		return MONSTER_MONSTER_HP[m_type] * (m_level + 1) + MONSTER_MONSTER_HP[m_type]
				* (TDView_h.s_round + 1) / 2;
	}

	int getX() {
		return m_focusX;
	}

	int getY() {
		return m_focusY;
	}

	int getSpeed() {
		// Speed is in tenths of a pixel per tick and is scaled by m_slow percent while slowed;
		// e.g. m_speed 20, level 1, m_slow 50 gives 21*50/100 = 10.
		int v = m_speed+m_level;
		if(m_isslow != 0){
			v = m_slow*v/100;
		}
		return v;
	}

	boolean getAlive() {
		return !m_bdead;
	}

	boolean getDieActor() {
		return m_die;
	}
	
	void setDir(int dir) {
		if (dir < 0 || dir > 4) {
			System.out.println("方向有误");
			return;
		}
		m_direction = dir;
		// Direction 3 (right) uses sprite action 1; the other directions use action 0.
		if(m_direction == 3){
			m_action = 1;
		}else{
			m_action = 0;
		}
	}

	boolean checkAlive(int damage,int slow,int type) {
		if(m_bdead){
			return true;
		}
		m_ishurt = type;
		m_hp -= damage;
		setSlow(slow,type);
		if (m_hp <= 0) {
			m_die = true;
			GameSound.playSound(MainActivity.micro, GameSound.soundid_dead, 0);
			return true;
		}
		return false;
	}

	/**
	 * 这里面要对怪物的坐标是否到了下一个节点做出判断。
	 * m_focusX/64   计算得出怪物的地图坐标    m_focusX是坐标
	 */
	void checkDir(int[][] map) {
		// Only runs when the monster sits exactly on a tile boundary.
		if(m_movestep!=640){
			return;
		}
		int y = m_focusY / 64;
		int x = m_focusX / 64;
		//获得地图的长宽
		int myl = map.length;
		int mxl = map[0].length;
		checkEnd(map[y][x]);

		int dir = 0;
		// Tries up, down, left, then right, taking the first neighbour of value 0 or 3 that is not
		// the reverse of the current heading; if none fits, dir stays 0 and MMove stops moving it.
		if (y - 1 >= 0 && (map[y - 1][x] == 0 || map[y - 1][x] == 3)
				&& getOppDir(m_direction) != 1) {
			dir = 1;
		} else if (y + 1 < myl && (map[y + 1][x] == 0 || map[y + 1][x] == 3)
				&& getOppDir(m_direction) != 4) {
			dir = 4;
		} else if (x - 1 >= 0 && (map[y][x - 1] == 0 || map[y][x - 1] == 3)
				&& getOppDir(m_direction) != 2) {
			dir = 2;
		} else if (x + 1 < mxl && (map[y][x + 1] == 0 || map[y][x + 1] == 3)
				&& getOppDir(m_direction) != 3) {
			dir = 3;
		}
		setDir(dir);
	}

	int getOppDir(int dir) {
		if(dir<1){
			return 0;
		}
		// Maps 1 to 4 and 2 to 3 and back, so each direction's reverse is 5 minus it.
		return 5-dir;
	}
	/**
	 * 移动的代理函数
	 * */
	int middleMove(){
		int cando = 0;
		if(m_movestep > getSpeed()){
			cando = getSpeed();
		}else{
			cando = m_movestep;
		}
		return cando;
	}
	/**
	 * 改变转向角度的代理函数
	 * */
	void isturnDir() {
		if ( m_movestep <= 0) {
			m_movestep = 640;
		}
	}
	/**
	 * 
	 * 根据地图类型来判断是否到达终点
	 * */
	void checkEnd(int mapkind){
		if(mapkind == 3){
			m_isend = true;
			m_bdead = true;
			TDView_h.downHp(m_index);
			GameSound.playSound(MainActivity.micro, GameSound.soundid_end, 0);
		}
	}
	/**
	 * 针对时间步长来处理移动算法
	 * 
	 * */
	int getTrueMove(int v){
		m_tenmove += v;
		// Keeps the remainder for later ticks: speed 25 moves 2, 3, 2, 3 pixels over four ticks.
		int result = m_tenmove/10;
		m_tenmove%=10;
		return result;
	}
	/**
	 * 
	 * 处理怪物减速状态的方法
	 * */
	void setSlow(int slow,int type){
		// A second slow does not replace one still running.
		if(slow != 100  && m_isslow == 0){
			m_slow = (byte) slow;
			m_isslow = MONSTER_SLOW_TIME[type];
		}
	}
	/**
	 * 
	 * 更新怪物减速的剩余时间
	 * */
	void slowMove(int cd){
		if(m_isslow<=0){
			m_isslow = 0;
		}else{
			m_isslow-=cd;
		}
	}
	/**判断怪物移动的时候    
	调用checkDir来重新判断朝向
	调用middleMove来进行移动的步长判断
	 * 根据所得的步长进行坐标进位*/
	void MMove() { //所有对怪物坐标的变化
		if(m_bdead||m_isend)
			return ;
		checkDir(MAP_ARRAY[TDView_h.s_lv]);
		int cando = middleMove();
		// E.g. speed 30: after 21 ticks 10 tenths remain, the next tick moves only those, so the
		// tile ends at exactly 64 pixels.
		m_movestep-=cando;
		cando = getTrueMove(cando);
		// The slow timer counts down by the whole pixels moved this tick.
		slowMove(cando);
		switch(m_direction){
		case 1:
			m_focusY-=cando;
			break;
		case 4:
			m_focusY+=cando;
			break;
		case 2:
			m_focusX-=cando;
			break;
		case 3:
			m_focusX+=cando;
			break;
		}

		isturnDir();
	}

	/**
	 * 绘制怪物受击特效，播放完毕后清除受击状态
	 * */
	void drawBeat(Canvas g, SpriteX sp_beat, int x, int y) {
		if (m_ishurt == -1)
			return;
		sp_beat.paint(g, x, y);
		boolean isend = sp_beat.nextFrame2();
		if (isend == true) {
			sp_beat.setAction(0);
			m_ishurt = -1;
		}
	}

	void drawHp(Canvas g, int x, int y) {
		if(m_isslow != 0){
			TDView_h.sp_ice.paint(g, x, y-20);
			TDView_h.sp_ice.nextFrame();
		}
		
		int hx = x - 16-1;
		int hy = y - 32-5;
		TDUI.setClip(g, hx, hy, 34, TDView_h.bit_hprect.getHeight()-1);
		g.drawBitmap(TDView_h.bit_hprect, hx, hy, null);
		// HP bar width scales to 32 pixels, e.g. 175 of 350 HP gives 16.
		int w = m_hp * 32 / getMaxHp();
		if(w > 32){
			w = 32;
		}
		TDUI.setClip(g, hx+1, hy+1, w, 1);
		g.drawBitmap(TDView_h.bit_hprect, hx+1, hy+1-(TDView_h.bit_hprect.getHeight()-1), null);
		
		TDView_h.resaveScreen(g);
	}

	/**
	 * 注意不要在下列操作中添加创建图片的操作。
	 * 多利用已经申请的内存进行操作，减少内存的反复申请和释放。
	 * 死亡时用paint2播放到指定帧。
	 * */
	void drawMonster(Canvas g, SpriteX sp_beat, int offx, int offy, SpriteX[][][] sp_mon) {
		if (m_bdead||m_isend)
			return ;
		int x = m_focusX + offx;
		int y = m_focusY + offy;
		if (m_die) {
			TDView_h.sp_die.paint2(g, x, y, m_dieframe);
			m_dieframe++;
			// The last frame of sp_die is not drawn; at that point the monster is marked dead and
			// its score passed to checkScore.
			if (m_dieframe >= TDView_h.sp_die.getSequenceLength() - 1) {
				m_bdead = true;
				TDView_h.checkScore((getLevel()+1)*(getType()+1)
						,m_index);
			}
			return;
		}
		if (m_focusX / 64 - offx < 0
				|| m_focusY / 64 - offy < 0) {
			return;
		}
		int dir = 0;

		switch (m_direction) {
		case 1:
			dir = 0;
			break;
		case 2:
			dir = 1;
			break;
		case 4:
			dir = 2;
			break;
		case 3:
			dir = 1;
			break;
		}
		if(dir<0){
			return ;
		}
		nextFrame(sp_mon[m_type][m_level][dir]);
		sp_mon[m_type][m_level][dir].paint3(g, x, y, m_frame, m_action);
		drawBeat(g, sp_beat, x, y);
		drawHp(g,x,y);
	}

	/**
	 * 按当前动作的帧数循环推进帧号，暂停时不推进
	 * */
	void nextFrame(SpriteX sp_mon) {
		if (!MainActivity.isPause) {
			// Wraps by the length of this monster's own action in the given sprite, so each
			// monster keeps its own frame count.
			m_frame = (m_frame + 1) % sp_mon.getSequenceLength(m_action);
		}
	}
}
