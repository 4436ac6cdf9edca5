/*
 * Groups integer codes and fixed strings into nested classes, one class per kind of value, so
 * callers use names such as DataTypeMap.PageType.HOME_PAGE instead of raw numbers. The nested
 * classes are inner, not static, but their fields are compile-time constants, so they are read
 * through the class name without any instance. Codes repeat across groups, so an int has meaning
 * only together with the group it came from.
 */
package com.rensavik.androidbox.common;

public class DataTypeMap {
	/**
	 * Codes 0 to 3 are consecutive, while PREDOWN and WAITING sit apart at 16 and 99, so any range
	 * test on states has to handle those two separately.
	 */
	public class DownMissionState {
		public static final int DEFAULT = 0;
		public static final int ING = 1;
		public static final int PAUSE = 2;
		public static final int Installing = 3;
		//预下载游戏
		public static final int PREDOWN = 16;
		//等待下载
		public static final int WAITING = 99;
	}

	public class UnzipState {
		public static final int DEFAULT = 0;
		public static final int UN = 1;
	}

	/**
	 * Tab codes run from 0 to 8 with no gaps.
	 */
	public class TabBtnType {
		public static final int DEFAULT = 0;
		public static final int RECOMMEND_BTN = 1;
		public static final int NEWEST_BTN = 2;
		public static final int RANKING_BTN = 3;
		public static final int ClASSES_BTN = 4;
		public static final int MYLOAD = 5;
		public static final int LOADMANAGE = 6;
		public static final int HOME_PAGE_RECOMMEND_BTN = 7;
		public static final int HOME_PAGE_COLLECTION_BTN = 8;
	}

	/**
	 * Codes start at 5 rather than 0, and the values 5 to 8 equal TabBtnType's MYLOAD through
	 * HOME_PAGE_COLLECTION_BTN. A single switch cannot list both groups, because equal case labels
	 * do not compile.
	 */
	public class AppTabBtnType {
		public static final int DEFAULT = 5;
		public static final int APP_EXPLAIN_BTN = 6;
		public static final int APP_COMMENT_BTN = 7;
		public static final int APP_LIKE_BTN = 8;
	}

	/**
	 * Single-game codes are 1 to 3 and online-game codes are 4 to 6, each in the order recommend,
	 * newest, ranking.
	 */
	public class GameListType {
		public static final int DEFAULT = 0;
		public static final int SINGLE_GAME_RECOMMEND = 1;
		public static final int SINGLE_GAME_NEWEST = 2;
		public static final int SINGLE_GAME_RANKING = 3;
		public static final int ONLINE_GAME_RECOMMEND = 4;
		public static final int ONLINE_GAME_NEWEST = 5;
		public static final int ONLINE_GAME_RANKING = 6;
	}

	/**
	 * The non-default codes are neither consecutive nor sorted, so they can only be matched one by
	 * one for equality, not walked as a range.
	 */
	public class GameListClass {
		public static final int DEFAULT = 0;
		public static final int SINGLE_GAME_ClASS_dongzuo = 162;
		public static final int SINGLE_GAME_ClASS_juese = 161;
		public static final int SINGLE_GAME_ClASS_maoxian = 163;
		public static final int SINGLE_GAME_ClASS_tiyu = 164;
		public static final int SINGLE_GAME_ClASS_yizhi = 165;
		public static final int SINGLE_GAME_ClASS_qipai = 166;
		public static final int SINGLE_GAME_ClASS_moni = 167;
		public static final int SINGLE_GAME_ClASS_celue = 168;
		public static final int SINGLE_GAME_ClASS_yangcheng = 169;
		public static final int SINGLE_GAME_ClASS_sheji = 266;
		public static final int SINGLE_GAME_ClASS_gedou = 267;
		public static final int SINGLE_GAME_ClASS_feixing = 268;
		public static final int SINGLE_GAME_ClASS_jingzheng = 269;
		public static final int SINGLE_GAME_ClASS_yinyue = 270;
		public static final int SINGLE_GAME_ClASS_qita = 271;

		public static final int ONLINE_GAME_ClASS_celue = 522;
		public static final int ONLINE_GAME_ClASS_huihe = 521;
		public static final int ONLINE_GAME_CLASS_JUESE = 571;
		public static final int ONLINE_GAME_CLASS_MONI = 576;
		public static final int ONLINE_GAME_CLASS_JISHI = 520;
		public static final int ONLINE_GAME_ClASS_xiuxian = 523;
		public static final int ONLINE_GAME_CLASS_YANGCHENG = 525;
		public static final int SOFT_QITARUANJIAN = 582;
		public static final int SOFT_WENJIANGUANLI = 527;
		public static final int SOFT_SHENGHUOYINGYONG = 178;
		public static final int SOFT_XITONGGONGJU = 173;
		public static final int SOFT_WANGLUORUANJIAN = 170;
		public static final int SOFT_YOUXIGONGJU = 1093;
		public static final int SOFT_ANQUANSHADU = 177;
		public static final int SOFT_YINYUEXIANGGUAN = 528;
		public static final int SOFT_DIANYINGXIANGGUAN = 529;
		public static final int SOFT_TUSHUGUANLI = 174;
		public static final int SOFT_LIAOTIANRUANJIAN = 179;
		public static final int SOFT_SHIJIANRICHENG = 531;
		public static final int SOFT_TONGXUNZENGQIANG = 172;
		public static final int SOFT_XUEXIBANGZHU = 175;
		public static final int SOFT_TUXINGXIANGGUAN = 530;
		public static final int SOFT_XINXIZENGQIANG = 526;
	}

	/**
	 * GIFT_PAGE_NEW jumps to 16 after the consecutive codes 0 to 10.
	 */
	public class PageType {
		public static final int DEFAULT = 0;
		public static final int HOME_PAGE = 1;
		public static final int SINGLE_GAME_PAGE = 2;
		public static final int ONLINE_GAME_PAGE = 3;
		public static final int NECESSARY_PAGE = 4;
		public static final int MANAGE_PAGE = 5;
		public static final int HOME_PAGE_COLLECTION = 6;
		public static final int CARD_PAGE = 7;
		public static final int NEWS_PAGE = 8;
		public static final int GONGLUE_PAGE = 9;
		public static final int GIFT_PAGE = 10;
		public static final int GIFT_PAGE_NEW = 16;
	}

	/**
	 * Page data codes run from 0 to 5 with no gaps.
	 */
	public class PageDataType {
		public static final int DEFAULT = 0;
		public static final int HOME_LIST = 1;
		public static final int GAME_LIST_BY_TYPE = 2;
		public static final int GAME_LIST_BY_CLASS = 3;
		public static final int ESSENTIAL_LIST = 4;
		public static final int MANAGE_LIST = 5;
	}

	/**
	 * Holds the share address, the logo address and two text lines for sharing. WX_SHARE_URL holds
	 * only host and path, without the scheme that the logo address has.
	 */
	public class WxShareURL {
		public static final String WX_SHARE_URL = "www.boxsite.example/m/fahao_wxshare.php";
		public static final String WX_SHARE_LOGO_URL = "http://www.boxsite.example/img/wxshared_logo.jpg";

		public static final String WX_SHARE_CONTENT_TITLE = "930卡箱-微信一键领手游礼包！";
		public static final String WX_SHARE_CONTENT_PUBLIC = "930卡箱免费领到手游大礼包啦,公众号：examplebox";
	}

	/**
	 * Base addresses for the services. All of them except MAIN_URL and NEW_PASS end in '?', so
	 * callers append query parameters directly; those two are bare hosts.
	 */
	public class NetHeadURL {
		public static final String MAIN_URL = "http://www.boxsite.example";

		public static final String HEAD_URL = "http://marketapi.gameportal.example/index.php?";
		public static final String NEW_HEAD_URL = "http://ka.gameportal.example/index.php?";
		public static final String MAIN_API = "http://www.boxsite.example/e/boxapi/index.php?";
		public static final String MAIN_API_NEW = "http://www.boxsite.example/e/boxapi/index_new.php?";
		public static final String KA_API = "http://www.boxsite.example/bbs/zxf_action.php?";
		public static final String NEW_PASS = "http://pass.gameportal.example";
		public static final String AVATAR_API = "http://www.boxsite.example/bbs/uc_server/avatar.php?";

		public static final String NEW_BBS = "http://bbs.gameportal.example/member.php?";
		public static final String NEW_COMMENT = "http://pinglun.gameportal.example/index.php?";
		public static final String NEW_COLLETC_URL = "http://zhushouapi.gameportal.example/index.php?";

		public static final String NEW_TONGJI = "http://statistics.gameportal.example/api/index/?";

		public static final String PWD_URL = "http://www.boxsite.example/e/boxapi/phpmailer/mail.php?";
	}
}
