/*
 * Caches the child views of a category list row so each findViewById runs at most once per row
 * view. Every getter looks its view up in baseView on first use and returns the stored reference
 * after that.
 */
package com.rensavik.androidbox.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.rensavik.androidbox.R;

/**
 * 分类列表项的视图缓存
 */
public class ClassViewCache {
    private final View baseView;
    private ImageView imageView;
    private TextView textView;
    private TextView textappname1;
    private TextView textappname2;

    /**
     * baseView is the row whose children every getter searches.
     */
    public ClassViewCache(View baseView) {
        this.baseView = baseView;
    }

    public TextView getTextView() {
        if (null == textView) {
            textView = (TextView) baseView.findViewById(R.id.ClassifyText);
        }
        return textView;
    }
    
    public TextView getTextappname1() {
        if (null == textappname1) {
            textappname1 = (TextView) baseView.findViewById(R.id.txtappname1);
        }
        return textappname1;
    }
    /**
     * getTextapopname2 returns the txtappname2 view and caches it like the other getters do.
     */
    public TextView getTextapopname2() {
        if (null == textappname2) {
            textappname2 = (TextView) baseView.findViewById(R.id.txtappname2);
        }
        return textappname2;
    }

    public ImageView getImageView() {
        if (null == imageView) {
            imageView = (ImageView) baseView.findViewById(R.id.classify_list_item_ico_img);
        }
        return imageView;
    }
}
