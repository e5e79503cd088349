package pl.com.galmelix.xml.signing;

import org.w3c.dom.Node;

/**
 * Where a signer puts a new signature part: the node to append to and the serialized content.
 */
public class NodeTarget
{
	private final XmlSigner signer;

	private Node node;

	private byte[] content = null;

	/**
	 * The content starts null and stays so until setContent is called; getContent returns whatever
	 * was set last.
	 */
	public NodeTarget(XmlSigner signer, Node node)
	{
		this.signer = signer;
		this.node = node;
	}

	public Node getNode()
	{
		return node;
	}

	public void setNode(Node node)
	{
		this.node = node;
	}

	public byte[] getContent()
	{
		return content;
	}

	public void setContent(byte[] content)
	{
		this.content = content;
	}
}
