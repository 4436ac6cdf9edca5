/*
 * Wraps one inflated game-list row and hands out its child widgets by resource id, so row-binding
 * code can reach buttons, labels and progress views through one object. Most getters return the
 * matching field when it is set and otherwise call findViewById on the stored row. No code in this
 * class assigns those fields, so each such call runs the lookup. The three progress getters
 * instead look up the view on every call and store the result in their field.
 */
package com.rensavik.androidbox.adapter;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.rensavik.androidbox.R;
import com.rensavik.androidbox.view.CustomProgress;
import com.rensavik.androidbox.view.NumberProgressBar;

/**
 * 为了优化ListView，使用的缓存类，缓存的具体实现
 */
public class GameListViewCache {

    /**
     * Root of the row; every getter searches only inside this view.
     */
    private final View baseView;
    /**
     * 下载时显示的view
     */
    private CustomProgress progress;//自定义DownloadProgress
    private View downloadBox;
    private ImageView imgGameItemIcon;
    private TextView tvRankNumber;
    private TextView tvGameName;
    private TextView tvGameType;
    private TextView tvGameSize;
    private Button btnDownload;
    private Button btnPreparing;//准备中
    private Button btnInstalling;//安装中
    private Button btnZanting;//暂停
    private Button btnInstall;
    private Button btnUpdate;
    private Button btnPause;//暂停
    private Button btnStart;
    private Button btnWait;//等待
    private View showprogressbox;
    private NumberProgressBar numProgress;

    /**
     * The row must already be inflated; nothing is looked up until a getter is called.
     */
    public GameListViewCache(View baseView) {
        this.baseView = baseView;
    }

    /**
     * Looks the view up again on every call and overwrites the field, so the cached value is never
     * read back.
     */
    public View getShowProgress() {
        showprogressbox = baseView.findViewById(R.id.show_progress_box);
        return showprogressbox;
    }

    public NumberProgressBar getnumProgress() {
        numProgress = (NumberProgressBar) baseView.findViewById(R.id.numberbar1);
        return numProgress;
    }

    public ImageView getImgGameItemIcon() {
        // findViewById returns null when the row has no view with this id, and the cast passes
        // that null through.
        return imgGameItemIcon != null ? imgGameItemIcon : (ImageView) baseView.findViewById(R.id.online_game_item_icon);
    }

    public View getDownloadBox() {
        // The download box is whichever view in the row has the id title.
        return downloadBox != null ? downloadBox : baseView.findViewById(R.id.title);
    }

    /**
     * Returns a plain View, unlike the other button getters, so callers needing Button methods
     * must cast.
     */
    public View getBtnZanting() {
        return btnZanting != null ? btnZanting : baseView
                .findViewById(R.id.download_btn_zanting);
    }

    public Button getBtnPreparing() {
        // A ClassCastException follows if the id names a view that is not a Button in this layout.
        return btnPreparing != null ? btnPreparing : (Button) baseView.findViewById(R.id.online_game_preparing_btn);
    }

    public Button getBtnDownLoad() {
        return btnDownload != null ? btnDownload : (Button) baseView.findViewById(R.id.online_game_download_btn);
    }

    public Button getBtnWait() {
        return btnWait != null ? btnWait : (Button) baseView.findViewById(R.id.download_btn_wait);
    }

    public Button getBtnInstall() {
        return btnInstall != null ? btnInstall : (Button) baseView.findViewById(R.id.online_game_install_btn);
    }

    public Button getBtnInstalling() {
        return btnInstalling != null ? btnInstalling : (Button) baseView
                .findViewById(R.id.online_game_anzhuangzhong_btn);
    }

    public Button getBtnPause() {
        return btnPause != null ? btnPause : (Button) baseView.findViewById(R.id.online_game_pause_btn);
    }

    public Button getBtnStart() {
        return btnStart != null ? btnStart : (Button) baseView.findViewById(R.id.online_game_start_btn);
    }

    public Button getBtnUpdate() {
        return btnUpdate != null ? btnUpdate : (Button) baseView.findViewById(R.id.online_game_update_btn);
    }

    /**
     * Returns the label with id online_game_rank_tv, or null when the layout lacks it.
     */
    public TextView getRankNumber() {
        return tvRankNumber != null ? tvRankNumber : (TextView) baseView.findViewById(R.id.online_game_rank_tv);
    }

    public TextView getGameName() {
        return tvGameName != null ? tvGameName : (TextView) baseView.findViewById(R.id.online_game_name_tv);
    }

    public TextView getGameType() {
        return tvGameType != null ? tvGameType : (TextView) baseView.findViewById(R.id.online_game_type_tv);
    }

    public TextView getGameSize() {
        return tvGameSize != null ? tvGameSize : (TextView) baseView.findViewById(R.id.online_game_size_tv);
    }

    public CustomProgress getProgress() {
        // Like the other progress getters, this looks the view up each time rather than reusing
        // the field.
        progress = (CustomProgress) baseView.findViewById(R.id.downloading_progress);
        return progress;
    }

}
