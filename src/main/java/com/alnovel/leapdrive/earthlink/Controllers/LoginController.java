/*
 * Builds the login form as a LinearLayout. It reads three browser URLs from a private info.plist,
 * inflates the login layout, and fills in stored credentials when "remember me" is on. The login
 * button is enabled only while both fields hold text. loginButtonPress shows a spinner, hides
 * LinearLayout08 and locks the controls, then calls the host activity's logInWithUserName on a new
 * thread and restores the controls on the UI thread afterwards. The context must be a
 * TeleiphoneMobileActivity, because the click handlers and the login thread cast it to that type.
 */
package com.alnovel.leapdrive.earthlink.Controllers;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alnovel.leapdrive.earthlink.Common.Plist;
import com.alnovel.leapdrive.earthlink.Common.Preferences;
import com.alnovel.leapdrive.earthlink.R;
import com.alnovel.leapdrive.earthlink.TeleiphoneMobileActivity;
import com.alnovel.leapdrive.earthlink.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public class LoginController extends LinearLayout {
    public static final String TAG                  = "LoginController";

    private Context       mContext;
    private AnimationDrawable      mFrameAnimation;
    private Button                 mLoginButton;
    private Button                 mForgotPasswordButton;
    private Button                 mRegistrationButton;
    private Button                 mHomePageButton;

    private ImageView              mProgressIndicator;
    private CheckBox               mRemember;
    private EditText               mUsernameEditText;
    private EditText               mPasswordEditText;
    
    /**
     * These three fields are filled only from info.plist, and the key names differ from the field
     * names: CreateAccUrl comes from ServiceInfoURL, PassRecoveryUrl from AccountInfoURL and
     * HomePageUrl from CustomerURL. A field stays null if the file can't be read or its key is
     * absent, and is passed to launchBrowser as it is.
     */
    public String HomePageUrl;
    public String PassRecoveryUrl;
    public String CreateAccUrl;

    /**
     * Both constructors store the context before calling setupView, because setupView reads
     * mContext.
     */
    public LoginController(Context context, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;
        setupView();
    }

    public LoginController(Context context) {
        super(context);

        mContext = context;
        setupView();
    }

    /**
     * Runs once from each constructor. Calling it again would inflate the login layout a second
     * time into this view and attach listeners to whichever views findViewById returns first.
     */
    public  void setupView() {
    	
    	Map<String, Object> plistContainer = null;
    	InputStream infoPlistInputStream = null;
    	
    	try {
    		infoPlistInputStream = TeleiphoneMobileActivity.getPrivateFileInputStream("info.plist");
			plistContainer = (Map<String, Object>) Plist.load(infoPlistInputStream);
		} catch (IOException ioe) {
			Log.d(TAG, "Can not load info.plist with exception ", ioe);
		} finally {
			Utils.silentClose(infoPlistInputStream);
		}
		
		if (plistContainer != null && plistContainer instanceof Map) {
			CreateAccUrl = (String) plistContainer.get("ServiceInfoURL");
			PassRecoveryUrl = (String) plistContainer.get("AccountInfoURL");
			HomePageUrl = (String) plistContainer.get("CustomerURL");
		} 
		
        LayoutInflater mLayoutInflater = (LayoutInflater) this.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mLayoutInflater.inflate(R.layout.login, this, true);
        
        mRemember = (CheckBox) findViewById(R.id.mRememberCheckBox);
        // The checkbox starts from the stored preference. The click listener below writes each
        // change back at once, so the setting changes even if no login follows.
        mRemember.setChecked(Preferences.defaultPreferences().shouldRememberMe());
        
        mRemember.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.d(TAG, "mRemember clicked");
                Preferences.defaultPreferences().setShouldRememberMe(
                        mRemember.isChecked());
            }
        });
        
        mProgressIndicator = (ImageView)findViewById(R.id.loginProgressImage);
        // The spinner frames become the image background, tinted with IndicatorColor using
        // MULTIPLY. The image stays invisible, with LinearLayout08 in its place, until a login
        // starts. That visibility also serves as the "login running" test in the password field's
        // editor listener.
        mProgressIndicator.setBackgroundResource(R.anim.indicator);
        mFrameAnimation = (AnimationDrawable)mProgressIndicator.getBackground();
        mFrameAnimation.setColorFilter(mContext.getResources().getColor(R.color.IndicatorColor), PorterDuff.Mode.MULTIPLY);
        mProgressIndicator.setVisibility(View.INVISIBLE);
        findViewById(R.id.LinearLayout08).setVisibility(View.VISIBLE);

        mLoginButton = (Button) findViewById(R.id.LoginButton);
        mUsernameEditText = (EditText) findViewById(R.id.UserNameEditText);
        mPasswordEditText = (EditText) findViewById(R.id.PasswordEditText);
        
        // Stored credentials are copied into the fields only when remember-me is on. Otherwise
        // both fields keep the layout's initial text.
        if (mRemember.isChecked()) {
            mUsernameEditText.setText(Preferences.defaultPreferences().username());
            mPasswordEditText.setText(Preferences.defaultPreferences().password());
        }

		// The first enable state has to be worked out here, because the fields were filled before
		// the watcher below is attached. For example, a stored username "bob" with an empty stored
		// password leaves the button disabled.
		if (mUsernameEditText.getText().toString().equals("")
				|| mPasswordEditText.getText().toString().equals("")) {
			mLoginButton.setEnabled(false);
		} else {
			mLoginButton.setEnabled(true);
		}

        TextWatcher loginTextWatcher = new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                    int count, int after) {
            }

            // The same watcher is attached to both fields, so it checks both of them rather than
            // only the changed text s.
            public void onTextChanged(CharSequence s, int start,
                    int before, int count) {
        		if (mUsernameEditText.getText().toString().equals("")
        				|| mPasswordEditText.getText().toString().equals("")) {
        			mLoginButton.setEnabled(false);
        		} else {
        			mLoginButton.setEnabled(true);
        		}
            }
        };
        mUsernameEditText.addTextChangedListener(loginTextWatcher);
        mPasswordEditText.addTextChangedListener(loginTextWatcher);

        mPasswordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
        	@Override
        	public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
        	{
        		boolean consumed = false;
        		
        		// Enter, Done and Next on the password field all submit. IME actions arrive with a
        		// null event, hence the null check. A hardware Enter arrives as key-down and key-up:
        		// only the key-down submits, and only while no login runs (the spinner shows).
        		if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT)
        		{
        			if ((event == null || event.getAction() == KeyEvent.ACTION_DOWN) && mProgressIndicator.getVisibility() != View.VISIBLE)
        				loginButtonPress();
        			// The event counts as consumed even when it was ignored (a key-up, or a press
        			// during a running login), so that key event is not passed on.
        			consumed = true;
        		}
        		return consumed;
        	}
        });
        
        // There is no spinner check here, because loginButtonPress disables this button until the
        // login thread finishes.
        mLoginButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.d(TAG, "mLoginButton clicked");
                loginButtonPress();
            }

        });

        mForgotPasswordButton = (Button) findViewById(R.id.Button02);
        mRegistrationButton = (Button) findViewById(R.id.Button03);

        mForgotPasswordButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.d(TAG, "FogrotPusswordButton pressed");

				((TeleiphoneMobileActivity)mContext).launchBrowser(PassRecoveryUrl);
				
			}
		});
        mRegistrationButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.d(TAG, "RegistrationButton pressed");

				((TeleiphoneMobileActivity)mContext).launchBrowser(CreateAccUrl);

			}
		});
        
        mHomePageButton = (Button) findViewById(R.id.homePageButton);
        mHomePageButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.d(TAG, "HomePageButton pressed");
				
				((TeleiphoneMobileActivity)mContext).launchBrowser(HomePageUrl);

			}
		});
        
        // The text of loginScreenText decides whether the agreement dialog is shown and the terms
        // and privacy links get click listeners. For any other text those links keep whatever
        // behaviour the layout gives them.
        TextView loginScreenText = (TextView) findViewById(R.id.loginScreenText);
        String skinName = loginScreenText.getText().toString();
        Log.i("SKIN NAME", skinName);
        if (skinName.contains("Cox"))
        {
        	EULAoperations eula = new EULAoperations(mContext);
        	eula.showCoxEULAAgreement();
        	
        	TextView termsLink = (TextView) findViewById(R.id.TextViewTerms);
        	TextView privacy = (TextView) findViewById(R.id.TextViewPrivacyPolicy);
        	
        	privacy.setOnClickListener(new OnPrivacyPolicyClickListener(mContext));
        	termsLink.setOnClickListener(new OnTermsOfServiceClickListener(mContext));
        }        
    }

    
    
    /**
     * The UI changes happen on the calling thread before the worker starts. A second Enter on the
     * password field then already finds the spinner visible and is ignored.
     */
    protected void loginButtonPress()
    {
    	mFrameAnimation.start();
        mProgressIndicator.setVisibility(View.VISIBLE);
        findViewById(R.id.LinearLayout08).setVisibility(View.GONE);
        mLoginButton.setEnabled(false);
        mRemember.setEnabled(false);

        // log in off the UI thread, then restore the screen state on the UI thread
        new Thread() {
            public void run() {
                String username = mUsernameEditText.getText().toString();
                if (username == null) {
                    username = "";
                }
                String password = mPasswordEditText.getText().toString();
                if (password == null) {
                    password = "";
                }
                boolean isRemember = mRemember.isChecked();

                Log.v(TAG, "Login in with " + username + " " + isRemember);
                
				InputMethodManager mgr = (InputMethodManager) mContext
						.getSystemService(Context.INPUT_METHOD_SERVICE);

				mgr.hideSoftInputFromWindow(mPasswordEditText.getWindowToken(), 0);
                
				
                // If logInWithUserName throws, the stack trace is printed and the thread returns.
                // The finally block still posts the restore, so the form becomes usable again
                // after success or failure.
                try {
					((TeleiphoneMobileActivity) mContext)
							.logInWithUserName(username, password, isRemember);
				} catch (Exception e) {
					e.printStackTrace();
                	return;
				} finally {
                	// Posting through mLoginButton queues the restore on the UI thread. The button
                	// is re-enabled under the same rule as the text watcher: both fields must be
                	// non-empty.
                	mLoginButton.post(new Runnable() {
						
						@Override
						public void run() {
	        				mFrameAnimation.stop();
							mProgressIndicator.setVisibility(View.INVISIBLE);
							findViewById(R.id.LinearLayout08).setVisibility(
									View.VISIBLE);
							mRemember.setEnabled(true);
							
							if (mUsernameEditText.getText().toString().equals("") || mPasswordEditText.getText().toString().equals(""))
							{
								mLoginButton.setEnabled(false);
							} else mLoginButton.setEnabled(true);

	                	}
					});
				} 

            }
        }.start();
    }
    
    /**
     * Clears the fields and unchecks the box only when remember-me is off. With it on, the fields
     * keep their contents.
     */
    public void clearScreen() {
        if (!Preferences.defaultPreferences().shouldRememberMe()) {
            mPasswordEditText.setText("");
            mUsernameEditText.setText("");
            mRemember.setChecked(false);
        }
    }

    /**
     * Syncs only the checkbox with the stored preference. The field contents are left as they are.
     */
    public void updateRememberMe() {
        mRemember.setChecked(Preferences.defaultPreferences().shouldRememberMe());
    }

}
