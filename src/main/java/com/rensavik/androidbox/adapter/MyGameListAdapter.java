/*
 * Turns a list of InstalledGameData into swipeable rows that show the game's icon, its name and
 * its play time as text. Each row has four controls: one starts the game, and the others open the
 * strategy, gift and comment screens for that entry. getView reuses recycled rows through the
 * ViewHolder stored in the row's tag, and the holder's getters look up each child view only once.
 * The start control first records the run date through the InstalledGameDao obtained in the
 * constructor, then starts the app through ApkUtil. The parent handed to getView must be a
 * SwipeListView, because it is cast to one on every call.
 */
package com.rensavik.androidbox.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.fortysevendeg.swipelistview.SwipeListView;
import com.rensavik.androidbox.GameForGiftListPage;
import com.rensavik.androidbox.MainAppDetail;
import com.rensavik.androidbox.R;
import com.rensavik.androidbox.common.GameForGiftData;
import com.rensavik.androidbox.common.InstalledGameData;
import com.rensavik.androidbox.fragment.AppStrategyFragment;
import com.rensavik.androidbox.gametools.ApkUtil;
import com.rensavik.androidbox.sqlite.InstalledGameDao;

import java.util.List;

/**
 * 已安装应用的适配器
 */
public class MyGameListAdapter extends ArrayAdapter<InstalledGameData> {

    /**
     * Used only to reach the layout inflater; the click handlers start activities through
     * getContext() instead.
     */
    private Activity activity;
    /**
     * Kept so the start button can record when each game was last run.
     */
    private InstalledGameDao installedGameDao;

    public MyGameListAdapter(Activity activity, List<InstalledGameData> mygameAppList) {
        // A resource id of 0 is enough here, because getView is overridden and inflates
        // mygame_item itself.
        super(activity, 0, mygameAppList);
        this.activity=activity;
        installedGameDao=InstalledGameDao.getInstance(activity);
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final InstalledGameData myGameData = getItem(position);
        View rowView = convertView;
        ViewHolder viewHolder;
        // Inflate only when no recycled row is offered; the ViewHolder stored as the tag is what
        // the else branch casts back.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.mygame_item, parent, false);
            viewHolder = new ViewHolder(rowView);
            rowView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) rowView.getTag();
        }
        ((SwipeListView) parent).recycle(rowView, position);

        viewHolder.getIvMyGameIcon().setImageDrawable(myGameData.getIcon());
        viewHolder.getTvmyGameName().setText(myGameData.getName());
        // The stored play time is narrowed to an int and read as seconds by timeChange.
        viewHolder.getTvPlayTime().setText(timeChange(myGameData.getPlaytime().intValue()));
        // Listeners are replaced on every bind, and each one captures the final myGameData, so a
        // reused row always acts on the item it currently shows.
        viewHolder.getBtnStart().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String packageName = myGameData.getPackageName();
                // The run date is written before the launch, so it is recorded even though control
                // then passes to the started app.
                installedGameDao.updateRunDate(packageName);
                ApkUtil.runApp(packageName);
            }
        });
        viewHolder.getTvRaiders().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), AppStrategyFragment.class);
                Bundle bundle = new Bundle();
                bundle.putInt("id", myGameData.getId());
                bundle.putString("name", myGameData.getName());
                bundle.putString("image", myGameData.getImageUrl());
                bundle.putString("packagename", myGameData.getPackageName());
                // "type" and "token" are fixed values that are passed through as they stand.
                bundle.putString("type", "-1");
                bundle.putString("token", "10086");
                intent.putExtras(bundle);
                ((Activity) getContext()).startActivity(intent);
            }
        });
        viewHolder.getTvCard().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), GameForGiftListPage.class);
                Bundle bundle = new Bundle();
                GameForGiftData gameGiftData = new GameForGiftData();
                gameGiftData.setId(myGameData.getId());
                gameGiftData.setName(myGameData.getName());
                gameGiftData.setImageUrl(myGameData.getImageUrl());
                gameGiftData.setPackageName(myGameData.getPackageName());
                gameGiftData.setClassId(10086);
                // A did of 0 is sent as -1 and any other value passes through unchanged: did 0
                // becomes -1, while did 7 stays 7.
                if (myGameData.getDid()==0){
                    gameGiftData.setDid(-1);
                }else {
                    gameGiftData.setDid(myGameData.getDid());
                }
                // putSerializable accepts GameForGiftData only because that class is Serializable;
                // the gift list page reads it back under this key.
                bundle.putSerializable("gameForGiftData", gameGiftData);
                intent.putExtras(bundle);
                ((Activity) getContext()).startActivity(intent);
            }
        });
        viewHolder.getTvComment().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This screen uses the keys "imageUrl" and "packageName", while the strategy
                // screen uses "image" and "packagename". Each receiver must read its own spelling.
                Intent intent = new Intent(getContext(), MainAppDetail.class);
                Bundle bundle = new Bundle();
                bundle.putInt("id", myGameData.getId());
                bundle.putString("name", myGameData.getName());
                bundle.putString("imageUrl", myGameData.getImageUrl());
                bundle.putString("packageName", myGameData.getPackageName());
                bundle.putString("fragment", "AppComment");
                bundle.putString("type", "-1");
                bundle.putString("zq",myGameData.getZq());
                bundle.putInt("did", myGameData.getDid());
                intent.putExtras(bundle);
                ((Activity) getContext()).startActivity(intent);
            }
        });
        return rowView;
    }


    /**
     * Holds one row's child views. It is created once per inflated row and then reached through
     * the row's tag.
     */
    public class ViewHolder {

        private View view;
        private ImageView ivMyGameIcon;
        private TextView tvmyGameName, tvPlayTime;
        private Button btnStart;
        private TextView tvRaiders, tvCard, tvComment;

        public ViewHolder(View view) {
            this.view = view;
        }

        /**
         * Each getter runs findViewById only while its field is null and returns the stored view
         * after that.
         */
        public ImageView getIvMyGameIcon() {
            if (ivMyGameIcon == null) {
                ivMyGameIcon = (ImageView) view.findViewById(R.id.iv_mygame_icon);
            }
            return ivMyGameIcon;
        }

        public TextView getTvmyGameName() {
            if (tvmyGameName == null) {
                tvmyGameName = (TextView) view.findViewById(R.id.tv_mygame_name);
            }
            return tvmyGameName;
        }

        public TextView getTvPlayTime() {
            if (tvPlayTime == null) {
                tvPlayTime = (TextView) view.findViewById(R.id.tv_playtime);
            }
            return tvPlayTime;
        }

        public Button getBtnStart() {
            if (btnStart == null) {
                btnStart = (Button) view.findViewById(R.id.btn_start);
            }
            return btnStart;
        }

        public TextView getTvRaiders() {
            if (tvRaiders == null) {
                tvRaiders = (TextView) view.findViewById(R.id.tv_mygame_gonglue);
            }
            return tvRaiders;
        }

        public TextView getTvCard() {
            if (tvCard == null) {
                tvCard = (TextView) view.findViewById(R.id.tv_mygame_libao);
            }
            return tvCard;
        }

        public TextView getTvComment() {
            if (tvComment == null) {
                tvComment = (TextView) view.findViewById(R.id.tv_mygame_pinglun);
            }
            return tvComment;
        }
    }

    /**
     * Builds a Chinese play-time label from a count of seconds. Seconds are left out once hours
     * are present: 3725 gives h=1, secondsPastHour=125, m=2, s=5 and the label "已畅玩1小时2分". 125
     * gives m=2, s=5 and "已畅玩2分5秒". 45 gives m=0 and "已畅玩45秒".
     */
    private String timeChange(int playTime) {
        String platime = "";
        int h = 0;  //小时
        int m = 0;  //分钟
        int s = 0;  //秒
        // Worked out before the branch but read only in the hours case, where it holds the
        // leftover seconds after whole hours.
        int secondsPastHour = playTime % 3600;
        if (playTime >= 3600) {
            h = playTime / 3600;
            // A remainder of zero leaves m and s at their default of 0, so an input of 7200
            // becomes 2 hours and 0 minutes.
            if (secondsPastHour != 0) {
                if (secondsPastHour >= 60) {
                    m = secondsPastHour / 60;
                    if (secondsPastHour % 60 != 0) {
                        s = secondsPastHour % 60;
                    }
                } else {
                    s = secondsPastHour;
                }
            }
        } else {
            m = playTime / 60;
            if (playTime % 60 != 0) {
                s = playTime % 60;
            }
        }
        if (h > 0) {
            platime = "已畅玩" + h + "小时" + m + "分";
        } else if (h == 0 && m == 0) {
            platime = "已畅玩" + s + "秒";
        } else {
            platime = "已畅玩" + m + "分" + s + "秒";
        }
        return platime;
    }

}
