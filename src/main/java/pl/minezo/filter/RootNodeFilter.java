/*
 * Scores nodes relative to a fixed root: the depth-aware accept returns -1 for the root itself and
 * 1 otherwise, and the other accept depends on DomUtils.isAncestor, with the argument order and
 * result mapping chosen by ChildNodeTransform.code().
 */
package pl.minezo.filter;

import org.w3c.dom.Node;

import pl.xml.lib.core.base.model.NodeFilter;
import pl.xml.lib.core.base.util.DomUtils;

class RootNodeFilter
  implements NodeFilter
{
  Node root;

  RootNodeFilter(Node root)
  {
    this.root = root;
  }

  @Override
  public int accept(Node node, int depth) {
    if (node == this.root) {
      return -1;
    }

    return 1;
  }

  @Override
  public int accept(Node node) {
    int code = ChildNodeTransform.code();
    Node nodeA = node; Node nodeB = this.root;

    if (code != 0) {
      if (nodeA == nodeB) {
        return -1;
      }
      nodeA = this.root; nodeB = node;
    }

    int ret = DomUtils.isAncestor(nodeA, nodeB) ? 1 : 0;

    if (code != 0) {
      if (ret != 0) {
        return -1;
      }
      ret = 1;
    }

    return ret;
  }
}
