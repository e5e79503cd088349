package pl.calbetor.common.document.xml.elements;

/**
 *	Obiekt zapisywany jako element XML o stalej nazwie.
**/
public interface Described
{
	/**	@return lokalna nazwa elementu.*/
	String getName();

	/**	@return przestrzen nazw elementu.*/
	String getNamespace();
}
