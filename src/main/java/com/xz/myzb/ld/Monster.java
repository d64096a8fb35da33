/*
 * Models one reusable enemy on a map of 64-pixel cells. creatMonster revives it only while it is
 * flagged dead, and MMove advances it along road cells in tenths of a pixel. checkDir picks a
 * heading each time a cell is entered, and reaching a cell of value 3 ends its walk and calls
 * TDView_l.downHp. checkAlive applies damage and slowing. A killed monster plays its death
 * animation in drawMonster and is flagged dead and scored only after that.
 */
package com.xz.myzb.ld;

import android.graphics.Canvas;

import com.xz.myzb.GameSound;
import com.xz.myzb.MainActivity;
import com.xz.myzb.SpriteX;
import com.xz.myzb.TDUI;

//怪物
public class Monster implements TDCONST{
	private int     		m_type = 0;			//类型
	private int             m_direction=0;;		//方向 
	private int				m_size=64;			//大小
	private int             m_speed=MONSTER_SPEED[m_type];;		//速度 
	private int             m_hp=MONSTER_MONSTER_HP[m_type];;			//血量
	private int             m_level=0;			//等级
	/**
	 * Starts true so a new object is free for creatMonster to use.
	 */
	private boolean         m_bdead=true;		//死亡判断
	/**
	 * slowMove lowers this by the pixels moved each step, not by frames.
	 */
	private int             m_isslow=0;			//减速时间（帧数）
	private byte            m_slow=100;			//减速的速度比例
	private boolean         m_isend=false;		//到达终点
	private int				m_ishurt=-1;		//显示打击
	private int				m_focusX=0;		    //怪物的位置中心
	private int				m_focusY=0;
	/**
	 * Distance left in the current cell, in tenths of a pixel: 640 is one 64-pixel cell.
	 */
	private int				m_movestep=640;		//这个格子还可以走的距离
	private int 			m_tenmove=0;		//可以显示运动的像素点
	
	private int				m_startX=0, m_startY=0;		//起点位置

	private int				m_index=0;			//怪物的下标
	private int             m_movetype=0;		//移动方式
	
	/**
	 * True from the fatal hit until the death animation ends.
	 */
	private boolean			m_die=false;		//正在死亡
	private int				m_dieframe=0;		//死亡帧数
	
    int m_frame=0;		//当前帧
    int m_action=0;		//当前动作

	
	
	public Monster(int StartX, int StartY){
		m_startX = StartX;
		m_startY = StartY;
	}
	
	/**
	 * Does nothing unless the monster is dead, so a live one is never overwritten.
	 */
	void creatMonster(int type, int level, int index){
		//生出怪物
		if(m_bdead){
			m_type = type;
			if(type==1 || type==4){
				m_movetype = 1;
			}else{
				m_movetype = 0;
			}
			m_index = index;
			
			m_direction=0;
			m_movestep=640;
			m_tenmove=0;
			m_focusX = m_startX;
			m_focusY = m_startY;
			
			m_level = level;
			m_speed = MONSTER_SPEED[m_type];
			// For example, base hp 100 at level 1 and round 2 gives 100*2 + 100*3/2 = 350, the
			// same formula getMaxHp uses.
			m_hp = MONSTER_MONSTER_HP[m_type]*(m_level+1) + MONSTER_MONSTER_HP[m_type]*(TDView_l.s_round+1)/2;
			
			m_bdead = false;
			m_isend = false;
			m_die = false;
			m_dieframe=0;
			m_isslow=0;
			m_ishurt=-1;
		}
	}
	
	/**
	 * Cycles the level 0, 1, 2, 0.
	 */
	void upLevel(){
		//等级增加
		m_level++;
		if(m_level==3){
			m_level=0;
		}
	}

	int getIndex(){
		return m_index;
	}

	int getMovetype(){
		return m_movetype;
	}
	
	int getType(){
		//得到类型
		return m_type;
	}
	int getLevel(){
		//得到等级
		return m_level;
	}
	int getMaxHp(){
		//得到满血
		return MONSTER_MONSTER_HP[m_type]*(m_level+1) + MONSTER_MONSTER_HP[m_type]*(TDView_l.s_round+1)/2;
	}
	
	int getX(){
	//得到坐标x
		return m_focusX;
	}
	int getY(){
	//得到坐标y
		return m_focusY;
	}
	/**
	 * When slowed, the result is scaled by the percentage in m_slow: speed 20 at level 1 slowed to
	 * 50 gives 10 tenths per step.
	 */
	int getSpeed(){
	//得到速度
		int v=m_speed+(m_level);
		if(m_isslow!=0){
			//减速的速度
			v=m_slow*v/100;
		}
		return v;  //返回速度
	}
	boolean getAlive(){
	//应否可以移动
		return !m_bdead;			 //为真可以移动，为假不动
	}
	
	boolean getDieActor(){
		return m_die;
	}
	
	boolean getEnd(){
	//到达终点
		return m_isend;			 //为真到达终点，为假未到
	}
	void setDir(int dir){
	//设置方向
		if(dir>=0&&dir<=4){
			m_direction=dir;
			if(m_direction==3){
				m_action=1;
			}else{
				m_action=0;
			}
		}else{
			System.out.println("方向有误");
		}
	}
	
	/**
	 * A hit on a monster already flagged dead is ignored and reported as dead.
	 */
	boolean checkAlive(int damage, int slow, int type){
	//参数：伤害，减速的比例，类型；
	//检查存活,返回值：true为死亡，false为未死
		if(m_bdead){
			//如果死亡则返回
			return true;
		}
		m_ishurt=type;
		m_hp-=damage;           //血量-伤害=当前血量
		setSlow(slow, type);	//设置慢
		if(m_hp<=0){	    //当前血量小于等于0说死亡的
			m_die = true;   //死亡
			GameSound.playSound(MainActivity.micro, GameSound.soundid_dead, 0);
			return true;
		}
		return false;		//没有死亡
	}
	void kill(){
	//杀死怪物
		m_hp=0;
		// With hp already 0, the zero damage still reaches the hp<=0 branch and starts the death
		// animation.
		checkAlive(m_hp, 0, 0);
	}
	
	
	/**
	 * Runs only when m_movestep is the full 640, at the start of a cell. The first road or end
	 * cell in the order up (1), down (4), left (2), right (3) wins, except the way back. If none
	 * is open, dir stays 0, nothing moves, and the cell is checked again after 640 units.
	 */
	void checkDir(int[][] map){
		if(m_movestep==640){
			//如果走过的格子
			int y=m_focusY/64;  //64个像素点为一个单位
			int x=m_focusX/64;
			int myL=map.length;     //行
			int mxL=map[0].length;  //列
			//取得怪物所在的格子，m_focusY,m_focusX中心点x,y;
			
			checkEnd(map[y][x]);//检查终点
			int dir = 0;
			//地图值0为道路，3为终点；按上、下、左、右的优先级选方向，不走回头路
			if((y-1>=0 && (map[y-1][x]==0||map[y-1][x]==3)) && (getOppDir(m_direction)!=1)){//不考虑反向方向和越位问题
				dir = 1;
			}else if((y+1<myL && (map[y+1][x]==0||map[y+1][x]==3)) && (getOppDir(m_direction)!=4)){
				dir = 4;
			}else if((x-1>=0 && (map[y][x-1]==0||map[y][x-1]==3)) && (getOppDir(m_direction)!=2)){
				dir = 2;
			}else if((x+1< mxL && (map[y][x+1]==0||map[y][x+1]==3)) && (getOppDir(m_direction)!=3)){
				dir = 3;
			}
			
			setDir(dir);
			
		}
	}
	
	/**
	 * Maps 1 to 4 and 2 to 3, and back. 0 maps to 0, so a fresh monster may take any way.
	 */
	int getOppDir(int dir){
	//参数：方向。实现取反
		if(dir < 1){    //dir<1.实现方向的取反
			return 0;
		}else{
			return 5-dir;
		}
	}
	
	/**
	 * Capping the step at what is left of the cell lands the monster exactly on the cell edge.
	 */
	int middleMove(){
	//运动
		if(m_movestep>getSpeed()){    //如果大于速度，把速度给数目在给m_movestep
			return getSpeed();
		}else{
			return m_movestep;
		}
	}
	
	void  isturnDir(){
		if(m_movestep<=0){
			m_movestep=640;
		}
	}
	
	/**
	 * Sets both flags, so the monster is skipped from then on with no death animation or score.
	 */
	void checkEnd(int mapkind){
		//检查终点,到达终点则向城堡减血，怪物自我死亡
		if(mapkind==3){
			m_isend=true;
			m_bdead=true;
			TDView_l.downHp(m_index);
			GameSound.playSound(MainActivity.micro, GameSound.soundid_end, 0);
		}
	}
	
	/**
	 * Turns tenths into whole pixels and keeps the rest: 7 then 7 gives 1 pixel with 4 left over.
	 */
	int getTrueMove(int v){
		int dv=0;
		m_tenmove=m_tenmove+v;
		dv=m_tenmove/10;
		m_tenmove=m_tenmove%10;
		return dv;
	}
	
	/**
	 * A new slow is ignored while one is running. A ratio of 100 means no slowing.
	 */
	void setSlow(int slow, int type){
		//设置慢
		if(slow!=100 && m_isslow == 0) {
			m_slow=(byte)slow;
			m_isslow=MONSTER_SLOW_TIME[type];

		}
	}
	
	void slowMove(int cd){
		//慢速解除
		if(m_isslow<=0){
			m_isslow=0;
		}else{
			m_isslow-=cd;
		}
	}
	
	void MMove(){
		if(!m_bdead && !m_isend){
			
			checkDir(MAP_ARRAY[TDView_l.s_lv]);      //各个方向
			
			int cando = middleMove();				//能够走多少有效的行程
			// The cell budget is charged in tenths before conversion, so each cell costs exactly
			// 640.
			m_movestep = m_movestep - cando;
			cando = getTrueMove(cando);
			{			
				slowMove(cando);			//计算减速时间
				//解除减速状态
				switch(m_direction){
				case 1:
			
					m_focusY = m_focusY - cando;
					break;
				case 2:
				
					m_focusX = m_focusX - cando;
					break;
				case 3:
					
					m_focusX = m_focusX + cando;
					break;
				case 4:
					
					m_focusY = m_focusY + cando;
					break;
				}
			}
			// Refilling to 640 makes the next call run checkDir.
			isturnDir();
		}
	}
	
	void drawBeat(Canvas g, SpriteX sp_beat, int x, int y){
		//m_ishurt duiyingTDCONST
		if(m_ishurt!=-1){
			sp_beat.paint(g, x, y);
			boolean isend = sp_beat.nextFrame2();
			if(isend){
				sp_beat.setAction(0);
				m_ishurt=-1;
			}
		}
	}
	
	void drawHp(Canvas g, int x, int y){
		
		if(m_isslow!=0){
			TDView_l.sp_ice.paint(g, x, y - 20);
			TDView_l.sp_ice.nextFrame();
		}
		
		int hx = x-16-1;
		int hy = y-32-5;
		
		
		// The clip hides the bitmap's last row. That row is drawn on its own at the next draw as
		// the fill strip.
		TDUI.setClip(g, hx, hy, 34, TDView_l.bit_hprect.getHeight()-1);		//剪切
		g.drawBitmap(TDView_l.bit_hprect, hx, hy, null);
		
		// For example, 175 of 350 hp gives 16 pixels.
		int w = m_hp*32/getMaxHp();
		if(w > 32){
			w = 32;
		}
		TDUI.setClip(g, hx+1, hy+1, w, 1);
		// Shifted up by height-1, so only the last row falls inside the one-pixel clip.
		g.drawBitmap(TDView_l.bit_hprect, hx + 1, hy + 1 - (TDView_l.bit_hprect.getHeight()-1), null);
		TDView_l.resaveScreen(g);
	}
	
	void drawMonster(Canvas g, SpriteX sp_beat, int offx, int offy, SpriteX[][][] sp_mon){
		if(!m_bdead && !m_isend){
			int x=m_focusX+offx;			//画面更新x
			int y=m_focusY+offy;			//画面更新y
			if(m_die){
				TDView_l.sp_die.paint2(g, x, y, m_dieframe);
				m_dieframe+=1;
				// Scores (level+1)*(type+1): level 2, type 1 gives 6.
				if(m_dieframe>=TDView_l.sp_die.getSequenceLength()-1){
					m_bdead = true;
					TDView_l.checkScore((getLevel()+1) * (getType()+1), m_index);
				}
			}else{
				if((m_focusX/64)-offx>=0&&(m_focusY/64)-offy>=0){
					int dir = 0;
					// Up uses column 0, down uses 2, and left and right share 1, told apart by
					// m_action.
					switch(m_direction){
					case 1:
						dir = 0;
						break;
					case 2:
						dir = 1;
						break;
					case 3:
						dir = 1;
						break;
					case 4:
						dir = 2;
						break;
					}
					
					if(dir>=0){
						nextFrame(sp_mon[m_type][m_level][dir]);
						sp_mon[m_type][m_level][dir].paint3(g, x, y, m_frame, m_action);
						drawBeat(g, sp_beat, x, y);
						drawHp(g, x, y);
					}
				}
			}
	     }
	}
	
	void nextFrame(SpriteX sp_mon) {
	//设置帧数下标（怪物的）
		if(!MainActivity.isPause){
			// Frozen while paused. Wraps at the length of the current action's sequence.
			m_frame = (m_frame+1) % sp_mon.getSequenceLength(m_action);
		}
	}
}
