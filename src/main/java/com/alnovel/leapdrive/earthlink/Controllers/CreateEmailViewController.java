/*
 * Implements a compose screen that shares an album or an item by email. Send splits the To and CC
 * fields on spaces into addresses. Each address that did not come through addEmailAddress gets a
 * visitor account from RequestManager. A ShareManager then shares mPath with the nonblank
 * addresses, and the activity goes back. The plus button pushes an AddEmailViewController, built
 * with this controller, onto the parent ViewFlipper. The code assumes that parent is a ViewFlipper
 * and that the context is a TeleiphoneMobileActivity.
 */
package com.alnovel.leapdrive.earthlink.Controllers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.alnovel.leapdrive.earthlink.Common.RequestManager;
import com.alnovel.leapdrive.earthlink.Common.ShareManager;
import com.alnovel.leapdrive.earthlink.R;
import com.alnovel.leapdrive.earthlink.TeleiphoneMobileActivity;
import com.alnovel.leapdrive.earthlink.utils.Utils;

import java.util.ArrayList;
import java.util.HashSet;

public class CreateEmailViewController extends LinearLayout {

    private Context mContext;
    private Button mCancelButton;
    private Button mSendButton;
    private Button mAddEmailButton;
    private String mPath;
    /**
     * Reused on every send: it is cleared, filled with the raw split tokens, then replaced by only
     * the nonblank ones.
     */
    private ArrayList<Object> mEmails;
    
    private TextView mToText;
    private TextView mCopyTextField;
    private TextView mSubjectText;
    private TextView mMailBodyText;

    private TextView mHeaderLabel;
    private LinearLayout mMailBodyLayout;

    /**
     * Addresses that came in through addEmailAddress. Tokens found here skip visitor creation when
     * sending; the match is on the exact string.
     */
    private HashSet mEmailsFromAddressBooks;

    /**
     * Picks album sharing or single-item sharing in sendButtonPress; mPath is the one album or
     * item handed to ShareManager.
     */
    private boolean mShareAlbum;
    
    public CreateEmailViewController(Context context, String forPath, boolean shareAlbum) {
        super(context);
        this.mContext = context;
        this.mShareAlbum = shareAlbum;
        mPath = forPath;
        mEmails = new ArrayList<Object>();
        mEmailsFromAddressBooks = new HashSet(); 
        setupView();
    }
    
    public void setupView() {
        Log.d("Create email", "setupView");
        LayoutInflater inflater = (LayoutInflater)this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the inflated children become children of this layout and the
        // findViewById calls below find them.
        inflater.inflate(R.layout.create_email_controller, this, true);
        
        mCancelButton = (Button)findViewById(R.id.cancelButton); 
        mCancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cancel action runs 200 ms after the tap through the view's message queue,
                // not inside onClick.
                v.postDelayed(new Runnable(){
                    @Override
                    public void run() {
                        cancelButtonPress();
                    }
                }, 200);
               
            }
        });

        mSendButton = (Button)findViewById(R.id.sendButton); 
        mSendButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Send is also delayed 200 ms; sendButtonPress only disables the button once it
                // actually runs.
                v.postDelayed(new Runnable(){
                    @Override
                    public void run() {
                        sendButtonPress();
                    }
                }, 200);
            }
            });

        mAddEmailButton = (Button)findViewById(R.id.plusButton);
        mAddEmailButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                addEmailButtonPress();
            }
            });
       
        mToText = (TextView)findViewById(R.id.toText);
        mToText.setSingleLine();       
        mCopyTextField = (TextView)findViewById(R.id.CCEditText);
        mHeaderLabel = (TextView)findViewById(R.id.mHeaderLabel);
        mHeaderLabel.setSingleLine();     
        // A long subject shown in the header is cut in the middle with an ellipsis so it stays on
        // one line.
        mHeaderLabel.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        mSubjectText = (TextView)findViewById(R.id.themeEditText);

        
        mSubjectText.addTextChangedListener(new TextWatcher() {
            
            @Override
            public void afterTextChanged(Editable s) {
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Header mirrors the subject, or the default title when it is blank
                if (mSubjectText.getText().toString().trim().equals("")) {
                    // Example: a subject of "  " trims to "", so the default sharingHeader title
                    // shows, while "  Trip " shows "Trip".
                    mHeaderLabel.setText(R.string.sharingHeader);
                } else {
                    mHeaderLabel.setText(mSubjectText.getText().toString().trim());
                }

            }
        });
        
        
        mMailBodyText = (TextView)findViewById(R.id.messageEditText);
        mMailBodyLayout = (LinearLayout)findViewById(R.id.MailBodyLayout);
        mMailBodyLayout.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // A tap anywhere in the body area moves focus to the message field.
                mMailBodyText.requestFocus();
                
            }
        });
        
        
    }
    
    public void hideSoftKeyboard(){
            Log.d("hideSoftKeyboard", "___");
        InputMethodManager imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the message field's window token, so it closes the keyboard for the window holding
        // this screen.
        imm.hideSoftInputFromWindow(mMailBodyText.getWindowToken(), 0);
        
    }

    /**
     * Casts the context to TeleiphoneMobileActivity; any other context type throws
     * ClassCastException.
     */
    void cancelButtonPress() {
        ((TeleiphoneMobileActivity)mContext).onBackPressed();
    }
    
    void sendButtonPress() {
 
        // Only a fully empty To field gets the alert. A To field holding only spaces passes,
        // yields no addresses, and leaves the screen open with Send enabled.
        if (mToText.getText().length()!=0) {
        mSendButton.setEnabled(false);
        String mailTextBox = mToText.getText().toString();
        mailTextBox = mailTextBox.concat(" "+mCopyTextField.getText().toString());
        mEmails.clear();
        String[] mails = mailTextBox.split(" ");
        int i;
        for (i = 0; i < mails.length; i++)
            mEmails.add(mails[i]);

        i = 0;
        ArrayList<String> temporaryArray = new ArrayList<String>();
        while (i < mEmails.size()) {
           
            String address =((String)mEmails.get(i)).replace(" ", "");
            if(address.length()==0){
                
                i++;
                continue;
            }
            temporaryArray.add(address);

            // Addresses typed by hand get a visitor account
            if (!mEmailsFromAddressBooks.contains(address)) {
                
                // The address goes in as both the first and the third argument, with "." as the
                // second and an 8-character generated password. This runs once per token, so a
                // hand-typed address repeated twice is requested twice.
                RequestManager.defaultManager().createVisitorWithFirstName(address, ".", address, 
                        Utils.createPasswordStringWithLength(8L));
                
            }
            
          i++;
            
        }
        
        // mEmails now holds the nonblank addresses in typed order; duplicates are kept.
        mEmails.clear();
        mEmails.addAll(temporaryArray);

        // When every token was blank, Send is re-enabled and nothing is shared.
        if (mEmails.size() == 0)    {
            mSendButton.setEnabled(true);
    	}     else  {
            ShareManager shareManager  = new ShareManager(mContext, mPath,null,false,false,mShareAlbum,false);

            if (mShareAlbum) {
                String subject;
                // For album sharing an empty subject or body becomes a single space; item sharing
                // passes them as typed, even when empty.
                if (mSubjectText.getText().toString().length() == 0 ) {
                    subject = " ";
                } else {
                    subject = mSubjectText.getText().toString();
                }
                
                String text;
                if (mMailBodyText.getText().toString().length() == 0) {
                    text = " ";
                } else { 
                    text = mMailBodyText.getText().toString();
                }
                
                ArrayList<Object> albums = new ArrayList<Object>();                
                // The album list holds only mPath.
                albums.add(mPath);
                
               shareManager.shareAlbumAndSendEmails(
                        albums, 
                        mEmails, 
                        subject, 
                        text);
            } else {
                shareManager.shareItemAndSendEmails(mEmails, mSubjectText.getText().toString(), mMailBodyText.getText().toString());                        

            }

            // Send is re-enabled and the screen closes as soon as the share calls return.
            mSendButton.setEnabled(true);
            
            ((TeleiphoneMobileActivity)mContext).onBackPressed();
    	}
        
        } else {
             AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
             alert.setMessage(R.string.emptyEmailAlert);
             // The alert cannot be dismissed by back or outside taps, only by OK.
             alert.setCancelable(false);
             alert.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog,int id) {
                }
             });
             alert.create();
             // Builder.show() creates and shows the dialog itself.
             alert.show();
        }
    }
    
    void addEmailButtonPress() {
        // The count is read before adding, so it equals the new child's index. Example: with 2
        // children the new one lands at index 2 and is displayed.
        int countOfViews = ((ViewFlipper)(this.getParent())).getChildCount();
        ((ViewFlipper)(this.getParent())).addView(new AddEmailViewController(mContext, this));
        ((ViewFlipper)(this.getParent())).setDisplayedChild(countOfViews);
    }

    public void addEmailAddress(String email)
    {
        String mail = mToText.getText().toString().concat(" ").concat(email);
        mToText.setText(mail);
        // Records the exact string so sendButtonPress creates no visitor for it.
        mEmailsFromAddressBooks.add(email);
    }
    
}
