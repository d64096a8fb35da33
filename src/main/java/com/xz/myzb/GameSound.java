/*
 * Plays the game's sound effects through one shared SoundPool and its background music through one
 * shared MediaPlayer, all held in static fields. sound_init must run before sound_Load, because it
 * creates the pool and the tower id array that loading fills. The ids that SoundPool.load returns
 * are kept in static fields and passed back to playSound, pauseSound and stopSound. Both playSound
 * and playMedia stay silent while s_sound is false, which is its starting value.
 */
package com.xz.myzb;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

public class GameSound {
	static MediaPlayer mp_Game ;
	public static boolean s_sound =false;
	/**
	 * Size of soundid_tower: one slot for each tower type constant 0 to 8.
	 */
	public static int soundid_num = 9;
	static final int TOWER_JINGJIE= 0;
	static final int TOWER_TOUZHI = 1;
	static final int TOWER_JIANSU = 2;
	static final int TOWER_FANGKONG = 3;
	static final int TOWER_SUSHE = 4;
	static final int TOWER_YUDI = 5;
	static final int TOWER_SHUIJING = 6;
	static final int TOWER_JUJI = 7;
	static final int TOWER_HUIMIE = 8;
	/**
	 * Number of tower types used per level, which is the length of each TOWER_LV row.
	 */
	static final int TOWER_NOWNUM = 5;
	/**
	 * One row per level, indexed by the lv argument of sound_Load, listing the five tower types
	 * whose sounds that level loads; lv must be 0 to 5.
	 */
	final static int[][] TOWER_LV=
		{
			{TOWER_JINGJIE,TOWER_TOUZHI,TOWER_JIANSU,TOWER_FANGKONG,TOWER_SUSHE},
			{TOWER_JINGJIE,TOWER_JIANSU,TOWER_FANGKONG,TOWER_SUSHE,TOWER_SHUIJING},
			{TOWER_TOUZHI,TOWER_JIANSU,TOWER_FANGKONG,TOWER_SUSHE,TOWER_SHUIJING},
			{TOWER_TOUZHI,TOWER_JIANSU,TOWER_FANGKONG,TOWER_YUDI,TOWER_SHUIJING},
			{TOWER_TOUZHI,TOWER_JIANSU,TOWER_FANGKONG,TOWER_SHUIJING,TOWER_JUJI},
			{TOWER_JIANSU,TOWER_FANGKONG,TOWER_YUDI,TOWER_SHUIJING,TOWER_HUIMIE}
		};

	/**
	 * Indexed by tower type, not by position in a row, so slots for towers the current level lacks
	 * keep their old or zero value.
	 */
	public static int []soundid_tower;
	public static int soundid_ton,soundid_uplevel;
	public static int soundid_sail,soundid_dead;
	public static int soundid_end;
	static SoundPool game_soundPool;
	public static void sound_init(){
		// Up to 10 effects can play at once on the music stream.
		game_soundPool=new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
		mp_Game = new MediaPlayer();
		soundid_tower = new int [soundid_num];
	}
	public static void sound_Load(Context context,int lv){
		try {
			// tower sound resources are consecutive raw ids, indexed by tower type
			for(int i=0;i<TOWER_NOWNUM;i++){
				// For example, with lv 1 the loop fills slots 0, 2, 3, 4 and 6.
				soundid_tower[TOWER_LV[lv][i]] = game_soundPool.load(context,
						R.raw.tower0 + TOWER_LV[lv][i],1);
			}
			soundid_ton = game_soundPool.load(context,
					R.raw.ton, 1);
			soundid_uplevel = game_soundPool.load(context,
					R.raw.uplevel,1);
			soundid_sail = game_soundPool.load(context,
					R.raw.sail,1);
			soundid_dead = game_soundPool.load(context,
					R.raw.dead,1);
			soundid_end = game_soundPool.load(context,
					R.raw.end,1);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	/**
	 * Scales the effect to the current music volume: with current volume 6 of a maximum 15, both
	 * channels play at 0.4; loop is passed to SoundPool, where 0 plays once and -1 repeats.
	 */
	public static void playSound(Context context ,int soundID ,int loop ){
		if(s_sound){
		try {
			AudioManager am = (AudioManager) context
					.getSystemService(Context.AUDIO_SERVICE);	
		    float stramVolumeCurrent = am
					.getStreamVolume(AudioManager.STREAM_MUSIC);
		    float stramVolumeMax 	 = am.
		               getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		    float volume = stramVolumeCurrent/stramVolumeMax;
			game_soundPool.play(soundID, volume, volume, 1,
					loop, 1.0f);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	}
	public static void pauseSound(int soundID) {
		try {
			game_soundPool.pause(soundID);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public static void stopSound(int soundID) {
		try {
			game_soundPool.stop(soundID);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Always swaps in a fresh player for the given raw resource: an existing player is stopped if
	 * playing, then reset and released, before MediaPlayer.create builds the new one.
	 */
	public static void playMedia(Context context , int id , boolean loop){
		if(s_sound){
		 System.out.println("id===="+id);
		try {
			// After sound_init mp_Game is already non-null, so the else branch is the usual path.
			if(null==mp_Game){
				mp_Game = MediaPlayer.create(context, id);
				mp_Game.setLooping(loop);
				mp_Game.start();
				System.out.println("ooooooooooooo");
			}else{
				if(mp_Game.isPlaying()){
					System.out.println("iiiiiiiiiiii");
					mp_Game.stop();
					mp_Game.reset();
					mp_Game.release();
					mp_Game = MediaPlayer.create(context, id);
					mp_Game.setLooping(loop);
					mp_Game.start();
				}else{
					System.out.println("fffffffffffff");
					mp_Game.reset();
					mp_Game.release();
					mp_Game = MediaPlayer.create(context, id);
					mp_Game.setLooping(loop);
					mp_Game.start();
				}
			}	
		} catch (Exception e) {
			mp_Game.release();
		}
	}	
	}
	
	public static void stopMedia(){
		try {
			if ((mp_Game != null) && mp_Game.isPlaying())	mp_Game.stop();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The player is released but mp_Game keeps its reference, so a later stopMedia or playMedia
	 * would use the released object.
	 */
	public static void releaseMedia(){
		if (mp_Game != null)	mp_Game.release();
	}

}
