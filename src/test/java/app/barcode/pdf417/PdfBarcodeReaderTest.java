/*
 * Checks PdfBarcodeReader against PDF417 images drawn in memory. One barcode comes from ZXing's
 * own writer, one from the project's PdfBarcodeWriter, and a blank image must throw
 * NotFoundException. Each image is the encoder's BitMatrix with a white border, put through a
 * HybridBinarizer.
 */
package app.barcode.pdf417;

import static org.junit.Assert.assertEquals;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.pdf417.PDF417Writer;

import org.junit.Test;

public class PdfBarcodeReaderTest {

	private static BinaryBitmap image(BitMatrix matrix, int margin) {
		// The margin is added on both sides, so a matrix W wide with margin 20 gives an image W+40
		// pixels wide.
		int w = matrix.getWidth() + 2 * margin, h = matrix.getHeight() + 2 * margin;
		int[] pixels = new int[w * h];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int mx = x - margin, my = y - margin;
				// Pixels outside the matrix stay white and form the border around the code.
				boolean black = mx >= 0 && my >= 0 && mx < matrix.getWidth() && my < matrix.getHeight() && matrix.get(mx, my);
				pixels[y * w + x] = black ? 0xFF000000 : 0xFFFFFFFF;
			}
		}
		return new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)));
	}

	@Test
	public void readsAPdf417ImageAndKeepsTheDecoderMetadata() throws Exception {
		// The reader must return both the encoded text and the PDF_417 format it was drawn with.
		BitMatrix matrix = new PDF417Writer().encode("LOAN-2026-0001", BarcodeFormat.PDF_417, 400, 120);
		Result result = new PdfBarcodeReader().decode(image(matrix, 20));
		assertEquals("LOAN-2026-0001", result.getText());
		assertEquals(BarcodeFormat.PDF_417, result.getBarcodeFormat());
	}

	@Test
	public void readsWhatTheProjectsWriterDrew() throws Exception {
		BitMatrix matrix = new PdfBarcodeWriter().encode("ISBN 9788912345678", BarcodeFormat.PDF_417, 400, 120);
		assertEquals("ISBN 9788912345678", new PdfBarcodeReader().decode(image(matrix, 20)).getText());
	}

	@Test(expected = NotFoundException.class)
	public void anImageWithoutABarcodeIsNotFound() throws Exception {
		// A new BitMatrix has every bit false, so the image is all white.
		new PdfBarcodeReader().decode(image(new BitMatrix(200, 80), 10));
	}
}
