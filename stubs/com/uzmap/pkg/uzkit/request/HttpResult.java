// Stand-in for the APICloud engine's uzkit HttpResult: the HTTP status and the body text.
package com.uzmap.pkg.uzkit.request;

public class HttpResult {
	public int statusCode;
	public String data;
}
