/*
 * Turns a finger drag on one image into a ring of 16 light-blue progress frames. The touch
 * listener keeps the latest down or move point and passes it to ratationView. ratationView
 * measures that point's angle around the view centre with getAngle and asks getLocus for the point
 * at that angle on a circle of half the view width. It swaps the frame only when the touch lies
 * between the centre and that point. View sizes are cached on the first touch and shared through
 * fields.
 */
package com.peldelix.massager;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class LayoutTestActivity extends Activity {
	
	private final String TAG = "LayoutTestActivity";
	private ImageView mRotationView = null;
	private View.OnTouchListener mOnTouchListener = null;
	private int mRotationWidth = 0;
	private int mRotationHeight = 0;
	/**
	 * Half the view width, set on the first touch; getLocus uses it as the radius of the circle
	 * that bounds touches.
	 */
	private float mActionradius = 0;
	/**
	 * Sixteen frames, one per 22.5-degree slice of the circle; the index comes from the rounded
	 * angle in ratationView.
	 */
	private int rotationResId[]= {R.drawable.progress_light_blue,
			R.drawable.progress_light_blue_01,
			R.drawable.progress_light_blue_02,
			R.drawable.progress_light_blue_03,
			R.drawable.progress_light_blue_04,
			R.drawable.progress_light_blue_05,
			R.drawable.progress_light_blue_06,
			R.drawable.progress_light_blue_07,
			R.drawable.progress_light_blue_08,
			R.drawable.progress_light_blue_09,
			R.drawable.progress_light_blue_10,
			R.drawable.progress_light_blue_11,
			R.drawable.progress_light_blue_12,
			R.drawable.progress_light_blue_13,
			R.drawable.progress_light_blue_14,
			R.drawable.progress_light_blue_15};
	private float mLastDownX = 0;//触点坐标
	private float mLastDownY = 0;
	boolean readOnce = true;//为true时在首次触摸时读取控件尺寸
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_layout_test);
		mRotationView = (ImageView) findViewById(R.id.massager_timer_setup_img);
		mOnTouchListener = new MyOnTouchListener();
		mRotationView.setOnTouchListener(mOnTouchListener);
	}
	@Override
	protected void onStart() {
		super.onStart();
	}
	@Override
	protected void onRestart() {
		super.onRestart();
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	protected void onPause() {
		super.onPause();
	}
	@Override
	protected void onStop() {
		super.onStop();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	
	private class MyOnTouchListener implements View.OnTouchListener {
        
		@Override
		public boolean onTouch(View view, MotionEvent event) {
            // Sizes are read once, at the first touch, when the view has been laid out; later size
            // changes are not picked up.
            if(readOnce){
                mRotationWidth = view.getWidth();//控件宽度
                mRotationHeight = view.getHeight();//控件高度
             	mActionradius = mRotationWidth/2; //作用半径
            	readOnce = false; 
            }
            // Up and cancel events keep the previous coordinates, so the frame is recomputed from
            // the last down or move point.
            int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    mLastDownX = event.getX();
                    mLastDownY = event.getY();
                    break;
                default:
                    break;
            }
            	// Returning true consumes the event, so the view keeps receiving the move events
            	// that follow a down.
            	ratationView(mLastDownX,mLastDownY);
            return true;
        }
    }
	public void ratationView(float starX,float starY){
		  float centerX=mRotationWidth/2;
          float centerY=mRotationHeight/2;
          
          // Angle is in screen degrees 0 to 360, with y growing downward, so 90 points below the
          // centre.
          float angle = getAngle(centerX,centerY,starX,starY);   
         float controlLine[]= getLocus(mRotationWidth/2,mRotationHeight/2,angle,mActionradius);	
         // 触点在作用半径以外时不更新图片
         if(angle>=0 && angle<=90){
        	 
        	    // Within each quadrant, the touch must lie strictly closer to the centre than the
        	    // circle point on both axes, otherwise the current frame stays.
        	    if((starX>=controlLine[0]) || (starY>=controlLine[1])){
        	    	return;
        		}

         }else if(angle>90 && angle<=180){
        	 
     	    if((starX<=controlLine[0]) || (starY>=controlLine[1])){
     	    	return;
     		}
         }else if(angle>180 && angle<=270){
        	 
      	    if((starX<=controlLine[0]) || (starY<=controlLine[1])){
      	    	return;
      		}
         }else if((angle>270)&&(angle<=360)){
        	 
       	    if((starX>=controlLine[0]) || (starY<=controlLine[1])){
       	    	return;
       		}
          }
              // Each frame covers 22.5 degrees: an angle of 100 gives 4.44, rounded to frame 4;
              // 350 gives 15.56, rounded to 16.
              int angleReali = Math.round(angle/22.5f);
              // Index 16 is the same direction as 0, so it wraps to the first frame and stays
              // inside the 16-entry array.
              if(angleReali>=16){
            	  angleReali = 0;
              }
              mRotationView.setImageResource(rotationResId[angleReali]);
	}
	
	 /** 
     * 从数学角度得到的度数 
     */  
    public  float getAngle(float centerX, float centerY, float pointX, float pointY) {  
    	float x = pointX - centerX, y = pointY - centerY;  
        double radian = 0;  
        float tempXy = 0;  
        // When x is zero, the division is skipped and the vertical axis is handled below.
        if (x != 0) {  
            tempXy = y / x;  
            radian = Math.atan(tempXy);// 计算出弧度值  
            if (x > 0) {  
                if (y >= 0) {  
                } else {  
                    // Negative y with positive x gives a negative atan; adding 2π maps it into 270
                    // to 360 degrees.
                    radian = Math.PI * 2 + radian;  
                }  
            } else {  
                // For negative x, atan only covers half the circle, so adding π places the angle
                // between 90 and 270 degrees.
                radian = Math.PI + radian;  
            }  
        } else {  
            if (y > 0) {  
                radian = Math.PI / 2;  
            } else {  
                // This also covers the centre point itself (x and y both zero), which yields 270.
                radian = Math.PI * 3 / 2;  
            }  
        }  
  
        double angle = Math.toDegrees(radian);  
        // Rounding to a whole degree can give 360, for example 359.7, which ratationView then
        // wraps to frame 0.
        return (float) Math.rint(angle);  
    }  
    
    /**
     * Returns {x, y} of the point at the given angle on a circle of radius actionradius around
     * (localX, localY), in the same downward-y frame as getAngle.
     */
    public float[] getLocus(int localX,int localY,float angle,float actionradius){
    	float []point = new float[2];
    	double radian = Math.toRadians(angle);  
        point[0] = localX + (float)(actionradius * Math.cos(radian));  
        point[1] = localY + (float)(actionradius * Math.sin(radian));  
        
        return point;
    }

}
