package server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The server stand-in's rules, asked through the proxy setting as the app asks. */
public class WebStandInTest {
	/**
	 * Prefix of the gift API; each test appends the apitype number and its parameters.
	 */
	private static final String GIFT = "http://www.giftbox.example/e/boxapi/index_new.php?apitype=";

	@BeforeClass
	public static void up() {
		WebStandIn.startWithProxy();
	}

	@AfterClass
	public static void down() {
		WebStandIn.stop();
	}

	/**
	 * code is a one-element array used as an out parameter; the body comes from the error stream
	 * for codes of 400 and above.
	 */
	private static byte[] fetch(String url, String range, int[] code) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		if (range != null) {
			c.setRequestProperty("Range", range);
		}
		code[0] = c.getResponseCode();
		InputStream in = code[0] < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) > 0) {
			b.write(buf, 0, n);
		}
		return b.toByteArray();
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> json(String url) throws Exception {
		int[] code = new int[1];
		byte[] b = fetch(url, null, code);
		assertEquals(url, HttpURLConnection.HTTP_OK, code[0]);
		// The body is decoded as UTF-8 before parsing; JSON numbers come back as Long, which is
		// why some statuses are compared with 1L and others with strings.
		return (Map<String, Object>) Json.parse(new String(b, "UTF-8"));
	}

	@Test
	public void claimIsRefusedTheSecondTime() throws Exception {
		// The first claim gives status "1"; a repeat gives "2" with the same card number, and
		// apitype 15 also reports "2".
		Map<String, Object> first = json(GIFT + "4&id=203&uid=1002");
		assertEquals("1", first.get("status"));
		Map<String, Object> again = json(GIFT + "4&id=203&uid=1002");
		assertEquals("2", again.get("status"));
		assertEquals(first.get("cardno"), again.get("cardno"));
		assertEquals("2", json(GIFT + "15&id=203&uid=1002").get("status"));
		// the card is among the user's cards until deleted
		assertEquals(1, ((List<?>) json(GIFT + "9&uid=1002&page=1").get("list")).size());
		assertEquals(1L, json(GIFT + "10&uid=1002&id=203").get("status"));
		assertEquals(0, ((List<?>) json(GIFT + "9&uid=1002&page=1").get("list")).size());
	}

	@Test
	public void emptyPoolGivesNoCodeButTaohao() throws Exception {
		// aid 201 has an empty pool, so the claim returns "0", while apitype 5 still offers three
		// codes.
		assertEquals("0", json(GIFT + "4&aid=201&uid=1001").get("status"));
		Map<String, Object> tao = json(GIFT + "5&aid=201");
		assertEquals("1", tao.get("status"));
		assertEquals(3, ((List<?>) tao.get("codes")).size());
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		String login = "http://pass.gameportal.example/index.php?m=user&a=login&username=test&password=";
		// Only the right password logs in, returning uid "1001".
		assertEquals(0L, json(login + "wrong").get("status"));
		Map<String, Object> ok = json(login + "123456");
		assertEquals(1L, ok.get("status"));
		assertEquals("1001", ok.get("uid"));
	}

	@Test
	public void signInOnceADay() throws Exception {
		String act = "http://www.boxsite.example/bbs/zxf_action.php?a=act&uid=1001&acttype=1&updateflag=1&recorddate=";
		// A second sign-in on the same recorddate gives status 0; the next day succeeds and adds
		// 10 to the score.
		Map<String, Object> first = json(act + "2014-06-01");
		assertEquals(1L, first.get("status"));
		assertEquals(0L, json(act + "2014-06-01").get("status"));
		Map<String, Object> next = json(act + "2014-06-02");
		assertEquals(1L, next.get("status"));
		assertEquals(Integer.parseInt((String) first.get("score")) + 10, Integer.parseInt((String) next.get("score")));
	}

	@Test
	public void pagingEnds() throws Exception {
		String list = "http://marketapi.gameportal.example/index.php?m=android&a=gamelist&channel=online&pageSize=10&page=";
		// Page 1 reports a next page; page 2, with 4 entries, is the last.
		Map<String, Object> p1 = json(list + "1");
		assertEquals(Boolean.TRUE, p1.get("next"));
		Map<String, Object> p2 = json(list + "2");
		assertEquals(Boolean.FALSE, p2.get("next"));
		assertEquals(4, ((List<?>) p2.get("list")).size());
		// a gift search counts pages from 0
		Map<String, Object> s0 = json("http://api.giftbox.example/e/boxapi/index_new.php?apitype=16&keywords=&page=0");
		assertEquals(10, ((List<?>) s0.get("list")).size());
	}

	@Test
	public void unknownUrlIs404() throws Exception {
		int[] code = new int[1];
		// Any path the server does not know gives 404.
		fetch("http://www.giftbox.example/e/boxapi/nothing.php", null, code);
		assertEquals(HttpURLConnection.HTTP_NOT_FOUND, code[0]);
	}

	@Test
	public void downloadHonoursRange() throws Exception {
		int[] code = new int[1];
		// The whole APK begins with the ZIP signature bytes 'P' and 'K'.
		byte[] whole = fetch("http://marketapi.gameportal.example/index.php?m=index&a=download&aid=103&token=x", null, code);
		assertEquals(HttpURLConnection.HTTP_OK, code[0]);
		assertTrue(whole.length > 100);
		assertEquals('P', whole[0]);
		assertEquals('K', whole[1]);
		// The range 10-29 is inclusive, so 20 bytes come back with 206, and they match bytes 10 to
		// 29 of the file served by the download URL.
		byte[] part = fetch("http://www.boxsite.example/apk/com.example.game.g103_39.apk", "bytes=10-29", code);
		assertEquals(HttpURLConnection.HTTP_PARTIAL, code[0]);
		assertEquals(20, part.length);
		for (int i = 0; i < 20; i++) {
			assertEquals(whole[10 + i], part[i]);
		}
	}
}
