/*
 * Lists the current user's drafts through MoreDraftBoxAdapter, which is given this activity's
 * mListItems by reference. GetDraftBoxListTask reads the stored DraftBoxList for the user's uid
 * with the value 1 and copies it into that list. The adapter removes drafts from the same list
 * when they are opened or deleted, and onPause saves that list under the key built from the same
 * uid and 1. The isLoading flag links the task, the save on pause and the scroll paging logic.
 */
package com.wu.family.more;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;
import com.wu.family.BaseActivity;
import com.wu.family.R;
import com.wu.family.config.UserInfo;
import com.wu.family.model.DraftBoxList;
import com.wu.family.model.DraftBoxModel;
import com.wu.family.utils.DataUtil;
import com.wu.family.utils.ToastUtil;
import com.wu.family.views.FooterView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the current user's locally stored drafts. The list is reloaded from storage on every
 * resume and written back on every pause that follows a finished load.
 */
public class MoreDraftBoxActivity extends BaseActivity implements View.OnClickListener{
	private ListView mListView;
	/**
	 * Shared with the adapter, so removals made in the adapter are what onPause saves.
	 */
	private List<DraftBoxModel> mListItems = new ArrayList<DraftBoxModel>();
	private MoreDraftBoxAdapter mAdapter;
	/**
	 * Starts hidden and only changes state once a load completes.
	 */
	private FooterView footerView;
	/**
	 * True from the task's onPreExecute until its onPostExecute; while set, onPause skips saving
	 * and the scroll logic starts no new load.
	 */
	private boolean isLoading = false;
	private LinearLayout llLlTitle;
	private TextView tvTvTitle;
	private ImageButton btnBack;//导航栏返回
	private Context context;
	private UserInfo userInfo;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		MobclickAgent.onError(this); 
		MobclickAgent.update(this); 
		MobclickAgent.setUpdateOnlyWifi(false);
		setContentView(R.layout.more_draftbox);
		// Supplies the uid used in both the read and the save key.
		userInfo=UserInfo.getInstance(MoreDraftBoxActivity.this);
		context = this;		
		initView();
		initEvent();
	}
	private void executeTask() {
		new GetDraftBoxListTask().execute();		
	}

	private void initView() {
		llLlTitle = (LinearLayout) findViewById(R.id.llTitle);
		tvTvTitle = (TextView) findViewById(R.id.tvTitle);
		mListView=(ListView)findViewById(R.id.listView);
		btnBack = (ImageButton) findViewById(R.id.btnBack);
		footerView=new FooterView(this);
		footerView.hideAll();
		mAdapter = new MoreDraftBoxAdapter(this, mListItems);		
		mListView.setAdapter(mAdapter);
	}
	

	private void initEvent() {	
		this.llLlTitle.setOnClickListener(this);
		this.tvTvTitle.setOnClickListener(this);
		btnBack.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v == btnBack) {
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		// Every resume starts a fresh load, so drafts changed while another screen was open are
		// shown on return.
		executeTask();		
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		// Before the first load completes mListItems may still be empty, and saving then would
		// overwrite the stored drafts with an empty list.
		if (isLoading) return;
		DraftBoxList draftBoxList = new DraftBoxList();
		draftBoxList.setDraftBoxList(mListItems);
		// Same uid and 1 as the read in GetDraftBoxListTask, so the next resume loads what is
		// saved here.
		DataUtil.saveObject(getApplicationContext(), draftBoxList,
				DraftBoxList.getKey(userInfo.getUid(),1));
	}	
	
    private class ScrollListener implements AbsListView.OnScrollListener {
        private int listViewLastItem = 0;
        private boolean isOver = false;

		@Override
        public void onScroll(AbsListView view,int firstVisibleItem, int visibleItemCount,
                int totalItemCount) {
            // A count that is not a multiple of 10 or is zero counts as the end: 23 rows gives 23
            // % 10 = 3 and sets isOver, while 20 rows does not.
            if((mAdapter.getCount()%10)>0||mAdapter.getCount()==0){
            	footerView.hideAll();
            	isOver = true;
            }
            // Index of the last visible row, for example 12 + 8 - 1 = 19.
            this.listViewLastItem = firstVisibleItem + visibleItemCount - 1;
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        	
            // With 20 rows, a last visible index of 15 meets 15 >= 20 - 5 and starts a load once
            // scrolling stops.
            if (!isOver && (!isLoading) && ((listViewLastItem >= mAdapter.getCount()-5)) && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            	footerView.showLoading();
                new GetDraftBoxListTask().execute();
            	
            }
        }
    }
    
    class GetDraftBoxListTask  extends AsyncTask<Object, Object, String> {	
    	/**
    	 * Stays null when storage returned nothing.
    	 */
    	List<DraftBoxModel> tempList;
        @Override
		protected void onPreExecute() {
			showLoadingDialog();
			isLoading = true;
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Object... params) { 			
			DraftBoxList mList = DataUtil.getDraftBoxList(getApplicationContext(),userInfo.getUid(),1,false);	
			if(mList!=null){			
			tempList=mList.getDraftBoxList();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);			
			isLoading = false;
			hideLoadingDialog();
			// Only a non-empty result replaces the list; an empty or null result leaves mListItems
			// as it was.
			if (tempList!=null&&tempList.size()>0){
				mListItems.clear();
				mListItems.addAll(tempList);
				mAdapter.notifyDataSetChanged();
			} else{
				ToastUtil.show(context, "暂无草稿");
				// An empty stored list shows the no-data footer, while a missing one hides the
				// footer.
				if(tempList!=null){
				footerView.showNoData();
				}else{
				footerView.hideAll();
				}
			}
		}    	
    }
}
