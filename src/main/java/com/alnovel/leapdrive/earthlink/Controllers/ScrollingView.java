/*
 * A HorizontalScrollView that pages through the children of one LinearLayout, one page per equal
 * share of its width, snapping with smoothScrollTo and fading pages with alpha animations.
 * onTouchEvent records the finger position on down, fades the current page during moves, and on
 * release calls move with a delta that decides whether to step a page. fling steps only when the
 * last release was a short drag. mCurrentPage is the state every path reads and updates. Because
 * mSetOnActivity is static, the jump to page 1 on first draw happens once for all instances.
 */
package com.alnovel.leapdrive.earthlink.Controllers;

import android.content.Context;
import android.graphics.Canvas;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

public class ScrollingView extends HorizontalScrollView {
    public static final String TAG = "ScrollingView";

    private LinearLayout mLinearLayout;
    private Context mContext;
    private int mCurrentPage;
    private int mLastMotionX;
    private boolean mShouldFling;
    private static  boolean mSetOnActivity = false;
    
    public ScrollingView(Context context) {
        super(context);
        mContext = context; 
        this.setSmoothScrollingEnabled(true);
    }

    @Override
    public void addView(View child) {
        // Assumes the only child is a LinearLayout; a later addView replaces the reference and
        // returns to page 0.
        this.mLinearLayout = (LinearLayout) child;
        super.addView(child);
        mCurrentPage = 0;
    }

    @Override
    public void fling(int velocityX) {
        
        Log.d(TAG, "fling: "+String.valueOf(mCurrentPage));
        // mShouldFling is set in onTouchEvent: only after a drag shorter than half a page does the
        // following fling step a page.
        if(mShouldFling){move(velocityX);}
    }
    
    private void move(int velocityX){

        // Each child is assumed to be one page wide, so 1440 px over 3 children gives 480. When
        // the layout is not yet measured, the width is 0 and the display width is used instead.
        int width = mLinearLayout.getWidth()/mLinearLayout.getChildCount();
        if (width == 0) {
            Display display = ((WindowManager) mContext.getSystemService
                    (Context.WINDOW_SERVICE)).getDefaultDisplay();
            width = display.getWidth();
            }
        // Only the sign of the velocity matters, and the page stays within 0 to childCount-1. With
        // 3 pages, a positive velocity on page 2 keeps page 2 and just snaps back.
        if(velocityX > 0 && mCurrentPage + 1 < mLinearLayout.getChildCount()){
            
            if(mShouldFling){
                // The departing page fades out over 80 ms only when the step comes from fling.
                AlphaAnimation anim = new AlphaAnimation(1.f, 0.f);
                anim.setDuration(80);
                anim.setFillAfter(false);
                mLinearLayout.getChildAt(mCurrentPage).startAnimation(anim);
            }
            mCurrentPage++;
        }else if(velocityX < 0 && mCurrentPage - 1 >= 0 ){
            
            if(mShouldFling){    
                AlphaAnimation anim = new AlphaAnimation(1.f, 0.f);
                anim.setDuration(80);
                anim.setFillAfter(false);
                mLinearLayout.getChildAt(mCurrentPage).startAnimation(anim);
            } 
            mCurrentPage--;
        }
        
        // The target offset is page times width; page 1 at width 480 scrolls to x = 480.
        smoothScrollTo(mCurrentPage*width, 0);
        invalidate();
        clearGUI();

    }
    
    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        this.clearFocus();

        int action = ev.getAction();
        float x = ev.getX();

        int width = mLinearLayout.getWidth()/mLinearLayout.getChildCount();
        if (action == MotionEvent.ACTION_DOWN) {
            mLastMotionX = (int)x;
        }else if (action == MotionEvent.ACTION_UP) {
            // Positive when the finger moved left, which means towards the next page.
            int deltaX = (int)(mLastMotionX - x);
            mLastMotionX = (int)x;

            // With width 480, a 200 px drag counts as no step: move(0) snaps back, and the
            // following fling may step. A 300 px drag steps one page by its sign, and fling is
            // disabled.
            if(Math.abs((deltaX) ) < width/2 ){
                deltaX = 0;
                setAlphaForChild(1.f, mCurrentPage);
                mShouldFling = true;
            }else{
                mShouldFling = false;
            }
            
            move(deltaX);
        }else if (action == MotionEvent.ACTION_MOVE) {
            float deltaX =  (mLastMotionX - x); 
            // The neighbour in the drag direction, since deltaX/|deltaX| is ±1. At deltaX 0 the
            // NaN casts to 0, giving the current page.
            int pageInMove =  mCurrentPage + (int)(deltaX/Math.abs(deltaX));
            // Falls linearly with distance, so a 240 px drag at width 480 gives 0.5.
            float alpha = 1 - Math.abs(deltaX/width);
            if(pageInMove >= 0 && pageInMove < mLinearLayout.getChildCount()){
                InputMethodManager mgr = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides the soft keyboard while a page is dragged.
                mgr.hideSoftInputFromWindow(mLinearLayout.getWindowToken(), 0);
                setAlphaForChild(alpha, mCurrentPage);
                setAlphaForChild(1, pageInMove);
            }
        }
        
        return super.onTouchEvent(ev);
    }
    
    private void clearGUI(){
    }
    
    /**
     * A zero-length animation with fillAfter holds the child at finalAlpha; out-of-range indices
     * are ignored.
     */
    private void setAlphaForChild(float finalAlpha, int childIndex){

        if(childIndex < 0 || childIndex >= mLinearLayout.getChildCount()){return;}
        AlphaAnimation anim = new AlphaAnimation(0.f, finalAlpha);
        anim.setDuration(0);
        anim.setFillAfter(true);
        mLinearLayout.getChildAt(childIndex).startAnimation(anim); 
    }
    
    
    /**
     * Rejects an invalid index, then move(0) snaps to the chosen page without stepping.
     */
    public void setScreen(int scheenIndex){
        if(scheenIndex < 0 || scheenIndex >= mLinearLayout.getChildCount()){
            throw new IndexOutOfBoundsException("scheenIndex should be between 0 and getMaxIndex()");
        }
        
        mCurrentPage = scheenIndex;
        setAlphaForChild(1.f, scheenIndex);
        move(0);
    }
    
    public int getCurrenPageIndex(){
        return mCurrentPage;
    }
    
    /**
     * Returns the child count, one more than the highest valid page index.
     */
    public int getMaxIndex(){
        return mLinearLayout.getChildCount() ;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {

        super.dispatchDraw(canvas);
        // The first draw of any instance jumps to page 1, snapping to 1 × width.
        if(!mSetOnActivity){
            mCurrentPage = 1;
            setAlphaForChild(1.f, 1);
            move(0);
            mSetOnActivity = true;
        }
    }
}
