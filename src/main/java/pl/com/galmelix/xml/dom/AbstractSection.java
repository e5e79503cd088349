package pl.com.galmelix.xml.dom;

import pl.com.galmelix.xml.XmlNodeBase;

/**
 * A section of a document: its summary, its details and its content (a list of sections).
 */
public abstract class AbstractSection extends XmlNodeBase {

	public abstract Summary getSummary();

	public abstract void setSummary(Summary summary);

	public abstract Details getDetails();

	public abstract void setDetails(Details details);

	/**
	 * The content is a list of sections, so sections nest through it to any depth.
	 */
	public abstract SectionList getContent();

	public abstract void setContent(SectionList content);

}
