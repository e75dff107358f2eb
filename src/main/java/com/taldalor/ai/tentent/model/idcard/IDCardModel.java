/*
 * Fields that Gson fills from an ID-card answer, in which data is one flat object of named strings
 * rather than a list of items.
 */
package com.taldalor.ai.tentent.model.idcard;

/** The service's answer for an ID card: {"ret":0,"msg":"ok","data":{"name":..,"id":..,...}} */
public class IDCardModel {
	public int ret;
	public String msg;
	public Data data;

	public static class Data {
		public String name;
		public String sex;
		public String nation;
		public String birth;
		public String address;
		public String id;
		public String authority;
		public String valid_date;
	}
}
