// Stand-in for the maker-changed uk.co.senab.photoview.gallery.CustomGallery (the stock PhotoView
// library has no gallery package): a Gallery of zoomable photos. While the selected photo is zoomed
// (it can scroll) or a second finger is down, the gesture goes to the photo (pinch, pan, double tap);
// otherwise the Gallery pages, one photo per fling, and taps reach its OnItemClickListener.
package uk.co.senab.photoview.gallery;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;

public class CustomGallery extends Gallery {
	/** the current gesture belongs to the selected photo */
	private boolean toPhoto;

	public CustomGallery(Context context) {
		super(context);
	}

	public CustomGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// every event comes to onTouchEvent, which shares it with the selected photo
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		View photo = getSelectedView();
		if (photo != null) {
			int action = ev.getActionMasked();
			if (action == MotionEvent.ACTION_DOWN) {
				toPhoto = photo.canScrollHorizontally(1) || photo.canScrollHorizontally(-1)
						|| photo.canScrollVertically(1) || photo.canScrollVertically(-1);
			} else if (action == MotionEvent.ACTION_POINTER_DOWN && !toPhoto) {
				// a pinch: the Gallery lets go of its drag and the photo takes the rest
				MotionEvent cancel = MotionEvent.obtain(ev);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.onTouchEvent(cancel);
				cancel.recycle();
				toPhoto = true;
			}
			MotionEvent e = MotionEvent.obtain(ev);
			e.offsetLocation(-photo.getLeft(), -photo.getTop());
			photo.onTouchEvent(e);
			e.recycle();
			if (toPhoto)
				return true;
		}
		return super.onTouchEvent(ev);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		onKeyDown(velocityX > 0 ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT, null);
		return true;
	}
}
