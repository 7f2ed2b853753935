/*
 * Binds each notice row built by MsgNoticeActivity to the msg_notice_item layout and handles taps
 * on rows. getView picks how to render a row from its type: feed-like types show action and
 * subject, and comment and friend-request types show action and a quoted title, with an optional
 * comment picture and text. Any other type shows only the action. Tapping opens a two-item dialog;
 * the second item marks the notice read locally and on the server, broadcasts to the activity if
 * it was unread, then opens the screen that fits the type.
 */
package com.wu.family.message;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wu.family.R;
import com.wu.family.config.Urls;
import com.wu.family.feed.FeedDetailActivity;
import com.wu.family.more.MoreFamilyApplyActivity;
import com.wu.family.more.MoreFamilyCardActivity;
import com.wu.family.utils.NetHelper;
import com.wu.family.utils.img.BitmapMgrImpl;
import com.wu.family.utils.ze.LoadAvatarBmpMgr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class MsgNoticeAdapter extends BaseAdapter
{
	private LayoutInflater mInflater;
	private Context	ctxOfActivity;
	List<Map<String, Object>> mListItems;
	/**
	 * data may be null, and getCount then reports no rows. The list is held, not copied, so the
	 * activity's appends show after notifyDataSetChanged.
	 */
	public MsgNoticeAdapter(Context context, List<Map<String, Object>> data)
	{
		this.mInflater	= LayoutInflater.from(context);
		ctxOfActivity	= context;
		mListItems	= data;
	}
	@Override
	public int getCount()
	{
		return (mListItems != null) ? mListItems.size() : 0;
	}

	@Override
	public Object getItem(int position)
	{
		return null;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		// Rows are looked up in the held list by position; a recycled convertView reuses the
		// ViewHolder stored in its tag.
		final Map<String, Object> map = mListItems.get(position);
		ViewHolder holder;
		if (convertView == null)
		{
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.msg_notice_item, null);
			
			holder.ivIvAvatar		= (ImageView) convertView.findViewById(R.id.ivAvatar);
			holder.ivVip        	= (ImageView) convertView.findViewById(R.id.ivVip);
			holder.llLlUserInfo     = (LinearLayout) convertView.findViewById(R.id.llUserInfo);
			holder.tvTvUserName     = (TextView) convertView.findViewById(R.id.tvUserName);
			holder.tvTvTime     = (TextView) convertView.findViewById(R.id.tvTime);
			holder.tvTvContent     = (TextView) convertView.findViewById(R.id.tvContent);
			holder.tvComment     = (TextView) convertView.findViewById(R.id.tvComment);
			holder.tvTvNewNum     = (TextView) convertView.findViewById(R.id.tvNewNum);
			holder.ivComtPhoto		= (ImageView) convertView.findViewById(R.id.ivComtPhoto);
			
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
			
		}

		// The avatar is loaded from avatarPath through LoadAvatarBmpMgr, which is also given the
		// ImageView.
		holder.ivIvAvatar.setImageBitmap(LoadAvatarBmpMgr.getInstance().loadBitmap((String) map.get("avatarPath"), holder.ivIvAvatar, null));

		holder.tvTvUserName.setText((String) map.get("authorname"));

		holder.tvTvTime.setText((String) map.get("dateline"));
		// Both optional views are hidden first, since a recycled row may still show them from an
		// earlier item.
		holder.ivComtPhoto.setVisibility(View.GONE);
		holder.tvComment.setVisibility(View.GONE);
		final String type = (String) map.get("type");
		// The pattern must match the whole type: any three characters, then blog, photo, video or
		// event. Example: a seven-character type ending in blog matches, but blog alone does not.
		if (type.matches("...blog|...photo|...video|...event"))
		{
			holder.tvTvContent.setText(Html.fromHtml("<font color=\"#797979\">"+(String) map.get("action")+"</font><font color=\"red\">"+(String) map.get("subject")+"</font>"));
		}
		else if (type.matches("addfriend|photocomment|videocomment|blogcomment|eventcomment"))
		{
			// The title is wrapped in 《》 and shown in red after the grey action text.
			holder.tvTvContent.setText(Html.fromHtml("<font color=\"#797979\">"+(String) map.get("action")+"</font><font color=\"red\">《"+(String) map.get("ftitle")+"》</font>"));
			if (!type.contains("addfriend"))
			{
				String commentpic = (String) map.get("commentpic");
				if (!commentpic.equals(""))
				{
					holder.ivComtPhoto.setVisibility(View.VISIBLE);
					holder.ivComtPhoto.setImageBitmap(BitmapMgrImpl.getInstance().loadBitmap(commentpic, holder.ivComtPhoto, BitmapMgrImpl.getInstance().feedCallBack));
				}
				
				String commentmsg = (String) map.get("commentmessage");
				if (!commentmsg.equals(""))
				{
					holder.tvComment.setVisibility(View.VISIBLE);
					holder.tvComment.setText(commentmsg);
				}
			}
		}
		else
		{
			holder.tvTvContent.setText((String) map.get("action"));
		}
		
		// INVISIBLE rather than GONE keeps the marker's space, so the row layout is the same
		// whether read or not.
		if (!((String) map.get("new")).equals("0"))
		{
			holder.tvTvNewNum.setVisibility(View.VISIBLE);
		}
		else
		{
			holder.tvTvNewNum.setVisibility(View.INVISIBLE);
		}
		
		String vipstatus = (String) map.get("vipstatus");
		// An empty vipstatus hides the badge; otherwise the badge is shown and is selected only
		// for family.
		if (!vipstatus.equals(""))
		{
			holder.ivVip.setVisibility(View.VISIBLE);
			holder.ivVip.setSelected(vipstatus.equals("family"));
		}
		else
		{
			holder.ivVip.setVisibility(View.GONE);
		}
		
		convertView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Item 0 is the author's name, and item 1 is a title picked by the same type rules
				// as the content text, with 无标题 when that title is null or empty.
				String[] items = new String[2];
				items[0] = (String) map.get("authorname");
				if (type.matches("...blog|...photo|...video|...event"))
				{
					items[1] = (String) map.get("subject");
				}
				else if (type.matches("addfriend|photocomment|videocomment|blogcomment|eventcomment"))
				{
					items[1] = (String) map.get("ftitle");
				}
				else
				{
					items[1] = (String) map.get("action");
				}
				items[1]	= (items[1] == null || items[1].equals("")) ? "无标题" : items[1];
				new AlertDialog.Builder(MsgNoticeAdapter.this.ctxOfActivity).setTitle("选择操作").setItems(items, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
				        // Item 0 opens the author's family card; item 1 handles the notice itself.
				        if (which == 0)
				        {
				        	Intent intent = new Intent(MsgNoticeAdapter.this.ctxOfActivity, MoreFamilyCardActivity.class);
							intent.putExtra("uid", (String)map.get("authorid"));
							MsgNoticeAdapter.this.ctxOfActivity.startActivity(intent);
				        }
				        else
				        {
				        	// The broadcast fires only for an unread row, so the activity's
				        	// noteNum drops once per notice even if the notice is opened again.
				        	if (!((String) map.get("new")).equals("0"))
							{
								Intent i	= new Intent("notice_broadcast_action");
			                	MsgNoticeAdapter.this.ctxOfActivity.sendBroadcast(i);
							}
							
				        	// Marking the row read and notifying hides its new marker at once,
				        	// before any server reply.
				        	map.put("new", "0");
                            notifyDataSetChanged();
                            // Sends this notice's id with an empty all value, unlike the
                            // activity's back-button request.
                            postNoticeReadedTask poTask	= new postNoticeReadedTask((String)map.get("noticid"));
                            poTask.execute();
							if (type.matches("...blog|...photo|...video|...event"))
							{
								// These keys exist only when the server row had a notesplit obj;
								// without them nothing opens.
								if ((String) map.get("feedid") != null && (String) map.get("feedidtype") != null)
								{
									Intent intent = new Intent(MsgNoticeAdapter.this.ctxOfActivity, FeedDetailActivity.class);
									intent.putExtra("id", (String)map.get("feedid"));
					            	intent.putExtra("idtype", (String)map.get("feedidtype"));
					            	intent.putExtra("uid", (String)map.get("feeduid"));
									MsgNoticeAdapter.this.ctxOfActivity.startActivity(intent);
								}
							}
							else if (type.matches("addfriend"))
							{
								Intent intent = new Intent(MsgNoticeAdapter.this.ctxOfActivity, MoreFamilyApplyActivity.class);
								intent.putExtra("uid", (String)map.get("authorid"));
								MsgNoticeAdapter.this.ctxOfActivity.startActivity(intent);
							}
							else if (type.matches("friend"))
							{
								Intent intent = new Intent(MsgNoticeAdapter.this.ctxOfActivity, MoreFamilyCardActivity.class);
								intent.putExtra("uid", (String) map.get("authorid"));
								MsgNoticeAdapter.this.ctxOfActivity.startActivity(intent);
							}
							else if (type.matches("photocomment|videocomment|blogcomment|eventcomment"))
							{
								Intent intent = new Intent(MsgNoticeAdapter.this.ctxOfActivity, FeedDetailActivity.class);
	            				intent.putExtra("id", (String) map.get("fid"));
				            	intent.putExtra("idtype", (String) map.get("idtype"));
				            	intent.putExtra("uid", (String) map.get("fuid"));
								MsgNoticeAdapter.this.ctxOfActivity.startActivity(intent);
							}
				        }
					}
				}).create().show();
			}
		});
		
		return convertView;
	}

	/**
	 * Same request as in MsgNoticeActivity: id, all and m_auth posted as form fields in HashMap
	 * order, returning the raw response.
	 */
	private String postNoticeReaded(String id, String all)
	{

		HashMap<String, String> map = new HashMap<String, String>();
		map.put("id", id);
		map.put("all", all);
		map.put("m_auth", Urls.M_AUTH);

		List<NameValuePair> requestList = new ArrayList<NameValuePair>();

		Set<String> keySet = map.keySet();

		for (String key : keySet)
		{
			String value = map.get(key);
			requestList.add(new BasicNameValuePair(key, value));
		}
		String jsonStr = NetHelper.post(Urls.getNoticeReaded(), requestList);
		return jsonStr; 

	}
	
	/**
	 * Opens MoreFamilyCardActivity for the uid fixed at construction.
	 */
	class AvatarClickListener implements View.OnClickListener
	{
		String uid;
		public AvatarClickListener(String uid)
		{
			this.uid	= uid;
		}
		@Override
		public void onClick(View v)
		{
			Intent intent = new Intent(MsgNoticeAdapter.this.ctxOfActivity, MoreFamilyCardActivity.class);
			intent.putExtra("uid", uid);
			MsgNoticeAdapter.this.ctxOfActivity.startActivity(intent);
		}
	}
	
	/**
	 * Holds a row's child views so getView finds them only once per inflated row.
	 */
	public final class ViewHolder
	{
		private ImageView ivIvAvatar;
		private ImageView ivVip;
		private LinearLayout llLlUserInfo;
		private TextView tvTvUserName;
		private TextView tvTvTime;
		private TextView tvTvContent;
		private TextView tvComment;
		private TextView tvTvNewNum;

		private ImageView ivComtPhoto;
	}
	
	/**
	 * Runs postNoticeReaded off the UI thread; the reply is parsed for error, and parse failures
	 * are only printed.
	 */
	class postNoticeReadedTask extends AsyncTask<Integer, Integer, String>
	{
		private String jsonStr;
		String id	= "";
		public postNoticeReadedTask(String id)
		{
			this.id	= id;
		}
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}
		@Override
		protected String doInBackground(Integer... params)
		{
			jsonStr = postNoticeReaded(id, "");
			return null;
		}
		@Override
		protected void onPostExecute(String str)
		{
			if (jsonStr != null && !"".equals(jsonStr.trim()))
			{
				try
				{
					JSONObject jsonObject = new JSONObject(jsonStr);
					int error = jsonObject.getInt("error");
				}catch (Exception e){
					e.printStackTrace();
				}
			}
		}
	}

}
