package pl.com.galmelix.crypto.provider.hardware;

import com.sun.jna.Function;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Pointer;
import com.sun.jna.WString;
import com.sun.jna.platform.win32.WinCrypt;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import pl.com.galmelix.asn1.signing.SignerPasswordHandler;
import pl.com.galmelix.crypto.engine.texts.MessageManager;
import pl.com.galmelix.crypto.library.SupportedDigestAlgorithm;
import pl.com.galmelix.crypto.provider.CryptoOperationException;
import pl.com.galmelix.crypto.provider.KeyCertInfo;
import pl.com.galmelix.crypto.provider.KeyGenerationResult;
import pl.com.galmelix.crypto.provider.PasswordContainer;
import pl.com.galmelix.crypto.provider.PasswordException;
import pl.com.galmelix.crypto.provider.ProviderException;
import pl.com.galmelix.crypto.provider.PublicProvider;
import pl.com.galmelix.crypto.provider.capi.RSAdvapi32;
import pl.com.galmelix.crypto.provider.capi.RSCrypt32;
import pl.com.galmelix.crypto.provider.interfaces.IPrivateProvider;
import pl.com.galmelix.crypto.provider.toolkit.DeviceStatus;

/**
 * Private provider using keys from the MS CAPI / CNG certificate store
 */
public class CAPIProvider implements IPrivateProvider {

	// CAPI libraries
	NativeLibrary crypt32;
	NativeLibrary ncrypt32;
	NativeLibrary advapi32;

	// Interface name
	private static String name;

	// Defalt cert list
	protected ArrayList<KeyCertInfo> keyCertList;

	public static NativeLibrary bcrypt = null;

	// Decrypted string table
	private static final String[] stringTable;

	static {
		// Each blob holds length-prefixed chunks, XOR-encoded with a per-blob key
		String[] table = new String[74];
		int count = 0;
		String[] blobs = { "", "" };
		int[] keys = { 55, 112 };
		for (int pass = 0; pass < blobs.length; pass++) {
			String blob = blobs[pass];
			int length = blob.length();
			int chunkLength = 25;
			int pos = -1;
			while (true) {
				pos++;
				if (blob.isEmpty()) {
					break;
				}
				char[] chars = blob.substring(pos, pos + chunkLength).toCharArray();
				int index = 0;
				do {
					int mask;
					switch (index % 7) {
					case 0:
						mask = 84;
						break;
					case 1:
						mask = 52;
						break;
					case 2:
						mask = 60;
						break;
					case 3:
						mask = 44;
						break;
					case 4:
						mask = 124;
						break;
					case 5:
						mask = 32;
						break;
					default:
						mask = 1;
						break;
					}
					chars[index] = (char) (chars[index] ^ (keys[pass] ^ mask));
					index++;
				} while (index < chars.length);
				table[count++] = new String(chars).intern();
				if ((pos += chunkLength) >= length) {
					break;
				}
				chunkLength = blob.charAt(pos);
			}
		}
		stringTable = table;
		name = stringTable[17];
	}

	public CAPIProvider() {
		// Load libraries
		crypt32 = NativeLibrary.getInstance(stringTable[18]);
		ncrypt32 = NativeLibrary.getInstance(stringTable[7]);
		advapi32 = NativeLibrary.getInstance(stringTable[30]);

		// Initiate key/cert list
		keyCertList = new ArrayList<KeyCertInfo>();
	}

	/**
	 * Returns the name of the private provider
	 *
	 * @return name as a String variable
	 */
	public static String getName() {
		return name;
	}

	/**
	 * Reverse a byte array
	 *
	 * @param input byte array
	 * @return reversed byte array
	 */
	public static byte[] reverseByteArray(byte input[]) {

		// Construct new byte array
		byte[] output = new byte[input.length];

		// Reverse values
		for (int i = 0; i < input.length; i++) {
			output[i] = input[(input.length - 1) - i];
		}

		return output;

	}

	/**
	 * Closes connection to the device (API)
	 */
	@Override
	public void close() throws ProviderException {
		// Nothing here
	}

	/**
	 * Opens connection to the device (API)
	 */
	@Override
	public void open() throws ProviderException, IOException {

		// Clear key/cert list content
		keyCertList.clear();
	}

	/**
	 * (API use only) Get a list of keys and certificates
	 *
	 * @return Returns ArrayList<KeyCertInfo> object which contains info about
	 * detected certificates and keys
	 */
	@Override
	public List<KeyCertInfo> getKeyCertList() throws ProviderException {
		List<KeyCertInfo> certList = new ArrayList<KeyCertInfo>();
		WinCrypt.CERT_CONTEXT.ByReference pCertContext = null;

		// Open system MS CAPI store
		WinCrypt.HCERTSTORE hCertStore = RSCrypt32.INSTANCE.CertOpenSystemStore(Pointer.NULL,
				stringTable[21]);

		try {
			// Enumerate certificates in the store
			while ((pCertContext = RSCrypt32.INSTANCE.CertEnumCertificatesInStore(
					hCertStore, pCertContext)) != null) {

				KeyCertInfo kci = new KeyCertInfo();

				// Only certificates with extensions are processed
				if (pCertContext.pCertInfo.cExtension > 0) {

					try {
						// Get binary DER form certificate
						kci.setCert(pCertContext.pbCertEncoded
								.getByteArray(0, pCertContext.cbCertEncoded));

						// Show it
						System.out.println(stringTable[56]
								+ kci.getExtendedSubject() + stringTable[3]
								+ kci.getExtendedIssuer());

					} catch (Exception ex) {
						// Unable to read data
						ex.printStackTrace();
					}
				} else {
					continue;
				}

				// Construct param to receive the length of CRYPT_KEY_PROV_INFO structure
				IntByReference len = new IntByReference(0);

				// Get length of CRYPT_KEY_PROV_INFO (CERT_KEY_PROV_INFO_PROP_ID)
				Function func = crypt32
						.getFunction(stringTable[60]);
				Long retVal = (Long) func.invokeLong(new Object[] {
						pCertContext, 2, Pointer.NULL,
						len });

				// Check for errors
				if (retVal > 0) {
					// Construct space for CRYPT_KEY_PROV_INFO structure
					Memory keyProvInfoBuff = new Memory(len.getValue());

					// Get CRYPT_KEY_PROV_INFO
					retVal = (Long) func.invokeLong(new Object[] {
							pCertContext, 2,
							keyProvInfoBuff, len });

					CAPIProvider$CRYPT_KEY_PROV_INFO$ByReference pKeyProvInfo = new CAPIProvider$CRYPT_KEY_PROV_INFO$ByReference(
							keyProvInfoBuff);

					// Check for erros
					if (retVal > 0) {
						// Use CAPI (CSP) if dwKeySpec is set, otherwise CngAPI (NCrypt)
						PointerByReference phProv = new PointerByReference();
						boolean verificationResult = false;

						// Check for CSP presence
						if (pKeyProvInfo.dwKeySpec != 0) {

							verificationResult = RSAdvapi32.INSTANCE
									.CryptAcquireContextA(phProv,
											pKeyProvInfo.pwszContainerName,
											pKeyProvInfo.pwszProvName,
											pKeyProvInfo.dwProvType,
											64);
						} else {

							// Get provider for CngAPI
							func = ncrypt32.getFunction(stringTable[72]);
							phProv = new PointerByReference();
							retVal = (Long) func.invokeLong(new Object[] { phProv,
									pKeyProvInfo.pwszProvName, 0 });

							// Check for errors
							if (retVal == 0) {

								// Get key handle
								PointerByReference phKey = new PointerByReference();
								func = ncrypt32.getFunction(stringTable[36]);
								retVal = (Long) func.invokeLong(new Object[] { phProv.getValue(),
										phKey, pKeyProvInfo.pwszContainerName, 0, 0 });

								// Check for errors
								if (retVal == 0) {

									// Get provider info from CertContext, fill out the kci.
									kci.setCapiProviderName(pKeyProvInfo.pwszProvName);
									kci.setCapiContainerName(pKeyProvInfo.pwszContainerName);
									kci.setCapiProviderType(pKeyProvInfo.dwProvType);
									kci.setCapiKeySpec(pKeyProvInfo.dwKeySpec);
									kci.setPrivateProvider(this);
									kci.setCertOrigin(stringTable[55]);
									certList.add(kci);

								}
							}

						}

						// Get access to provider
						if (verificationResult) {

							// Construct param which wil contain the length of provider info
							IntByReference provInfoLen = new IntByReference(0);

							// Get the length (PP_IMPTYPE)
							verificationResult = RSAdvapi32.INSTANCE
									.CryptGetProvParam(phProv.getValue(),
											3, null, provInfoLen, 0);

							int provType = 0;
							if (verificationResult) {

								// Allocate space
								byte[] provInfo = new byte[provInfoLen.getValue()];

								// Get CSP parameters
								verificationResult = RSAdvapi32.INSTANCE
										.CryptGetProvParam(phProv.getValue(),
												3, provInfo,
												provInfoLen, 0);
								if (verificationResult) {

									// Get the FIRST byte (bit field) and process it
									provType = (int) provInfo[0];

								}

							}

							// Verify certificate key provider
							func = crypt32.getFunction(stringTable[61]);
							IntByReference pcbComputedHash = new IntByReference(0);
							WinDef.BOOLByReference pfCertMatch = new WinDef.BOOLByReference();

							retVal = (Long) func.invokeLong(new Object[] {
									pCertContext, 0, Pointer.NULL, phProv,
									pcbComputedHash, pfCertMatch });
							if (retVal > 0) {
								if (pfCertMatch.getValue().booleanValue()) {
								}

								// Fill out the kci
								kci.setCapiProviderName(pKeyProvInfo.pwszProvName);
								kci.setCapiContainerName(pKeyProvInfo.pwszContainerName);
								kci.setCapiProviderType(pKeyProvInfo.dwProvType);
								kci.setCapiKeySpec(pKeyProvInfo.dwKeySpec);
								kci.setPrivateProvider(this);
								kci.setCapiImpType(provType);
								kci.setCertOrigin(stringTable[73]);

								// Skip keys with dwKeySpec of -1
								try {
									if (pKeyProvInfo.dwKeySpec != -1) {

										System.out
												.println(stringTable[57] + kci
														.getExtendedSubject());

										// Add keys above 1024b with a matching algorithm, report the others
										if (kci.getKeySize() > 1024 && kci.getKeyAlgorithm().contains(
												stringTable[44])) {

											certList.add(kci);
										} else {

											System.out.println(
													stringTable[12] + kci
															.getExtendedIssuer()
															+ stringTable[58]
															+ kci.getExtendedSubject()
															+ stringTable[4] + kci
															.getKeySize()
															+ " "
															+ kci.getKeyAlgorithm());

										}

									}
								} catch (Exception ex) {
									// Certificate details unavailable, skip it
								}

							}

							// Release provider
							verificationResult = RSAdvapi32.INSTANCE
									.CryptReleaseContext(phProv.getValue(), 0);

						}

					}
				}
			}

		} catch (Error ex) {

			// Could not read from MS CAPI
			System.out.println(stringTable[63]);
			if (!RSCrypt32.INSTANCE.CertCloseStore(hCertStore, 0)) {

				System.out.println(stringTable[64] + Integer.toHexString(Native.getLastError()));
			}
			ex.printStackTrace();
		}

		// Close Store
		RSCrypt32.INSTANCE.CertCloseStore(hCertStore, 0);

		return certList;
	}

	/**
	 * Method retrieves the certificates which are located in the cert store specified by name
	 *
	 * @param name of certificate store
	 * @return List of certificates
	 */
	public static List<KeyCertInfo> getCertsFromStore(String name) {
		List<KeyCertInfo> certList = new ArrayList<KeyCertInfo>();
		WinCrypt.CERT_CONTEXT.ByReference pCertContext = null;

		// Open system MS CAPI store
		WinCrypt.HCERTSTORE hCertStore = RSCrypt32.INSTANCE.CertOpenSystemStore(Pointer.NULL, name);
		if (hCertStore != null) {

			try {
				// Enumerate certificates in the store
				while ((pCertContext = RSCrypt32.INSTANCE.CertEnumCertificatesInStore(hCertStore, pCertContext)) != null) {

					KeyCertInfo kci = new KeyCertInfo();

					// Only certificates with extensions are processed
					if (pCertContext.pCertInfo.cExtension > 0) {

						try {
							// Get binary DER form certificate
							kci.setCert(pCertContext.pbCertEncoded.getByteArray(0, pCertContext.cbCertEncoded));

							certList.add(kci);

						} catch (Exception ex) {
							// Unable to read data
						}

					}

				}

				// Close Store
				boolean closeStatus = RSCrypt32.INSTANCE.CertCloseStore(hCertStore, 0);
				if (!closeStatus) {

					System.out.println(stringTable[67] + Integer.toHexString(Native.getLastError()));
				}

				return certList;

			} catch (Error ex) {

				// Could not read from MS CAPI
				System.out.println(stringTable[45] + name);
				if (!RSCrypt32.INSTANCE.CertCloseStore(hCertStore, 0)) {
					System.out.println(stringTable[1] + Integer.toHexString(Native.getLastError()));
				}
				ex.printStackTrace();
			}

		} else {
			System.out.println(stringTable[25]);
		}

		return certList;
	}

	/**
	 * Method for translating BCrypt API error-codes
	 *
	 * @param longError - error code
	 * @return error as a string
	 */
	public static String translateError(Long longError) {

		String error = Long.toHexString(longError);
		if (error.equalsIgnoreCase(stringTable[32])) {
			return stringTable[33];
		} else if (error.equalsIgnoreCase(stringTable[5])) {
			return stringTable[47];
		} else if (error.equalsIgnoreCase(stringTable[26])) {
			return stringTable[13];
		} else if (error.equalsIgnoreCase(stringTable[41])) {
			return stringTable[31];
		} else if (error.equalsIgnoreCase(stringTable[10])) {
			return stringTable[59];
		} else if (error.equalsIgnoreCase(stringTable[20])) {
			return stringTable[50];
		} else if (error.equalsIgnoreCase(stringTable[16])) {
			return stringTable[48];
		} else if (error.equalsIgnoreCase(stringTable[34]))
			return stringTable[27];
		else
			return error;
	}

	/**
	 * (API use only) Sign data
	 *
	 * @param data - data to be signed
	 * @param algorithm - digest algorithm
	 * @param kci - Key and certificate information
	 * @param passwordContainer - object which keeps and retrieves PIN for token
	 * @return signed data (binary array)
	 */
	@Override
	public byte[] signData(byte[] data, SupportedDigestAlgorithm algorithm,
			KeyCertInfo kci, PasswordContainer passwordContainer)
			throws ProviderException, PasswordException, CryptoOperationException {

		// Counters and flags
		int hashLen = 0;

		// Link to cert context and certificate and key information
		WinCrypt.CERT_CONTEXT.ByReference pCertContext = null;

		try {
			PointerByReference phProv = new PointerByReference();

			// Operational variables
			Function func;
			Long retVal;

			// Go through the certificate store
			WinCrypt.HCERTSTORE hCertStore = RSCrypt32.INSTANCE.CertOpenSystemStore(Pointer.NULL,
					stringTable[29]);
			boolean isLocallySigned = false;

			while ((pCertContext = RSCrypt32.INSTANCE.CertEnumCertificatesInStore(
					hCertStore, pCertContext)) != null) {

				KeyCertInfo keyInfo = new KeyCertInfo();

				// Only certificates with extensions are processed
				if (pCertContext.pCertInfo.cExtension > 0) {

					try {
						// Get binary DER form certificate
						keyInfo.setCert(pCertContext.pbCertEncoded.getByteArray(0,
								pCertContext.cbCertEncoded));

						// Check if these are the ones we want
						isLocallySigned = keyInfo.getExtendedSubject()
								.equalsIgnoreCase(kci.getExtendedSubject());
						if (isLocallySigned) {
							isLocallySigned = keyInfo.getExtendedIssuer()
							.equalsIgnoreCase(
									kci.getExtendedIssuer());
						}

						if (isLocallySigned) {
							break;
						}

					} catch (Exception ex) {
						// Unable to read data
						ex.printStackTrace();
					}
				}

			}

			if (kci.getCapiKeySpec() == 0) {

				// Try NCryptAPI (CngAPI)
				func = ncrypt32.getFunction(stringTable[0]);
				phProv = new PointerByReference();
				retVal = (Long) func.invokeLong(new Object[] { phProv,
						new WString(kci.getCapiProviderName()), 0 });

				// Check for errors
				if (retVal == 0) {

					// Get key handle
					PointerByReference phKey = new PointerByReference();
					func = ncrypt32.getFunction(stringTable[6]);
					retVal = (Long) func.invokeLong(new Object[] { phProv.getValue(),
							phKey, new WString(kci.getCapiContainerName()), 0, 0 });

					// Check for errors
					if (retVal == 0) {

						// Log in unless the implementation type is 2 or 11
						int impType = kci.getCapiImpType();
						if (impType != 2
								&& kci.getCapiImpType() != 11) {

							// Login to token
							logIn(phKey, kci, passwordContainer);
						}

						// Query NCrypt key for length of signature
						func = ncrypt32.getFunction(stringTable[69]);
						IntByReference pcbResult = new IntByReference();
						retVal = (Long) func.invokeLong(new Object[] { phKey.getValue(),
								Pointer.NULL, data, data.length, Pointer.NULL, 0,
								pcbResult, 0 });

						// Try to get signature
						if (retVal == 0) {

							// Allocate sign buffer
							Memory sign = new Memory(pcbResult.getValue());

							IntByReference pcbResult2 = new IntByReference();

							// Do signing using NCRypt API (CNG API)
							retVal = (Long) func.invokeLong(new Object[] { phKey.getValue(),
									Pointer.NULL, data, data.length, sign, pcbResult.getValue(),
									pcbResult2, 0 });

							// Check if signature is there
							if (retVal == 0) {

								return sign.getByteArray(0, pcbResult2.getValue());

							} else {
								System.err.println(stringTable[40]+ translateError(retVal));
							}

						} else {
							System.err.println(stringTable[43] + translateError(retVal));
						}
					}

				} else {
					// Unable to get provider
					System.err.println(stringTable[51] + translateError(retVal));
					return null;
				}

			}

			// No certificate in the store matches: nothing to verify the key with
			if (pCertContext == null) {
				throw new ProviderException(
						stringTable[68] + Integer.toHexString(Native.getLastError()));
			}

			// Verify certificate key provider
			func = crypt32.getFunction(stringTable[23]);
			IntByReference pcbComputedHash = new IntByReference(0);
			WinDef.BOOLByReference pfCertMatch = new WinDef.BOOLByReference();

			// Verify certificate/key pair
			retVal = (Long) func.invokeLong(new Object[] { pCertContext, 0,
					Pointer.NULL, phProv, pcbComputedHash, pfCertMatch });
			if (retVal > 0) {
				isLocallySigned = pfCertMatch.getValue().booleanValue();
			} else {

				throw new ProviderException(
						stringTable[68] + Integer.toHexString(Native.getLastError()));
			}

			// Construct param to receive the CAPI key handle
			PointerByReference phKey = new PointerByReference();

			// Get CAPI key handle
			func = advapi32.getFunction(stringTable[19]);
			retVal = (Long) func.invokeLong(new Object[] { phProv.getValue(),
					kci.getCapiKeySpec(), phKey });
			if (retVal > 0) {

				// Select digest algorithm
				WinDef.DWORD algId = new WinDef.DWORD(0x00008004);
				if (algorithm == SupportedDigestAlgorithm.SHA256) {
					algId = new WinDef.DWORD(0x0000800C);
				} else if (algorithm == SupportedDigestAlgorithm.SHA384) {
					algId = new WinDef.DWORD(0x0000800D);
				} else if (algorithm == SupportedDigestAlgorithm.SHA512) {
					algId = new WinDef.DWORD(0x0000800E);
				}

				// Create data container for the hash
				PointerByReference phHash = new PointerByReference();

				// Reacquire the provider context if the provider name matches
				boolean status = false;
				int provType = 0;

				status = kci.getCapiProviderName()
						.contains(stringTable[9]);
				if (status) {

					// Acquire provider context (PROV_RSA_AES, CRYPT_SILENT)
					status = RSAdvapi32.INSTANCE
							.CryptAcquireContextA(
									phProv,
									kci.getCapiContainerName(),
									stringTable[65],
									24,
									64);
					if (!status) {

						throw new ProviderException(
								stringTable[8] + Integer.toHexString(Native.getLastError()));

					}

				}

				// Check CSP params for validity and login if necessary
				provType = kci.getCapiImpType();

				// Log in unless the implementation type is 2 or 11
				if (provType != 2
						&& kci.getCapiImpType() != 11) {

					// Login to token
					logIn(phProv, kci, passwordContainer);
				}

				// Create buffer for hash result
				status = RSAdvapi32.INSTANCE.CryptCreateHash(phProv.getValue(),
						algId, 0, 0, phHash);

				// If phHash initialized properly, continue
				if (status) {

					// Put actual hash value into our hash context
					WinDef.DWORD dwParam = new WinDef.DWORD(2); // HP_HASHVAL
					status = RSAdvapi32.INSTANCE
							.CryptSetHashParam(phHash.getValue(), dwParam, data, 0);
					if (status) {

						// Check to see how long the signature is
						IntByReference lenByReference = new IntByReference(0);
						status = RSAdvapi32.INSTANCE
								.CryptSignHashA(phHash.getValue(),
										kci.getCapiKeySpec(), null, 0, null,
										lenByReference);

						if (status) {

							hashLen = lenByReference.getValue();

							// Allocate memory for signed hash
							byte[] hashedData = new byte[hashLen];

							// Sign the data
							status = RSAdvapi32.INSTANCE
									.CryptSignHashA(phHash.getValue(),
											kci.getCapiKeySpec(), null, 0,
											hashedData, lenByReference);

							if (status) {

								// Release the provider
								status = RSAdvapi32.INSTANCE
										.CryptReleaseContext(phProv.getValue(),
												0);

								// return signature value
								return reverseByteArray(hashedData);

							} else {
								throw new ProviderException(
										stringTable[39]
												+ Integer.toHexString(Native.getLastError()));
							}

						} else {
							throw new ProviderException(
									stringTable[70]
											+ Integer.toHexString(Native.getLastError()));

						}
					} else {
						throw new ProviderException(
								stringTable[35] + Integer.toHexString(Native.getLastError()));

					}
				} else {
					throw new ProviderException(
							stringTable[2] + Integer.toHexString(Native.getLastError()));

				}
			} else {

				throw new ProviderException(
						stringTable[42] + Integer.toHexString(Native.getLastError()));
			}

		} catch (Error bmex) {
			System.out.println(stringTable[54] + Integer.toHexString(Native.getLastError()));
			bmex.printStackTrace();
			throw new ProviderException(
					MessageManager.getMessage(stringTable[15]));
		}

	}

	/**
	 * Login to token
	 *
	 * @param phProv - provider handle
	 * @param kci - key and certificate info
	 * @return true if login succeeded
	 */
	boolean logIn(PointerByReference phProv, KeyCertInfo kci,
			PasswordContainer passwordContainer) throws ProviderException,
			PasswordException {

		boolean retryLogin = false;
		for (;;) {
			// Get PIN to token
			char[] pin = passwordContainer.getPassword(kci, retryLogin);

			// Convert char array
			byte[] abc = new String(pin).getBytes();

			// Login into provider
			if (abc.length > 0) {

				// Get PIN ready
				Memory pinName = new Memory(abc.length);
				pinName.write(0, abc, 0, abc.length);

				// Select mode of logging (PP_KEYEXCHANGE_PIN or PP_SIGNATURE_PIN)
				int keyDerivationMode = 32;
				if (kci.getCapiKeySpec() == 2) {
					keyDerivationMode = 33;
				}

				if (kci.getCapiKeySpec() == 0) {
					// Key without CSP - log in through NCrypt
					Function func = ncrypt32.getFunction(stringTable[28]);
					Long retNCryptLogin = (Long) func.invokeLong(new Object[] { phProv.getValue(),
							new WString(stringTable[66]), pin,
							pin.length * Native.WCHAR_SIZE, 0 });

					// Check if success
					if (retNCryptLogin == 0) {
						return true;
					}

					// Wrong PIN (SCARD_W_WRONG_CHV), returned as the status - ask again
					if (retNCryptLogin.intValue() == 0x8010006B) {
						passwordContainer.clearPassword(kci);

						// Do re-login
						retryLogin = true;
						continue;
					}

					System.out.println(stringTable[24] + Integer.toHexString(retNCryptLogin.intValue()));
					throw new ProviderException(
							stringTable[38] + Integer.toHexString(retNCryptLogin.intValue()));
				}

				// Send PIN
				int retVal = RSAdvapi32.INSTANCE.CryptSetProvParam(phProv.getValue(),
						keyDerivationMode, pinName, 0) ? 1 : 0;

				// Verify the result
				if (retVal == 1) {
					return true;

				}

				// Wrong PIN (SCARD_W_WRONG_CHV) - ask again
				if (Native.getLastError() == 0x8010006B) {
					passwordContainer.clearPassword(kci);

					// Do re-login
					retryLogin = true;
					continue;
				}

				System.out.println(
						stringTable[37] + Integer.toHexString(Native.getLastError()));
				throw new ProviderException(
						stringTable[11] + Integer.toHexString(Native.getLastError()));

			}

			// an empty PIN is not sent: not logged in
			return false;

		}

	}

	/**
	 * (API use only) Generate key
	 *
	 * @param kci - key and certificate info
	 * @param passwordContainer - object for performing re-logging
	 */
	@Override
	public KeyGenerationResult generateKey(KeyCertInfo kci,
			PasswordContainer passwordContainer) throws ProviderException,
			PasswordException {
		throw new ProviderException(stringTable[22]);
	}

	/**
	 * (API use only) Create certificate request
	 *
	 * @param kci - key and certificate info
	 * @param passwordContainer - object for performing re-logging
	 */
	@Override
	public KeyGenerationResult createCertRequest(KeyCertInfo kci,
			PasswordContainer passwordContainer) throws ProviderException,
			PasswordException, CryptoOperationException {
		throw new ProviderException(stringTable[22]);
	}

	/**
	 * Method distinguishes between TYPE_HARDWARE and TYPE_EMULATED
	 *
	 * @return true if device is hardware
	 */
	@Override
	public boolean isHardware() {
		return false;
	}

	/**
	 * (API use only) Verifies if device is connected
	 *
	 * @return true if device is present
	 */
	@Override
	public boolean isCardInReader() throws ProviderException, IOException {
		return true;
	}

	/**
	 * (API use only) Checks the device
	 *
	 * @return device check result
	 */
	@Override
	public DeviceStatus checkDevice() {
		return new DeviceStatus();
	}

	/**
	 * (API use only) Decrypt session key and return it as byte array
	 *
	 * @param encryptedSessionKey - encrypted session key
	 * @param kci - key and certificate info
	 * @param passwordContainer - object for performing re-logging
	 * @return decrypted session key as byte array
	 */
	@Override
	public byte[] decryptKey(byte[] encryptedSessionKey,
			KeyCertInfo kci, PasswordContainer passwordContainer)
			throws ProviderException, PasswordException {
		throw new ProviderException(stringTable[53]);
	}

	/**
	 * Method retrieves the name of DLL library
	 *
	 * @return library name
	 */
	@Override
	public String getLibraryName() {
		return stringTable[71];
	}

	/**
	 * Method checks if provider is in close-session mode.
	 */
	@Override
	public boolean isCloseSessionMode() {
		return true;
	}

	/**
	 * Method sets close-session mode for provider (ignored by this provider).
	 */
	@Override
	public void setCloseSessionMode(boolean closeSessionModeActive) {

	}

	/**
	 * Method always reports a private key as present
	 *
	 */
	@Override
	public boolean hasPrivateKey(KeyCertInfo kci) {
			return true;
	}

	/**
	 * Test entry point: signs with the first certificate whose issuer matches
	 */
	public static void main(String[] args) throws Exception {

		// Create a message
		byte[] msgTest = {};

		// Hash message with SHA512
		byte[] digestSha512 = new PublicProvider().hashMessage(msgTest, SupportedDigestAlgorithm.SHA512);

		// Instantiate CAPI provider
		CAPIProvider CAPI = new CAPIProvider();
		CAPI.open();

		// Get certificate/key list
		List<KeyCertInfo> list = CAPI.getKeyCertList();

		// Go through the list and sign with keys from list
		for (KeyCertInfo kci : list) {
			System.out.println(stringTable[14]
					+ kci.getSubjectName().getFullRFC2253());
			if (kci.getIssuerName().getFullRFC2253()
					.contains(stringTable[49])) {
				System.out.println(stringTable[52]
						+ kci.getCommonName() + stringTable[46]
						+ kci.getExtendedIssuer());

				CAPI.signData(digestSha512, SupportedDigestAlgorithm.SHA256, kci,
						new PasswordContainer(new SignerPasswordHandler(stringTable[62].toCharArray())));

				// Stop after the first signature
				return;
			}

		}

	}

}
