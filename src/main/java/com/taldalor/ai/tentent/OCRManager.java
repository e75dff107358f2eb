/*
 * Sends images to a remote OCR web service and turns the JSON replies into model objects. Each
 * public method builds its own request form in a sorted map: app id, a seconds timestamp, a
 * milliseconds nonce, the image and sometimes a type field. It then signs that form with getSign
 * and adds the signature as one more field. The form goes out as an HTTP POST through the uzkit
 * client, to the endpoint for that kind of document. The app id and app key are fixed when the
 * object is built and are shared by every call.
 */
package com.taldalor.ai.tentent;

import android.content.Context;

import com.taldalor.ai.tentent.model.general.GeneralModel;
import com.taldalor.ai.tentent.model.idcard.IDCardModel;
import com.taldalor.ai.tentent.util.JsonUtil;
import com.uzmap.pkg.uzkit.UZUtility;
import com.uzmap.pkg.uzkit.request.APICloudHttpClient;
import com.uzmap.pkg.uzkit.request.HttpParams;
import com.uzmap.pkg.uzkit.request.HttpPost;
import com.uzmap.pkg.uzkit.request.HttpResult;

import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class OCRManager {
	/**
	 * Endpoint addresses, one for each kind of recognition; each public method posts to exactly
	 * one of them.
	 */
	private static String bizlicenseocr = "https://api.ai.qq.com/fcgi-bin/ocr/ocr_bizlicenseocr";
	private static String idcard = "https://api.ai.qq.com/fcgi-bin/ocr/ocr_idcardocr";
	private static String driverlicense = "https://api.ai.qq.com/fcgi-bin/ocr/ocr_driverlicenseocr";	
	private static String creditcard = "https://api.ai.qq.com/fcgi-bin/ocr/ocr_creditcardocr";
	private static String general = "https://api.ai.qq.com/fcgi-bin/ocr/ocr_generalocr";
	private static String handwriting = "https://api.ai.qq.com/fcgi-bin/ocr/ocr_handwritingocr";
	private static String plate = "https://api.ai.qq.com/fcgi-bin/ocr/ocr_plateocr";
	private static String bc = "https://api.ai.qq.com/fcgi-bin/ocr/ocr_bcocr";
	
	
	
	/**
	 * Sent as app_id in every request form.
	 */
	private String appId;
	/**
	 * Never sent as a field; it is only appended to the text that getSign hashes.
	 */
	private String appKey;

	public OCRManager(String appId,String appKey){
		this.appId = appId;
		this.appKey = appKey;
	}
	
	public GeneralModel bc(Context context,String image){
		// A TreeMap keeps keys in ascending order, and both getSign and getParams iterate it, so
		// the signed text and the posted form follow that order.
		Map<String, String> params = new TreeMap<String, String>();
		params.put ("app_id",appId);
		// For a clock of 12345678 ms this gives time_stamp "12345" (seconds, by integer division)
		// and nonce_str "12345678".
		params.put("time_stamp", System.currentTimeMillis() / 1000 + "");
		params.put("nonce_str", System.currentTimeMillis() + "");		
		params.put("image", image);		
		// The signature is computed before it is put in the map, so the sign field is not part of
		// its own input; swapping these two lines would change the hash.
		String sign = getSign(this.appKey,params);
		params.put("sign", sign);
		
		HttpPost httpPost = new HttpPost(bc, getParams(params));
		HttpResult result = APICloudHttpClient
				.createInstance(context).doRequest(
						httpPost);
		// Any status other than 200 gives null, and so does a body that JsonUtil cannot map onto
		// GeneralModel, so callers cannot tell the two failures apart from the return value alone.
		if (result.statusCode == 200) {
			GeneralModel retObj = null;
			try {
				retObj = (GeneralModel) JsonUtil.toObject(result.data, GeneralModel.class);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			return retObj;
		}
		return null;
	}
	
	//车牌识别	
	public GeneralModel plate(Context context,String image){
		Map<String, String> params = new TreeMap<String, String>();
		params.put ("app_id",appId);
		params.put("time_stamp", System.currentTimeMillis() / 1000 + "");
		params.put("nonce_str", System.currentTimeMillis() + "");
		if(image.toLowerCase().startsWith("http")){
			params.put("image_url", image);
		}else{
			params.put("image", image);
		}		
		String sign = getSign(this.appKey,params);
		params.put("sign", sign);
		
		HttpPost httpPost = new HttpPost(plate, getParams(params));
		HttpResult result = APICloudHttpClient
				.createInstance(context).doRequest(
						httpPost);
		if (result.statusCode == 200) {
			GeneralModel retObj = null;
			try {
				retObj = (GeneralModel) JsonUtil.toObject(result.data, GeneralModel.class);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			return retObj;
		}
		return null;
	}
	
	//手写体识别
	public GeneralModel handwriting(Context context,String image){
		Map<String, String> params = new TreeMap<String, String>();
		params.put ("app_id",appId);
		params.put("time_stamp", System.currentTimeMillis() / 1000 + "");
		params.put("nonce_str", System.currentTimeMillis() + "");		
		params.put("image", image);
		
		
		String sign = getSign(this.appKey,params);
		params.put("sign", sign);
		
		HttpPost httpPost = new HttpPost(handwriting, getParams(params));
		HttpResult result = APICloudHttpClient
				.createInstance(context).doRequest(
						httpPost);
		if (result.statusCode == 200) {
			GeneralModel retObj = null;
			try {
				retObj = (GeneralModel) JsonUtil.toObject(result.data, GeneralModel.class);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			return retObj;
		}
		return null;
	}
	
	//通用印刷体
	public GeneralModel general(Context context,String image){
		Map<String, String> params = new TreeMap<String, String>();
		params.put ("app_id",appId);
		params.put("time_stamp", System.currentTimeMillis() / 1000 + "");
		params.put("nonce_str", System.currentTimeMillis() + "");
		params.put("image", image);		
		String sign = getSign(this.appKey,params);
		params.put("sign", sign);
		
		HttpPost httpPost = new HttpPost(general, getParams(params));
		HttpResult result = APICloudHttpClient
				.createInstance(context).doRequest(
						httpPost);
		if (result.statusCode == 200) {
			GeneralModel retObj = null;
			try {
				retObj = (GeneralModel) JsonUtil.toObject(result.data, GeneralModel.class);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			return retObj;
		}
		return null;
	}
	
	//身份证识别 
	public IDCardModel idcard(Context context,String image,int card_type){
		// The signed order here is app_id, card_type, image, nonce_str, time_stamp, because
		// card_type sorts between app_id and image.
		Map<String, String> params = new TreeMap<String, String>();
		params.put ("app_id",appId);
		params.put("time_stamp", System.currentTimeMillis() / 1000 + "");
		params.put("nonce_str", System.currentTimeMillis() + "");
		params.put("image", image);
		// The int is sent as its decimal string, for example 1 becomes "1"; no range check is done
		// here.
		params.put("card_type", card_type + "");
		String sign = getSign(this.appKey,params);
		params.put("sign", sign);
		
		HttpPost httpPost = new HttpPost(idcard, getParams(params));
		HttpResult result = APICloudHttpClient
				.createInstance(context).doRequest(
						httpPost);
		if (result.statusCode == 200) {
			IDCardModel retObj = null;
			try {
				// Unlike the other methods, the reply is mapped onto IDCardModel rather than
				// GeneralModel.
				retObj = (IDCardModel) JsonUtil.toObject(result.data, IDCardModel.class);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			return retObj;
		}
		return null;
	}
	
	//营业执照识别
	public GeneralModel bizlicense(Context context,String image){
		Map<String, String> params = new TreeMap<String, String>();
		params.put ("app_id",appId);
		params.put("time_stamp", System.currentTimeMillis() / 1000 + "");
		params.put("nonce_str", System.currentTimeMillis() + "");
		params.put("image", image);
		String sign = getSign(this.appKey,params);
		params.put("sign", sign);
		
		HttpPost httpPost = new HttpPost(bizlicenseocr, getParams(params));
		HttpResult result = APICloudHttpClient
				.createInstance(context).doRequest(
						httpPost);
		if (result.statusCode == 200) {
			GeneralModel retObj = null;
			try {
				retObj = (GeneralModel) JsonUtil.toObject(result.data, GeneralModel.class);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			return retObj;
		}
		return null;
	}
	
	//驾驶证识别
	public GeneralModel driverlicense(Context context,String image,int type){
		Map<String, String> params = new TreeMap<String, String>();
		params.put ("app_id",appId);
		params.put("time_stamp", System.currentTimeMillis() / 1000 + "");
		params.put("nonce_str", System.currentTimeMillis() + "");
		params.put("image", image);
		// The key "type" sorts last, after time_stamp, so it comes last in the signed text, just
		// before app_key.
		params.put("type", type + "");
		String sign = getSign(this.appKey,params);
		params.put("sign", sign);
		
		HttpPost httpPost = new HttpPost(driverlicense, getParams(params));
		HttpResult result = APICloudHttpClient
				.createInstance(context).doRequest(
						httpPost);
		if (result.statusCode == 200) {
			GeneralModel retObj = null;
			try {
				retObj = (GeneralModel) JsonUtil.toObject(result.data, GeneralModel.class);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			return retObj;
		}
		return null;
	}
	
	//银行卡卡号识别 
	public GeneralModel creditcard(Context context,String image){
		Map<String, String> params = new TreeMap<String, String>();
		params.put ("app_id",appId);
		params.put("time_stamp", System.currentTimeMillis() / 1000 + "");
		params.put("nonce_str", System.currentTimeMillis() + "");
		params.put("image", image);		
		String sign = getSign(this.appKey,params);
		params.put("sign", sign);
		
		HttpPost httpPost = new HttpPost(creditcard, getParams(params));
		HttpResult result = APICloudHttpClient
				.createInstance(context).doRequest(
						httpPost);
		if (result.statusCode == 200) {
			GeneralModel retObj = null;
			try {
				retObj = (GeneralModel) JsonUtil.toObject(result.data, GeneralModel.class);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			return retObj;
		}
		return null;
	}



	/**
	 * Copies every map entry into the HttpParams in the map's iteration order, sign included. With
	 * a TreeMap, sign lands between nonce_str and time_stamp. Every key and value is cast to
	 * String.
	 */
	private HttpParams getParams(Map params) {
		HttpParams httpParams = new HttpParams();
		for (Iterator iterator = params.keySet().iterator(); iterator
				.hasNext();) {
			String key = (String) iterator.next();
			String value = (String) params.get(key);
			httpParams.addValue(key, value);
		}
		return httpParams;
	}

	/**
	 * Builds "k1=v1&k2=v2&...&app_key=K" from the map in iteration order, URL-encodes each value
	 * as UTF-8, and returns the uppercase MD5 of that text. For example, {app_id=7, image=a b}
	 * with key K hashes "app_id=7&image=a+b&app_key=K"; URLEncoder turns the space into a plus
	 * sign.
	 */
	private String getSign(String appKey, Map<String, String> params) {
		try {
			String signText = null;

			for (Iterator iterator = params.keySet().iterator(); iterator
					.hasNext();) {
				String key = (String) iterator.next();
				String value = params.get(key);
				// The first pair starts the text without a leading "&"; every later pair is joined
				// with "&".
				if (signText == null) {
					signText = key + "=" + URLEncoder.encode(value, "utf-8");
				} else {
					signText = signText + "&" + key + "="
							+ URLEncoder.encode(value, "utf-8");
				}

			}
			// app_key always goes at the very end, not in its sorted place. The appKey string
			// itself is also URL-encoded.
			signText = signText + "&app_key=" + URLEncoder.encode(appKey, "utf-8");
			// Uppercasing makes the hex digest use A–F rather than a–f.
			return UZUtility.toMd5(signText).toUpperCase();
		} catch (Exception e) {

		}
		// Reached only when encoding or hashing throws, since the catch block is empty; the caller
		// then puts a null value under sign.
		return null;
	}
}
