/*
 * Shows a month calendar as the header of a pinned-header feed list and lists the feeds and
 * reminders of the chosen day below it. GetCalendarsOfMonthTask marks the days of a month that
 * have feeds or reminders, and it runs for the current month, for any month the user pages to, and
 * for a date passed in the intent. Selecting a date resets paging and starts GetFeedListTask, and
 * ScrollListener starts further pages near the list's end. The tasks share page, isLoading,
 * isRefresh, mDate and mListItems, which is the list the adapter renders. Comments typed in the
 * bottom bar go through the adapter for the item stored in the bar's tag, and a rightward swipe
 * closes the screen.
 */
package com.wu.family.calendar;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.mobclick.android.MobclickAgent;
import com.squareup.timessquare.CalendarView;
import com.wu.family.BaseShareActivity;
import com.wu.family.R;
import com.wu.family.config.Urls;
import com.wu.family.config.UserInfo;
import com.wu.family.feed.CommentBarView;
import com.wu.family.feed.FeedDataUtil;
import com.wu.family.feed.FeedListAdapter;
import com.wu.family.model.Audio;
import com.wu.family.model.RecomFeedMsg;
import com.wu.family.model.RepostFeed;
import com.wu.family.model.UserComment;
import com.wu.family.utils.NetHelper;
import com.wu.family.utils.TimeUtil;
import com.wu.family.utils.TipsUtil;
import com.wu.family.utils.ToastUtil;
import com.wu.family.utils.gesture.ScreenUtil;
import com.wu.family.views.FooterView;
import com.wu.family.views.PinnedHeaderListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CalendarActivity extends BaseShareActivity implements
        View.OnClickListener {
    /**
     * The adapter is built on this same list, so it is changed in place: cleared and refilled on a
     * refresh, appended to for later pages, and followed by notifyDataSetChanged.
     */
    private List<Map<String, Object>> mListItems = new ArrayList<Map<String, Object>>();
    /**
     * Next page number to request. It is reset to 1 on date selection and advances only when a
     * fetch returns a non-null list.
     */
    private int page = 1;
    /**
     * Set from a fetch's onPreExecute until its onPostExecute; ScrollListener starts no new page
     * while it is set.
     */
    private boolean isLoading = false;
    /**
     * Marks the next fetch as the first page of a date: it shows the loading dialog and replaces
     * the list instead of appending. It is cleared only when a non-null result is applied.
     */
    private boolean isRefresh = false;
    /**
     * Latest feed fetch, kept so a new date selection can cancel it.
     */
    private AsyncTask<Object, Object, String> feedTask;
    /**
     * Day passed to the feed query; empty until a date comes from the intent or the calendar.
     */
    private String mDate = "";
    private View headerView;
    private PinnedHeaderListView lvListView;
    private FooterView footerView;
    private FeedListAdapter mAdapter;
    private CalendarView calendar;
    private ImageButton btnCalendar;
    /**
     * Page size ScrollListener relies on: an item count that is not a multiple of it means the
     * last page has arrived.
     */
    private static int PERPAGE = 10;
    private SharedPreferences share;
    private CommentBarView commentBarView;
    private LinearLayout llLlBottom;
    private ProgressBar progressBar;

    private boolean calendarShow = true;
    private ImageButton ibBtnBack;
    private RelativeLayout rlTips;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MobclickAgent.onError(this);
        // 自动更新功能
        MobclickAgent.update(this);
        MobclickAgent.setUpdateOnlyWifi(false);
        setContentView(R.layout.calendar);
        UserInfo.getInstance(this);
        // Holds the one-time tips flag read in initView.
        share = getSharedPreferences("user.config", 0);

        initView();
        initEvent();

        // Expects "year-month-day" with a 1-based month; any other part count is ignored, while a
        // non-numeric part makes parseInt throw.
        String date = getIntent().getStringExtra("date");
        if (date != null && date.split("-").length == 3) {
            String[] dateArr = date.split("-");
            Calendar cal = Calendar.getInstance();
            // Calendar months are 0-based, so a month of 3 becomes 2; the time-of-day fields keep
            // the current time.
            cal.set(Integer.parseInt(dateArr[0]),
                    Integer.parseInt(dateArr[1]) - 1,
                    Integer.parseInt(dateArr[2]));
            calendar.selectDate(cal.getTime());
            // The calendar now shows the date's month, which may not be the current one whose
            // marks initEvent fetched.
            new GetCalendarsOfMonthTask(cal.getTime()).execute();
            // The intent string is used as given for the query, and page is still 1 from its
            // initializer.
            mDate = date;
            isRefresh = true;
            feedTask = new GetFeedListTask().execute();
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                }
            }, 500);
        }
    }

    /**
     * The header holding the CalendarView and the footer are added before setAdapter, which older
     * Android list views require.
     */
    private void initView() {
        headerView = LayoutInflater.from(this).inflate(
                R.layout.calendar_header, null);
        btnCalendar = (ImageButton) findViewById(R.id.btnCalendar);
        lvListView = (PinnedHeaderListView) findViewById(R.id.listView);

        llLlBottom = (LinearLayout) findViewById(R.id.llBottom);
        ibBtnBack = (ImageButton) findViewById(R.id.btnBack);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        rlTips = (RelativeLayout) findViewById(R.id.rlTips);
        calendar = (CalendarView) headerView.findViewById(R.id.calendar);

        commentBarView = (CommentBarView) findViewById(R.id.commentBarView);
        commentBarView
                .setOnOperateInterface(new CommentBarView.OnOperateInterface() {

                    @Override
                    public void onSendMsg(String message) {
                        // The tag is the feed item stored by onComment or onReplyComment; without
                        // one, nothing is sent.
                        Map<String, Object> map = (Map<String, Object>) commentBarView
                                .getTag();
                        if (mAdapter != null && map != null) {
                            mAdapter.sendComment(map, message, null);
                        }
                    }

                    @Override
                    public void onSendAudio(String message, Audio audio) {
                        Map<String, Object> map = (Map<String, Object>) commentBarView
                                .getTag();
                        if (mAdapter != null && map != null) {
                            mAdapter.sendComment(map, message, audio);
                        }

                    }
                });
        llLlBottom.setVisibility(View.VISIBLE);
        footerView = new FooterView(this);
        footerView.hideAll();
        lvListView.addHeaderView(headerView);
        lvListView.addFooterView(footerView.getFooter());
        mAdapter = new FeedListAdapter(this, mListItems);

        mAdapter.setOnRepostMenuClick(new FeedListAdapter.OnRepostMenuClick() {

            @Override
            public void onShareToWeibo(RepostFeed repostFeed) {
                // Each share callback builds the same values: a link from the feed id, author uid
                // and id type, "无标题" when the subject is empty, and the first photo URL or an
                // empty string as the image.
                String webpageUrl = Urls.getShareWXWB(repostFeed.getId(),
                        repostFeed.getUser().getUid(), repostFeed.getIdtype());
                String subject = repostFeed.getSubject();
                if (subject.equals("")) {
                    subject = "无标题";
                }
                String s = repostFeed.getPhotoUrls().size() > 0 ? (String) repostFeed
                        .getPhotoUrls().get(0) : "";
                shareToWeibo(subject, repostFeed.getMessage(), s, null,
                        webpageUrl);
            }

            @Override
            public void onShareToWXFriend(RepostFeed repostFeed) {
                String webpageUrl = Urls.getShareWXWB(repostFeed.getId(),
                        repostFeed.getUser().getUid(), repostFeed.getIdtype());
                String subject = repostFeed.getSubject();
                if (subject.equals("")) {
                    subject = "无标题";
                }
                String s = repostFeed.getPhotoUrls().size() > 0 ? (String) repostFeed
                        .getPhotoUrls().get(0) : "";
                shareToWx(BaseShareActivity.WxShareType.FRIEND, subject, repostFeed.getMessage(),
                        s, null, webpageUrl);
            }

            @Override
            public void onShareToWXFriCircle(RepostFeed repostFeed) {
                String webpageUrl = Urls.getShareWXWB(repostFeed.getId(),
                        repostFeed.getUser().getUid(), repostFeed.getIdtype());
                String subject = repostFeed.getSubject();
                if (subject.equals("")) {
                    subject = "无标题";
                }
                String s = repostFeed.getPhotoUrls().size() > 0 ? (String) repostFeed
                        .getPhotoUrls().get(0) : "";
                shareToWx(BaseShareActivity.WxShareType.FRIENDCIRCLE, subject,
                        repostFeed.getMessage(), s, null, webpageUrl);
            }

            @Override
            public void onRepostToFeed(RepostFeed rfm) {

            }

            @Override
            public void onRecmdToFamily(RecomFeedMsg rfm) {

            }

        });
        mAdapter.setOnCommentInterface(new FeedListAdapter.OnCommentInterface() {

            @Override
            public void onReplyComment(Map<String, Object> map,
                    UserComment userCmt, String hint, String cacheCmt) {
                // Linking the bar to this item is what lets onSendMsg and onSendAudio know where
                // the comment goes.
                commentBarView.setTag(map);
                commentBarView.setCommentAndHint(cacheCmt, hint);
                commentBarView.setVisibility(View.VISIBLE);

            }

            @Override
            public void onComment(Map<String, Object> map, String hint,
                    String cacheCmt) {
                commentBarView.setTag(map);
                commentBarView.setCommentAndHint(cacheCmt, hint);
                commentBarView.setVisibility(View.VISIBLE);
            }
        });
        lvListView.setAdapter(mAdapter);
        lvListView.setPinnedHeaderView(getLayoutInflater().inflate(
                R.layout.listview_section_head2, lvListView, false));
        // The flag defaults to true, so the tips show on the first visit; it is written at once,
        // so they never show again.
        if (share.getBoolean("is_first_in_calendar", true)) {
            rlTips.setVisibility(View.VISIBLE);
            share.edit().putBoolean("is_first_in_calendar", false).commit();
        } else {
            rlTips.setVisibility(View.GONE);
        }
        lvListView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (commentBarView.isShown()) {
                    commentBarView.setVisibility(View.GONE);
                }
                return false;
            }
        });
    }

    /**
     * Scrolls the list by offsetY plus 6 pixels over 800 ms.
     */
    private void scrollView(View view, int offsetY) {
        lvListView.smoothScrollBy(offsetY + 6, 800);
    }

    /**
     * Wires the buttons, tips dismissal, swipe detection and calendar callbacks, then requests
     * marks for the current month.
     */
    private void initEvent() {
        btnCalendar.setOnClickListener(this);
        llLlBottom.setOnClickListener(this);
        ibBtnBack.setOnClickListener(this);
        rlTips.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false lets the touch reach the views below after the tips are hidden.
                rlTips.setVisibility(View.GONE);
                return false;
            }
        });
        lvListView.setOnTouchListener(new TouchListener());
        calendar.setOnDateSelectedListener(new CalendarView.OnDateSelectedListener() {

            @Override
            public void onDateUnselected(Date date) {
                if (mListItems != null) {
                    mListItems.clear();
                    mAdapter.notifyDataSetChanged();
                }

            }

            @Override
            public void onDateSelected(Date date) {
                mDate = TimeUtil.getDateStr(date);
                // Selecting a date starts paging over. A fetch still running is cancelled, so its
                // rows and its page count are dropped, and isLoading is cleared for the new one.
                if (feedTask != null)
                    feedTask.cancel(false);
                page = 1;
                isLoading = false;
                isRefresh = true;
                feedTask = new GetFeedListTask().execute();
            }
        });
        calendar.setOnMonthChangedListener(new CalendarView.OnMonthChangedListener() {

            @Override
            public void onChangedToPreMonth(Date dateOfMonth) {
                new GetCalendarsOfMonthTask(dateOfMonth).execute();
            }

            @Override
            public void onChangedToNextMonth(Date dateOfMonth) {
                new GetCalendarsOfMonthTask(dateOfMonth).execute();
            }
        });
        // Marks for today's month, the month the calendar opens on unless the intent selects
        // another.
        new GetCalendarsOfMonthTask(Calendar.getInstance().getTime()).execute();
    }

    @Override
    public void onClick(View v) {
        // The calendar button scrolls back to position 0, where the calendar header sits.
        if (v == ibBtnBack) {
            finish();
        }
        else if (v == btnCalendar) {
            lvListView.smoothScrollToPosition(0);
        }
    }

    // 获取当月的有动态和提醒的日期数组
    private List<List<Calendar>> getCalendarsOfMonth(String year, String month) {
        String jsonStr = NetHelper
                .getDateByHttpClient(Urls.getCalendarsOfMonth(year, month));
        List<List<Calendar>> data = new ArrayList<List<Calendar>>();
        if (jsonStr != null && !jsonStr.equals("")) {
            try {
                JSONObject resultData = new JSONObject(jsonStr);
                if (resultData.getInt("error") == 0) {
                    JSONObject dataObj = resultData.getJSONObject("data");
                    int yearI = Integer.parseInt(year);
                    // Month "5" becomes 4 here, so a day value of 3 is set as cal.set(year, 4, 3,
                    // 0, 0, 0), the third of May; milliseconds keep their current value.
                    int monthI = Integer.parseInt(month) - 1;
                    JSONArray feedsArr = dataObj.getJSONArray("feeds");
                    int num = feedsArr.length();
                    List<Calendar> feeds = new ArrayList<Calendar>();
                    for (int i = 0; i < num; i++) {
                        int day = feedsArr.getInt(i);
                        Calendar cal = Calendar.getInstance();
                        cal.set(yearI, monthI, day, 0, 0, 0);
                        feeds.add(cal);
                    }
                    data.add(feeds);

                    JSONArray calendarsArr = dataObj.getJSONArray("calendars");
                    num = calendarsArr.length();
                    List<Calendar> calendars = new ArrayList<Calendar>();
                    for (int i = 0; i < num; i++) {
                        int day = calendarsArr.getInt(i);
                        Calendar cal = Calendar.getInstance();
                        cal.set(yearI, monthI, day, 0, 0, 0);
                        calendars.add(cal);
                    }
                    data.add(calendars);
                    return data;
                } else {
                    return null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            return null;
        }

        return data;
    }

    /**
     * Fetches one month's marked days off the UI thread and applies them to the calendar on it.
     */
    class GetCalendarsOfMonthTask extends AsyncTask<Object, Object, String> {
        List<List<Calendar>> calsList;
        Date dateOfMonth;

        public GetCalendarsOfMonthTask(Date dateOfMonth) {
            this.dateOfMonth = dateOfMonth;
        }

        @Override
        protected String doInBackground(Object... params) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(dateOfMonth);
            // The month goes to the server 1-based, as Calendar's 0-based month plus one.
            calsList = getCalendarsOfMonth(cal.get(Calendar.YEAR) + "",
                    (cal.get(Calendar.MONTH) + 1) + "");
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Both lists are required, so a partial result holding only feed days marks nothing.
            if (calsList != null && calsList.size() > 1) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(dateOfMonth);
                // Feed days are marked with the flags false, true and reminder days with true,
                // false, both with the 0-based month.
                calendar.markDatesOfMonth(cal.get(Calendar.YEAR),
                        cal.get(Calendar.MONTH), false, true, calsList.get(0));
                calendar.markDatesOfMonth(cal.get(Calendar.YEAR),
                        cal.get(Calendar.MONTH), true, false, calsList.get(1));
            }

        }

    }

    /**
     * Loads one page of all feed types for mDate, replacing the list on a refresh and appending
     * otherwise.
     */
    class GetFeedListTask extends AsyncTask<Object, Object, String> {
        List<Map<String, Object>> tempList;

        @Override
        protected void onPreExecute() {

            if (isRefresh) {
                // The dialog appears only for a date's first page; later pages show the footer's
                // loading view.
                showLoadingDialog();
            }
            isLoading = true;
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Object... arg0) {
            // page and mDate are read from the activity when the background work runs.
            tempList = FeedDataUtil.getListData2(FeedDataUtil.DataType.ALL, "", page, mDate,
                    "");
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // A null list means the request failed, so page stays put and the same page is asked
            // for next time.
            if (tempList != null)
                page++;
            isLoading = false;
            lvListView.onRefreshComplete();

            if (isRefresh) {
                hideLoadingDialog();
            }
            // After each load the list scrolls by the calendar's height 400 ms later, moving the
            // items into view.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    scrollView(calendar, calendar.getHeight());
                }
            }, 400);
            // A non-null result that has rows, or is a refresh, is applied; a non-null empty later
            // page shows "no data" in the footer; null hides the footer and shows the network
            // toast. A refresh with zero rows clears the list and shows the "no reminders or
            // feeds" toast.
            if (tempList != null && (tempList.size() > 0 || isRefresh)) {
                if (isRefresh) {
                    isRefresh = false;
                    mListItems.clear();
                    mListItems.addAll(tempList);

                    mAdapter.notifyDataSetChanged();

                    mAdapter.setHeaderVisible(false);
                    // Paging begins only after a date's first page, and each refresh installs a
                    // fresh listener whose isOver is false again.
                    lvListView.setOnScrollListener(new ScrollListener());
                    if (tempList.size() == 0) {
                        ToastUtil.show(getApplicationContext(), "此日无提醒和动态哦.");
                    }
                } else {
                    mListItems.addAll(tempList);
                    mAdapter.notifyDataSetChanged();
                }
            } else if (tempList != null) {
                footerView.showNoData();
            } else {
                footerView.hideAll();
                TipsUtil.showNetToast(CalendarActivity.this);
            }

        }
    }

    /**
     * Tracks the last visible row and requests the next page when scrolling stops near the end.
     */
    private class ScrollListener implements AbsListView.OnScrollListener {
        private int listViewLastItem = 0;
        private boolean isOver = false;

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                                             int visibleItemCount, int totalItemCount) {
            if (view instanceof PinnedHeaderListView) {
                ((PinnedHeaderListView) view).configureHeaderView(firstVisibleItem);
            }
            // With 23 items, 23 % 10 = 3, so loading stops; with 20 items another page is
            // requested, and if it is empty the footer shows "no data".
            if (mAdapter.getCount() % PERPAGE > 0
                    || mAdapter.getCount() == 0) {
                footerView.hideAll();
                isOver = true;
            }

            // Positions count the calendar header as row 0, so this is the last visible list row
            // including it.
            listViewLastItem = firstVisibleItem + visibleItemCount - 1;
            // Positions 0 and 1 mean the calendar is still at or near the top, so its button is
            // hidden.
            if (firstVisibleItem <= 1) {
                btnCalendar.setVisibility(View.GONE);
            } else {
                btnCalendar.setVisibility(View.VISIBLE);
            }

        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (isOver) {

            } else {
                boolean isBottom = false;
                if (!isLoading) {
                    // With 10 items the threshold is 5, so a fetch can start once row 5 is
                    // visible.
                    if (listViewLastItem >= mAdapter.getCount() - 5) {
                        isBottom = true;
                    }
                }
                // The fetch starts only when scrolling comes to rest, and the isLoading check
                // keeps it to one at a time.
                if (isBottom && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    footerView.showLoading();
                    feedTask = new GetFeedListTask().execute();
                }
            }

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

    /**
     * Closes the screen on a rightward swipe. It always returns false, so the list still scrolls.
     */
    class TouchListener implements View.OnTouchListener {
        private int mMotionX;
        private int mMotionY;
        private boolean hasUp = true;
        /**
         * The screen size is read once, when the listener is created.
         */
        ScreenUtil.Screen screen = ScreenUtil.getScreenPix(getApplicationContext());

        public TouchListener() {
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int x = (int) event.getX();
            int y = (int) event.getY();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mMotionX = x;
                    mMotionY = y;
                    hasUp = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // If a gesture's DOWN was not delivered, its first MOVE becomes the start
                    // point.
                    if (hasUp) {
                        mMotionX = x;
                        mMotionY = y;
                        hasUp = false;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // 判断是否为左右拖动
                    float x_abs2 = Math.abs(x - mMotionX);
                    float y_ab2 = Math.abs(y - mMotionY);
                    // Only gestures that move more sideways than vertically count as swipes.
                    if (x_abs2 > y_ab2) {
                        // 向右拖动超过屏幕宽度的五分之一时关闭页面
                        if (x_abs2 > screen.widthPixels / 5) {
                            // The width check above is on distance alone; this one requires
                            // movement to the right. On a 1080-pixel screen the threshold is 216,
                            // so a drag from x=100 to x=400 with 50 pixels of vertical travel
                            // closes the screen, and the same drag to the left does nothing.
                            if (x - mMotionX > screen.widthPixels / 5) {
                                finish();
                                overridePendingTransition(R.anim.push_left_in,
                                        R.anim.push_right_out500);
                            }
                        }
                    }

                    // Resetting here lets the next gesture take its start point from a MOVE if its
                    // DOWN is missed.
                    hasUp = true;
                    break;
                default:
                    break;
            }
            return false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The analytics session is resumed here and paused in onPause, so the two stay paired.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
