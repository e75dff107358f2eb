/*
 * Plain fields that Gson fills from a recognition answer; data stays null when the answer carries
 * none, and item stays null for an unnamed line.
 */
package com.taldalor.ai.tentent.model.general;

import java.util.List;

/** The service's answer: {"ret":0,"msg":"ok","data":{"item_list":[{"item":..,"itemstring":..}]}} */
public class GeneralModel {
	public int ret;
	public String msg;
	public Data data;

	public static class Data {
		public List<Item> item_list;
	}

	public static class Item {
		/** The field's name. */
		public String item;
		/** The recognized text. */
		public String itemstring;
	}
}
