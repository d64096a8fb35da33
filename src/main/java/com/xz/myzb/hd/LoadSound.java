package com.xz.myzb.hd;

import com.xz.myzb.GameSound;
import com.xz.myzb.MainActivity;

/**
 * Loads the sounds on its own thread, once: sound_init makes a new pool, so a second run only
 * reports the sounds as loaded. load() waits for that and then returns true.
 */
public class LoadSound implements Runnable{
	private static boolean s_start=false;//已经开始加载
	private static boolean s_loaded=false;//声音加载完毕

	public void run(){
		synchronized(LoadSound.class){
			try{
				if(!s_start){
					s_start=true;
					GameSound.sound_init();
					GameSound.sound_Load(MainActivity.micro, TDView_h.s_lv);
				}
			}catch(Exception ex){
				ex.printStackTrace();
			}finally{
				// Set also after a failure, as ld and md go on then, so load() never waits forever.
				s_loaded=true;
				LoadSound.class.notifyAll();
			}
		}
	}

	static synchronized boolean load(){
		while(!s_loaded){
			try{
				LoadSound.class.wait();
			}catch(InterruptedException e){
				return false;
			}
		}
		return true;
	}
}
