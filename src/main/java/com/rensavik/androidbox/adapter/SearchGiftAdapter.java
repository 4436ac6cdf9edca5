/*
 * Fills gift search rows with a title, a start and an end of validity, and one of four state
 * buttons chosen by status. A row tap goes through the item listener that the constructor installs
 * on the ListView, and each of the buttons has its own ClickListener. Both paths open
 * NoviciateCardDetailPage with the gift's aid under "aid".
 */
package com.rensavik.androidbox.adapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.rensavik.androidbox.NoviciateCardDetailPage;
import com.rensavik.androidbox.R;
import com.rensavik.androidbox.common.AppGiftNoData;

import java.util.List;

/**
 * 礼包搜索的适配器
 */
public class SearchGiftAdapter extends ArrayAdapter<AppGiftNoData> {
    private ListView listView;

    public SearchGiftAdapter(Activity activity, List<AppGiftNoData> AppGiftNoDataList,ListView listView) {
        super(activity, 0, AppGiftNoDataList);
        this.listView=listView;
        this.listView.setOnItemClickListener(listener);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final AppGiftNoData appGiftNoData = getItem(position);
        Activity activity = (Activity) getContext();
        View rowview=convertView;
        ViewCache viewCache;
        // Reuses the recycled row when one is given; the views below are still looked up by id on
        // every bind.
        if (rowview == null) {
            rowview = activity.getLayoutInflater().inflate(R.layout.search_gift_item, null);
            viewCache = new ViewCache(rowview);
            rowview.setTag(viewCache);
        } else {
            viewCache = (ViewCache) rowview.getTag();
        }
        TextView titleView = (TextView) rowview.findViewById(R.id.game_gift_item_name_tv);
        titleView.setText(appGiftNoData.getTitle());

        TextView tvStartValidity = (TextView) rowview.findViewById(R.id.game_gift_item_validity_start_tv);
        tvStartValidity.setText(appGiftNoData.getDateline());

        TextView tvfinalValidity = (TextView) rowview.findViewById(R.id.game_gift_item_validity_final_tv);
        tvfinalValidity.setText(appGiftNoData.getEndline());

        Button btnGrabNumber_linghao = (Button) rowview.findViewById(R.id.game_gift_item_btn);
        Button btnGrabNumber_taohao = (Button) rowview.findViewById(R.id.game_gift_item_btn_yellow);
        Button btnGrabNumber_guoqi=(Button)rowview.findViewById(R.id.game_gift_item_btn_overtime);
        Button btnGrabNumber_wait = (Button) rowview.findViewById(R.id.game_gift_item_btn_wait);
        //status = -2已领完
        if (-2 == appGiftNoData.getStatus()) {
            btnGrabNumber_taohao.setVisibility(View.VISIBLE);
            btnGrabNumber_linghao.setVisibility(View.GONE);
            btnGrabNumber_guoqi.setVisibility(View.GONE);
            btnGrabNumber_wait.setVisibility(View.GONE);
        } else if (-3 == appGiftNoData.getStatus())
        {   //已过期
            btnGrabNumber_guoqi.setVisibility(View.VISIBLE);
            btnGrabNumber_linghao.setVisibility(View.GONE);
            btnGrabNumber_taohao.setVisibility(View.GONE);
            btnGrabNumber_wait.setVisibility(View.GONE);
        }else if(appGiftNoData.getStatus()==0)
        {   //待领号
            btnGrabNumber_guoqi.setVisibility(View.GONE);
            btnGrabNumber_linghao.setVisibility(View.VISIBLE);
            btnGrabNumber_taohao.setVisibility(View.GONE);
            btnGrabNumber_wait.setVisibility(View.GONE);
        }
        else {
            //待生效
            btnGrabNumber_guoqi.setVisibility(View.GONE);
            btnGrabNumber_linghao.setVisibility(View.GONE);
            btnGrabNumber_taohao.setVisibility(View.GONE);
            btnGrabNumber_wait.setVisibility(View.VISIBLE);
        }

        // All four buttons get a fresh listener with the same aid, so whichever one is visible
        // opens the same detail page.
        btnGrabNumber_linghao.setOnClickListener(new ClickListener(appGiftNoData.getAid()));
        btnGrabNumber_taohao.setOnClickListener(new ClickListener(appGiftNoData.getAid()));
        btnGrabNumber_guoqi.setOnClickListener(new ClickListener(appGiftNoData.getAid()));
        btnGrabNumber_wait.setOnClickListener(new ClickListener(appGiftNoData.getAid()));
        return rowview;
    }

    private final AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            // An id of -1, which ListView reports for header and footer rows, opens nothing.
            if (id != -1){
                AppGiftNoData appGiftNoData=getItem(position);
                Intent intent=new Intent(getContext(),NoviciateCardDetailPage.class);
                Bundle bundle=new Bundle();
                bundle.putInt("aid",appGiftNoData.getAid());
                intent.putExtras(bundle);
                ((Activity)getContext()).startActivity(intent);
            }
        }
    };

    /**
     * Captures the aid as a plain int at bind time, so later changes to the data object do not
     * change the target.
     */
    private class ClickListener implements View.OnClickListener {
        private final int aid;
        public ClickListener(int aid) {
            this.aid = aid;
        }
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getContext(),NoviciateCardDetailPage.class);
            Bundle bundle = new Bundle();
            bundle.putInt("aid", aid);
            intent.putExtras(bundle);
            ((Activity) getContext()).startActivity(intent);
        }
    }
}
