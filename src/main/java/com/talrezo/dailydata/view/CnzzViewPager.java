/*
 * A ViewPager whose paging can be switched off. While scrolling is disabled, dispatchTouchEvent
 * keeps the x position of ACTION_DOWN and swallows any ACTION_MOVE more than 50 pixels from it,
 * and onTouchEvent swallows every ACTION_MOVE that still reaches it; when enabled, both defer to
 * the base pager.
 */
package com.talrezo.dailydata.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.talrezo.dailydata.utils.DataLog;

public class CnzzViewPager extends ViewPager {

    private boolean isDisableScroll = false;

    public CnzzViewPager(Context context) {
        super(context);
    }

    public CnzzViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isDisableScroll() {
        return isDisableScroll;
    }

    public void setDisableScroll(boolean disableScroll) {
        isDisableScroll = disableScroll;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning true consumes the move without handing it to the pager, so no drag begins;
        // other actions still reach the base class.
        if (isDisableScroll && ev.getAction() == MotionEvent.ACTION_MOVE){
            return true;
        }else
            return super.onTouchEvent(ev);
    }

    /**
     * Shared across the events of one gesture: startX is set on DOWN and is not reset on UP.
     */
    float startX;
    float endX;
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        DataLog.debug("dispatchTouchEvent ev: "+ev.toString());
        if (!isDisableScroll){
            return super.dispatchTouchEvent(ev);
        }else {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    startX = ev.getX();
                    DataLog.debug("dispatch startX:" + startX);
                }
                break;
                case MotionEvent.ACTION_MOVE: {
                    endX = ev.getX();
                    // Example: DOWN at x=100 and MOVE at x=160 give 60, which is over 50, so the
                    // event stops here; a MOVE at x=130 gives 30 and still goes to the pager.
                    int distance = (int) Math.abs(endX - startX);
                    DataLog.debug("dispatch startX:" + startX + " endX:" + endX+" value"+distance);
                    // 水平滑动超过50像素时拦截，禁止翻页
                    if (distance > 50) {
                        return true;
                    }
                }
                break;
            }
            return super.dispatchTouchEvent(ev);
        }
    }
}
