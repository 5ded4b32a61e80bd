/*
 * ViewPager whose swiping, touch handling and key paging can be switched off with
 * setPagingEnabled. While paging is off it neither intercepts nor consumes touches and ignores
 * paging keys, so child views still receive their own events.
 */
package com.quasato.apps.webd.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * Custom view pager implementation whose paging by touch and keys
 * can be switched off.
 * */
public class CustomViewPager extends ViewPager {

	/**
	 * Starts true, so a newly inflated pager pages normally until setPagingEnabled(false) is
	 * called.
	 */
	boolean pagingEnabled = true;
	
	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		pagingEnabled = true;
	}

	@Override
    public boolean onInterceptTouchEvent(MotionEvent event) { 
        return this.pagingEnabled ? super.onInterceptTouchEvent(event) : false;
    }
    
	@Override
    public boolean onTouchEvent(MotionEvent event) { 
        return this.pagingEnabled ? super.onTouchEvent(event) : false;
    }
	
	@Override
    public boolean executeKeyEvent(KeyEvent event){
        return this.pagingEnabled ? super.executeKeyEvent(event) : false;
    }
	
	public void setPagingEnabled(boolean enable){
        this.pagingEnabled = enable;
    }
}
