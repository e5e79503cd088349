/*
 * Builds images for PDF signature appearances: it pads a picture onto a transparent square canvas,
 * scales an image to fit a bound, and composes a stamp with an optional signature picture beside
 * or above subject text drawn in the largest font size that still fits. The stamp path runs
 * formatSubjectForIText to build the text lines, probes growing font sizes with textOverflows,
 * then draws with the same LineBreakMeasurer wrapping. Several calls take their string arguments
 * from the static strings array, which the initializer at the end of the class fills once.
 */
package pl.com.galmelix.crypto.common.utils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import javax.imageio.ImageIO;

import pl.com.galmelix.crypto.provider.KeyCertInfo;
import pl.com.galmelix.crypto.settings.Settings;
import pl.com.galmelix.util.ParameterValidator;
import pl.com.galmelix.util.StringUtil;

public class PDFGfxHelper {
	private PDFGfxHelper() {}
	/**
	 * Places src on a transparent square canvas whose side is the larger of its width and height,
	 * flush right and centred vertically; e.g. a 40x100 source gives a 100x100 canvas with the
	 * picture at x=60, y=0. The canvas is written to dest in the format named by strings[3].
	 */
	public static void createGfxImageForHorizontal(BufferedImage src, File dest) throws IOException, IOException {
		ParameterValidator.assertNotNull(strings[11], src);
		ParameterValidator.assertNotNull(strings[2], dest);
		
		int size = Math.max(src.getWidth(), src.getHeight());
		BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
		image.createGraphics().drawImage(src, image.getWidth() - src.getWidth(), (image.getHeight() - src.getHeight()) / 2, null);
		ImageIO.write(image,strings[3],dest);
	}

	/**
	 * Same square canvas as the horizontal variant, but the picture is centred horizontally and
	 * flush with the bottom; e.g. a 100x40 source lands at x=0, y=60.
	 */
	public static void createGfxImageForVertical(BufferedImage src, File dest) throws IOException {
		ParameterValidator.assertNotNull(strings[5], src);
		ParameterValidator.assertNotNull(strings[7], dest);
		
		int size = Math.max(src.getWidth(), src.getHeight());
		BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
		image.createGraphics().drawImage(src, (image.getWidth() - src.getWidth())/2, image.getHeight() - src.getHeight(), null);
		ImageIO.write(image,strings[8],dest);
	}

	public static void createGfxImageForHorizontal(File src, File dest) throws IOException {
		 createGfxImageForHorizontal(ImageIO.read(src), dest);
	}

	public static void createGfxImageForVertical(File src, File dest) throws IOException {
		 createGfxImageForVertical(ImageIO.read(src), dest);
	}

	/**
	 * Scales an image to fit within a given limit and produces a new image, keeping the original image ratio.
	 *
	 * @param original Original image
	 * @param dim      Strict limit
	 * @return Scaled image
	 */
	public static BufferedImage scaleImage(BufferedImage original, final Dimension dim) {

		ParameterValidator.assertNotNull(strings[11], original);
		ParameterValidator.assertNotNull(strings[6], dim);

		int originalWidth = original.getWidth(null);
		int originalHeight = original.getHeight(null);

		// Tries the full bound width first and derives the height from the aspect ratio by integer
		// division; e.g. a 400x200 original in a 100x100 bound gives 100x50.
		int bound_width = (int) dim.getWidth();
		int bound_height = (bound_width * originalHeight / originalWidth);

		// When the derived height is too tall, the height is pinned instead and the width derived;
		// e.g. 200x400 into 100x100 gives height 100 and width 50.
		if (bound_height > dim.getHeight()) {
			bound_height = (int) dim.getHeight();
			bound_width = (bound_height * originalWidth / originalHeight);
		}

		int newWidth = bound_width;
		int newHeight = bound_height;

		// Factors come from the rounded target size, so the transformed image fills the result
		// buffer exactly.
		double scaleX = (double) newWidth / (double) originalWidth;
		double scaleY = (double) newHeight / (double) originalHeight;

		AffineTransform scaleTransform = AffineTransform.getScaleInstance(scaleX, scaleY);

		AffineTransformOp bilinearScaleOp = new AffineTransformOp(scaleTransform, AffineTransformOp.TYPE_BILINEAR);

		// an image of a custom type is scaled into an ARGB image
		int type = original.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_ARGB : original.getType();
		BufferedImage resultImage = new BufferedImage(newWidth, newHeight, type);
		return bilinearScaleOp.filter(original, resultImage);
	}


	/**
	 * Renders an ARGB stamp of the given size; with a signature picture the area is split in half,
	 * top and bottom when taller than wide, otherwise left and right, and the text gets the other
	 * half. Without a picture the text uses the whole area.
	 */
	public static Image prepareGraphicPAdESStamp(int width, int height, Image signatureImage, String subject) {

		BufferedImage combined = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);

		Graphics2D g = (Graphics2D) combined.getGraphics();

		boolean portrait = height > width;
		int textWidth = width;
		int textHeight = height;

		if (signatureImage != null) {
			int w = signatureImage.getWidth(null);
			int h = signatureImage.getHeight(null);

			int signatureWidth;
			int signatureHeight;
			if (portrait) {
				// Signature on the upper half, text below it
				signatureWidth = width;
				signatureHeight = height / 2;
				textHeight = height / 2;
			} else {
				// Signature on the left half, text on the right
				signatureWidth = width / 2;
				signatureHeight = height;
				textWidth = width / 2;
			}

			// Fits the picture to its half by width first and by height if it is then too tall,
			// keeping the aspect ratio; e.g. a 300x150 picture in a 100x100 half scales by one
			// third to 100x50 and is centred at x=0, y=25.
			float ratio = (float) signatureWidth / w;
			int scaledWidth = (int) (ratio * w);
			int scaledHeight = (int) (ratio * h);
			if (scaledHeight > signatureHeight) {
				ratio = (float) signatureHeight / h;
				scaledHeight = (int) (ratio * h);
				scaledWidth = (int) (ratio * w);
			}
			int signatureX = (signatureWidth - scaledWidth) / 2;
			int signatureY = (signatureHeight - scaledHeight) / 2;

			g.drawImage(signatureImage.getScaledInstance(scaledWidth, scaledHeight, Image.SCALE_FAST), signatureX, signatureY, null);
		}
		g.setColor(Color.BLACK);

		int fontSize = 1;
		// Let's add some text
		String[] lines = StringUtil.toTokenArray(formatSubjectForIText(subject, new Date()), "\n");

		HashMap<TextAttribute, Object> map = new HashMap<>();

		// Fallback font named by strings[12], kept when the settings font stream cannot be loaded;
		// that failure is only printed.
		java.awt.Font commonsCert = new java.awt.Font(strings[12], java.awt.Font.PLAIN, fontSize);

		// Prefer the default font supplied by the settings
		try {
			commonsCert = java.awt.Font.createFont(
					java.awt.Font.TRUETYPE_FONT, Settings.getDefaultFontFileStream())
					.deriveFont((float) fontSize);
			GraphicsEnvironment.getLocalGraphicsEnvironment().registerFont(commonsCert);
		} catch (Exception e) {
			e.printStackTrace();
		}
		FontRenderContext frc = g.getFontRenderContext();
		java.awt.Font tmp = new java.awt.Font(commonsCert.getName(), java.awt.Font.PLAIN, fontSize);

		// Each pass stores the last size that still fit, so after the loop foundFont holds the
		// largest probed font that does not overflow the text area.
		java.awt.Font foundFont = null;
		g.setFont(foundFont);
		// Grow the font as long as the text still fits into the text area
		while (! textOverflows(g, textWidth, textHeight, lines, tmp)) {
			foundFont = tmp;
			tmp = new java.awt.Font(commonsCert.getName(), java.awt.Font.PLAIN, ++fontSize);
		}

		map.put(TextAttribute.FONT, foundFont);
		// Text starts at the top of its area: height/2 in portrait with a picture, otherwise 0.
		float drawPosY = height - textHeight;

		// Now we perform our rendering
		for (String line : lines) {
			AttributedString addressString = new AttributedString(line, map);

			// Get the attributed character iterator for the line to pass the LineBreakMeasurer
			AttributedCharacterIterator paragraph = addressString.getIterator();

			// Get the index for the start and end of the text
			int paragraphStart = paragraph.getBeginIndex();
			int paragraphEnd = paragraph.getEndIndex();
			LineBreakMeasurer lineMeasurer = new LineBreakMeasurer(paragraph, frc);

			lineMeasurer.setPosition(paragraphStart);
			while (lineMeasurer.getPosition() < paragraphEnd) {
				// The measurer breaks the line so that no wrapped piece is wider than textWidth.
				TextLayout layout = lineMeasurer.nextLayout(textWidth);
				// Left-to-right rows start at the text area's left edge, width minus textWidth,
				// which is the right half in landscape and 0 otherwise; right-to-left rows end at
				// textWidth.
				float drawPosX = layout.isLeftToRight() ? width - textWidth : textWidth - layout.getAdvance();

				// The baseline drops by the ascent before drawing, then by descent plus leading,
				// the same per-row height that textOverflows adds up.
				drawPosY += layout.getAscent();
				layout.draw(g, drawPosX, drawPosY);
				drawPosY += layout.getDescent() + layout.getLeading();
			}
		}
		return combined;
	}

	/**
	 * Encodes an image in the given format.
	 *
	 * @param img image
	 * @param type image format
	 * @return byte[] image binary data
	 */
	public static byte[] imageToByteArray(Image img, String type) throws IOException {
		// Redrawing into an ARGB buffer lets any Image, not only a BufferedImage, be handed to
		// ImageIO.
		BufferedImage bi = new BufferedImage(img.getWidth(null), img.getHeight(null),BufferedImage.TYPE_INT_ARGB);
		bi.getGraphics().drawImage(img, 0, 0, null);
		try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
			ImageIO.write(bi, type, baos);
			baos.flush();
			// If ImageIO has no writer for type, write returns false and the returned array is
			// empty.
			return baos.toByteArray();
		}
	}

	/**
	 * Checks whether the lines, wrapped to the given width, are taller than the given height.
	 */
	private static boolean textOverflows(Graphics2D g, float width, float height,  String[] lines, java.awt.Font foundFont){
		// Lays out every line with the same wrapping as the drawing loop but draws nothing, adds
		// ascent, descent and leading for each wrapped row, and returns true as soon as the total
		// exceeds height; g is left with the probed font set.
		HashMap<TextAttribute, Object> map = new HashMap<>();
		map.put(TextAttribute.FONT, foundFont);
		g.setFont(foundFont);
		FontRenderContext frc = g.getFontRenderContext();
		float drawPosX = width;
		float drawPosY = 0.0f;
		for (String line : lines) {
			AttributedString addressString = new AttributedString(line, map);

			// Get the attributed character iterator for the line to pass the LineBreakMeasurer
			AttributedCharacterIterator paragraph = addressString.getIterator();

			// Get the index for the start and end of the text
			int paragraphStart = paragraph.getBeginIndex();
			int paragraphEnd = paragraph.getEndIndex();
			LineBreakMeasurer lineMeasurer = new LineBreakMeasurer(paragraph, frc);

			lineMeasurer.setPosition(paragraphStart);
			while (lineMeasurer.getPosition() < paragraphEnd) {
				// width serves as the wrap width here, as textWidth does in the drawing loop.
				TextLayout layout = lineMeasurer.nextLayout(drawPosX);
				drawPosY = drawPosY + layout.getAscent() + (layout.getDescent() + layout.getLeading());
				if (drawPosY > height){
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Prepare subject string for itext PdfTemplate.
	 *
	 * @param subject subject
	 * @param signTime signing time
	 * @return String formatted subject string
	 */
	public static String formatSubjectForIText(final String subject, final Date signTime) {
		// The text is the fragments strings[0], strings[4] and strings[9], the subject broken
		// after commas, then strings[9] twice, strings[10] and signTime formatted with the pattern
		// strings[1]; a null subject fails with a NullPointerException on length().
		StringBuilder sb = new StringBuilder();
		sb.append(strings[0]);
		sb.append(strings[4]);
		sb.append(strings[9]);
		for (int i = 0; i < subject.length(); i++) {
			char c = subject.charAt(i);
			sb.append(c);
			// After a comma a newline is added unless one already follows, and a single following
			// space is dropped; e.g. "CN=A, O=B" becomes "CN=A," and "O=B" on two lines, while a
			// comma at the very end adds nothing.
			if (c == ',') {
				if (i + 1 < subject.length()) {
					char n = subject.charAt(i + 1);
					if (n != '\n') {
						sb.append('\n');
					}
					if (n == ' ') {
						i++;
					}
				}
			}
		}
		sb.append(strings[9]);
		sb.append(strings[9]);
		sb.append(strings[10]);
		sb.append(new SimpleDateFormat(strings[1]).format(signTime));

		return sb.toString();
	}

	/**
	 * @param k Extracts nice subject string to display on screen
	 * @return String subject string
	 */
	public static String getSubjectText(KeyCertInfo k) {
		// The common name comes first; a null one is appended as the text null by StringBuilder.
		StringBuilder subject = new StringBuilder();
		subject.append(k.getCommonName());
		// The organization is added on its own line only when it is non-null and non-empty.
		String organizationName = k.getOrganizationName();
		if (organizationName != null && organizationName.length() > 0) {
			subject.append("\n");
			subject.append(organizationName);
		}
		return subject.toString();
	}

    /**
     * Filled once by the static initializer below; the methods above read indexes 0 to 12.
     */
    private static final String[] strings;

    static {
        String[] decoded = new String[13];
        int count = 0;
        String s = "";
        int length = s.length();
        char c = 28;
        int i = -1;
        int key = 34;
        boolean secondPart = false;
        // Each block is a run of segments; the first segment's length is preset in c and each
        // later one's is the character just before it. Each segment is transformed character by
        // character and interned into the next slot; when the first block is used up, the second
        // block runs with its own preset length and key, and the loop stops after it.
        while (true) {
            if (s.isEmpty()) {
                break;
            }
            String str = s.substring(++i, i + c);
            char[] data = str.toCharArray();
            int l = 0;
            do {
                int mask;
                // The mask depends on the position mod 7, so characters 0 and 7 of a segment share
                // a mask.
                switch (l % 7) {
                    case 0:
                        mask = 111;
                        break;
                    case 1:
                        mask = 86;
                        break;
                    case 2:
                        mask = 93;
                        break;
                    case 3:
                        mask = 48;
                        break;
                    case 4:
                        mask = 96;
                        break;
                    case 5:
                        mask = 47;
                        break;
                    default:
                        mask = 46;
                        break;
                }
                data[l] ^= key ^ mask;
                l++;
            } while (l < data.length);
            decoded[count++] = new String(data).intern();
            // i moves past the segment; inside the block the character found there gives the next
            // segment's length, and the ++i in the substring call then skips over it.
            if ((i += c) < length) {
                c = s.charAt(i);
            } else if (secondPart) {
                break;
            } else {
                // Continue with the second encoded block
                s = "";
                length = s.length();
                c = 11;
                i = -1;
                key = 124;
                secondPart = true;
            }
        }
        strings = decoded;
    }

}
