/*
 * Holds one comment row's view and looks up each child widget the first time it is asked for. The
 * widget is kept, so later calls on a recycled row skip findViewById. AppCommentAdapter stores one
 * instance as each row's tag and reaches every widget through these getters.
 */
package com.rensavik.androidbox.adapter;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.rensavik.androidbox.R;

// 评论列表行视图的控件缓存
public class AppCommentCache {
	
	// 定义成员变量View
	private final View baseView;
	// 定义TextView成员变量——昵称
	private TextView nameTextView;
	// 定义成员变量TextView——评论内容
	private TextView commentTextView;
	// 定义成员变量TextView——时间
	private TextView timeTextView;
	// 定义TextView成员变量来表示评论来自
	private TextView fromTextView;
	// 定义ImageView成员变量
	private ImageView starImgView;
	// 点赞按钮
	private Button dingBtn;
	// 点赞数目显示
	private TextView dingNum;


	
	// 设置评论来自的成员方法
	public TextView getFromtxt() {
		// Lookup is lazy: a null field triggers one findViewById on baseView and the result is
		// kept. If the layout lacks the id, the field stays null and the search repeats on every
		// call.
		if (fromTextView == null) {
			fromTextView = (TextView) baseView.findViewById(R.id.form);
		}
		return fromTextView;
	}
	
	// 获取点赞按钮
	public Button getDingBtn() {
		if (dingBtn == null) {
			dingBtn = (Button) baseView.findViewById(R.id.ding);
		}
		return dingBtn;
	}
	
	public TextView getDingNum() {
		if (dingNum == null) {
			dingNum = (TextView) baseView.findViewById(R.id.ding_count);
		}
		return dingNum;
	}

	// 定义构造方法来绑定view
	public AppCommentCache(View baseView) {
		// baseView must be the inflated comment row, since every getter searches inside it.
		this.baseView = baseView;
	}
	// 获取评分图片
	public ImageView getStarImgView() {
		if (starImgView == null) {
			starImgView = (ImageView) baseView.findViewById(R.id.app_detail_comment_img);
		}
		return starImgView;
	}

	// 设置用户昵称
	public TextView getNameTextView() {
		if (nameTextView == null) {
			nameTextView = (TextView) baseView.findViewById(R.id.app_detail_comment_popname);
		}
		return nameTextView;
	}
	
	// 设置评论内容
	public TextView getCommentTextView() {
		if (commentTextView == null) {
			commentTextView = (TextView) baseView.findViewById(R.id.app_detail_comment_neirong);
		}
		return commentTextView;
	}

	// 设置评论时间参数
	public TextView getTimeTextView() {
		if (timeTextView == null) {
			timeTextView = (TextView) baseView.findViewById(R.id.app_detail_comment_time);
		}
		return timeTextView;
	}

}
