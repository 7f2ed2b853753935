/*
 * Backs a pinned-header list of family rows of two kinds, apply and recommend. getView binds each
 * ApplyChild. It shows a section title only where a row's type differs from the row above, and it
 * wires the operate button, row tap and long-press menu either to an external OnClickInterface or
 * to two internal AsyncTasks. The tasks post form data through NetHelper while a shared progress
 * dialog is shown. When the reply has error 0 they remove the row at its bound position, refresh
 * the list and send the "more_broadcast_action" broadcast. getPinnedHeaderState and
 * configurePinnedHeader read the same list, and both subtract one from the position they receive
 * before indexing it.
 */
package com.wu.family.more;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.wu.family.R;
import com.wu.family.config.Urls;
import com.wu.family.model.User;
import com.wu.family.utils.NetHelper;
import com.wu.family.utils.TipsUtil;
import com.wu.family.utils.ToastUtil;
import com.wu.family.utils.ze.LoadAvatarBmpMgr;
import com.wu.family.views.PinnedHeaderListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class MoreFamilyApplyAdapter extends BaseAdapter implements PinnedHeaderListView.PinnedHeaderAdapter{

	private LayoutInflater mInflater;
	private Context context;
	/**
	 * This holds the caller's list reference itself, so removals made by the tasks change the
	 * caller's list too. Titles appear only where the type changes, so rows of the same type need
	 * to be next to each other to form one section.
	 */
	List<ApplyChild> mListItems;	
	private OnClickInterface onClickInterface;
	
	public void setOnClickInterface(OnClickInterface onClickInterface){
		this.onClickInterface = onClickInterface;
	}
	
	public MoreFamilyApplyAdapter(Context context, List<ApplyChild> data) {
		this.mInflater = LayoutInflater.from(context);
		this.context = context;
		this.mListItems = data;
	}

	public int getCount() {
		// A null list gives zero rows rather than throwing.
		return (mListItems != null) ? mListItems.size() : 0;
	}

	/**
	 * Every position returns null here, so code that needs row data reads mListItems directly.
	 */
	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		final ApplyChild child = mListItems.get(position);

		ViewHolder holder = null;

		// A recycled view already carries its ViewHolder as its tag, so the view lookups run only
		// when a row is first inflated.
		if (convertView == null) {

			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.more_familyapply_item, null);
			holder.llTitle = (LinearLayout) convertView.findViewById(R.id.llTitle);
			holder.tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);

			holder.ivIvAvatar = (ImageView) convertView.findViewById(R.id.ivAvatar);
			holder.ivVip = (ImageView) convertView.findViewById(R.id.ivVip);
			holder.llLlUserInfo = (LinearLayout) convertView.findViewById(R.id.llUserInfo);
			holder.tvTvUserName = (TextView) convertView.findViewById(R.id.tvUserName);
			holder.tvTvContent = (TextView) convertView.findViewById(R.id.tvContent);
			holder.btnOperate = (Button) convertView.findViewById(R.id.btnOperate);

			convertView.setTag(holder);
		} else {

			holder = (ViewHolder) convertView.getTag();

		}

		// set title
        holder.llTitle.setVisibility(View.VISIBLE);
		// Row 0 always shows its title; any later row hides it when its type matches the row
		// above. For example, types APPLY, APPLY, RECOMMEND show titles at rows 0 and 2 only.
		switch (position) {
			case 0:

				break;

			default:
				ApplyChild child2 = mListItems.get(position - 1);
				if(child2.getType() == child.getType()){
					holder.llTitle.setVisibility(View.GONE);
				} else{
					holder.llTitle.setVisibility(View.VISIBLE);
				}
				break;
		}
		
		if(child.getType() == ApplyChild.ChildType.APPLY){
			holder.tvTitle.setText(context.getString(R.string.apply_for));
		} else{
			holder.tvTitle.setText(context.getString(R.string.menber_recommend));
		}
		
		holder.ivIvAvatar.setImageBitmap(LoadAvatarBmpMgr.getInstance().loadBitmap(child.getUser().getAvatar(), holder.ivIvAvatar, null));
		holder.tvTvUserName.setText(child.getUser().getName());
		holder.tvTvContent.setText(child.getUser().getUsername());

		String vipstatus = child.getUser().getVipstatus();
		// An empty status hides the badge. Any other value shows it, in the selected state only
		// when the value is "family".
		if(!vipstatus.equals("")) {
			holder.ivVip.setVisibility(View.VISIBLE);
			holder.ivVip.setSelected(vipstatus.equals("family") ? true : false);
		} else {
			holder.ivVip.setVisibility(View.GONE);
		}

		// The background is reset on every bind because a recycled view may still carry the
		// green_forlist background set for an uninvited non-family row.
		holder.btnOperate.setBackgroundResource(R.color.grass_green);
		// set operate
		if(child.getType() == ApplyChild.ChildType.APPLY){
			holder.btnOperate.setText(context.getString(R.string.family_agree));
		} else{

			// Recommend rows pick the label in this order: a family user not yet invited gets add,
			// any other uninvited user gets invite with a different background, and invited users
			// get the waiting label.
			if(child.isFamilyUser() && !child.isInvited()){
				holder.btnOperate.setText(context.getString(R.string.family_add));
			} else if(!child.isInvited()){
				holder.btnOperate.setBackgroundResource(R.color.green_forlist);
				holder.btnOperate.setText(context.getString(R.string.family_invite2));
			} else{
				holder.btnOperate.setText(context.getString(R.string.family_waitagree));
			}

		}
		
		// add clickOperate
		holder.btnOperate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// With a listener set, the click follows the same branches as the label. An
				// invited recommend row matches no branch, so its button does nothing.
				if(onClickInterface != null){
					if(child.getType() == ApplyChild.ChildType.APPLY){
						onClickInterface.onAgreeClick(child.getUser().getUid(), position);
					} else{
						if(child.isFamilyUser() && !child.isInvited()){
							onClickInterface.onAddClick(child.getUser().getUid(), child.getUser().getUsername(), position);
						} else if(!child.isInvited()){
							onClickInterface.onInviteClick(child.getUser().getUsername(), child.getUser().getName(), position);
						}
					}
				} else if(child.getType() == ApplyChild.ChildType.APPLY){
					// Without a listener, only apply rows post an agree request with their uid.
					new postFamilyAgreeTask(child.getUser().getUid(), position).execute();
				}
				
				
			}
		});

		// add listener
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// Apply rows and family users open the card screen keyed by uid. Other recommend
				// rows are passed to onInviteClick, and only when a listener is set.
				if (child.getType() == ApplyChild.ChildType.APPLY || child.isFamilyUser()) {
					Intent intent = new Intent(context, MoreFamilyCardActivity.class);
					intent.putExtra("uid", child.getUser().getUid());
					context.startActivity(intent);
				} else if (onClickInterface != null) {
					onClickInterface.onInviteClick(child.getUser().getUsername(), child.getUser().getName(), position);
				}
			}
		});

		convertView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// The long-press menu always has exactly one item, whose text depends on the row
				// type.
				String[] items = new String[]{"忽略申请"};
				if (child.getType() == ApplyChild.ChildType.RECOMMEND) {
					items = new String[]{"忽略此人"};

				}

				new AlertDialog.Builder(context)
					.setTitle("选择操作")
					.setItems(items, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

							// Ignoring a recommend row is left to the listener, which also gets
							// the current row count. Ignoring an apply row posts a delete request
							// for that user's uid.
							if (child.getType() == ApplyChild.ChildType.RECOMMEND) {
								if (onClickInterface != null) {
									onClickInterface.onDeleteClick(child.getUser().getUsername(), child.getUser().getName(), getCount(), position);
								}
							} else {
								new postDeleteFamilyTask(child.getUser().getUid(), position).execute();
							}

						}
					})

					.create()

					.show();

				// Returning true consumes the long press in this listener.
				return true;
			}
		});

		return convertView;

	}

	/**
	 * Posts an agree request for one uid and then, on the UI thread, applies the JSON reply to the
	 * list.
	 */
	class postFamilyAgreeTask extends AsyncTask<Integer, Integer, String> {
		String jsonStr;
		String uid;
		int position;

		public postFamilyAgreeTask(String uid, int position) {
			this.uid = uid;
			this.position = position;
		}

		@Override
		protected void onPreExecute() {
			showLoadingDialog();
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Integer... params) {
			// The reply is kept in the jsonStr field; the task's own result is always null and is
			// ignored.
			jsonStr = postFamilyAgree(uid);
			return null;
		}

		@Override
		protected void onPostExecute(String str) {
			hideLoadingDialog();
			// A null or blank reply counts as a failed request.
			if (jsonStr == null || "".equals(jsonStr.trim())) {
				TipsUtil.showUploadFailToast(context);
			} else {
				try {
					JSONObject result = new JSONObject(jsonStr);
					int error = result.getInt("error");
					if (error == 0) {
						// position was captured when the row was bound, and removing it shifts
						// later rows up by one. Removing index 1 of three rows, for example, moves
						// the old index 2 to index 1.
						mListItems.remove(position);
						notifyDataSetChanged();
						Toast.makeText(context, "添加家人成功！", Toast.LENGTH_SHORT)
						     .show();

						// Listeners for this action learn that the family list has changed.
						Intent i = new Intent("more_broadcast_action");
						context.sendBroadcast(i);
					} else {
						ToastUtil.show(context, result.getString("msg"));
					}

				} catch (Exception e) {
					// A malformed reply or a missing "error" key only prints the stack trace. The
					// dialog is already hidden, and no toast is shown.
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Same flow as the agree task. A non-zero error shows the upload failure toast.
	 */
	class postDeleteFamilyTask extends AsyncTask<Integer, Integer, String>{

		String jsonStr;
		/**
		 * Receives the user's uid from the long-press menu, and postDeleteFamily sends it as
		 * "uid".
		 */
		String pmid;
		int position;

		public postDeleteFamilyTask(String pmid, int position){
			this.pmid = pmid;
			this.position = position;
		}

		@Override
		protected void onPreExecute() {
			showLoadingDialog();
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Integer... params) {
			jsonStr = postDeleteFamily(pmid);
			return null;
		}
		@Override
		protected void onPostExecute(String str) {
			hideLoadingDialog();
			if (jsonStr == null || "".equals(jsonStr.trim())) {
				TipsUtil.showUploadFailToast(context);
			} else {
				try {
					JSONObject result = new JSONObject(jsonStr);
					int error = result.getInt("error");
					if(error == 0){
						mListItems.remove(position);
						notifyDataSetChanged();
						Toast.makeText(context, "操作成功！", Toast.LENGTH_SHORT).show();

						Intent i = new Intent("more_broadcast_action");
						context.sendBroadcast(i);
					} else {
						TipsUtil.showUploadFailToast(context);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}

	}

	/**
	 * Builds the form fields from a HashMap, so the order of the posted parameters follows the
	 * map's iteration order rather than the insertion order. gid and agreesubmit are always sent
	 * as "1".
	 */
	private String postFamilyAgree(String uid) {

		Map<String, String> map = new HashMap<String, String>();
		map.put("applyuid", uid);
		map.put("gid", "1");
		map.put("agreesubmit", "1");
		map.put("m_auth", Urls.M_AUTH);
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		Set<String> set = map.keySet();
		for (String key : set) {
			String value = map.get(key);
			BasicNameValuePair bs = new BasicNameValuePair(key, value);
			list.add(bs);
		}

		return NetHelper.post(Urls.getFamilyAgree(), list);
	}

	/**
	 * Uses the same form-building steps as postFamilyAgree, with the uid sent under "uid" and
	 * friendsubmit fixed at "1".
	 */
	private String postDeleteFamily(String pmid){

		Map<String, String> map = new HashMap<String, String>();
		map.put("uid", pmid);
		map.put("friendsubmit", "1");
		map.put("m_auth", Urls.M_AUTH);
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		Set<String> set = map.keySet();
		for (String key : set) {
			String value = map.get(key);
			BasicNameValuePair bs = new BasicNameValuePair(key, value);
			list.add(bs);
		}

		return NetHelper.post(Urls.getDeleteFamily(), list);

	}

	//--------------------------------------loading dialog----------------------------------------------
	private ProgressDialog pd;

	/**
	 * The dialog is created once on first use and then reused by both tasks. Making it
	 * non-cancelable keeps the user from dismissing it while a request runs.
	 */
	private void showLoadingDialog() {
		if(pd == null){
			pd = TipsUtil.getProgressDialog(context);
			pd.setCancelable(false);
		}
		pd.show();
	}
	private void hideLoadingDialog() {
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
		}
	}

	/**
	 * Caches the row's child views so a recycled row is rebound without calling findViewById
	 * again.
	 */
	public final class ViewHolder {
		private LinearLayout llTitle;
		private TextView tvTitle;
		private ImageView ivIvAvatar;
		private ImageView ivVip;
		private LinearLayout llLlUserInfo;
		private TextView tvTvUserName;
		private TextView tvTvContent;
		private Button btnOperate;
	}

	/**
	 * A new ApplyChild defaults to an apply row with an empty User, marked as a family user and
	 * not invited.
	 */
	public static class ApplyChild{
		
		private ChildType type = ChildType.APPLY;
		private User user = new User();
		private long dateline;
		private boolean isFamilyUser = true;
		private boolean isInvited = false;
		private String title = "";

		public enum ChildType{
			APPLY, RECOMMEND;
		}
		public ChildType getType() {
			return type;
		}
		public void setType(ChildType type) {
			this.type = type;
		}
		public User getUser() {
			return user;
		}
		public void setUser(User user) {
			this.user = user;
		}
		public long getDateline() {
			return dateline;
		}
		public void setDateline(long dateline) {
			this.dateline = dateline;
		}

		public boolean isFamilyUser() {
			return isFamilyUser;
		}

		public void setFamilyUser(boolean isFamilyUser) {
			this.isFamilyUser = isFamilyUser;
		}


		public boolean isInvited() {
			return isInvited;
		}

		public void setInvited(boolean isInvited) {
			this.isInvited = isInvited;
		}

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}
	}

	public interface OnClickInterface{
		void onAgreeClick(String uid, int position);
		void onAddClick(String uid,String username, int position);
		void onInviteClick(String username, String name,int position);
		void onDeleteClick(String username, String name, int count, int position);
	}
	
	// 0: header hidden, 1: header visible, 2: header pushed up by the next section
	public int getPinnedHeaderState(int position) {
		
		// Position 0, or a missing list, means no pinned header.
		if(position == 0 || mListItems == null){
			return 0;
		} 
		
		position = position - 1;
		
		// This returns 2 when the row at position minus one is followed by a row of another type,
		// so the next section is about to push the header. For types APPLY, RECOMMEND, position 1
		// checks indices 0 and 1, finds different types and returns 2. The last index and anything
		// past it return 1.
		if(position < mListItems.size()-1){
			ApplyChild child = mListItems.get(position);
			ApplyChild child2 = mListItems.get(position + 1);
			
			if(child2.getType() != child.getType()){
				return 2;
			}
			
			return 1;
		} else{
			return 1;
		}
	}

	public void configurePinnedHeader(View header, int position) {
		String title = "";
		
		// At position 0 or with no list, the header's text is left as it was.
		if(position == 0 || mListItems == null){
			
		} else{

			position = position - 1;

			// position minus one must be a valid index into the list here.
			ApplyChild child = mListItems.get(position);

			if(child.getType() == ApplyChild.ChildType.APPLY){
				title = context.getString(R.string.apply_for);
			} else{
				title = context.getString(R.string.menber_recommend);
			}

			((TextView)(header.findViewById(R.id.tvSection))).setText(title);
		}
	}

}
