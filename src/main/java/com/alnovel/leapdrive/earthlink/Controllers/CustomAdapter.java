/*
 * Binds file, album and in-progress upload entries to rows of a list or cells of a GridView; each
 * entry is a HashMap keyed by strings such as "CIName" and "CISize". getView picks a layout from
 * the parent view type, the upload flag and the owning controller. It reuses a convertView only
 * when its ViewHolder matches the needed kind, then fills name, size or progress, preview and
 * status icons. The class of the owning LinearLayout decides where cancel, icon and check-mark
 * taps go.
 */
package com.alnovel.leapdrive.earthlink.Controllers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alnovel.leapdrive.earthlink.Common.CommonIdentifiers;
import com.alnovel.leapdrive.earthlink.R;

import java.util.ArrayList;
import java.util.HashMap;

public class CustomAdapter extends ArrayAdapter<Object> {
    /**
     * Static, so all instances share it, and each constructor call replaces it with an inflater
     * from its own context.
     */
    private static LayoutInflater inflater = null;
    ArrayList<Object> mItems ;
	Context mContext;
	
	boolean isCheckMarkOn = false;
	boolean isGridCell = false;

	LinearLayout mParent;
	
	public CustomAdapter(Context context, int textViewResourceId,ArrayList<Object> items, LinearLayout parent) {
		super(context, textViewResourceId, items);
		
		this.mItems = items;
		mContext = context;
		mParent = parent;
		
		inflater = (LayoutInflater) getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		View vi=convertView;
		// Set on each call because one adapter may serve both a GridView and a list; only an exact
		// GridView counts, not a subclass.
		this.isGridCell = parent.getClass() == GridView.class;
		HashMap<String, Object> item = null; 
		
		boolean isCellUploading = false;
		try
		{
			// Guards a position past the end of the list while items are still being added;
			// convertView is returned unchanged, and it may be null.
			if(mItems.size() < (position + 1))
			{
				
				Log.e("CustomAdapter","mItems are filling !!!!!!!! --refreshing of view is skipped");
				
				return vi;
			}
			item =(HashMap<String, Object>) mItems.get(position);
			
		}
		catch (Exception e)
		{
			Log.d("CustomAdapter",e.toString());
		}
		
		if(item.get("CIIsUploading") != null)
		{
			isCellUploading = ((Boolean)item.get("CIIsUploading")).booleanValue();
		}
		
		
		Long size = null;
		Long uploadedSize = null;
		
		// CISize and CIUploadedSize are stored as decimal strings; a missing uploaded size is
		// treated as zero.
		if(isCellUploading)
		{
			size = new Long((String)item.get("CISize"));
			
			if(item.get("CIUploadedSize") ==null)
				uploadedSize = (long) 0;
			else
				uploadedSize = new Long((String)item.get("CIUploadedSize"));
			
			//upload finished
			if (size != null && uploadedSize != 0 && size.equals(uploadedSize))
			{
				// Zero uploaded bytes never count as finished. Once, say, 5000 of 5000 bytes are
				// reported, the flag is cleared in the shared map so later calls draw a normal
				// row, and the view is dropped because the upload layout no longer fits.
				isCellUploading = false;
				item.put("CIIsUploading", new Boolean(false)); 
				//force complete rebuild of cell
				vi = null;				
				
			}
		}
		
		//check if we can reuse this view instance
		if ((vi != null) && (isCellUploading && (((ViewHolder)vi.getTag()).progressIndicator == null)))
		{				
			// Only upload holders set progressIndicator, so any other recycled view cannot show
			// progress.
			vi = null;
		}
		else if ((vi != null) && !isCellUploading && ((ViewHolder)vi.getTag()).fileSize == null)
		{			
			// Upload holders leave fileSize null, so they are not reused for a plain row; grid
			// holders also leave it null, so a recycled grid cell is inflated again.
			vi = null;
		}
		
		
		ViewHolder holder = null;
		
		if (vi== null)
		{
			holder = new ViewHolder();
			
			// Grid takes precedence: an uploading item in a grid still gets the plain grid cell,
			// with no progress bar or cancel button.
			if( this.isGridCell || isCellUploading)
			{
				if(this.isGridCell)			
				{
					vi=inflater.inflate(R.layout.grid_file_item, null);
					holder.fileIcon = ((ImageView)vi.findViewById(R.id.gridImageView1));
					holder.fileName = ((TextView)vi.findViewById(R.id.fileGridName));
				}
				else
				{
					vi=inflater.inflate(R.layout.upload_file_item, null);
					
					holder.fileIcon = ((ImageView)vi.findViewById(R.id.fileItemIcon));
					holder.fileName = ((TextView)vi.findViewById(R.id.fileItemName));
					holder.cancel = ((Button) vi.findViewById(R.id.cancelButton));
					holder.progressIndicator = ((ProgressBar) vi.findViewById(R.id.progressIndicator));
					
					// The final copy lets the listener read the holder's current name text, which
					// is the key passed to cancelUploadForItemAtIndex. The button is disabled only
					// for the length of that call.
					final ViewHolder holder1 = holder;
					holder.cancel.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								if(mParent.getClass() == FilesViewController.class)
								{
									holder1.cancel.setEnabled(false);
									((FilesViewController)mParent).cancelUploadForItemAtIndex((String)holder1.fileName.getText());
									holder1.cancel.setEnabled(true);
								}
							}
						});
				}
				
			}
			else
			{
				// Uses instanceof, unlike the exact-class checks, so subclasses of
				// SelectElementsController also get the layout with a check-mark icon.
				if(mParent instanceof SelectElementsController)
					vi=inflater.inflate(R.layout.file_item_select, null);
				else
					vi=inflater.inflate(R.layout.file_item, null);
				
				holder.fileName = ((TextView)vi.findViewById(R.id.fileItemName));
				holder.fileIcon = ((ImageView)vi.findViewById(R.id.fileItemIcon));	
				
			}
						
			//file icon or checkMark
            if(mParent.getClass() == MoveFileController.class)
            {
            	holder.fileIcon.setClickable(true);
            	holder.fileIcon.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						((MoveFileController)mParent).selectImagePress(v);		            		
					}
				});
            }
            else if(mParent instanceof SelectElementsController)
            {
            	holder.checkMark = ((ImageView)vi.findViewById(R.id.fileItemCheckIcon));
    			
            	holder.checkMark.setClickable(true);
    			holder.checkMark.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						((SelectElementsController)mParent).selectImagePress(v);		            		
					}
				});
            }
            
			if(!this.isGridCell && !isCellUploading)
			{				
				holder.fileSize = ((TextView)vi.findViewById(R.id.fileItemSize));
				holder.fileDate = ((TextView)vi.findViewById(R.id.fileItemDate));
				holder.fileIsShared = ((ImageView)vi.findViewById(R.id.imageView1));
				holder.fileIsPublicShared = ((ImageView)vi.findViewById(R.id.imageView2));
				holder.fileISAlbumPart = ((ImageView)vi.findViewById(R.id.imageView3));
				holder.isFolder = ((ImageView)vi.findViewById(R.id.fileFolderIcon));
			}
						
			
			vi.setTag(holder);
		}
		else
		{
			holder=(ViewHolder)vi.getTag();
		}

		holder.fileName.setText((String) item.get("CIName"));
		// The row position is stored on the icon so the shared click handler can tell which item
		// was tapped.
		holder.fileIcon.setTag(Integer.valueOf(position));
		
		// An item without CISize is an album, and its size line shows the element count. With no
		// CIElementName, a count of 1 gets the albumesElement label and 3 gets albumesElements.
		if(item.get("CISize") == null)
		{
			//Album
			
			if(!this.isGridCell)
			{
				holder.fileSize.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
				holder.fileSize.setPadding(5, 0, 0, 0);			
				holder.fileDate.setVisibility(View.GONE);
				
				String end;
				if(item.containsKey("CIElementName"))
					end = (String)item.get("CIElementName");
				else 
				{                
                   if(Integer.valueOf(String.valueOf(item.get("CINumberOfElements"))) == 1)
                		   end = mContext.getString(R.string.albumesElement);
                   else
                	   end = mContext.getString(R.string.albumesElements);
				}
				
				holder.fileSize.setText( ( item.get("CINumberOfElements").toString()) + " " + end );
				
			}
			
			//preview image
			if(item.containsKey("isPreviewPresent") && !(Boolean) item.get("isPreviewPresent"))
			{
				// Reached when isPreviewPresent is present and false, where CIPreview holds
				// encoded image bytes. Otherwise, including when the key is missing, CIPreview is
				// a drawable resource id.
				byte [] blob = (byte[]) item.get("CIPreview");
                 
                if (blob != null)
                {
                    Bitmap bmp = BitmapFactory.decodeByteArray(blob, 0, blob.length);
                    
                    holder.fileIcon.setScaleType(ScaleType.CENTER_CROP);
                    holder.fileIcon.setImageBitmap( bmp );
                }
			}
			else
			{
				holder.fileIcon.setScaleType(ScaleType.CENTER_INSIDE);
				holder.fileIcon.setImageResource(((Integer)item.get("CIPreview")).intValue());
			}
		}
		else
		{
			if(!this.isGridCell && !isCellUploading)
			{
				holder.fileSize.setText((String) item.get("CISizeString"));			
				holder.fileDate.setText((String) item.get("date"));
			}
			else if(!this.isGridCell && isCellUploading)
			{
				//update progress
				if(uploadedSize<=size)
				{
					// Progress is a whole percentage: 250 of 1000 bytes gives 0.25 and a bar value
					// of 25. A zero size shows 0, and an uploaded count above the size leaves the
					// bar unchanged.
					if(size > 0)
					{
						float per = uploadedSize/(float)size;
						Float status=((float)100)*per;
						holder.progressIndicator.setProgress(status.intValue());
					}
					else
					{
						holder.progressIndicator.setProgress(0);
					}
					
				}				
			}
			
			//preview image
			if( !(Boolean) item.get("isPreviewPresent"))
			{
				byte [] blob = (byte[]) item.get("CIPreview");
                 
                if (blob != null)
                {
                    Bitmap bmp = BitmapFactory.decodeByteArray(blob, 0, blob.length);
                    
                    holder.fileIcon.setScaleType(ScaleType.CENTER_CROP);
                    holder.fileIcon.setImageBitmap( bmp );
                }
			}
			else
			{
				holder.fileIcon.setScaleType(ScaleType.CENTER_INSIDE);
				holder.fileIcon.setImageResource(((Integer)item.get("CIPreview")).intValue());
			}
		}
		
		//list
		if (!(this.isGridCell) && !isCellUploading)
		{
			// CIIsShared is an Integer flag, and any nonzero value shows the link icon;
			// CIIsPartAlbum is a Boolean. Each icon is cleared explicitly because a recycled view
			// may still show another row's icon.
			if( item.get("CIIsShared") == null || ((Integer)item.get("CIIsShared")).intValue()==0)
			{
				holder.fileIsShared.setImageDrawable(null);				
			}
			else
			{
				holder.fileIsShared.setImageResource(R.drawable.link);				
			}
			
			if( item.get("CIIsPartAlbum") == null || (Boolean) item.get("CIIsPartAlbum") == false )
			{				
				holder.fileISAlbumPart.setImageDrawable(null);
			}
			else
			{
				holder.fileISAlbumPart.setImageResource(R.drawable.album_part);
			}
			
			// Only directories and albums get the arrow icon; any other or missing type clears it.
			if( item.get("CIFileType") == null || !( item.get("CIFileType").equals(CommonIdentifiers.CIFileTypes.NSFileTypeDirectory) || item.get("CIFileType").equals(CommonIdentifiers.CIFileTypes.NSFileTypeAlbum)))
			{				
				holder.isFolder.setImageDrawable(null);
			}
			else
			{
				holder.isFolder.setImageResource(R.drawable.arrow);
			}
		}
		
		
		if(mParent instanceof SelectElementsController)
		{

			// When CICheckMark is present it is a drawable resource id; when it is absent the
			// check mark is hidden.
			holder.checkMark.setTag(Integer.valueOf(position));
			
			Object checkMark = item.get("CICheckMark");
			if(checkMark == null)
			{
				holder.checkMark.setVisibility(View.GONE);				
			}
			else
			{
				holder.checkMark.setVisibility(View.VISIBLE);
				holder.checkMark.setImageResource(((Integer) item.get("CICheckMark")).intValue());
			}
		}
		
		return vi;				
	}

	/**
	 * Caches the sub-views of one inflated cell in its tag. Fields stay null when the layout kind
	 * lacks them, and getView checks which are null to tell the kinds apart.
	 */
	public static class ViewHolder {		
		public TextView fileName;
		public TextView fileSize;
		public TextView fileDate;
		public ImageView fileIcon;
		public Button cancel;
		public ProgressBar progressIndicator;
		public ImageView fileIsShared;
		public ImageView fileIsPublicShared;
		public ImageView fileISAlbumPart;
		public ImageView isFolder;
		
		public ImageView checkMark;
	}
	
	
}
