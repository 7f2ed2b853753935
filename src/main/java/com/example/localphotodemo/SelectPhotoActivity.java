/*
 * Loads the id and file path of every image in the external MediaStore into photos, newest
 * modified first, and shows them in a grid whose thumbnails load on a three-thread pool. Tapping a
 * cell toggles it in selected, which is capped at the "count" extra, and the OK button label shows
 * selected/count. OK returns selected; the back button closes with no result set, so the caller
 * sees RESULT_CANCELED.
 */
package com.example.localphotodemo;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.example.localphotodemo.bean.PhotoInfo;
import com.example.localphotodemo.bean.PhotoSelectedSerializable;
import com.wu.family.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Picks several pictures of the device (MediaStore, newest first). Extras in: "count", how many
 * may still be picked, and "maxLimit", the overall cap. Result: RESULT_OK with the extra "list",
 * a PhotoSelectedSerializable of the picked pictures in the order they were tapped.
 */
public class SelectPhotoActivity extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	/**
	 * How many pictures may be picked now; with the default 0 every tap is refused.
	 */
	private int count;
	private int maxLimit;
	private List<PhotoInfo> photos = new ArrayList<PhotoInfo>();
	/**
	 * Picks in tap order. PhotoInfo has no equals of its own, so contains and remove match by
	 * identity, which works because entries are always taken from photos.
	 */
	private List<PhotoInfo> selected = new ArrayList<PhotoInfo>();
	private PhotoAdapter adapter;
	private Button btnOk;
	/**
	 * Loads thumbnails off the UI thread; shut down in onDestroy, which interrupts loads still
	 * running.
	 */
	private ExecutorService executorService = Executors.newFixedThreadPool(3);
	/**
	 * Created on the UI thread, so thumbnails posted to it are set on that thread.
	 */
	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_selectphoto);
		count = getIntent().getIntExtra("count", 0);
		maxLimit = getIntent().getIntExtra("maxLimit", 0);

		Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA }, null, null,
				MediaStore.Images.Media.DATE_MODIFIED + " desc");
		if (cursor != null) {
			while (cursor.moveToNext()) {
				PhotoInfo info = new PhotoInfo();
				info.setImage_id(cursor.getInt(0));
				info.setPath_absolute(cursor.getString(1));
				photos.add(info);
			}
			cursor.close();
		}

		GridView gridView = (GridView) findViewById(R.id.gridview);
		adapter = new PhotoAdapter();
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(this);
		findViewById(R.id.btnBack).setOnClickListener(this);
		btnOk = (Button) findViewById(R.id.btnOk);
		btnOk.setOnClickListener(this);
		showCount();
	}

	private void showCount() {
		btnOk.setText("完成(" + selected.size() + "/" + count + ")");
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		PhotoInfo info = photos.get(position);
		// A second tap on a picked picture unpicks it; a new pick at the cap is refused with a
		// toast. Example: count 3 with 3 picked, tapping a fourth shows the toast and leaves
		// selected unchanged.
		if (selected.contains(info)) {
			selected.remove(info);
		} else if (selected.size() >= count) {
			Toast.makeText(this, "最多只能选择" + maxLimit + "张图片", Toast.LENGTH_SHORT).show();
		} else {
			selected.add(info);
		}
		// Refreshes the check marks in all visible cells, then the counter.
		adapter.notifyDataSetChanged();
		showCount();
	}

	@Override
	public void onClick(View v) {
		if (v == btnOk) {
			PhotoSelectedSerializable pss = new PhotoSelectedSerializable();
			pss.setList(selected);
			Intent data = new Intent();
			data.putExtra("list", pss);
			setResult(RESULT_OK, data);
		}
		finish();
	}

	@Override
	protected void onDestroy() {
		executorService.shutdownNow();
		super.onDestroy();
	}

	class PhotoAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return photos.size();
		}

		@Override
		public Object getItem(int position) {
			return photos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = getLayoutInflater().inflate(R.layout.item_selectphoto, null);
			final ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView);
			final PhotoInfo info = photos.get(position);
			convertView.findViewById(R.id.selectImage).setVisibility(
					selected.contains(info) ? View.VISIBLE : View.GONE);
			// The tag tells a recycled view which picture it shows now, so a late thumbnail for
			// another picture is dropped.
			if (info != imageView.getTag()) {
				imageView.setTag(info);
				imageView.setImageBitmap(null);
				// Only runs when the view is bound to a different picture, so rebinding the same
				// cell does not reload its thumbnail.
				executorService.submit(new Runnable() {
					public void run() {
						final Bitmap bitmap = MediaStore.Images.Thumbnails.getThumbnail(getContentResolver(),
								info.getImage_id(), MediaStore.Images.Thumbnails.MINI_KIND, null);
						handler.post(new Runnable() {
							public void run() {
								if (imageView.getTag() == info)
									imageView.setImageBitmap(bitmap);
							}
						});
					}
				});
			}
			return convertView;
		}
	}
}
