/*
 * Every method is static and stateless. The URL builders join a head from DataTypeMap.NetHeadURL,
 * a fixed query part and the output of join. The parsers turn replies into the app's data objects
 * in this order: response, then list (where a missing array becomes empty), then a row parser such
 * as fillApp, parseApp or parseCard. Their org.json opt reads turn absent keys into 0, false or ""
 * instead of exceptions. Most callback methods give GetDataBackcall an Object array holding that
 * list and then the Boolean from next. Except for getAppList, the response must be non-null, and
 * each row must be a JSON object.
 */
package com.rensavik.androidbox.common;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import android.content.Context;

import com.rensavik.androidbox.webinterface.GetDataBackcall;

/**
 * 接口地址与返回数据解析。地址由 DataTypeMap.NetHeadURL 的主机加 "&k=v" 参数组成（参数值原样拼接，
 * 调用方自己编码）；列表返回 {"next":bool,"list":[...]}，详情返回 {"data":{...}}。
 * 字段对照见 stubs/server/README.md。
 */
public class NetAddress {
	/**
	 * The builders below pick their backend only through these four aliases. Gift-API requests use
	 * GIFT_API, game lists use GAME_API, card lookups use KA_API and search and play calls use
	 * ZHUSHOU_API.
	 */
	private static final String GIFT_API = DataTypeMap.NetHeadURL.MAIN_API_NEW;
	private static final String GAME_API = DataTypeMap.NetHeadURL.HEAD_URL;
	private static final String KA_API = DataTypeMap.NetHeadURL.NEW_HEAD_URL;
	private static final String ZHUSHOU_API = DataTypeMap.NetHeadURL.NEW_COLLETC_URL;

	/** "&k=v" for each pair; a null array gives "". Values come encoded or plain; only characters a URL cannot hold (e.g. "|", space, Chinese) are %-escaped here. */
	public static String join(String[][] params) {
		StringBuilder sb = new StringBuilder();
		if (params != null) {
			for (String[] kv : params) {
				sb.append('&').append(kv[0]).append('=').append(escape(kv[1]));
			}
		}
		return sb.toString();
	}

	private static String escape(String v) {
		// A null value is written as the text "null". For example, "a b|中" becomes
		// "a%20b%7C%E4%B8%AD", while '%' is kept, so "a%20b" passes through unchanged.
		if (v == null) {
			return "null";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < v.length(); i++) {
			char c = v.charAt(i);
			// A character is kept only when it lies strictly between space (0x20) and DEL (0x7f)
			// and is not one of the listed delimiters. Space, control codes and every non-ASCII
			// character go to the escape branch.
			if (c > 0x20 && c < 0x7f && "\"<>\\^`{|}#".indexOf(c) < 0) {
				sb.append(c);
			} else {
				try {
					// A valid surrogate pair is encoded as one code point (four UTF-8 bytes) so
					// its halves are not split. A lone surrogate is taken on its own.
					int n = Character.isHighSurrogate(c) && i + 1 < v.length() && Character.isLowSurrogate(v.charAt(i + 1)) ? 2 : 1;
					for (byte b : v.substring(i, i + n).getBytes("UTF-8")) {
						sb.append('%').append(String.format("%02X", b & 0xff));
					}
					// Skips the low surrogate that was already encoded; the loop's own i++ covers
					// the first char.
					i += n - 1;
				} catch (java.io.UnsupportedEncodingException e) {
					sb.append(c);
				}
			}
		}
		return sb.toString();
	}

	// ------------------------------------------------------------------ 地址

	public static String getGiftApi(int apitype, String[][] params) {
		// For example, getGiftApi(9, {{"uid","5"}}) gives GIFT_API + "apitype=9&uid=5".
		return GIFT_API + "apitype=" + apitype + join(params);
	}

	public static String getListGame(String[][] params) {
		return GAME_API + "m=android&a=gamelist" + join(params);
	}

	public static String getNecessaryListGameUrl() {
		return GAME_API + "m=android&a=necessary";
	}

	public static String getsubZhuanji(String[][] params) {
		return GAME_API + "m=android&a=zhuanti" + join(params);
	}

	public static String getZhunJi() {
		return GAME_API + "m=android&a=zhuantiList";
	}

	public static String getZhunJi2() {
		// The same list as getZhunJi, with pageSize fixed at 2.
		return GAME_API + "m=android&a=zhuantiList&pageSize=2";
	}

	public static String getNewFullUrl1(String mA, String[][] params) {
		// getNewFullUrl1 and getFullUrl build the same string. mA supplies the query part, for
		// example "m=android&a=view".
		return GAME_API + mA + join(params);
	}

	public static String getFullUrl(String mA, String[][] params) {
		return GAME_API + mA + join(params);
	}

	public static String getNewFullUrl(String mA, String[][] params) {
		return KA_API + mA + join(params);
	}

	public static String getDetailCard(String[][] params) {
		// substring(1) drops the leading '&' from join because the first pair follows KA_API
		// directly. A null or empty params array gives "", and substring(1) then throws
		// StringIndexOutOfBoundsException.
		return KA_API + join(params).substring(1);
	}

	public static String getSearchFullUrl(String mA, String[][] params) {
		return ZHUSHOU_API + mA + join(params);
	}

	public static String getSearchGiftFullUrl(String mA, String[][] params) {
		return KA_API + mA + join(params);
	}

	public static String getAppdetail(String[][] params) {
		return GAME_API + "m=android&a=view" + join(params);
	}

	public static String getAppStr(String[][] params) {
		return GAME_API + "m=android&a=gonglue" + join(params);
	}

	public static String getGongl(String[][] params) {
		return GAME_API + "m=android&a=articleView" + join(params);
	}

	public static String getNetTest(String[][] params) {
		return GAME_API + "m=android&a=newtest" + join(params);
	}

	public static String getMyCard(String[][] params) {
		// getMyCard and cardDelete differ only in apitype, 9 here and 10 there.
		return getGiftApi(9, params);
	}

	public static String cardDelete(String[][] params) {
		return getGiftApi(10, params);
	}

	public static String getPlayGame(int uid, String ordertime) {
		// uid and ordertime are appended without escape, so ordertime must already be URL-ready.
		// For example, uid 7 and "desc" give "m=play&a=history&uid=7&order=desc".
		return ZHUSHOU_API + "m=play&a=history&uid=" + uid + "&order=" + ordertime;
	}

	public static String getPlayGameIcon(int id) {
		return ZHUSHOU_API + "m=play&a=icon&aid=" + id;
	}

	public static String getSendGame(String[][] params) {
		return ZHUSHOU_API + "m=play&a=addgame" + join(params);
	}

	public static String getUpdateGametime(String[][] params) {
		return ZHUSHOU_API + "m=play&a=time" + join(params);
	}

	public static String getUserLogin(String[][] params) {
		return DataTypeMap.NetHeadURL.NEW_PASS + "/index.php?m=user&a=login" + join(params);
	}

	public static String getUserRegist(String[][] params) {
		return DataTypeMap.NetHeadURL.NEW_PASS + "/index.php?m=user&a=regist" + join(params);
	}

	public static String getUserInfoFace(int uid) {
		return DataTypeMap.NetHeadURL.AVATAR_API + "uid=" + uid + "&size=middle";
	}

	public static String getComment(String[][] params) {
		return DataTypeMap.NetHeadURL.NEW_COMMENT + "m=comment&a=topic" + join(params);
	}

	// ------------------------------------------------------------------ 解析

	private static float size(JSONObject o) {
		// A missing or non-numeric "size" gives 0, and the double is narrowed to float.
		return (float) o.optDouble("size", 0);
	}

	/** A game of the lists; built as GameForGiftData so that its download address travels with it. */
	private static void fillApp(AppListItemData d, JSONObject o) {
		d.setId(o.optInt("id"));
		d.setDid(o.optInt("did"));
		d.setName(o.optString("title"));
		d.setShortName(o.optString("shorttitle"));
		d.setImageUrl(o.optString("litpic"));
		// litpic fills both the image URL and litpic. parseGiftRow later replaces only the image
		// URL with the icon.
		d.setLitpic(o.optString("litpic"));
		d.setVersion(o.optString("version"));
		d.setVerionCode(o.optInt("vercode"));
		d.setPackageName(o.optString("pkgname"));
		d.setSize(size(o));
		d.setGrade(o.optInt("star"));
		d.setClassId(o.optInt("typeid"));
		d.setTypename(o.optString("typename"));
		d.setToken(o.optString("token"));
		d.setZT(o.optBoolean("zt"));
		d.setKA(o.optBoolean("ka"));
		d.setRemark(o.optString("remark"));
		// Unlike the other string fields, a missing zq defaults to the text "false" rather than
		// "".
		d.setZq(o.optString("zq", "false"));
	}

	public static GameForGiftData parseApp(JSONObject o) {
		// Fills the shared fields through fillApp first, then adds the gift-row extras. Both steps
		// read "star", so grade and appstar hold the same value.
		GameForGiftData d = new GameForGiftData();
		fillApp(d, o);
		d.setTitle(o.optString("title"));
		d.setIcon(o.optString("icon"));
		d.setAdurl(o.optString("downurl"));
		d.setAppstar(o.optInt("star"));
		d.setDown(o.optInt("down"));
		d.setRemark(o.optString("remark"));
		JSONArray pics = o.optJSONArray("morepic");
		// A missing morepic array gives an empty array, never null, so callers can iterate without
		// a check.
		String[] morepic = new String[pics == null ? 0 : pics.length()];
		for (int i = 0; i < morepic.length; i++) {
			morepic[i] = pics.optString(i);
		}
		d.setMorepic(morepic);
		// Each kadata object becomes a map from its keys to optString values, in list order. All
		// values are stored as text, so {"n":3} becomes n → "3".
		List<java.util.Map<String, String>> kadata = new ArrayList<java.util.Map<String, String>>();
		JSONArray ka = o.optJSONArray("kadata");
		for (int i = 0; ka != null && i < ka.length(); i++) {
			JSONObject k = ka.optJSONObject(i);
			java.util.Map<String, String> m = new java.util.HashMap<String, String>();
			java.util.Iterator<?> it = k.keys();
			while (it.hasNext()) {
				String key = it.next().toString();
				m.put(key, k.optString(key));
			}
			kadata.add(m);
		}
		d.setKadata(kadata);
		return d;
	}

	/** A row of the gift lists: id is the game, did the gift. */
	private static GameForGiftData parseGiftRow(JSONObject o) {
		// parseApp runs first and then the image URL is overwritten with "icon". The order of
		// these calls decides which picture gift rows show.
		GameForGiftData d = parseApp(o);
		d.setImageUrl(o.optString("icon"));
		d.setGiftendline(o.optString("endline"));
		d.setGifttc(o.optInt("tc"));
		d.setGiftrc(o.optInt("rc"));
		return d;
	}

	private static GameForData parseGameRow(JSONObject o) {
		GameForData d = new GameForData();
		fillApp(d, o);
		// gid takes the same "did" value that fillApp already stored as did.
		d.setGid(o.optInt("did"));
		d.setTitle(o.optString("title"));
		d.setIcon(o.optString("icon"));
		d.setAdurl(o.optString("downurl"));
		return d;
	}

	public static AppGiftNoData parseCard(JSONObject o) {
		AppGiftNoData d = new AppGiftNoData();
		d.setId(o.optInt("id"));
		d.setAid(o.optInt("aid"));
		d.setDid(o.optInt("did"));
		d.setTitle(o.optString("title"));
		d.setIcon(o.optString("icon"));
		d.setCardNo(o.optString("cardno"));
		d.setDateline(o.optString("dateline"));
		d.setEndline(o.optString("endline"));
		d.setIntro(o.optString("intro"));
		d.setReward(o.optString("reward"));
		d.setOperat(o.optString("operat"));
		d.setProportion(o.optInt("proportion"));
		d.setScore(o.optInt("score"));
		d.setStatus(o.optInt("status"));
		return d;
	}

	public static AppNewsListData parseNews(JSONObject o) {
		AppNewsListData d = new AppNewsListData();
		d.setId(o.optInt("id"));
		d.setAppID(o.optInt("aid"));
		d.setTitle(o.optString("title"));
		d.setPubdate(o.optString("pubdate"));
		d.setPackageName(o.optString("pkgname"));
		d.setVersionCode(o.optInt("vercode"));
		return d;
	}

	public static AppDetailListData parseDetail(JSONObject o) {
		AppDetailListData d = new AppDetailListData();
		// The size becomes float text plus "M": 12.5 gives "12.5M", and a missing size gives
		// "0.0M".
		d.setSize(size(o) + "M");
		JSONArray pics = o.optJSONArray("imgurl");
		String[] imgurl = new String[pics == null ? 0 : pics.length()];
		for (int i = 0; i < imgurl.length; i++) {
			imgurl[i] = pics.optString(i);
		}
		d.setImgurl(imgurl);
		d.setTypename(o.optString("typename"));
		d.setDid(o.optInt("did"));
		d.setUrl(o.optString("url"));
		d.setKacount(o.optInt("kacount"));
		d.setCorpname(o.optString("corpname"));
		d.setVersion(o.optString("version"));
		d.setAppIntro(o.optString("intro"));
		return d;
	}

	private static JSONArray list(JSONObject response) {
		// Returns an empty array instead of null when "list" is absent or not an array, so every
		// row loop runs zero times.
		JSONArray l = response.optJSONArray("list");
		return l == null ? new JSONArray() : l;
	}

	private static List<AppListItemData> apps(JSONObject response) {
		List<AppListItemData> l = new ArrayList<AppListItemData>();
		JSONArray a = list(response);
		for (int i = 0; i < a.length(); i++) {
			l.add(parseApp(a.optJSONObject(i)));
		}
		return l;
	}

	private static List<GameForGiftData> giftRows(JSONObject response) {
		List<GameForGiftData> l = new ArrayList<GameForGiftData>();
		JSONArray a = list(response);
		for (int i = 0; i < a.length(); i++) {
			l.add(parseGiftRow(a.optJSONObject(i)));
		}
		return l;
	}

	private static List<AppGiftNoData> cards(JSONObject response) {
		List<AppGiftNoData> l = new ArrayList<AppGiftNoData>();
		JSONArray a = list(response);
		for (int i = 0; i < a.length(); i++) {
			l.add(parseCard(a.optJSONObject(i)));
		}
		return l;
	}

	private static List<AppNewsListData> news(JSONObject response) {
		List<AppNewsListData> l = new ArrayList<AppNewsListData>();
		JSONArray a = list(response);
		for (int i = 0; i < a.length(); i++) {
			l.add(parseNews(a.optJSONObject(i)));
		}
		return l;
	}

	private static Boolean next(JSONObject response) {
		// A missing or non-boolean "next" reads as false.
		return Boolean.valueOf(response.optBoolean("next"));
	}

	public static List<AppListItemData> getAppList(JSONObject response, Context context) {
		// Only this parser accepts a null response, and it returns null. The other JSONObject
		// parsers use the response directly.
		if (response == null) {
			return null;
		}
		return apps(response);
	}

	public static void getListData(GetDataBackcall backcall, JSONObject response, Context context) {
		// The callback gets two elements: index 0 is the List of GameForGiftData rows and index 1
		// is the Boolean from next.
		backcall.backcall(new Object[] { apps(response), next(response) });
	}

	public static void getNecessaryGameListData(GetDataBackcall backcall, JSONObject response, Context context) {
		backcall.backcall(new Object[] { apps(response), next(response) });
	}

	/** The element type follows the list's "kind": card → AppGiftNoData, game → GameForData, else GameForGiftData. */
	public static void getCardGiftListData(GetDataBackcall backcall, JSONObject response) {
		// A missing kind reads as "" and falls to the gift-row branch. Matching is exact and
		// case-sensitive, so "Card" goes there as well.
		String kind = response.optString("kind");
		if ("card".equals(kind)) {
			backcall.backcall(new Object[] { cards(response), next(response) });
		} else if ("game".equals(kind)) {
			List<GameForData> l = new ArrayList<GameForData>();
			JSONArray a = list(response);
			for (int i = 0; i < a.length(); i++) {
				l.add(parseGameRow(a.optJSONObject(i)));
			}
			backcall.backcall(new Object[] { l, next(response) });
		} else {
			backcall.backcall(new Object[] { giftRows(response), next(response) });
		}
	}

	public static void getGameForHotGiftData(GetDataBackcall backcall, JSONObject response) {
		// Hot and list gift queries parse the same way.
		backcall.backcall(new Object[] { giftRows(response), next(response) });
	}

	public static void getGameForListGiftData(GetDataBackcall backcall, JSONObject response) {
		backcall.backcall(new Object[] { giftRows(response), next(response) });
	}

	public static List<BannerData> getBannerData(JSONObject response) {
		List<BannerData> l = new ArrayList<BannerData>();
		JSONArray a = list(response);
		for (int i = 0; i < a.length(); i++) {
			BannerData d = new BannerData();
			// Only id and litpic are taken, and optJSONObject is called again for each field of
			// the same row.
			d.setId(a.optJSONObject(i).optInt("id"));
			d.setLitpic(a.optJSONObject(i).optString("litpic"));
			l.add(d);
		}
		return l;
	}

	public static List<AppGiftNoData> getMyCardData(JSONObject response) {
		return cards(response);
	}

	public static List<AppGiftNoData> getDetailCardList(JSONObject response) {
		return cards(response);
	}

	public static boolean cardDelete(JSONObject response) {
		// Succeeds only when status is exactly 1. A missing status reads as 0 and gives false.
		return response.optInt("status") == 1;
	}

	public static List<CollectionListItemData> getZhuanjiList(JSONObject response) {
		List<CollectionListItemData> l = new ArrayList<CollectionListItemData>();
		JSONArray a = list(response);
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.optJSONObject(i);
			CollectionListItemData d = new CollectionListItemData();
			d.setId(o.optInt("id"));
			d.setTitle(o.optString("title"));
			d.setDescription(o.optString("description"));
			d.setLitpic(o.optString("litpic"));
			d.setDate(o.optString("date"));
			l.add(d);
		}
		return l;
	}

	public static void getSearchKeyWordsData(GetDataBackcall backcall, JSONObject response) {
		List<SearchHotData> l = new ArrayList<SearchHotData>();
		JSONArray a = list(response);
		for (int i = 0; i < a.length(); i++) {
			SearchHotData d = new SearchHotData();
			d.setAppName(a.optJSONObject(i).optString("title"));
			d.setIcon_url(a.optJSONObject(i).optString("litpic"));
			l.add(d);
		}
		// Unlike the list methods, the callback receives the bare List with no paging flag.
		backcall.backcall(l);
	}

	public static void getNewsListData(GetDataBackcall backcall, JSONObject response) {
		backcall.backcall(new Object[] { news(response), next(response) });
	}

	public static void getNewsDetailData(GetDataBackcall backcall, JSONObject response) {
		// A reply without a "data" object goes to errorBackcall with the whole reply text.
		// Otherwise the callback gets a one-element array holding the parsed news item.
		JSONObject o = response.optJSONObject("data");
		if (o == null) {
			backcall.errorBackcall(response.toString());
			return;
		}
		backcall.backcall(new Object[] { parseNews(o) });
	}

	public static List<AppNewsListData> getAppStrData(JSONObject response) {
		return news(response);
	}

	public static AppNewsListData getGonglDe(JSONObject response) {
		JSONObject o = response.optJSONObject("data");
		// Returns null when "data" is absent, so the caller must check.
		return o == null ? null : parseNews(o);
	}

	public static AppDetailListData getAppde(JSONObject response) {
		JSONObject o = response.optJSONObject("data");
		return o == null ? null : parseDetail(o);
	}

	public static List<TestApp> getNew(JSONObject response) {
		List<TestApp> l = new ArrayList<TestApp>();
		JSONArray a = list(response);
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.optJSONObject(i);
			TestApp d = new TestApp();
			d.setId(o.optInt("id"));
			d.setDid(o.optInt("did"));
			d.setTitle(o.optString("title"));
			d.setShorttitle(o.optString("shorttitle"));
			d.setIcon(o.optString("icon"));
			d.setAppkey(o.optString("appkey"));
			d.setToken(o.optString("token"));
			d.setZq(o.optString("zq"));
			d.setTime(o.optString("time"));
			d.setStatus(o.optString("status"));
			l.add(d);
		}
		return l;
	}

	public static List<AppHisGameData> getPlayGameData(JSONObject response) {
		List<AppHisGameData> l = new ArrayList<AppHisGameData>();
		JSONArray a = list(response);
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.optJSONObject(i);
			AppHisGameData d = new AppHisGameData();
			d.setId(o.optInt("id"));
			d.setAid(o.optInt("aid"));
			d.setDid(o.optInt("did"));
			d.setName(o.optString("name"));
			d.setImageUrl(o.optString("litpic"));
			d.setPackageName(o.optString("pkgname"));
			d.setZq(o.optString("zq"));
			d.setPlaytime(o.optInt("playtime"));
			d.setRegisttime(o.optString("registtime"));
			d.setPubdate(o.optString("pubdate"));
			l.add(d);
		}
		return l;
	}

	public static String getPlayGameIconData(String response) {
		// Takes raw text. Any parse failure, including a null string, returns null, while a
		// missing litpic returns "".
		try {
			return new JSONObject(response).optString("litpic");
		} catch (Exception e) {
			return null;
		}
	}

	public static boolean getUpdateGametimeData(JSONObject response) {
		return response.optInt("status") == 1;
	}

	public static Object[] getUserLoginData(JSONObject response) {
		// The array order is fixed: status as an Integer, then uid, msg and score as strings. A
		// missing status reads as 0.
		return new Object[] { Integer.valueOf(response.optInt("status")), response.optString("uid"),
				response.optString("msg"), response.optString("score") };
	}

	public static Object[] getUserRegistData(JSONObject response) {
		// getUserRegistData and getUserPwdData return the same two-element shape: the status
		// Integer, then msg.
		return new Object[] { Integer.valueOf(response.optInt("status")), response.optString("msg") };
	}

	public static Object[] getUserPwdData(JSONObject response) {
		return new Object[] { Integer.valueOf(response.optInt("status")), response.optString("msg") };
	}
}
