package pl.com.galmelix.x509.signing;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.Calendar;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.ExternalSigningSupport;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureOptions;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.visible.PDVisibleSigProperties;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.visible.PDVisibleSignDesigner;
import org.bouncycastle.cms.CMSSignedData;

import pl.com.galmelix.crypto.common.utils.PDFGfxHelper;
import pl.com.galmelix.crypto.library.adapters.SignerAdapter;
import pl.com.galmelix.crypto.library.properties.SigningProperties;
import pl.com.galmelix.crypto.provider.PasswordException;
import pl.com.galmelix.transport.DataReader;
import pl.com.galmelix.transport.DataWriter;
import pl.com.galmelix.transport.InputData;
import pl.com.galmelix.transport.OutputData;

/**
 * PAdES signatures (ETSI.CAdES.detached) of PDF documents with Apache PDFBox: an incremental update
 * with a signature field whose /Contents is a CAdES signature of the byte range, time-stamped when
 * the properties ask for it, and an optional visible stamp drawn by PDFGfxHelper.
 */
public class PadesSigner extends SignerAdapter
{
	/** Room for the signature in /Contents, in bytes (twice as much with a time stamp). */
	public static final int SIGNATURE_SIZE = 16384;

	/**
	 * A page of -1 means no stamp until setVisibleStamp is called.
	 */
	private int stampPage = -1;
	private float stampLeft;
	private float stampBottom;
	private float stampWidth;
	private float stampHeight;
	private byte[] stampImage;

	/**
	 * Asks for a visible stamp on the page (from 1), its lower-left corner and size in points,
	 * with an optional signature image (PNG, JPEG); a page below 1 turns the stamp off.
	 */
	public void setVisibleStamp(int page, float left, float bottom, float width, float height, byte[] image)
	{
		this.stampPage = page;
		this.stampLeft = left;
		this.stampBottom = bottom;
		this.stampWidth = width;
		this.stampHeight = height;
		this.stampImage = image;
	}

	@Override
	public void sign(URI inputLocation, URI outputLocation, SigningProperties properties) throws PasswordException, Exception
	{
		this.signingProperties = properties;
		byte[] signed = signDocument(DataReader.readData(inputLocation));
		DataWriter.writeData(outputLocation, signed);
	}

	@Override
	public void sign(InputData inputData, OutputData outputData, SigningProperties properties) throws PasswordException, Exception
	{
		this.signingProperties = properties;
		byte[] signed = signDocument(DataReader.readInputData(inputData));
		DataWriter.writeData(outputData, signed);
	}

	/**
	 * The document with one more signature.
	 */
	public byte[] signDocument(byte[] pdf) throws PasswordException, Exception
	{
		// One time serves /M, the signing result and the stamp.
		Calendar signDate = Calendar.getInstance();
		boolean timeStamp = CmsSupport.wantsTimeStamp(signingProperties);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (PDDocument document = Loader.loadPDF(pdf))
		{
			PDSignature signature = new PDSignature();
			signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
			// The CAdES signature is made without a signing-time attribute, because /M holds the
			// time.
			signature.setSubFilter(PDSignature.SUBFILTER_ETSI_CADES_DETACHED);
			signature.setName(signingProperties.getKeyCertInfo().getCommonName());
			signature.setSignDate(signDate);
			if (signingResult != null)
				signingResult.setTime(signDate.getTime());

			SignatureOptions options = new SignatureOptions();
			// Reserves 16384 bytes, or 32768 with a time stamp. A larger CMS does not fit in
			// /Contents.
			options.setPreferredSignatureSize(timeStamp ? 2 * SIGNATURE_SIZE : SIGNATURE_SIZE);
			// A page outside the document silently gives an invisible signature.
			if (stampPage > 0 && stampPage <= document.getNumberOfPages())
			{
				options.setVisualSignature(buildStamp(document, signDate));
				// PDFBox counts pages from 0, while stampPage counts from 1.
				options.setPage(stampPage - 1);
			}
			document.addSignature(signature, options);

			// Writes the incremental update with a placeholder for /Contents. getContent yields
			// the bytes of the byte range.
			ExternalSigningSupport external = document.saveIncrementalForExternalSigning(out);
			byte[] content = external.getContent().readAllBytes();
			notifyBeginAction(1);
			// A detached signature over the byte range.
			CMSSignedData cms = CmsSupport.sign(content, false, signingProperties, passwordContainer, false);
			notifyEndAction(1);
			if (timeStamp)
			{
				notifyBeginAction(0);
				cms = CmsSupport.addTimeStamps(cms, signingProperties, passwordContainer);
				notifyEndAction(0);
			}
			notifyBeginAction(2);
			// Must come after time-stamping, because the token is part of what fills the
			// placeholder.
			external.setSignature(CmsSupport.encode(cms));
			// The options hold the stream of the visual signature and are closed once it is
			// written.
			options.close();
			notifyEndAction(2);
		}
		// out is complete only after setSignature.
		return out.toByteArray();
	}

	/**
	 * The appearance of the visible stamp: the image of PDFGfxHelper (signature image and the
	 * signer's name) placed at the requested rectangle.
	 */
	private java.io.InputStream buildStamp(PDDocument document, Calendar signDate) throws IOException
	{
		Image signatureImage = null;
		if (stampImage != null)
			signatureImage = ImageIO.read(new ByteArrayInputStream(stampImage));
		// Rounds to whole pixels, at least 1. For example, a width of 0.4 gives 1.
		int width = Math.max(1, Math.round(stampWidth));
		int height = Math.max(1, Math.round(stampHeight));
		Image stamp = PDFGfxHelper.prepareGraphicPAdESStamp(width, height, signatureImage,
				PDFGfxHelper.getSubjectText(signingProperties.getKeyCertInfo()));
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(PDFGfxHelper.imageToByteArray(stamp, "png")));

		// The designer takes the page number from 1.
		PDVisibleSignDesigner designer = new PDVisibleSignDesigner(document, image, stampPage);
		// PDF y runs up from the bottom and the designer's y runs down from the top. For a page
		// 842 high, bottom 100 and height 50 give 692.
		float pageHeight = document.getPage(stampPage - 1).getMediaBox().getHeight();
		designer.xAxis(stampLeft).yAxis(pageHeight - stampBottom - stampHeight).width(stampWidth).height(stampHeight);
		PDVisibleSigProperties visible = new PDVisibleSigProperties();
		visible.signerName(signingProperties.getKeyCertInfo().getCommonName()).page(stampPage)
				.visualSignEnabled(true).setPdVisibleSignature(designer);
		visible.buildSignature();
		return visible.getVisibleSignature();
	}
}
