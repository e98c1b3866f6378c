/*
 * An ArrayAdapter that renders a list of maps as either letter header rows or contact rows. A map
 * with a "header" key is a header. getView reuses convertView only when its ViewHolder is of the
 * same kind, and otherwise inflates the matching layout. Contact rows show the name, or the first
 * email if the name is empty, plus a select icon taken from the "CIPreview" resource id or a
 * default drawable. applyHeaders inserts header maps into the same list the adapter was built on.
 */
package com.alnovel.leapdrive.earthlink.Controllers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alnovel.leapdrive.earthlink.R;

import java.util.ArrayList;
import java.util.HashMap;

public class ContactsAdapter extends ArrayAdapter<HashMap<String,Object>>  {

    ArrayList<HashMap<String,Object>> mItems;
    Context mContext;
    /**
     * Static, so all instances share it. Each constructor call replaces it.
     */
    private static LayoutInflater inflater=null;
    LinearLayout mParent;
    /**
     * A single listener serves every row. The only row-specific data it receives is the clicked
     * icon, whose tag holds the row position.
     */
    View.OnClickListener mOnClickListener;

    public ContactsAdapter(Context context, int textViewResourceId,
                     ArrayList<HashMap<String,Object>> items, LinearLayout parent) {
        super(context, textViewResourceId, items);
        this.mItems = items;
        this.mContext = context;
        this.mParent = parent;

        mOnClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((AddEmailViewController )mParent).selectImagePress(v);

            }
        };

        inflater = (LayoutInflater)this.getContext().
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        boolean isHeader = false;

        HashMap<String,Object> item = mItems.get(position);
        if(item.get("header") != null){
            isHeader = true;
        }

        // Header and contact rows use different layouts, so a recycled view is kept only when its
        // holder's isHeader flag matches this row.
        if(convertView == null || ((ViewHolder)vi.getTag()).isHeader != isHeader) {
            ViewHolder viewHolder = new ViewHolder();
            if(isHeader){
                vi = inflater.inflate(R.layout.contacts_list_header, null);
                viewHolder.visitorInfo = (TextView)vi.findViewById(R.id.contacts_list_header_title);
                viewHolder.isHeader = true;
            }else {
                vi = inflater.inflate(R.layout.contact_item, null);
                viewHolder.visitorInfo = (TextView)vi.findViewById(R.id.visitor_info);
                viewHolder.selectIcon = (ImageView)vi.findViewById(R.id.selectIcon);
                viewHolder.selectIcon.setTag(position);
                viewHolder.isHeader = false;
            }
            vi.setTag(viewHolder);
        }

        ViewHolder holder = (ViewHolder)vi.getTag();
        String name = (String)item.get("name");
        ArrayList<String> emails = (ArrayList<String>)item.get("emails");

        // name must be non-null. When it is empty, the map must hold a non-empty "emails" list,
        // whose first entry is shown instead.
        if(name.length() > 0) {
            holder.visitorInfo.setText(name);
        }else {
            holder.visitorInfo.setText(emails.get(0));
        }

        if(!isHeader){
            // check image
            Object preview = item.get("CIPreview");
            if(preview != null){
                holder.selectIcon.setImageResource((Integer)preview);
            }else {
                holder.selectIcon.setImageResource(R.drawable.white_round_blue_stroke);
            }
            // The tag is reset on every bind because a recycled view still carries the previous
            // row's position.
            holder.selectIcon.setTag(position);


            // The click listener is attached only when the parent's class is exactly
            // AddEmailViewController, which matches the cast inside onClick.
            if(mParent.getClass() == AddEmailViewController.class){
                holder.selectIcon.setClickable(true);
                holder.selectIcon.setOnClickListener(mOnClickListener);
            }
        }

        return vi;
    }

    /**
     * Every name must be non-empty, because substring(0,1) is taken from it. The match is
     * case-sensitive. Example, Adam, Alice, Bob: at i=0, letter is null, so header "A" is inserted
     * at 0. At i=1 and 2, Adam and Alice start with "A". At i=3, Bob gets header "B" inserted
     * before it. Each inserted header is passed over because i moves on to the entry that follows
     * it.
     */
    public void applyHeaders(){
        String letter = null;
        for(int i = 0; i < mItems.size(); i++){
            String name = mItems.get(i).get("name").toString();
            if(letter == null || !name.startsWith(letter)){
                letter = name.substring(0,1);
                HashMap<String,Object> hdr = new HashMap<String, Object>();
                hdr.put("name", letter);
                hdr.put("header", "true");
                mItems.add(i, hdr);
            }
        }
    }

    public static class ViewHolder
    {
        public TextView visitorInfo;
        public ImageView selectIcon;
        public boolean isHeader;
    }
}
