/*
 * Shows the phone's local photos in two ways. onCreate reads the image list from the SD card,
 * hands it to MyScrollView, shows the count, and wires the back button. initView builds a
 * two-column waterfall instead. Items are sliced by page and loaded in SpaceFlowLocalView objects,
 * and a Handler places each one in the shorter column. Shared arrays record each column's height
 * and the bottom Y of each row, and scroll callbacks use them with headIndex/footIndex to recycle
 * or reload images far from the viewport. A nested AsyncTask fetches and parses a JSON feed page
 * off the UI thread and then adds the next page of items.
 */
package com.wu.family.dailytopic;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;
import com.wu.family.BaseActivity;
import com.wu.family.R;
import com.wu.family.config.Urls;
import com.wu.family.feed.FeedDetailImageLocalActivity;
import com.wu.family.model.UserComment;
import com.wu.family.utils.BitmapTools;
import com.wu.family.utils.NetHelper;
import com.wu.family.utils.SDcardMediaUtil;
import com.wu.family.utils.ToastUtil;
import com.wu.family.utils.json.JsonParse;
import com.wu.family.views.LocalImageLoader;
import com.wu.family.views.MyScrollView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles its own clicks; only btnBack is registered in the shown code.
 */
public class SpaceWaterfallLocalActivity extends BaseActivity implements View.OnClickListener{
private LazyScrollView waterfall_scroll;
private LinearLayout waterfall_container;
private ArrayList<LinearLayout> waterfall_items;
private Display display;
private int item_width;
private Context context;
private AssetManager asset_manager;
/**
 * Filled by the handler with file name and view, both keyed by the view id, which is the item's
 * index in localImgList.
 */
private HashMap<Integer, String> pins;
private HashMap<Integer, SpaceFlowLocalView> iviews;

private ImageButton btnBack;
private TextView tvTitle;
private ImageView ivForward;
private TextView tvPhotoCount;
private LinearLayout llLoading;

private final String image_path = "images";
private final int column_count = 2;	// The number of columns
/**
 * Each call to AddItemToContainer covers one slice of this size, so page 1 is items 20..39.
 */
private int page_count = 20;		// The number of loading images per time
int scroll_height;			// The screen height of scroll view
private int current_page = 0;		// Pages have been loaded
private int last_index = 0;
private int loaded_count = 0;		// Pictures have been loaded
/**
 * Sized by column_count and indexed by column, like lineIndex, pin_mark, headIndex and footIndex
 * below.
 */
private int[] column_height;		// Store the height of each column
private int[] lineIndex;			// Store the row of each column
/**
 * Per column, maps a row number (lineIndex after its increment) to the column's cumulative height
 * once that image was added, i.e. its bottom Y.
 */
private HashMap<Integer, Integer>[] pin_mark = null;	// Store the Y axis position of each image
private Handler handler;
/**
 * headIndex..footIndex is each column's window of children whose bitmaps are kept loaded; rows
 * outside it are recycled.
 */
private int headIndex[];			//record the first index of every column
private int footIndex[];			//record the last index of every column

private int range;

private LinearLayout llBottom;
private MyScrollView myScrollView;
private List<Map<String, Object>> localImgList = new ArrayList<Map<String,Object>>();
private int page =1;
private boolean isLoading = false;		//是否正在加载数据
private String uid,tagid,tagname,tagtype;
private boolean isOver = false;			//数据是否加载完毕


@Override
public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.space_local_waterfall);
	BitmapTools.recycleFeedOfBm(this);
	ArrayList<Map<String, Object>> listItems = SDcardMediaUtil.getImageInfoList(this);
	myScrollView = (MyScrollView) findViewById(R.id.my_scroll_view);
	myScrollView.setImageList(listItems);
	tvPhotoCount = (TextView)findViewById(R.id.tvPhotoCount);
	// The count is the list size with the unit suffix appended, e.g. 35 images shows "35张".
	tvPhotoCount.setText(listItems.size()+"张");
	
	btnBack = (ImageButton)findViewById(R.id.btnBack);
	btnBack.setOnClickListener(this);
	
}


@Override
public void onClick(View v) {
	if(v == btnBack){
		finish();
	}
	// The transition is applied on any click, after finish() when the back button was pressed.
	overridePendingTransition(R.anim.zoom_enter, R.anim.zoomout_exit);
}

private void initView(){
	waterfall_scroll = (LazyScrollView) findViewById(R.id.waterfall_scroll);
	waterfall_container  = (LinearLayout) findViewById(R.id.waterfall_container);
	tvTitle = (TextView)findViewById(R.id.tvTitle);
	ivForward = (ImageView)findViewById(R.id.ivForward);
	llLoading = (LinearLayout)findViewById(R.id.footer_loading_layout);
	llBottom = (LinearLayout)findViewById(R.id.llBottom);
	btnBack = (ImageButton)findViewById(R.id.btnBack);
	range = waterfall_scroll.computeVerticalScrollRange();
	
	// tagname is not set in the shown code before this point.
	tvTitle.setText(tagname);
	waterfall_scroll.getView();
	waterfall_scroll.setOnScrollListener(new LazyScrollView.OnScrollListener() {

			@Override
			public void onTop() {
				Log.d("LazyScroll", "Scroll to top");
				
			}
			@Override
			public void onScroll() {
			}
			
			@Override
			public void onBottom() {
			    /**
			     * 加载更多
			     */
			    Log.d("LazyScroll", "Scroll to Bottom");
			    // current_page++ passes the current page and then advances it, so repeated bottom
			    // hits load page 1, 2, 3 in turn.
			    if (!isOver) {
					AddItemToContainer(current_page++, page_count);
				} else {
					llLoading.setVisibility(View.GONE);
				}
			}
			@Override
			public void onAutoScroll(int l, int t, int oldl, int oldt) {
				// Re-measured on every callback, so the thresholds below follow the visible
				// height.
				scroll_height = waterfall_scroll.getMeasuredHeight();
				Log.d("MainActivity", "scroll_height:"+scroll_height);
				
				//如果任一列还没有记录Y值则返回
				for(int i=0;i<column_count;i++){
					// Until every column has at least one recorded Y there is no window to adjust.
					if(pin_mark[i].size() <= 0){
						return;
					}
				}
				
				//如果向上滚动
				if(t > oldt){

					//判断如果高度大于两个界面高度，则回收其中数据，释放内存
					if(t > (scroll_height * 2)){
						// Works only past two screen heights. With scroll_height 800 and t 1700,
						// the next row below footIndex reloads if its Y is at most 1700+2400=4100.
						// The head row is recycled if its Y is below 1700-1600=100.
						for(int i=0;i<column_count;i++){
							LinearLayout this_column = waterfall_items.get(i);
							
							//获取低端索引Y值
							int pin_mark_value = pin_mark[i].get(Math.min(footIndex[i]+1, lineIndex[i]));
							//如果低端索引Y值不超过当前位置+3个界面高度，则加载显示
							if(pin_mark_value <= t + (scroll_height * 3)){
								
								((SpaceFlowLocalView)waterfall_items.get(i).getChildAt(Math.min(footIndex[i]+1, lineIndex[i]))).Reload();
								//footIndex重新赋值
								footIndex[i] = Math.min(footIndex[i]+1, lineIndex[i]);
							}
							
							Log.d("MainActivity", "headIndex:"+headIndex[i]+"  "+"footIndex:"+footIndex[i]+"  headHeight:"+pin_mark[i].get(headIndex[i]));
							//判断Y值小于当前界面高度的上一个界面高度时，回收当前界面的头部索引view所装载的数据
							if(pin_mark[i].get(headIndex[i]) < t - (scroll_height * 2)){
								((SpaceFlowLocalView)this_column.getChildAt(headIndex[i])).recycle();
								// The window moves by at most one row per column per callback, so
								// a fast fling catches up over several callbacks.
								headIndex[i]++;
								Log.d("MainActivity", "recycle,k:"+i+" "+"headindex:"+headIndex[i]);
							}
						}
					}
				}
				//如果向下滚动
				else{
					// Mirror case for t not above oldt. The foot row is dropped once it lies more
					// than three screens below t. The row just above the head is reloaded once it
					// is within two screens above. Math.max keeps the head index from going below
					// 0.
					for(int i=0;i<column_count;i++){
						LinearLayout this_column = waterfall_items.get(i);
						//判断如果低端索引Y值大于当前界面高度+3个多界面高度，则回收索引所装载的数据
						int pin_mark_value = pin_mark[i].get(footIndex[i]);
						if(pin_mark_value > t + (scroll_height * 3)){
							((SpaceFlowLocalView)this_column.getChildAt(footIndex[i])).recycle();
							footIndex[i]--;
						}
						//判断头部前一个索引Y值不小于当前位置减2个界面高度，则重新装载
						if(pin_mark[i].get(Math.max(headIndex[i]-1, 0)) >= t-(scroll_height*2)){
							((SpaceFlowLocalView)this_column.getChildAt(Math.max(headIndex[i]-1, 0))).Reload();
							headIndex[i] = Math.max(headIndex[i]-1, 0);
						}
					}
				}
			}
	});
	// Runs on the UI thread, so views are added and layout arrays changed there even when a
	// SpaceFlowLocalView reports from elsewhere.
	handler = new Handler(){
			@Override
			public void dispatchMessage(Message msg) {
				super.dispatchMessage(msg);
			}
	
			@Override
			public void handleMessage(Message msg) {			
				switch(msg.what){
					// The message carries the loaded view in obj and its scaled height in arg2.
					case 1:
						//加载图片
						SpaceFlowLocalView imgView = (SpaceFlowLocalView)msg.obj;
						int rowIndex = msg.arg1;
						int height = msg.arg2;	
						String filename = imgView.getFlowTag().getFileName();
						
						//寻找高度最小的那一列
						int min_index = GetMinValue(column_height);
						//给tag赋值列属性
						imgView.setColumnIndex(min_index);
						//将图片对应的列高叠加
						column_height[min_index] += height;
						//缓存图片
						pins.put(imgView.getId(), filename);
						// Placement example: with column_height {500, 300}, GetMinValue returns 1,
						// so the view goes to column 1, whose height becomes 300+height. That
						// total is stored as the Y of its new row.
						iviews.put(imgView.getId(), imgView);
						//装载
						waterfall_items.get(min_index).addView(imgView);	
						//设定索引
						lineIndex[min_index]++;
						//记录Y值
						pin_mark[min_index].put(lineIndex[min_index], column_height[min_index]);
						//设定暂时的索引值
						footIndex[min_index] = lineIndex[min_index];

						break;
				}			
			}
	
			@Override
			public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
				return super.sendMessageAtTime(msg, uptimeMillis);
			}
	};

	//加载图片子view的布局容器
	waterfall_items = new ArrayList<LinearLayout>();
	// Each column is a vertical LinearLayout of width item_width placed side by side in
	// waterfall_container.
	for (int i = 0; i < column_count; i++) {
		LinearLayout itemLayout = new LinearLayout(SpaceWaterfallLocalActivity.this);
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
									item_width, LinearLayout.LayoutParams.WRAP_CONTENT);
		itemLayout.setOrientation(LinearLayout.VERTICAL);
		itemLayout.setLayoutParams(param);
		waterfall_items.add(itemLayout);
		waterfall_container.addView(itemLayout);
	}

	// The list is read again here and copied into localImgList, which AddItemToContainer and the
	// click handlers index into.
	ArrayList<Map<String, Object>> listItems = SDcardMediaUtil.getImageInfoList(this);
	localImgList.addAll(listItems);
	if (localImgList.size()>0) {
		AddItemToContainer(current_page++,page_count);
		tvPhotoCount.setText(localImgList.size()+"张");
	}else {
		ToastUtil.show(SpaceWaterfallLocalActivity.this, "亲！在您的手机还没找到照片呢！");
	}
	
}

//添加图片子view
private void AddItemToContainer(int pageindex, int pagecount)
{
	// Example: pageindex 2, pagecount 20 gives 40..59, clipped at the list size.
	int start = pageindex * pagecount;
	int end = (pageindex + 1) * pagecount;
	int size = localImgList.size();
		for(int i = start; i <end&&i<size; i++)
		{
			loaded_count++;
			// Counts rows across columns: the 3rd loaded item gets ceil(3/2.0)=2.
			int rowIndex = (int)Math.ceil(loaded_count/(double)column_count);
			AddImage(localImgList.get(i), rowIndex,i);	
	}
	// Once every list item has been handed to AddImage, further onBottom calls only hide the
	// loading footer.
	if(loaded_count>=size){
		isOver = true;
	}
}

/**
 * Variant that builds the path from the "images" folder and a bare name; it sets no data map or
 * click listener.
 */
private void AddImage(String img_name,int rowIndex,int id)
{
	SpaceFlowLocalView item = new SpaceFlowLocalView(context);
	item.setRowIndex(rowIndex);
	item.setId(id);
	item.setViewHandler(handler);//传递handler
	
	FlowTag tag = new FlowTag();
	tag.setFlowId(id);
	tag.setAssetManager(asset_manager);	
	tag.setFileName(image_path+"/"+img_name);
	tag.setItemWidth(item_width);

	item.setFlowTag(tag);
	item.LoadImage();
}
/**
 * id is both the view id and the index into localImgList, so a click opens the detail screen at
 * the same position.
 */
private void AddImage(Map<String, Object> m,int rowIndex,final int id)
{
	SpaceFlowLocalView item = new SpaceFlowLocalView(context);
	item.setRowIndex(rowIndex);
	item.setId(id);
	item.setViewHandler(handler);//传递handler

	FlowTag tag = new FlowTag();
	tag.setFlowId(id);
	tag.setAssetManager(asset_manager);	
	tag.setFileName((String)m.get("imagePath"));
	tag.setItemWidth(item_width);
	tag.setDataMap(m);
	tag.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(context, FeedDetailImageLocalActivity.class);
			intent.putExtra("showIndex", id);
			startActivity(intent);
			overridePendingTransition(R.anim.alpha_low_up, R.anim.alpha_up_low);
		}
	});

	item.setFlowTag(tag);
	item.LoadImage();
}

//删除图片子view
public void deleteItems(SpaceFlowLocalView view){
	// Reads the row, column and measured height before removal, since they are needed to shift the
	// column's recorded Y values.
	int rowIndex = view.getRowIndex();
	int columnIndex = view.getColumnIndex();
	int height = view.getHeight();
	waterfall_items.get(columnIndex).removeView(view);
	
	pin_mark[columnIndex].remove(rowIndex);
	for (int i = rowIndex; i < pin_mark[columnIndex].size() ; i++) {
		// Each pass moves the entry at i+1 down to key i, reduced by the removed view's height,
		// and renumbers the child at i.
		pin_mark[columnIndex].put(i, pin_mark[columnIndex].get(i+1).intValue()-height);
		pin_mark[columnIndex].remove(i+1);
		((SpaceFlowLocalView)waterfall_items.get(columnIndex).getChildAt(i)).setRowIndex(i);
	}
	// Keeps lineIndex and column_height consistent with the removed row so the next image is
	// placed at the right Y.
	lineIndex[columnIndex]--;
	column_height[columnIndex] = column_height[columnIndex]-height;
	
	//判断当前显示最后一个view是否是要删除的那个，如果是，则显示索引减1
	if (footIndex[columnIndex]>lineIndex[columnIndex]) {
		footIndex[columnIndex]--;
	}
}

/**
 * Strict < means ties go to the lowest index: {300, 300} returns 0, so equal columns fill left
 * first.
 */
private int GetMinValue(int[] array)
{
	int m = 0;	
	int length = array.length;
	for(int i=0;i<length ;i++){
		if(array[i] < array[m]){
			m = i;
		}
	}
	return m;
}

@Override
protected void onDestroy() {
	LocalImageLoader.getInstance().recycle();
	// Clears the flag that MyScrollView's loop reads, after the shared loader's bitmaps are
	// released.
	myScrollView.threadRun = false;
	super.onDestroy();
}

@Override
protected void onResume() {
	MobclickAgent.onResume(this);
	super.onResume();
}

@Override
protected void onPause() {
	MobclickAgent.onPause(this);
	super.onPause();
}

/**
 * Same navigation as the per-item click listener, for callers that know the index.
 */
public void goToDetail(int showIndex){
	Intent intent = new Intent(this, FeedDetailImageLocalActivity.class);
	intent.putExtra("showIndex", showIndex);
	startActivity(intent);
	overridePendingTransition(R.anim.alpha_low_up, R.anim.alpha_up_low);
}

/**
 * Picks the endpoint from tagtype: values containing "album" use the content list, "time" the time
 * detail, and anything else the favorites detail with the type passed through.
 */
private List<Map<String, Object>> getSpaceDetailList(GetSpaceDetailListTask.DataInfo info){
	String json = "";
	if(tagtype.contains("album")){
		json = NetHelper.getDateByHttpClient(Urls.getSpaceContentList(uid, tagid, page, ""));
	}else{
		if(tagtype.equals("time")){
			json = NetHelper.getDateByHttpClient(Urls.getFavoritesTimeDetail(uid, tagid, page));
		}else{
			json = NetHelper.getDateByHttpClient(Urls.getFavoritesDetail(uid, tagid, tagtype, page));
		}
	}
	List<Map<String, Object>> list = null;
	// An empty or null response returns null, as does a nonzero "error" code. If parsing throws,
	// the list built so far is returned.
	if(json!=null&&!json.equals(""))
	{
		list = new ArrayList<Map<String,Object>>();
		try{
			JSONObject j = new JSONObject(json);
			int errcode = j.getInt("error");
			if(errcode == 0)
			{
				JSONObject L = j.getJSONObject("data");
				if (info!=null) {
					info.feednum = JsonParse.getInt("feednum", L);
				}
				
				Map<String, Object> map=null;
				list = new ArrayList<Map<String,Object>>();
				JSONArray applist = L.getJSONArray("feedlist");
				int count = applist.length();
				
				for(int i = 0;i <count;i++)
				{
					JSONObject app = applist.getJSONObject(i);
					map = new HashMap<String, Object>();
					String oldUrl = app.getString("image_1");
					// URLs containing the checked substring get "!210" appended before being
					// stored.
					if (oldUrl.contains("upaiyun")) {
						oldUrl = oldUrl+"!210";
					}
					map.put("image_1",oldUrl);
					map.put("idtype", app.getString("idtype"));
					map.put("id", app.getString("id"));
					map.put("uid", app.getString("uid"));
					map.put("name", app.getString("name"));
					// "<br>" becomes a line break and "&nbsp;" a space, so the text shows as plain
					// text.
					map.put("subject",app.getString("subject").replaceAll("<br>", "\n").replaceAll("&nbsp;"," "));
					map.put("message",app.getString("message").replaceAll("<br>", "\n").replaceAll("&nbsp;"," "));
					ArrayList<UserComment> usercomments = new ArrayList<UserComment>();
					// A null "commentlist" yields an empty comment list rather than a missing key.
					if (app.isNull("commentlist")) {
						usercomments= new ArrayList<UserComment>();
					}else {
						JSONArray jsonArray = app.getJSONArray("commentlist");
						if (jsonArray != null) {
							usercomments = new ArrayList<UserComment>();
							int len = jsonArray.length();
							for (int j2 = 0; j2 < len; j2++) {
								UserComment userComment = new UserComment();
								JSONObject usercomment = jsonArray.getJSONObject(j2);
								userComment = new UserComment();
								userComment.getUser().setUid(usercomment.getString("authorid"));
								userComment.getUser().setName(usercomment.getString("authorname"));
								userComment.getUser().setUsername(usercomment.getString("author"));
								userComment.setCid(JsonParse.getString("cid", usercomment));
								userComment.setMessage(usercomment.getString("message"));
								userComment.setDateline(usercomment.getLong("dateline"));
								userComment.getAudio().setAudioId(JsonParse.getString("soundid",usercomment));
								userComment.getAudio().setAudioUrl(JsonParse.getString("soundurl",usercomment));
								// Sound fields go through JsonParse helpers; the other comment
								// fields use getString/getLong and throw if absent.
								userComment.getAudio().setAudioTime((float)JsonParse.getDouble("soundtime",usercomment));
								usercomments.add(userComment);
							}
						}
					}
					
					map.put("UserCommentList",usercomments);
					list.add(map);
				}
				// The page only advances after a successful parse, so a failed request fetches the
				// same page again next time.
				page++;
			}else {
				list = null;
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	return list;
}

class GetSpaceDetailListTask extends AsyncTask<Object, Object, String>{

	class DataInfo{
		int feednum;
	}
	DataInfo info = new DataInfo();
	List<Map<String, Object>> tempList;
	
	@Override
	protected void onPreExecute() {
		// Set on the UI thread before doInBackground, and cleared first thing in onPostExecute.
		isLoading = true;
		super.onPreExecute();
	}
	
	@Override
	protected String doInBackground(Object... params) {
		// The result travels in the tempList field; the String result is always null.
		tempList = getSpaceDetailList(info);
		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		isLoading = false;
		// On a non-empty result the count shows feednum and the next page of localImgList items is
		// added.
		if (tempList!=null&&tempList.size()>0) {
			List<Map<String, Object>> spaceDetailList=new ArrayList<Map<String,Object>>();
			spaceDetailList.addAll(tempList);
			tvPhotoCount.setText(info.feednum+"张");
			AddItemToContainer(current_page++,page_count);
			// Fewer than a multiple of 10 items marks the last page: 7 items gives 7%10=7, so
			// loading stops, while 10 items keeps paging.
			if (spaceDetailList.size()%10>0 || spaceDetailList.size()==0){
				isOver = true;
				llLoading.setVisibility(View.GONE);
			}
		}else if(tempList != null && tempList.size()==0){
			// An empty but successful page also ends loading; a null result leaves isOver
			// unchanged.
			isOver = true;
			llLoading.setVisibility(View.GONE);
		}
	}
	
}
//end of class GetSpaceDetailListTask

}
