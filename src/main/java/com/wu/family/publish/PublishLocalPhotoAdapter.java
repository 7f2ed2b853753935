package com.wu.family.publish;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.wu.family.R;
import com.wu.family.feed.InstaLoadImageMgr;
import com.wu.family.utils.ze.LoadSDcardImageMgr;

import java.util.List;

/**
 * Gallery adapter over LocPhotoInfo entries, each of which is a photo, an add-photo button or a
 * record button. getView picks the image by type. Photos come from InstaLoadImageMgr when
 * PublishActivity.insta is set, and otherwise load asynchronously from the SD card. Buttons use
 * drawables, and positions at or past maxCount are hidden. The onItemClickListener field, which
 * the host attaches to its view, sends clicks to the OnItemClickInterface set through the setter.
 */
public class PublishLocalPhotoAdapter extends BaseAdapter {
	private Context mContext;
	private OnItemClickInterface onItemClickInterface;

	public void setOnItemClickInterface(
			OnItemClickInterface onItemClickInterface) {
		this.onItemClickInterface = onItemClickInterface;
	}

	private List<LocPhotoInfo> photoInfos;
	/**
	 * Positions at or beyond this limit are made invisible in getView.
	 */
	private final int maxCount;

	AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				final int position, long id) {
			// Only the last entry is checked for a button type. If the last entry is a plain
			// photo, the click does nothing. Every other position goes to onPhotoClick, whatever
			// its type.
			if (position == photoInfos.size() - 1) {
				if (photoInfos.get(position).getType() == Type.ADDPHOTO) {
					// The false flag means add photo; RECORD below passes true.
					onItemClickInterface.onBtnClick(position, false);
				} else if (photoInfos.get(position).getType() == Type.RECORD) {
					onItemClickInterface.onBtnClick(position, true);
				}
			} else {
				if (onItemClickInterface != null) {
					onItemClickInterface.onPhotoClick(position);
				}
			}

		}
	};

	enum Type {
		PHOTO, RECORD, ADDPHOTO;
	}

	public PublishLocalPhotoAdapter(Context context,
			List<LocPhotoInfo> photoInfos, int maxCount) {
		this.mContext = context;
		this.photoInfos = photoInfos;
		this.maxCount = maxCount;
	}

	@Override
	public int getCount() {
		return (photoInfos != null) ? photoInfos.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ImageView img = (ImageView) convertView;
		final LocPhotoInfo photoInfo = photoInfos.get(position);
		if (img == null) {
			img = new ImageView(mContext);
			img.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}

		// For example, with maxCount 9 the entry at index 9 and later ones are invisible.
		if (position >= maxCount) {
			img.setVisibility(View.INVISIBLE);
		}

		if (photoInfo.getType() == Type.PHOTO) {

			// The tag holds this photo's path. When the async load returns, the callback compares
			// it against the path, so a view that was recycled for another photo ignores the stale
			// bitmap.
			img.setTag(photoInfo.getPath());
			if (PublishActivity.insta) {
				img.setImageBitmap(InstaLoadImageMgr.getInstance()
						.findLocalImage(photoInfo.getPath(), 10));
			} else {
				LoadSDcardImageMgr.getInstance().LoadImgFromFileNoCache(
						photoInfo.getPath(), img,
						new LoadSDcardImageMgr.ImageCallBackBm() {

							@Override
							public void setImage(Bitmap bitmap, String url,
									ImageView imageview) {
								if (((String) imageview.getTag()).equals(photoInfo
										.getPath())) {
									imageview.setImageBitmap(bitmap);
								}
							}
						});
			}
		} else if (photoInfo.getType() == Type.ADDPHOTO) {
			img.setImageResource(R.drawable.addphoto);
		} else if (photoInfo.getType() == Type.RECORD) {
			// Shows the edit drawable once sound exists, and the record drawable before that.
			img.setImageResource(photoInfo.isHasSound() ? R.drawable.publish_btn_edit
					: R.drawable.publish_btn_record);
		}
		img.setLayoutParams(new Gallery.LayoutParams(
				(int) mContext.getResources()
						.getDimension(R.dimen.galley_high), (int) mContext
						.getResources().getDimension(R.dimen.galley_high)));

		return img;
	}

	interface OnItemClickInterface {
		void onPhotoClick(int position);

		void onBtnClick(int position, boolean isSound);
	}

	/**
	 * Describes one gallery entry. By default it is a photo with an empty path and no sound.
	 */
	public static class LocPhotoInfo {
		private Type type = Type.PHOTO;
		private String path = "";
		private boolean hasSound = false;

		public Type getType() {
			return type;
		}

		public void setType(Type type) {
			this.type = type;
		}

		public String getPath() {
			return path;
		}

		public void setPath(String path) {
			this.path = path;
		}

		public boolean isHasSound() {
			return hasSound;
		}

		public void setHasSound(boolean hasSound) {
			this.hasSound = hasSound;
		}
	}
}
