/*
 * Static drawing helpers over a single shared Paint. setColor sets the colour for the calls that
 * follow. Each shape call first sets stroke or fill style on that Paint, so colour and style carry
 * between calls.
 */
package com.xz.myzb;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

public class TDUI {
	static Paint p = new Paint();
	public final static void setColor(int c){
		// Forces the alpha byte to full, so any colour passed in is drawn opaque.
		p.setColor(0XFF000000|c);
	}
	public final static void drawLine(Canvas g,int x1,int y1,int x2,int y2){
		p.setStyle(Style.STROKE);
		g.drawLine(x1, y1, x2, y2, p);
	}
	public final static void drawRect(Canvas g,int x1,int y1,int w,int h){
		p.setStyle(Style.STROKE);
		g.drawRect(x1, y1, x1+w, y1+h, p);
	}
	/**
	 * Draws a circle of diameter w with its bounding box at (x, y); x=10, y=20, w=8 gives centre
	 * (14, 24) and radius 4.
	 */
	public final static void drawArc(Canvas g,int x,int y,int w){
		p.setStyle(Style.STROKE);
		g.drawCircle(x+w/2, y+w/2, w/2, p);
	}
	public final static void fillRect(Canvas g,int x1,int y1,int w,int h){
		p.setStyle(Style.FILL);
		g.drawRect(x1, y1, x1+w, y1+h, p);
	}
	public final static void fillRoundRect(Canvas g, int x1, int y1,int w, int h, int arc1,int arc2){
		p.setStyle(Style.FILL);
		RectF rectF = new RectF(x1,y1,x1+w,y1+h);
		g.drawRoundRect(rectF, arc1, arc2, p);
	}
	public final static void fillArc(Canvas g,int x,int y,int w){
		p.setStyle(Style.FILL);
		g.drawCircle(x+w/2, y+w/2, w/2, p);
	}
	public final static void drawRGB(Canvas g,int[] rgbData, int offset, int scanlen, int x, int y, int width, int height, boolean processAlpha){
		g.drawBitmap(rgbData, offset, scanlen, x, y, width, height, processAlpha, p);
	}
	/**
	 * Replaces, rather than intersects, the current clip with the given rectangle, so callers
	 * bracket it with save and restore.
	 */
	public final static void setClip(Canvas g,int clipX,int clipY, int clipWidth, int clipHeight){
		Rect r=g.getClipBounds();
		r.left=clipX;
		r.top=clipY;
		r.right=clipX+clipWidth;
		r.bottom=clipY+clipHeight;
		g.clipRect(r, Region.Op.REPLACE);
	}
}
