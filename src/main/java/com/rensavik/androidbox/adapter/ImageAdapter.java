/*
 * Supplies one gallery ImageView per non-empty screenshot URL. Each view shows the bitmap at that
 * URL's slot in imgBitmaps, or a default drawable if the slot is empty.
 */
package com.rensavik.androidbox.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.rensavik.androidbox.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Gallery adapter for detail images. The count comes from the non-empty URLs, while each view
 * takes its bitmap from imgBitmaps at the original array index of its URL.
 */
public class ImageAdapter extends BaseAdapter {
      private final int mGalleryItemBackground;
      private final Context myContext;
      private final String[] imgUrlString;
      private final Bitmap[] imgBitmaps;
      private final List<String> images=new ArrayList<String>();
      private final List<Integer> imageIndexes=new ArrayList<Integer>();
      private int mBackgroundColor;
      private final DisplayMetrics dm;
      private final int screenWidth;
      private final int screenHeight;
      private final int densityDpi;
      private int ownposition;

     public int getOwnposition(){
     return this.ownposition;
  }
     public void setOwnposition(int ownposition){
        this.ownposition=ownposition;
     }
    public ImageAdapter(Activity activity,
                        String[] imgUrlString,Bitmap[] imgBitmaps) {
        myContext =activity;
        this.imgUrlString =imgUrlString;
        // Skips null and empty URLs while keeping their original positions. For example, {"a", "",
        // "c"} gives images [a, c] and imageIndexes [0, 2], so position 1 reads imgBitmaps[2].
        for(int i=0;i<this.imgUrlString.length;i++){
                  if(this.imgUrlString[i]!=null&&!this.imgUrlString[i].equals("")){
                      this.images.add(this.imgUrlString[i]);
                      this.imageIndexes.add(i);
                  }
        }
        // imgBitmaps must be at least as long as any kept URL index, because getView indexes it by
        // the original position.
        this.imgBitmaps =imgBitmaps;
        // Reads the gallery item background from the Gallery1 styleable; the typed array is
        // recycled after the display metrics are read.
        TypedArray a = activity.obtainStyledAttributes(R.styleable.Gallery1);
        mGalleryItemBackground = a.getResourceId(//获取背景图
                R.styleable.Gallery1_android_galleryItemBackground,
                0);
        dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth=dm.widthPixels;
        screenHeight=dm.heightPixels;
        densityDpi=dm.densityDpi;
        a.recycle();
        // 释放属性资源
    }



    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself. Callers that need the original array slot should use
        // getItemId instead.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return imageIndexes.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new ImageView is built on every call, and convertView is not reused.
        ImageView imageView=new ImageView(myContext);
        imageView.setPadding(5,5,5,5);//添加边距

        int index=imageIndexes.get(position);
        // A null bitmap slot, such as an image not yet loaded, shows the default detail image.
        if( imgBitmaps[index]!=null){
        imageView.setImageBitmap(imgBitmaps[index]);
        }else{
           imageView.setImageResource(R.drawable.app_detail_img_defalt);
        }
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setBackgroundColor(Color.rgb(191, 201, 210));
        return imageView;
    }

}
