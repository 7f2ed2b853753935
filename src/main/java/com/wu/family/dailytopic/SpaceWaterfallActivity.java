/*
 * Builds a two-column waterfall of feed images for a user's album, time or favourites tag,
 * fetching the server feed one page at a time. GetSpaceDetailListTask fetches and parses a page
 * off the UI thread, appends it to spaceDetailList, and AddItemToContainer creates a SpaceFlowView
 * for each new item and gives it the shared handler. The handler's message 1 appends a view to the
 * currently shortest column and records its bottom edge in that column's pin_mark. While
 * scrolling, onAutoScroll uses those bottom edges with topIndex and bottomIndex to recycle images
 * far from the viewport and reload those coming back, and reaching the bottom starts the next
 * fetch unless one is running or the feed has ended.
 */
package com.wu.family.dailytopic;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wu.family.BaseActivity;
import com.wu.family.FamilyApplication;
import com.wu.family.R;
import com.wu.family.config.DeviceInfo;
import com.wu.family.config.Urls;
import com.wu.family.config.UserInfo;
import com.wu.family.model.User;
import com.wu.family.model.UserComment;
import com.wu.family.space.SpaceDetailActivity;
import com.wu.family.space.SpaceFavoritesPersonActivity;
import com.wu.family.utils.BitmapTools;
import com.wu.family.utils.NetHelper;
import com.wu.family.utils.img.LocalBitmapMgr;
import com.wu.family.utils.json.JsonParse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings({"unchecked", "deprecation"})
public class SpaceWaterfallActivity extends BaseActivity implements View.OnClickListener {

    // Created in initView and handed to every item view; its what 1 message places a view in a
    // column.
    private Handler handler;
    // Each column's width in pixels, the screen width split evenly, e.g. a 1080 px screen gives
    // 540.
    private int item_width = 0;
    // Running sum of the heights passed in arg2 for each column; the smallest entry decides where
    // the next view goes.
    private int[] column_height;
    // Per column, the index of the last child whose image is currently loaded; -1 while the column
    // is empty.
    private int[] bottomIndex;
    // Per column, the index of the first child that has not been recycled; starts at 0.
    private int[] topIndex;
    private Context context;
    private AssetManager asset_manager;

    private LazyScrollView waterfall_scroll;
    private LinearLayout waterfall_container;
    private ArrayList<LinearLayout> waterfall_items;
    // Prefix used only by the file-name overload of AddImage.
    private final String image_path = "images";
    // Sizes every per-column array and the number of column layouts.
    private final int column_count = 2;

    private int current_page = 0;
    // Position in spaceDetailList from which AddItemToContainer next creates views.
    private int last_index = 0;
    // Count of views created so far, used to derive each item's row number.
    private int loaded_count = 0;

    private Display display;

    private int range;

    private ImageView ivForward;
    private TextView tvPhotoCount, tvTitle;
    private LinearLayout llLoading, llBottom;

    // Both maps are keyed by view id, which is the item's position in spaceDetailList.
    private HashMap<Integer, SpaceFlowView> iviews;
    private HashMap<Integer, String> pins;

    // pin_mark[k] maps a child index in column k to the column height after that child, i.e. its
    // bottom edge; heights 300 then 200 give {0:300, 1:500}.
    private HashMap<Integer, Integer>[] pin_mark = null;
    int scroll_height;
    // Index of the last child in each column, -1 while empty, so the first added child gets key 0.
    private int[] lineIndex;
    private ImageButton btnBack;

    private String uid;
    private String tagid;
    private String tagtype;
    private String tagname;
    private User user;

    // Every item fetched so far, across pages; handed whole to the detail screen on a click.
    private List<Map<String, Object>> spaceDetailList = new ArrayList<Map<String, Object>>();
    // Next server page to request; starts at 1 and advances only after a full page parses.
    private int page = 1;
    private int page_count = 20;
    // Set in onPreExecute and cleared in onPostExecute, both on the UI thread, so bottom-scroll
    // events during a fetch start no second task.
    private boolean isLoading = false;
    // Once true, reaching the bottom no longer fetches.
    private boolean isOver = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.space_waterfall);
        BitmapTools.recycleFeedOfBm(this);

        display = getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        // Stores the screen density in a static shared with the rest of the app.
        DeviceInfo.DENSITYDPI = dm.densityDpi;
        item_width = display.getWidth() / column_count;

        asset_manager = getAssets();
        column_height = new int[column_count];
        context = this;
        iviews = new HashMap<Integer, SpaceFlowView>();
        pins = new HashMap<Integer, String>();

        pin_mark = new HashMap[column_count];
        lineIndex = new int[column_count];
        bottomIndex = new int[column_count];
        topIndex = new int[column_count];

        // Start at -1 so the first view placed in a column is recorded at index 0.
        for (int i = 0; i < column_count; i++) {
            lineIndex[i] = -1;
            bottomIndex[i] = -1;
            pin_mark[i] = new HashMap<Integer, Integer>();
        }

        uid = getIntent().getStringExtra("uid");
        tagid = getIntent().getStringExtra("tagid");
        tagname = getIntent().getStringExtra("tagname");
        tagtype = getIntent().getStringExtra("tagtype");

        System.out.println(uid + " " + tagid + " " + tagname + " " + tagtype);

        // Missing extras fall back to the logged-in user's uid and to the album feed.
        uid = (uid != null) ? uid : UserInfo.getInstance(SpaceWaterfallActivity.this).getUid();
        tagtype = (tagtype != null) ? tagtype : "album";

        // May be null, in which case the favourites title setup in initView is skipped.
        user = (User) getIntent().getSerializableExtra("User");

        // initView must run first because initEvent registers a listener on btnBack, which
        // initView looks up.
        initView();
        initEvent();
    }

    private void initEvent() {
        btnBack.setOnClickListener(this);
    }

    public void onClick(View v) {
        if (v == btnBack) {
            finish();
        }
        // Runs for any click routed here, though only btnBack registers this listener.
        overridePendingTransition(R.anim.zoom_enter, R.anim.zoomout_exit);
    }

    private void initView() {
        waterfall_scroll = (LazyScrollView) findViewById(R.id.waterfall_scroll);
        waterfall_container = (LinearLayout) findViewById(R.id.waterfall_container);
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        ivForward = (ImageView) findViewById(R.id.ivForward);
        tvPhotoCount = (TextView) findViewById(R.id.tvPhotoCount);
        llLoading = (LinearLayout) findViewById(R.id.footer_loading_layout);
        llBottom = (LinearLayout) findViewById(R.id.llBottom);
        btnBack = (ImageButton) findViewById(R.id.btnBack);

        range = waterfall_scroll.computeVerticalScrollRange();

        tvTitle.setText(tagname);
        // With a User extra and an empty tag name, the title names that user's favourites and
        // tapping it opens the favourites list for that user.
        if (user != null && tagname.equals("")) {
            tvTitle.setText(user.getName() + "的" + getString(R.string.favorite));
            ivForward.setVisibility(View.VISIBLE);
            tvTitle.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, SpaceFavoritesPersonActivity.class);
                    intent.putExtra("uid", user.getUid());
                    intent.putExtra("name", user.getName());
                    startActivity(intent);
                }
            });
        }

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
                Log.d("LazyScroll", "Scroll to Bottom");
                // Guards against overlapping fetches and against fetching after the feed has
                // ended.
                if (!isLoading && !isOver) {
                    new GetSpaceDetailListTask().execute();
                }

            }

            // Reload views coming into range and recycle those far out of view, per column
            @Override
            public void onAutoScroll(int l, int t, int oldl, int oldt) {
                // The viewport height h defines the kept window: children whose bottom lies
                // between t - 2h and t + 3h stay loaded.
                scroll_height = waterfall_scroll.getMeasuredHeight();
                Log.d("MainActivity", "scroll_height:" + scroll_height);

                // Skips the pass until every column holds a child, since the pin_mark lookups
                // below unbox their results and would fail on a missing key.
                for (int k = 0; k < column_count; k++) {
                    if (pin_mark[k].size() <= 0) {
                        return;
                    }
                }

                // Scrolling down, past the first two screens; e.g. h 800 and t 2000 reload the
                // next child if its bottom is at most 4400 and recycle the top child if its bottom
                // is below 400.
                if (t > oldt) {
                    if (t > scroll_height * 2) {
                        for (int k = 0; k < column_count; k++) {
                            LinearLayout temp_layout = waterfall_items.get(k);

                            // Math.min caps the candidate at lineIndex, so bottomIndex never
                            // passes the last child; at most one child per column moves each
                            // callback.
                            if (pin_mark[k].get(Math.min(bottomIndex[k] + 1, lineIndex[k])) <= (scroll_height * 3 + t)) {
                                ((SpaceFlowView) waterfall_items.get(k).getChildAt(Math.min(bottomIndex[k] + 1, lineIndex[k]))).Reload();
                                bottomIndex[k] = Math.min(bottomIndex[k] + 1, lineIndex[k]);
                            }
                            Log.d("MainActivity", "headIndex:" + topIndex[k] + "  footIndex:" + bottomIndex[k] + "  headHeight:" + String.valueOf(pin_mark[k].get(topIndex[k])));
                            // The post-increment recycles the current top child and then advances
                            // topIndex past it.
                            if (pin_mark[k].get(topIndex[k]) < (t - scroll_height * 2)) {

                                ((SpaceFlowView) temp_layout.getChildAt(topIndex[k]++)).recycle();
                                Log.d("MainActivity", "recycle,k:" + k + " headindex:" + topIndex[k]);
                            }
                        }
                    }
                }
                else
                    for (int k = 0; k < column_count; k++) {
                        LinearLayout temp_layout = waterfall_items.get(k);
                        if (pin_mark[k].get(bottomIndex[k]) > (scroll_height * 3 + t)) {
                            ((SpaceFlowView) temp_layout.getChildAt(bottomIndex[k])).recycle();
                            bottomIndex[k]--;
                        }
                        if (pin_mark[k].get(Math.max(topIndex[k] - 1, 0)) >= (t - scroll_height * 2)) {
                            ((SpaceFlowView) temp_layout.getChildAt(Math.max(topIndex[k] - 1, 0))).Reload();
                            topIndex[k] = Math.max(topIndex[k] - 1, 0);
                        }
                    }
            }
        });

        handler = new Handler(){
            public void handleMessage(Message message) {
                switch(message.what)
                {
                    // Message 1 carries the view in obj and its height in arg2.
                    case 1:
                        View view = (View) message.obj;
                        int relative_y = message.arg1;
                        int over = message.arg2;

                        String bm = ((SpaceFlowView) view).getFlowTag().getFileName();
                        // Picks the shortest column; e.g. heights {500, 300} and a 400 high view
                        // place it in column 1, which becomes 700.
                        int index = GetMinValue(column_height);
                        ((SpaceFlowView) view).setColumnIndex(index);
                        column_height[index] += over;

                        pins.put(view.getId(), bm);
                        iviews.put(view.getId(), (SpaceFlowView) view);

                        // The view is added before lineIndex is bumped so the new index equals its
                        // child position, then its bottom edge is recorded and it is marked
                        // loaded.
                        waterfall_items.get(index).addView(view);
                        lineIndex[index]++;
                        pin_mark[index].put(lineIndex[index], column_height[index]);
                        bottomIndex[index] = lineIndex[index];

                    default:
                        break;
                }
            };

            // Both overrides only delegate to Handler's own behaviour.
            public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
                return super.sendMessageAtTime(msg, uptimeMillis);
            };

            public void dispatchMessage(Message msg) {
                super.dispatchMessage(msg);
            };
        };

        // One vertical LinearLayout per column, each item_width wide, is added to the container;
        // the handler indexes them by column number.
        waterfall_items = new ArrayList<LinearLayout>();
        for (int i = 0; i < column_count; i++) {
            LinearLayout itemLayout = new LinearLayout(this);
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(item_width, LinearLayout.LayoutParams.WRAP_CONTENT);
            itemLayout.setOrientation(LinearLayout.VERTICAL);
            itemLayout.setLayoutParams(param);

            waterfall_items.add(itemLayout);
            waterfall_container.addView(itemLayout);
        }
        // Fetches the first page as soon as the views exist.
        new GetSpaceDetailListTask().execute();
    }

    // Creates views only for items appended since the last call, from last_index to the end of the
    // list, then moves last_index to the end.
    private void AddItemToContainer(int pageindex, int pagecount) {
        int child_index = last_index;
        int imagecount = spaceDetailList.size();

        for (int k = child_index; k < imagecount; k++) {
            loaded_count++;
            // Row number counts pairs of items: items 1 and 2 get row 1, item 3 gets row 2.
            int rowIndex = (int) Math.ceil(loaded_count / (double) column_count);
            AddImage(spaceDetailList.get(k), rowIndex, k);
        }
        last_index = imagecount;
    }

    // Returns the index of the first smallest value; the strict comparison keeps the earlier index
    // on a tie, so {300, 300} gives 0.
    private int GetMinValue(int[] array) {
        int m = 0;
        int length = array.length;
        for (int i = 0; i < length; ++i) {
            if (array[i] < array[m]) {
                m = i;
            }
        }
        return m;
    }

    // Variant that names an image under the images folder instead of taking a feed item.
    private void AddImage(String filename, int rowIndex, int id) {
        SpaceFlowView item = new SpaceFlowView(context);
        item.setRowIndex(rowIndex);
        item.setId(id);
        item.setViewHandler(handler);

        FlowTag param = new FlowTag();
        param.setFlowId(id);
        param.setAssetManager(asset_manager);
        param.setFileName(image_path + "/" + filename);
        param.setItemWidth(item_width);

        item.setFlowTag(param);
        item.LoadImage();
    }

    // Uses the item's list position as both view id and flow id, which the click handler later
    // passes as index.
    private void AddImage(final Map<String, Object> map, int rowIndex, final int id) {
        SpaceFlowView item = new SpaceFlowView(context);
        item.setRowIndex(rowIndex);
        item.setId(id);
        item.setViewHandler(handler);

        FlowTag param = new FlowTag();
        param.setFlowId(id);
        param.setAssetManager(asset_manager);
        param.setFileName((String) map.get("image_1"));
        param.setItemWidth(item_width);
        // The width and height strings stored by getSpaceDetailList are parsed here; a non-numeric
        // value throws NumberFormatException.
        param.setImageWidth(Integer.parseInt((String) map.get("width")));
        param.setImageHeight(Integer.parseInt((String) map.get("height")));
        param.setDataMap(map);
        param.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                FamilyApplication application = (FamilyApplication) getApplication();
                // The whole list goes through the application object rather than the intent; the
                // intent carries the clicked index and the next page to fetch.
                application.setSpaceDetailList(spaceDetailList);
                Intent intent = new Intent(context, SpaceDetailActivity.class);
                intent.putExtra("uid", uid);
                intent.putExtra("tagid", tagid);
                intent.putExtra("index", id);
                intent.putExtra("page", page);
                context.startActivity(intent);
                overridePendingTransition(R.anim.zoom_enter, R.anim.zoomout_exit);
            }
        });

        item.setFlowTag(param);
        item.LoadImage();
    }

    // Removes a view from its column and shifts the column's bookkeeping up by the removed height.
    public void deleteItems(SpaceFlowView v) {
        // The child position is read before removal, since it becomes the key to drop from
        // pin_mark.
        int rindex = waterfall_items.get(v.getColumnIndex()).indexOfChild(v);
        int cindex = v.getColumnIndex();
        int over = v.getHeight();

        waterfall_items.get(cindex).removeView(v);

        pin_mark[cindex].remove(Integer.valueOf(rindex));
        // Re-keys each later entry down one and subtracts the removed height; removing index 1
        // (height 200) from {0:300, 1:500, 2:900} leaves {0:300, 2:900}, and the loop then yields
        // {0:300, 1:700}.
        for (int i = rindex; i < pin_mark[cindex].size(); i++) {
            pin_mark[cindex].put(i, pin_mark[cindex].get(i + 1) - over);
            pin_mark[cindex].remove(i + 1);
            ((SpaceFlowView) waterfall_items.get(cindex).getChildAt(i)).setRowIndex(i);
        }

        lineIndex[cindex]--;
        column_height[cindex] -= over;
        // Keeps bottomIndex within the shortened column.
        if (bottomIndex[cindex] > lineIndex[cindex]) {
            bottomIndex[cindex]--;
        }
    }

    // Runs on the background thread from doInBackground and reads and advances page there; returns
    // null for an empty response, a nonzero error field or any parse exception, and an empty list
    // when the feed list is empty.
    private List<Map<String, Object>> getSpaceDetailList(GetSpaceDetailListTask.DataInfo dataInfo) {
        List<Map<String, Object>> spaceDetailList = null;
        String jsonString = "";
        JSONObject jsonObject = null;
        JSONObject datasObject = null;
        JSONArray jsonArray = null;
        int len = 0;
        int errno = -10;
        Map<String, Object> item;
        // Any tag type containing album, including the default, uses the space content URL; time
        // uses the time favourites URL; any other type is passed to the favourites URL.
        if (tagtype.contains("album")) {
            jsonString = NetHelper.getDateByHttpClient(Urls.getSpaceContentList(uid, tagid, page, ""));
        }
        else if (tagtype.equals("time")) {
            jsonString = NetHelper.getDateByHttpClient(Urls.getFavoritesTimeDetail(uid, tagid, page));

        } 
        else {
            jsonString = NetHelper.getDateByHttpClient(Urls.getFavoritesDetail(uid, tagid, tagtype, page));
        }
        spaceDetailList = new ArrayList<Map<String, Object>>();
        if (jsonString != null && !jsonString.equals("")) {
            UserComment userComment;
            try {
                jsonObject = new JSONObject(jsonString);
                errno = jsonObject.getInt("error");

                if (errno != 0) {
                    return null;
                }

                datasObject = jsonObject.getJSONObject("data");
                if (dataInfo != null) {
                    // feednum is reported back through dataInfo for the photo-count label.
                    dataInfo.feednum = JsonParse.getInt("feednum", datasObject);
                }
                spaceDetailList = new ArrayList<Map<String, Object>>();
                jsonArray = datasObject.getJSONArray("feedlist");

                len = jsonArray.length();
                for (int i = 0; i < len; i++) {
                    JSONObject temp = jsonArray.getJSONObject(i);
                    item = new HashMap<String, Object>();
                    String image_1 = temp.getString("image_1");
                    // Image URLs on that host get the suffix appended before being stored.
                    if (image_1.contains("upaiyun")) {
                        image_1 += "!210";
                    }
                    item.put("image_1", image_1);
                    item.put("idtype", temp.getString("idtype"));
                    item.put("id", temp.getString("id"));
                    item.put("uid", temp.getString("uid"));
                    item.put("name", temp.getString("name"));
                    // Line-break tags become newlines and non-breaking-space entities become
                    // spaces in both subject and message.
                    item.put("subject", temp.getString("subject").replaceAll("<br>", "\n").replaceAll("&nbsp;", " "));
                    item.put("message", temp.getString("message").replaceAll("<br>", "\n").replaceAll("&nbsp;", " "));

                    JSONObject imagesize = temp.getJSONObject("imagesize");
                    item.put("height", imagesize.getString("height"));
                    item.put("width", imagesize.getString("width"));

                    ArrayList<UserComment> userComments = new ArrayList<UserComment>();
                    // A null or absent comment list leaves the item with an empty comment list.
                    if (!temp.isNull("commentlist")) {
                        JSONArray commentList = temp.getJSONArray("commentlist");
                        if (commentList != null) {

                            int commentlen = commentList.length();
                            for (int ii = 0; ii < commentlen; ii++) {
                                userComment = new UserComment();
                                JSONObject comment = commentList.getJSONObject(ii);
                                userComment = new UserComment();
                                userComment.getUser().setUid(comment.getString("authorid"));
                                userComment.getUser().setName(comment.getString("authorname"));
                                userComment.getUser().setUsername(comment.getString("author"));
                                userComment.setCid(JsonParse.getString("cid", comment));
                                userComment.setMessage(comment.getString("message"));
                                userComment.setDateline(comment.getLong("dateline"));
                                userComment.getAudio().setAudioId(JsonParse.getString("soundid", comment));
                                userComment.getAudio().setAudioUrl(JsonParse.getString("soundurl", comment));
                                userComment.getAudio().setAudioTime((float) JsonParse.getDouble("soundtime", comment));
                                userComments.add(userComment);
                            }
                        }
                    }
                    // Every item carries a comment list, possibly empty, under this key.
                    item.put("UserCommentList", userComments);
                    spaceDetailList.add(item);
                }
                // The page advances only after the whole feed list has parsed. If an exception
                // occurs part way, null is returned, no items are kept, and the same page is
                // fetched next time.
                page++;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }
        return spaceDetailList;
    }

    class GetSpaceDetailListTask extends AsyncTask<Object, Object, String> {

        /**
         * Filled in the background with feednum and read in onPostExecute.
         */
        DataInfo info = new DataInfo();
        List<Map<String, Object>> tempList;

        @Override
        protected void onPreExecute() {
            isLoading = true;
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Object... params) {
            // tempList is written off the UI thread and read in onPostExecute, which AsyncTask
            // runs after doInBackground returns.
            tempList = getSpaceDetailList(info);
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            isLoading = false;
            if (tempList != null && tempList.size() > 0) {
                spaceDetailList.addAll(tempList);
                // Shows the server's total count followed by the counter character.
                tvPhotoCount.setText(info.feednum + "张");
                AddItemToContainer(current_page++, page_count);
                // The feed counts as finished when the running total is not a multiple of 10; e.g.
                // 20 plus 7 gives 27, so loading stops, while exactly 20 keeps it open.
                if (spaceDetailList.size() % 10 > 0 || spaceDetailList.size() == 0) {
                    isOver = true;
                    llLoading.setVisibility(View.GONE);
                }
            } else if ((tempList != null && tempList.size() == 0)) {
                isOver = true;
                llLoading.setVisibility(View.GONE);
            }
        }

        /**
         * Mutable holder letting the background fetch hand the server's total count back to the
         * task.
         */
        class DataInfo {
            int feednum;
        }
    }

    @Override
    protected void onDestroy() {
        // Releases bitmaps held by the shared local bitmap manager before the activity is torn
        // down.
        LocalBitmapMgr.getInstance().recycle();
        System.gc();
        super.onDestroy();
    }
}
