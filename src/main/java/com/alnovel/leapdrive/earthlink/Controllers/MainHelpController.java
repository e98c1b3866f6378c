/*
 * Shows a help screen made of four topic buttons over a WebView that loads the bundled faq.html,
 * with in-page search and next and previous navigation. A topic button reloads the page at an
 * anchor and swaps the list for the WebView; backToContent swaps them back. Search runs JavaScript
 * functions in the page through javascript: URLs. The page reports the match count through the
 * "custint" interface, whose foundCount sets the totals and shows the result bar. The search
 * counters are shared by the click handlers, the delayed runnables and that callback.
 */
package com.alnovel.leapdrive.earthlink.Controllers;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alnovel.leapdrive.earthlink.R;

public class MainHelpController extends LinearLayout
		implements View.OnClickListener {

	public static final String TAG = "HelpController";

	private Context mContext;
	private WebView mHelpWebView;

	/**
	 * True while the topic list is showing. It becomes false after jumpTo opens a topic and true
	 * again in backToContent.
	 */
	public boolean shouldBack = true;

	private LinearLayout mWebViewLayout;
	private LinearLayout mHelpListLayout;
	private Button mIntroHelpButton;
	private Button mFoldersHelpButton;
	private Button mAlbumsHelpButton;
	private Button mConfigHelpButton;
	private Button mFindNext;
	private Button mFindPrevious;
	private Button mCancelSearch;

	/**
	 * Position -1 with a total of 0 means no active search. foundCount sets the position to 0 and
	 * the total to the count, and clearSearchResults resets both.
	 */
	private int mCurrentSearchPosition = -1;
	private int mTotalSearchCount = 0;

	private LinearLayout mHelpSearchLayout;
	private LinearLayout mHelpSearchResultLayout;
	private EditText mSearchEditText;
	private TextView mSearchResultTextView;

	private ImageButton mSearchStartButton;

	private String mSearchText = "";

	/**
	 * Built in setupView as "%d <text> %d" and filled with the one-based position and the total.
	 * For example, position 2 of 5 matches shows as "3 <text> 5".
	 */
	private String mInfoFormatString = "";

	/**
	 * Created on the constructing thread, so it runs posted work on that thread's looper. This is
	 * how work from the JavaScript callback reaches the views.
	 */
	private Handler handler = new Handler();

	public MainHelpController(Context context) {
		super(context);

		mContext = context;
		setupView();
	}

	public void setupView() {

		LayoutInflater mLayoutInflater = (LayoutInflater) this.getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mLayoutInflater.inflate(R.layout.main_help, this, true);

		mWebViewLayout = (LinearLayout) findViewById(R.id.webViewLayout);
		mHelpListLayout = (LinearLayout) findViewById(R.id.helpListLayout);
		mIntroHelpButton = (Button) findViewById(R.id.helpIntroButton);
		mIntroHelpButton.setOnClickListener(this);
		setTouchListener(mIntroHelpButton, R.id.helpIntroButton_arrowImage);
		mFoldersHelpButton = (Button) findViewById(R.id.helpFoldersButton);
		mFoldersHelpButton.setOnClickListener(this);
		setTouchListener(mFoldersHelpButton, R.id.helpFoldersButton_arrowImage);
		mAlbumsHelpButton = (Button) findViewById(R.id.helpAlbumsButton);
		mAlbumsHelpButton.setOnClickListener(this);
		setTouchListener(mAlbumsHelpButton, R.id.helpAlbumsButton_arrowImage);
		mConfigHelpButton = (Button) findViewById(R.id.helpConfigButton);
		mConfigHelpButton.setOnClickListener(this);
		setTouchListener(mConfigHelpButton, R.id.helpConfigButton_arrowImage);

		mFindNext = (Button) findViewById(R.id.helpFindNextButton);
		mFindNext.setOnClickListener(this);
		mFindPrevious = (Button) findViewById(R.id.helpFindPreviousButton);
		mFindPrevious.setOnClickListener(this);
		mCancelSearch = (Button) findViewById(R.id.helpCancelSearchButton);
		mCancelSearch.setOnClickListener(this);

		mHelpWebView = (WebView) findViewById(R.id.helpWebView);
		mHelpWebView.getSettings().setLayoutAlgorithm(
				WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		// JavaScript must be enabled, or neither the javascript: URLs nor the custint interface
		// would run.
		mHelpWebView.getSettings().setJavaScriptEnabled(true);
		mHelpWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(
				false);
		mHelpWebView.getSettings().setAppCacheEnabled(true);

		// Makes CustomJavaScriptInterface reachable from page script under the name custint.
		mHelpWebView.addJavascriptInterface(new CustomJavaScriptInterface(),
				"custint");

		mHelpSearchLayout = (LinearLayout) findViewById(R.id.searchBarLayout);
		mHelpSearchLayout.setVisibility(View.GONE);

		mHelpSearchResultLayout = (LinearLayout) findViewById(R.id.helpSearchResultLayout);
		mSearchResultTextView = (TextView) findViewById(R.id.helpResultTextView);

		mSearchEditText = (EditText) findViewById(R.id.searchBarEditText);

		mSearchEditText.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				Log.d(TAG, "hasFocus:" + hasFocus);
			}
		});

		mSearchEditText
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						boolean consumed = false;

						if (actionId == EditorInfo.IME_ACTION_SEARCH
								|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
							search();
							consumed = true;
						}
						return consumed;
					}
				});

		mSearchStartButton = (ImageButton) findViewById(R.id.searchBarStartButton);
		mSearchStartButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				search();
			}
		});

		// Uses two %d placeholders around the localized results text, filled in by
		// updateSearchResultLabel.
		mInfoFormatString = "%d " + mContext.getString(R.string.helpSearchResults1) + " %d";

		// INVISIBLE hides the WebView but keeps its space while faq.html loads. showSearchBar
		// treats this state like the visible one.
		mWebViewLayout.setVisibility(View.INVISIBLE);

		mHelpWebView.loadUrl("file:///android_asset/faq.html");
	}

	/**
	 * The touch listener returns false, so after the arrow image is updated the button's own click
	 * listener still gets the event.
	 */
	private void setTouchListener(final Button button, int arrowImageId) {
		final ImageView arrow = ((ImageView) findViewById(arrowImageId));
		button.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				NavigationViewController.navigationButtonOnTouch(button, arrow,
						event);
				return false;
			}
		});
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		// The anchor strings must match anchors inside faq.html. Otherwise the page loads without
		// scrolling to the topic.
		case R.id.helpIntroButton:
			jumpTo("#Introduccion");
			break;

		case R.id.helpFoldersButton:
			jumpTo("#Archivos");
			break;

		case R.id.helpAlbumsButton:
			jumpTo("#Albumes");
			break;

		case R.id.helpConfigButton:
			jumpTo("#Configuracion");
			break;

		case R.id.helpFindPreviousButton:
			findPreviousElement();
			break;

		case R.id.helpFindNextButton:
			findNextElement();
			break;

		case R.id.helpCancelSearchButton:
			clearSearchResults();
			break;

		default:
			break;
		}

	}

	/**
	 * Reloads the page with the anchor appended, then hides the list and shows the WebView.
	 */
	private void jumpTo(String jumpTo) {
		mHelpWebView.loadUrl("file:///android_asset/faq.html" + jumpTo);
		shouldBack = false;
		mHelpListLayout.setVisibility(View.GONE);
		mWebViewLayout.setVisibility(View.VISIBLE);
	}

	public void backToContent() {
		mHelpSearchLayout.setVisibility(View.GONE);
		mWebViewLayout.setVisibility(View.GONE);
		clearSearchResults();
		// On Ice Cream Sandwich and later the page is reloaded without an anchor. On older
		// versions the loaded page is left as it is.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			mHelpWebView.loadUrl("file:///android_asset/faq.html");
		}
		mHelpListLayout.setVisibility(View.VISIBLE);
		shouldBack = true;
	}

	private void search() {
		InputMethodManager imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mSearchEditText.getWindowToken(), 0);
		mSearchEditText.clearFocus();
		
		mHelpSearchLayout.setEnabled(false);
		mSearchText = mSearchEditText.getText().toString();
		Log.d(TAG, "search text: " + mSearchText);
		// Empty text does not search; it clears any earlier results instead.
		if (!mSearchText.equals("")) {
			String formatString = "javascript:uiWebview_HighlightAllOccurencesOfString('%s')";
			// escape the text so it stays inside the quoted JavaScript string
			String escapedText = mSearchText.replace("\\", "\\\\").replace("'", "\\'");
			String jsMethodString = String.format(formatString, escapedText);
			Log.d(TAG, "" + jsMethodString);
			mHelpWebView.loadUrl(jsMethodString);
		} else {
			clearSearchResults();
		}
	}

	/**
	 * Runs the step 10 ms later on a new Handler bound to the calling thread. The position wraps
	 * at both ends: with 3 matches, next from position 2 goes to 3, which is over 2, so it becomes
	 * 0; previous from 0 goes to -1 and becomes 2. The label is updated before the page is told to
	 * move its highlight.
	 */
	private void findElement(final Button button, final boolean next) {

		Handler h = new Handler();
		h.postDelayed(new Thread() {
			@Override
			public void run() {
				mCurrentSearchPosition = next ? mCurrentSearchPosition + 1: mCurrentSearchPosition - 1;
				
				if (mCurrentSearchPosition > (mTotalSearchCount - 1)) {
					mCurrentSearchPosition = 0;
				}
				
				if (mCurrentSearchPosition < 0) {
					mCurrentSearchPosition = mTotalSearchCount - 1;
				}
				
				updateSearchResultLabel();
				
				mHelpWebView.loadUrl(next ? "javascript:highlightNextElement()" : "javascript:highlightPreviousElement()");
			}
		}, 10);
		
	}

	private void findNextElement() {
		findElement(mFindNext, true);
	}

	private void findPreviousElement() {
		findElement(mFindPrevious, false);
	}

	private void updateSearchResultLabel() {
		Log.d(TAG, "" + mInfoFormatString);
		String infoString = String.format(mInfoFormatString,
				mCurrentSearchPosition + 1, mTotalSearchCount);
		Log.d(TAG, "" + infoString);
		mSearchResultTextView.setText(infoString);
	}

	/**
	 * The counters and the result bar change at once. Clearing the text and removing the page
	 * highlights is posted to the handler, so it runs after the current call returns.
	 */
	private void clearSearchResults() {
		mCurrentSearchPosition = -1;
		mTotalSearchCount = 0;

		mHelpSearchResultLayout.setVisibility(View.GONE);
		handler.post(new Runnable() {
			@Override
			public void run() {
				mSearchEditText.setText("");
				mHelpWebView.loadUrl("javascript:uiWebview_RemoveAllHighlights()");
			}
		});
	}

	/**
	 * Does nothing once backToContent has set the WebView layout to GONE. In the initial INVISIBLE
	 * state the bar is still shown.
	 */
	public void showSearchBar() {
		if (mWebViewLayout.getVisibility() != View.GONE) {
			mHelpSearchResultLayout.setVisibility(View.GONE);
			mHelpSearchLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Page script calls these methods, and WebView runs them off the UI thread. foundCount
	 * therefore posts its view changes through handler. A count of 0 changes nothing, so the
	 * search bar stays open and no result bar appears.
	 */
	final class CustomJavaScriptInterface {
		@SuppressWarnings("unused")
		public void foundCount(int count) {
			Log.d(TAG, "found count : " + count);
			if (count > 0) {
				mTotalSearchCount = count;
				mCurrentSearchPosition = 0;
				handler.post(new Runnable() {
					@Override
					public void run() {
						updateSearchResultLabel();
						mHelpSearchLayout.setVisibility(View.GONE);
						mHelpSearchResultLayout.setVisibility(View.VISIBLE);
					}
				});
			}
		}

		@SuppressWarnings("unused")
		public void scrollTo(int x, int y) {
			Log.d(TAG, "Scrolled to x:" + x + " y:" + y);
		}
	}
}
