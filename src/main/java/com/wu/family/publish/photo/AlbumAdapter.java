/*
 * Feeds a ListView in which every row shows up to three image paths from the list passed in, and
 * records which paths the user has ticked. getCount reports rows, not images, and getView maps row
 * n to paths 3n to 3n+2. Tapping a cell runs a ClickListener that toggles the path through
 * dealList. dealList caps the selection at MAXNUM and tells the registered OnItemSelectInterface
 * whether anything is still selected. The listener then redraws, so getView shows or hides each
 * tick mark from selectList.
 */
package com.wu.family.publish.photo;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;

import com.wu.family.R;
import com.wu.family.utils.ToastUtil;
import com.wu.family.utils.ze.LoadSDcardImageMgr;

import java.util.ArrayList;

public class AlbumAdapter extends BaseAdapter {
	private ArrayList<String> url_list = null;
	private final int MAXNUM = 9; // 最多选择多少张图片
	private final int ROWNUM = 3; // 每行显示的图片张数
	private Context mContext;
	private ArrayList<String> selectList;// 最终选择的图片的地址

	public AlbumAdapter(Context context, ArrayList<String> url_list,
			boolean isGallery) {
		mContext = context;
		this.url_list = url_list;
		selectList = new ArrayList<String>();
		this.isGallery = isGallery;
	}

	@Override
	public int getCount() {
		if (url_list != null) {
			// Rounds up so a partial last row still counts: 10 paths give ceil(3.33) = 4 rows, and
			// getView hides the two empty cells of row 3.
			int rows = (int) Math.ceil(url_list.size() / 3.0);
			return rows;
		} else
			return 0;
	}

	@Override
	public Object getItem(int arg0) {
		// Rows carry no model object, so the position itself is returned.
		return arg0;
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	@Override
	public View getView(int arg0, View arg1, ViewGroup arg2) {
		ViewHolder holder;

		// A row view is inflated only when none is recycled; its three cell groups are cached in a
		// ViewHolder tag so later binds skip the lookups.
		if (arg1 == null) {
			holder = new ViewHolder();
			arg1 = LayoutInflater.from(mContext).inflate(R.layout.album_item,
					null);
			holder.llPic[0] = (LinearLayout) arg1.findViewById(R.id.llPic);
			holder.ivPic[0] = (ImageView) arg1.findViewById(R.id.ivPic);
			holder.ivSelect[0] = (ImageView) arg1.findViewById(R.id.ivSelect);

			holder.llPic[1] = (LinearLayout) arg1.findViewById(R.id.llPic2);
			holder.ivPic[1] = (ImageView) arg1.findViewById(R.id.ivPic2);
			holder.ivSelect[1] = (ImageView) arg1.findViewById(R.id.ivSelect2);

			holder.llPic[2] = (LinearLayout) arg1.findViewById(R.id.llPic3);
			holder.ivPic[2] = (ImageView) arg1.findViewById(R.id.ivPic3);
			holder.ivSelect[2] = (ImageView) arg1.findViewById(R.id.ivSelect3);
			arg1.setTag(holder);

		} else {
			holder = (ViewHolder) arg1.getTag();
		}

		// cnt is the cell within the row and i walks the flat path list from the row's first
		// image; for row 3 of 10 paths only i = 9 is bound, which leaves cnt at 1.
		int cnt = 0;
		for (int i = ROWNUM * arg0; i < url_list.size() && cnt < ROWNUM; i++, cnt++) {
			holder.ivPic[cnt].setScaleType(ScaleType.CENTER_CROP);
			// A recycled row may have had this cell hidden by the loop below, so it is made
			// visible again on every bind.
			holder.llPic[cnt].setVisibility(View.VISIBLE);
			final String picUrl = url_list.get(i);
			if (selectList != null && selectList.contains(picUrl)) {
				holder.ivSelect[cnt].setVisibility(View.VISIBLE);
			} else {
				holder.ivSelect[cnt].setVisibility(View.GONE);
			}
			if (picUrl != null) {
				Drawable d = LoadSDcardImageMgr.getInstance().loadDrawble(
						picUrl, holder.ivPic[cnt], null);
				holder.ivPic[cnt].setImageDrawable(d);
			}
			// The listener is replaced on each bind, so a recycled cell toggles the path it now
			// shows, not the one it showed before.
			holder.llPic[cnt].setOnClickListener(new ClickListener(picUrl));
		}
		// Hides the cells past the end of the list; with cnt = 1 this hides cells 1 and 2.
		for (; cnt < ROWNUM; cnt++) {
			holder.llPic[cnt].setVisibility(View.GONE);
		}

		return arg1;
	}

	class ClickListener implements OnClickListener {
		String url = null;

		public ClickListener(String url) { 
			this.url = url;
		}

		@Override
		public void onClick(View arg0) {
			if (url != null && !url.equals("")) {
				dealList(url);
			}
			// Redraws even when the path was empty, so the tick marks always match selectList
			// after a tap.
			notifyDataSetChanged();
		}

	}

	/**
	 * Toggles a path: a selected path is removed, and an unselected one is added only while fewer
	 * than MAXNUM are held, so a tenth add leaves nine and shows a toast. The callback then fires
	 * on every call, a rejected add included, choosing onHaveSelect or onHaveNotSelect from the
	 * resulting size.
	 */
	private void dealList(String url) {
		if (selectList == null) {
			selectList = new ArrayList<String>();
		}
		if (selectList.contains(url)) {
			selectList.remove(url);
		} else {
			if (selectList.size() < MAXNUM) {
				selectList.add(url);
			} else {
				ToastUtil.show(mContext, "最多只能选择" + MAXNUM + "张相片");
			}
		}
		if (onItemSelectInterface != null) {
			if (selectList.size() > 0)
				onItemSelectInterface.onHaveSelect();
			else
				onItemSelectInterface.onHaveNotSelect();
		}

	}

	public final class ViewHolder {
		/**
		 * Three slots in each array, one per cell, matching ROWNUM.
		 */
		private LinearLayout[] llPic = new LinearLayout[3];
		private ImageView[] ivPic = new ImageView[3];
		private ImageView[] ivSelect = new ImageView[3];
	}

	/**
	 * Returns the adapter's own list, so later taps still change what the caller holds.
	 */
	public ArrayList<String> getSelectList() {
		return selectList;
	}

	OnItemClickListener onItemClickListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			final String picUrl = url_list.get(arg2);
			if (picUrl != null && !picUrl.equals("")) {
				dealList(picUrl);
			}
			notifyDataSetChanged();
		}

	};

	private OnItemSelectInterface onItemSelectInterface = null;
	private boolean isGallery;

	/***
	 * 注册选择状态的回调
	 * 
	 * @param onItemSelectInterface
	 */
	public void setOnItemSelectInterface(
			OnItemSelectInterface onItemSelectInterface) {
		this.onItemSelectInterface = onItemSelectInterface;
	}

	public interface OnItemSelectInterface {
		public void onHaveSelect();

		public void onHaveNotSelect();
	}

}
