/*
 * Runs a four-page swipeable intro guide, then records that it was seen and closes. onCreate
 * inflates one page per entry of drawableids into GuidScollView, giving each page a background
 * image and a hidden tip, and giving the last page a GO button. A scroll callback swaps the
 * page-tag image and fades in the current page's tip. Both the GO button and the callback for
 * swiping past the last page end in backToHome, which writes the seen markers and, when type is 0,
 * opens the login screen.
 */
package com.wu.family.guid;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import com.mobclick.android.MobclickAgent;
import com.wu.family.R;
import com.wu.family.login.LoginActivity;
import com.wu.family.utils.FilesTool;

import java.util.HashMap;
import java.util.Map;

public class GuidActivity extends Activity {
	
	private GuidScollView mainView;
	
	/**
	 * One tip view per page, filled in onCreate's loop. Indexes match drawableids, tagids and
	 * tipss, so all four arrays must keep the same length.
	 */
	ImageView [] ivTipss = new ImageView[4];
	ImageView ivTag;
	int [] drawableids = new int[]{R.drawable.guid_00,R.drawable.guid_01,R.drawable.guid_02,R.drawable.guid_03};
	int [] tagids = new int[]{R.drawable.page_tag_00,R.drawable.page_tag_01,R.drawable.page_tag_02,R.drawable.page_tag_03};
	int [] tipss = new int[]{R.drawable.guid_tips00,R.drawable.guid_tips01,R.drawable.guid_tips02,R.drawable.guid_tips02};

	
	private SharedPreferences share;
	
	private int type = 0;		// 0: go on to the login screen when the guide ends

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this); 
		MobclickAgent.update(this);
		MobclickAgent.setUpdateOnlyWifi( false );
		
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.guid_scroll);
		
		mainView = (GuidScollView)findViewById(R.id.guidScollView);
		ivTag = (ImageView)findViewById(R.id.ivTag);
		ViewGroup.LayoutParams lpCon = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,   
				ViewGroup.LayoutParams.FILL_PARENT);  
		for(int i = 0 ;i < drawableids.length ;i++){
			View view = LayoutInflater.from(this).inflate(R.layout.guid_page, mainView, false);  
			ImageView ivImage = (ImageView)view.findViewById(R.id.ivImage);			
			ivTipss[i] = (ImageView)view.findViewById(R.id.ivTips);
			ImageView ivGO = (ImageView)view.findViewById(R.id.ivGO);
			
			ivImage.setImageResource(drawableids[i]);
			ivTipss[i].setImageResource(tipss[i]);
			ivTipss[i].setVisibility(View.GONE);
			
			// Only the last page (index 3) gets the GO button, and its tip stays hidden.
			if(i == drawableids.length-1){
				ivTipss[i].setVisibility(View.GONE);
				ivGO.setVisibility(View.VISIBLE);
				ivGO.setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View arg0) {
						backToHome();
					}
				});
			}
			mainView.addView(view, lpCon);
		}
		
		mainView.initToScroll(0);
		mainView.setScrollToScreenCallback(new GuidScollView.ScrollToScreenCallback() {
			@Override
			public void onScrollTo(int currentIndex) {
				if(currentIndex < tagids.length)
					ivTag.setImageResource(tagids[currentIndex]);
				// Tips fade in only for indexes 0 to 2 (length 4 minus 1). On the last page the
				// tips are left as they are, and the GO button takes the tip's place.
				if(currentIndex < ivTipss.length-1){
					for(int i = 0; i < tipss.length ;i++){
						ivTipss[i].setVisibility(View.GONE);
					}
					final int ci = currentIndex; 
					// The 300 ms delay comes before the 1000 ms fade from alpha 0 to 1. ci is a
					// final copy so the Runnable can capture the index.
					new Handler().postDelayed(new Runnable(){
						public void run(){
							 AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);   // fade in
						     anim.setDuration(1000);
						     ivTipss[ci].setVisibility(View.VISIBLE);				    
				    		 ivTipss[ci].startAnimation(anim);
						}
					},300);  
				}
			}

			@Override
			public void onLastPageToFinish() {
				backToHome();
			}
		});
		
		// Gives the first page's tip the same delayed fade that onScrollTo gives later pages.
		ivTipss[0].setVisibility(View.GONE);				
		new Handler().postDelayed(new Runnable(){
			public void run(){
				 AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);   // fade in
			     anim.setDuration(1000);
			     ivTipss[0].setVisibility(View.VISIBLE);        
	    		 ivTipss[0].startAnimation(anim);
			}
		},300);
		
		// Read after the views are built but used only in backToHome, which runs only after a user
		// action.
		type = getIntent().getIntExtra("type", 0);
		share = getSharedPreferences("user.config",MODE_PRIVATE);
	}

	/**
	 * Records in two places that the guide was seen. It always stores "first"="1" in first.cfg
	 * through FilesTool. Only when type is 0 does it also store is_first=false in user.config and
	 * start LoginActivity. Any other type just closes the guide.
	 */
	public void backToHome(){
		Map<String, String> mData = new HashMap<String, String>();
		mData.put("first", "1");
		FilesTool.saveData(this, mData, "first.cfg");
		
		if(type == 0){
			SharedPreferences.Editor share_edit = share.edit();
			share_edit.putBoolean("is_first", false);
			share_edit.commit();
			
			Intent intent = new Intent(GuidActivity.this, LoginActivity.class);
			startActivity(intent);
		}
		// finish runs for every type. overridePendingTransition follows it so the zoom animation
		// applies to this exit.
		finish();
		overridePendingTransition(R.anim.zoom_enter, R.anim.zoomout_exit);
	}
	
	@Override
	public void onResume(){
		super.onResume();
		MobclickAgent.onResume(this);
	}
	@Override
	public void onPause(){
		super.onPause();
		MobclickAgent.onPause(this);
	}
	

}
