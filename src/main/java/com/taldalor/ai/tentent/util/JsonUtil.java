/*
 * Wraps one shared Gson instance that turns JSON text into an object of a given class.
 */
package com.taldalor.ai.tentent.util;

import com.google.gson.Gson;

public class JsonUtil {
	private static Gson gson = new Gson();

	/** Maps JSON text onto the class; throws when the text is not JSON of that shape. */
	public static Object toObject(String json, Class<?> clazz) {
		return gson.fromJson(json, clazz);
	}
}
