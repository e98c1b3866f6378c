/*
 * Supplies square thumbnail ImageViews for a Gallery from a list of item maps. getView ignores
 * convertView and returns any view already stored in the item under "ImageView". Otherwise it
 * builds a new ImageView with the themed gallery background and a preview that is either decoded
 * bytes or a drawable resource.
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

public class ImageAdapter extends BaseAdapter {
    /**
     * Resource id of the first attribute in GalleryTheme, or 0 when the theme does not set it.
     */
    int GalItemBg;
    private Context mContext;
    ArrayList<Object> mItems;
    
	LinearLayout mParent;

    public ImageAdapter(Context c, LinearLayout parent, ArrayList<Object> items) {
    	
        this.mContext = c;
        this.mParent = parent;
        this.mItems = items;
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
        // Positions double as ids, so an id follows the item's place in the list.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        
    	
    	HashMap<String, Object> item =(HashMap<String, Object>) mItems.get(position);
    	ImageView imageView = (ImageView) item.get("ImageView");
    	if(imageView!=null)
    		return imageView;
    	
    	if(imageView == null)
    	{
	    	imageView = new ImageView(mContext);
	        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
	        imageView.setAdjustViewBounds(true);
	        
	        // Converts the 70dp size to pixels, rounding to nearest: at density 1.5, 70 * 1.5 +
	        // 0.5 = 105.5, which truncates to 105 px.
	        final float scale = TeleiphoneMobileActivity.getgAppContext().getResources().getDisplayMetrics().density;
	        
	        // 70dp square cell
	        imageView.setLayoutParams(new Gallery.LayoutParams( (int) (70 * scale + 0.5f), (int) (70 * scale + 0.5f)));
			
	        imageView.setBackgroundResource(GalItemBg);
	        // A false isPreviewPresent means CIPreview holds encoded image bytes; true means it
	        // holds a drawable resource id.
	        if( !((Boolean) item.get("isPreviewPresent")))
	        {
	        	byte [] blob = (byte[]) item.get("CIPreview");
	            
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
	        
	    }
    	
    	return imageView;
        
    }

}
