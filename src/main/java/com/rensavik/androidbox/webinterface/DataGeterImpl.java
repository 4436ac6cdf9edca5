/*
 * Puts every server request and every read of local download records behind callback methods. A
 * typical method builds a URL, mostly through NetAddress, and hands it to fetch together with a
 * Parse. fetch picks the thread through run; get performs the HTTP exchange and returns the body
 * as text; Parse turns that text into the objects passed to GetDataBackcall.backcall. An exception
 * from either step is reported as errorBackcall with the exception's text. getInstalledGame and
 * updateInstalledGame call get directly so they can report their own error strings, and the two
 * download-record methods read DownFileDao instead of the network.
 */
package com.rensavik.androidbox.webinterface;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.rensavik.androidbox.common.AppCommentListData;
import com.rensavik.androidbox.common.AppData;
import com.rensavik.androidbox.common.DataTypeMap;
import com.rensavik.androidbox.common.DownMissonData;
import com.rensavik.androidbox.common.InstalledGameData;
import com.rensavik.androidbox.common.NetAddress;
import com.rensavik.androidbox.common.UserInfo;
import com.rensavik.androidbox.sqlite.DownFileDao;

/**
 * 网络数据获取。在主线程调用时另开线程，在其他线程调用时就在该线程里同步完成；
 * 回调在取数据的线程上执行（调用方自己转到主线程）。网络或解析失败走 errorBackcall。
 */
public class DataGeterImpl implements DataGeterAsy {

	/** What to do with the text of one answer. */
	private interface Parse {
		/**
		 * Declared to throw so that JSON errors and missing fields raised while parsing reach
		 * errorBackcall through fetch.
		 */
		void parse(String text) throws Exception;
	}

	private static void run(Runnable r) {
		// On the main thread each call starts a new thread; on any other thread the work runs
		// inline, and the caller blocks until the callback has run.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			new Thread(r).start();
		} else {
			r.run();
		}
	}

	/**
	 * A null post sends a GET. Otherwise post is sent as a form body in UTF-8 with method POST, so
	 * callers must encode the values themselves. Any status other than 200 becomes an IOException
	 * naming the code and URL, and the whole body is read into memory and decoded as UTF-8.
	 */
	private static String get(String url, String post) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// Ten seconds to connect and twenty seconds per read before a timeout exception.
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(20000);
		if (post != null) {
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			// The body has to be written before getResponseCode, which completes the request.
			OutputStream os = conn.getOutputStream();
			os.write(post.getBytes("UTF-8"));
			os.close();
		}
		try {
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + conn.getResponseCode() + " " + url);
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			// read returns -1 at the end of the stream, which ends the loop.
			while ((n = in.read(buf)) > 0) {
				b.write(buf, 0, n);
			}
			in.close();
			return b.toString("UTF-8");
		} finally {
			// Runs on success and on failure, so the connection is released either way.
			conn.disconnect();
		}
	}

	/** Fetches url on a worker thread; a failure goes to errorBackcall(error text). */
	private static void fetch(final String url, final GetDataBackcall backcall, final Parse parse) {
		fetch(url, null, backcall, parse);
	}

	/**
	 * Download and parse have separate catches; the return after a download failure keeps parse
	 * from running without text.
	 */
	private static void fetch(final String url, final String post, final GetDataBackcall backcall, final Parse parse) {
		run(new Runnable() {
			@Override
			public void run() {
				String text;
				try {
					text = get(url, post);
				} catch (Exception e) {
					backcall.errorBackcall(e.toString());
					return;
				}
				// An exception thrown from inside a backcall invoked by parse is also caught here,
				// so the caller may get errorBackcall after backcall.
				try {
					parse.parse(text);
				} catch (Exception e) {
					backcall.errorBackcall(e.toString());
				}
			}
		});
	}

	/**
	 * Returns the value of the first pair whose key matches, or null when params is null or has no
	 * such key; each pair needs at least two entries.
	 */
	private static String value(String[][] params, String key) {
		if (params != null) {
			for (String[] kv : params) {
				if (kv[0].equals(key)) {
					return kv[1];
				}
			}
		}
		return null;
	}

	/**
	 * A null value is encoded as the empty string.
	 */
	private static String encode(String s) {
		try {
			return URLEncoder.encode(s == null ? "" : s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	/**
	 * An answer without a data object fails with an IOException carrying the whole answer text,
	 * which fetch passes to errorBackcall.
	 */
	private static JSONObject data(String text) throws Exception {
		JSONObject o = new JSONObject(text).optJSONObject("data");
		if (o == null) {
			throw new IOException("no data: " + text);
		}
		return o;
	}

	// ------------------------------------------------------------------ 游戏列表

	@Override
	public void getListData(String[][] params, final GetDataBackcall backcall, final Context context) {
		// A keyword or mod parameter selects the lists endpoint; otherwise the plain game list URL
		// is used.
		String url = value(params, "keyword") != null || value(params, "mod") != null
				? NetAddress.getNewFullUrl1("m=Android&a=lists", params) : NetAddress.getListGame(params);
		fetch(url, backcall, new Parse() {
			@Override
			public void parse(String text) throws Exception {
				NetAddress.getListData(backcall, new JSONObject(text), context);
			}
		});
	}

	public void getNecessaryGameListData(final GetDataBackcall backcall, final Context context) {
		fetch(NetAddress.getNecessaryListGameUrl(), backcall, new Parse() {
			@Override
			public void parse(String text) throws Exception {
				NetAddress.getNecessaryGameListData(backcall, new JSONObject(text), context);
			}
		});
	}

	public void getCollectionListData(final GetDataBackcall backcall, Context context) {
		fetch(NetAddress.getZhunJi(), backcall, new Parse() {
			@Override
			public void parse(String text) throws Exception {
				// The callback gets a one-element array holding the parsed list.
				backcall.backcall(new Object[] { NetAddress.getZhuanjiList(new JSONObject(text)) });
			}
		});
	}

	public void getCollectionSubPageList(String[][] params, final GetDataBackcall backcall, final Context context) {
		fetch(NetAddress.getsubZhuanji(params), backcall, new Parse() {
			@Override
			public void parse(String text) throws Exception {
				NetAddress.getListData(backcall, new JSONObject(text), context);
			}
		});
	}

	public void getNewTestList(String[][] params, final GetDataBackcall backcall, Context context) {
		fetch(NetAddress.getNetTest(params), backcall, new Parse() {
			@Override
			public void parse(String text) throws Exception {
				JSONObject o = new JSONObject(text);
				// optBoolean gives false when next is missing, so a missing flag arrives as
				// Boolean.FALSE.
				backcall.backcall(new Object[] { NetAddress.getNew(o), Boolean.valueOf(o.optBoolean("next")) });
			}
		});
	}

	// ------------------------------------------------------------------ 游戏详情

	/** 游戏详情（AppDetailListData）。 */
	@Override
	public void getData(String[][] params, final GetDataBackcall backcall, Context context) {
		// The parsed detail is passed as it is, not wrapped in an array.
		fetch(NetAddress.getAppdetail(params), backcall, new Parse() {
			@Override
			public void parse(String text) throws Exception {
				backcall.backcall(NetAddress.parseDetail(data(text)));
			}
		});
	}

	/** 下载用的游戏数据（AppListItemData，带下载地址）。 */
	public void getAppDownDetailData(String[][] params, final GetDataBackcall backcall, Context context) {
		// Same URL as getData, but parsed with parseApp.
		fetch(NetAddress.getAppdetail(params), backcall, new Parse() {
			@Override
			public void parse(String text) throws Exception {
				backcall.backcall(NetAddress.parseApp(data(text)));
			}
		});
	}

	public void getGameDetailData(String[][] params, final GetDataBackcall backcall, Context context) {
		fetch(NetAddress.getGiftApi(11, params), backcall, new Parse() {
			@Override
			public void parse(String text) throws Exception {
				backcall.backcall(NetAddress.parseApp(data(text)));
			}
		});
	}

	/** 礼包 kid 所属的游戏。 */
	public void getAppDetailByID(String[][] params, final GetDataBackcall backcall, Context context) {
		fetch(NetAddress.getGiftApi(12, params), backcall, new Parse() {
			@Override
			public void parse(String text) throws Exception {
				// Unlike getAppDownDetailData and getGameDetailData, this wraps the parseApp
				// result in a one-element array.
				backcall.backcall(new Object[] { NetAddress.parseApp(data(text)) });
			}
		});
	}

	public void getCardGiftAdURL(String[][] params, final GetDataBackcall backcall, Context context) {
		fetch(NetAddress.getGiftApi(17, params), backcall, new Parse() {
			@Override
			public void parse(String text) throws Exception {
				// optString returns an empty string when downurl is missing.
				backcall.backcall(new Object[] { new JSONObject(text).optString("downurl") });
			}
		});
	}

	/** 专区数据原文；没有专区时为 "null"。 */
	public void getDetailInfo(final GetDataBackcall backcall, Context context, int did) {
		fetch("http://m.gameportal.example/index.php?m=zq&did=" + did, backcall, new Parse() {
			@Override
			public void parse(String text) throws Exception {
				backcall.backcall(text);
			}
		});
	}

	/** 专区页地址，没有专区时为 "false"。 */
	public void getPrefectureUrl(int id, final GetDataBackcall backcall, Context context) {
		fetch(NetAddress.getNewFullUrl1("m=android&a=isGemeZq", new String[][] { { "aid", String.valueOf(id) } }), backcall,
				new Parse() {
					@Override
					public void parse(String text) throws Exception {
						backcall.backcall(text);
					}
				});
	}

	// ------------------------------------------------------------------ 评论

	@Override
	public void getCommentData(String[][] params, final GetDataBackcall backcall, Context context) {
		fetch(DataTypeMap.NetHeadURL.NEW_COMMENT + "m=comment&a=list" + NetAddress.join(params), backcall, new Parse() {
			@Override
			public void parse(String text) throws Exception {
				List<AppCommentListData> l = new ArrayList<AppCommentListData>();
				// A missing list gives an empty result list. Fields are read with opt getters, so
				// absent ones become 0 or an empty string. An element that is not an object leaves
				// o null, and the exception goes to errorBackcall.
				JSONArray a = new JSONObject(text).optJSONArray("list");
				for (int i = 0; a != null && i < a.length(); i++) {
					JSONObject o = a.optJSONObject(i);
					l.add(new AppCommentListData(o.optInt("id"), o.optInt("score"), o.optString("nickname"),
							o.optString("time"), o.optString("content")));
				}
				backcall.backcall(new Object[] { l });
			}
		});
	}

	/**
	 * Static, unlike the other request methods. Only msg is URL-encoded; aid and score are
	 * inserted unencoded, and an absent one appears as the text null.
	 */
	public static void setCommentData(String[][] params, final GetDataBackcall backcall, Context context) {
		String url = DataTypeMap.NetHeadURL.NEW_COMMENT + "m=comment&a=add&aid=" + value(params, "aid") + "&msg="
				+ encode(value(params, "msg")) + "&score=" + value(params, "score");
		fetch(url, backcall, new Parse() {
			@Override
			public void parse(String text) throws Exception {
				JSONObject o = new JSONObject(text);
				// A status other than 1 sends the server's msg to errorBackcall, the same path
				// that network failures take.
				if (o.optInt("status") == 1) {
					backcall.backcall(o.optString("msg"));
				} else {
					backcall.errorBackcall(o.optString("msg"));
				}
			}
		});
	}

	// ------------------------------------------------------------------ 文章

	public void getNewsListData(String[][] params, final GetDataBackcall backcall, Context context) {
		// An aid without a keyword asks for one app's articles; a keyword, or no aid, goes to the
		// article search endpoint.
		String url = value(params, "aid") != null && value(params, "keyword") == null ? NetAddress.getAppStr(params)
				: NetAddress.getSearchFullUrl("m=Article&a=lists", params);
		fetch(url, backcall, new Parse() {
			@Override
			public void parse(String text) throws Exception {
				NetAddress.getNewsListData(backcall, new JSONObject(text));
			}
		});
	}

	public void getNewsDetailData(String[][] params, final GetDataBackcall backcall, Context context) {
		fetch(NetAddress.getFullUrl("m=android&a=articleView", params), backcall, new Parse() {
			@Override
			public void parse(String text) throws Exception {
				NetAddress.getNewsDetailData(backcall, new JSONObject(text));
			}
		});
	}

	// ------------------------------------------------------------------ 礼包

	public void getGameForGiftData(String page, String isRemen, final GetDataBackcall backcall, Context context) {
		// page and isRemen are passed to getGiftApi as a two-pair parameter table.
		fetch(NetAddress.getGiftApi(16, new String[][] { { "isremen", isRemen }, { "page", page } }), backcall, new Parse() {
			@Override
			public void parse(String text) throws Exception {
				NetAddress.getGameForListGiftData(backcall, new JSONObject(text));
			}
		});
	}

	public void getGameForGiftDataZx(final GetDataBackcall backcall, Context context) {
		fetch(NetAddress.getGiftApi(6, null), backcall, new Parse() {
			@Override
			public void parse(String text) throws Exception {
				NetAddress.getGameForHotGiftData(backcall, new JSONObject(text));
			}
		});
	}

	public void getBannerDate(final GetDataBackcall backcall, Context context) {
		// The two banner methods differ only in the api type passed to banner.
		banner(7, backcall);
	}

	public void getSingleBannerDate(final GetDataBackcall backcall, Context context) {
		banner(8, backcall);
	}

	private void banner(int apitype, final GetDataBackcall backcall) {
		fetch(NetAddress.getGiftApi(apitype, null), backcall, new Parse() {
			@Override
			public void parse(String text) throws Exception {
				JSONObject o = new JSONObject(text);
				// The callback gets the parsed banners and a Boolean next flag, false when the
				// field is missing.
				backcall.backcall(new Object[] { NetAddress.getBannerData(o), Boolean.valueOf(o.optBoolean("next")) });
			}
		});
	}

	/** did → 该游戏的礼包（AppGiftNoData）；aid（礼包）或 keyword → 礼包行（GameForGiftData）。 */
	public void getCardGiftListData(String[][] params, final GetDataBackcall backcall, Context context) {
		String url;
		// did wins over keyword when both are present; with neither, the remaining api type is
		// used.
		if (value(params, "did") != null) {
			url = NetAddress.getGiftApi(14, params);
		} else if (value(params, "keyword") != null) {
			url = NetAddress.getGiftApi(16, params);
		} else {
			url = NetAddress.getGiftApi(2, params);
		}
		fetch(url, backcall, new Parse() {
			@Override
			public void parse(String text) throws Exception {
				NetAddress.getCardGiftListData(backcall, new JSONObject(text));
			}
		});
	}

	public void getCardGiftDetailData(String[][] params, final GetDataBackcall backcall, Context context) {
		fetch(NetAddress.getGiftApi(3, params), backcall, new Parse() {
			@Override
			public void parse(String text) throws Exception {
				backcall.backcall(NetAddress.parseCard(data(text)));
			}
		});
	}

	public void getCardGiftNewDetailData(String[][] params, GetDataBackcall backcall, Context context) {
		// Both detail methods use the same request and parsing.
		getCardGiftDetailData(params, backcall, context);
	}

	/** 领号：Object[]{状态, 卡号}，状态 "1" 领取成功，"2" 已领过（卡号为已领的），"-5" 积分不足。 */
	public void getCardNumber(String[][] params, final GetDataBackcall backcall, Context context) {
		fetch(NetAddress.getGiftApi(4, params), backcall, new Parse() {
			@Override
			public void parse(String text) throws Exception {
				JSONObject o = new JSONObject(text);
				// Both fields arrive as strings, and missing ones become empty strings.
				backcall.backcall(new Object[] { o.optString("status"), o.optString("cardno") });
			}
		});
	}

	/** 淘号：按 aid 问时给 Object[]{Integer, String[]}，按 id 问时给 Object[]{String, 随机一个号}。 */
	public void getCardNumberTao(final String[][] params, final GetDataBackcall backcall, Context context) {
		fetch(NetAddress.getGiftApi(5, params), backcall, new Parse() {
			@Override
			public void parse(String text) throws Exception {
				JSONObject o = new JSONObject(text);
				JSONArray a = o.optJSONArray("codes");
				// A missing codes array yields an empty array instead of an error.
				String[] codes = new String[a == null ? 0 : a.length()];
				for (int i = 0; i < codes.length; i++) {
					codes[i] = a.optString(i);
				}
				if (value(params, "aid") != null) {
					backcall.backcall(new Object[] { Integer.valueOf(o.optInt("status")), codes });
				} else {
					// With no codes the second element is the empty string; otherwise one code is
					// picked uniformly at random.
					backcall.backcall(new Object[] { o.optString("status"),
							codes.length == 0 ? "" : codes[new Random().nextInt(codes.length)] });
				}
			}
		});
	}

	public void getMyCardNumber(String[][] params, final GetDataBackcall backcall, Context context) {
		fetch(NetAddress.getMyCard(params), backcall, new Parse() {
			@Override
			public void parse(String text) throws Exception {
				JSONObject o = new JSONObject(text);
				backcall.backcall(new Object[] { NetAddress.getMyCardData(o), Boolean.valueOf(o.optBoolean("next")) });
			}
		});
	}

	public void cardDelete(String[][] params, final GetDataBackcall backcall, Context context) {
		fetch(NetAddress.cardDelete(params), backcall, new Parse() {
			@Override
			public void parse(String text) throws Exception {
				// NetAddress.cardDelete is overloaded: the params form gives the URL, and the JSON
				// form gives the boolean passed to the callback.
				backcall.backcall(Boolean.valueOf(NetAddress.cardDelete(new JSONObject(text))));
			}
		});
	}

	// ------------------------------------------------------------------ 用户

	public void getUserLoginData(String[][] params, final GetDataBackcall backcall, Context context) {
		fetch(NetAddress.getUserLogin(params), backcall, new Parse() {
			@Override
			public void parse(String text) throws Exception {
				backcall.backcall(NetAddress.getUserLoginData(new JSONObject(text)));
			}
		});
	}

	public void getUserRegData(String[][] params, final GetDataBackcall backcall, Context context) {
		fetch(NetAddress.getUserRegist(params), backcall, new Parse() {
			@Override
			public void parse(String text) throws Exception {
				backcall.backcall(NetAddress.getUserRegistData(new JSONObject(text)));
			}
		});
	}

	/** Object[]{状态, email, 提示}。 */
	public void getUserReturnpwd(final String[][] params, final GetDataBackcall backcall, Context context) {
		// The only POST request: the email is URL-encoded into a form body instead of the URL.
		fetch(DataTypeMap.NetHeadURL.PWD_URL + "a=getPwd", "email=" + encode(value(params, "email")), backcall, new Parse() {
			@Override
			public void parse(String text) throws Exception {
				Object[] r = NetAddress.getUserPwdData(new JSONObject(text));
				// The email in the result comes from params, not from the answer. r must hold at
				// least two elements, or the resulting exception goes to errorBackcall.
				backcall.backcall(new Object[] { r[0], value(params, "email"), r[1] });
			}
		});
	}

	/** uid 的用户信息（UserInfo）。 */
	public void getUserInfoDetail(String[][] params, final GetDataBackcall backcall, Context context) {
		fetch(DataTypeMap.NetHeadURL.NEW_BBS + "mod=info" + NetAddress.join(params), backcall, new Parse() {
			@Override
			public void parse(String text) throws Exception {
				UserInfo u = new UserInfo();
				// Only the username is filled in; a missing data object ends in errorBackcall.
				u.setUsername(data(text).optString("username"));
				backcall.backcall(u);
			}
		});
	}

	/**
	 * 用户活动：acttype=1 签到（每天一次），回调新积分，今天已签过时回调 null；
	 * 其他（acttype=2 分享）回调 Boolean，updateflag=0 只问今天还能否分享，1 记一次。
	 */
	public void getUserAct(final String[][] params, final GetDataBackcall backcall, Context context) {
		fetch(DataTypeMap.NetHeadURL.KA_API + "a=act" + NetAddress.join(params), backcall, new Parse() {
			@Override
			public void parse(String text) throws Exception {
				JSONObject o = new JSONObject(text);
				// acttype is compared as text, so an absent acttype takes the Boolean branch.
				if ("1".equals(value(params, "acttype"))) {
					// Status 1 passes the score string; any other status passes null.
					backcall.backcall(o.optInt("status") == 1 ? o.optString("score") : null);
				} else {
					backcall.backcall(Boolean.valueOf(o.optInt("status") == 1));
				}
			}
		});
	}

	public void getUserActFx(String[][] params, GetDataBackcall backcall, Context context) {
		// Uses the same request; acttype in params chooses the result type.
		getUserAct(params, backcall, context);
	}

	public void updateScoreWithParams(String[][] params, final GetDataBackcall backcall, Context context) {
		fetch(DataTypeMap.NetHeadURL.KA_API + "a=score" + NetAddress.join(params), backcall, new Parse() {
			@Override
			public void parse(String text) throws Exception {
				// The new score is passed as a string, empty when missing.
				backcall.backcall(new JSONObject(text).optString("score"));
			}
		});
	}

	// ------------------------------------------------------------------ 搜索

	public void getSearchKeyWordsData(final GetDataBackcall backcall, Context context) {
		fetch(NetAddress.getSearchFullUrl("m=android&a=searchKeywords2", null), backcall, new Parse() {
			@Override
			public void parse(String text) throws Exception {
				NetAddress.getSearchKeyWordsData(backcall, new JSONObject(text));
			}
		});
	}

	public void getSearchKeyWordsGiftData(final GetDataBackcall backcall, Context context) {
		// Both keyword methods use the same parser although their endpoints differ.
		fetch(NetAddress.getSearchGiftFullUrl("m=Apizhushou&a=getHotGame", null), backcall, new Parse() {
			@Override
			public void parse(String text) throws Exception {
				NetAddress.getSearchKeyWordsData(backcall, new JSONObject(text));
			}
		});
	}

	// ------------------------------------------------------------------ 统计

	public void sendChannel(String[][] params, final GetDataBackcall backcall, Context context) {
		// The first character of join's output is dropped before it is appended to the base URL.
		fetch(DataTypeMap.NetHeadURL.NEW_TONGJI + NetAddress.join(params).substring(1), backcall, new Parse() {
			@Override
			public void parse(String text) throws Exception {
				backcall.backcall(text);
			}
		});
	}

	// ------------------------------------------------------------------ 本地下载记录

	/** 下载任务（t_down_misson）。 */
	public void getDownProgressData(final Context context, String[][] params, final GetDataBackcall backcall) {
		// Reads the local database through run, so a main-thread call moves off the main thread. A
		// null list is replaced by an empty one, so the callback never receives null.
		run(new Runnable() {
			@Override
			public void run() {
				List<DownMissonData> l = DownFileDao.getInstance(context).getDownMissonDataList();
				backcall.backcall(l == null ? new ArrayList<DownMissonData>() : l);
			}
		});
	}

	/** 已下载完成的（onDonefile）。 */
	public void getDownloadedDatalist(final Context context, String[][] params, final GetDataBackcall backcall) {
		run(new Runnable() {
			@Override
			public void run() {
				// Same null handling as getDownProgressData.
				List<AppData> l = DownFileDao.getInstance(context).getDownloadedInstallData();
				backcall.backcall(l == null ? new ArrayList<AppData>() : l);
			}
		});
	}

	// ------------------------------------------------------------------ 已装游戏、更新

	private static String packages(List<PackageInfo> infos) {
		StringBuilder sb = new StringBuilder();
		for (PackageInfo p : infos) {
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append(p.packageName).append(':').append(p.versionCode);
		}
		return sb.toString();
	}

	/** 已装应用中有新版本的（AppListItemData）。 */
	public void getUpdateApps(List<PackageInfo> installed, final GetDataBackcall backcall, Context context) {
		fetch(NetAddress.getNewFullUrl1("m=android&a=update", new String[][] { { "packages", packages(installed) } }), backcall,
				new Parse() {
					@Override
					public void parse(String text) throws Exception {
						backcall.backcall(NetAddress.getAppList(new JSONObject(text), null));
					}
				});
	}

	/**
	 * zq falls back to the string false when the answer omits it; flag is always set to true.
	 */
	private static InstalledGameData installed(JSONObject o) {
		InstalledGameData d = new InstalledGameData();
		d.setId(o.optInt("id"));
		d.setDid(o.optInt("did"));
		d.setName(o.optString("title"));
		d.setPackageName(o.optString("pkgname"));
		d.setImageUrl(o.optString("litpic"));
		d.setZq(o.optString("zq", "false"));
		d.setFlag("true");
		return d;
	}

	/** 已装应用中是游戏的；一个都没有时 errorBackcall("false")，网络错误时 errorBackcall("error")。 */
	public void getInstalledGame(PackageManager pm, List<PackageInfo> installed, final GetDataBackcall backcall, Context context) {
		// Calls get directly instead of fetch so that failures report its own fixed strings.
		// Download and JSON parsing share one catch, so an unreadable answer also reports error; a
		// missing list leads to the false case.
		final String url = NetAddress.getNewFullUrl1("m=android&a=checkgame", new String[][] { { "packages", packages(installed) } });
		run(new Runnable() {
			@Override
			public void run() {
				JSONArray a;
				try {
					a = new JSONObject(get(url, null)).optJSONArray("list");
				} catch (Exception e) {
					backcall.errorBackcall("error");
					return;
				}
				List<InstalledGameData> l = new ArrayList<InstalledGameData>();
				for (int i = 0; a != null && i < a.length(); i++) {
					l.add(installed(a.optJSONObject(i)));
				}
				if (l.isEmpty()) {
					backcall.errorBackcall("false");
				} else {
					backcall.backcall(l);
				}
			}
		});
	}

	/** 新装的一个应用：是游戏时回调 InstalledGameData，不是时 errorBackcall("false")，网络错误时 errorBackcall("包名&名称") 以便重试。 */
	public void updateInstalledGame(final String packageName, final String name, final GetDataBackcall backcall, Context context) {
		// Only the first list entry is used.
		final String url = NetAddress.getNewFullUrl1("m=android&a=checkgame", new String[][] { { "packages", packageName } });
		run(new Runnable() {
			@Override
			public void run() {
				JSONArray a;
				try {
					a = new JSONObject(get(url, null)).optJSONArray("list");
				} catch (Exception e) {
					backcall.errorBackcall(packageName + "&" + name);
					return;
				}
				// An empty or missing list means the package is not a game.
				if (a == null || a.length() == 0) {
					backcall.errorBackcall("false");
				} else {
					backcall.backcall(installed(a.optJSONObject(0)));
				}
			}
		});
	}

	// ------------------------------------------------------------------ 我的游戏、游戏时长

	public void getSendGameName(String[][] params, final GetDataBackcall backcall, Context context) {
		fetch(NetAddress.getSendGame(params), backcall, new Parse() {
			@Override
			public void parse(String text) throws Exception {
				// The same answer parser serves this method and updateGametimeCount.
				backcall.backcall(Boolean.valueOf(NetAddress.getUpdateGametimeData(new JSONObject(text))));
			}
		});
	}

	public void updateGametimeCount(String[][] params, final GetDataBackcall backcall, Context context) {
		fetch(NetAddress.getUpdateGametime(params), backcall, new Parse() {
			@Override
			public void parse(String text) throws Exception {
				backcall.backcall(Boolean.valueOf(NetAddress.getUpdateGametimeData(new JSONObject(text))));
			}
		});
	}

	public void getMyHistoryGame(int uid, String ordertime, final GetDataBackcall backcall, Context context) {
		fetch(NetAddress.getPlayGame(uid, ordertime), backcall, new Parse() {
			@Override
			public void parse(String text) throws Exception {
				// The parsed games are wrapped in a one-element array.
				backcall.backcall(new Object[] { NetAddress.getPlayGameData(new JSONObject(text)) });
			}
		});
	}

	public void getGameIconUrl(int id, final GetDataBackcall backcall, Context context) {
		fetch(NetAddress.getPlayGameIcon(id), backcall, new Parse() {
			@Override
			public void parse(String text) throws Exception {
				// getPlayGameIconData receives the raw text rather than a parsed JSONObject.
				backcall.backcall(NetAddress.getPlayGameIconData(text));
			}
		});
	}

	/** Object[]{状态, 类型名}：type 为 playingtime（玩得最久）或 playingnumber（玩得最多）的游戏类型。 */
	public void getFavorData(String type, int uid, final GetDataBackcall backcall, Context context) {
		// type and uid are appended unencoded.
		fetch(DataTypeMap.NetHeadURL.NEW_COLLETC_URL + "m=play&a=favor&type=" + type + "&uid=" + uid, backcall, new Parse() {
			@Override
			public void parse(String text) throws Exception {
				JSONObject o = new JSONObject(text);
				// The status arrives as an Integer, 0 when missing, and typename as a string.
				backcall.backcall(new Object[] { Integer.valueOf(o.optInt("status")), o.optString("typename") });
			}
		});
	}
}
