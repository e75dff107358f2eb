// Stand-in for the online OCR service that OCRManager's URLs name. It checks app_id and the
// signature, and recognizes the posted picture with Debian's tesseract: each non-blank line is one
// result, a line "label: value" an item with that label.
package ocr;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.uzmap.pkg.uzkit.UZUtility;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OcrServer {
	private static final List<String> NAMES = Arrays.asList("ocr_bcocr", "ocr_plateocr", "ocr_handwritingocr",
			"ocr_generalocr", "ocr_idcardocr", "ocr_bizlicenseocr", "ocr_driverlicenseocr", "ocr_creditcardocr");
	private static final Pattern LABELLED = Pattern.compile("(.+?)\\s*[:：]\\s*(.*)");

	/** Listens on 127.0.0.1; port 0 takes a free one. */
	public static HttpServer start(int port, final String appId, final String appKey) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/fcgi-bin/ocr/", exchange -> {
			try {
				String name = exchange.getRequestURI().getPath().substring("/fcgi-bin/ocr/".length());
				if (!NAMES.contains(name)) {
					exchange.sendResponseHeaders(404, -1);
					return;
				}
				Map<String, String> fields = form(readAll(exchange.getRequestBody()));
				byte[] body = new Gson().toJson(answer(name, fields, appId, appKey)).getBytes("utf-8");
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				exchange.close();
			}
		});
		// A pool, so that an image_url on this same server can be fetched while a request waits on it.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		return server;
	}

	private static Map<String, Object> answer(String name, Map<String, String> fields, String appId,
			String appKey) throws Exception {
		String sign = fields.remove("sign");
		StringBuilder signed = new StringBuilder();
		for (Map.Entry<String, String> e : fields.entrySet()) {
			signed.append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue(), "utf-8")).append('&');
		}
		signed.append("app_key=").append(URLEncoder.encode(appKey, "utf-8"));
		byte[] picture = null;
		try {
			if (fields.containsKey("image")) {
				picture = Base64.getMimeDecoder().decode(fields.get("image"));
			} else if (fields.containsKey("image_url")) {
				picture = readAll(new URL(fields.get("image_url")).openStream());
			}
		} catch (Exception e) {
			picture = new byte[0];
		}
		if (!appId.equals(fields.get("app_id"))) {
			return answer(16373, "app_id is not valid", null);
		} else if (!UZUtility.toMd5(signed.toString()).toUpperCase().equals(sign)) {
			return answer(16388, "sign is not valid", null);
		} else if (picture == null) {
			return answer(16390, "no image or image_url", null);
		}
		String text = recognize(picture);
		if (text == null) {
			return answer(16430, "the picture cannot be read", null);
		}
		List<Map<String, String>> items = new ArrayList<Map<String, String>>();
		Map<String, String> card = new LinkedHashMap<String, String>();
		for (String line : text.split("\n")) {
			line = line.trim();
			if (line.isEmpty()) {
				continue;
			}
			Matcher m = LABELLED.matcher(line);
			Map<String, String> item = new LinkedHashMap<String, String>();
			if (m.matches()) {
				item.put("item", m.group(1));
				card.put(m.group(1), m.group(2));
			}
			item.put("itemstring", m.matches() ? m.group(2) : line);
			items.add(item);
		}
		return answer(0, "ok", name.equals("ocr_idcardocr") ? card : Collections.singletonMap("item_list", items));
	}

	private static Map<String, Object> answer(int ret, String msg, Object data) {
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		answer.put("ret", ret);
		answer.put("msg", msg);
		answer.put("data", data);
		return answer;
	}

	/** The text that tesseract reads in the picture, or null when it cannot read it. */
	private static String recognize(byte[] picture) throws Exception {
		Process p = new ProcessBuilder("tesseract", "-", "stdout").redirectError(ProcessBuilder.Redirect.INHERIT)
				.start();
		try (OutputStream in = p.getOutputStream()) {
			in.write(picture);
		} catch (IOException e) {
			// tesseract stopped reading: it could not read the picture
		}
		String text = new String(readAll(p.getInputStream()), "utf-8");
		return p.waitFor() == 0 ? text : null;
	}

	private static Map<String, String> form(byte[] body) throws Exception {
		Map<String, String> fields = new TreeMap<String, String>();
		for (String pair : new String(body, "utf-8").split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2) {
				fields.put(URLDecoder.decode(kv[0], "utf-8"), URLDecoder.decode(kv[1], "utf-8"));
			}
		}
		return fields;
	}

	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		in.close();
		return out.toByteArray();
	}
}
