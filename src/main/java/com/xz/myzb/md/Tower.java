/*
 * Models one defence tower on a 64-pixel grid cell together with its single projectile: stats come
 * from per-type constant tables and the upgrade level, targets are picked through
 * TDView_m.s_aimmon, and tower and bullet are drawn each frame. A tower is placed with buildTower,
 * then drawTower steps it through m_state: build, upgrade and dismantle each play the effect
 * sprite reached through TDView_m and move on when that sprite reports its sequence finished.
 * attackAim is the per-tick combat step: it advances the bullet, refreshes the target, latches the
 * target point, applies damage on a hit and launches a new shot when the reload counter allows.
 * The tower and its Bullet share m_aimx/m_aimy, isBao and the animation fields.
 */
package com.xz.myzb.md;

import android.graphics.Canvas;
import android.util.Log;

import com.xz.myzb.GameSound;
import com.xz.myzb.MainActivity;
import com.xz.myzb.SpriteX;
import com.xz.myzb.TDUI;

public class Tower implements TDCONST {
	/**
	 * Grid column and row of the occupied cell; pixel positions are these times m_size.
	 */
	private int m_x = 0;// 占地格子
	private int m_y = 0;
	private int m_size = 64;
	private int m_level = 0;// 塔等级
	private int m_type = 0;// 防御塔类型
	private int m_frame = 0;
	private boolean m_isaction = false;
	/**
	 * These initializers read the type-0 entries because m_type is still 0 here; createTower
	 * replaces them with the real type's values.
	 */
	private int m_price = TOWER_PRICE[m_type];// 造价
	private int m_attack = TOWER_ATTACK[m_type];// 攻击力
	private int m_slowatt = TOWER_SLOW_NUN[m_type];// 减速值
	private int m_attackbound = TOWER_ATTACK_ROUND[m_type];

	/**
	 * Ticks since the last shot; canAttack compares it with getAttV.
	 */
	private int m_attack_v = 0;
	private boolean m_isBuild = false;
	/**
	 * Index into TDView_m.s_aimmon, not a monster index, or -1 when there is no target; getTrueAim
	 * maps it to the monster slot.
	 */
	private int m_aim = 0;
	private int m_attacktype = 0;// 攻击类型 0.地面攻击 1空中攻击
	private int m_index = 0;
	/**
	 * Set when the bullet hits; drawBullet plays the explosion sequence while it is true and
	 * clears it when that ends.
	 */
	private boolean isBao = false;// 爆炸
    public int m_state = 0;			// 0空着,1建造,2战斗,3升级,4拆除,5已拆除
    private int m_state_bullet = 0;//0子弹运动,1子弹爆炸
    private int effect_frame1 = 0;
    private int effect_frame2 = 0;
	Bullet m_bullet = null;
	int m_towerframe = 0;
	int m_toweraction = 0;
	public Tower(int type, int index) {
		m_index = index;
		createTower(type);
	}
	int getIndex(){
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

	int getPrice() {
		return getPrice(m_level);
	}

	/**
	 * Depends only on the type: three quarters of the base price, rounded, so base 100 gives 100 -
	 * 25 = 75.
	 */
	int getPrice(int l) {
		return (TOWER_PRICE[m_type] - (TOWER_PRICE[m_type] >> 2));
	}

	/**
	 * A quarter of getPrice: with 75 the refund is 75 >> 2 = 18.
	 */
	int getSell() {
		return (getPrice() >> 2);
	}

	/**
	 * Adds half the base per level plus a full base every second level: base 20 at level 3 gives
	 * 20 + 3*10 + 1*20 = 70.
	 */
	int getAtt() {
		return TOWER_ATTACK[m_type] + m_level
				* (TOWER_ATTACK[m_type] >> 1) + (m_level >> 1)
				* TOWER_ATTACK[m_type];
	}

	int getAtt(int l) {
		return TOWER_ATTACK[m_type] + (TOWER_ATTACK[m_type] >> 1)
				* l + (l >> 1) * TOWER_ATTACK[m_type];
	}

	/**
	 * Drops by 5 per level plus 10 every second level: base 80 at level 2 gives 80 - 10 - 10 = 60.
	 */
	int getSlowAtt() {
		return TOWER_SLOW_NUN[m_type] - m_level * 5 - (m_level >> 1) * 10;
	}

	int getSlowAtt(int l) {
		return TOWER_SLOW_NUN[m_type] - l * 5 - (l >> 1) * 10;
	}

	/**
	 * Range in cells grows only through integer division: with max level 5 the bonus is 0 for
	 * levels 0 to 3 and 1 at level 4.
	 */
	int getAttRD() {
		return TOWER_ATTACK_ROUND[m_type] + (m_level + 1)
				/ TOWER_MAX_LEVEL[m_type];
	}

	int getAttRD(int l) {
		return TOWER_ATTACK_ROUND[m_type] + (l + 1)	/ TOWER_MAX_LEVEL[m_type];
	}

	/**
	 * Ticks between shots; base 10 at level 0 gives 9, so canAttack returns true on every ninth
	 * call.
	 */
	int getAttV() {
		return TOWER_ATTACK_V[m_type] - m_level - 1;
	}

	int getAttV(int l) {
		return TOWER_ATTACK_V[m_type] - l - 1;
	}

	void upLevel() {
		// At the last level the call does nothing; otherwise it starts the upgrade effect and
		// recomputes attack, slow, range and price for the new level.
		if (m_level == TOWER_MAX_LEVEL[m_type] - 1) {

		} else {
			setTowerState(3);
			m_level++;
			m_attack = getAtt(m_level);
			m_towerframe = 0;
			if (m_type == 2 || m_type == 6) {
				m_slowatt = getSlowAtt(m_level);
			} else {
				m_slowatt = 100;
			}
			m_attackbound = getAttRD(m_level);
			m_price = getPrice(m_level);
		}
	}

	void createTower(int type) {
		m_type = type;
		// Types 3 and 6 target air and all others ground; checkAim rejects monsters whose move
		// type differs.
		if (m_type == 3 || m_type == 6) {
			m_attacktype = 1;// 空中攻击
		} else {
			m_attacktype = 0;// 地面攻击

		}
		// Stats use the current m_level, which is why rebuild zeroes the level before calling
		// this.
		m_attack = getAtt();
		if (m_type == 2 || m_type == 6) {
			m_slowatt = getSlowAtt();
		} else {
			m_slowatt = 100;
		}
		m_attackbound = getAttRD();
		m_price = getPrice();
		m_aim = -1;
	}

	boolean getBuild() {
		// True for build, battle, upgrade and dismantle; empty (0) and dismantled (5) count as a
		// free cell.
		return m_state != 0 && m_state != 5;
	}

	void rebuild(int type) {
		m_level = 0;
		createTower(type);
		// buildTower only acts on a free tower, so on a standing tower this call changes type and
		// stats but not position or bullet.
		buildTower(m_x, m_y);
	}

	void destroy() {
		setTowerState(4);
	}

	void buildTower(int x, int y) {
		if (!getBuild()) {
			m_x = x;
			m_y = y;
			// Cell centre in pixels plus a per-type start offset: column 2 gives (2+1)*64 - 32 =
			// 160 before the offset.
			int bx = (m_x + 1) * m_size - (m_size >> 1) + BULLET_START_XY[m_type][0];
			int by = (m_y + 1) * m_size - (m_size >> 1) + BULLET_START_XY[m_type][1];
			m_bullet = new Bullet(m_type, bx, by);
			setTowerState(1);
		}
	}
	/**
	 * Picks the effect sequence (0 build, 1 dismantle, 2 upgrade) on the effect sprite every tower
	 * reaches through TDView_m; drawTower then plays it and advances the state.
	 */
	void setTowerState(int state){
		m_state = state;
		switch (m_state) {
		case 1:
			TDView_m.sp_effect.setAction(0);
			break;
		case 4:
			TDView_m.sp_effect.setAction(1);
			break;
		case 3:
			TDView_m.sp_effect.setAction(2);
			break;
		default:
			break;
		}
	}
	void setAction() {
		// The guard keeps the firing sound from restarting while an attack animation is already
		// running.
		if(!m_isaction){
			m_isaction = true;
			playToweSound();
		}
	}

	void stopAction() {
		
		m_isaction = false;
		m_towerframe = 0;
	}

	void drawAllTower(Canvas g, int offx, int offy) {
		TDUI.setClip(g, 0, 0, 576, 640);
		drawTower(g, offx, offy, TDView_m.sp_tower[m_type]);
	}
	
	void playToweSound(){
		GameSound.playSound(MainActivity.micro,GameSound.soundid_tower[m_type], 0);
		Log.i("tag6", "id==="+m_type);
	}

	void drawAllBullet(Canvas g, int offx, int offy) {
			// A free tower may have no bullet yet; m_bullet is created only by buildTower.
			if ((!getBuild()))
				return;
			// Types 1 and 5 choose a bullet sprite by level bands and type 6 indexes by level; a
			// type or level with no case here draws nothing.
			switch (m_type) {
			case 0:
				m_bullet.drawBullet(g, offx, offy, TDView_m.sp_bullet0);
				break;
			case 1:
				switch (m_level) {
				case 0:
					m_bullet.drawBullet(g, offx, offy, TDView_m.sp_bullet1[0]);
					break;
				case 1:
				case 2:
					m_bullet.drawBullet(g, offx, offy, TDView_m.sp_bullet1[1]);
					break;
				case 3:
				case 4:
					m_bullet.drawBullet(g, offx, offy, TDView_m.sp_bullet1[2]);
					break;
				}
				break;
			case 2:
				m_bullet.drawBullet(g, offx, offy, TDView_m.sp_bullet2);
				break;
			case 3:
				m_bullet.drawBullet(g, offx, offy, TDView_m.sp_bullet3);
				break;
			case 4:
				m_bullet.drawBullet(g, offx, offy, TDView_m.sp_bullet0);
				break;
			case 5:
				switch (m_level) {
				case 0:
					m_bullet.drawBullet(g, offx, offy, TDView_m.sp_bullet5[0]);
					break;
				case 1:
				case 2:
					m_bullet.drawBullet(g, offx, offy, TDView_m.sp_bullet5[1]);
					break;
				case 3:
					m_bullet.drawBullet(g, offx, offy, TDView_m.sp_bullet5[2]);
					break;
				}
				break;
			case 6:
				m_bullet.drawBullet(g, offx, offy, TDView_m.sp_bullet6[m_level]);
				break;
				case 8:
					m_bullet.drawBullet(g, offx, offy, TDView_m.sp_bullet8[0]);
					break;
			}
			TDUI.setClip(g, 0, 0, 576, 640);

	}
	void setTowerAction(int action){
		m_towerframe = 0;
		m_toweraction = action;
	}
	void drawTower(Canvas g, int offx, int offy, SpriteX[] sp_tower) {
		if (getBuild()) {

            // Top-left pixel of the cell on screen; ex/ey below is its centre, 32 being half a
            // cell.
            int x = this.m_x * m_size + offx;
            int y = this.m_y * m_size + offy;
            // 特效中心点
            int ex = x+32;
            int ey = y+32;
            
			switch (m_state) {
			case 1:// 建造特效
				stopAction();
				setTowerAction(0);
				TDView_m.sp_effect.paint(g, ex, ey);
				// When the effect sprite reports the end of its sequence the tower enters battle.
				if (TDView_m.sp_effect.nextFrame2()) {
					m_state = 2;
				}
				break;
			case 4:// 拆除特效
				stopAction();
				setTowerAction(0);
				TDView_m.sp_effect.paint(g, ex, ey);
				if (TDView_m.sp_effect.nextFrame2()) {
					m_state = 5;
				}
				break;
			
			case 2:// 战斗状态
				TDUI.setClip(g, 0, 0, 576, 640);
				// 类型6的炮塔一直在摇摆
				if(m_type==6&&!MainActivity.isPause){
					// Type 6 loops its current sequence every frame while the game runs instead of
					// playing a one-shot attack.
					m_towerframe = (m_towerframe+1)%sp_tower[m_level].getSequenceLength(m_toweraction);
				}
				if (m_isaction&&m_type!=6) {// 播放攻击动作
					m_towerframe ++;
					// One-shot attack: past the last frame the tower goes idle and the facing
					// logic below takes over on later frames.
					if(m_towerframe>sp_tower[m_level].getSequenceLength(m_toweraction)-1){
						stopAction();
					}
					sp_tower[m_level].paint3(g, x+(m_size>>1), y+m_size,m_towerframe,m_toweraction);
				}else{
					// 根据目标方位调整朝向
					sp_tower[m_level].paint3(g, x+(m_size>>1), y+m_size,m_towerframe,m_toweraction);
					// Facing follows the target's pixel position against the cell: to the right
					// gives 6, 7 or 0 for above, level or below, to the left 4, 3 or 2, inside the
					// column 5 above or 1 below. Each change is guarded because setTowerAction
					// resets the frame, which would restart the animation every frame.
					int aim =  getTrueAim();
					if(aim>=0&&TDView_m.s_monster[aim].getX()>x+64){
						if(TDView_m.s_monster[aim].getY()<y){
							if(m_toweraction!=6)
								setTowerAction(6);
							
						}else if(TDView_m.s_monster[aim].getY()>=y&&TDView_m.s_monster[aim].getY() <y+64){
							if(m_toweraction!=7)
								setTowerAction(7);
							
						}else if(TDView_m.s_monster[aim].getY()>=y+64){
							if(m_toweraction!=0)
								setTowerAction(0);
						}
					}else if(aim>=0&&TDView_m.s_monster[aim].getX()<x ){
						if(TDView_m.s_monster[aim].getY()<y){
							if(m_toweraction!=4)
								setTowerAction(4);
							
						}else if(TDView_m.s_monster[aim].getY()>=y
								&&TDView_m.s_monster[aim].getY() <y+64){
							if(m_toweraction!=3)
								setTowerAction(3);
							
						}else if(TDView_m.s_monster[aim].getY()>=y+64){
							if(m_toweraction!=2)
								setTowerAction(2);
						}
					}else if(aim>=0&&TDView_m.s_monster[aim].getX()>=x
								&&TDView_m.s_monster[aim].getX() <=x+64){
						if(TDView_m.s_monster[aim].getY()<=y){
							if(m_toweraction!=5)
								setTowerAction(5);
							
						}else if(TDView_m.s_monster[aim].getY()>=y+64){
							if(m_toweraction!=1)
								setTowerAction(1);
						}
					}
				}
				break;

			case 3:// 炮塔升级
				stopAction();
				setTowerAction(0);
				TDView_m.sp_effect.paint(g, ex, ey);
				if (TDView_m.sp_effect.nextFrame2()) {
					m_state = 2;
					Log.i("tag2", "m_state===="+m_state);
				}
				break;
			
			}

		}
	}

	void aim() {
		if (m_aim < 0) {
			// Takes the first entry in s_aimmon order that passes checkAim; an existing target is
			// kept only while it still passes.
			for (int i = 0; i < TDView_m.getNowAll(); i++) {
				if (checkAim(getTrueAim(i))) {
					m_aim = i;
					return;
				}
			}
		} else {
			if (checkAim(getTrueAim(m_aim))) {

			} else {
				m_aim = -1;
			}
		}
	}

	int getTrueAim() {
		return (m_aim < 0 ? m_aim : (TDView_m.s_aimmon[m_aim]));
	}

	int getTrueAim(int i) {
		return TDView_m.s_aimmon[i];
	}

	boolean checkAim(int aim) {
		// Dead or dying monsters also clear m_aim.
		if (!TDView_m.s_monster[aim].getAlive()
				|| TDView_m.s_monster[aim].getDieActor()) {
			m_aim = -1;
			return false;
		}
		if (getAttacktype() != TDView_m.s_monster[aim].getMovetype()) {
			System.out.println("检测空地");
			return false;
		}
		int x = TDView_m.s_monster[aim].getX();
		int y = TDView_m.s_monster[aim].getY();
		// Square range in pixels, 64 per cell: at column 3 with range 1 the accepted x runs from
		// 128 to 319.
		int x1 = (m_x - m_attackbound) << 6;
		int x2 = ((m_x + 1 + m_attackbound) << 6) - 1;
		int y1 = (m_y - m_attackbound) << 6;
		int y2 = ((m_y + 1 + m_attackbound) << 6) - 1;
		boolean ischeckX = (x >= x1 && x <= x2);
		boolean ischeckY = (y >= y1 && y <= y2);
		return (ischeckX && ischeckY);
	}

	boolean canAttack() {
		m_attack_v++;
		if (m_attack_v >= getAttV()) {
			m_attack_v = 0;
			return true;
		}
		return false;
	}

	void setAim(int x, int y) {
		// Latches the first target point after each shot; setShoot resets it to -1, so the bullet
		// flies to where the monster was when latched and does not follow it.
		if (m_aimx <= 0) {
			m_aimx = x;
			m_aimy = y;
		}
	}
	
	int m_aimx;
	int m_aimy;

	void attackAim() {
		if(!getBuild()) return;
		// The bullet moves before retargeting, so a hit is judged against the point latched on
		// earlier ticks.
		boolean bf = m_bullet.fire();
		aim();
		int aim = getTrueAim();
		if (aim >= 0) {
				setAim(TDView_m.s_monster[aim].getX(),
						TDView_m.s_monster[aim].getY());
			if (bf) {// 子弹命中
				// A hit drops the target so aim() searches again next tick.
				m_bullet.stopShoot();
				m_aim = -1;
				if (!TDView_m.s_monster[aim].getAlive() || TDView_m.s_monster[aim].getDieActor())
					return;
				
				boolean die = TDView_m.s_monster[aim].checkAlive(m_attack,m_slowatt,m_type);
				Log.i("tag3", "m_attack==="+m_attack);
				if (die) {
					m_aim = -1;
				}
			
				if(m_type == 1) GameSound.playSound(MainActivity.micro, GameSound.soundid_ton, 0);
			}
			// canAttack is evaluated first, so the reload counter keeps running while a bullet is
			// in flight.
			if (canAttack()&& !m_bullet.getShoot()) {
				setAction();
				m_bullet.setShoot();
			}
		}
	}
	
	/**
	 * Inner class so it can share the tower's aim point, isBao and stopAction; each tower owns one
	 * instance.
	 */
	public class Bullet {
		int m_v = 0;
		byte m_move = 0;
		int m_startx = 0;
		int m_statry = 0;
		int m_bx = 0;
		int m_by = 0;
		boolean m_isShoot = false;
		int m_bulletframe = 0;
		int m_action =0;

		public Bullet(int type, int x, int y) {
			m_isShoot = false;
			setStartXY(x, y);
			m_bulletframe = 0;
			m_action =0;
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
			// Each shot starts from the fixed start point and clears the aim point so setAim
			// latches a fresh one.
			m_bx = m_startx;
			m_by = m_statry;
			m_aimx = -1;
			m_aimy = -1;
		}

		void stopShoot() {
			stopAction();
			m_isShoot = false;
		}

		boolean fire() {
			boolean iscrash = false;
			if (m_isShoot && m_aimx >= 0) {
				// 每次向目标移动一半距离
				m_bx = m_bx+m_aimx>>1;
				m_by = m_by+m_aimy>>1;
				// The hit window reaches 5 pixels before and 10 past the aim point; for aim 300 it
				// is 295..310, entered at 296.
				int endx = m_aimx - 5;
				int endx2 = m_aimx + 10;
				int endy = m_aimy - 5;
				int endy2 = m_aimy + 10;
				if (m_bx >=endx && m_bx <= endx2
						&& m_by >=endy && m_by <= endy2) {

					stopShoot();
					m_state_bullet = 1;
					isBao = true;
					iscrash = true;
				}
			}
			return iscrash;
		}
		int getBullet_y(){
			// Grid row of the bullet, 64 pixels per cell.
			return m_by/64;
		}
		void drawBullet(Canvas g, int offx, int offy, SpriteX sp_bullet) {
			
			// offx and offy are taken as cell counts here.
			int x = m_bx-offx*64;
			int y = m_by-offy*64;
			// 爆炸
			if (isBao) {
				// The first explosion call only switches to sequence 1 and draws nothing; later
				// calls paint frames until the sequence ends or a new shot starts, then return to
				// sequence 0.
				if (m_action!=1) {
					m_bulletframe =0;
					m_action =1;
				}else{
					m_bulletframe++;
					if(m_bulletframe<=sp_bullet.getSequenceLength(1)-1&&!m_isShoot){
						sp_bullet.paint3(g, x, y,m_bulletframe,m_action);
					}else{
						m_bulletframe=0;
						m_action =0;
						isBao = false;
					}
				}
				
			} else {

				if (m_isShoot && m_aimx >= 0) {
					// Coming back from the explosion resets the frame first, so the flight sprite
					// starts drawing one call later.
					if (m_action!=0) {
						m_bulletframe =0;
						m_action =0;
					}else{
						TDUI.setClip(g, 0, 0, 576, 640);
						sp_bullet.paint3(g, x, y,m_bulletframe,0);
						m_bulletframe = (m_bulletframe+1)%sp_bullet.getSequenceLength(0);
					}
				}
			}
		}
	}
	public int getTowerY(){
		return m_y;
	}
	public int getTowerX(){
		return m_x;
	}

}
