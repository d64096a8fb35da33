package com.xz.myzb;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

/**
 * 精灵动画：一张图片加一个 .sprite 描述文件。
 *
 * The .sprite file is plain text, one entry a line; blank lines and lines starting with # are
 * skipped, numbers are separated by spaces:
 *
 * <pre>
 * frame x y w h dx dy [x y w h dx dy ...]
 * action f0 f1 f2 ...
 * </pre>
 *
 * Frames and actions are each numbered from 0 in the order they appear. A frame is a list of
 * parts, six numbers each: the image rectangle x, y, w, h and where its top-left corner goes
 * relative to the anchor point given to paint (dx, dy). A frame with no parts draws nothing.
 * An action is the list of frame numbers it shows, in order. Example, a 32x32 cell drawn
 * centred on the anchor, one action of two frames, the second one 2 px higher:
 *
 * <pre>
 * frame 0 0 32 32 -16 -16
 * frame 0 0 32 32 -16 -18
 * action 0 1
 * </pre>
 */
public class SpriteX {
	
	Bitmap bit_sprite;
	int[][] m_frames;		//帧：每6个数一块 x y w h dx dy
	int[][] m_actions;		//动作：帧号序列
	int m_action = 0;		//当前动作
	int m_frame = 0;		//当前动作里的第几帧
	Paint paint = new Paint();
	Rect src = new Rect();
	Rect dst = new Rect();
	
	/**
	 * path is an asset path such as "/assets/hd/menu.sprite"; the "/assets/" prefix is dropped
	 * and the rest opened through the AssetManager, as Map.readMap does.
	 */
	public SpriteX(String path, int drawableId){
		bit_sprite = BitmapFactory.decodeResource(MainActivity.micro.getResources(), drawableId);
		if(path.startsWith("/assets/")){
			path = path.substring("/assets/".length());
		}
		Vector<int[]> frames = new Vector<int[]>();
		Vector<int[]> actions = new Vector<int[]>();
		try {
			InputStream is = MainActivity.micro.getAssets().open(path);
			BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			String line;
			while((line = br.readLine()) != null){
				line = line.trim();
				if(line.length() == 0 || line.startsWith("#")){
					continue;
				}
				String[] w = line.split("\\s+");
				int[] v = new int[w.length-1];
				for(int i = 0; i < v.length; i++){
					v[i] = Integer.parseInt(w[i+1]);
				}
				if(w[0].equals("frame")){
					frames.addElement(v);
				}else{
					actions.addElement(v);
				}
			}
			br.close();
		} catch (IOException e) {
			// 与 Map.readMap 不同：精灵文件缺失或写错时直接报出路径
			throw new RuntimeException("sprite "+path, e);
		}
		m_frames = new int[frames.size()][];
		frames.copyInto(m_frames);
		m_actions = new int[actions.size()][];
		actions.copyInto(m_actions);
	}
	
	/** 画当前动作的当前帧 */
	public void paint(Canvas g, int x, int y){
		paint3(g, x, y, m_frame, m_action);
	}
	
	/** 画当前动作的第frame帧 */
	public void paint2(Canvas g, int x, int y, int frame){
		paint3(g, x, y, frame, m_action);
	}
	
	/** 画第action个动作的第frame帧，(x,y)是锚点 */
	public void paint3(Canvas g, int x, int y, int frame, int action){
		int[] parts = m_frames[m_actions[action][frame]];
		for(int i = 0; i < parts.length; i += 6){
			src.set(parts[i], parts[i+1], parts[i]+parts[i+2], parts[i+1]+parts[i+3]);
			dst.set(x+parts[i+4], y+parts[i+5], x+parts[i+4]+parts[i+2], y+parts[i+5]+parts[i+3]);
			g.drawBitmap(bit_sprite, src, dst, paint);
		}
	}
	
	/** 下一帧，播完回到第一帧 */
	public void nextFrame(){
		m_frame = (m_frame+1) % m_actions[m_action].length;
	}
	
	/**
	 * Steps to the next frame and returns false, or, when the last frame is already the current
	 * one, stays there and returns true; so every frame is shown once before the caller moves on,
	 * and later calls keep returning true until setAction rewinds.
	 */
	public boolean nextFrame2(){
		if(m_frame >= m_actions[m_action].length-1){
			return true;
		}
		m_frame++;
		return false;
	}
	
	/** 切换动作并回到第一帧，同一动作也重新开始 */
	public void setAction(int action){
		m_action = action;
		m_frame = 0;
	}
	
	public int getAction(){
		return m_action;
	}
	
	/** 当前动作的帧数 */
	public int getSequenceLength(){
		return m_actions[m_action].length;
	}
	
	/** 第action个动作的帧数 */
	public int getSequenceLength(int action){
		return m_actions[action].length;
	}
}
