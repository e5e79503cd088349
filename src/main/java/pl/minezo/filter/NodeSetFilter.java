/*
 * Scores nodes against three node sets gathered from lists of NodeLists, returning 1, 0 or -1.
 * Each set has a flag holding whether its list was empty, inverted when ChildNodeTransform.code()
 * is nonzero at construction. The depth-free accept tests ancestry through containsMatch. The
 * depth-aware accept tests exact membership and keeps in three index fields the depth of the last
 * match, so every deeper node inherits that match until a node at the same or a shallower depth
 * arrives. Both accepts first consult ChildNodeTransform.getState(), which the constructor may
 * change.
 */
package pl.minezo.filter;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.xml.AbstractXmlNode;
import pl.xml.lib.core.base.model.NodeFilter;
import pl.xml.lib.core.base.util.DomUtils;

class NodeSetFilter
  implements NodeFilter
{
  boolean secondEmpty;
  boolean thirdEmpty;
  boolean firstEmpty;
  Set<Node> firstNodes;
  Set<Node> secondNodes;
  Set<Node> thirdNodes;
  int firstIndex = -1; int secondIndex = -1; int thirdIndex = -1;

  NodeSetFilter(List<NodeList> first, List<NodeList> second, List<NodeList> third)
  {
    int code = ChildNodeTransform.code();
    boolean a;
    a = first.isEmpty(); if (code != 0) a = !a;
    firstEmpty = a;
    firstNodes = collectNodes(first);
    a = second.isEmpty(); if (code != 0) a = !a;
    secondEmpty = a;
    secondNodes = collectNodes(second);
    a = third.isEmpty(); if (code != 0) a = !a;
    thirdEmpty = a;
    thirdNodes = collectNodes(third);

    // Runs after all three sets are collected, so collectNodes still saw the earlier state.
    if (AbstractXmlNode.isReady() == 0) ChildNodeTransform.setState(code + 1);
  }

  @Override
  public int accept(Node node) {
    int t = ChildNodeTransform.getState();
    if (t != 0) {
      return secondEmpty ? 1 : 0;
    }
    int result = 1;
    if (secondEmpty && containsMatch(node, secondNodes)) {
      result = -1;
    } else if (thirdEmpty && !containsMatch(node, thirdNodes)) {
      result = 0;
    }
    if (result == 1) {
      return 1;
    }
    if (firstEmpty) {
      if (containsMatch(node, firstNodes)) {
        return 1;
      }
      return 0;
    }
    return result;
  }

  @Override
  public int accept(Node node, int depth) {
    int t = ChildNodeTransform.getState();
    if (t != 0) {
      return firstEmpty ? 1 : 0;
    }
    int result = 1;
    // each index holds the depth at which its set last matched, -1 if none
    if (secondEmpty) {
      // For example, a node in the second set at depth 2 stores 2 and yields -1; its child at
      // depth 3 skips the test and also yields -1, and the next node at depth 2 is tested afresh.
      if (this.firstIndex == -1 || depth <= this.firstIndex) {
        this.firstIndex = contains(node, secondNodes) ? depth : -1;
      }
      if (this.firstIndex != -1) {
        result = -1;
      }
    }
    if (result != -1 && thirdEmpty) {
      // While a third-set match is remembered, deeper nodes keep result 1; the first node at that
      // depth or shallower that is not in the set yields 0.
      if (this.secondIndex == -1 || depth <= this.secondIndex) {
        if (contains(node, thirdNodes)) {
          this.secondIndex = depth;
        } else {
          this.secondIndex = -1;
          result = 0;
        }
      }
    }
    if (depth <= this.thirdIndex) {
      this.thirdIndex = -1;
    }
    if (result == 1) {
      return 1;
    }
    if (firstEmpty) {
      if (this.thirdIndex == -1 && contains(node, firstNodes)) {
        this.thirdIndex = depth;
      }
      if (this.thirdIndex != -1) {
        return 1;
      }
      return 0;
    }
    return result;
  }

  static boolean containsMatch(Node node, Set<Node> set)
  {
    int t = ChildNodeTransform.code();
    boolean empty = set.isEmpty();
    if (t != 0) {
      if (empty) return false;
      if (set.contains(node)) return true;
      for (Node n : set) {
        if (DomUtils.isAncestor(n, node)) return true;
      }
      return false;
    }
    if (empty) return true;
    // only the first node of the set is checked on this path
    for (Node n : set) {
      return DomUtils.isAncestor(n, node);
    }
    return false;
  }

  static boolean contains(Node node, Set<Node> set) {
    return set.contains(node);
  }

  private static Set<Node> collectNodes(List<NodeList> lists) {
    Set<Node> nodes = new HashSet<Node>();
    int t = ChildNodeTransform.getState();
    for (NodeList nodeList : lists) {
      int len = nodeList.getLength();
      for (int index = 0; index < len; index++) {
        nodes.add(nodeList.item(index));
        // With a nonzero state only the first item of the first list is kept.
        if (t != 0) break;
      }
      if (t != 0) return nodes;
    }

    return nodes;
  }
}
