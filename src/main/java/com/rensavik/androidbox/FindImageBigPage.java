/*
 * Full-screen gallery of the files saved in the screenshot directory, opened at the image whose
 * path equals the intent's "url" extra. Tapping an image shows the top bar, back finishes, and
 * share opens a chooser with a fixed text message.
 */
package com.rensavik.androidbox;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.rensavik.androidbox.adapter.FindImageBigAdapter;
import com.rensavik.androidbox.common.FileUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("SdCardPath")
public class FindImageBigPage extends Activity {
	private ImageView ivBack;
	private ImageView ivShare;
	private RelativeLayout tabtop;
	private Gallery gallery;
	private List<String> imageList;
	private FindImageBigAdapter findImageBigAdapter;
	public int i_position = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.findmain_image_gallery);

		ivBack = (ImageView) findViewById(R.id.image_back);
		ivShare = (ImageView) findViewById(R.id.image_share);
		tabtop = (RelativeLayout) findViewById(R.id.image_tabtop);
		gallery = (Gallery) findViewById(R.id.bigpic_ga);
		// No faded edges at the gallery's sides.
		gallery.setFadingEdgeLength(0);
		// Filled before the adapter is created and before the start position is searched.
		imageList = new ArrayList<String>();
		getImage();

		String url = getIntent().getStringExtra("url");
		findImageBigAdapter = new FindImageBigAdapter(this, imageList);
		gallery.setAdapter(findImageBigAdapter);

		// The last matching path wins; if none matches, i_position stays 0 and the gallery opens
		// on the first file.
		for (int i = 0; i < imageList.size(); i++) {
			if (imageList.get(i).equals(url)) {
				i_position = i;
			}
		}

		// 自定义预设位置
		gallery.setSelection(i_position);

		// 设置Gallery动画
		Animation an = AnimationUtils.loadAnimation(this, R.anim.scale);
		gallery.setAnimation(an);

		// visible tabar
		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				tabtop.setVisibility(View.VISIBLE);
			}
		});

		// 为每张图片生成圆点视图
		for (int i_imgUrlStringIndex = 0; i_imgUrlStringIndex < imageList.size(); i_imgUrlStringIndex++) {
			View dotImgView = getLayoutInflater().inflate(R.layout.custom_dialog, null);
			dotImgView.setTag("dotImgView" + i_imgUrlStringIndex);
		}

		ivBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		ivShare.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_SUBJECT, "分享");
				intent.putExtra(Intent.EXTRA_TEXT, "我在掌上乐园（box.example）发现了http://box.example/index.php，觉得很好，推荐一下！");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// The chooser is titled with this activity's title.
				startActivity(Intent.createChooser(intent, getTitle()));
			}
		});

	}

	/**
	 * Lists only regular files directly inside each directory, with no recursion into subfolders
	 * and no filtering by file type; directories that do not exist are skipped. E.g. a folder
	 * holding a.png, b.jpg and one subfolder adds two absolute paths.
	 */
	private void getImage() {
		List<File> files = new ArrayList<File>();
		// A single directory is scanned, though the loop below accepts any number.
		files.add(new File(FileUtils.SCREENSHOT_SAVEPATH));
		for (File file : files) {
			if (file.exists()) {
				File[] children = file.listFiles();
				// 目录不可读时 listFiles 返回 null
				if (children == null) {
					continue;
				}
				for (int i = 0; i < children.length; i++) {
					if (children[i].isFile()) {
						imageList.add(children[i].getAbsolutePath());
					}
				}
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Umeng page tracking, paired with onPageEnd in onPause under the same name.
		MobclickAgent.onPageStart("FindImageBigPage");
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("FindImageBigPage");
		MobclickAgent.onPause(this);
	}

}
