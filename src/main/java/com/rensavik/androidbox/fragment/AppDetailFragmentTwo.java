/*
 * Builds a scrollable page of content sections for one app, using the did passed in the arguments
 * to fetch JSON from a web endpoint. onCreateView copies the argument fields into this fragment
 * and into the static appData, then getDecInfo fetches the text either through the shared Volley
 * queue or on a plain thread. Both paths hand the text to intdata, which checks the keys hot,
 * gfnews, news, jingyan, ziliao, the guanka keys (through getGuankaData) and shipin in that fixed
 * order. For each section it queues one HandlerMission on messageHandler, which is bound to the
 * main looper, so every view is built and appended to lin on the UI thread in the order the
 * missions were sent. Taps on items and on "more" links go through setIntent, which opens
 * DetailWebViewActivity with the app fields plus a title and a url.
 */
package com.rensavik.androidbox.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.rensavik.androidbox.DetailWebViewActivity;
import com.rensavik.androidbox.MainApplication;
import com.rensavik.androidbox.R;
import com.rensavik.androidbox.adapter.AppdetailNewlistAdapter;
import com.rensavik.androidbox.adapter.AppdetailshipinAdapter;
import com.rensavik.androidbox.adapter.AppdetailziliaoAdapter;
import com.rensavik.androidbox.adapter.DetailTitileAdapter;
import com.rensavik.androidbox.common.AppListItemData;
import com.rensavik.androidbox.common.DetailLitterTitle;
import com.rensavik.androidbox.common.DetailNews;
import com.rensavik.androidbox.common.DetailZiliaoListData;
import com.rensavik.androidbox.common.DownMissonData;
import com.rensavik.androidbox.downmanager.DownloadUtil;
import com.rensavik.androidbox.gametools.FileService;
import com.rensavik.androidbox.gametools.MessageHandler;
import com.rensavik.androidbox.gametools.MessageHandler.HandlerMission;
import com.rensavik.androidbox.view.CustomProgress;
import com.rensavik.androidbox.view.MyGridview;
import com.rensavik.androidbox.view.MyListview;
import com.rensavik.androidbox.webinterface.DataGeterImpl;
import com.rensavik.androidbox.webinterface.GetDataBackcall;
import com.umeng.analytics.MobclickAgent;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ClassName: AppDetailFragmentTwo
 */
public class AppDetailFragmentTwo extends Fragment {

	/**
	 * This field and the others down to fragment are filled from the arguments in onCreateView;
	 * apart from did, which drives the fetch, several are only forwarded to setIntent.
	 */
	private int appId;
	private int did;
	private String classId;
	private String imageurl;
	private String name;
	private int grade;
	private String zq;
	private String typename;
	private float size;
	private String packagename;
	private String token;
	private String fragment;
	/**
	 * Static, so every instance shares it: each onCreateView that has arguments replaces it with a
	 * new AppListItemData built from that instance's arguments.
	 */
	public static AppListItemData appData;
	private ProgressBar bar;
	private TextView empty;
	private ScrollView scroll;
	private boolean isFresh = false;
	/**
	 * Ends up holding the typelink of the last guanka section that had one, because getGuankaData
	 * overwrites it for each matching key.
	 */
	private String typelink = "";
	/**
	 * Created on the main looper in onCreateView. Every UI change made from network or worker
	 * callbacks is sent through it as a Message whose obj is a HandlerMission.
	 */
	private Handler messageHandler;
	/**
	 * Section roots, each reassigned whenever its section is built; when there are several video
	 * children, shipinview ends up referring only to the last one.
	 */
	private View hotview, newsview, jingyanview, ziliaoview, gfnewsview,
			shipinview;
	/**
	 * Root view inflated once in onCreateView; it holds the spinner, the scroll view, the lin
	 * container that receives the sections, and the empty text.
	 */
	private View textview;

	private RequestQueue queue;
	/**
	 * True after onCreateView; showData flips it to false the first time the page becomes visible.
	 */
	private boolean isInit;
	/**
	 * Id of the ziliao tab selected last; the ziliao more button uses it to decide which list to
	 * load in full.
	 */
	private String ziliaoflag;
	Gson gson;
	LinearLayout lin;
	/**
	 * Link for the single-list video section, read when its moretext entry is tapped.
	 */
	String shipinmore;

	/**
	 * Returns textview at once; the content arrives later through messageHandler. Every argument
	 * key read below must be present: getSerializable returns null for a missing key, and casting
	 * that null to int or float, or unboxing it for the Integer and Boolean setters, throws.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Bound to the main looper so that missions sent from the worker thread in getDecInfo
		// still run on the UI thread.
		messageHandler = new MessageHandler(Looper.getMainLooper());
		textview = View.inflate(getActivity(), R.layout.textview, null);
		bar = (ProgressBar) textview.findViewById(R.id.bar);
		scroll = (ScrollView) textview.findViewById(R.id.scroll);
		lin = (LinearLayout) textview.findViewById(R.id.contain);
		empty = (TextView) textview.findViewById(R.id.emptytxt);

		queue = MainApplication.queue;
		gson = new Gson();
		isInit = true;
		Bundle bundle = getArguments();
		if (bundle != null) {
			appId = (int) bundle.getSerializable("id");
			did = (int) bundle.getSerializable("did");
			imageurl = (String) bundle.getSerializable("icon");
			name = (String) bundle.getSerializable("name");
			grade = (int) bundle.getSerializable("grade");
			zq = (String) bundle.getSerializable("zq");
			typename = (String) bundle.getSerializable("type");
			size = (float) bundle.getSerializable("size");
			classId = (String) bundle.getSerializable("classId");
			packagename = (String) bundle.getSerializable("packagename");
			token = (String) bundle.getSerializable("token");
			fragment = (String) bundle.getSerializable("fragment");

			// appData is built from the same arguments, so any reader of the static field sees
			// this instance's app until another instance replaces it.
			appData = new AppListItemData();
			appData.setId(appId);
			appData.setDid(did);
			appData.setName(name);
			appData.setImageUrl(imageurl);
			appData.setSize(size);
			appData.setToken(token);
			appData.setVersion((String) bundle.getSerializable("version"));
			appData.setPackageName(packagename);
			appData.setVerionCode((Integer) bundle.getSerializable("verionCode"));
			appData.setZT((Boolean) bundle.getSerializable("zt"));
			appData.setKA((Boolean) bundle.getSerializable("ka"));
			appData.setTypename(typename);

		}
		// A did of 0, which includes the case with no arguments, means there is nothing to fetch,
		// so the spinner is swapped for the empty text.
		if (did != 0) {
			getDecInfo();
		} else {
			Message message = new Message();
			message.obj = new HandlerMission() {

				@Override
				public void exec() {
					bar.setVisibility(View.GONE);
					empty.setVisibility(View.VISIBLE);
				}
			};
			messageHandler.sendMessage(message);
		}
		return textview;
	}

	/**
	 * On API levels above HONEYCOMB_MR2 the fetch uses a Volley JsonObjectRequest on the shared
	 * queue; on older levels it runs DataGeterImpl on a new thread. Both success paths pass the
	 * raw JSON text to intdata, and both failure paths queue a mission that hides the spinner and
	 * shows the empty text.
	 */
	private void getDecInfo() {
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
			// The did is appended as a query parameter. Because the request body is null, Volley
			// sends this as a GET.
			String urlPath = "http://m.gameportal.example/index.php?m=zq&did=" + did;
			JsonObjectRequest request = new JsonObjectRequest(urlPath, null,
					new Response.Listener<JSONObject>() {

						@Override
						@SuppressLint("ShowToast")
						public void onResponse(JSONObject response) {
							// Volley delivers responses on the main thread; the object is turned
							// back into a String because intdata parses from text.
							intdata(response.toString());
						}

					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							error.toString();
							Message message = new Message();
							message.obj = new HandlerMission() {

								@Override
								public void exec() {
									bar.setVisibility(View.GONE);
									empty.setVisibility(View.VISIBLE);
								}
							};
							messageHandler.sendMessage(message);
						}

					});
			queue.add(request);
		} else {
			// On older platforms the callback, and so intdata, runs on this worker thread, which
			// is why intdata never touches views directly and sends every change through
			// messageHandler.
			new Thread(new Runnable() {

				@Override
				public void run() {
					new DataGeterImpl().getDetailInfo(new GetDataBackcall() {

						@Override
						public void errorBackcall(Object option) {
							Message message = new Message();
							message.obj = new HandlerMission() {

								@Override
								public void exec() {
									bar.setVisibility(View.GONE);
									empty.setVisibility(View.VISIBLE);
								}
							};
							messageHandler.sendMessage(message);
						}

						@SuppressLint("ResourceAsColor")
						@Override
						public void backcall(Object option) {
							// The callback value is cast to the JSON text; intdata treats the
							// literal text "null" as no data.
							intdata((String) option);
						}
					}, getActivity(), did);
				}
			}).start();
		}
	}

	/**
	 * Turns the JSON text into content sections; option must not be null, because equals is called
	 * on it. Each section gets its own try block and HandlerMission, so a failure in one section
	 * is swallowed and the other sections still render. A section is built only when its key is
	 * present, not null and not an empty string.
	 */
	private void intdata(final String option) {
		if (!option.equals("null")) {

			// This mission is queued before any section mission, so the scroll view is shown
			// before content is appended to it.
			Message message = new Message();
			message.obj = new HandlerMission() {

				@Override
				public void exec() {
					bar.setVisibility(View.GONE);
					scroll.setVisibility(View.VISIBLE);
				}
			};
			messageHandler.sendMessage(message);
			try {
				JSONObject response = new JSONObject(option);
				// JSONObject.get throws rather than returning null for a missing key, so has() is
				// the real guard; the empty-string test skips sections that the server sends as
				// "".
				if (response.has("hot")&&response.get("hot")!=null&&!response.get("hot").toString().equals("")) {
					try {
						// The cast throws ClassCastException when hot is not an array; the catch
						// around it then skips only this section.
						final JSONArray hot = (JSONArray) response.get("hot");

						Message msg = new Message();
						msg.obj = new HandlerMission() {

							@SuppressWarnings({ "unused" })
							@Override
							public void exec() {
								// Gson parsing happens inside the mission, on the UI thread, with
								// each array element mapped to a DetailNews.
								final List<DetailNews> hotlist = gson
										.fromJson(hot.toString(),
												new TypeToken<List<DetailNews>>() {
												}.getType());
								// The fragment may have been detached by the time the mission
								// runs; in that case no view is built.
								if (getActivity() != null) {
									hotview = View.inflate(getActivity(),
											R.layout.app_detail_list, null);
									final TextView more = (TextView) hotview
											.findViewById(R.id.more);
									TextView titlview = (TextView) hotview
											.findViewById(R.id.title);
									titlview.setBackgroundColor(0xff6197e7);
									titlview.setText("热门");
									final MyListview list = (MyListview) hotview
											.findViewById(R.id.new_list);
	
									// Only the first six items are bound at first. With nine
									// items, six are shown and more is made visible, and tapping
									// more rebinds all nine and hides itself.
									if (hotlist.size() > 6) {
										list.setAdapter(new AppdetailNewlistAdapter(
												getActivity(), hotlist.subList(
														0, 6)));
									} else {
										list.setAdapter(new AppdetailNewlistAdapter(
												getActivity(), hotlist));
									}
									lin.addView(hotview);
									more.setOnClickListener(new OnClickListener() {
	
										@Override
										public void onClick(View v) {
											list.setAdapter(new AppdetailNewlistAdapter(
													getActivity(), hotlist));
											more.setVisibility(View.GONE);
										}
									});
									list.setOnItemClickListener(new OnItemClickListener() {
	
										@Override
										public void onItemClick(
												AdapterView<?> parent, View view,
												int position, long id) {
											// Any exception thrown while building or starting the
											// intent is swallowed here; taps in the other sections
											// let it propagate.
											try {
												setIntent(
														hotlist.get(position)
																.getTitle(),
														hotlist.get(position)
																.getArcurl());
											} catch (Exception e) {
											}
	
										}
									});
	
									if (hotlist.size() > 6) {
										more.setVisibility(View.VISIBLE);
									} else {
										more.setVisibility(View.GONE);
									}
								}
							}
						};
						messageHandler.sendMessage(msg);
					} catch (Exception e) {
					}
				}
				// Same layout and six-item limit as hot; getJSONArray throws JSONException when
				// gfnews is not an array, and the catch below then skips the section.
				if (response.has("gfnews") &&response.has("gfnews")&& response.get("gfnews")!=null&&!response.get("gfnews").toString().equals("")) {

					try{
						final JSONArray gfnews = response.getJSONArray("gfnews");
						Message msg = new Message();
						msg.obj = new HandlerMission() {

							@SuppressWarnings({ "unused" })
							@Override
							public void exec() {
								final List<DetailNews> gfnewslist = gson.fromJson(gfnews.toString(),new TypeToken<List<DetailNews>>() {}.getType());
								if(getActivity()!=null) {
									gfnewsview = View.inflate(getActivity(),R.layout.app_detail_list, null);
									final TextView more = (TextView) gfnewsview.findViewById(R.id.more);
									TextView titlview = (TextView) gfnewsview.findViewById(R.id.title);

									titlview.setBackgroundColor(0xff6dbcdb);
									titlview.setText("最新新闻");
									final MyListview list = (MyListview) gfnewsview.findViewById(R.id.new_list);
									if (gfnewslist.size() > 6) {
										list.setAdapter(new AppdetailNewlistAdapter(getActivity(), gfnewslist.subList(0, 6)));
									} else {
										list.setAdapter(new AppdetailNewlistAdapter(getActivity(), gfnewslist));
									}
									lin.addView(gfnewsview);
									more.setOnClickListener(new OnClickListener() {
										@Override
										public void onClick(View v) {
											list.setAdapter(new AppdetailNewlistAdapter(getActivity(), gfnewslist));
											more.setVisibility(View.GONE);
										}
									});
									list.setOnItemClickListener(new OnItemClickListener() {

										@Override
										public void onItemClick(
												AdapterView<?> parent, View view,
												int position, long id) {
											setIntent(
													gfnewslist.get(position)
															.getTitle(),
													gfnewslist.get(position)
															.getArcurl());
										}
									});

									if (gfnewslist.size() > 6) {
										more.setVisibility(View.VISIBLE);
									} else {
										more.setVisibility(View.GONE);
									}
								}
							}
						};
						messageHandler.sendMessage(msg);
					}catch(Exception e){}
				}
				if (response.has("news") && response.get("news")!=null&&!response.get("news").toString().equals("")) {
					try{
						// news must be an object that carries id, typename, typelink and a lists
						// array.
						final JSONObject news = (JSONObject) response.get("news");
						// Read only to require the key: when id is absent, getString throws and
						// the section is skipped before any mission is queued.
						news.getString("id");
						Message msg = new Message();
						msg.obj = new HandlerMission() {

							@SuppressWarnings({ "unused" })
							@Override
							public void exec() {

								try {

									final List<DetailNews> newslist = gson.fromJson(
											news.getJSONArray("lists").toString(),
											new TypeToken<List<DetailNews>>() {
											}.getType());
									if(getActivity()!=null) {
										newsview = View.inflate(getActivity(), R.layout.app_detail_list, null);
										TextView moretext = (TextView) newsview.findViewById(R.id.moretext);

										final TextView more = (TextView) newsview.findViewById(R.id.more);
										TextView titlview = (TextView) newsview.findViewById(R.id.title);

										titlview.setBackgroundColor(0xff006400);
										titlview.setText("新闻资讯");

										// typename and typelink are read when the mission runs; if
										// either is missing, the exception goes to the catch below
										// before the view is added to lin.
										final String type = news.getString("typename");
										String tiplink = news.getString("typelink").toString();
										// A link that is empty or the text "null" (how org.json
										// renders a JSON null) hides moretext; otherwise moretext
										// opens the link with the news typename as its title.
										if (tiplink == null || tiplink.equals("") || tiplink.equals("null")) {
											moretext.setVisibility(View.GONE);

										} else {
											moretext.setVisibility(View.VISIBLE);
											moretext.setOnClickListener(new OnClickListener() {

												@Override
												public void onClick(View v) {
													setIntent(type, tiplink);

												}
											});
										}
										final MyListview list = (MyListview) newsview.findViewById(R.id.new_list);
										if (newslist.size() > 6) {
											list.setAdapter(new AppdetailNewlistAdapter(getActivity(),newslist.subList(0, 6)));
										} else {
											list.setAdapter(new AppdetailNewlistAdapter(getActivity(), newslist));
										}

										lin.addView(newsview);

										list.setOnItemClickListener(new OnItemClickListener() {
											@Override
											public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
												setIntent(newslist.get(position).getTitle(), newslist.get(position).getArcurl());
											}
										});
										more.setOnClickListener(new OnClickListener() {

											@Override
											public void onClick(View v) {
												list.setAdapter(new AppdetailNewlistAdapter(getActivity(), newslist));
												more.setVisibility(View.GONE);
											}
										});
										if (newslist.size() > 6) {
											more.setVisibility(View.VISIBLE);
										} else {
											more.setVisibility(View.GONE);
										}
									}
								} catch (JsonSyntaxException e) {
									e.printStackTrace();

								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						};
						messageHandler.sendMessage(msg);
					}catch(Exception e){}
				}
				if (response.has("jingyan") && response.get("jingyan")!=null&&!response.get("jingyan").toString().equals("")) {
					try{
					// Unlike news, this section reads id, typename and typelink before queuing, so
					// a missing one skips it without a mission; lists is still read later, on the
					// UI thread.
					final JSONObject jingyan = (JSONObject) response.get("jingyan");
					jingyan.getString("id");
					final String typejingyan = jingyan.getString("typename");
					final String tiplinkjingyan = jingyan.getString("typelink").toString();
					Message msg = new Message();
					msg.obj = new HandlerMission() {

						@SuppressWarnings({ "unused" })
						@Override
						public void exec() {

							try {

								final List<DetailNews> jingyanlist = gson.fromJson(
										jingyan.getJSONArray("lists").toString(),
										new TypeToken<List<DetailNews>>() {
										}.getType());
								if(getActivity()!=null){
								jingyanview = View.inflate(getActivity(),
										R.layout.app_detail_list, null);
								final TextView more = (TextView) jingyanview
										.findViewById(R.id.more);
								TextView titlview = (TextView) jingyanview
										.findViewById(R.id.title);
								TextView moretext = (TextView) jingyanview
										.findViewById(R.id.moretext);
								if (tiplinkjingyan == null
										|| tiplinkjingyan.equals("") || tiplinkjingyan
												.equals("null")) {
									moretext.setVisibility(View.GONE);

								} else {
									moretext.setVisibility(View.VISIBLE);
									moretext.setOnClickListener(new OnClickListener() {

										@Override
										public void onClick(View v) {
											setIntent(typejingyan,
													tiplinkjingyan);
										}
									});
								}
								titlview.setBackgroundColor(0xffffc73b);
								titlview.setText("游戏经验");
								final MyListview list = (MyListview) jingyanview
										.findViewById(R.id.new_list);
								// Same rule as the other lists: more than six items shows six and
								// reveals more, which rebinds the full list when tapped.
								if (jingyanlist.size() > 6) {
									list.setAdapter(new AppdetailNewlistAdapter(
											getActivity(),
											jingyanlist.subList(0, 6)));
								} else {
									list.setAdapter(new AppdetailNewlistAdapter(
											getActivity(), jingyanlist));
								}
								lin.addView(jingyanview);
								list.setOnItemClickListener(new OnItemClickListener() {

									@Override
									public void onItemClick(
											AdapterView<?> parent, View view,
											int position, long id) {
										setIntent(
												jingyanlist.get(position).getTitle(),
												jingyanlist.get(position)
														.getArcurl());
									}
								});

								more.setOnClickListener(new OnClickListener() {

									@Override
									public void onClick(View v) {
										list.setAdapter(new AppdetailNewlistAdapter(
												getActivity(), jingyanlist));
										more.setVisibility(View.GONE);
									}
								});
								if (jingyanlist.size() > 6) {
									more.setVisibility(View.VISIBLE);
								} else {
									more.setVisibility(View.GONE);
								}
								}
							} catch (JsonSyntaxException e) {
								e.printStackTrace();

							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					};
					messageHandler.sendMessage(msg);
					}catch(Exception e){}
				}
				if (response.has("ziliao") && response.get("ziliao")!=null&&!response.get("ziliao").toString().equals("")) {
					try {
						// ziliao holds a type array of tab entries and a list object whose keys
						// are the tab ids, each key mapping to an array of entries.
						final JSONObject ziliao = (JSONObject) response.get("ziliao");
						Message msg = new Message();
						msg.obj = new HandlerMission() {

							@SuppressLint("NewApi")
							@Override
							public void exec() {
								try {
									final List<DetailLitterTitle> ziliaotitle = gson
											.fromJson(
													ziliao.getJSONArray("type")
															.toString(),
													new TypeToken<List<DetailLitterTitle>>() {
													}.getType());
									if(getActivity()!=null) {
										ziliaoview = View.inflate(getActivity(),
												R.layout.app_detail_ziliao, null);

										TextView titlview = (TextView) ziliaoview.findViewById(R.id.title);
										final TextView more = (TextView) ziliaoview.findViewById(R.id.more);
										titlview.setBackgroundColor(0xffff3d7f);
										// Two grids: title shows the tabs, and griddesc shows the
										// entries of the selected tab.
										final MyGridview title = (MyGridview) ziliaoview	.findViewById(R.id.new_list);
										final MyGridview griddesc = (MyGridview) ziliaoview	.findViewById(R.id.new_list_desc);
										// The view is added before the tabs and the first list are
										// read, so if those reads fail the section stays in lin
										// with whatever had been bound by then.
										lin.addView(ziliaoview);

										// One column per tab, up to four; three tabs give three
										// columns, and six tabs give four columns over two rows.
										if (ziliaotitle.size() < 4) {
											title.setNumColumns(ziliaotitle.size());
										} else {
											title.setNumColumns(4);
										}
										// The colour passed to the adapter matches this section's
										// title background.
										final DetailTitileAdapter titleadapter = new DetailTitileAdapter(getActivity(), ziliaotitle, 0xffff3d7f);
										title.setAdapter(titleadapter);
										griddesc.setOnItemClickListener(new OnItemClickListener() {

											@Override
											public void onItemClick( AdapterView<?> parent, View view, int position, long id) {

												// The cast assumes that the grid's items are
												// DetailZiliaoListData entries, which is what
												// AppdetailziliaoAdapter is given here.
												DetailZiliaoListData data = (DetailZiliaoListData) griddesc.getItemAtPosition(position);
												setIntent(data.getTitle(),data.getArcurl());
											}
										});

										title.setOnItemClickListener(new OnItemClickListener() {

											@Override
											public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
												// Switching tabs reloads that tab's array from the
												// retained ziliao object, records its id in
												// ziliaoflag for the more button, and shows at most
												// ten entries; twelve entries show ten and reveal
												// more.
												try {
													String json = ziliao.getJSONObject("list").getJSONArray(ziliaotitle.get(position).getId()).toString();
													ziliaoflag = ziliaotitle.get(position).getId();
													List<DetailZiliaoListData> ziliaolist = gson.fromJson(json,new TypeToken<List<DetailZiliaoListData>>() {}.getType());
													if (ziliaolist.size() > 10) {
														griddesc.setAdapter(new AppdetailziliaoAdapter(getActivity(), ziliaolist.subList(0, 10)));
														more.setVisibility(View.VISIBLE);
													} else {
														griddesc.setAdapter(new AppdetailziliaoAdapter(	getActivity(), ziliaolist));
														more.setVisibility(View.GONE);
													}
												} catch (Exception e) {
													e.printStackTrace();
												}
												// The selected index is passed to the title adapter
												// and refreshed even when loading the list failed.
												titleadapter.setView(position);
												titleadapter.notifyDataSetChanged();
											}

										});
										// The first tab is selected at setup. With an empty type
										// array, get(0) throws here and the section keeps an empty
										// entries grid.
										ziliaoflag = ziliaotitle.get(0).getId();
										String json = ziliao.getJSONObject("list").getJSONArray(ziliaotitle.get(0).getId()).toString();
										List<DetailZiliaoListData> ziliaolist = gson.fromJson(json,new TypeToken<List<DetailZiliaoListData>>() {}.getType());
										if (ziliaolist.size() > 10) {
											more.setVisibility(View.VISIBLE);
											griddesc.setAdapter(new AppdetailziliaoAdapter(getActivity(), ziliaolist.subList(0, 10)));
										} else {
											more.setVisibility(View.GONE);
											griddesc.setAdapter(new AppdetailziliaoAdapter(	getActivity(), ziliaolist));
										}
										// more reloads the whole array for the tab named by
										// ziliaoflag, so it always expands the tab chosen last.
										more.setOnClickListener(new OnClickListener() {

											@Override
											public void onClick(View v) {
												try {
													String json = ziliao
															.getJSONObject(
																	"list")
															.getJSONArray(
																	ziliaoflag)
															.toString();
													List<DetailZiliaoListData> ziliaolist = gson
															.fromJson(
																	json,
																	new TypeToken<List<DetailZiliaoListData>>() {
																	}
																			.getType());
													griddesc.setAdapter(new AppdetailziliaoAdapter(
															getActivity(),
															ziliaolist));
												} catch (JSONException e) {

													e.printStackTrace();
												}
												more.setVisibility(View.GONE);
											}
										});
									}
								} catch (JsonSyntaxException e) {
									e.printStackTrace();

								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						};
						messageHandler.sendMessage(msg);
					} catch (Exception e) {
					}
				}
				// The guanka sections are parsed from the full text again; calling this here
				// queues them after ziliao and before shipin.
				getGuankaData(option);
				// shipin takes one of two shapes: a lists array that gives one grid, or, when
				// lists is a JSON null, a children object that gives one grid per key.
				if (response.has("shipin") && response.get("shipin")!=null&&!response.get("shipin").toString().equals("")) {
					try{
					final JSONObject shipin = (JSONObject) response.get("shipin");
					// id, typename and typelink are read only to require them; if any is missing,
					// the whole video section is skipped.
					shipin.getString("id");
					final String type = shipin.getString("typename");
					shipin.getString("typelink").toString();
					// get throws when lists is absent, so the key must be present even in the
					// children shape, where it holds a JSON null.
					if (!shipin.get("lists").toString().equals("null")) {
						Message msg = new Message();
						msg.obj = new HandlerMission() {

							@SuppressWarnings({ "unused" })
							@Override
							public void exec() {
								try {
									final List<DetailNews> shipinlist = gson
											.fromJson(
													shipin.getJSONArray("lists").toString(),
													new TypeToken<List<DetailNews>>() {}.getType());
										// The link is read again into the shipinmore field, which
										// the moretext listener reads when tapped.
										shipinmore = shipin.get("typelink").toString();
										shipinview = View.inflate(getActivity(),R.layout.app_detail_grid, null);
										TextView moretext = (TextView) shipinview.findViewById(R.id.moretext);
										final TextView more = (TextView) shipinview.findViewById(R.id.more);
										if (shipinmore == null || shipinmore.equals("") || shipinmore.equals("null")) {
											moretext.setVisibility(View.GONE);
										} else {
											moretext.setVisibility(View.VISIBLE);
											moretext.setOnClickListener(new OnClickListener() {
												@Override
												public void onClick(View v) {
													setIntent(type, shipinmore);
												}
											});
										}
										TextView titlview = (TextView) shipinview.findViewById(R.id.title);
										titlview.setBackgroundColor(0xffff530d);
										titlview.setText("游戏视频");
										final MyGridview list = (MyGridview) shipinview.findViewById(R.id.new_list);
										// The grid shows at most six videos until more is tapped.
										if (shipinlist.size() > 6) {
											list.setAdapter(new AppdetailshipinAdapter(getActivity(),shipinlist.subList(0, 6)));
										} else {
											list.setAdapter(new AppdetailshipinAdapter(getActivity(),shipinlist));
										}
											lin.addView(shipinview);
											list.setOnItemClickListener(new OnItemClickListener() {
											@Override
											public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
												setIntent(shipinlist.get(position).getTitle(),shipinlist.get(position).getArcurl());
											}
										});
										more.setOnClickListener(new OnClickListener() {

											@Override
											public void onClick(View v) {
												list.setAdapter(new AppdetailshipinAdapter(getActivity(), shipinlist));
												more.setVisibility(View.GONE);
											}
										});
										if (shipinlist.size() > 6) {
											more.setVisibility(View.VISIBLE);
										} else {
											more.setVisibility(View.GONE);
										}
								} catch (JsonSyntaxException e) {
									e.printStackTrace();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						};
						messageHandler.sendMessage(msg);

					}else if(!shipin.get("children").toString().equals("null")) {
						Message msg = new Message();
						msg.obj = new HandlerMission() {

							@Override
							public void exec() {
								try {
									JSONObject children = shipin.getJSONObject("children");
									// Each key in children becomes its own grid with the same
									// title and colour, appended in the order keys() returns them.
									Iterator iterator = children.keys();
									while (iterator.hasNext()) {
										// one child a key: {"typename","typelink","lists":[...]}
										final JSONObject childrendata = (JSONObject) shipin.getJSONObject("children").get(iterator.next().toString());
										final List<DetailNews> childrenlist = gson.fromJson(
												childrendata.getJSONArray("lists").toString(),
												new TypeToken<List<DetailNews>>() {
												}.getType());

										shipinview = View.inflate(getActivity(), R.layout.app_detail_grid, null);
										TextView moretext = (TextView) shipinview.findViewById(R.id.moretext);
										final TextView more = (TextView) shipinview.findViewById(R.id.more);
										// In this branch only the text "null" hides moretext.
										if (!childrendata.get("typelink").toString().equals("null")) {
											moretext.setVisibility(View.VISIBLE);
											moretext.setOnClickListener(new OnClickListener() {

												@Override
												public void onClick(View v) {
													try {
														// typename and typelink are read again at tap time
														// from the retained child object.
														setIntent(childrendata.get("typename").toString(),childrendata.get("typelink").toString());
													} catch (JSONException e) {
														e.printStackTrace();
													}
												}
											});
										} else {
											moretext.setVisibility(View.GONE);
										}
										TextView titlview = (TextView) shipinview.findViewById(R.id.title);
										titlview.setBackgroundColor(0xffff530d);
										titlview.setText("游戏视频");
										final MyGridview list = (MyGridview) shipinview.findViewById(R.id.new_list);
										if (childrenlist.size() > 6) {
											list.setAdapter(new AppdetailshipinAdapter(getActivity(), childrenlist.subList(0, 6)));
										} else {
											list.setAdapter(new AppdetailshipinAdapter(getActivity(), childrenlist));
										}
										lin.addView(shipinview);
										list.setOnItemClickListener(new OnItemClickListener() {

											@Override
											public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
												setIntent(childrenlist.get(position).getTitle(), childrenlist.get(position).getArcurl());
											}
										});
										more.setOnClickListener(new OnClickListener() {

											@Override
											public void onClick(View v) {
												list.setAdapter(new AppdetailshipinAdapter(getActivity(), childrenlist));
												more.setVisibility(View.GONE);
											}
										});
										if (childrenlist.size() > 6) {
											more.setVisibility(View.VISIBLE);
										} else {
											more.setVisibility(View.GONE);
										}
									}
								} catch (JsonSyntaxException e) {
									e.printStackTrace();
								} catch (Exception e) {
									e.printStackTrace();
								}

							}
						};
						messageHandler.sendMessage(msg);
					}
					}catch(Exception e){}
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
				Message errMessage = new Message();
				errMessage.obj = new HandlerMission() {

					@Override
					public void exec() {
						empty.setVisibility(View.VISIBLE);
					}
				};
				messageHandler.sendMessage(errMessage);
			}
		} else {
			// The text "null" means there is no data, so the spinner gives way to the empty text.
			Message message = new Message();
			message.obj = new HandlerMission() {

				@Override
				public void exec() {
					bar.setVisibility(View.GONE);
					empty.setVisibility(View.VISIBLE);
				}
			};
			messageHandler.sendMessage(message);
		}
	}

	/**
	 * Estimates download progress for a mission on a worker thread and posts the result to
	 * progress. It copies the per-part byte counts that FileService saved for the mission's
	 * download URL into a map. It then sums parts 1 to 5 when there are five entries, or part 1
	 * when there is one; any other count leaves the total at 0.
	 */
	private void getSizeforInt(final DownMissonData downMissonData,
			final CustomProgress progress) {
		new Thread(new Runnable() {
			// Filled on the worker thread and read by the mission only after the summing loop has
			// finished.
			private long download = 0;

			@Override
			public void run() {
				FileService fileService = new FileService(getActivity());
				Map<Integer, Long> logdata = fileService
						.getData(DownloadUtil.getDowmloadUrl(
								downMissonData.getId(),
								downMissonData.getToken()));
				Map<Integer, Long> data = new ConcurrentHashMap<Integer, Long>();
				if (logdata.size() > 0) {
					for (Map.Entry<Integer, Long> entry : logdata.entrySet()) {
						data.put(entry.getKey(), entry.getValue());
					}
				}
				// Keys are read as 1 through 5; parts of 1,000,000, 1,000,000, 1,000,000, 500,000
				// and 170,016 bytes sum to 3,670,016.
				if (data.size() == 5) {
					for (int i = 0; i < 5; i++) {

						download += data.get(i + 1);

					}
				} else if (data.size() == 1) {
					for (int i = 0; i < 1; i++) {

						download += data.get(i + 1);

					}
				}
				Message message = Message.obtain();
				message.obj = new HandlerMission() {

					@Override
					public void exec() {
						// The long division truncates before BigDecimal rounds, so 3,670,016 bytes
						// gives 3 MB, not 3.5; with a mission size of 10, the percentage is 30.
						double f1 = new BigDecimal(download / 1024 / 1024)
								.setScale(2, BigDecimal.ROUND_HALF_UP)
								.doubleValue();
						int progressint = (int) ((f1 / downMissonData.getSize()) * 100);
						// The bar is given this fragment's size field, not the mission's size.
						progress.setsize(size);
						// A computed 0 is raised to 1, so this method never sets the bar to 0.
						if (progressint == 0) {

							progress.setProgress(1);
						} else {

							progress.setProgress(progressint);
						}
					}
				};
				messageHandler.sendMessage(message);
			}

		}).start();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			showData();
		}
	}

	/**
	 * Only clears isInit, so later calls do nothing; no content is loaded here, because
	 * onCreateView already starts the fetch.
	 */
	private void showData() {
		if (isInit) {
			isInit = !isInit;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (getUserVisibleHint()) {
			showData();

		}
		 // Starts analytics page tracking under a fixed name that must match the onPageEnd call in
		 // onPause.
		 MobclickAgent.onPageStart("AppDetailFragmenttwo"); 

	}

	@Override
	public void onPause() {
		isFresh = false;
		super.onPause();
		 MobclickAgent.onPageEnd("AppDetailFragmenttwo"); 

	}

	/**
	 * Builds one section for each top-level key whose name contains guanka. For each key, typename
	 * must exist; otherwise the JSONException ends the scan of the remaining keys. The optional
	 * typelink becomes both the more link and the typelink field, and a queued mission parses
	 * lists and adds a grid of at most six items.
	 */
	public void getGuankaData(String json) {
		try {
			JSONObject jsonObject = new JSONObject(json);
			Iterator iterator = jsonObject.keys();
			while (iterator.hasNext()) {
				String key = iterator.next().toString();
				if (key.contains("guanka")) {
					final JSONObject guanka = (JSONObject) jsonObject.get(key);
					// This local shadows the typename field, so setIntent still sends the app's
					// type while the title comes from this value.
					final String typename = guanka.getString("typename");
					final String sectionlink = guanka.has("typelink") ? guanka.getString("typelink") : "";
					if (guanka.has("typelink")) {
						typelink = guanka.getString("typelink");
					}
					Message msg = new Message();
					msg.obj = new HandlerMission() {

						@SuppressWarnings({ "unused" })
						@Override
						public void exec() {
							try {
								JSONArray guankaArray = guanka.getJSONArray("lists");
								final List<DetailNews> guankalist = gson
										.fromJson(guankaArray.toString(),
												new TypeToken<List<DetailNews>>() {
												}.getType());
								if(getActivity()!=null){
								View guankaview = View.inflate(getActivity(),
										R.layout.app_detail_guanka, null);
								RelativeLayout layoutGuanka = (RelativeLayout) guankaview
										.findViewById(R.id.layout_detail_guanka);
								TextView tvGktitle = (TextView) guankaview
										.findViewById(R.id.tv_guanka_title);
								// The two named categories get their own colours and titles; any
								// other name keeps the layout's background and gets a fixed suffix
								// appended.
								if (typename.equals("综合")) {
									layoutGuanka.setBackgroundColor(0xffa68ced);
									tvGktitle.setText(typename + "攻略");
								} else if (typename.equals("常见问题")) {
									layoutGuanka.setBackgroundColor(0xff5273a6);
									tvGktitle.setText(typename);
								} else {
									tvGktitle.setText(typename + "主题图文攻略");
								}
								TextView tvGkmore = (TextView) guankaview
										.findViewById(R.id.tv_guanka_more);
								// Without a typelink, tvGkmore gets no listener, so tapping it
								// does nothing.
								if (sectionlink != null && !sectionlink.equals("")) {
									tvGkmore.setOnClickListener(new OnClickListener() {

										@Override
										public void onClick(View v) {

											try {
												setIntent(typename, guanka
														.getString("typelink"));
											} catch (JSONException e) {
												e.printStackTrace();
											}
										}
									});
								}

								MyGridview guanlaView = (MyGridview) guankaview
										.findViewById(R.id.gridview_guanka_list);
								// This layout has no more button, so a list longer than six stays
								// cut to its first six items.
								if (guankalist.size() > 6) {
									guanlaView.setAdapter(new AppdetailshipinAdapter(
											getActivity(), guankalist.subList(
													0, 6)));
								} else {
									guanlaView.setAdapter(new AppdetailshipinAdapter(
											getActivity(), guankalist));
								}
								lin.addView(guankaview);
								guanlaView
										.setOnItemClickListener(new OnItemClickListener() {

											@Override
											public void onItemClick(
													AdapterView<?> parent,
													View view, int position,
													long id) {
												setIntent(guankalist.get(
														position).getTitle(),
														guankalist.get(position)
																.getArcurl());

											}
										});
								}
							} catch (JsonSyntaxException e) {
								e.printStackTrace();

							} catch (Exception e) {
								e.printStackTrace();
							}

						}
					};
					messageHandler.sendMessage(msg);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opens DetailWebViewActivity for one link. The bundle always carries this fragment's app
	 * fields under fixed keys, plus title and url from the parameters. The fragment must be
	 * attached, because getActivity() is used both to build and to start the intent.
	 */
	final void setIntent(String type, String tiplink) {
		Intent intent = new Intent(getActivity(), DetailWebViewActivity.class);
		Bundle bundle = new Bundle(); // 创建Bundle对象
		bundle.putInt("id", appId);
		bundle.putString("name", name);
		bundle.putString("image", imageurl);
		bundle.putString("type", typename);
		bundle.putFloat("size", size);
		bundle.putString("packagename", packagename);
		bundle.putString("token", token);
		bundle.putString("title", type);
		bundle.putString("url", tiplink);
		intent.putExtras(bundle);
		getActivity().startActivity(intent);
	}
}
