/*
 * Shows the first splash screen. It stores the screen width, height and density in DeviceInfo's
 * static fields, starts three meteor animations at staggered times, and after miliTime opens
 * LaunchActivity and finishes. All timing runs through one Handler, which onDestroy clears.
 */
package com.wu.family;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mobclick.android.MobclickAgent;
import com.wu.family.config.DeviceInfo;
import com.wu.family.utils.DisplayUtil;

public class LaunchNewActivity extends Activity {

	/**
	 * Static and assigned in onCreate, so it is null until this activity has been created once.
	 */
	public static SharedPreferences share;

	private int miliTime = 2000;

	private RelativeLayout loadContainer;
	private ImageView ivLoadingLogo, ivMeteor0, ivMeteor1, ivMeteor2;
	private Animation anim;

	private Runnable missonTask = new Runnable() {

		@Override
		public void run() {
			toNext();
		}
	};

	private Handler mHandler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		MobclickAgent.update(this);
		MobclickAgent.setUpdateOnlyWifi(false);

		requestWindowFeature(Window.FEATURE_NO_TITLE);// 隐藏标题栏

		setContentView(R.layout.launch_new);

		// 获取屏幕宽高
		Display display = getWindowManager().getDefaultDisplay();
		// These static fields are written here, so other screens see the display size only after
		// this activity has run.
		DeviceInfo.SCREEN_WIDTH = display.getWidth();
		DeviceInfo.SCREEN_HEIGHT = display.getHeight();
		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);

		DeviceInfo.DENSITYDPI = dm.densityDpi; // 屏幕密度

		initView();

		share = getSharedPreferences("user.config", Context.MODE_PRIVATE);
		// Navigation fires at 2000 ms, while the last meteor starts at 800 ms and runs 1800 ms
		// until 2600 ms, so it is cut off by the transition.
		mHandler.postDelayed(missonTask, miliTime);
	}

	private void initView() {
		
		loadContainer = (RelativeLayout) findViewById(R.id.loadContainer);
		//这里是三颗流星
		ivMeteor0 = (ImageView) findViewById(R.id.ivMeteor0);
		ivMeteor1 = (ImageView) findViewById(R.id.ivMeteor1);
		ivMeteor2 = (ImageView) findViewById(R.id.ivMeteor2);

		// Each meteor gets its own AnimationSet, started at 300, 500 and 800 ms to stagger
		// them.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				ivMeteor0.setVisibility(View.VISIBLE);
				ivMeteor0.startAnimation(createMeteorAnimation());
			}

		}, 300);
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				ivMeteor1.setVisibility(View.VISIBLE);
				ivMeteor1.startAnimation(createMeteorAnimation());
			}

		}, 500);
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				ivMeteor2.setVisibility(View.VISIBLE);
				ivMeteor2.startAnimation(createMeteorAnimation());
			}

		}, 800);

		// 加载读取图标
		ivLoadingLogo = new ImageView(this);
		ivLoadingLogo.setImageResource(R.drawable.loading_circle);
		anim = AnimationUtils.loadAnimation(this, R.anim.anim_circle_rotate);
		anim.setRepeatCount(Animation.INFINITE);
		RelativeLayout.LayoutParams lpLoading = new RelativeLayout.LayoutParams(
				DisplayUtil.dip2px(this, 35), DisplayUtil.dip2px(this, 35));
		lpLoading.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lpLoading.addRule(RelativeLayout.CENTER_VERTICAL);
		ivLoadingLogo.setLayoutParams(lpLoading);

	}

	/**
	 * Builds a new set for each call, because one animation object runs on one view at a time.
	 * Relative to the view's own size, it moves from (1.5w, -1.5h) to (-2w, 2h), down and to the
	 * left, while alpha falls from 1 to 0 over 1800 ms. fillAfter leaves the view at its final
	 * transparent state.
	 */
	private AnimationSet createMeteorAnimation() {
		AnimationSet animationSet = new AnimationSet(true);
		TranslateAnimation transAnim1 = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_SELF, 1.5f,
				TranslateAnimation.RELATIVE_TO_SELF, -2f,
				TranslateAnimation.RELATIVE_TO_SELF, -1.5f,
				TranslateAnimation.RELATIVE_TO_SELF, 2f);
		AlphaAnimation alphaAnim = new AlphaAnimation(1.0f, 0.0f);
		animationSet.addAnimation(transAnim1);
		animationSet.addAnimation(alphaAnim);
		animationSet.setDuration(1800);
		animationSet.setFillAfter(true);
		return animationSet;
	}

	private void toNext() {

		Intent intent = new Intent(LaunchNewActivity.this, LaunchActivity.class);
		startActivity(intent);
		finish();
		overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
	}

	private void showLoadingDialog() {
		if (ivLoadingLogo.isShown() == false) {
			loadContainer.addView(ivLoadingLogo);
			ivLoadingLogo.setVisibility(View.VISIBLE);
			ivLoadingLogo.startAnimation(anim);
		}
	}

	private void removeLoadingDialog() {
		if (ivLoadingLogo.getParent() != null
				&& ivLoadingLogo.getVisibility() != View.GONE) {
			removeLoading();
		}
	}

	private void removeLoading() {
		ivLoadingLogo.clearAnimation();
		ivLoadingLogo.setVisibility(View.GONE);
		ivLoadingLogo.invalidate();
	}

	@Override
	protected void onDestroy() {
		// A null token removes every pending runnable on this Handler, both the meteor starts and
		// the navigation, so none runs after destroy.
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
		System.gc();
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
