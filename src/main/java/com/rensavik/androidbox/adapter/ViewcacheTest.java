/*
 * Wraps a row view and finds its children by id, for a list-item layout with an icon, a name, a
 * size and a set of download-state views. The icon, name, size and type views are found once and
 * kept. The download-state getters search the tree on every call and overwrite their field, so
 * they add no caching.
 */
package com.rensavik.androidbox.adapter;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.rensavik.androidbox.R;

/**
 * 缓存优化View和findViewById调用最耗时操作
 */
public class ViewcacheTest {

	private final View baseView;

	private ImageView icoImgView;

	private TextView nameTextView;

	private TextView sizeTextView;

	private TextView tvGameType;

	private ImageView gradeImgView;

	private ImageView giftHintView;

	private View downloadBox;

	private Button downloadBtn;

	private View downloadedView;

	private View installedView;

	private View zantingView;

	private Button updateBtn;

	private Button startButton;

	private View downingView;

	private TextView verTextView;


	public ViewcacheTest(View baseView) {
		this.baseView = baseView;
	}

	public ImageView getIcoImgView() {
		if (icoImgView == null) {
			icoImgView = (ImageView) baseView.findViewById(R.id.app_list_item_ico_img);
		}
		return icoImgView;
	}

	/**
	 * Looks up game_size_tv, the same id that ViewCache.getTvSize reads.
	 */
	public TextView getTvGameType() {
		if (tvGameType == null) {
			tvGameType = (TextView) baseView.findViewById(R.id.game_size_tv);
		}
		return tvGameType;
	}

	public TextView getNameTextView() {
		if (nameTextView == null) {
			nameTextView = (TextView) baseView.findViewById(R.id.app_list_item_name_text);
		}
		return nameTextView;
	}

	public TextView getSizeTextView() {
		if (sizeTextView == null) {
			sizeTextView = (TextView) baseView.findViewById(R.id.app_list_item_size_text);
		}
		return sizeTextView;
	}

	public View getDownloadBox() {
		downloadBox = baseView.findViewById(R.id.download_btn);
		return downloadBox;
	}

	public Button getDownloadBtn() {
		downloadBtn = (Button)baseView.findViewById(R.id.download_btn_xiazai);
		return downloadBtn;
	}

	public View getDownloadInstallView() {
		downloadedView = baseView.findViewById(R.id.download_btn_anzhuang);
		return downloadedView;
	}

	/**
	 * Returns the downloading-state view as a plain View under download_btn_xiazaizhong, where
	 * ViewCache returns a CustomProgress under downloading_progress.
	 */
	public View getDowningView() {
		downingView = baseView.findViewById(R.id.download_btn_xiazaizhong);
		return downingView;
	}

	public View getInstalledView() {
		installedView = baseView.findViewById(R.id.download_btn_yianzhuang);
		return installedView;
	}

	public View getzantingView() {

		zantingView = baseView.findViewById(R.id.download_btn_zanting);
		return zantingView;
	}

	public Button getUpdateBtn() {
		updateBtn = (Button)baseView.findViewById(R.id.download_btn_gengxin);
		return updateBtn;
	}

	/**
	 * Uses the same id as getInstalledView, so both return one view; this one casts it to Button.
	 */
	public Button getStartBtn() {
		startButton = (Button)baseView.findViewById(R.id.download_btn_yianzhuang);
		return startButton;
	}

}
