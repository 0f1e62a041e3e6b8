/*
 * View that draws a level bar in four layers: the background, the left cap, a center piece
 * stretched by offset, and a right cap placed after it. setDraw sets offset to five pixels per
 * level with no width limit and asks for a redraw.
 */
package com.drarozo.authenticator.project;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.drarozo.authenticator.R;

/**
 * 麦克风脉冲视图
 *
 */
public class MicWaveView_bak extends View {

	  private Bitmap bgBitmap, leftBitmap, centerBitmap, rightBitmap;
	  private int centerWidth, leftWidth, bgWidth, bgHeight;
	  private Matrix matrix;
	  /**
	   * The constructor replaces this instance with a new Paint.
	   */
	  private Paint paint=new Paint();
	  private int offset;
	  
	  /**
	   * 构造函数
	   * @param context
	   * @param attrs
	   */
	  public MicWaveView_bak(Context context, AttributeSet attrs) {
	    super(context, attrs);
	    paint   = new Paint();
	    // 关闭抗锯齿 
	    paint.setAntiAlias(false); 
	    // 设置风格为实线 
	    paint.setStyle(Paint.Style.FILL);  
	    // 设置线宽 
	    paint.setStrokeWidth(50);
	    //画笔颜色
	    paint.setColor(Color.parseColor("#60B2FF"));
	    loadBitmaps();
	  }
	  
	  /**
	   * 加载位图
	   */
	  private void loadBitmaps(){
		  bgBitmap    = BitmapFactory.decodeResource(this.getResources(), R.drawable.process_bg);
		  leftBitmap  = BitmapFactory.decodeResource(this.getResources(), R.drawable.progress_left);
		  centerBitmap= BitmapFactory.decodeResource(this.getResources(), R.drawable.progress_center);	   
		  rightBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.progress_right);
	      
	      bgWidth     = bgBitmap.getWidth();
	      bgHeight    = bgBitmap.getHeight();
	      leftWidth   = leftBitmap.getWidth();
	      leftBitmap.getHeight();	
	      centerWidth = centerBitmap.getWidth();
	      centerBitmap.getHeight();	 
	      rightBitmap.getWidth();
	      rightBitmap.getHeight();	
	      
	      matrix      = new Matrix();
	      DisplayMetrics dm = new DisplayMetrics();
	      matrix.postScale(1, 2); //长和宽放大缩小的比例
	      
	  }
	  
	  /**
	   * 绘制视图
	   */
	  @Override
	  protected void onDraw(Canvas canvas) {
	    super.onDraw(canvas);
	    
	    // Layers are painted in order, so each one covers the one before. The background is drawn
	    // at its own size, and the left cap is stretched to the background's height.
	    canvas.drawBitmap(bgBitmap, null, new Rect(0, 0, bgWidth,bgHeight), null);
	    canvas.drawBitmap(leftBitmap, null, new Rect(0, 0, leftWidth,bgHeight), null);
	    // The center rectangle also starts at x=0, so it is painted over the left cap.
	    canvas.drawBitmap(centerBitmap, null, new Rect(0, 0, centerWidth + offset,  bgHeight), null);
	    // The right cap is drawn at its natural size, with its left edge at the end of the center
	    // piece.
	    canvas.drawBitmap(rightBitmap, centerWidth + offset, 0, null);
	  }

	  /**
	   * 设置绘制
	   * 
	   * @param level
	   */
	  public void setDraw(int level){
	    // For example, level 12 gives an offset of 60 px. postInvalidate lets this be called from
	    // a background thread.
	    offset = level*5;
	    this.postInvalidate();    
	  }
	}
