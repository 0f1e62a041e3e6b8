/*
 * ImageView that draws a level bar from three bitmaps: a left cap at the origin, a center piece
 * stretched to centerWidth+offset, and a right cap drawn just after it. setDraw turns a level into
 * offset using the measured width. advanceWave adds one pixel at a time until offset passes
 * maxOffset. Both ask for a redraw through postInvalidate, which may be called from threads other
 * than the UI thread.
 */
package com.drarozo.authenticator.project;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.drarozo.authenticator.R;

/**
 * 麦克风脉冲视图
 * 
 */
public class MicWaveView extends ImageView {

  private Bitmap bgBitmap, leftBitmap, centerBitmap, rightBitmap;
	
  /**
   * maxOffset is 0 until setDraw runs; it is then the measured width minus both cap widths.
   */
  private int centerWidth, leftWidth, rightWidth, bgHeight, maxOffset;
  private int offset;
    
  /**
   * 构造函数
   * @param context
   * @param attrs
   */
  public MicWaveView(Context context, AttributeSet attrs) {
    super(context, attrs);
    	// The Paint is not kept; onDraw passes null for the paint.
    	new Paint();//paint
    	loadBitmaps();   
  }
    
  /**
   * 加载位图
   */
  private void loadBitmaps(){
	  bgBitmap                   = BitmapFactory.decodeResource(this.getResources(), R.drawable.process_bg);
	  leftBitmap                 = BitmapFactory.decodeResource(this.getResources(), R.drawable.progress_left);
	  centerBitmap               = BitmapFactory.decodeResource(this.getResources(), R.drawable.progress_center);	   
	  rightBitmap                = BitmapFactory.decodeResource(this.getResources(), R.drawable.progress_right);   
      
      bgBitmap.getWidth();		//bgWidth
      bgHeight                   = bgBitmap.getHeight();
      leftWidth                  = leftBitmap.getWidth();
      leftBitmap.getHeight();	
      centerWidth                = centerBitmap.getWidth();
      centerBitmap.getHeight();	 
      rightWidth                 = rightBitmap.getWidth();
      rightBitmap.getHeight();	
  }
  
  /**
   * 推进波
   */
  public void advanceWave(){
    
    // offset may reach maxOffset+1, and after that the method returns without a redraw.
    if(offset > maxOffset){
      return;
    }
    
    ++offset;
    this.postInvalidate();
  }
  
  /**
   * 绘制视图
   */
  @SuppressLint("DrawAllocation")
@Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    
    canvas.drawBitmap(leftBitmap, 0, 0, null);
    // The center bitmap is scaled into this rectangle. It also starts at x=0, so it is drawn over
    // the left cap.
    canvas.drawBitmap(centerBitmap, null, new Rect(0, 0, centerWidth + offset, bgHeight), null);
    canvas.drawBitmap(rightBitmap, centerWidth + offset, 0, null);
  }
  
  /**
   * 设置绘制
   * 
   * @param level
   */
  public void setDraw(int level){
    
	// The measured width is 0 before layout, which makes maxOffset negative.
	maxOffset           = this.getMeasuredWidth();
    maxOffset          -= (leftWidth + rightWidth);

    if(level == 0){
      offset            = 0;
    }
    else{
      // Once offset already exceeds maxOffset, advanceWave returns at once. offset stays where it
      // is and nothing is redrawn until a level 0 call.
      if(offset > maxOffset){
    	  advanceWave();
        return;
      }

      // Each level step adds maxOffset/30+1 pixels, with no upper bound. For example, width 400
      // and caps of 20 and 20 give maxOffset 360 and a step of 13, so level 10 gives 130 and level
      // 30 gives 390.
      offset            = (maxOffset / 30 + 1) * level;
    }

    this.postInvalidate(); 
  }
}
