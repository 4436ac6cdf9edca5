/*
 * Binds TestApp items to testitem rows that show an icon, a short title, a time and a status.
 * Icons load through a Volley ImageLoader that runs on the application-wide MainApplication.queue
 * with a BitmapCache. A WeakHashMap keyed by ImageView remembers the request last started for each
 * image view. Rebinding a recycled row cancels that request first, so a late response for an
 * earlier item cannot overwrite the icon.
 */
package com.rensavik.androidbox.adapter;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.rensavik.androidbox.MainApplication;
import com.rensavik.androidbox.R;
import com.rensavik.androidbox.common.TestApp;
import com.rensavik.androidbox.gametools.BitmapCache;
import com.rensavik.androidbox.gametools.LogUtil;
import com.rensavik.androidbox.gametools.MessageHandler;
import com.rensavik.androidbox.sqlite.DownFileDao;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * 只是测试联网的demo
 */
public class NetTestAppAdapter extends ArrayAdapter<TestApp> {
    /**
     * Both fields are overwritten on every getView call and hold only the row that was bound last.
     */
    private TestApp testApp;
    private final DownFileDao downFileService ;
    private ImageView imageView;
    private final MessageHandler messageHandler;
    private final ListView listView;
    private final RequestQueue requestQueue;
    private final ImageLoader imageLoader;
    /**
     * Weak keys let an entry disappear once its ImageView is no longer referenced, so rows that
     * are no longer reachable do not keep entries alive.
     */
    private final Map<ImageView, ImageLoader.ImageContainer> imageRequests = new WeakHashMap<ImageView, ImageLoader.ImageContainer>();


    public NetTestAppAdapter(Activity activity, List<TestApp> objects,ListView listView) {
        super(activity, 0, objects);
        this.downFileService = DownFileDao.getInstance(activity);
        this.listView=listView;
        this.messageHandler=new MessageHandler(Looper.getMainLooper());
        // Shares the application-wide queue instead of creating a new one for each adapter.
        requestQueue= MainApplication.queue;
        imageLoader=new ImageLoader(requestQueue,new BitmapCache());
    }



    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        LogUtil.debug("getview position:"+position);
        testApp = getItem(position);
        testApp.getDid();

        ViewcacheTest viewCache ;
        Activity activity = (Activity) getContext();
        if (rowView == null) {
            rowView = activity.getLayoutInflater().inflate(
                    R.layout.testitem, null);
            viewCache = new ViewcacheTest(rowView);
            rowView.setTag(viewCache);

        } else {
            viewCache = (ViewcacheTest) rowView.getTag();
        }
        //加载图片
        imageView=viewCache.getIcoImgView();
        // An entry exists only when this image view was bound earlier, so a freshly inflated row
        // skips the cancel.
        ImageLoader.ImageContainer previousRequest = imageRequests.get(imageView);
        if (previousRequest != null) {
            previousRequest.cancelRequest();
        }
        // The placeholder is shown at once, so a reused row never shows the previous item's icon
        // while the new one loads.
        imageView.setImageResource(R.drawable.default_image);
        String imageUrl = testApp.getIcon();
        ImageLoader.ImageListener listener = ImageLoader.getImageListener(imageView,R.drawable.default_image,R.drawable.default_image);
        // The returned container is stored so the next bind of this image view can cancel it.
        imageRequests.put(imageView, imageLoader.get(imageUrl,listener));
        viewCache.getNameTextView().setText(testApp.getShorttitle());
        viewCache.getSizeTextView().setText("时间:"+testApp.getTime());
        viewCache.getTvGameType().setText("状态:"+testApp.getStatus());

        return rowView;
    }
}
