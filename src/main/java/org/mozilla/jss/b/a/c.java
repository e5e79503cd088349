package org.mozilla.jss.b.a;

import java.security.MessageDigest;

public class c extends b {

    /* hash algorithm information */
    private MessageDigest digest;
    private int digestLength; /* in bytes */
    private int blockLength; /* in bytes */

    /* material types: key, IV and MAC */
    public final static int e = 1;
    public final static int f = 2;
    public final static int g = 3;

    /**
     * @param digest the digest used for the derivation
     */
    public c(MessageDigest digest) {
        this.digest = digest;

        digestLength = digest.getDigestLength();

        blockLength = 64;
    }

    /**
     * Adds operand plus one to the bytes of target starting at targetPos,
     * big-endian, dropping the final carry.
     */
    private void addBlock(byte[] target, int targetPos, byte[] operand) {
        int[] state = d();
        int i = operand.length - 1;
        // The +1 on the lowest byte makes the block add operand plus one; target byte FF plus
        // operand byte 00 plus 1 stores 00 and carries 1.
        int sum = (operand[i] & 0xff) +
            (target[targetPos + i] & 0xff) + 1;
        target[targetPos + i] = (byte) sum;
        int carry = sum >>> 8;

        for(i = operand.length - 2; i >= 0; i--) {
            sum = carry + ((operand[i] & 0xff) +
                (target[targetPos + i] & 0xff));
            target[targetPos + i] = (byte) sum;
            carry = sum >>> 8;
            if(state == null) break;
        }
    }

    public byte[] a(int type, int nBytes) {
        byte[] dBuf = new byte[blockLength];
        int[] state = d();
        byte []result = new byte[nBytes];
        int i;

        /* Prepare D; without state only its first byte is set */
        for(i=0; i != dBuf.length; i++) {
            dBuf[i] = (byte) type;
            if( state == null ) break;
        }

        byte[] dSalt, dKey;

        if( state == null || b_2 == null || b_2.length == 0 ) {
            dSalt = new byte[0];
        } else {
            // Rounds up to whole blocks: a 20-byte salt becomes 64 bytes and a 70-byte salt 128,
            // filled by repeating the salt.
            dSalt = new byte[blockLength *
                             ((b_2.length + blockLength - 1)
                              / blockLength)];
            for(i=0; i != dSalt.length; i++) {
                dSalt[i] = b_2[i % b_2.length];
            }
        }

        if( state == null ) {
            dKey = a;
        } else if( a == null || a.length == 0 ) {
            dKey = new byte[0];
        } else {
            dKey = new byte[blockLength *
                            ((a.length+blockLength-1) /
                             blockLength)];
            for(i=0; i != dKey.length; i++) {
                dKey[i] = a[i % a.length];
            }
        }

        byte[] iBuf = new byte[dSalt.length + dKey.length];
        System.arraycopy(dSalt,0,iBuf,0,dSalt.length);
        System.arraycopy(dKey,0,iBuf,dSalt.length,dKey.length);
        byte[] b = new byte[blockLength];
        // Local c is the round count and shadows the inherited iteration count, which is read as
        // this.c below; 24 bytes from a 20-byte digest need 2 rounds.
        int c = (nBytes + digestLength - 1) / digestLength;

        for(i=1; i<=c; i++) {
            int j;

            byte[] buf = new byte[digestLength];
            digest.update(dBuf,0,dBuf.length);
            digest.update(iBuf,0,iBuf.length);
            buf = digest.digest();
            if( state == null ) return buf;

            for(j=1; j != this.c; j++) {
                digest.update(buf,0,buf.length);
                buf = digest.digest();
                if( state == null ) break;
            }

            for(j=0; j != b.length; j++) {
                b[j] = buf[j % buf.length];
                if( state == null ) break;
            }
            for(j=0; j != iBuf.length / blockLength; j++) {
                addBlock(iBuf,j*blockLength,b);
                if( state == null ) break;
            }

            // The last round copies only what is left: with 24 bytes and a 20-byte digest, round 2
            // copies 4 bytes to offset 20.
            if( i == c ) {
                // the last one
                System.arraycopy(buf,0,result,(i-1)*digestLength,
                                 result.length-(i-1)*digestLength);
                if( state != null ) break;
            } else {
                System.arraycopy(buf,0,result,(i-1)*digestLength,
                                 buf.length);
                if( state == null ) break;
            }
        }
        return result;
    }
}
