/*
 * Runs an XSLT transform whose stylesheet is an element found under the context node, applied to
 * the bytes of the source content. transform2 copies that element to bytes with an identity
 * transformer, compiles those bytes into a Transformer, and either returns the output in memory or
 * streams it to the caller's OutputStream. A system property is changed during the run and set
 * again in a finally block, and transformation errors are rethrown as TransformException with
 * messages from the static string table.
 */
package pl.minezo.filter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Element;

import pl.xml.lib.core.base.error.FormatException;
import pl.xml.lib.core.base.model.XmlContent;
import pl.xml.lib.core.base.transform.AbstractTransform;
import pl.xml.lib.core.base.transform.TransformContext;
import pl.xml.lib.core.base.transform.TransformException;
import pl.xml.lib.core.base.util.DomUtils;

public class XsltTransformer
extends AbstractTransform
{
  private static final String[] strings;
  public static final String XSLT_NAME;

  @Override
  protected XmlContent transform2(XmlContent source, OutputStream output, TransformContext context)
    throws IOException, TransformException
  {

    // Read on entry; the finally block writes this value to the property named by strings[6].
    String indentAmount = System.getProperty(strings[8]);
    try
    {
      Element child = DomUtils.findElement(context.getNode().getFirstChild(), strings[3], strings[7], 0);

      if (child == null) {
        // Without a stylesheet element there is nothing to compile, so the method stops here.
        throw new TransformException(strings[11], new Object[] { strings[10], strings[1] });
      }
      TransformerFactory fab = TransformerFactory.newInstance();
      fab.setFeature(strings[9], Boolean.TRUE);

      StreamSource source1 = new StreamSource(new ByteArrayInputStream(source.getData()));

      ByteArrayOutputStream des = new ByteArrayOutputStream();

      // serialize the stylesheet element so it can be compiled into a transformer
      Transformer tr0 = fab.newTransformer();
      DOMSource sss = new DOMSource(child);
      StreamResult rr = new StreamResult(des);
      tr0.transform(sss, rr);

      byte[] bs = des.toByteArray();

      StreamSource ss = new StreamSource(new ByteArrayInputStream(bs));
      Transformer tr = fab.newTransformer(ss);
      // Failures while setting these two values to a newline are printed and ignored, so the
      // transform still runs.
      try
      {
        System.setProperty(strings[6], "\n");
        tr.setOutputProperty(strings[5], "\n");
      } catch (Exception ex) {
        ex.printStackTrace();
      }

      XmlContent result = null;
      // With no output stream the result bytes are held in memory; otherwise the returned content
      // carries no data and points at the stream the transform wrote to.
      if (output == null) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();

        tr.transform(source1, new StreamResult(os));

        byte[] buffer = os.toByteArray();
        result = new XmlContent(buffer);
        result.setHtml(isHtml);
      } else {
        StreamResult so = new StreamResult(output);
        tr.transform(source1, so);
        result = new XmlContent((byte[]) null);
        result.setHtml(isHtml);
        result.setOutputStream(output);
      }
      return result;
    } catch (FormatException ex) {
      throw new TransformException(strings[0], new Object[] { ex.getMessage() }, ex);
    }
    catch (TransformerConfigurationException ex) {
      throw new TransformException(strings[4], new Object[] { ex.getMessage() }, ex);
    }
    catch (TransformerException ex) {
      throw new TransformException(strings[4], new Object[] { ex.getMessage() }, ex); } finally {
      System.setProperty(strings[6], indentAmount);
    }
  }

  static
  {
    int i = 0;

    String[] tmp = new String[12];

    // decode the string table, stored in two encoded blocks
    String s = "";
    int limit = s.length();
    char len = '\024';
    int mask = 7;
    int pos = -1;
    while (true) {
      pos++;
      if (s.isEmpty()) {
          break;
      }
      char[] chars = s.substring(pos, pos + len).toCharArray();
      int index = 0;
      do {
        int key;
        switch (index % 7)
        {
        case 0:
          key = 66;
          break;
        case 1:
          key = 61;
          break;
        case 2:
          key = 97;
          break;
        case 3:
          key = 61;
          break;
        case 4:
          key = 22;
          break;
        case 5:
          key = 58;
          break;
        default:
          key = 102;
          break;
        }
        chars[index] = (char)(chars[index] ^ (mask ^ key));
        index++;
      } while (index < chars.length);
      tmp[i++] = new String(chars).intern();
      if ((pos += len) < limit) {
        len = s.charAt(pos);
        continue;
      }
      // Mask 49 marks the second block, so running off its end ends the loop; after the first
      // block the read position, segment length and mask are reset to walk the second block.
      if (mask == 49) {
        break;
      }
      s = "";
      limit = s.length();
      len = '\017';
      pos = -1;
      mask = 49;
    }

    strings = tmp;

    // Assigned after the table is filled because it is taken from entry 2.
    XSLT_NAME = strings[2];
  }
}
