/*
 * Launches LayoutTestActivity and finishes itself, then still inflates a compass screen. Its
 * pointer is turned either by a test button in 90-degree steps or by tapping an item on the
 * circular layout. A tap points the compass at that item's angle and shows the item's name as the
 * centre text. Both listeners act on the views looked up in onCreate.
 */
package com.peldelix.massager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldelix.circlemenu.CircleImageView;
import com.peldelix.compassmenu.CompassCircleLayout;
import com.peldelix.compassmenu.CompassPointerImageView;

public class MainActivity extends Activity {
	private final String TAG = "MainActivity";
	private Button btnTest = null;
	private ImageView mCenterTipsImg = null;
	private TextView mCenterTipsTextview = null;
	private CompassPointerImageView mCompassView = null;
	private CompassCircleLayout mCompassCircleLayout = null;
	private MyOnClickListener mOnClickListener = null;
	private MyCompassCircleOnItemClickListener mCompassCircleOnItemClickListener = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// finish() only marks this activity to close; the layout and listener setup below still
		// run within this call.
		intoLayoutTest();
		finish();
		setContentView(R.layout.activity_main);	
		btnTest = (Button) findViewById(R.id.button_test);
		mCompassView = (CompassPointerImageView) findViewById(R.id.compass_pointer_img);
		mCompassCircleLayout = (CompassCircleLayout) findViewById(R.id.compass_circle_layout);
		mCenterTipsImg = (ImageView) findViewById(R.id.compass_center_tips_image);
		mCenterTipsTextview = (TextView) findViewById(R.id.compass_center_tips_text);
		mOnClickListener = new MyOnClickListener();
		btnTest.setOnClickListener(mOnClickListener);
		mCompassCircleOnItemClickListener = new MyCompassCircleOnItemClickListener();
		mCompassCircleLayout.setOnItemClickListener(mCompassCircleOnItemClickListener);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		item.getItemId();
		return super.onOptionsItemSelected(item);
	}

	private void intoLayoutTest(){
		Intent intent = new Intent();
		intent.setClass(this,LayoutTestActivity.class);
		startActivity(intent);
	}
	/**
	 * Running pointer angle for the test button, shared across clicks.
	 */
	int rotation = 0;
	
	private class MyOnClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View view) {
			int id = view.getId();
			switch (id) {
			case R.id.button_test:
				// The angle passed goes 90, 180, 270, 360; after 360 it is reset, so the fifth
				// click sends 90 again.
				rotation += 90;
				if ( mCompassView != null )
					mCompassView.setAngle(rotation);
				if ( rotation >= 360)
					rotation = 0;
				break;

			default:
				break;
			}
		}
	}
	
	private class MyCompassCircleOnItemClickListener implements CompassCircleLayout.OnItemClickListener
	{
		@Override
		public void onItemClick(View view, int position, long id, String name) {
			// Items of the circular layout are assumed to be CircleImageView, whose stored angle
			// becomes the pointer angle.
			CircleImageView c = (CircleImageView)view;
			float angle = c.getAngle();
			if ( null != mCompassView)
				mCompassView.setAngle(angle);
			
			// A null name leaves the previous centre text in place.
			if ( mCenterTipsTextview != null && name != null )
				mCenterTipsTextview.setText(name);
		}
	
	}
}
