/*
 * Feeds a Gallery with 70 dp square thumbnails built from a list of item maps. getView returns an
 * item's stored "ImageView" when one exists. Otherwise it builds a new view on each call, ignoring
 * convertView and not storing the new view back. The "isPreviewPresent" flag decides how
 * "CIPreview" is read: true means a drawable resource id, false means encoded image bytes decoded
 * with BitmapFactory.
 */
package com.alnovel.leapdrive.earthlink.Controllers;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.alnovel.leapdrive.earthlink.R;
import com.alnovel.leapdrive.earthlink.TeleiphoneMobileActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class SlideShowAdapter extends BaseAdapter{

	private Context mContext;

	// Item list; each item is a map holding the preview and an optional ready-made ImageView.
	ArrayList<Object> mItems;
	/**
	 * Background resource from the first attribute of the GalleryTheme styleable, or 0 when that
	 * attribute is unset.
	 */
	int GalItemBg;
	LinearLayout mParent;

	public SlideShowAdapter(Context c, LinearLayout parent, ArrayList<Object> items) {
		mContext = c;
		mParent = parent;
		mItems = items;
		TypedArray typArray = c.obtainStyledAttributes(R.styleable.GalleryTheme);
		GalItemBg = typArray.getResourceId(0, 0); 
	}

	public int getCount() {
		return mItems.size(); 
	}

	public Object getItem(int position) {
		return mItems.get(position);
	}

	public long getItemId(int position) {
		return position;
	}


	public View getView(int position, View convertView, ViewGroup parent) { 
		HashMap<String, Object> item = (HashMap<String, Object>)mItems.get(position);

		ImageView imageView = (ImageView)item.get("ImageView");
		if( imageView != null)
		{
			return imageView;
		}

		imageView = new ImageView(mContext); 
		imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		imageView.setAdjustViewBounds(true);

		float scale = TeleiphoneMobileActivity.getgAppContext().getResources().getDisplayMetrics().density;
		// Converts 70 dp to pixels, rounding to nearest: at density 1.5 this is 70*1.5+0.5 =
		// 105.5, cast to 105.
		imageView.setLayoutParams(new Gallery.LayoutParams((int) (70 * scale+0.5f), (int) (70 * scale+0.5f)));
		imageView.setBackgroundResource(GalItemBg);
		// The flag must be present, because unboxing a missing value throws. A null byte array
		// leaves the view with only its background.
		if( !(Boolean)item.get("isPreviewPresent") )
		{
			byte[] blob = (byte[]) item.get("CIPreview");
			if (blob != null)
			{
				Bitmap bm = BitmapFactory.decodeByteArray(blob, 0, blob.length);
				imageView.setImageBitmap(bm);
			}
		}
		else
		{
			imageView.setImageResource((Integer) item.get("CIPreview"));
		}

		return imageView; 
	}  

}
