// Stand-in for the APICloud engine's uzkit APICloudHttpClient: a real HTTP POST of the fields as
// application/x-www-form-urlencoded UTF-8. Setting: system property apicloud.server (such as
// http://127.0.0.1:8090); when set, the request goes to that value followed by the URL's path.
package com.uzmap.pkg.uzkit.request;

import android.content.Context;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Scanner;

public class APICloudHttpClient {
	public static APICloudHttpClient createInstance(Context context) {
		return new APICloudHttpClient();
	}

	/** A connection that fails gives statusCode -1; an empty body, no data. */
	public HttpResult doRequest(HttpPost post) {
		HttpResult result = new HttpResult();
		result.statusCode = -1;
		try {
			String server = System.getProperty("apicloud.server");
			URL url = server == null ? new URL(post.url) : new URL(server + new URL(post.url).getPath());
			StringBuilder form = new StringBuilder();
			for (Map.Entry<String, String> e : post.params.values.entrySet()) {
				if (form.length() > 0) {
					form.append('&');
				}
				form.append(URLEncoder.encode(e.getKey(), "utf-8")).append('=')
						.append(URLEncoder.encode(e.getValue(), "utf-8"));
			}
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
			OutputStream out = conn.getOutputStream();
			out.write(form.toString().getBytes("utf-8"));
			out.close();
			result.statusCode = conn.getResponseCode();
			InputStream in = result.statusCode < 400 ? conn.getInputStream() : conn.getErrorStream();
			result.data = in == null ? null : new Scanner(in, "utf-8").useDelimiter("\\A").next();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
}
