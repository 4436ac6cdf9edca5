// Stand-in for the PC assistant program that drives the app's PC link (command socket and APK file socket).
package pc;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The phone connects to the PC: CaptureActivity takes "host:port", opens the command socket to
 * port and the file socket to port+1. This listens on both (127.0.0.1), sends a command (GBK: a
 * 15-character code, then the payload) and reads its framed reply: 10 ASCII digits giving the GBK
 * byte length of the JSON, the JSON, then for app icons, pictures and video thumbnails the raw
 * bytes whose count the JSON gives ("leng", "picsize", "length"). Nothing to answer is
 * {"emity":"ok"}.
 */
public class PcStandIn {
	public static final String EMPTY = "{\"emity\":\"ok\"}";
	public static final Charset GBK = Charset.forName("GBK");
	/** Pause after a command that has no reply, so that the next one is read on its own. */
	public static final int PAUSE_MILLIS = 300;

	private final ServerSocket cmdServer;
	private final ServerSocket fileServer;
	private Socket cmd;
	private Socket file;
	private InputStream in;
	private int replyTimeout = 30000;

	/** One framed reply: the 10-digit header, the JSON and the bytes that follow it (none: length 0). */
	public static class Item {
		public final String header;
		public final String json;
		public final byte[] data;

		Item(String header, String json, byte[] data) {
			this.header = header;
			this.json = json;
			this.data = data;
		}

		public boolean isEmpty() {
			return EMPTY.equals(json);
		}

		@Override
		public String toString() {
			return header + json + (data.length > 0 ? " (+" + data.length + " bytes)" : "");
		}
	}

	/** Listens on 127.0.0.1: port for commands, port+1 for files; port 0 takes any free pair. */
	public PcStandIn(int port) throws IOException {
		InetAddress host = InetAddress.getByName("127.0.0.1");
		ServerSocket c = null;
		ServerSocket f = null;
		for (int i = 0; f == null; i++) {
			c = new ServerSocket(port, 50, host);
			try {
				f = new ServerSocket(c.getLocalPort() + 1, 50, host);
			} catch (IOException e) {
				c.close();
				if (port != 0 || i >= 50) {
					throw e;
				}
			}
		}
		cmdServer = c;
		fileServer = f;
	}

	public int getPort() {
		return cmdServer.getLocalPort();
	}

	/** What the PC shows the phone to connect to ("host:port"). */
	public String getAddress() {
		return "127.0.0.1:" + getPort();
	}

	/** A reply that does not come within this fails with SocketTimeoutException (default 30 s). */
	public void setReplyTimeout(int millis) throws IOException {
		replyTimeout = millis;
		if (cmd != null) {
			cmd.setSoTimeout(millis);
		}
	}

	/** Waits (0 = for ever) for the phone's command socket, then its file socket. */
	public void acceptPhone(int timeoutMillis) throws IOException {
		cmdServer.setSoTimeout(timeoutMillis);
		cmd = cmdServer.accept();
		fileServer.setSoTimeout(timeoutMillis);
		file = fileServer.accept();
		cmd.setSoTimeout(replyTimeout);
		in = cmd.getInputStream();
	}

	/** Sends one command as the PC does: its GBK bytes in one write. */
	public void send(String command) throws IOException {
		OutputStream out = cmd.getOutputStream();
		out.write(command.getBytes(GBK));
		out.flush();
	}

	/**
	 * Sends the command and reads its whole reply: every item of an app or video list (until "num"
	 * or "itemsize" reaches 1), one item for the others, none for the commands that answer nothing.
	 */
	public List<Item> command(String command) throws IOException {
		send(command);
		List<Item> items = new ArrayList<Item>();
		String code = command.length() > 15 ? command.substring(0, 15) : command;
		if (code.equals("PICS_EXIST_FILE") || code.equals("SET_MOB_RINGMSC")
				|| code.equals("SMS_MOB_SENDMSG") || code.equals("install_app_xxx")
				|| code.equals("uninstall_app_x")) {
			pause();
			return items;
		}
		if (code.equals("GAM_APP_INSTALL") || code.equals("GAM_MAN_PREINST")) {
			readList(items, "leng", "num");
		} else if (code.equals("PMV_MOB_VEDIOES")) {
			readList(items, "length", "itemsize");
		} else if (code.equals("PMV_MOB_ALBUMES") || code.equals("PMV_MOB_OTHERES")) {
			items.add(readItem("picsize"));
		} else {
			items.add(readItem(null));
		}
		return items;
	}

	/** Pushes an APK: install_app_xxx {"file_name","file_size"} on the command socket, the bytes on the file socket. */
	public void install(String fileName, byte[] apk) throws IOException {
		send("install_app_xxx{\"file_name\":\"" + escape(fileName) + "\",\"file_size\":" + apk.length + "}");
		OutputStream out = file.getOutputStream();
		out.write(apk);
		out.flush();
		pause();
	}

	private void readList(List<Item> items, String sizeField, String countField) throws IOException {
		while (true) {
			Item item = readItem(sizeField);
			items.add(item);
			if (item.isEmpty() || Integer.parseInt(field(item.json, countField)) <= 1) {
				return;
			}
		}
	}

	/** Reads one framed reply; sizeField names the JSON field giving the count of bytes after it. */
	public Item readItem(String sizeField) throws IOException {
		String header = new String(readFully(10), GBK);
		String json = new String(readFully(Integer.parseInt(header)), GBK);
		byte[] data = new byte[0];
		if (sizeField != null && !EMPTY.equals(json)) {
			data = readFully(Integer.parseInt(field(json, sizeField)));
		}
		return new Item(header, json, data);
	}

	private byte[] readFully(int n) throws IOException {
		byte[] b = new byte[n];
		int got = 0;
		while (got < n) {
			int r = in.read(b, got, n - got);
			if (r < 0) {
				throw new EOFException("phone closed the command socket after " + got + " of " + n + " bytes");
			}
			got += r;
		}
		return b;
	}

	public void close() {
		Object[] all = { cmd, file, cmdServer, fileServer };
		for (Object o : all) {
			try {
				if (o instanceof Socket) {
					((Socket) o).close();
				} else if (o != null) {
					((ServerSocket) o).close();
				}
			} catch (IOException e) {
			}
		}
	}

	/** A top-level field of a flat JSON object: a string's text, or a number/true/false/null as written. */
	public static String field(String json, String name) {
		Matcher m = Pattern.compile("\"" + Pattern.quote(name)
				+ "\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^,}\\]\\s]+))").matcher(json);
		if (!m.find()) {
			return null;
		}
		return m.group(1) != null ? m.group(1) : m.group(2);
	}

	private static String escape(String s) {
		return s.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	private static void pause() {
		try {
			Thread.sleep(PAUSE_MILLIS);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * java pc.PcStandIn [port] [command ...]: prints the address for the phone, waits for it, then
	 * sends each command (from the arguments, else one a line from standard input) and prints the
	 * reply. "install &lt;file.apk&gt;" pushes that file.
	 */
	public static void main(String[] args) throws IOException {
		int first = 0;
		int port = 0;
		if (args.length > 0 && args[0].matches("\\d+")) {
			port = Integer.parseInt(args[0]);
			first = 1;
		}
		PcStandIn pc = new PcStandIn(port);
		System.out.println("PC stand-in: connect the phone to " + pc.getAddress()
				+ " (files on port " + (pc.getPort() + 1) + ")");
		pc.acceptPhone(0);
		System.out.println("phone connected from " + pc.cmd.getRemoteSocketAddress());
		List<String> commands = new ArrayList<String>();
		for (int i = first; i < args.length; i++) {
			commands.add(args[i]);
		}
		BufferedReader stdin = commands.isEmpty() ? new BufferedReader(new InputStreamReader(System.in)) : null;
		int next = 0;
		while (true) {
			String line = stdin != null ? stdin.readLine() : (next < commands.size() ? commands.get(next++) : null);
			if (line == null) {
				break;
			}
			if (line.trim().isEmpty()) {
				continue;
			}
			System.out.println("> " + line);
			try {
				List<Item> items;
				if (line.startsWith("install ")) {
					File apk = new File(line.substring(8).trim());
					pc.install(apk.getName(), Files.readAllBytes(apk.toPath()));
					items = new ArrayList<Item>();
				} else {
					items = pc.command(line);
				}
				if (items.isEmpty()) {
					System.out.println("(no reply)");
				}
				for (Item item : items) {
					System.out.println(item);
				}
			} catch (SocketTimeoutException e) {
				System.out.println("(no reply within " + pc.replyTimeout + " ms)");
			}
		}
		pc.close();
	}
}
