// Stand-in for the APICloud engine's uzkit HttpPost: a POST of form fields to a URL.
package com.uzmap.pkg.uzkit.request;

public class HttpPost {
	final String url;
	final HttpParams params;

	public HttpPost(String url, HttpParams params) {
		this.url = url;
		this.params = params;
	}
}
