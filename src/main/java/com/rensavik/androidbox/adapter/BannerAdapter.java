/*
 * Supplies banner images to a GalleryExt. For a non-empty list getCount reports Integer.MAX_VALUE,
 * and every position is folded onto the real list with a modulo. The constructor registers the
 * gallery's click listener, which opens GameForGiftListPage with the banner's id under "aid". Each
 * image is sized to the given width and half that height. It is then loaded with Volley through
 * pendingImages on Ice Cream Sandwich and later, or with ShutterbugManager on older releases.
 */
package com.rensavik.androidbox.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.rensavik.androidbox.GameForGiftListPage;
import com.rensavik.androidbox.MainApplication;
import com.rensavik.androidbox.R;
import com.rensavik.androidbox.cache.ShutterbugManager;
import com.rensavik.androidbox.common.BannerData;
import com.rensavik.androidbox.gametools.BitmapCache;

import java.util.List;

/**
 * 广告适配器
 */
public class BannerAdapter extends BaseAdapter {

    private final Context context;
    private final List<BannerData> list;

    private final ImageLoader imageLoader;
    private final PendingImages pendingImages = new PendingImages();
    private final RequestQueue requestQueue;
    private final com.rensavik.androidbox.view.GalleryExt gallery;
    private final int wide;

    public BannerAdapter(Context context, List<BannerData> list, int wide,
                         com.rensavik.androidbox.view.GalleryExt gallery) {
        this.context = context;
        this.list = list;

        // The Volley queue is the application-wide MainApplication.queue, while each adapter gets
        // its own BitmapCache.
        requestQueue = MainApplication.queue;
        imageLoader = new ImageLoader(requestQueue, new BitmapCache());
        this.wide = wide;
        this.gallery = gallery;

        gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (id != -1) {
                    // position % list.size() maps the gallery position onto a banner: with 3
                    // banners, position 7 opens banner 1.
                    BannerData banner = list.get(position % list.size());
                    Intent intent = new Intent(context, GameForGiftListPage.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("aid", banner.getId());
                    intent.putExtras(bundle);
                    context.startActivity(intent);
                }
            }
        });

    }

    /**
     * A count of Integer.MAX_VALUE makes the gallery act as if it had that many items, each of
     * which maps back onto a real banner.
     */
    @Override
    public int getCount() {
        // The count is effectively endless so the gallery can keep scrolling. Every position is
        // mapped back onto the real list with position % list.size(); an empty list shows nothing.
        return list.isEmpty() ? 0 : Integer.MAX_VALUE;
    }

    @Override
    public Object getItem(int position) {

        // This is reached only while getCount is non-zero. With an empty list the modulo by zero
        // would throw ArithmeticException.
        return list.get(position % list.size());
    }

    @Override
    public long getItemId(int position) {
        // The id is the banner index, so positions 1, 4 and 7 in a 3-banner list share id 1.
        return position % list.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // A recycled view keeps its inflated layout, so only a null convertView is inflated.
        if (null == convertView) {
            v = View.inflate(context, R.layout.banner_item_view, null);
        }

        BannerData data = list.get(position % list.size());
        ImageView image = (ImageView) v.findViewById(R.id.banner_item_image);
        // Width wide and height wide / 2 give a 2:1 banner: wide 720 gives 720 by 360, and FIT_XY
        // stretches the picture to fill that area.
        image.getLayoutParams().width = wide;
        image.getLayoutParams().height = wide / 2;
        image.setScaleType(ImageView.ScaleType.FIT_XY);

        // On API 14 and later, Volley's listener shows big_background both as the placeholder and
        // on error. Older releases create a new ShutterbugManager for every bound row.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // ImageLoader加载网络图片
            ImageLoader.ImageListener listener = ImageLoader.getImageListener(image, R.drawable.big_background,
                    R.drawable.big_background);
            pendingImages.load(imageLoader, data.getLitpic(), image, listener);
        }
        else {
            ShutterbugManager sm = new ShutterbugManager(context);
            sm.downloadCollect(data.getLitpic(), image);
        }

        return v;
    }

}
