/*
 * Exception whose message is built once, in the constructor, by filling the pattern with
 * MessageFormat; the raw pattern and arguments are kept in fields as well.
 */
package pl.calbetor.common.document.xml.errors;

import java.text.MessageFormat;

/**
 *	Element XML nie ma oczekiwanej postaci; komunikat jest wzorcem wypelnianym argumentami.
**/
public class FormatException extends Exception
{
	private static final long	serialVersionUID	= 1L;

	private final String		pattern;

	private final Object[]		arguments;

	public FormatException(final String pattern, final Object[] arguments)
	{
		super(format(pattern, arguments));
		this.pattern = pattern;
		this.arguments = arguments;
	}

	private static String format(final String pattern, final Object[] arguments)
	{
		// With no pattern or no arguments the message is the pattern itself, which may be null.
		if (pattern == null || arguments == null)
			return pattern;
		try
		{
			return MessageFormat.format(pattern, arguments);
		}
		catch (IllegalArgumentException e)
		{
			// A malformed pattern, such as an unbalanced brace, makes MessageFormat throw; the
			// unformatted pattern then becomes the message, so construction never fails.
			return pattern;
		}
	}
}
