/*
 * A LinearLayout screen that lists the device's contacts that have at least one phone number, and
 * lets the user pick one. On first draw, dispatchDraw shows a spinner and starts a background
 * thread running loadContactList. That method queries visible contacts sorted by localized name,
 * runs one phone query per contact, and keeps only contacts with numbers. It then posts the result
 * to the UI thread, which refills the list behind the SimpleAdapter and hides the spinner. Tapping
 * a row goes back through the activity's onBackPressed and, if the parent is a
 * CreateSMSViewController, passes it that contact's first number.
 */
package com.alnovel.leapdrive.earthlink.Controllers;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.drawable.AnimationDrawable;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.alnovel.leapdrive.earthlink.R;
import com.alnovel.leapdrive.earthlink.TeleiphoneMobileActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class AddTelNumberViewController extends LinearLayout {

    /**
     * Each constant carries a fixed int, 1 to 3, which value() returns.
     */
    public enum ViewState {
        ViewStateAllAddressBook(1),
        ViewStateDeviceAddressBook(2),
        ViewStateServerAddressBook(3);

        private int value;    

        private ViewState(int value) {
                this.value = value;
        }
        public int value() {
            return value;
        }
    }

    private Context mContext;
    private ListView mContactList;
    private Button mCancelButton;
    private ImageView mProgressIndicator;
    private AnimationDrawable mFrameAnimation;
    /**
     * Set to false on the first dispatchDraw, so the contact load starts only once however often
     * the view redraws.
     */
    private boolean mFirstAppearing = true;
    /**
     * The adapter's backing list. Each entry maps "name" to a String and "telephones" to a
     * non-empty ArrayList of numbers. It is changed only inside the Runnable that loadContactList
     * posts to the UI thread.
     */
    private ArrayList<HashMap<String, Object>> mCurrentAddressBook;

    /**
     * Held as Object. itemWasSelected compares its exact class, so a subclass of
     * CreateSMSViewController would not receive the number.
     */
    private Object mParent;
    private SimpleAdapter mAdapter;

    boolean mDeviceAddressBookLoadingFinished;
    public AddTelNumberViewController(Context context, Object parent) {
        super(context);
        mParent = parent;
        mContext = context;
        // Created before setupView because the adapter is bound to this exact list instance.
        mCurrentAddressBook = new ArrayList<HashMap<String, Object>>();
        mDeviceAddressBookLoadingFinished = false;
        setupView();
    }

    public void setupView() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.add_telephone_view_controller, this, true);

        mProgressIndicator = (ImageView) findViewById(R.id.progressIndicator);
        mProgressIndicator.setBackgroundResource(R.anim.indicator);
        // The cast works only because R.anim.indicator, set as the background just above, inflates
        // to an AnimationDrawable.
        mFrameAnimation = (AnimationDrawable) mProgressIndicator.getBackground();
        mProgressIndicator.setVisibility(INVISIBLE);

        mCancelButton = (Button) findViewById(R.id.addEmailcancelButton);
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // cancelButtonPress runs 200 ms after the click, posted through the button, not
                // directly inside onClick.
                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        cancelButtonPress();
                    }
                }, 200);
            }
        });

        mContactList = (ListView)findViewById(R.id.contactsListView);
        // Only the "name" key is bound to a row view. The "telephones" entry is read back by
        // position in itemWasSelected.
        mAdapter = new SimpleAdapter(
            mContext,
            mCurrentAddressBook,
            R.layout.contact_item,
            new String[] {"name"},
            new int[] {R.id.visitor_info} );

        mContactList.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();

        mContactList.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                itemWasSelected(position);
            }
        });
    }

    @Override
    protected void dispatchDraw(Canvas canvas){
        super.dispatchDraw(canvas);
        if(mFirstAppearing){
            mFirstAppearing = false;
            mFrameAnimation.start();
            mProgressIndicator.setVisibility(VISIBLE);

            Thread thread = new Thread() {
                @Override
                public void run() {
                    loadContactList();
                }
            };
            thread.start();
        }
    }

    private void loadContactList() {
        // The adapter was built on mCurrentAddressBook, so that list is cleared and filled in place
        // rather than replaced, on the UI thread once this list is complete.
        final ArrayList<HashMap<String, Object>> addressBook = new ArrayList<HashMap<String, Object>>();
        ContentResolver cr = mContext.getContentResolver();
        String selection = ContactsContract.Contacts.IN_VISIBLE_GROUP + " = '1'";
        String sortOrder = ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC";
        // Only contacts in a visible group are returned, ordered by display name under localized
        // collation.
        Cursor cursor = cr.query(ContactsContract.Contacts.CONTENT_URI, null, selection, null, sortOrder);
        while (cursor.moveToNext()) {
            HashMap<String, Object> recordDict = new HashMap<String, Object>();
            String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID)) ;
            String name = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
            recordDict.put("name", name);

            ArrayList<String> telList = new ArrayList<String>();
            // One query per contact, matching Phone.CONTACT_ID against the id string read above. A
            // contact with three numbers yields three rows here.
            Cursor telephones =
                    mContext.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            null,
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactId,
                            null, null);

            while (telephones.moveToNext()) {
                String tel = telephones.getString(telephones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                telList.add(tel);
            }
            telephones.close();
            // Contacts without numbers are dropped. List positions therefore count only contacts
            // with numbers, and every kept entry has at least one number for get(0) in
            // itemWasSelected.
            if(telList.size() > 0) {
                recordDict.put("telephones", telList);
                addressBook.add(recordDict);
            }
        }
        cursor.close();
        // Posting to the list's handler moves the swap onto the UI thread. The adapter's list is
        // cleared and refilled there, then notifyDataSetChanged runs in the same Runnable.
        mContactList.post(new Runnable() {
            @Override
            public void run() {
                mCurrentAddressBook.clear();
                mCurrentAddressBook.addAll(addressBook);
                mAdapter.notifyDataSetChanged();
                mFrameAnimation.stop();
                mProgressIndicator.setVisibility(INVISIBLE);
            }
        });
    }

    /****************** Callbacks **********************/
    private void cancelButtonPress() {
        ((TeleiphoneMobileActivity) mContext).onBackPressed();
    }

    private void itemWasSelected(int index) {
        // index is the clicked ListView position, which matches an index in mCurrentAddressBook.
        // The numbers are read before onBackPressed so the chosen number is already in hand when
        // it is passed on.
        ArrayList<String> tels = (ArrayList<String>)mCurrentAddressBook.get(index).get("telephones");
        ((TeleiphoneMobileActivity) mContext).onBackPressed();

        if(mParent.getClass() == CreateSMSViewController.class) {
            ((CreateSMSViewController) mParent).addTelNumber(tels.get(0));
        }
    }
}
