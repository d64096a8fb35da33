/*
 * Runs one tower cell of a tile-based tower-defense board: its stats at each level, a
 * build/upgrade/demolish state machine, targeting, and a single reusable bullet that homes in on a
 * frozen aim point. Each tick, attackAim advances the bullet, re-validates or searches for a
 * target, applies damage on a hit and may start a new shot. drawTower and drawAllBullet then
 * render. Drawing also advances the state machine, so effect states only finish while the tower is
 * being drawn. The inner Bullet shares the outer aim point (m_aimx, m_aimy) and the explosion flag
 * isBao with the tower.
 */
package com.xz.myzb.ld;

import android.graphics.Canvas;

import com.xz.myzb.GameSound;
import com.xz.myzb.MainActivity;
import com.xz.myzb.SpriteX;
import com.xz.myzb.TDUI;

public class Tower implements TDCONST {
	/**
	 * One projectile per tower, reused for every shot; setShoot rearms it from the fixed start
	 * point.
	 */
	public class Bullet {

		int m_v = 0;// 子弹速度
		byte m_move = 0; // 子弹移动方向
		int m_startx = 0;// 子弹初始坐标
		int m_statry = 0;// 子弹初始坐标
		int m_bx = 0;
		int m_by = 0;
		boolean m_isShoot = false;// 是否在射击状态

		int m_bulletframe = 0;
		int m_action = 0;

		public Bullet(int type, int x, int y) {
			m_isShoot = false;
			setStartXY(x, y);
			m_bulletframe = 0;
			m_action = 0;
		}

		boolean getShoot() {
			return m_isShoot;
		}

		void setStartXY(int x, int y) {
			m_startx = x;
			m_statry = y;
		}

		/**
		 * Clears the aim point to -1 so that the next setAim call captures the target's current
		 * position; the bullet then flies toward that frozen point.
		 */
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
		 * Each call moves the bullet halfway to the aim point and reports a hit once it is inside
		 * a box from aim-10 to aim+20. Example: start x 100, aim 300 gives 200, 250, 275, 287,
		 * 293; 293 is past 290, so the hit lands on the fifth call.
		 */
		boolean fire() {
			// 判断炮弹是否碰到目标
			boolean isAtack = false;
			if (m_isShoot && m_aimx >= 0) {
				m_bx = (m_bx + m_aimx) >> 1;
				m_by = (m_by + m_aimy) >> 1;

				final int sx = m_aimx - 10, ex = m_aimx + 20;
				final int sy = m_aimy - 10, ey = m_aimy + 20;
				if (m_bx >= sx && m_bx <= ex && m_by >= sy && m_by <= ey) {
					isAtack = true;
					stopShoot();
					isBao = true;
				}
			}
			return isAtack;
		}

		/**
		 * Tile row of the bullet, using 64-pixel tiles.
		 */
		int getBullet_y() {
			return m_by / 64;
		}

		/**
		 * x and y are subtracted as tile counts of 64 pixels each. The first frame of a new action
		 * only resets the frame counter and paints nothing.
		 */
		void drawBullet(Canvas g, int x, int y, SpriteX sp_bullet) {
			x = m_bx - x * 64;
			y = m_by - y * 64;
			if (isBao) {

				if (m_action != 1) {
					m_bulletframe = 0;
					m_action = 1;
				} else {
					m_bulletframe++;
					// The explosion ends after its last frame, or at once if a new shot has
					// already started.
					if (m_bulletframe > sp_bullet.getSequenceLength(1) - 1
							|| m_isShoot) {
						m_bulletframe = 0;
						m_action = 0;
						isBao = false;
					} else {
						sp_bullet.paint3(g, x, y, m_bulletframe, m_action);
					}
				}

			} else {
				if (m_isShoot && m_aimx >= 0) {
					if (m_action != 0) {
						m_bulletframe = 0;
						m_action = 0;
					} else {
						TDUI.setClip(g, 0, 0, 576, 640);
						sp_bullet.paint3(g, x, y, m_bulletframe, 0);
						m_bulletframe++;
						m_bulletframe = m_bulletframe
								% sp_bullet.getSequenceLength(0);
					}
				}
			}
		}

	}

	private int m_x = 0;
	private int m_y = 0;

	private int m_size = 64;// 塔大小

	private int m_level = 0;

	private int m_type = 0;
	private int m_frame = 0;// 画塔的图片帧
	private boolean m_isaction = false;
	/**
	 * Field initializers run with m_type still 0; createTower recomputes these values for the real
	 * type.
	 */
	private int m_price = TOWER_PRICE[m_type];// 塔的价格 建造时，升级时
	private int m_attack = TOWER_ATTACK[m_type];// 攻击力 建造，升级
	private int m_slowatt = TOWER_SLOW_NUN[m_type];
	private int m_attackbound = TOWER_ATTACK_ROUND[m_type];// 攻击范围
	private int m_attack_v = 0;// 攻击间隔计数
	private boolean m_isBuild = false;

	private int m_aim = 0;

	private int m_attacktype = 0;
	private int m_index = 0;

	private boolean isBao = false;
	public int m_state = 0;
	private int m_state_bullet = 0;// 子弹的状态
	private int effect_frame1 = 0;// 建造特效的帧数
	private int effect_frame2 = 0;// 拆子的特效帧数

	int m_aimx;// 子弹的目标位置
	int m_aimy;
	Bullet m_bullet = null;
	int m_towerframe = 0;
	int m_toweraction = 0;

	int getIndex() {
		return m_index;
	}

	int getAttacktype() {
		return m_attacktype;
	}

	public Tower(int type, int index) {
		m_index = index;
		createTower(type);
	}

	int getType() {
		return m_type;
	}

	int getLevel() {
		return m_level;
	}

	// 获得价格
	int getPrice() {
		return getPrice(m_level);
	}

	/**
	 * The level argument is ignored; the result is always three quarters of the base price, e.g.
	 * 100 - 25 = 75.
	 */
	int getPrice(int level) {
		return TOWER_PRICE[m_type] - (TOWER_PRICE[m_type] >> 2);
	}

	// 获得拆向信息
	int getSell() {
		// A quarter of getPrice(), e.g. 75 >> 2 = 18.
		return getPrice() >> 2;
	}

	// 获得攻击力
	int getAtt() {
		// Base plus half the base per level, plus a full base for every two levels; e.g. base 10
		// at level 3 gives 10 + 15 + 10 = 35.
		return TOWER_ATTACK[m_type] + m_level * (TOWER_ATTACK[m_type] >> 1)
				+ (m_level >> 1) * TOWER_ATTACK[m_type];
	}

	int getAtt(int level) {
		return TOWER_ATTACK[m_type] + (TOWER_ATTACK[m_type] >> 1) * level
				+ (level >> 1) * TOWER_ATTACK[m_type];

	}

	// 减速值
	int getSlowAtt() {
		// Drops 5 per level and another 10 per two levels; e.g. 80 at level 2 gives 80 - 10 - 10 =
		// 60.
		return TOWER_SLOW_NUN[m_type] - m_level * 5 - (m_level >> 1) * 10;
	}

	int getSlowAtt(int level) {
		return TOWER_SLOW_NUN[m_type] - level * 5 - (level >> 1) * 10;
	}

	// 获得攻击范围
	int getAttRD() {
		// Integer division adds one tile of range only when level + 1 reaches the max level, i.e.
		// at the top level.
		return TOWER_ATTACK_ROUND[m_type] + (m_level + 1)
				/ TOWER_MAX_LEVEL[m_type];
	}

	int getAttRD(int level) {
		return TOWER_ATTACK_ROUND[m_type] + (level + 1)
				/ TOWER_MAX_LEVEL[m_type];
	}

	// 攻击速度
	int getAttV() {
		// Number of canAttack calls between shots; at 1 or less, every call fires.
		return TOWER_ATTACK_V[m_type] - m_level - 1;
	}

	int getAttV(int level) {
		return TOWER_ATTACK_V[m_type] - level - 1;
	}

	// 塔升级
	void upLevel() {
		// No change at the top level. The upgrade effect starts here and drawTower returns the
		// tower to state 2 when it ends.
		if (m_level != TOWER_MAX_LEVEL[m_type] - 1) {
			setTowerState(3);// 升级状态
			++m_level;
			m_attack = getAtt(m_level);
			m_towerframe = 0;

			// Only types 2 and 6 get a level-scaled slow value; all other types pass 100.
			if (m_type == 2 || m_type == 6) {
				m_slowatt = getSlowAtt(m_level);
			} else {
				m_slowatt = 100;
			}
			m_attackbound = getAttRD(m_level);
			m_price = getPrice(m_level);

		}

	}

	// 创建塔
	void createTower(int type) {
		m_type = type;// 塔的类型
		// 塔的属性 1.攻击力 2.攻击范围 3.攻击速度
		if (m_type == 3 || m_type == 6) {
			m_attacktype = 1;// 空中塔
		} else {
			m_attacktype = 0;// 地上塔
		}
		// Uses the current m_level, which the constructor and rebuild leave at 0.
		m_attack = getAtt();// 攻击力
		if (m_type == 2 || m_type == 6) {
			m_slowatt = getSlowAtt();// 塔的减速值
		} else {
			m_slowatt = 100;
		}
		m_attackbound = getAttRD();// 攻击范围
		m_price = getPrice();

		m_aim = -1;// 无攻击目标
	}

	// 判断塔是否被建造
	boolean getBuild() {
		// States 0 and 5 count as unbuilt; 5 is reached when the demolish effect finishes.
		return m_state != 0 && m_state != 5;
	}

	void rebuild(int type) {
		m_level = 0;
		// Placement, bullet and state are redone only if the tower is currently unbuilt, because
		// buildTower checks getBuild.
		createTower(type);
		buildTower(m_x, m_y);
	}

	void destroy() {
		setTowerState(4);
	}

	// 实际上的建造
	void buildTower(int x, int y) {
		if (!getBuild()) {
			m_x = x;
			m_y = y;
			// Tile centre plus a per-type offset; e.g. m_x 2 gives 3 * 64 - 32 = 160, the middle
			// of pixels 128 to 191.
			int bx = (m_x + 1) * m_size - (m_size >> 1) + BULLET_START_XY[m_type][0];
			int by = (m_y + 1) * m_size - (m_size >> 1) + BULLET_START_XY[m_type][1];
			this.m_bullet = new Bullet(m_type, bx, by);
			m_state_bullet = 0;
			setTowerState(1);// 建造
		}
	}

	/**
	 * 1 build, 2 idle, 3 upgrade, 4 demolish. Effect states pick an action on the effect sprite
	 * that is shared by every tower.
	 */
	void setTowerState(int state) {
		this.m_state = state;
		switch (m_state) {
		case 1:
			TDView_l.sp_effect.setAction(0);

			break;
		case 3:
			TDView_l.sp_effect.setAction(2);
			break;
		case 4:
			TDView_l.sp_effect.setAction(1);
			break;
		case 0:
		case 2:
		case 5:
			break;
		}
	}

	void setAction() {
		// Sound plays only on the change from idle to active, not again while the animation runs.
		if (!m_isaction) {
			m_isaction = true;

			playToweSound();
		}
	}

	void stopAction() {
		m_isaction = false;
		m_towerframe = 0;
	}

	// 根据塔类型画塔
	void drawAllTower(Canvas g, int offx, int offy) {
		// 画塔
		TDUI.setClip(g, 0, 0, 576, 640);
		this.drawTower(g, offx, offy, TDView_l.sp_tower[m_type]);

	}

	void playToweSound() {
		GameSound.playSound(MainActivity.micro,
				GameSound.soundid_tower[m_type], 0);
	}

	void drawAllBullet(Canvas g, int offx, int offy) {
		// 画子弹
		if (getBuild()) {
			// Types without a case, and levels without a case, draw no bullet.
			switch (m_type) {
			case 0:
				m_bullet.drawBullet(g, offx, offy, TDView_l.sp_bullet0);
				break;
			case 1:
				switch (m_level) {
				case 0:
					m_bullet.drawBullet(g, offx, offy, TDView_l.sp_bullet1[0]);
					break;
				case 1:
				case 2:
					m_bullet.drawBullet(g, offx, offy, TDView_l.sp_bullet1[1]);
					break;
				case 3:
				case 4:
					m_bullet.drawBullet(g, offx, offy, TDView_l.sp_bullet1[2]);
					break;
				}
				break;
			case 2:
				m_bullet.drawBullet(g, offx, offy, TDView_l.sp_bullet2);
				break;
			case 3:
				m_bullet.drawBullet(g, offx, offy, TDView_l.sp_bullet3);
				break;
			case 4:
				m_bullet.drawBullet(g, offx, offy, TDView_l.sp_bullet0);
				break;
			case 5:
				switch (m_level) {
				case 0:
					m_bullet.drawBullet(g, offx, offy, TDView_l.sp_bullet5[0]);
					break;
				case 1:
				case 2:
					m_bullet.drawBullet(g, offx, offy, TDView_l.sp_bullet5[1]);
					break;
				case 3:
					m_bullet.drawBullet(g, offx, offy, TDView_l.sp_bullet5[2]);
					break;
				}
				break;
			case 6:
				m_bullet.drawBullet(g, offx, offy, TDView_l.sp_bullet6[m_level]);
				break;
			case 8:
				m_bullet.drawBullet(g, offx, offy, TDView_l.sp_bullet8[0]);
				break;
			}
			TDUI.setClip(g, 0, 0, 576, 640);
		}

	}

	void setTowerAction(int action) {
		m_towerframe = 0;
		m_toweraction = action;
	}

	void drawTower(Canvas g, int offx, int offy, SpriteX[] sp_tower) {
		if (getBuild()) {
			final int x = m_x * m_size + offx;
			final int y = m_y * m_size + offy;// 实际塔的左上角坐标
			final int ex = x + 32;
			final int ey = y + 32;
			boolean end = false;
			// Effect states 1, 3 and 4 hold the idle pose and paint the effect at a point 32 px
			// into the tile; when its sequence ends, the state moves to 2, 2 and 5.
			switch (m_state) {
			case 1:// 建造状态
				stopAction();
				setTowerAction(0);
				TDView_l.sp_effect.paint(g, ex, ey);
				end = TDView_l.sp_effect.nextFrame2();
				if (end) {
					m_state = 2;
				}
				break;
			case 2:// 建造完成
				TDUI.setClip(g, 0, 0, 576, 640);
				// Type 6 loops its animation continuously unless paused. Other types animate only
				// while a shot is active and stop after the last frame.
				if (m_type == 6) {
					if (!MainActivity.isPause) {
						m_towerframe = (m_towerframe + 1)
								% sp_tower[m_level]
										.getSequenceLength(m_toweraction);
					}
				}
				if (m_isaction && m_type != 6) {
					m_towerframe++;
					if (m_towerframe > sp_tower[m_level]
							.getSequenceLength(m_toweraction) - 1) {
						stopAction();
					}
					// Sprites are anchored at the bottom centre of the tile.
					sp_tower[m_level].paint3(g, x + (m_size >> 1), y + m_size,
							m_towerframe, m_toweraction);
				} else {
					sp_tower[m_level].paint3(g, x + (m_size >> 1), y + m_size,
							m_towerframe, m_toweraction);
					final int aim = getTrueAim();
					if (aim >= 0) {
						// Facing is chosen from the target's position relative to the tile: right
						// 6/7/0, left 4/3/2, same columns 5 above or 1 below, for above/same
						// row/below. The != checks stop the frame counter being reset every tick.
						if (TDView_l.s_monster[aim].getX() > x + 64) {
							if (TDView_l.s_monster[aim].getY() < y && m_toweraction != 6) {
								setTowerAction(6);
							} else if (TDView_l.s_monster[aim].getY() >= y
									&& TDView_l.s_monster[aim].getY() < y + 64
									&& m_toweraction != 7) {
								setTowerAction(7);
							} else if (TDView_l.s_monster[aim].getY() >= y + 64
									&& m_toweraction != 0) {
								setTowerAction(0);
							}

						} else if (TDView_l.s_monster[aim].getX() < x) {
							if (TDView_l.s_monster[aim].getY() < y && m_toweraction != 4) {
								setTowerAction(4);
							} else if (TDView_l.s_monster[aim].getY() >= y
									&& TDView_l.s_monster[aim].getY() < y + 64
									&& m_toweraction != 3) {
								setTowerAction(3);
							} else if (TDView_l.s_monster[aim].getY() >= y + 64
									&& m_toweraction != 2) {
								setTowerAction(2);
							}
						} else if (TDView_l.s_monster[aim].getX() >= x
								&& TDView_l.s_monster[aim].getX() <= x + 64) {
							if (TDView_l.s_monster[aim].getY() <= y && m_toweraction != 5) {
								setTowerAction(5);
							} else if (TDView_l.s_monster[aim].getY() >= y + 64
									&& m_toweraction != 1) {
								setTowerAction(1);
							}
						}
					}
				}
				break;
			case 3:// 升级状态
				stopAction();
				setTowerAction(0);
				TDView_l.sp_effect.paint(g, ex, ey);
				end = TDView_l.sp_effect.nextFrame2();
				if (end) {
					m_state = 2;
				}
				break;
			case 4:// 拆塔状态
				stopAction();
				setTowerAction(0);
				TDView_l.sp_effect.paint(g, ex, ey);
				end = TDView_l.sp_effect.nextFrame2();
				if (end) {
					m_state = 5;
				}
				break;
			default:
				break;
			}
		}

	}

	// 瞄准
	void aim() {
		// 攻击判断
		if (m_aim < 0) {
			// 全屏搜索敌人
			for (int i = 0; i < TDView_l.getNowAll(); i++) {
				// m_aim stores an index into s_aimmon; getTrueAim maps it to a monster index. The
				// first monster that passes checkAim is taken.
				int t = getTrueAim(i);

				if (checkAim(t)) {
					m_aim = i;
					break;
				}
			}
		} else {
			// A current target is kept until it dies or leaves range.
			int t = getTrueAim(m_aim);
			if (!checkAim(t)) {
				m_aim = -1;
			}
		}

	}

	int getTrueAim() {
		return m_aim < 0 ? m_aim : TDView_l.s_aimmon[m_aim];
	}

	int getTrueAim(int i) {
		return TDView_l.s_aimmon[i];
	}

	boolean checkAim(int aim) {
		boolean temp = true;
		// A dead or dying monster also clears m_aim as a side effect.
		if (TDView_l.s_monster[aim].getAlive() && !TDView_l.s_monster[aim].getDieActor()) {

			if (getAttacktype() != TDView_l.s_monster[aim].getMovetype()) {
				System.out.println("检测空地");
				temp = false;
			} else {
				int x1 = TDView_l.s_monster[aim].getX(), y1 = TDView_l.s_monster[aim].getY();

				// The range is a square of whole tiles; e.g. m_x 3 with bound 2 covers pixels 64
				// to 383.
				final int x2s = (m_x - m_attackbound) << 6, x2e = ((m_x
						+ 1 + m_attackbound)
						<< 6) - 1;
				final int y2s = (m_y - m_attackbound) << 6, y2e = ((m_y
						+ 1 + m_attackbound)
						<< 6) - 1;

				boolean ix = x1 >= x2s && x1 <= x2e;
				boolean iy = y1 >= y2s && y1 <= y2e;
				temp = ix && iy;
			}
		} else {
			m_aim = -1;
			temp = false;
		}
		return temp;
	}

	boolean canAttack() {
		boolean ta = false;

		m_attack_v++;
		if (m_attack_v >= getAttV()) {
			m_attack_v = 0;
			ta = true;
		}
		return ta;
	}

	void setAim(int x, int y) {
		if (m_aimx <= 0) {
			m_aimx = x;
			m_aimy = y;
		}

	}

	void attackAim() {
		if (getBuild()) {
			// Order matters: the bullet moves and hits first, then the target is re-checked.
			// Damage goes to whichever target aim() leaves current, and no damage is dealt if none
			// remains.
			boolean isAtack = m_bullet.fire();
			aim();
			final int aim = getTrueAim();
			if (aim >= 0) {
				setAim(TDView_l.s_monster[aim].getX(), TDView_l.s_monster[aim].getY());

				if (isAtack) {
					m_bullet.stopShoot();
					// Clearing the aim forces a fresh search on the next tick.
					m_aim = -1;

					if (!TDView_l.s_monster[aim].getAlive() || TDView_l.s_monster[aim].getDieActor()) {
						return;
					}
					boolean isDie = TDView_l.s_monster[aim].checkAlive(m_attack,
							m_slowatt, m_type);
					if (isDie) {
						m_aim = -1;
					}
					if (m_type == 1) {
						GameSound.playSound(MainActivity.micro,
								GameSound.soundid_ton, 0);
					}

				}
				// canAttack runs first, so its counter resets when the interval is reached even
				// while a bullet is still flying, and that shot is skipped. It only counts while a
				// target exists.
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
}
