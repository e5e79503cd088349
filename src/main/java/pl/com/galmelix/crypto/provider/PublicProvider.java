/*
 * Provides Base64 conversion between strings, byte arrays, streams and files, message digests,
 * signature verification, public-key encryption and symmetric cipher setup. Certificate-based
 * operations first turn the certificate's SubjectPublicKeyInfo into a JCA PublicKey through
 * toPublicKey, then hand it to a Signature or Cipher. Algorithm, provider and message names come
 * from the static stringTable, which the static initializer builds once at class load, before any
 * method runs. The same initializer registers BouncyCastle when the provider named by
 * stringTable[2] is absent. Line wrapping of Base64 output follows SdkSettings.isXmlOutputOneLine.
 */
package pl.com.galmelix.crypto.provider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.mozilla.jss.asn1.OBJECT_IDENTIFIER;
import org.mozilla.jss.pkix.cert.Certificate;
import org.mozilla.jss.pkix.primitive.SubjectPublicKeyInfo;

import pl.com.galmelix.crypto.library.SupportedDigestAlgorithm;
import pl.com.galmelix.crypto.library.SupportedSignatureAlgorithm;
import pl.com.galmelix.crypto.provider.interfaces.IPublicProvider;
import pl.com.galmelix.properties.internal.SdkSettings;
import pl.com.galmelix.util.base64.Base64Helper;

/**
 * Instances hold no fields; every method works only from its arguments, the static stringTable and
 * SdkSettings.
 */
public class PublicProvider implements IPublicProvider 
{
	    @Override
	    public byte[] b64ToBin(String base64) throws ProviderException
	    {
	    	// getBytes uses the platform default charset, then the byte-array overload does the
	    	// decoding and error mapping.
	    	return b64ToBin(base64.getBytes());
	    }
	    
	    public byte[] b64ToBin(File f) throws ProviderException
	    {
	    	// Both streams are closed by try-with-resources; any failure, including a missing
	    	// file, is rethrown as ProviderException carrying only the message.
	    	try (InputStream is=new FileInputStream(f);ByteArrayOutputStream baos=new ByteArrayOutputStream();){
				Base64Helper.decode(is, baos); 
				return baos.toByteArray();			
	    	}
	    	catch(Exception e)
	    	{
	    		throw new ProviderException(e.getMessage());
	    	}
	    }
	    
	    public void b64ToBin(File fin,File fout) throws ProviderException
	    {
	    	// Decodes straight from file to file without holding the content in memory;
	    	// FileOutputStream creates or truncates fout before decoding begins.
	    	try (InputStream is=new FileInputStream(fin);OutputStream os=new FileOutputStream(fout);){
				Base64Helper.decode(is, os); 
	    	}
	    	catch(Exception e)
	    	{
	    		throw new ProviderException(e.getMessage());
	    	}
	    }
	    
	    public byte[] b64ToBin(byte[] base64) throws ProviderException
	    {
	    	try 
	        {  
	            // Decoded Base64 is shorter than its encoding (4 chars become 3 bytes), so a
	            // buffer of the input length is large enough; 8 input bytes decode to at most 6.
	            byte [] buf=new byte[base64.length];
	            ByteArrayInputStream bais=new ByteArrayInputStream(base64);
	            Base64DecodingStream dec=new Base64DecodingStream(bais);
	            // The bytes from one read call are copied into an array of exactly len bytes; when
	            // len is 0 or -1 nothing is written and an empty array is returned.
	            int len=dec.read(buf);
	            ByteArrayOutputStream bbuf=new ByteArrayOutputStream();
	            if (len>0){bbuf.write(buf,0,len);}
	            return bbuf.toByteArray();
	        }
	        catch(Exception e)
	        {
	        	e.printStackTrace();
	        	throw new ProviderException(e.getMessage());	        	
	        }
	    }
	    
	    /**
	     * Reads the stream in 32 KB chunks into a Base64EncodingStream over an in-memory
	     * PrintStream; charPerLine above zero selects the wrapping constructor, zero or less the
	     * default one.
	     */
	    public  byte[] binToB64(InputStream is,int charPerLine) throws ProviderException
	    {
	        ByteArrayOutputStream baos= null;
	        byte[] b64 = null;
	        
	        Base64EncodingStream bes=null;
	        try 
	        {  
	        	baos = new ByteArrayOutputStream();
	        	PrintStream p=new PrintStream(baos);
	        	if (charPerLine>0){bes = new Base64EncodingStream(p, charPerLine);}
	        	else{bes = new Base64EncodingStream(p);}
	        	byte[] buf=new byte[32768];
	            int count;
	            while ((count=is.read(buf)) !=-1)
	            {
	            	bes.write(buf,0,count);	  
	            }	            
	            // The result is copied after flush but before close in the finally block, so it
	            // holds what the encoder has emitted by the flush.
	            bes.flush();	            
	            b64 = baos.toByteArray();
	        }
	        catch(Exception e)
	        {
	        	e.printStackTrace();
	        	throw new ProviderException(e.getMessage());	        	
	        }
	        finally
	        {
	        	try {bes.close();}catch(IOException e){e.printStackTrace();}
	        }
	        return b64;
	    }
	    
	    @Override
	    public String binToB64(byte[] bin) throws ProviderException
	    {
	    	// One-line XML output passes 0 to disable wrapping; otherwise 16 is passed as
	    	// charPerLine.
	    	boolean oneLine=false;
	    	if (SdkSettings.isXmlOutputOneLine()){oneLine=true;}
	    	// The encoded bytes are turned into text with the charset named by stringTable[4], and
	    	// trim drops leading and trailing whitespace such as a final line break.
	    	try { return new String(binToB64(new ByteArrayInputStream(bin),oneLine?0:16),stringTable[4]).trim();}
	        catch(UnsupportedEncodingException e){e.printStackTrace();throw new ProviderException(e.getMessage());	}
	    }
	    
	    @Override
	    public byte[] binToB64Bytes(InputStream is) throws ProviderException
	    {
	    	boolean oneLine=false;
	    	if (SdkSettings.isXmlOutputOneLine()){oneLine=true;}
	        // Uses the same width choice as binToB64(byte[]) but returns raw encoded bytes,
	        // without charset conversion or trimming.
	        return binToB64(is,oneLine?0:16);
	    }
	    
	    public void binToB64Bytes(InputStream src,OutputStream dst) throws ProviderException
	    {
	    	// Neither stream is closed here, so the caller keeps ownership of both.
	    	try{Base64Helper.encode(src,dst);}	    	
	        catch(Exception e){e.printStackTrace();throw new ProviderException(e.getMessage());}
	    }
	    
	    @Override
	    public byte[] hashMessage(byte [] message, SupportedDigestAlgorithm sda) throws ProviderException
	    {	    	
	    	// sda.toString() must be a name MessageDigest accepts; an unknown name becomes a
	    	// ProviderException.
	    	try { return MessageDigest.getInstance(sda.toString()).digest(message); }
	    	catch(Exception e){throw new ProviderException(e.getMessage());}	
	    }
	    
	    @Override
	    public byte[] hashMessage(InputStream is, SupportedDigestAlgorithm sda) throws ProviderException
	    {
	    	try
	    	{
	    		// Reads in 100 KB chunks until read returns -1 and digests only the count bytes
	    		// actually read; the stream is left open for the caller.
	    		byte data[] = new byte[102400];
	            MessageDigest dg = MessageDigest.getInstance(sda.toString());  
	            int count;
	            while ((count=is.read(data)) >=0)
	            {
	            	dg.update(data,0,count);	            	
	            }	   
	            return dg.digest();
	    	}
	    	catch(Exception e){throw new ProviderException(e.getMessage());}
	    }

	    
	    public byte[] hashFile(File file, SupportedDigestAlgorithm sda) throws ProviderException,FileNotFoundException
	    {
	    	// A missing file raises FileNotFoundException here, before hashMessage is reached,
	    	// rather than a ProviderException.
	    	return hashMessage(new FileInputStream(file),sda);
	    }
	    
	    /**
	     * Rebuilds a PublicKey from the DER encoding of SubjectPublicKeyInfo, the form
	     * X509EncodedKeySpec expects. The factory is chosen first by a case-insensitive
	     * algorithm-name match against stringTable[1] or stringTable[22], then by the OID. Any
	     * failure prints the algorithm and format and returns null instead of throwing.
	     */
	    PublicKey toPublicKey(SubjectPublicKeyInfo info)
	    {		    		
	    	byte data[]=info.getEncoded();
	    	X509EncodedKeySpec kspec=new X509EncodedKeySpec(data);
	    	try
	    	{
	    		if (info.getAlgorithm() != null && info.getAlgorithm().equalsIgnoreCase(stringTable[1])) 
	    		{
	    			KeyFactory kf = KeyFactory.getInstance(stringTable[20]);
	    			return kf.generatePublic(kspec);	    			
	    		}
	    		if (info.getAlgorithm() != null && info.getAlgorithm().equalsIgnoreCase(stringTable[22])) 
	    		{
	    			KeyFactory kf = KeyFactory.getInstance(stringTable[7]);
		    		return kf.generatePublic(kspec);	    			
	    		}
	    		KeyFactory kf;
	    		// no usable algorithm name, choose the key factory by the algorithm OID
	    		if (info.getAlgorithmIdentifier().getOID().equals(new OBJECT_IDENTIFIER(stringTable[10])))
	    		{
	    			// If the factory named by stringTable[17] cannot be obtained, the one named by
	    			// stringTable[11] is tried; a failure there goes to the outer catch.
	    			try
	    			{
	    				kf = KeyFactory.getInstance(stringTable[17]);
	    			}
	    			catch(Exception e)
	    			{
	    				kf = KeyFactory.getInstance(stringTable[11]);
	    			}
	    		}
	    		else
	    		{
	    			// Every other OID uses the factory named by stringTable[5].
	    			kf = KeyFactory.getInstance(stringTable[5]);
	    		}
	    		return kf.generatePublic(kspec);
	    	}
	    	catch(Exception e)
	    	{
	    		System.out.println(info.getAlgorithm());		    		    		
	    		System.out.println(info.getFormat());
	    		e.printStackTrace();
	    	}
	    		    	
	    	return null;	    	
	    }
	    	    
	    
	    @Override
	    public boolean verifySignature(byte[] testHash, byte[]SIG,SupportedSignatureAlgorithm sigAlgorithm,Certificate cert) throws ProviderException
	    {	    	
	    	// Only a null algorithm raises an exception; failures in either verification path
	    	// below yield false.
	    	if (sigAlgorithm==null)
	    	{
	    		throw new ProviderException(stringTable[18]);
	    	}
	    	// Algorithms whose name contains neither stringTable[14] nor stringTable[12] are
	    	// verified with a plain Signature of that name, preferring the provider named by
	    	// stringTable[2].
	    	if (!(sigAlgorithm.toString().contains(stringTable[14]) || sigAlgorithm.toString().contains(stringTable[12])))
	    	{
	    		try
		    	{
		    		PublicKey pubkey=toPublicKey(cert.getInfo().getSubjectPublicKeyInfo());
		    		Signature signature = getSignature(sigAlgorithm.toString(),stringTable[2]);
		    		signature.initVerify(pubkey);    		
		    		// testHash is passed to update as the signed input, so the Signature algorithm
		    		// processes these bytes as its data.
		    		signature.update(testHash);
		    		return signature.verify(SIG);
		    	}
		    	catch(Exception e){System.err.println(e.getMessage());}
		    	return false;
	    	}
	    	try
	    	{
	    		PublicKey pubkey=toPublicKey(cert.getInfo().getSubjectPublicKeyInfo());
	    		PSSParameterSpec pss;
	    		// Names containing stringTable[16] or equal to stringTable[3] get MGF1 with
	    		// SHA-256 and a 32-byte salt; all others get SHA-512 with a 64-byte salt, each
	    		// salt matching its digest size, with trailer field 1 in both.
	    		if (sigAlgorithm.toString().contains(stringTable[16]) || sigAlgorithm.toString().equalsIgnoreCase(stringTable[3]))
	    		{
	    			pss = new PSSParameterSpec(stringTable[8], stringTable[21],MGF1ParameterSpec.SHA256, 32, 1);
	    		}
	    		else
	    		{
	    			pss=new PSSParameterSpec(stringTable[15],stringTable[0],MGF1ParameterSpec.SHA512,64,1);	 
	    		}
	    		Signature signature;
	    		signature=getSignature(stringTable[9],stringTable[23]);
	    		// Parameters are set before initVerify and update, so the PSS settings are in
	    		// place when verification starts.
	    		signature.setParameter(pss);    		
	    		signature.initVerify(pubkey);   		
	    		signature.update(testHash);
	    		return signature.verify(SIG);
	    	}
	    	catch(Exception e)
	    	{
	    		e.printStackTrace();
	    	}
	    	return false;
	    }
	    
	    /**
	     * Shared by both verification paths of verifySignature; initVerifySignature calls
	     * Signature.getInstance directly.
	     */
	    private Signature getSignature(String algName,String providerName) throws NoSuchAlgorithmException, NoSuchProviderException
	    {
	    	// fall back to the default providers when the requested one is not installed
	    	if (Security.getProvider(providerName)==null)
	    	{
	    		return Signature.getInstance(algName);
	    	}
	    	return Signature.getInstance(algName,providerName);	    	
	    }
	    
	    @Override
	    public Signature initVerifySignature(Certificate cert, SupportedSignatureAlgorithm algorithm) throws ProviderException
	    {
	    	try
	    	{
	    		// Returns a Signature already in verify mode; the caller feeds data through update
	    		// and then calls verify.
	    		PublicKey pubkey=toPublicKey(cert.getInfo().getSubjectPublicKeyInfo());
	    		Signature signature=Signature.getInstance(algorithm.toString());
	    		signature.initVerify(pubkey);    		
	    		return signature;
	    	}
	    	catch(Exception e){throw new ProviderException(e.getMessage());}
	    }

	    @Override
	    public  byte[] encryptKey(byte[] data,Certificate cert) throws ProviderException 
	    {
	    	byte[] enc=null;
			try 
			{				
				PublicKey pubkey=toPublicKey(cert.getInfo().getSubjectPublicKeyInfo());
				// The transformation named by stringTable[19] is initialised with the
				// certificate's public key, and the whole data array is encrypted in one doFinal
				// call.
				Cipher ciph = Cipher.getInstance(stringTable[19]);
				ciph.init(Cipher.ENCRYPT_MODE,pubkey);
				enc=ciph.doFinal(data);
			} 
			catch(final Exception e)
			{
				throw new ProviderException(e.getMessage());
			}	
	    	return enc;
	    }

	    @Override
	    public  javax.crypto.Cipher initCipher(String algorithm,Key key,IvParameterSpec iv,int mode) throws ProviderException
		{
			javax.crypto.Cipher cip;
			try 
			{
				cip = Cipher.getInstance(algorithm);
				IvParameterSpec nliv=iv;
				// With no IV given, a random IV of the cipher's block size is drawn from the
				// SecureRandom algorithm named by stringTable[6], for example 16 bytes for a
				// 16-byte block. It is then reachable only through the returned cipher's getIV().
				if (iv==null)
				{
					byte[] ivBytes=new byte[cip.getBlockSize()];					
					SecureRandom.getInstance(stringTable[6]).nextBytes(ivBytes);
					nliv=new IvParameterSpec(ivBytes);
				}
				cip.init(mode,key,nliv);
			} 
			catch(Exception e)
			{
				throw new ProviderException(e.getMessage());
			}	
			return cip;
		}
	    
	    
	    /**
	     * The key is the SHA-256 of the passphrase's default-charset bytes, cut to the policy key
	     * limit, and the IV is all zeros. The same passphrase and algorithm therefore always give
	     * the same key and IV.
	     */
	    public  javax.crypto.Cipher initCipher(String algorithm,int mode,String passphrase) throws ProviderException
		{
	    	try
	    	{
	    		String algUpp=algorithm.toUpperCase(); 
	    		// algEx is the text before the first slash: "AES/CBC/PKCS5PADDING" gives "AES". It
	    		// is used for both the key-length policy and the SecretKeySpec.
	    		String algEx=algUpp.split("/")[0];    		
	    		javax.crypto.Cipher cip= javax.crypto.Cipher.getInstance(algUpp);
	    		byte[] derivedSecret=hashMessage(passphrase.getBytes(), SupportedDigestAlgorithm.SHA256);
	    		int maxKeyLength;
				if (algEx.equals(stringTable[13]))
				{					
					// For the algorithm named by stringTable[13], the limit is three times the
					// limit for stringTable[25].
					maxKeyLength=3*javax.crypto.Cipher.getMaxAllowedKeyLength(stringTable[25]);					
				}		
				else
				{
					maxKeyLength=javax.crypto.Cipher.getMaxAllowedKeyLength(algEx);
				}
				// The limit is in bits, so >>3 gives bytes, capped at the 32-byte digest. A
				// 128-bit limit gives 16 bytes, while Integer.MAX_VALUE gives 268435455, capped to
				// 32.
				byte[] secKeyBytes=Arrays.copyOf(derivedSecret,Math.min(maxKeyLength>>3,derivedSecret.length));
				IvParameterSpec iv=new IvParameterSpec(new byte[cip.getBlockSize()]);			 
				cip.init(mode, new SecretKeySpec(secKeyBytes,algEx),iv);
				return cip;
	    	}
	    	catch(Exception e)
	    	{
	    		throw new ProviderException(e.getMessage());
	    	}
		}
	    
	    /**
	     * Filled once by the static initializer and read by index throughout the class, so the
	     * position of each entry is fixed.
	     */
	    private static final String[] stringTable;
	    
	    // decodes the string table, then registers the BouncyCastle provider if it is missing
	    static
	    {
	    	// Each segment's length comes from the char just before it, and the first segment's
	    	// length is the initial key. Every char of a segment is XORed with keyOpt ^ mask, with
	    	// mask cycling through seven values by position. After the first text, the loop
	    	// restarts once on a second text with its own first length and keyOpt.
	    	String[] strings = new String[26];
	    	int index = 0;
	    	String text = "";
	    	int length = text.length();
	    	// length of the next encoded segment
	    	char key = 4;
	    	int position = -1;
	    	int keyOpt = 35;
	    	boolean secondBlock = false;
	    	
	    	while (true)
	    	{
	    		position += 1;
	    		if (text.isEmpty()) {
	    			break;
	    		}
	    		String segment = text.substring(position, position + key);
	    		char[] chars = segment.toCharArray();
	    		int k = 0;
	    		do
	    		{
	    			int mask;
	    			switch (k % 7)
	    			{
	    			case 0:
	    				mask = 83;
	    				break;
	    			case 1:
	    				mask = 79;
	    				break;
	    			case 2:
	    				mask = 36;
	    				break;
	    			case 3:
	    				mask = 26;
	    				break;
	    			case 4:
	    				mask = 117;
	    				break;
	    			case 5:
	    				mask = 61;
	    				break;
	    			default:
	    				mask = 50;
	    				break;
	    			}
	    			// The mask depends on the char's position inside the segment: for k=8, k%7 is
	    			// 1, so mask 79 applies.
	    			chars[k] = (char) (chars[k] ^ (keyOpt ^ mask));
	    			k += 1;
	    		}
	    		while (k < chars.length);
	    		strings[(index++)] = new String(chars).intern();
	    		
	    		// When text remains, position now points at the next length char, and the
	    		// increment at the top of the loop steps past it.
	    		if ((position += key) < length)
	    		{
	    			key = text.charAt(position);
	    			continue;
	    		}
	    		if (secondBlock)
	    		{
	    			break;
	    		}
	    		text = "";
	    		length = text.length();
	    		key = 23;
	    		position = -1;
	    		keyOpt = 18;
	    		secondBlock = true;
	    	}
	    	stringTable = strings;
	    	
	    	try {
				// BouncyCastle is added only when no provider is registered under the name
				// stringTable[2], the same name verifySignature prefers, and addProvider places it
				// last in preference order. Any exception is printed after stringTable[24], and
				// class loading continues.
				if(java.security.Security.getProvider(stringTable[2])==null){java.security.Security.addProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider());}
			}
			catch(Exception e){System.err.println(stringTable[24]+ e.getMessage());	}
	    }
}
