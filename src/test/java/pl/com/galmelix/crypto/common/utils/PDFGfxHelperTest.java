/*
 * Checks that PDFGfxHelper.scaleImage accepts an image of TYPE_CUSTOM, a gray byte raster with
 * alpha, and fits it into the given box while keeping its aspect ratio.
 */
package pl.com.galmelix.crypto.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Dimension;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;

import org.junit.jupiter.api.Test;

class PDFGfxHelperTest {

	@Test
	void grayImageWithAlphaIsScaled() {
		// a gray image with alpha, as ImageIO reads such a PNG: its type is custom
		ComponentColorModel model = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_GRAY), true, false,
				Transparency.TRANSLUCENT, DataBuffer.TYPE_BYTE);
		BufferedImage gray = new BufferedImage(model, model.createCompatibleWritableRaster(40, 20), false, null);
		// The assert pins the test's precondition: the input really is custom-typed, not one of
		// the predefined image types.
		assertEquals(BufferedImage.TYPE_CUSTOM, gray.getType());

		// A 40x20 image fitted into 20x20 is limited by its width: the factor 20/40 = 0.5 gives
		// 20x10, as the next asserts check.
		BufferedImage scaled = PDFGfxHelper.scaleImage(gray, new Dimension(20, 20));

		assertEquals(20, scaled.getWidth());
		assertEquals(10, scaled.getHeight());
	}
}
