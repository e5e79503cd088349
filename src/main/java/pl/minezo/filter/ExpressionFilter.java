/*
 * Adapts a NodeMatcher to the NodeFilter interface: a node scores 1 when the matcher reports that
 * it matches the stored expression, evaluated against the stored context node and element, and 0
 * otherwise. Depth is ignored, and any failure in the matcher is rethrown as a NodeFilterException
 * whose message comes from the static string table.
 */
package pl.minezo.filter;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import pl.xml.lib.core.base.error.NodeFilterException;
import pl.xml.lib.core.base.model.NodeFilter;
import pl.xml.lib.core.base.util.NodeMatcher;

class ExpressionFilter
  implements NodeFilter
{
  NodeMatcher matcher;
  Element element;
  Node contextNode;
  String expression;
  /**
   * Filled once by the static initializer; entry 1 is the message for TransformerException
   * failures and entry 0 for every other exception.
   */
  private static final String[] strings;

  ExpressionFilter(Element element, Node cont, String value, NodeMatcher matcher)
  {
    this.contextNode = cont;
    this.expression = value;
    this.element = element;
    this.matcher = matcher;
  }

  @Override
  public int accept(Node node)
  {
    // Whichever value code() returns, true maps to 1 and false to 0, so the branches below give
    // the same result.
    int code = ChildNodeTransform.code();
    try {
      boolean ret = matcher.matches(node, contextNode, expression, element);
      if (code == 0) {
        return ret ? 1 : 0;
      }
      if (ret) {
        return 1;
      }
      return 0;
    } catch (TransformerException e) {
      throw new NodeFilterException(strings[1], new Object[] { node }, e);
    } catch (Exception e) {
      // Reached only for failures other than TransformerException, since that type is caught
      // first; the node type is passed along with the node.
      throw new NodeFilterException(strings[0], new Object[] { node, node.getNodeType() }, e);
    }
  }

  @Override
  public int accept(Node node, int depth)
  {
    return accept(node);
  }

  static
  {
    int i = 0;

    String[] tmp = new String[2];

    // decode the string table
    String s = "";
    int limit = s.length();
    char len = '\037';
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
          key = 34;
          break;
        case 1:
          key = 3;
          break;
        case 2:
          key = 115;
          break;
        case 3:
          key = 18;
          break;
        case 4:
          key = 18;
          break;
        case 5:
          key = 104;
          break;
        default:
          key = 20;
          break;
        }
        chars[index] = (char)(chars[index] ^ (80 ^ key));
        index++;
      } while (index < chars.length);
      tmp[i++] = new String(chars).intern();
      if ((pos += len) >= limit) {
        break;
      }
      len = s.charAt(pos);
    }

    strings = tmp;
  }
}
