/*
 * Binds album rows into a list that also feeds a pinned section header; each row is a SpaceChild
 * with a name, a photo count and preview image URLs. getView reuses row views through ViewHolder,
 * arranges up to four preview tiles by image count, and attaches click and long-click handlers. A
 * click either offers to add photos to an empty album the viewer owns, through the
 * OnAddPhotoInterface callback, or opens SpaceWaterfallActivity for the album. A long click offers
 * deletion: postDeleteSpaceTask posts the delete to the server and, on success, removes the row
 * from the list shared with the caller.
 */
package com.wu.family.space;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.wu.family.R;
import com.wu.family.config.Urls;
import com.wu.family.config.UserInfo;
import com.wu.family.dailytopic.SpaceWaterfallActivity;
import com.wu.family.model.User;
import com.wu.family.utils.DisplayUtil;
import com.wu.family.utils.NetHelper;
import com.wu.family.utils.TipsUtil;
import com.wu.family.utils.ToastUtil;
import com.wu.family.utils.ze.LoadAvatarBmpMgr;
import com.wu.family.views.PinnedHeaderListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class SpaceListAdapter extends BaseAdapter implements PinnedHeaderListView.PinnedHeaderAdapter{

	private LayoutInflater mInflater;
	private Context context;
	/**
	 * The caller's list, kept by reference. Rows the caller adds and rows removed after a delete
	 * show up on both sides.
	 */
	List<SpaceChild> mListItems;
	
	/**
	 * Optional. When it is unset, accepting the add-photos dialog does nothing.
	 */
	OnAddPhotoInterface onAddPhotoInterface = null;
	public void setOnAddPhotoInterface(OnAddPhotoInterface onAddPhotoInterface) {
		this.onAddPhotoInterface = onAddPhotoInterface;
	}

	public interface OnAddPhotoInterface {
		void onAddPhoto(String tagname);
	}

	public SpaceListAdapter(Context context, List<SpaceChild> data) {
		mInflater = LayoutInflater.from(context);
		this.context = context;
		this.mListItems = data;
	}

	@Override
	public int getCount() {
		// A null list counts as empty.
		return mListItems != null ? mListItems.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final SpaceChild child = mListItems.get(position);
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.space_list_item, null);
			holder.ivIvSpaceIcon[0] = (ImageView) convertView.findViewById(R.id.ivSpaceIcon);
			holder.ivIvSpaceIcon[1] = (ImageView) convertView.findViewById(R.id.ivSpaceIcon2);
			holder.ivIvSpaceIcon[2] = (ImageView) convertView.findViewById(R.id.ivSpaceIcon3);
			holder.ivIvSpaceIcon[3] = (ImageView) convertView.findViewById(R.id.ivSpaceIcon4);
			holder.tvTvSpaceName = (TextView) convertView.findViewById(R.id.tvSpaceName);
			holder.tvTvPhoto = (TextView) convertView.findViewById(R.id.tvPhoto);
			holder.tvTvDiary = (TextView) convertView.findViewById(R.id.tvDiary);
			holder.tvTvActivity = (TextView) convertView.findViewById(R.id.tvActivity);
			holder.tvTvVideo = (TextView) convertView.findViewById(R.id.tvVideo);
			holder.tvTvWhoInPhoto = (TextView) convertView.findViewById(R.id.tvWhoInPhoto);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Only rows whose tagtype is person show the who-in-photo label. INVISIBLE keeps its
		// space, so the row layout does not shift. Rows left with the default empty tagtype hide
		// it.
		if(child.tagtype.equals("person")){
			holder.tvTvWhoInPhoto.setVisibility(View.VISIBLE);
		}else{
			holder.tvTvWhoInPhoto.setVisibility(View.INVISIBLE);
		}
		// A recycled row may still show another album's bitmaps, so all four slots are cleared
		// before the new loads start.
		for(int index = 0; index < 4; index++){
			holder.ivIvSpaceIcon[index].setImageBitmap(null);
		}
		ArrayList<String> images = child.getImages();
		for(int i = 0; i < images.size() && i<4; i++){
			holder.ivIvSpaceIcon[i].setVisibility(View.VISIBLE);
			String url = images.get(i);
			LoadAvatarBmpMgr.getInstance().loadBitmap(url,holder.ivIvSpaceIcon[i], null);
		}
		// Slots past the image count are hidden. With zero images all four go GONE here, and slot
		// 0 is made visible again below as a blank tile.
		for(int index = images.size(); index<4; index++){
			holder.ivIvSpaceIcon[index].setVisibility(View.GONE);
		}
		// Layout params are set on every bind because a recycled view keeps the sizes from its
		// previous album. One image fills a 76dp square, and two split it into 37dp-wide halves
		// pinned left and right. Three make slot 0 a 37 by 76 dp column, and four place slots 0
		// and 1 as 37dp squares at the left and right.
		if(images.size() <= 1){
			holder.ivIvSpaceIcon[0].setVisibility(View.VISIBLE);
			holder.ivIvSpaceIcon[0].setLayoutParams(new RelativeLayout.LayoutParams(DisplayUtil.dip2px(context, 76), DisplayUtil.dip2px(context, 76)));
		}else if(images.size() == 2 ){
			holder.ivIvSpaceIcon[0].setLayoutParams(new RelativeLayout.LayoutParams(DisplayUtil.dip2px(context, 37), DisplayUtil.dip2px(context, 76)));
			RelativeLayout.LayoutParams lParams2 = new RelativeLayout.LayoutParams(DisplayUtil.dip2px(context, 37), DisplayUtil.dip2px(context, 76));
			lParams2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			holder.ivIvSpaceIcon[1].setLayoutParams(lParams2);
		}else if(images.size() == 3){
			holder.ivIvSpaceIcon[0].setLayoutParams(new RelativeLayout.LayoutParams(DisplayUtil.dip2px(context, 37), DisplayUtil.dip2px(context, 76)));
		}else if(images.size() == 4){
			RelativeLayout.LayoutParams lParams1 = new RelativeLayout.LayoutParams(DisplayUtil.dip2px(context, 37), DisplayUtil.dip2px(context, 37));
			lParams1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			holder.ivIvSpaceIcon[0].setLayoutParams(lParams1);
			RelativeLayout.LayoutParams lParams2 = new RelativeLayout.LayoutParams(DisplayUtil.dip2px(context, 37), DisplayUtil.dip2px(context, 37));
			lParams2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			holder.ivIvSpaceIcon[1].setLayoutParams(lParams2);
		}
		
		holder.tvTvSpaceName.setText(child.getTagname());
		holder.tvTvPhoto.setText(child.getFeednum() + "张");
		holder.tvTvPhoto.setVisibility(View.VISIBLE);
		
		convertView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The add-photos prompt appears only for an album with no photos that belongs to
				// the logged-in user or has an empty uid. Any other row opens the album view.
				if(child.getFeednum() == 0 && (UserInfo.getInstance(context).getUid().equals(child.getUser().getUid()) || child.getUser().getUid().equals(""))){
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle("此空间内容为空").setMessage("给此空间发几张图片吧？").setNegativeButton("不了", null).setPositiveButton("好的",new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							if(onAddPhotoInterface != null)
								onAddPhotoInterface.onAddPhoto(child.getTagname());
						}
					}).show();
				}else{
					Intent intent = new Intent(context,SpaceWaterfallActivity.class);
					// The album view gets the logged-in user's uid, not the uid stored on the row.
					intent.putExtra("uid", UserInfo.getInstance(context).getUid());
					intent.putExtra("tagid", child.getTagid());
					intent.putExtra("tagname", child.getTagname());
					intent.putExtra("tagtype", child.getTagtype());
					context.startActivity(intent);
				}
			}
		});
		
		convertView.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setItems(new String[]{"删除相册"},
				new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
						// The row is looked up by its tagid when the delete finishes.
						new postDeleteSpaceTask(child.getTagid(),position).execute();
					}
				}).create().show();
				// Returning true consumes the long press.
				return true;
			}
		});
		
		return convertView;
	}
	
	/**
	 * Deletes one album on the server. doInBackground stores the response in jsonStr and returns
	 * null, so onPostExecute reads the field rather than its parameter.
	 */
	class postDeleteSpaceTask extends AsyncTask<Integer, Integer, String>{
		String tagid;
		int position;
		String jsonStr;
		public postDeleteSpaceTask(String tagid, int position) {
			super();
			this.tagid = tagid;
			this.position = position;
		}

		@Override
		protected void onPreExecute() {

			ToastUtil.show(context, "删除中");
			super.onPreExecute();
		}
		
		@Override
		protected String doInBackground(Integer... params) {
			jsonStr = postDeleteSpace(tagid);
			return null;
		}

		@Override
		protected void onPostExecute(String response) {
			// A null or blank response shows the upload-failure toast. A non-zero error shows the
			// server's msg. A parse error is printed and shows the upload-failure toast.
			if(jsonStr != null && !"".equals(jsonStr.trim())){
				try {
					JSONObject result = new JSONObject(jsonStr);
					if(result.getInt("error") == 0){
						// Only the first row with a matching tagid is removed. Searching by tagid
						// still finds the right row if the list changed while the request ran. If
						// none matches, the list stays as it is and the success toast still shows.
						for(int i = 0; i < mListItems.size(); i++){
							if(tagid.equals(mListItems.get(i).getTagid())){
								mListItems.remove(i);
								break;
							}
						}
						// The redraw reads the shared list, so the new size is also what the
						// activity's paging check sees through getCount.
						notifyDataSetChanged();
						Toast.makeText(context, "删除成功！", Toast.LENGTH_SHORT).show();
					}else{
						ToastUtil.show(context, result.getString("msg"));
					}
				} catch (Exception e) {
					e.printStackTrace();
					TipsUtil.showUploadFailToast(context);
				}
			}else{
				TipsUtil.showUploadFailToast(context);
			}
		}
	}
	
	/**
	 * Builds the delete form from the tagid argument, an empty totagid, the submit flag and the
	 * shared M_AUTH token, then posts it and returns the raw response body. The form field order
	 * follows HashMap iteration order, which is not fixed.
	 */
	private String postDeleteSpace(String pmid){
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("tagid", pmid);
		map.put("totagid", "");
		map.put("deletetagsubmit", "1");
		map.put("m_auth", Urls.M_AUTH);
		List<NameValuePair> requestList = new ArrayList<NameValuePair>();
		Set<String> keySet = map.keySet();
		for (String key : keySet) {
			String value = map.get(key);
			requestList.add(new BasicNameValuePair(key, value));
		}
		String jsonStr = NetHelper.post(Urls.getDeleteFamilySpace(), requestList);
		return jsonStr;
	}
	
	public final class ViewHolder {
		/**
		 * Fixed at four tiles, and getView never uses more than four images of a row.
		 */
		private ImageView[] ivIvSpaceIcon = new ImageView[4];
		private TextView tvTvSpaceName;
		private TextView tvTvPhoto;
		private TextView tvTvDiary;
		private TextView tvTvActivity;
		private TextView tvTvVideo;
		private TextView tvTvWhoInPhoto;
	}

	/**
	 * Fields start as empty strings, zero and an empty list rather than null, so getView can call
	 * equals and size on rows whose JSON lacked them.
	 */
	public static class SpaceChild{
		private User user = new User();
		private String tagid = "";
		private String tagname = "";
		private String tagtype = "";
		private int feednum = 0;
		private ArrayList<String> images = new ArrayList<String>();
		
		public User getUser() {
			return user;
		}
		public void setUser(User user) {
			this.user = user;
		}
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
		public String getTagtype() {
			return tagtype;
		}
		public void setTagtype(String tagtype) {
			this.tagtype = tagtype;
		}
		public int getFeednum() {
			return feednum;
		}
		public void setFeednum(int feednum) {
			this.feednum = feednum;
		}
		public ArrayList<String> getImages() {
			return images;
		}
		public void setImages(ArrayList<String> images) {
			this.images = images;
		}
	}
	
	@Override
	public int getPinnedHeaderState(int position) {
		return 0;
	}

	@Override
	public void configurePinnedHeader(View header, int position) {
		// Position 0 leaves the header text unchanged. Any other position shows the name of the
		// row before it, so position 3 shows row 2's tagname.
		if(position == 0 || mListItems == null){
			return;
		}
		int mPosition = position - 1;
		SpaceChild child = mListItems.get(mPosition);
		TextView lSectionTitle = (TextView)header.findViewById(R.id.tvSection);
		lSectionTitle.setText(child.getTagname());
	}
}
