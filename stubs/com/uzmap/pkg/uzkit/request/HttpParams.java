// Stand-in for the APICloud engine's uzkit HttpParams: the form fields of a request, in the order given.
package com.uzmap.pkg.uzkit.request;

import java.util.LinkedHashMap;
import java.util.Map;

public class HttpParams {
	final Map<String, String> values = new LinkedHashMap<String, String>();

	public void addValue(String key, String value) {
		values.put(key, value);
	}
}
