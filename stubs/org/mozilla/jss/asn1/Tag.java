// Stand-in for the renamed JSS fork's Tag: an ASN.1 tag (class and number).
// Written for this project; DER work is backed by BouncyCastle.
package org.mozilla.jss.asn1;

public class Tag {

	/**
	 * This stub holds tag classes as plain ints carrying the class bits of the identifier octet,
	 * while JSS uses Tag.Class objects for them.
	 */
	public static final int UNIVERSAL = 0x00;
	public static final int APPLICATION = 0x40;
	public static final int CONTEXT = 0x80;
	public static final int PRIVATE = 0xC0;

	public static final Tag BOOLEAN = new Tag(UNIVERSAL, 1);
	public static final Tag INTEGER = new Tag(UNIVERSAL, 2);
	public static final Tag BIT_STRING = new Tag(UNIVERSAL, 3);
	public static final Tag OCTET_STRING = new Tag(UNIVERSAL, 4);
	public static final Tag NULL = new Tag(UNIVERSAL, 5);
	public static final Tag OBJECT_IDENTIFIER = new Tag(UNIVERSAL, 6);
	public static final Tag UTF8_STRING = new Tag(UNIVERSAL, 12);
	public static final Tag SEQUENCE = new Tag(UNIVERSAL, 16);
	public static final Tag SET = new Tag(UNIVERSAL, 17);
	public static final Tag PRINTABLE_STRING = new Tag(UNIVERSAL, 19);
	public static final Tag IA5_STRING = new Tag(UNIVERSAL, 22);
	public static final Tag UTC_TIME = new Tag(UNIVERSAL, 23);
	public static final Tag GENERALIZED_TIME = new Tag(UNIVERSAL, 24);

	private final int tagClass;
	private final long num;

	/** A context-specific tag. */
	public Tag(long num) {
		this(CONTEXT, num);
	}

	/** A context-specific tag. */
	public Tag(int num) {
		this(CONTEXT, (long) num);
	}

	public Tag(int tagClass, long num) {
		this.tagClass = tagClass;
		this.num = num;
	}

	/** The context-specific tag [num]. */
	public static Tag get(long num) {
		return new Tag(num);
	}

	/** The tag number. */
	public long getNum() {
		return num;
	}

	public int getTagClass() {
		return tagClass;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Tag)) {
			return false;
		}
		Tag other = (Tag) obj;
		return other.tagClass == tagClass && other.num == num;
	}

	@Override
	public int hashCode() {
		return tagClass * 31 + (int) num;
	}

	@Override
	public String toString() {
		return "[" + (tagClass == UNIVERSAL ? "UNIVERSAL " : tagClass == CONTEXT ? "" : tagClass == APPLICATION ? "APPLICATION " : "PRIVATE ") + num + "]";
	}
}
