/*
 * Holds one list-row view and returns its children by id, for adapters that reuse rows and keep
 * reaching the same name, size, icon and download-state widgets. The getters from getZhunbeizhong
 * through getGradeImgView find a child once and keep it in a field, so repeated calls on a
 * recycled row skip the search. The getters from getDownloadBox on call findViewById every time
 * and overwrite their field. The casting getters need the row layout to hold a view of the
 * declared type under each id they ask for.
 */
package com.rensavik.androidbox.adapter;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.rensavik.androidbox.R;
import com.rensavik.androidbox.view.CustomProgress;
import com.rensavik.androidbox.view.NumberProgressBar;

public class ViewCache {

	/**
	 * Every lookup runs under this view, so a ViewCache must stay paired with the row it was built
	 * for.
	 */
	private final View baseView;

	private ImageView icoImgView;

	private TextView nameTextView;

	private TextView nameTextView2;

	private TextView sizeTextView;

	private TextView tvSize;

	private TextView tvGameType;

	private TextView tvRemark;

	private TextView tvWebname;

	private TextView tvWebhttp;

	private ImageView gradeImgView;

	private View downloadBox;

	private NumberProgressBar numProgress;

	private Button downloadBtn;

	private Button zhunbeizhong;

	private Button waiting;

	private View downloadedView;

	private View installedView;

	private View zantingView;

	private Button pauseBtn;

	private Button updateBtn;

	private Button startButton;

	private CustomProgress downingView;

	private TextView verTextView;

	private View showprogressbox;

	private Button anzhuangzhongButton;

	private ImageView giftHintView;

	private TextView progresstxt;

	public ViewCache(View baseView) {
		this.baseView = baseView;
	}


	/**
	 * If the id is missing from the row, findViewById returns null, the field stays null and every
	 * later call searches again.
	 */
	public Button getZhunbeizhong() {
		if (zhunbeizhong == null) {
			zhunbeizhong = (Button) baseView
					.findViewById(R.id.download_btn_zhunbeizhong);
		}
		return zhunbeizhong;
	}
	public Button getWaiting() {
		if (waiting == null) {
			waiting = (Button) baseView
					.findViewById(R.id.download_btn_wait);
		}
		return waiting;
	}
	public Button getAnzhuangzhong() {
		if (anzhuangzhongButton == null) {
			anzhuangzhongButton = (Button) baseView
					.findViewById(R.id.download_btn_anzhuangzhong);
		}
		return anzhuangzhongButton;
	}

	public TextView getTvSize() {
		if (tvSize == null) {
			tvSize = (TextView) baseView.findViewById(R.id.game_size_tv);
		}
		return tvSize;
	}

	public TextView getRemark() {
		if (tvRemark == null) {
			tvRemark = (TextView) baseView.findViewById(R.id.remark);
		}
		return tvRemark;
	}


	public TextView getTvWebname() {
		if (tvWebname == null) {
			tvWebname = (TextView) baseView
					.findViewById(R.id.app_list_item_webname_text);
		}
		return tvWebname;
	}

	public TextView getTvWebhttp() {
		if (tvWebhttp == null) {
			tvWebhttp = (TextView) baseView
					.findViewById(R.id.online_collect_webhttp_tv);
		}
		return tvWebhttp;
	}

	public ImageView getGiftHintView() {
		if (giftHintView == null) {
			giftHintView = (ImageView) baseView
					.findViewById(R.id.app_list_item_gift_img1);
		}
		return giftHintView;
	}

	public ImageView getIcoImgView() {
		if (icoImgView == null) {
			icoImgView = (ImageView) baseView
					.findViewById(R.id.app_list_item_ico_img);
		}
		return icoImgView;
	}

	public TextView getTvGameType() {
		if (tvGameType == null) {
			tvGameType = (TextView) baseView
					.findViewById(R.id.online_collect_type_tv);
		}
		return tvGameType;
	}

	public TextView getNameTextView() {
		if (nameTextView == null) {
			nameTextView = (TextView) baseView
					.findViewById(R.id.app_list_item_name_text1);
		}
		return nameTextView;
	}

	public TextView getNameTextView2() {
		if (nameTextView2 == null) {
			nameTextView2 = (TextView) baseView
					.findViewById(R.id.app_list_item_name_text_game);
		}
		return nameTextView2;
	}

	public TextView getSizeTextView() {
		if (sizeTextView == null) {
			sizeTextView = (TextView) baseView
					.findViewById(R.id.app_list_item_size_text);
		}
		return sizeTextView;
	}

	public ImageView getGradeImgView() {
		if (gradeImgView == null) {
			gradeImgView = (ImageView) baseView
					.findViewById(R.id.app_list_item_grade_img);
		}
		return gradeImgView;
	}

	/**
	 * From here on the getters skip the null check and search the tree on every call. Their fields
	 * only record the last result.
	 */
	public View getDownloadBox() {
		downloadBox = baseView.findViewById(R.id.title);
		return downloadBox;
	}

	public View getShowProgress() {
		showprogressbox = baseView.findViewById(R.id.show_progress_box);
		return showprogressbox;
	}

	public NumberProgressBar getnumProgress() {
		numProgress = (NumberProgressBar) baseView.findViewById(R.id.numberbar1);
		return numProgress;
	}

	public Button getDownloadBtn() {
		downloadBtn = (Button) baseView.findViewById(R.id.download_btn_xiazai);
		return downloadBtn;
	}

	public View getDownloadInstallView() {
		downloadedView = baseView.findViewById(R.id.download_btn_anzhuang);
		return downloadedView;
	}

	public CustomProgress getDowningView() {
		downingView = (CustomProgress) baseView
				.findViewById(R.id.downloading_progress);
		return downingView;
	}


	/**
	 * Uses the same id as getStartBtn, so both return the same view; getStartBtn also casts it to
	 * Button.
	 */
	public View getInstalledView() {
		installedView = baseView.findViewById(R.id.download_btn_yianzhuang);
		return installedView;
	}

	public View getzantingView() {

		zantingView = baseView.findViewById(R.id.download_btn_zanting);
		return zantingView;
	}

	public Button getPause() {
		pauseBtn = (Button) baseView.findViewById(R.id.download_btn_pause);
		return pauseBtn;
	}

	public Button getUpdateBtn() {
		updateBtn = (Button) baseView.findViewById(R.id.download_btn_gengxin);
		return updateBtn;
	}

	public Button getStartBtn() {
		startButton = (Button) baseView.findViewById(R.id.download_btn_yianzhuang);
		return startButton;
	}

	/**
	 * Does no lookup and returns whatever verTextView holds; no method in this class assigns it.
	 */
	public TextView getVerTextView() {
		return verTextView;
	}
}
