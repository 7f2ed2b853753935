/*
 * Shows a four-page intro guide on one fixed layout. Pages change by switching which images are
 * visible and replaying animations, not by scrolling. Swipes go through a GestureSlideExt detector
 * to onGestureResult, which moves currentPage back or forward and calls showPage. showPage always
 * calls hideAll first, then one of showPage01 to showPage04. A forward swipe past the last page
 * calls backToHome, which records that the guide was seen and, when type is 0, opens the login
 * screen.
 */
package com.wu.family.guid;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.wu.family.R;
import com.wu.family.login.LoginActivity;
import com.wu.family.utils.FilesTool;
import com.wu.family.utils.gesture.GestureSlideExt;

import java.util.HashMap;
import java.util.Map;

public class GuidNewActivity extends Activity implements View.OnTouchListener{
	
	
	private RelativeLayout rlTouch;

	private RelativeLayout rlLlPhone;
	
	private ImageView ivIvContent;
	private ImageView ivIvBox04;
	private ImageView ivIvBox01;
	private ImageView ivIvBox02;
	private ImageView ivIvFamily04;
	
	private RelativeLayout rlRlShow01;
	private ImageView ivIvTip01;
	private ImageView ivIvFamily01;

	
	private RelativeLayout rlRlShow02;
	private ImageView ivIvTip02;
	private ImageView ivIvFamily02;
	
	private RelativeLayout rlRlShow03;
	private ImageView ivIvTip03;
	private ImageView ivIvFamily03;
	
	private RelativeLayout rlRlShow04;
	private ImageView ivIvTip04;
	
	private ImageView ivIvTag;	
	
	/**
	 * Slide-in animations loaded from the push_right_in resources. The same instances are started
	 * on the matching views of every page.
	 */
	private Animation transAnimation_500;
	private Animation transAnimation_800;
	private Animation transAnimation_1000;
	
	private Animation alphaAnimation_200;
	
	
	private SharedPreferences share;
	
	private int type = 0;		// 0: go on to the login screen when the guide ends
	
	
	
	
	
    private GestureDetector gestureDetector;
    
    /**
     * Index of the page on screen, from 0 to pageCount-1. A forward swipe can push it to pageCount
     * just before the activity finishes.
     */
    private int currentPage = 0;
    private final int pageCount = 4;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		MobclickAgent.onError(this); 
		MobclickAgent.update(this);
		MobclickAgent.setUpdateOnlyWifi( false );
				
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.guid);
		
		// Read before any page is shown; only backToHome uses it.
		type = getIntent().getIntExtra("type", 0);
		share = getSharedPreferences("user.config",MODE_PRIVATE);
		
		transAnimation_500 = AnimationUtils.loadAnimation(this, R.anim.push_right_in500);
		transAnimation_800 = AnimationUtils.loadAnimation(this, R.anim.push_right_in);
		transAnimation_1000 = AnimationUtils.loadAnimation(this, R.anim.push_right_in1000);
		
		alphaAnimation_200 = AnimationUtils.loadAnimation(this, R.anim.alpha_mid_up200);
		// initView must run before showPage, since showPage and hideAll use the views it looks up.
		initView();
		
		initEvent();
		
		showPage(0);	
	}
	
	private void initView(){
		
		this.rlLlPhone = (RelativeLayout)this.findViewById(R.id.llPhone);
		
		this.ivIvContent = (ImageView)this.findViewById(R.id.ivContent);
		this.ivIvBox04 = (ImageView)this.findViewById(R.id.ivBox04);
		this.ivIvBox01 = (ImageView)this.findViewById(R.id.ivBox01);
		this.ivIvBox02 = (ImageView)this.findViewById(R.id.ivBox02);
		this.ivIvFamily04 = (ImageView)this.findViewById(R.id.ivFamily04);
		
		this.rlRlShow01 = (RelativeLayout) this.findViewById(R.id.rlShow01);
		this.ivIvTip01 = (ImageView) this.findViewById(R.id.ivTip01);
		this.ivIvFamily01 = (ImageView) this.findViewById(R.id.ivFamily01);
		
		this.rlRlShow02 = (RelativeLayout) this.findViewById(R.id.rlShow02);
		this.ivIvTip02 = (ImageView) this.findViewById(R.id.ivTip02);
		this.ivIvFamily02 = (ImageView) this.findViewById(R.id.ivFamily02);
		
		this.rlRlShow03 = (RelativeLayout) this.findViewById(R.id.rlShow03);
		this.ivIvTip03 = (ImageView) this.findViewById(R.id.ivTip03);
		this.ivIvFamily03 = (ImageView) this.findViewById(R.id.ivFamily03);
		
		this.rlRlShow04 = (RelativeLayout) this.findViewById(R.id.rlShow04);
		this.ivIvTip04 = (ImageView) this.findViewById(R.id.ivTip04);
		
		this.ivIvTag = (ImageView) this.findViewById(R.id.ivTag);
		this.rlTouch = (RelativeLayout) this.findViewById(R.id.rlTouch);
	}
	
	
	private void initEvent(){
		transAnimation_1000.setAnimationListener(new Animation.AnimationListener(){
			public void onAnimationEnd(Animation animation) {
			}
			public void onAnimationRepeat(Animation animation) {
			}
			public void onAnimationStart(Animation animation) {
				
			}
		});
				
        // GestureSlideExt reports each swipe as a direction code. Only 2 and 4 are handled, so any
        // other code does nothing. The detector must exist before the first touch reaches
        // onTouchEvent.
        gestureDetector = new GestureSlideExt(this,new GestureSlideExt.OnGestureResult() {   
            @Override   
            public void onGestureResult(int direction) {
            	switch(direction){
	                case 2:	// back one page
	                	// On page 0 a back swipe does nothing.
	                	if(currentPage > 0){
	                		currentPage --;
	    					showPage(currentPage);
	                	}
	                	break;
	                case 4:	// forward one page, leaving after the last one
	                	// The increment comes before the check, so a forward swipe on page 3 makes
	                	// currentPage 4 and ends the guide instead of showing a page.
	                	currentPage ++;
	                	if(currentPage < pageCount){
	    					showPage(currentPage);
	                	} else {
	                		backToHome();
	                	}
	                	
	                	break;
                }
            }   
        }).Buile();

	}
	
	/**
	 * Always resets through hideAll first, then shows one page. A value outside 0 to 3 leaves
	 * every page image hidden.
	 */
	private void showPage(int page){
		hideAll();
		if(page == 0){
			showPage01();
		}else if(page == 1){
			showPage02();
		}else if(page == 2){
			showPage03();
		}else if( page == 3){
			showPage04();
		}
	}
	
	/**
	 * Sets the page-1 tag and content images and makes its tip, box, family and content views
	 * visible. It then fades the content in and starts transAnimation_1000, _800 and _500 on the
	 * tip, box and family views.
	 */
	private void showPage01(){
		
		this.ivIvTag.setImageResource(R.drawable.tag_01);
		this.ivIvContent.setImageResource(R.drawable.g01_content);
		
		this.ivIvTip01.setVisibility(View.VISIBLE);
		this.ivIvBox01.setVisibility(View.VISIBLE);
		this.ivIvFamily01.setVisibility(View.VISIBLE);
		this.ivIvContent.setVisibility(View.VISIBLE);
		
		this.ivIvContent.startAnimation(alphaAnimation_200);
		
		this.ivIvTip01.startAnimation(transAnimation_1000);
		this.ivIvBox01.startAnimation(transAnimation_800);
		this.ivIvFamily01.startAnimation(transAnimation_500);
	}
	/**
	 * Same steps as showPage01 with the page-2 images and views.
	 */
	private void showPage02(){
		this.ivIvTag.setImageResource(R.drawable.tag_02);
		this.ivIvContent.setImageResource(R.drawable.g02_content);
		
		this.ivIvTip02.setVisibility(View.VISIBLE);
		this.ivIvBox02.setVisibility(View.VISIBLE);
		this.ivIvFamily02.setVisibility(View.VISIBLE);
		this.ivIvContent.setVisibility(View.VISIBLE);
		
		this.ivIvContent.startAnimation(alphaAnimation_200);
		
		
		this.ivIvTip02.startAnimation(transAnimation_1000);
		this.ivIvBox02.startAnimation(transAnimation_800);
		this.ivIvFamily02.startAnimation(transAnimation_500);
	}
	/**
	 * Page 3 has no box image, so only its tip and family views slide in.
	 */
	private void showPage03(){
		this.ivIvTag.setImageResource(R.drawable.tag_03);
		this.ivIvContent.setImageResource(R.drawable.g03_content);
		
		this.ivIvTip03.setVisibility(View.VISIBLE);
		this.ivIvFamily03.setVisibility(View.VISIBLE);
		this.ivIvContent.setVisibility(View.VISIBLE);
		
		this.ivIvContent.startAnimation(alphaAnimation_200);
		
		
		this.ivIvTip03.startAnimation(transAnimation_1000);
		this.ivIvFamily03.startAnimation(transAnimation_500);
	}
	/**
	 * Same steps as showPage01 with the page-4 images and the 04 views.
	 */
	private void showPage04(){
		this.ivIvTag.setImageResource(R.drawable.tag_04);
		this.ivIvContent.setImageResource(R.drawable.g04_content);
		
		this.ivIvTip04.setVisibility(View.VISIBLE);
		this.ivIvBox04.setVisibility(View.VISIBLE);
		this.ivIvFamily04.setVisibility(View.VISIBLE);
		this.ivIvContent.setVisibility(View.VISIBLE);
		
		this.ivIvContent.startAnimation(alphaAnimation_200);
		
		
		this.ivIvTip04.startAnimation(transAnimation_1000);
		this.ivIvBox04.startAnimation(transAnimation_800);
		this.ivIvFamily04.startAnimation(transAnimation_500);
	}
	
	
	/**
	 * Leaves llPhone and the four rlShow containers visible and sets every tip, box, family and
	 * content image GONE. After this, only the views the next showPage call turns on are visible.
	 */
	private void hideAll(){
		this.rlLlPhone.setVisibility(View.VISIBLE);
		
		this.ivIvContent.setVisibility(View.GONE);
		this.ivIvBox04.setVisibility(View.GONE);
		this.ivIvBox01.setVisibility(View.GONE);
		this.ivIvBox02.setVisibility(View.GONE);
		this.ivIvFamily04.setVisibility(View.GONE);
		
		this.rlRlShow01.setVisibility(View.VISIBLE);
		this.ivIvTip01.setVisibility(View.GONE);
		this.ivIvFamily01.setVisibility(View.GONE);
		
		this.rlRlShow02.setVisibility(View.VISIBLE);
		this.ivIvTip02.setVisibility(View.GONE);
		this.ivIvFamily02.setVisibility(View.GONE);
		
		this.rlRlShow03.setVisibility(View.VISIBLE);
		this.ivIvTip03.setVisibility(View.GONE);
		this.ivIvFamily03.setVisibility(View.GONE);
		
		this.rlRlShow04.setVisibility(View.VISIBLE);
		this.ivIvTip04.setVisibility(View.GONE);
	}
	
	
	/**
	 * Always writes "first"="1" to first.cfg. When type is 0 it also sets is_first=false in
	 * user.config and opens LoginActivity. The activity finishes for every type, with a zoom
	 * transition.
	 */
	public void backToHome(){
		Map<String, String> mData = new HashMap<String, String>();
		mData.put("first", "1");
		FilesTool.saveData(this, mData, "first.cfg");
		
		if(type == 0){
			SharedPreferences.Editor share_edit = share.edit();
			share_edit.putBoolean("is_first", false);
			share_edit.commit();
			
			Intent intent = new Intent(GuidNewActivity.this, LoginActivity.class);
			startActivity(intent);
		}
		finish();
		overridePendingTransition(R.anim.zoom_enter, R.anim.zoomout_exit);
	}
	
	/**
	 * Touches on the activity feed the gesture detector, which calls onGestureResult on a
	 * recognised swipe. The returned value tells Android whether the event was consumed.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent me) {    
	    return gestureDetector.onTouchEvent( me );    
	} 
	
	private void show(String msg){
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}
	
	
	
	/**
	 * Passes touches to the same detector for any view this activity is registered on as an
	 * OnTouchListener.
	 */
	@Override  
	public boolean onTouch(View v, MotionEvent event) {  
	   return gestureDetector.onTouchEvent( event );    
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// Pairs with onPause so the analytics agent can track when this screen is in the
		// foreground.
		MobclickAgent.onResume(this);
	}
	@Override
	public void onPause(){
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	

}
