// Stand-in for the renamed JSS fork's BIT_STRING: a string of bits (bit 0 is the high bit of
// the first byte). Written for this project; the DER work is done by BouncyCastle.
package org.mozilla.jss.asn1;

import java.io.IOException;
import java.io.OutputStream;
import java.util.BitSet;

import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.DERBitString;

public class BIT_STRING implements ASN1Value {

	public static final Tag TAG = Tag.BIT_STRING;

	private static final ASN1Template TEMPLATE = new ElementTemplate(TAG) {
		@Override
		protected ASN1Value build(ASN1Header header) throws InvalidBERException, IOException {
			ASN1BitString bits = (ASN1BitString) ASN1Util.toPrimitive(header, TAG);
			return new BIT_STRING(bits.getBytes(), bits.getPadBits());
		}
	};

	private final byte[] bits;
	private final int padCount;

	public BIT_STRING(byte[] bits, int padCount) {
		this.bits = bits.clone();
		this.padCount = padCount;
	}

	/** The first numBits bits of the set. */
	public BIT_STRING(BitSet set, int numBits) {
		this.bits = new byte[(numBits + 7) / 8];
		for (int k = 0; k < numBits; k++) {
			if (set.get(k)) {
				bits[k / 8] |= (byte) (0x80 >>> (k % 8));
			}
		}
		this.padCount = bits.length * 8 - numBits;
	}

	public byte[] getBits() {
		return bits.clone();
	}

	public BitSet toBitSet() {
		BitSet set = new BitSet();
		boolean[] flags = toBooleanArray();
		for (int k = 0; k < flags.length; k++) {
			set.set(k, flags[k]);
		}
		return set;
	}

	public boolean[] toBooleanArray() {
		boolean[] flags = new boolean[bits.length * 8 - padCount];
		for (int k = 0; k < flags.length; k++) {
			flags[k] = (bits[k / 8] & (0x80 >>> (k % 8))) != 0;
		}
		return flags;
	}

	@Override
	public Tag getTag() {
		return TAG;
	}

	@Override
	public void encode(OutputStream ostream) throws IOException {
		encode(TAG, ostream);
	}

	@Override
	public void encode(Tag implicitTag, OutputStream ostream) throws IOException {
		ASN1Util.writePrimitive(ostream, implicitTag, new DERBitString(bits, padCount));
	}

	public static ASN1Template getTemplate() {
		return TEMPLATE;
	}
}
