/*
 * Plain stand-in for XRecyclerView (com.jcodecraeer:xrecyclerview), written for this project because
 * no registry here serves that library. It is an ordinary RecyclerView; the app turns pull-to-refresh
 * and load-more off, so the stand-in has no refresh header or load-more footer.
 */
package com.jcodecraeer.xrecyclerview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class XRecyclerView extends RecyclerView {

    public XRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPullRefreshEnabled(boolean enabled) {
    }

    public void setLoadingMoreEnabled(boolean enabled) {
    }

    /** Ends a refresh; there is no refresh header to hide here. */
    public void refreshComplete() {
    }
}
