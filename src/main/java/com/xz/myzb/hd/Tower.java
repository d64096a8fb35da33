/*
 * Models one grid-placed tower and its single bullet in a tile-based defence game. createTower
 * derives the tower's stats from per-type tables plus its level, and buildTower places it and
 * creates its Bullet. m_state then steps through a build effect, normal play, upgrade or destroy
 * effects and a removed state; drawTower advances these states. Each tick, attackAim moves the
 * bullet, picks or checks a target through TDView_h's monster arrays, and applies damage on a hit.
 * The inner Bullet shares the outer isBao flag and the m_aimx/m_aimy target point with Tower.
 */
package com.xz.myzb.hd;

import android.graphics.Canvas;

import com.xz.myzb.GameSound;
import com.xz.myzb.MainActivity;
import com.xz.myzb.SpriteX;
import com.xz.myzb.TDUI;

public class Tower implements TDCONST {
	/***************************************
	 * Tower数据
	 ***************************************/
	private int m_x = 0, m_y = 0, m_size = 64, m_level = 0;
	private int m_type = 0;// 塔炮的类型
	private int m_frame = 0;// 图片帧(已经没用)
	private boolean m_isaction = false;// 是否是攻击
	/**
	 * These initialisers read the type-0 table entries, because m_type is still 0 here;
	 * createTower recomputes these stats for the real type.
	 */
	private int m_price = TOWER_PRICE[m_type];
	private int m_attack = TOWER_ATTACK[m_type];
	private int m_slowatt = TOWER_SLOW_NUN[m_type];
	private int m_attackbound = TOWER_ATTACK_ROUND[m_type];
	private int m_attack_v = 0;
	private boolean m_isBuild = false;
	/**
	 * Holds an index into TDView_h.s_aimmon, not into s_monster; -1 means no target.
	 */
	private int m_aim = 0;// 塔的目标对象索引
	private int m_attacktype = 0;// 塔的攻击类型
	private int m_index = 0;// 在塔数组里的索引

	private boolean isBao = false;
	/**
	 * Values used: 0 empty, 1 building effect, 2 normal, 3 upgrade effect, 4 destroy effect, 5
	 * removed.
	 */
	public int m_state = 0;// 灯塔的状态
	private int m_state_bullet = 0;

	private int effect_frame1 = 0;// 打桩
	private int effect_frame2 = 0;// 施法

	Bullet m_bullet = null;
	int m_towerframe = 0;
	int m_toweraction = 0;

	public Tower(int type, int index) {
		m_index = index;
		createTower(type);

	}

	int getIndex() {
		return m_index;
	}

	int getAttacktype() {
		return m_attacktype;
	}

	int getType() {
		return m_type;
	}

	int getLevel() {
		return m_level;
	}

	/** 获得下一级升级的金钱 */
	int getPrice() {
		return getPrice(m_level);
	}

	/** 算塔的价格*/
	int getPrice(int w_level) {
		return TOWER_PRICE[m_type] - (TOWER_PRICE[m_type] >> 2);
	}

	/** 得到售价*/
	int getSell() {
		// A quarter of getPrice, rounded down, so a price of 75 sells for 18.
		return getPrice() >> 2;
	}

	int getAtt() {

		// Adds half the base per level plus a full base for every second level. With base 20 at
		// level 3 this is 20 + 30 + 20 = 70.
		return TOWER_ATTACK[m_type] + m_level * (TOWER_ATTACK[m_type] >> 1)
				+ (m_level >> 1) * TOWER_ATTACK[m_type];
	}

	int getAtt(int w_level) {

		return TOWER_ATTACK[m_type] + (TOWER_ATTACK[m_type] >> 1) * w_level
				+ (w_level >> 1) * TOWER_ATTACK[m_type];
	}

	int getSlowAtt() {
		// Lowers the slow value by 5 per level plus 10 for every second level. createTower and
		// upLevel use it only for types 2 and 6; other types get 100.
		return TOWER_SLOW_NUN[m_type] - m_level * 5 - (m_level >> 1) * 10;
	}

	int getSlowAtt(int w_level) {
		return TOWER_SLOW_NUN[m_type] - w_level * 5 - (w_level >> 1) * 10;
	}

	int getAttRD() {
		// Because of integer division, the range gains 1 only once level + 1 reaches
		// TOWER_MAX_LEVEL, which is the top level.
		return TOWER_ATTACK_ROUND[m_type]
				+ (m_level + 1) / TOWER_MAX_LEVEL[m_type];
	}

	int getAttRD(int w_level) {
		return TOWER_ATTACK_ROUND[m_type]
				+ (w_level + 1) / TOWER_MAX_LEVEL[m_type];
	}

	int getAttV() {
		// Sets the number of canAttack calls needed between shots, so each level shortens the
		// interval by one tick.
		return TOWER_ATTACK_V[m_type] - m_level - 1;
	}

	int getAttV(int w_level) {
		return TOWER_ATTACK_V[m_type] - w_level - 1;
	}

	/** 升级 */
	void upLevel() {
		// The top level is TOWER_MAX_LEVEL - 1, so an upgrade there does nothing.
		if (m_level != TOWER_MAX_LEVEL[m_type] - 1) {

			// State 3 starts the shared upgrade effect, and drawTower returns the tower to state 2
			// when the effect ends.
			setTowerState(3);
			m_level++;
			m_attack = getAtt(m_level);
			m_towerframe = 0;

			if (m_type == 2 || m_type == 6) {

				m_slowatt = getSlowAtt(m_level);
			} else
				m_slowatt = 100;

			m_attackbound = getAttRD(m_level);
			m_price = getPrice(m_level);
		}

	}

	/** 创建塔 */
	void createTower(int w_type) {
		m_type = w_type;

		// Types 3 and 6 use attack type 1; checkAim accepts only monsters whose move type equals
		// this value.
		if (m_type == 3 || m_type == 6)
		{
			m_attacktype = 1;
		} else
			m_attacktype = 0;

		m_attack = getAtt();

		if (m_type == 2 || m_type == 6) {

			m_slowatt = getSlowAtt();
		} else
			m_slowatt = 100;

		m_attackbound = getAttRD();
		m_price = getPrice();

		m_aim = -1;
	}

	boolean getBuild() {
		// A tower counts as built in every state except empty (0) and removed (5).
		if (m_state == 0 || m_state == 5) {
			return false;
		}
		return true;
	}

	/** 重新创建塔*/
	void rebuild(int w_type) {
		m_level = 0;
		createTower(w_type);
		// buildTower acts only when getBuild is false, so this places the tower again only from
		// state 0 or 5.
		buildTower(m_x, m_y);
	}

	/** 销毁塔*/
	void destroy() {
		setTowerState(4);
	}

	/** 创建塔*/
	void buildTower(int x, int y) {

		if (!getBuild()) {

			m_x = x;
			m_y = y;

			// Puts the bullet start at the tile centre plus a per-type offset. With m_size 64,
			// tile x = 2 gives 3*64 - 32 = 160, before the offset.
			int bx = (m_x + 1) * m_size - (m_size >> 1)
					+ BULLET_START_XY[m_type][0];
			int by = (m_y + 1) * m_size - (m_size >> 1)
					+ BULLET_START_XY[m_type][1];

			m_bullet = new Bullet(m_type, bx, by);
			m_state_bullet = 0;

			setTowerState(1);

		}
	}

	int m_aimx;
	int m_aimy;

	/** 塔的状态 */
	void setTowerState(int w_state) {

		// The effect sprite is a single static shared by all towers, so starting an effect here
		// resets it for any other tower playing one.
		m_state = w_state;

		switch (m_state) {
		case 1:
			TDView_h.sp_effect.setAction(0);
			break;

		case 3:
			TDView_h.sp_effect.setAction(2);
			break;
		case 4:
			TDView_h.sp_effect.setAction(1);
			break;
		default:

		}
	}

	/** 实现塔的攻击动作,当攻击时播放一次 */
	void setAction() {
		// The sound plays only when an attack animation starts, not on every frame of it.
		if (!m_isaction) {
			m_isaction = true;
			playToweSound();
		}
	}

	void stopAction() {
		m_isaction = false;
		m_towerframe = 0;
	}

	/** 画炮塔*/
	void drawAllTower(Canvas g, int offx, int offy) {

		TDUI.setClip(g, 0, 0, 896, 576);
		// 塔画图
		drawTower(g, offx, offy, TDView_h.sp_tower[m_type]);
	}

	void playToweSound() {
		GameSound.playSound(MainActivity.micro,
				GameSound.soundid_tower[m_type], 0);
	}

	void drawAllBullet(Canvas g, int offx, int offy) {

		if (this.getBuild()) {

			switch (m_type) {
			case 0:
				m_bullet.drawBullet(g, offx, offy, TDView_h.sp_bullet0);
				break;
			case 1:
				// Levels 1–2 and 3–4 share a sprite by falling through the empty cases; any other
				// type or level draws no bullet.
				switch (m_level) {
				case 0:
					m_bullet.drawBullet(g, offx, offy, TDView_h.sp_bullet1[0]);
					break;
				case 1:
					;
				case 2:
					m_bullet.drawBullet(g, offx, offy, TDView_h.sp_bullet1[1]);
					break;
				case 3:
					;
				case 4:
					m_bullet.drawBullet(g, offx, offy, TDView_h.sp_bullet1[2]);
					break;
				}
				break;

			case 2:
				m_bullet.drawBullet(g, offx, offy, TDView_h.sp_bullet2);
				break;
			case 3:
				m_bullet.drawBullet(g, offx, offy, TDView_h.sp_bullet3);
				break;
			case 4:
				m_bullet.drawBullet(g, offx, offy, TDView_h.sp_bullet0);
				break;

			case 5:
				switch (m_level) {
				case 0:
					m_bullet.drawBullet(g, offx, offy, TDView_h.sp_bullet5[0]);
					break;
				case 1:
					;
				case 2:
					m_bullet.drawBullet(g, offx, offy, TDView_h.sp_bullet5[1]);
					break;
				case 3:
					m_bullet.drawBullet(g, offx, offy, TDView_h.sp_bullet5[2]);
					break;
				}
				break;
			case 6:
				m_bullet.drawBullet(g, offx, offy, TDView_h.sp_bullet6[m_level]);
				break;
			case 8:
				m_bullet.drawBullet(g, offx, offy, TDView_h.sp_bullet8[0]);
				break;

			}
			TDUI.setClip(g, 0, 0, 896, 576);

		}
	}

	void setTowerAction(int w_action) {
		m_towerframe = 0;
		m_toweraction = w_action;
	}

	void drawTower(Canvas g, int offx, int offy, SpriteX[] sp_tower) {

		if (getBuild()) {

			// Here offx and offy are added as pixels, while drawBullet multiplies them by 64.
			int tx = m_x * m_size + offx;
			int ty = m_y * m_size + offy;
			int baoex = tx + (m_size >> 1);
			int baoey = ty + (m_size >> 1);
			switch (m_state) {
			case 0:// 可放塔
				break;

			case 1: {// 打桩

				stopAction();
				setTowerAction(0);

				TDView_h.sp_effect.paint(g, baoex, baoey);
				// nextFrame2 returning true ends the build effect and moves the tower into normal
				// play.
				if (TDView_h.sp_effect.nextFrame2()) {
					m_state = 2;
					
				}

				break;
			}
			case 2:// 画正常状态的图片

				TDUI.setClip(g, 0, 0, 896, 576);

				// Type 6 loops its animation all the time unless the game is paused; other types
				// advance frames only while attacking.
				if (m_type == 6) {
					if (!MainActivity.isPause){
						m_towerframe = (m_towerframe + 1)
								% sp_tower[m_level].getSequenceLength(m_toweraction);
					}
				}

				// An attack animation plays once and then stopAction resets the frame, so the
				// facing logic below runs only between attacks.
				if (m_isaction && m_type != 6) {// 如果处于攻击动作状态

					m_towerframe++;
					if (m_towerframe > sp_tower[m_level]
							.getSequenceLength(m_toweraction) - 1)
						stopAction();

					sp_tower[m_level].paint3(g, tx + (m_size >> 1), ty + m_size,
							m_towerframe, m_toweraction);

				} else {

					sp_tower[m_level].paint3(g, tx + (m_size >> 1), ty + m_size,
							m_towerframe, m_toweraction);

					int aim = getTrueAim();

					if (aim < 0) {
						break;
					}

					// 按目标相对塔的方位切换塔的朝向
					if (TDView_h.s_monster[aim].getX() > tx + 64) {

						if (TDView_h.s_monster[aim].getY() < ty
								&& m_toweraction != 6) {
							setTowerAction(6);
						} else if (TDView_h.s_monster[aim].getY() >= ty
								&& TDView_h.s_monster[aim].getY()<ty+64
								&& m_toweraction != 7) {
							setTowerAction(7);
						} else if (TDView_h.s_monster[aim].getY() >= ty+64
								&& m_toweraction != 0) {
							setTowerAction(0);
						}
						break;
					}
					 else if (TDView_h.s_monster[aim].getX() < tx) {
						if (TDView_h.s_monster[aim].getY() < ty
								&& m_toweraction != 4) {
							setTowerAction(4);
						} else if (TDView_h.s_monster[aim].getY() >= ty
								&& TDView_h.s_monster[aim].getY()<ty+64
								&& m_toweraction != 3) {
							setTowerAction(3);
						} else if (TDView_h.s_monster[aim].getY() >= ty+64
								&& m_toweraction != 2) {
							setTowerAction(2);
						}
						break;
					}
					else if(TDView_h.s_monster[aim].getX() >= tx
							&& TDView_h.s_monster[aim].getX()<= tx + 64){
						if(TDView_h.s_monster[aim].getY() <= ty
								&& m_toweraction != 5){
							setTowerAction(5);
						}
						else if(TDView_h.s_monster[aim].getY() >= ty + 64
								&& m_toweraction != 1){
							setTowerAction(1);
						}
					}

				}
				break;

			case 3: {// 施法

				stopAction();
				setTowerAction(0);

				TDView_h.sp_effect.paint(g, baoex, baoey);
				if (TDView_h.sp_effect.nextFrame2()) {
					m_state = 2;
				}

				break;
			}

			case 4: {

				stopAction();
				setTowerAction(0);

				TDView_h.sp_effect.paint(g, baoex, baoey);
				if (TDView_h.sp_effect.nextFrame2()) {
					// State 5 makes getBuild false, so the tile can be built on again.
					m_state = 5;
				}

				break;
			}
			}
		}

	}

	void aim() {

		// With no target, takes the first entry in s_aimmon, in array order, that passes checkAim.
		// A current target is kept only while it stays valid.
		if (m_aim < 0) {
			for (int i = 0; i < TDView_h.getNowAll(); i++) {
				if (checkAim(getTrueAim(i))) {
					m_aim = i;
					break;
				}
			}
		} else {
			if (!checkAim(getTrueAim(m_aim))) {
				m_aim = -1;
			}
		}
	}

	/** 获得真实的对象数组中的索引 */
	int getTrueAim() {
		return m_aim < 0 ? m_aim : TDView_h.s_aimmon[m_aim];
	}

	/** 获得ms全体对象队列中的第i个对象 */
	int getTrueAim(int i) {
		return TDView_h.s_aimmon[i];
	}

	boolean checkAim(int i) {

		if (!TDView_h.s_monster[i].getAlive()
				|| TDView_h.s_monster[i].getDieActor()) {
			// Clears the target as a side effect, so a dead monster cannot stay selected.
			m_aim = -1;
			return false;

		}
		if (getAttacktype() != TDView_h.s_monster[i].getMovetype()) {
			System.out.println("检测空地");
			return false;
		}

		int mx = TDView_h.s_monster[i].getX();
		int my = TDView_h.s_monster[i].getY();
		// The shift binds after the subtraction, so the range is (tile ± bound) times 64 pixels.
		// Tile x = 3 with bound 1 covers pixels 128 to 319.
		int lx = m_x - m_attackbound << 6;// 左右上下的攻击范围
		int rx = (m_x + 1 + m_attackbound << 6) - 1;
		int uy = m_y - m_attackbound << 6;
		int dy = (m_y + 1 + m_attackbound << 6) - 1;
		boolean cx = (mx >= lx && mx <= rx);
		boolean cy = (my >= uy && my <= dy);

		return cx && cy;
	}

	boolean canAttack() {
		boolean v = false;
		m_attack_v++;
		// Counts calls and returns true once every getAttV() calls, then restarts the count.
		if (m_attack_v >= getAttV()) {
			m_attack_v = 0;
			v = true;
		}
		return v;
	}

	/** 记录攻击位置 */
	void setAim(int x, int y) {
		// setShoot sets m_aimx to -1, so only the first target position after a shot starts is
		// recorded; the bullet flies to that fixed point.
		if (m_aimx <= 0) {
			m_aimx = x;
			m_aimy = y;
		}
	}

	void attackAim() {

		if (getBuild()) {
			// fire runs before the target is refreshed, so a hit reported here refers to the point
			// recorded when the shot began.
			boolean isbao = m_bullet.fire();

			aim();
			int aim = getTrueAim();

			if (aim >= 0) {

				setAim(TDView_h.s_monster[aim].getX(),
						TDView_h.s_monster[aim].getY());
				if (isbao) {
					m_bullet.stopShoot();
					m_aim = -1;
					// If the target died before the bullet landed, no damage is applied.
					if (!TDView_h.s_monster[aim].getAlive()
							|| TDView_h.s_monster[aim].getDieActor()) {
						return;
					}

					boolean die = TDView_h.s_monster[aim].checkAlive(m_attack,
							m_slowatt, m_type);

					if (die) {
						m_aim = -1;
					}
				}
				
				// A new shot starts only when the interval has passed and no bullet is in flight,
				// so a tower never has more than one bullet in flight.
				if (canAttack() && !m_bullet.getShoot()) {
					setAction();
					m_bullet.setShoot();
				}
			}
		}
	}

	public int getTowerY() {
		return m_y;
	}

	public int getTowerX() {
		return m_x;
	}

	/////////////////////////////////////////////////子弹逻辑///////////////////////////////
	public class Bullet {
		int m_v = 0;
		byte m_move = 0;
		int m_startx = 0, m_statry = 0;// 塔的位置
		int m_bx = 0, m_by = 0;
		boolean m_isShoot = false;
		int m_bulletframe = 0;
		int m_action = 0;

		public Bullet(int type, int x, int y) {
			m_isShoot = false;
			isBao = false;
			m_bulletframe = 0;
			m_action = 0;
			setStartXY(x, y);
		}

		boolean getShoot() {
			return m_isShoot;
		}

		void setStartXY(int x, int y) {
			m_startx = x;
			m_statry = y;
		}

		void setShoot() {
			m_isShoot = true;
			m_bx = m_startx;
			m_by = m_statry;
			m_aimx = -1;
			m_aimy = -1;
		}

		void stopShoot() {
			stopAction();
			m_isShoot = false;

		}

		/**
		 * Returns true on the tick the bullet reaches its target box, and false while it is idle
		 * or has no target point yet.
		 */
		boolean fire() {
			boolean over = false;
			if (m_isShoot) {

				if (m_aimx < 0)
					return over;
				// Addition binds before the shift, so each tick halves the distance to the target.
				// From 0 toward 100 the bullet goes to 50, 75, 87 and 93; 93 lies in the box from
				// 90 to 120, so it hits on the fourth tick.
				m_bx = m_bx + m_aimx >> 1;
				m_by = m_by + m_aimy >> 1;

				int cx = m_aimx - 10;
				int cxx = m_aimx + 20;
				int cy = m_aimy - 10;
				int cyy = m_aimy + 20;

				if (m_bx >= cx && m_bx <= cxx && m_by >= cy && m_by <= cyy) {
					stopShoot();
					isBao = true;
					over = true;
				}
			}

			return over;
		}

		int getBullet_y() {
			return m_by / 64;
		}

		void drawBullet(Canvas g, int offx, int offy, SpriteX sp_bullet) {
			// Bullet coordinates are absolute pixels, while offx and offy are tile counts.
			int cx = m_bx - offx * 64;
			int cy = m_by - offy * 64;
			// After a hit, plays sequence 1 once as an explosion and then clears isBao. A new shot
			// that starts during the explosion cuts it short.
			if (isBao) {
				if (m_action != 1) {
					m_bulletframe = 0;
					m_action = 1;
				} else {
					m_bulletframe++;
					if (m_bulletframe > sp_bullet.getSequenceLength(m_action) - 1
							|| m_isShoot) {
						m_bulletframe = 0;
						m_action = 0;
						isBao = false;
					} else {
						sp_bullet.paint3(g, cx, cy, m_bulletframe, m_action);
					}
				}
			} else {
				if (m_isShoot && m_aimx >= 0) {
					// When switching back from the explosion, the first frame only resets the
					// animation and draws nothing.
					if (m_action != 0) {
						m_bulletframe = 0;
						m_action = 0;
					} else {
						TDUI.setClip(g, 0, 0, 896, 576);
						sp_bullet.paint3(g, cx, cy, m_bulletframe, 0);
						m_bulletframe = (m_bulletframe + 1)
								% sp_bullet.getSequenceLength(0);
					}
				}

			}
		}

	}

}
