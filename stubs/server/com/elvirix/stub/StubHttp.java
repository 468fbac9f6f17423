package com.elvirix.stub;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Plumbing for StubServer: request parameters (query, url-encoded form, multipart text parts), a
 * JSON writer, the seed file reader and the image scaling of the "!w480" / "!w320" variants.
 */
final class StubHttp {

	private StubHttp() {
	}

	/** A request's parameters; a missing one reads as "", a bare key (a null value) as "". */
	@SuppressWarnings("serial")
	static final class Req extends LinkedHashMap<String, String> {
		@Override
		public String get(Object key) {
			String v = super.get(key);
			return v == null ? "" : v;
		}

		/** A value the app URL-encoded itself before the form encoding: decoded once more. */
		String enc(String key) {
			return decode(get(key), StandardCharsets.UTF_8);
		}
	}

	/** The query (UTF-8) and then the body: multipart text parts or a form (ISO-8859-1). */
	static Req params(HttpExchange ex, byte[] body) {
		Req q = new Req();
		pairs(ex.getRequestURI().getRawQuery(), StandardCharsets.UTF_8, q);
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		String text = new String(body, StandardCharsets.ISO_8859_1);
		if (type != null && type.startsWith("multipart/form-data")) {
			multipart(text, type.replaceAll(".*boundary=\"?([^\";]+).*", "$1"), q);
		} else {
			pairs(text, StandardCharsets.ISO_8859_1, q);
		}
		return q;
	}

	private static void pairs(String s, Charset cs, Req q) {
		if (s == null) {
			return;
		}
		for (String p : s.split("&")) {
			int i = p.indexOf('=');
			if (!p.isEmpty()) {
				q.put(decode(i < 0 ? p : p.substring(0, i), cs), i < 0 ? "" : decode(p.substring(i + 1), cs));
			}
		}
	}

	static String decode(String s, Charset cs) {
		try {
			return URLDecoder.decode(s, cs);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	/** Text parts only: the app sends its upload fields as text and the image through Upyun. */
	private static void multipart(String body, String boundary, Req q) {
		for (String part : body.split(Pattern.quote("--" + boundary))) {
			int head = part.indexOf("\r\n\r\n");
			int name = part.indexOf("name=\"");
			if (head > 0 && name > 0 && name < head) {
				String v = part.substring(head + 4);
				q.put(part.substring(name + 6, part.indexOf('"', name + 6)),
						v.endsWith("\r\n") ? v.substring(0, v.length() - 2) : v);
			}
		}
	}

	static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	/** JSON text of maps, lists, strings, numbers, booleans and null; non-ASCII goes out as \\u escapes. */
	static String json(Object o) {
		StringBuilder b = new StringBuilder();
		write(b, o);
		return b.toString();
	}

	private static void write(StringBuilder b, Object o) {
		String sep = "";
		if (o instanceof Map<?, ?> m) {
			b.append('{');
			for (Map.Entry<?, ?> e : m.entrySet()) {
				b.append(sep);
				string(b, e.getKey().toString());
				b.append(':');
				write(b, e.getValue());
				sep = ",";
			}
			b.append('}');
		} else if (o instanceof Collection<?> c) {
			b.append('[');
			for (Object x : c) {
				b.append(sep);
				write(b, x);
				sep = ",";
			}
			b.append(']');
		} else if (o == null || o instanceof Number || o instanceof Boolean) {
			b.append(o);
		} else {
			string(b, o.toString());
		}
	}

	private static void string(StringBuilder b, String s) {
		b.append('"');
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\') {
				b.append('\\').append(c);
			} else if (c < 0x20 || c > 0x7e) {
				b.append(String.format("\\u%04x", (int) c));
			} else {
				b.append(c);
			}
		}
		b.append('"');
	}

	/**
	 * Reads the seed file: "[name]" starts a table, its next line names the columns, each further
	 * line is a row of '|'-separated fields. Blank lines and lines starting with '#' are skipped.
	 */
	static Map<String, List<Map<String, String>>> tables(Path file) throws IOException {
		Map<String, List<Map<String, String>>> tables = new HashMap<>();
		List<Map<String, String>> rows = null;
		String[] cols = null;
		for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
			if (line.isBlank() || line.startsWith("#")) {
				continue;
			}
			if (line.startsWith("[")) {
				rows = new ArrayList<>();
				tables.put(line.substring(1, line.indexOf(']')), rows);
				cols = null;
			} else if (cols == null) {
				cols = line.split("\\|");
			} else {
				String[] v = line.split("\\|", -1);
				Map<String, String> row = new LinkedHashMap<>();
				for (int i = 0; i < cols.length; i++) {
					row.put(cols[i], i < v.length ? v[i] : "");
				}
				rows.add(row);
			}
		}
		return tables;
	}

	static boolean isPng(byte[] d) {
		return d.length > 3 && d[1] == 'P' && d[2] == 'N' && d[3] == 'G';
	}

	/** The image scaled to the given width, keeping its aspect ratio and its format (PNG or JPEG). */
	static byte[] scale(byte[] data, int width) throws IOException {
		BufferedImage src = ImageIO.read(new ByteArrayInputStream(data));
		if (src == null || width <= 0) {
			return data;
		}
		int height = Math.max(1, Math.round((float) src.getHeight() * width / src.getWidth()));
		BufferedImage dst = new BufferedImage(width, height,
				isPng(data) ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
		Graphics2D g = dst.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(src, 0, 0, width, height, null);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(dst, isPng(data) ? "png" : "jpg", out);
		return out.toByteArray();
	}
}
