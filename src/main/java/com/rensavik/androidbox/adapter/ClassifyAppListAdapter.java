/*
 * Binds each category row by showing the category name, then asynchronously fetching page 1 of
 * that category's games ordered by weight and filling the row's image and two name fields from the
 * first two results. On API levels above HONEYCOMB_MR2 the fetch goes through the Volley queue
 * shared via MainApplication. On older levels a new thread calls DataGeterImpl instead. Both paths
 * wrap the view update in a MessageHandler.HandlerMission and send it to a handler bound to the
 * main looper. Images come through one ImageLoader backed by a BitmapCache, and the error
 * callbacks of both paths do nothing.
 */
package com.rensavik.androidbox.adapter;

import android.app.Activity;
import android.os.Build;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import com.rensavik.androidbox.MainApplication;
import com.rensavik.androidbox.R;
import com.rensavik.androidbox.common.AppListItemData;
import com.rensavik.androidbox.common.ClassifyAppListItemData;
import com.rensavik.androidbox.common.NetAddress;
import com.rensavik.androidbox.gametools.BitmapCache;
import com.rensavik.androidbox.gametools.MessageHandler;
import com.rensavik.androidbox.webinterface.DataGeterImpl;
import com.rensavik.androidbox.webinterface.GetDataBackcall;

import java.util.List;

import org.json.JSONObject;

public class ClassifyAppListAdapter extends  ArrayAdapter<ClassifyAppListItemData>  {

    /**
     * Read from MainApplication once, when the adapter is constructed; every request from every
     * row goes into this one queue.
     */
    private final RequestQueue requestQueue= MainApplication.queue;
    private final MessageHandler messageHandler;
    /**
     * Created per adapter, so all rows of this list share one BitmapCache and deduplicate image
     * requests through it.
     */
    private final ImageLoader imageLoader;
    private final ListView listView;
    private ImageView imageView;

    public ClassifyAppListAdapter(Activity activity, List<ClassifyAppListItemData> ClassifyList,ListView listView) {
        // Resource id 0 is passed because getView is overridden and inflates its own layout, so
        // ArrayAdapter never uses that id.
        super(activity, 0, ClassifyList);
        this.listView=listView;
        this.imageLoader=new ImageLoader(requestQueue, new BitmapCache());
        // Bound to the main looper so missions sent from Volley callbacks or from the worker
        // thread are queued to the UI thread's handler.
        messageHandler=new MessageHandler(Looper.getMainLooper());
    }

    @Override
    public View getView(final int position, View convertView,
                        ViewGroup parent) {
        // The cast holds because the constructor only accepts an Activity as the context.
        final Activity activity = (Activity) getContext();
        View rowView=convertView;
        final ClassViewCache viewCache;
        // Inflates only when no recycled row is offered; the ClassViewCache kept in the tag lets
        // recycled rows reuse their child lookups.
        if (rowView==null){
            rowView=activity.getLayoutInflater().inflate(R.layout.classify_page_view,null);
            viewCache=new ClassViewCache(rowView);
            rowView.setTag(viewCache);
        }else{
            viewCache=(ClassViewCache)rowView.getTag();
        }
        ClassifyAppListItemData classifyItem=getItem(position);
        final ImageView image=viewCache.getImageView();
        final TextView appname1=viewCache.getTextappname1();
        final TextView appname2=viewCache.getTextapopname2();
        TextView textView=viewCache.getTextView();
        textView.setText(classifyItem.getNameString());
        // The category name is mapped to a numeric id and turned into a string for the query, and
        // a new request is issued on every getView call, recycled rows included.
        getNetInfo(activity, getchid(classifyItem.getNameString())+"", image, appname1, appname2);
        return rowView;
    }

    /**
     * Loads the top games for the category id in type and writes the first result's image and name
     * plus the second result's name into the given views.
     */
    private void getNetInfo(final Activity activity,final String type,final ImageView image,final TextView appname1,final TextView appname2){

        if(Build.VERSION.SDK_INT>Build.VERSION_CODES.HONEYCOMB_MR2){
            // The query pairs are order=weight, type=<category id>, page=1, and NetAddress turns
            // them into the request URL.
            String url=NetAddress.getListGame(new String[][]{{"order","weight"},{"type",type},{"page","1"}});
            JsonObjectRequest request =new JsonObjectRequest(url, null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse (final JSONObject response){
                            // Message.obtain takes a message from the platform pool; the mission
                            // rides in obj so the handler receives the work itself rather than
                            // data.
                            Message message= Message.obtain();
                            final MessageHandler.HandlerMission mission=new MessageHandler.HandlerMission() {
                                @Override
                                public void exec() {
                                    // Parsing happens inside the mission, so it runs wherever the
                                    // handler processes messages, not on Volley's delivery
                                    // callback.
                                    List<AppListItemData> appItemList=NetAddress.getAppList(response, activity);
                                    // With no image URL the default drawable is set directly;
                                    // otherwise the listener shows default_image both while
                                    // loading and on failure.
                                    if(appItemList.get(0).getImageUrl()!=null){
                                        ImageLoader.ImageListener listener= ImageLoader.getImageListener(image, R.drawable.default_image,R.drawable.default_image);
                                        imageLoader.get(appItemList.get(0).getImageUrl(), listener);
                                    }
                                    else
                                        image.setImageResource(R.drawable.default_image);
                                    // The first game fills appname1 and the second fills appname2.
                                    appname1.setText(appItemList.get(0).getName());				//Major
                                    appname2.setText(appItemList.get(1).getName());				//Second
                                }
                            };
                            message.obj=mission;
                            messageHandler.sendMessage(message);


                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            }){
                // Created once per request object, so every call to getRetryPolicy returns the
                // same instance.
                private final RetryPolicy retryPolicy = new DefaultRetryPolicy(2000, 10, 0f);

                @Override
                public RetryPolicy getRetryPolicy() {
                    // 2000 ms initial timeout, up to 10 retries, backoff multiplier 0. The policy
                    // is kept in a field, so its retry count grows.
                    return retryPolicy;
                }
            };
            // Lets Volley answer a repeated URL from its cache, which matters because scrolling
            // requests the same category again.
            request.setShouldCache(true);
            requestQueue.add(request);
        }
        else{
            // Older platforms get one new thread per getView call, and that thread does the
            // blocking fetch.
            new Thread(new Runnable() {
                public void run() {
                    new DataGeterImpl().getListData(new String[][]{{"order","weight"},{"type",type},{"page","1"}},
                            new GetDataBackcall() {
                                @Override
                                public void errorBackcall(Object option) {
                                }
                                @Override
                                public void backcall(final Object obj) {
                                    // The callback's obj is expected to be an Object array whose
                                    // element 0 holds the parsed game list.
                                    final List<AppListItemData> appItemList=(List<AppListItemData>)((Object[])obj)[0];
                                    Message message=Message.obtain();
                                    final MessageHandler.HandlerMission mission=new MessageHandler.HandlerMission() {
                                        @Override
                                        public void exec() {
                                            if(appItemList.get(0).getImageUrl()!=null){
                                                ImageLoader.ImageListener listener= ImageLoader.getImageListener(image, R.drawable.default_image,R.drawable.default_image);
                                                imageLoader.get(appItemList.get(0).getImageUrl(), listener);
                                            }
                                            else
                                                image.setImageResource(R.drawable.default_image);
                                            appname1.setText(appItemList.get(0).getName());				//Major
                                            appname2.setText(appItemList.get(1).getName());				//Second
                                        }
                                    };
                                    message.obj=mission;
                                    messageHandler.sendMessage(message);

                                }
                            },activity);
                }

            }).start();
        }


    }



    /**
     * Compares the name exactly against each literal in turn and takes the first match. Any
     * unmatched name, including an empty one, returns 0, which is then sent as type "0". A null
     * name throws NullPointerException at the first equals.
     */
    private int getchid(String name) {
        int chrId=0;
        if (name.equals("回合"))
            chrId=521;
        else if (name.equals("策略"))
            chrId=522;
        else if (name.equals("休闲"))
            chrId=523;
        else if (name.equals("角色"))
            chrId=571;
        else if (name.equals("即时"))
            chrId=520;
        else if (name.equals("模拟"))
            chrId=576;
        else if (name.equals("养成"))
            chrId=525;
        else if (name.equals("角色扮演"))
            chrId=161;
        else if (name.equals("动作游戏"))
            chrId=162;
        else if (name.equals("冒险游戏"))
            chrId=163;
        else if (name.equals("体育运动"))
            chrId=164;
        else if (name.equals("益智休闲"))
            chrId=165;
        else if (name.equals("棋牌游戏"))
            chrId=166;
        else if (name.equals("模拟经营"))
            chrId=167;
        else if (name.equals("策略战棋"))
            chrId=168;
        else if (name.equals("养成游戏"))
            chrId=169;
        else if (name.equals("射击游戏"))
            chrId=266;
        else if (name.equals("格斗游戏"))
            chrId=267;
        else if (name.equals("飞行游戏"))
            chrId=268;
        else if (name.equals("其他游戏"))
            chrId=271;
        else if (name.equals("竞速游戏"))
            chrId=269;
        return chrId;
    }

}
