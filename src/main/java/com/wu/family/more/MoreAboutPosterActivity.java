/*
 * Full-screen poster viewer. It reads the "aboutWhat" intent extra, shows the matching image
 * through AboutGalleryAdapter, and lets a two-finger pinch resize the shown image. The touch
 * handler and the selection listener share the pinch state (isScale, the two distances and
 * currentScale). The selection listener resets that state to scale 1 whenever the selected item
 * changes. The back button closes the screen.
 */
package com.wu.family.more;

import android.app.Activity;
import android.os.Bundle;
import android.util.FloatMath;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.wu.family.R;
import com.wu.family.views.MyGallery;

public class MoreAboutPosterActivity extends Activity implements View.OnClickListener,View.OnTouchListener
{
	private String aboutWhat;
	
	private ImageButton ibBtnBack;
    
	private MyGallery gallery;
	
	private LinearLayout llLlBottom;
	
	/**
	 * Both are filled in initView from the default display.
	 */
	public static int screenWidth=0; // 屏幕宽度pixels 
	 
    public static int screenHeight=0; // 屏幕高度pixels   
    
    private boolean isScale=false;
    
    private float beforeLenght=0.0f;
    
    private float afterLenght=0.0f;
    
    private float currentScale=1.0f;
    
    /**
     * Resetting on selection means a newly shown image starts unscaled rather than inheriting the
     * previous zoom.
     */
    private class GalleryChangeListener implements AdapterView.OnItemSelectedListener
	{
		@Override
		public void onItemSelected(AdapterView<?> parent, View view,int position, long id) 
		{
			currentScale=1.0f;
			
			isScale=false;

			beforeLenght=0.0f;
			
			afterLenght=0.0f;
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) 
		{

		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_about_image);
		
		aboutWhat=getIntent().getStringExtra("aboutWhat");
		
		// A missing or empty extra falls back to the family poster.
		if(aboutWhat==null||aboutWhat.equals(""))
		{
			aboutWhat="about_family";
		}
		
		//初始化控件
		initView();
		
		//初始化事件
		initEvent();
	}
	
	// 初始化控件	
	private void initView()
	{
		llLlBottom=(LinearLayout)findViewById(R.id.llBottom);
		
		ibBtnBack=(ImageButton)findViewById(R.id.btnBack);
		
		gallery=(MyGallery)findViewById(R.id.mygallery);
		
		gallery.setVerticalFadingEdgeEnabled(false);
		
		gallery.setHorizontalFadingEdgeEnabled(false);
		
		gallery.setAdapter(new AboutGalleryAdapter(MoreAboutPosterActivity.this, aboutWhat));
		
		screenWidth=this.getWindow().getWindowManager().getDefaultDisplay().getWidth();
		
		screenHeight=this.getWindow().getWindowManager().getDefaultDisplay().getHeight();
	}
	
	// 初始化事件
	private void initEvent()
	{		
		llLlBottom.setOnClickListener(this);
		
		ibBtnBack.setOnClickListener(this);
		
		gallery.setOnTouchListener(this);
		
		gallery.setOnItemSelectedListener(new GalleryChangeListener());
	}
	
	@Override
	public void onClick(View v)
	{
		if(v==ibBtnBack)
		{			
			finish();
		}
	}
	
	private float spacing(MotionEvent event)
	{
		// This is the straight-line distance between the first two pointers, so it must only be
		// called while at least two fingers are down.
		float spacingX=event.getX(0)-event.getX(1);
		float spacingY=event.getY(0)-event.getY(1);
		return FloatMath.sqrt(spacingX*spacingX+spacingY*spacingY);
	}

	public boolean onTouch(View v, MotionEvent event)
	{
		Log.i("lyc", "touched---------------");
		
		switch (event.getAction()&MotionEvent.ACTION_MASK)
		{
			// 5 is ACTION_POINTER_DOWN: a second finger records the starting distance, and scaling
			// only arms if the fingers are more than 5 px apart.
			case 5:
			{
				beforeLenght=spacing(event);
				if(beforeLenght>5f)
				{
					isScale=true;
				}
				break;
			}
			// 6 is ACTION_POINTER_UP, so lifting either finger stops scaling.
			case 6:
			{
				isScale=false;
				break;
			}
			case MotionEvent.ACTION_MOVE:
			{
				if(isScale)
				{
					afterLenght=spacing(event);
					
					if (afterLenght < 5)
					{
						break;
					}

					// Example: the distance grows from 100 to 185, so the gap is 85 and scaleRate
					// is 85/854 ≈ 0.0995. currentScale goes from 1.0 to ≈1.0995, and the view is
					// laid out at 527 by 938.
					float gapLenght=afterLenght-beforeLenght;
					
					if(gapLenght==0)
					{
						break;
					}
					
					if (Math.abs(gapLenght) > 5f)
					{
						float scaleRate=gapLenght/854.0f;
						
						Animation myAnimation_Scale=new ScaleAnimation(currentScale, currentScale+scaleRate,currentScale, currentScale+scaleRate, Animation.RELATIVE_TO_SELF, 0.5f,Animation.RELATIVE_TO_SELF, 0.5f);
						
						myAnimation_Scale.setDuration(100);
						
						myAnimation_Scale.setFillAfter(true);
						
						myAnimation_Scale.setFillEnabled(true);
						
						currentScale=currentScale+scaleRate;
						
						gallery.getSelectedView().setLayoutParams(new Gallery.LayoutParams((int)(480*currentScale), (int)(854*currentScale)));
						
						// The baseline moves only when a step is applied, so moves under 5 px add
						// up until they cross the threshold.
						beforeLenght=afterLenght;
					}
					
					// Moves are consumed while pinching so the gallery does not also scroll; every
					// other event returns false and reaches the gallery.
					return true;
				}
				break;
			}
		}
		
		return false;
	}
}
