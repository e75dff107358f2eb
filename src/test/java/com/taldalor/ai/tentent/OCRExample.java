/*
 * Runs recognition from start to end on the picture file named by the image system property. It
 * starts the local OCR server on a free port and points requests at it. It then Base64-encodes the
 * file and prints each recognized line, or prints ret and msg when the answer is an error.
 */
package com.taldalor.ai.tentent;

import com.taldalor.ai.tentent.model.general.GeneralModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;

import ocr.OcrServer;

/** The library's example: mvn -q test -Dtest=OCRExample -Dimage=picture.png */
@RunWith(RobolectricTestRunner.class)
public class OCRExample {
	@Test
	public void run() throws Exception {
		int port = OcrServer.start(0, "10000", "example-key").getAddress().getPort();
		// This must be set before the request is made, since the HTTP client reads this property
		// on every call.
		System.setProperty("apicloud.server", "http://127.0.0.1:" + port);
		String image = Base64.getEncoder().encodeToString(Files.readAllBytes(Paths.get(System.getProperty("image"))));
		GeneralModel model = new OCRManager("10000", "example-key").general(RuntimeEnvironment.getApplication(), image);
		if (model.ret != 0) {
			System.out.println("ret " + model.ret + ": " + model.msg);
			return;
		}
		for (GeneralModel.Item item : model.data.item_list) {
			System.out.println(item.item == null ? item.itemstring : item.item + ": " + item.itemstring);
		}
	}
}
