/*
 * Draws a schedule grid: 24 hour labels run along the top, and each key in yMap gets a row of 96
 * quarter-hour cells. A cell is coloured bluefont when its index is in that key's list and
 * gray_light otherwise. Everything is painted into an off-screen bitmap sized once in initTable
 * and copied to the view at (tableLeft, tableTop). Dragging shifts that offset and invalidates the
 * view, so the whole table pans with the finger. init must run before initTable because the bitmap
 * height depends on yMap's size.
 */
package com.lorvatia.mrj.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.lorvatia.meirongjie.R;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

@SuppressLint("DrawAllocation") 
public class CalendarView extends View{

	//基础参数
	int x,y;
	Paint paint,pillarPaint;
	Bitmap tableBitmap;
	Canvas tableCanvas;
	int tableLeft,tableTop;
	int tableWidth,tableHeight;

	int quarterWidth=10;
	int quarterHeight=20;
	/**
	 * One hour spans four quarter cells: 4 * 10 = 40 px, which is the spacing of the hour ticks.
	 */
	int hourWeith=quarterWidth*4;
	
	//Y轴
	Map<String, LinkedList<String>> yMap;
	
	int pillarSpace=20;//柱子间间距
	int pillarStrokeWidth=20;//柱子的像素宽度
	
	//基本信息
	String TAG="CalendarView";
	Rect rect;
	
	//X轴的时间分割
	String[] xKey={"0:00","1:00","2:00","3:00","4:00","5:00","6:00","7:00",
					"8:00","9:00","10:00","11:00","12:00",
					"13:00","14:00","15:00","16:00","17:00","18:00","19:00","20:00",
					"21:00","22:00","23:00"
					};

	int xTitleHeight=40;//X轴的刻度标记高度（像素）
	
	int yTitleWidth=50;//Y轴的刻度标记宽度（像素）
	
	int lastX,lastY;
	
	int padding=10;//画板外的边界

	Context context;
	public CalendarView(Context context) {
		super(context);	
		this.context=context;
		init();
		initTable();
	}
	 
	public CalendarView(Context context,AttributeSet attrs) {
		super(context,attrs);
		this.context=context;
		init();
		initTable();
	}

	
	//基础信息初始化
	private void init() {
		paint=new Paint();
		paint.setColor(Color.GRAY);
		paint.setStrokeWidth(5);
		
		pillarPaint=new Paint();
		// The stroke width equals quarterHeight, so each cell line paints a 20 px tall bar centred
		// on the row's y.
		pillarPaint.setStrokeWidth(quarterHeight);
		
		yMap=new HashMap<String, LinkedList<String>>();
		LinkedList<String> linkedList=new LinkedList<String>();
		linkedList.add("0");
		linkedList.add("1");
		linkedList.add("2");
		linkedList.add("3");
		linkedList.add("8");
		linkedList.add("9");
		linkedList.add("10");
		linkedList.add("11");
		yMap.put("\ufffd\ufffd\ufffd\ufffd", linkedList);
		yMap.put("\ufffd\ufffd\ufffd\ufffd", linkedList);
		yMap.put("\ufffd\ufffd\ufffd\ufffd", linkedList);
				
		rect =new Rect();
	
	}
	
	
	
	@Override
	protected void onDraw(Canvas canvas) {
		drawTable();
		canvas.drawBitmap(tableBitmap, tableLeft, tableTop, paint);
		super.onDraw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int x=(int) event.getX();
		int y=(int) event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:{
			lastX=x;
			lastY=y;
			break;}
		case MotionEvent.ACTION_MOVE:{
			// Measures the finger's movement since the last event. For example, moving from x=100
			// to x=130 gives mx = -30, tableLeft grows by 30, and the table follows the finger.
			int mx=lastX-x;
			int my=lastY-y;
			tableLeft-=mx;
			tableTop-=my; 
			lastX=x;
			lastY=y; 
			invalidate();
			break;}

		case MotionEvent.ACTION_UP:{
			lastX=0;
			lastY=0;
			break;
		}

		default:
			break;
		}
		
		// Returning true claims the gesture, so MOVE and UP events keep arriving after DOWN.
		return true;
	}

	//画布初始化
	private void initTable() {
		// Worked size: 2*10 + 50 + 24*40 = 1030 px wide, and 2*10 + 40 + n*(20+20) high, so 100 px
		// for one row. drawTable never resizes this bitmap.
		tableWidth=2*padding+yTitleWidth+xKey.length*hourWeith;
		tableHeight=2*padding+xTitleHeight+yMap.size()*(pillarSpace+quarterHeight);
		tableBitmap=Bitmap.createBitmap(tableWidth, tableHeight, Bitmap.Config.ARGB_4444);
		tableCanvas=new Canvas(tableBitmap);
	}
	
	//绘画表格等组成
	private void drawTable() {
		// The bitmap is cleared and filled white on every frame so marks from the previous draw do
		// not remain.
		tableBitmap.eraseColor(Color.rgb(0, 0, 0));
		tableCanvas.drawColor(Color.WHITE);
		paint.setStrokeWidth(1);
		tableCanvas.drawLine(padding, padding+xTitleHeight, padding+yTitleWidth+hourWeith*xKey.length, padding+xTitleHeight, paint);
				
		//画X轴 刻度标记
		for (int i = 0; i < xKey.length; i++) {
			paint.setStrokeWidth(1);
			paint.setColor(Color.GRAY);
			tableCanvas.drawLine(padding+yTitleWidth+hourWeith*i, xTitleHeight+padding-10, padding+yTitleWidth+hourWeith*i, xTitleHeight+padding, paint);
			
			paint.setStrokeWidth(1);
			paint.setColor(context.getResources().getColor(R.color.red));
			paint.getTextBounds(xKey[i], 0, xKey[i].length(), rect);
			// Centres the label on its tick by shifting it left by half its text width plus 2 px,
			// and puts its baseline one text height above the tick's top.
			tableCanvas.drawText(xKey[i], padding+yTitleWidth+hourWeith*i-rect.width()/2-2, xTitleHeight+padding-10-rect.height(), paint);
		}
		
		//画Y轴 类目信息
		int y=xTitleHeight+padding+pillarSpace;
		// HashMap iteration order is unspecified, so rows are not drawn in the order the keys were
		// put.
		for (String key : yMap.keySet()) {
			paint.getTextBounds(key, 0, key.length(), rect);
			paint.setStrokeWidth(1);
			paint.setColor(Color.GRAY);
			tableCanvas.drawText(key, padding, y, paint);
			int x=padding+yTitleWidth;
			// j counts quarter cells 0 to 95 and is matched against the list as a decimal string.
			// For example, "8" colours the cell starting at 2:00, because 8 quarters equal 2
			// hours.
			for (int j = 0; j < xKey.length*4; j++) {
				if(yMap.get(key).contains(j+"")){
					pillarPaint.setColor(context.getResources().getColor(R.color.bluefont));
					tableCanvas.drawLine(x, y, x+quarterWidth, y, pillarPaint);
				}else{
					pillarPaint.setColor(context.getResources().getColor(R.color.gray_light));
					tableCanvas.drawLine(x, y, x+quarterWidth, y, pillarPaint);
				}
				x+=quarterWidth;
			}
			// Each row advances 40 px: a 20 px gap plus a 20 px bar.
			y=y+pillarSpace+ quarterHeight;
		}
	}
}
