/*
 * Holds a two-layer grid of tile numbers and renders it from a tile-sheet bitmap into an
 * off-screen canvas. The canvas is chosen by MainActivity.SCREEN_HEIGHT: below 300 uses TDView_l,
 * below 400 uses TDView_m, otherwise TDView_h. readMap fills m_map from two asset files, createMap
 * paints every cell of both layers into that view's screen_canvas, and drawMap later copies that
 * view's bit_mapScreen onto a target canvas at (bit_x, bit_y).
 */
package com.xz.myzb;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.xz.myzb.hd.TDView_h;
import com.xz.myzb.ld.TDView_l;
import com.xz.myzb.md.TDView_m;

import java.io.IOException;
import java.io.InputStream;

public class Map {
	
	/**
	 * Side length in pixels of one tile, both in the grid and in the tile sheet.
	 */
	static final int MAP_SMALLSIZE  = 16;
	static final int MAP_BIGSIZE    = 64;
	
	int m_x = 0;
	int m_y = 0;
	
	int map_w = 0;
	int map_h = 0;
	
	public  boolean m_isMove  = true;
	
	public  boolean m_isRound = false;
	
	public  static final int      MAP_GRADE   = 2;
	int m_row ;
	int m_column ;
	/**
	 * Indexed [layer][row][column]; each value is a 1-based tile number into bit_map.
	 */
	public  int[][][] m_map = null;
	Paint paint=new Paint();
	Bitmap bit_map;
	int m_view_x = 0;
	int m_view_y=0;
	
	/**
	 * Both the under-300 and under-400 branches give a 36 by 40 read area, and 400 or more gives
	 * 56 by 36; these sizes, not row and column, bound the loops in readMap.
	 */
	public Map(Bitmap bm, int row, int column){
		bit_map = bm;
		m_row = row;
		m_column = column;
		m_map = new int[MAP_GRADE][row][column];
		if (MainActivity.SCREEN_HEIGHT < 300) {
			map_w = 36;
			map_h = 40;
		} else {
			if (MainActivity.SCREEN_HEIGHT < 400) {
				map_w = 36;
				map_h = 40;
			} else {
				map_w = 56;
				map_h = 36;
			}	
		}	
	}
	int now_x=0;
	int now_y=0;
	int ix=0;
	int iy=0;
	public void createMap()
	{
		
		if (MainActivity.SCREEN_HEIGHT < 300){
			TDView_l.screen_canvas.save();
			// Cells are painted row by row, layer 0 before layer 1, so layer 1 draws over layer 0.
			for(int i=0;i<m_row;i++)
			{
				for(int j=0;j<m_column;j++)
				{
					now_x=m_x+j*MAP_SMALLSIZE;
					now_y=m_y+i*MAP_SMALLSIZE;				
					// The clip is replaced with just this cell before each draw, so drawing the
					// whole sheet shows only one tile; the save and restore around the loops undo
					// these clips.
					TDUI.setClip(TDView_l.screen_canvas, now_x, now_y, MAP_SMALLSIZE, MAP_SMALLSIZE);
					// The sheet is shifted so the wanted tile lands on the cell: with a
					// 128-pixel-wide sheet there are 8 tiles per row, tile 10 becomes index 9,
					// column 1 and row 1, so the sheet is drawn 16 pixels left of and above the
					// cell.
					ix=now_x-((m_map[0][i][j]-1)%(bit_map.getWidth()/MAP_SMALLSIZE))*MAP_SMALLSIZE;
					iy=now_y-((m_map[0][i][j]-1)/(bit_map.getWidth()/MAP_SMALLSIZE))*MAP_SMALLSIZE;
					TDView_l.screen_canvas.drawBitmap(bit_map, ix,iy, paint);
					ix=now_x-((m_map[1][i][j]-1)%(bit_map.getWidth()/MAP_SMALLSIZE))*MAP_SMALLSIZE;
					iy=now_y-((m_map[1][i][j]-1)/(bit_map.getWidth()/MAP_SMALLSIZE))*MAP_SMALLSIZE;
					TDView_l.screen_canvas.drawBitmap(bit_map, ix,iy, paint);	
				}		
			}		
			TDView_l.screen_canvas.restore();
		} else {
			if (MainActivity.SCREEN_HEIGHT < 400){
				TDView_m.screen_canvas.save();
				for(int i=0;i<m_row;i++)
				{
					for(int j=0;j<m_column;j++)
					{
						now_x=m_x+j*MAP_SMALLSIZE;
						now_y=m_y+i*MAP_SMALLSIZE;				
						TDUI.setClip(TDView_m.screen_canvas, now_x, now_y, MAP_SMALLSIZE, MAP_SMALLSIZE);
						ix=now_x-((m_map[0][i][j]-1)%(bit_map.getWidth()/MAP_SMALLSIZE))*MAP_SMALLSIZE;
						iy=now_y-((m_map[0][i][j]-1)/(bit_map.getWidth()/MAP_SMALLSIZE))*MAP_SMALLSIZE;
						TDView_m.screen_canvas.drawBitmap(bit_map, ix,iy, paint);
						ix=now_x-((m_map[1][i][j]-1)%(bit_map.getWidth()/MAP_SMALLSIZE))*MAP_SMALLSIZE;
						iy=now_y-((m_map[1][i][j]-1)/(bit_map.getWidth()/MAP_SMALLSIZE))*MAP_SMALLSIZE;
						TDView_m.screen_canvas.drawBitmap(bit_map, ix,iy, paint);	
					}		
				}		
				TDView_m.screen_canvas.restore();				
			} else {
				TDView_h.screen_canvas.save();
				for(int i=0;i<m_row;i++)
				{
					for(int j=0;j<m_column;j++)
					{
						now_x=m_x+j*MAP_SMALLSIZE;
						now_y=m_y+i*MAP_SMALLSIZE;				
						TDUI.setClip(TDView_h.screen_canvas, now_x, now_y, MAP_SMALLSIZE, MAP_SMALLSIZE);
						ix=now_x-((m_map[0][i][j]-1)%(bit_map.getWidth()/MAP_SMALLSIZE))*MAP_SMALLSIZE;
						iy=now_y-((m_map[0][i][j]-1)/(bit_map.getWidth()/MAP_SMALLSIZE))*MAP_SMALLSIZE;
						TDView_h.screen_canvas.drawBitmap(bit_map, ix,iy, paint);
						ix=now_x-((m_map[1][i][j]-1)%(bit_map.getWidth()/MAP_SMALLSIZE))*MAP_SMALLSIZE;
						iy=now_y-((m_map[1][i][j]-1)/(bit_map.getWidth()/MAP_SMALLSIZE))*MAP_SMALLSIZE;
						TDView_h.screen_canvas.drawBitmap(bit_map, ix,iy, paint);	
					}		
				}		
				TDView_h.screen_canvas.restore();				
			}
		}
	}	
	
	public int  bit_x = 0;
	public int  bit_y = 0;
	public int  map_offx = 0;
	public int  map_offy = 0;
	
	public void drawMap(Canvas c){
			if (MainActivity.SCREEN_HEIGHT < 300) {
				// Blits the prebuilt map image without redrawing tiles; createMap must have run
				// for it to show the current grid.
				c.drawBitmap(TDView_l.bit_mapScreen, bit_x, bit_y, paint);
			} else {
				if (MainActivity.SCREEN_HEIGHT < 400){
					c.drawBitmap(TDView_m.bit_mapScreen, bit_x, bit_y, paint);
				} else {
					c.drawBitmap(TDView_h.bit_mapScreen, bit_x, bit_y, paint);
				}
			}		
	}
	/**
	 * Reads one byte per cell from "<str>map<Lv>_0.dat" and "_1.dat", row by row over map_h rows
	 * of map_w cells; m_map must be at least that big, and read returns -1 once a file ends.
	 */
	public void readMap(int Lv, String str){
		InputStream is[]=new InputStream[MAP_GRADE];
		
		try {
			is[0] = MainActivity.micro.getAssets().open(str+"map"+Lv+"_0"+".dat");
			is[1] = MainActivity.micro.getAssets().open(str+"map"+Lv+"_1"+".dat");
		} catch (IOException e) {
			e.printStackTrace();
		}
	
		for(int h = 0;h<map_h;h++){
			for(int i=0;i<map_w;i++){
				try {
					m_map[0][h][i]=is[0].read();
					m_map[1][h][i]=is[1].read();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		for(int k=0;k<MAP_GRADE;k++){
			try {
				is[k].close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public int getOffX(){
		return bit_x;
	}
	public int getOffY(){
		return bit_y;
	}
}
