/*
 * A panel for choosing which album (tag) to publish into. It shows a preview of the content: a
 * bitmap, blog text, or a stack of local photos. setAlbums wraps the given list in an
 * AlbumAdapter, which picks the starting album, appends a trailing "add" entry and, together with
 * the Gallery listeners, keeps the shared selectAlbum field current. Picking the add entry asks
 * for a name and posts it in a background task, and a created album is inserted before that entry.
 * OK stores the gallery position under "last_post_zone", slides the preview away and then calls
 * onSure.
 */
package com.wu.family.publish;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.OvershootInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wu.family.LaunchNewActivity;
import com.wu.family.R;
import com.wu.family.config.Urls;
import com.wu.family.utils.NetHelper;
import com.wu.family.utils.TipsUtil;
import com.wu.family.utils.ToastUtil;
import com.wu.family.utils.ze.LoadSDcardImageMgr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * The child views exist only after init has run, and only the constructor that takes an
 * AttributeSet calls init.
 */
public class SelectAlbumView extends LinearLayout {
    private final static String TAG = SelectAlbumView.class.getSimpleName();
    private View view;
    private RelativeLayout rlRlRoot;
    private LinearLayout llLlTitle;
    private TextView tvTvTitle;
    private RelativeLayout rlRlImage;
    private ImageView ivIvImage;
    private TextView tvBlog;
    private Gallery gGlAlbum;
    private LinearLayout llLlBottom;
    private ImageButton ibBtnBack;
    private Button btnBtnOk;

    /**
     * The list passed to setAlbums is kept by reference; the adapter appends to it and inserts
     * into it, so callers see those changes.
     */
    private List<Album> albums;
    /**
     * Starts as an empty NORMAL album, so the OK and back handlers never see null before setAlbums
     * runs. It is then overwritten by the adapter constructor, the gallery selection listener,
     * item clicks and the dialog flow.
     */
    private Album selectAlbum = new Album();
    private Context mContext;
    /**
     * Holds the remembered gallery position under "last_post_zone". AlbumAdapter reads it in a
     * field initializer, so it must be assigned before setAlbums creates an adapter.
     */
    private SharedPreferences share;
    private List<String> locPhotoUrls;

    public SelectAlbumView(Context context) {
        super(context);
        mContext = context;
    }

    public SelectAlbumView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    /**
     * Inflates the layout directly into this LinearLayout (attachToRoot is true), binds the child
     * views and wires the two buttons.
     */
    private void init() {
        view = LayoutInflater.from(mContext).inflate(R.layout.publish_select_album, this, true);
        rlRlRoot = (RelativeLayout) findViewById(R.id.rlRoot);
        llLlTitle = (LinearLayout) findViewById(R.id.llTitle);
        tvTvTitle = (TextView) findViewById(R.id.tvTitle);
        rlRlImage = (RelativeLayout) findViewById(R.id.rlImage);
        ivIvImage = (ImageView) findViewById(R.id.ivImage);
        tvBlog = (TextView) findViewById(R.id.tvBlog);
        gGlAlbum = (Gallery) findViewById(R.id.glAlbum);
        llLlBottom = (LinearLayout) findViewById(R.id.llBottom);
        ibBtnBack = (ImageButton) findViewById(R.id.btnBack);
        btnBtnOk = (Button) findViewById(R.id.btnOk);
        share = LaunchNewActivity.share;
        // Returning true consumes every touch on the panel, so taps on empty areas do not reach
        // views underneath it.
        view.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        // Back reports whatever album is currently selected, without saving a position or
        // animating.
        ibBtnBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onBtnClickListener != null) {
                    onBtnClickListener.onCancel(selectAlbum);
                }
            }
        });
        btnBtnOk.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The ADD entry is only a placeholder for creating an album, so OK is refused with
                // a toast while it is the selection.
                if (selectAlbum.getType() == AlbumType.ADD) {
                    ToastUtil.show(mContext, "请选择相册");
                } else {
                    // The saved index becomes the next AlbumAdapter's initial selectPos. commit()
                    // writes synchronously before the animation starts.
                    share.edit().putInt("last_post_zone", gGlAlbum.getSelectedItemPosition()).commit();
                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            // Only the Y delta changes, from 0 to 1.0 of the parent's size, so the
                            // preview slides straight down by one parent height over 500 ms.
                            TranslateAnimation tAnim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                                    Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 1.0f);
                            tAnim.setDuration(500);
                            tAnim.setAnimationListener(new Animation.AnimationListener() {

                                @Override
                                public void onAnimationStart(Animation animation) {

                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }

                                // onSure runs only after the slide finishes and the preview is
                                // hidden, so the listener acts once the panel's exit animation is
                                // complete.
                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    rlRlImage.setVisibility(INVISIBLE);
                                    if (onBtnClickListener != null) {
                                        onBtnClickListener.onSure(selectAlbum);
                                    }
                                }
                            });
                            rlRlImage.startAnimation(tAnim);
                        }
                    }, 10);

                }
            }
        });
    }

    public List<Album> getAlbums() {
        return albums;
    }

    /**
     * The order matters here. The adapter constructor mutates the list and sets selectAlbum, then
     * setSelection moves the gallery to selectPos. For example, [A, B(default)] becomes [A, B,
     * add] with selectPos 1, so B is selected.
     */
    public void setAlbums(List<Album> albums) {
        this.albums = albums;
        AlbumAdapter mAdapter = new AlbumAdapter(mContext, albums);
        gGlAlbum.setAdapter(mAdapter);
        // The click listener lives in the adapter because it updates the adapter's selectPos and
        // opens the create dialog.
        gGlAlbum.setOnItemClickListener(mAdapter.onItemClickListener);
        gGlAlbum.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Reads the same list object the adapter holds, so positions line up, including
                // the appended add entry.
                selectAlbum = SelectAlbumView.this.albums.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // This is the position saved by OK, unless the adapter found a default-flagged album and
        // replaced it with that album's index.
        gGlAlbum.setSelection(mAdapter.getSelectPos());
    }

    /**
     * 设置要显示的图片
     */
    public void setImage(Bitmap mBitmap) {
        // Shows the bitmap instead of blog text, then reveals the preview container.
        ivIvImage.setImageBitmap(mBitmap);
        tvBlog.setVisibility(GONE);
        ivIvImage.setVisibility(VISIBLE);
        showDataAnim();
    }

    /**
     * 设置要显示的博客字符串
     */
    public void setBlogStr(String blogstr) {
        // Shows the text instead of the image, then reveals the preview container.
        tvBlog.setText(blogstr);
        tvBlog.setVisibility(VISIBLE);
        ivIvImage.setVisibility(GONE);
        showDataAnim();
    }

    /**
     * Replaces the previous thumbnails with one card per path. Each card is added only when its
     * image loader callback delivers a non-null drawable, so paths that fail to load leave no
     * card. Cards appear in callback order.
     */
    public void setLocPhotoUrls(List<String> locPhotoUrls) {
        this.locPhotoUrls = locPhotoUrls;
        rlRlImage.removeAllViews();
        for (final String url : locPhotoUrls) {
            // The card is inflated without being attached; it is added to rlRlImage later, inside
            // the callback.
            final View parentView = LayoutInflater.from(mContext).inflate(R.layout.post_pic_item, this ,false);
            final ImageView img = (ImageView) parentView.findViewById(R.id.ivPic);
            img.setScaleType(ImageView.ScaleType.CENTER_CROP);
            LoadSDcardImageMgr.getInstance().loadDrawble(url, img, new LoadSDcardImageMgr.ImageCallBack() {
                @Override
                public void setImage(Drawable d, String url, ImageView view) {
                    if(d != null) {
                        view.setImageDrawable(d);
                        rlRlImage.addView(parentView);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The tilt is between 0 and 44 degrees, and a coin flip sets its
                                // sign. For example, nextInt giving 30 with sign false yields -30,
                                // so cards lean randomly within ±44 degrees.
                                int degree = new Random().nextInt(45);
                                boolean sign = new Random().nextBoolean();
                                if(!sign) {
                                    degree = -degree;
                                }
                                // 先旋转
                                RotateAnimation rotateAnimation = new RotateAnimation(0, degree, Animation.RELATIVE_TO_SELF, 0.5f,
                                        Animation.RELATIVE_TO_SELF, 0.5f);
                                // 再渐变显示
                                AlphaAnimation alphaAnimation = new AlphaAnimation(0.5f, 1.0f);
                                // 缩放动画
                                ScaleAnimation scaleAnimation = new ScaleAnimation(1.3f, 1.0f, 1.3f, 1.0f, Animation.RELATIVE_TO_SELF,
                                        0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                                // Passing true makes every child share the set's interpolator. The
                                // overshoot therefore pushes rotation past the target angle and
                                // scale below 1.0 briefly before settling. fillAfter keeps each
                                // card tilted after the 800 ms run.
                                AnimationSet animationSet = new AnimationSet(true);
                                animationSet.addAnimation(rotateAnimation);
                                animationSet.addAnimation(alphaAnimation);
                                animationSet.addAnimation(scaleAnimation);
                                animationSet.setDuration(800);
                                animationSet.setFillAfter(true);
                                animationSet.setInterpolator(new OvershootInterpolator());
                                parentView.startAnimation(animationSet);
                            }
                        }, 300);
                    }
                }
            });
        }
        // Runs at once, so the container opens before the asynchronous thumbnail callbacks add any
        // cards.
        showDataAnim();
    }

    /**
     * Reveals the preview by growing its width from 0 to full around the centre while the height
     * stays fixed. fillAfter keeps it at full size once the 500 ms ends.
     */
    private void showDataAnim() {
        rlRlImage.setVisibility(VISIBLE);
        ScaleAnimation sAnim = new ScaleAnimation(0.0f, 1.0f, 1.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        sAnim.setDuration(500);
        sAnim.setFillAfter(true);
        rlRlImage.startAnimation(sAnim);
    }

    OnAlbumListener onAlbumListener = null;

    public interface OnAlbumListener {
        public void onAlbumSelect(Album album);
    }

    OnBtnClickListener onBtnClickListener = null;

    /**
     * The receiver of both button events. While it is null, back and OK do nothing beyond their
     * own checks and animation.
     */
    public void setOnBtnClickListener(OnBtnClickListener onBtnClickListener) {
        this.onBtnClickListener = onBtnClickListener;
    }

    /**
     * onSure receives the chosen album after the exit slide. onCancel receives the current
     * selection immediately on back.
     */
    public interface OnBtnClickListener {
        public void onSure(Album a);

        public void onCancel(Album a);
    }

    /**
     * ADD marks the single placeholder entry the adapter appends. Real albums keep the NORMAL
     * default.
     */
    enum AlbumType {
        NORMAL, ADD
    }

    /**
     * A tag id and name pair, both empty by default. isDefault is read and then cleared by
     * AlbumAdapter to choose the starting selection.
     */
    public static class Album {
        AlbumType type = AlbumType.NORMAL;
        private String tagid = "";/* 标签 */
        private String tagname = "";/* 标签名称 */
        private boolean isDefault = false;/* 是否默认显示 */

        public String getTagid() {
            return tagid;
        }

        public void setTagid(String tagid) {
            this.tagid = tagid;
        }

        public String getTagname() {
            return tagname;
        }

        public void setTagname(String tagname) {
            this.tagname = tagname;
        }

        public boolean isDefault() {
            return isDefault;
        }

        public void setDefault(boolean isDefault) {
            this.isDefault = isDefault;
        }

        public AlbumType getType() {
            return type;
        }

        public void setType(AlbumType type) {
            this.type = type;
        }
    }

    /**
     * A non-static inner class, because it reads the outer share field and writes the outer
     * selectAlbum and gGlAlbum state.
     */
    public class AlbumAdapter extends BaseAdapter {
        private Context mContext;
        List<Album> albums;
        /**
         * Field initializers run before the constructor body, so the saved position is only the
         * starting value. A default-flagged album overrides it below.
         */
        private int selectPos = share.getInt("last_post_zone", 0);

        public AlbumAdapter(Context context, List<Album> albums) {
            this.mContext = context;
            this.albums = albums;
            // For a null or empty list, nothing is selected here, no add entry is appended and
            // getCount returns 0.
            if (albums != null && albums.size() > 0) {
                selectAlbum = albums.get(0);
                // The loop does not stop early, so when several albums are flagged the last one
                // wins. Clearing each flag stops a later adapter over the same list from
                // re-applying it.
                for (int i = 0; i < albums.size(); i++) {
                    Album album = albums.get(i);
                    if (album.isDefault()) {
                        album.setDefault(false);
                        selectAlbum = album;
                        selectPos = i;
                    }
                }

                // The list may already end with the add entry, for example when the same list is
                // passed to setAlbums again, and this check keeps it from being appended twice.
                // The list must support add.
                if (albums.get(albums.size() - 1).getType() != AlbumType.ADD) {
                    Album album = new Album();
                    album.setType(AlbumType.ADD);
                    album.setTagname("+新建相册");
                    this.albums.add(album);
                }
            }
        }

        @Override
        public int getCount() {
            return albums != null ? albums.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return albums != null ? albums.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            Album album = albums.get(position);
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.select_album_item, null);
                holder.llAlbum = (LinearLayout) convertView.findViewById(R.id.llAlbum);
                holder.tvAlbumName = (TextView) convertView.findViewById(R.id.tvAlbumName);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // getContext() resolves to the outer view's context; the adapter's own mContext field
            // is not used here.
            Resources resource = getContext().getResources();
            ColorStateList csl = resource.getColorStateList(R.color.album_text_selector);
            ColorStateList csl2 = resource.getColorStateList(R.color.album_text_selector2);

            if (album.getType() == AlbumType.ADD) {
                holder.llAlbum.setBackgroundResource(R.drawable.select_album_a);
                holder.tvAlbumName.setTextColor(csl2);
            } else {
                holder.llAlbum.setBackgroundResource(R.drawable.select_album_bg);
                holder.tvAlbumName.setTextColor(csl);
            }
            holder.tvAlbumName.setText(album.getTagname());
            return convertView;
        }

        public int getSelectPos() {
            return selectPos;
        }

        public void setSelectPos(int selectPos) {
            this.selectPos = selectPos;
        }

        public final class ViewHolder {
            private LinearLayout llAlbum;
            private TextView tvAlbumName;
        }

        /**
         * Clicking a real album forwards it to onAlbumListener if one is set. Clicking the
         * placeholder sets selectPos to -1 and opens a naming dialog. selectAlbum stays the
         * placeholder, so OK keeps refusing until another album is selected.
         */
        AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectPos = position;
                notifyDataSetChanged();
                selectAlbum = albums.get(position);
                if (selectAlbum.getType() == AlbumType.ADD) {
                    selectPos = -1;
                    final EditText editText = new EditText(AlbumAdapter.this.mContext);
                    editText.setHint(getResources().getString(R.string.dialog_hint_create_space));
                    editText.setSingleLine();
                    editText.setTextSize(16);
                    AlertDialog dialog = new AlertDialog.Builder(AlbumAdapter.this.mContext).setTitle(getResources().getString(R.string.space_add))
                            .setView(editText).setNegativeButton(mContext.getString(R.string.dialog_button_cancel), null)
                            .setPositiveButton(getResources().getString(R.string.dialog_button_send), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The name is trimmed first, so input made only of spaces
                                    // counts as empty and shows the hint toast instead of posting.
                                    String name = editText.getText().toString().trim();
                                    if (!name.equals("")) {
                                        boolean isExist = false;
                                        // The match is exact and case-sensitive against every
                                        // entry, the placeholder's name included. Any match blocks
                                        // the request.
                                        for (Album album : albums) {
                                            if (name.equals(album.getTagname())) {
                                                ToastUtil.show(mContext, R.string.space_exist_tips);
                                                isExist = true;
                                            }
                                        }
                                        if (!isExist) {
                                            new postSpaceNameTask(name).execute();
                                        }
                                    } else {
                                        ToastUtil.show(mContext, R.string.dialog_hint_create_space);
                                    }
                                    // The dialog closes in every branch, including after an empty
                                    // or duplicate name, so the user must reopen it to retry.
                                    dialog.dismiss();
                                }
                            }).create();
                    dialog.show();
                } else {
                    if (onAlbumListener != null) {
                        onAlbumListener.onAlbumSelect(albums.get(position));
                    }
                }
            }
        };

        /**
         * doInBackground stores the response in jsonStr and returns null. onPostExecute ignores
         * its argument and reads the field on the UI thread instead.
         */
        class postSpaceNameTask extends AsyncTask<Integer, Integer, String> {
            String tagname;
            String jsonStr;

            public postSpaceNameTask(String tagname) {
                this.tagname = tagname;
            }

            @Override
            protected String doInBackground(Integer... params) {
                jsonStr = postSpaceName(tagname);
                return null;
            }

            /**
             * Sends the name, tagsubmit=1 and the auth value from Urls.M_AUTH as form pairs built
             * from a HashMap, so their order is not fixed.
             */
            private String postSpaceName(String tagname) {
                String paramStr = null;
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("tagname", tagname);
                params.put("tagsubmit", "1");
                params.put("m_auth", Urls.M_AUTH);
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                Set<String> set = params.keySet();
                for (String key : set) {
                    String value = params.get(key);
                    nameValuePairs.add(new BasicNameValuePair(key, value));
                }
                // Whatever NetHelper.post returns is passed back as the raw response text.
                paramStr = NetHelper.post(Urls.getGreatSpace(), nameValuePairs);
                return paramStr;
            }

            @Override
            protected void onPostExecute(String paramString) {
                // A null or blank response shows the upload-failure toast. Error 0 adds the album,
                // any other code shows the server's msg, and a JSON parse error shows the
                // upload-failure toast.
                if(jsonStr != null && !"".equals(jsonStr.trim())) {
                    try {
                        // The success response is expected to look like
                        // {"error":0,"data":{"tagid":...,"tagname":...}}, and a failure response
                        // to carry a nonzero error plus a msg string.
                        JSONObject job = new JSONObject(jsonStr);
                        int error = job.getInt("error");
                        if (error == 0) {
                            JSONObject dataObj = job.getJSONObject("data");
                            Album album = new Album();
                            album.setTagid(dataObj.getString("tagid"));
                            album.setTagname(dataObj.getString("tagname"));
                            // 插入到“新建相册”项之前
                            int pos = AlbumAdapter.this.albums.size() - 1;
                            AlbumAdapter.this.albums.add(pos, album);
                            gGlAlbum.setSelection(pos);
                            notifyDataSetChanged();
                            ToastUtil.show(mContext, R.string.creat_space_success);
                        } else {
                            String msg = job.getString("msg");
                            ToastUtil.show(mContext, msg);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        TipsUtil.showUploadFailToast(mContext);
                    }
                } else {
                    TipsUtil.showUploadFailToast(mContext);
                }
            }
        }
    }
}
