/*
 * Lets the user pick how a family member is related to them and returns the choice to the screen
 * that opened it. Four pages sit side by side in a MainScrollView: three grids of preset
 * relationship terms and a fourth page with a text box and a confirm button. A grid tap or a
 * non-empty typed value is put on the launching intent as the "Relation" extra, with RESULT_OK,
 * and the screen closes. Four tag images mark the current page and are updated from the scroll
 * view's snap callback.
 */
package com.wu.family.family;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.mobclick.android.MobclickAgent;
import com.wu.family.R;
import com.wu.family.utils.ToastUtil;
import com.wu.family.views.MainScrollView;

/**
 * 家人关系编辑
 * 
 */
public class FamilyRelationshipActivity extends Activity implements
		View.OnClickListener {
	/**
	 * 主页面
	 */
	private MainScrollView mainBody;

	/**
	 * Page indicators; their order matches the order in which the pages are added.
	 */
	private ImageView ivIvTag01, ivIvTag02, ivIvTag03, ivIvTag04;

	/**
	 * pageView04
	 */
	private View pageview4;

	/**
	 * 多列显示关系
	 */
	private GridView gvRelation;

	/**
	 * 输入关系文本框
	 */
	private EditText etEtDescription;

	/**
	 * 确认按钮
	 */
	private ImageButton ibBtnSure;

	/**
	 * 显示1主要关系显示
	 */
	private String[] relation01;
	{
		// Instance initializer blocks run during construction, so all three term arrays are filled
		// before onCreate builds the grids.
		relation01 = new String[] { "老公", "老婆", "爸爸", "妈妈", "儿子", "女儿",
				"哥哥", "姐姐", "弟弟", "妹妹", "爷爷", "奶奶", "外公", "外婆", "孙子", "孙女" };
	}

	/**
	 * 显示2主要关系显示
	 */
	private String[] relation02;
	{
		relation02 = new String[] { "外孙", "外孙女", "岳父", "岳母", "女婿", "媳妇",
				"嫂子", "弟妹", "姐夫", "妹夫", "堂兄", "堂姐", "堂弟", "堂妹", "表哥", "表姐" };
	}

	/**
	 * 显示3主要关系显示
	 */
	private String[] relation03;
	{
		relation03 = new String[] { "表弟", "表妹", "伯父", "伯母", "叔父", "叔母",
				"姑父", "姑姑", "舅舅", "舅母", "姨父", "姨母", "侄子", "侄女", "外甥",
				"外甥女" };
	}

	/**
	 * Indexed by snap position, so entry i lights up when page i is shown.
	 */
	private ImageView[] ivIvTags;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		MobclickAgent.update(this);
		MobclickAgent.setUpdateOnlyWifi(false);
		// Must run before setContentView, or the window feature request is rejected.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.family_relationship);

		initView();
		initEvent();
	}

	private void initView() {
		mainBody = (MainScrollView) findViewById(R.id.mainBody);

		ivIvTag01 = (ImageView) findViewById(R.id.ivTag01);
		ivIvTag02 = (ImageView) findViewById(R.id.ivTag02);
		ivIvTag03 = (ImageView) findViewById(R.id.ivTag03);
		ivIvTag04 = (ImageView) findViewById(R.id.ivTag04);
		ivIvTags = new ImageView[4];
		ivIvTags[0] = ivIvTag01;
		ivIvTags[1] = ivIvTag02;
		ivIvTags[2] = ivIvTag03;
		ivIvTags[3] = ivIvTag04;

		// Shared by all three grids; an empty tag is ignored and the screen stays open.
		FamilyRelationshipAdapter.OnClickInterface onClickInterface = new FamilyRelationshipAdapter.OnClickInterface() {
			@Override
			public void onClick(View v, String tag) {
				if (!tag.equals("")) {
					// The launching intent is reused as the result, so its existing extras return
					// along with Relation.
					Intent intent = getIntent();
					intent.putExtra("Relation", tag);
					setResult(RESULT_OK, intent);
					finish();
				}
			}
		};

		LayoutInflater inflater = LayoutInflater.from(this);

		// 关系1
		FamilyRelationshipAdapter mAdapter = new FamilyRelationshipAdapter(
				this, relation01);
		mAdapter.setOnClickInterface(onClickInterface);

		View pageview = inflater.inflate(R.layout.family_relationship_page,
				null);
		gvRelation = (GridView) pageview.findViewById(R.id.gvRelation);
		gvRelation.setAdapter(mAdapter);
		// Pages get their snap indexes from the order they are added: 0 to 2 for the grids and 3
		// for the text page.
		mainBody.addView(pageview);

		// 关系2
		FamilyRelationshipAdapter mAdapter1 = new FamilyRelationshipAdapter(
				this, relation02);
		mAdapter1.setOnClickInterface(onClickInterface);

		pageview = inflater
				.inflate(R.layout.family_relationship_page, null);
		gvRelation = (GridView) pageview.findViewById(R.id.gvRelation);
		gvRelation.setAdapter(mAdapter1);
		mainBody.addView(pageview);

		// 关系3
		FamilyRelationshipAdapter mAdapter2 = new FamilyRelationshipAdapter(
				this, relation03);
		mAdapter2.setOnClickInterface(onClickInterface);

		pageview = inflater
				.inflate(R.layout.family_relationship_page, null);
		gvRelation = (GridView) pageview.findViewById(R.id.gvRelation);
		gvRelation.setAdapter(mAdapter2);
		mainBody.addView(pageview);

		pageview4 = inflater.inflate(R.layout.family_relationship_page04, null);
		mainBody.addView(pageview4);
		etEtDescription = (EditText) pageview4.findViewById(R.id.etDescription);
		ibBtnSure = (ImageButton) pageview4.findViewById(R.id.btnSure);

		// Lights the first indicator so one is selected before any snap event arrives.
		ivIvTag01.setSelected(true);
	}

	private void initEvent() {
		ibBtnSure.setOnClickListener(this);

		mainBody.setSnapToScreenListener(new MainScrollView.SnapToScreenListener() {
			@Override
			public void onSnapTo(int index) {
				// Clears every indicator and then lights the one for the new page; an index past
				// the last indicator leaves all of them unlit.
				for (ImageView ivTag : ivIvTags) {
					ivTag.setSelected(false);
				}
				if (index < ivIvTags.length)
					ivIvTags[index].setSelected(true);
			}
		});
	}

	@Override
	public void onClick(View v) {
		if (v == ibBtnSure) {
			// Surrounding spaces are trimmed, so input made only of spaces counts as empty, shows
			// the prompt and keeps the screen open.
			String relation = etEtDescription.getText().toString().trim();
			if (!relation.equals("")) {
				Intent intent = getIntent();
				intent.putExtra("Relation", relation);
				setResult(RESULT_OK, intent);
				finish();
			} else
				ToastUtil.show(this, "请输入你们的关系！");
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/*
	 * umeng分析
	 */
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

	/**
	 * Any touch that reaches the activity itself, meaning one no child view consumed, closes the
	 * screen without setting a result.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// 取消
		finish();
		return false;
	}

}
