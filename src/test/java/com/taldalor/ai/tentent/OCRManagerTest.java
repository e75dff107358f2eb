/*
 * Tests each OCRManager recognition method against the local OCR server, which is started once for
 * the class and reached through the apicloud.server property. Each test draws its own lines into a
 * PNG, so the expected result is those same lines read back and joined as text() joins them. The
 * server is shared, so serve adds routes to it for the URL test and the bad-answer test.
 * notFoundAndNonJsonGiveNull changes the shared property and has to put it back.
 */
package com.taldalor.ai.tentent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;
import com.taldalor.ai.tentent.model.general.GeneralModel;
import com.taldalor.ai.tentent.model.idcard.IDCardModel;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Base64;

import javax.imageio.ImageIO;

import ocr.OcrServer;

@RunWith(RobolectricTestRunner.class)
public class OCRManagerTest {
	/**
	 * One server for the whole class; serve adds contexts to it, so a new path must not repeat one
	 * already registered, or createContext throws.
	 */
	private static HttpServer server;
	private static String address;
	/**
	 * The app id and key are the same as those given to OcrServer.start, which the server needs
	 * before it answers with ret 0.
	 */
	private final OCRManager manager = new OCRManager("10000", "test-key");
	private final Context context = RuntimeEnvironment.getApplication();

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 lets the system pick a free port; the real port is read back from the server's
		// address.
		server = OcrServer.start(0, "10000", "test-key");
		address = "http://127.0.0.1:" + server.getAddress().getPort();
		System.setProperty("apicloud.server", address);
	}

	/** A PNG of the lines in a large plain font, Base64-encoded. */
	private static String picture(String... lines) throws Exception {
		// Each line gets an 80-pixel band, plus 40 pixels of margin; two lines give a 1000x200
		// image.
		BufferedImage image = new BufferedImage(1000, 80 * lines.length + 40, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		g.setColor(Color.BLACK);
		g.setFont(new Font("DejaVu Sans", Font.PLAIN, 40));
		for (int i = 0; i < lines.length; i++) {
			// The baselines fall at 70, 150, 230 and so on, so each 40-point line sits inside its
			// own band.
			g.drawString(lines[i], 20, 70 + 80 * i);
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		// The Base64 text of the PNG bytes, the form in which the image argument is passed to the
		// OCRManager methods.
		return Base64.getEncoder().encodeToString(png.toByteArray());
	}

	/** Answers every request under the path with status 200 and the body. */
	private static void serve(String path, byte[] body) {
		// createContext matches by path prefix, so every request whose path starts with this path
		// gets the same body, whatever its method or fields.
		server.createContext(path, exchange -> {
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
	}

	/** The items as "item: itemstring" lines, or the itemstring alone for an item without a name. */
	private static String text(GeneralModel model) {
		StringBuilder text = new StringBuilder();
		for (GeneralModel.Item item : model.data.item_list) {
			// An unlabelled line has a null item, so only its text is kept; items ("Name","Li
			// Lei") and (null,"Blue") give "Name: Li Lei\nBlue", and trim drops the last newline.
			text.append(item.item == null ? "" : item.item + ": ").append(item.itemstring).append('\n');
		}
		return text.toString().trim();
	}

	@Test
	public void bc() throws Exception {
		// The server splits each drawn line at its colon, so text() rebuilds "label: value" and
		// returns the lines exactly as they were drawn.
		assertEquals("Name: Li Lei\nPhone: 13800138000",
				text(manager.bc(context, picture("Name: Li Lei", "Phone: 13800138000"))));
	}

	@Test
	public void plate() throws Exception {
		// "Blue" has no colon, so it comes back as an item with no label and text() gives it
		// alone.
		assertEquals("Plate: AB 12345\nBlue", text(manager.plate(context, picture("Plate: AB 12345", "Blue"))));
	}

	@Test
	public void handwriting() throws Exception {
		assertEquals("Dear friend\nSee you soon",
				text(manager.handwriting(context, picture("Dear friend", "See you soon"))));
	}

	@Test
	public void general() throws Exception {
		assertEquals("Hello world\nPrinted text",
				text(manager.general(context, picture("Hello world", "Printed text"))));
	}

	@Test
	public void idcard() throws Exception {
		// For this kind the server puts the labelled values straight into data, so the labels
		// drawn here must match IDCardModel's field names name and id.
		IDCardModel model = manager.idcard(context, picture("name: ZHANG SAN", "id: 110101199001011234"), 0);
		assertEquals(0, model.ret);
		assertEquals("ZHANG SAN", model.data.name);
		assertEquals("110101199001011234", model.data.id);
	}

	@Test
	public void bizlicense() throws Exception {
		assertEquals("Company: Acme Trading\nCapital: 500000",
				text(manager.bizlicense(context, picture("Company: Acme Trading", "Capital: 500000"))));
	}

	@Test
	public void driverlicense() throws Exception {
		assertEquals("Class: C1\nNumber: 440301198502021234",
				text(manager.driverlicense(context, picture("Class: C1", "Number: 440301198502021234"), 0)));
	}

	@Test
	public void creditcard() throws Exception {
		assertEquals("Card: 6222 0200 1234 5678\nBank: ICBC",
				text(manager.creditcard(context, picture("Card: 6222 0200 1234 5678", "Bank: ICBC"))));
	}

	@Test
	public void plateSendsAnUpperCaseAddressAsImageUrl() throws Exception {
		// Serves the decoded PNG bytes at a plain path on the same server, so while the server
		// answers this request it must also fetch from itself, which needs its pooled executor.
		serve("/plate.png", Base64.getDecoder().decode(picture("Plate: XY 98765", "Green")));
		assertEquals("Plate: XY 98765\nGreen",
				text(manager.plate(context, "HTTP://127.0.0.1:" + server.getAddress().getPort() + "/plate.png")));
	}

	@Test
	public void wrongAppKeyIsRefused() throws Exception {
		// Same app id but a different key, so the sign check fails: the result is a nonzero ret
		// with null data, not an exception.
		GeneralModel model = new OCRManager("10000", "wrong-key").general(context, picture("Hello world", "Again"));
		assertNotEquals(0, model.ret);
		assertNull(model.data);
	}

	@Test
	public void notFoundAndNonJsonGiveNull() throws Exception {
		// Any request under /html/fcgi-bin/ocr/ is answered with status 200 and an HTML body,
		// which is not JSON.
		serve("/html/fcgi-bin/ocr/", "<html>busy</html>".getBytes("utf-8"));
		String image = picture("Hello world", "Again");
		try {
			// The client adds the request's path to this value, so the request reaches no
			// registered context and the server answers 404.
			System.setProperty("apicloud.server", address + "/missing");
			assertNull(manager.general(context, image));
			// Now the request lands in the HTML context added above; the test expects null when
			// the body cannot be read as JSON.
			System.setProperty("apicloud.server", address + "/html");
			assertNull(manager.general(context, image));
		} finally {
			// This is restored in finally, so a failed assertion does not leave later tests
			// pointing at a wrong address.
			System.setProperty("apicloud.server", address);
		}
	}
}
