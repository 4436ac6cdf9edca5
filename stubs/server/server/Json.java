// Stand-in for the web server's JSON encoding: a small reader and writer, so the server needs no library.
package server;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Objects read as LinkedHashMap, arrays as ArrayList, numbers as Long or Double.
 */
public class Json {
	private final String text;
	private int pos;

	private Json(String text) {
		this.text = text;
	}

	public static Object parse(String text) {
		Json j = new Json(text);
		j.ws();
		return j.value();
	}

	private void ws() {
		while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
			pos++;
		}
	}

	private Object value() {
		char c = text.charAt(pos);
		if (c == '{') {
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			pos++;
			ws();
			if (text.charAt(pos) == '}') {
				pos++;
				return m;
			}
			while (true) {
				ws();
				String k = str();
				ws();
				pos++; // ':'
				ws();
				m.put(k, value());
				ws();
				if (text.charAt(pos++) == '}') {
					return m;
				}
			}
		}
		if (c == '[') {
			List<Object> l = new ArrayList<Object>();
			pos++;
			ws();
			if (text.charAt(pos) == ']') {
				pos++;
				return l;
			}
			while (true) {
				ws();
				l.add(value());
				ws();
				if (text.charAt(pos++) == ']') {
					return l;
				}
			}
		}
		if (c == '"') {
			return str();
		}
		if (text.startsWith("true", pos)) {
			pos += 4;
			return Boolean.TRUE;
		}
		if (text.startsWith("false", pos)) {
			pos += 5;
			return Boolean.FALSE;
		}
		if (text.startsWith("null", pos)) {
			pos += 4;
			return null;
		}
		int start = pos;
		while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0) {
			pos++;
		}
		String n = text.substring(start, pos);
		if (n.indexOf('.') >= 0 || n.indexOf('e') >= 0 || n.indexOf('E') >= 0) {
			return Double.valueOf(n);
		}
		return Long.valueOf(n);
	}

	private String str() {
		StringBuilder sb = new StringBuilder();
		pos++;
		while (true) {
			char c = text.charAt(pos++);
			if (c == '"') {
				return sb.toString();
			}
			if (c == '\\') {
				char e = text.charAt(pos++);
				switch (e) {
				case 'n': sb.append('\n'); break;
				case 't': sb.append('\t'); break;
				case 'r': sb.append('\r'); break;
				case 'b': sb.append('\b'); break;
				case 'f': sb.append('\f'); break;
				case 'u':
					sb.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
					pos += 4;
					break;
				default: sb.append(e);
				}
			} else {
				sb.append(c);
			}
		}
	}

	public static String write(Object v) {
		StringBuilder sb = new StringBuilder();
		write(sb, v);
		return sb.toString();
	}

	@SuppressWarnings("unchecked")
	private static void write(StringBuilder sb, Object v) {
		if (v == null) {
			sb.append("null");
		} else if (v instanceof String) {
			sb.append('"');
			String t = (String) v;
			for (int i = 0; i < t.length(); i++) {
				char c = t.charAt(i);
				if (c == '"' || c == '\\') {
					sb.append('\\').append(c);
				} else if (c == '\n') {
					sb.append("\\n");
				} else if (c < 0x20) {
					sb.append(String.format("\\u%04x", (int) c));
				} else {
					sb.append(c);
				}
			}
			sb.append('"');
		} else if (v instanceof Map) {
			sb.append('{');
			Iterator<Map.Entry<String, Object>> it = ((Map<String, Object>) v).entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, Object> e = it.next();
				write(sb, e.getKey());
				sb.append(':');
				write(sb, e.getValue());
				if (it.hasNext()) {
					sb.append(',');
				}
			}
			sb.append('}');
		} else if (v instanceof List) {
			sb.append('[');
			List<Object> l = (List<Object>) v;
			for (int i = 0; i < l.size(); i++) {
				if (i > 0) {
					sb.append(',');
				}
				write(sb, l.get(i));
			}
			sb.append(']');
		} else if (v instanceof Double || v instanceof Float) {
			double d = ((Number) v).doubleValue();
			if (d == Math.rint(d)) {
				sb.append((long) d).append(".0");
			} else {
				sb.append(d);
			}
		} else {
			sb.append(v.toString());
		}
	}
}
