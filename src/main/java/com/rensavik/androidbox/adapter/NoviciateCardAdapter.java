/*
 * Fills novice-card rows from GameForGiftData with an icon, a name, an end value, a percent text
 * and a progress wheel. Tapping a row opens GameForGiftListPage with the item, adapterFlag as "af"
 * and the item's did as "aid". When the host activity's local class name is "IndexPage", every
 * call inflates a new row; other hosts reuse recycled rows. Icons load through a Volley
 * ImageLoader via PendingImages on API levels above ICE_CREAM_SANDWICH, and through
 * ShutterbugManager otherwise.
 */
package com.rensavik.androidbox.adapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.rensavik.androidbox.GameForGiftListPage;
import com.rensavik.androidbox.MainApplication;
import com.rensavik.androidbox.R;
import com.rensavik.androidbox.cache.ShutterbugManager;
import com.rensavik.androidbox.common.GameForGiftData;
import com.rensavik.androidbox.gametools.BitmapCache;
import com.rensavik.androidbox.view.ProgressWheel;

import java.util.List;

/**
 * 新手卡的ListView适配器，主要功能是加载新手卡ListView数据
 */
public class NoviciateCardAdapter extends ArrayAdapter<GameForGiftData> {
    private final RequestQueue mQueue;
    private final ImageLoader imageLoader;
    private final PendingImages pendingImages = new PendingImages();
    /**
     * 用于传递两个不同的activity（首页，礼包栏的xml不同）
     */
    public int adapterFlag;

    public NoviciateCardAdapter(Activity activity, List<GameForGiftData> gameForGiftData, ListView listView, int af) {
        super(activity, 0, gameForGiftData);
        // Shares the application-wide queue with the other adapters.
        mQueue = MainApplication.queue;
        imageLoader = new ImageLoader(mQueue, new BitmapCache());
        adapterFlag = af;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final GameForGiftData gameForGiftData = getItem(position);
        Activity activity = (Activity) getContext();
        View rowView = convertView;
        ViewCache viewCache;
        // getLocalClassName gives the class name relative to the app package, so only an activity
        // named exactly IndexPage takes this branch and never reuses convertView.
        if (activity.getLocalClassName().equals("IndexPage")) {
            rowView = activity.getLayoutInflater().inflate(R.layout.noviciate_card_item_view, null);
        } else {
            if (rowView == null) {
                rowView = activity.getLayoutInflater().inflate(
                        R.layout.noviciate_card_item_view, null);
                viewCache = new ViewCache(rowView);
                rowView.setTag(viewCache);
            } else {
                viewCache = (ViewCache) rowView.getTag();
            }
        }
        // The child views are looked up by id on every bind, so this works the same for fresh rows
        // and for reused rows.
        ImageView iconView = (ImageView) rowView.findViewById(R.id.noviciate_card_item_ico_img);
        // The icon view is tagged with the item's id at every bind.
        iconView.setTag(gameForGiftData.getId());
        // ICE_CREAM_SANDWICH is API 14, so the Volley path covers API 15 and above.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            ImageLoader.ImageListener listener = ImageLoader.getImageListener(iconView, R.drawable.default_image, R.drawable.default_image);
            // getImageUrl is appended unchanged to the fixed host prefix, so it has to hold a path
            // on that host.
            pendingImages.load(imageLoader, "http://www.gamebox.example" + gameForGiftData.getImageUrl(), iconView, listener);
        } else {
            // A new ShutterbugManager is created on every bind of this branch.
            ShutterbugManager shutter = new ShutterbugManager(activity);
            shutter.download("http://www.gamebox.example" + gameForGiftData.getImageUrl(), iconView);
        }
        TextView titleView = (TextView) rowView.findViewById(R.id.noviciate_card_item_name_tv);
        titleView.setText(gameForGiftData.getName());

        TextView numberTv = (TextView) rowView.findViewById(R.id.noviciate_card_item_gift_number_tv);
        // Concatenating with the empty string turns the value into a String, so setText shows it
        // as text whatever its type.
        numberTv.setText("" + gameForGiftData.getGiftendline());

        TextView rest_number = (TextView) rowView.findViewById(R.id.noviciate_card_item_rest_number);
        rest_number.setText(gameForGiftData.getGiftPercent());

        ProgressWheel prgbtn = (ProgressWheel) rowView.findViewById(R.id.noviciate_card_item_prg);
        // The cast drops any fractional part before the wheel gets it; for example, 42.7 becomes
        // 42.
        int temp = (int) gameForGiftData.getGiftCircle();
        prgbtn.setProgress(temp);
        // The listener is attached to the whole row and replaced on every bind, and it captures
        // the final item for this position.
        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), GameForGiftListPage.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("gameForGiftData", gameForGiftData);
                bundle.putInt("af", adapterFlag);
                Log.e("aid---","aid=="+gameForGiftData.getDid());
                // The did is sent under the key "aid", not "did".
                bundle.putInt("aid", gameForGiftData.getDid());
                intent.putExtras(bundle);
                ((Activity) getContext()).startActivity(intent);
            }
        });

        return rowView;
    }

    /**
     * Builds the same extras as the row's click handler. An id of -1, which ListView reports for
     * header and footer rows, starts nothing.
     */
    private final AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            if (id != -1) {
                GameForGiftData gameForGiftData = getItem(position);
                Intent intent = new Intent(getContext(), GameForGiftListPage.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("gameForGiftData", gameForGiftData);
                bundle.putInt("af", adapterFlag);
                Log.e("aid---","aid=="+gameForGiftData.getDid());
                bundle.putInt("aid", gameForGiftData.getDid());
                intent.putExtras(bundle);
                ((Activity) getContext()).startActivity(intent);
            }
        }
    };

    /**
     * Opens the gift list with only the item and "af"; unlike the two other paths, it adds no
     * "aid".
     */
    private class ClickListener implements View.OnClickListener {
        private final GameForGiftData gameForGiftData;

        public ClickListener(GameForGiftData gameForGiftData) {
            this.gameForGiftData = gameForGiftData;
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getContext(), GameForGiftListPage.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("gameForGiftData", gameForGiftData);
            bundle.putInt("af", adapterFlag);
            intent.putExtras(bundle);
            ((Activity) getContext()).startActivity(intent);
        }
    }
}
