/*
 * Downloads a main trust list from a fixed URI, checks its signature, and uses it to find, fetch
 * and check per-country trust lists, which are then searched for the service behind a certificate.
 * getInstance creates the one instance and calls refresh. refresh follows the main list's pointers
 * to other lists to grow trustedSignerKeys, and stores the main list in loadedTrustList only when
 * its signer's hash is in that set. findProviderEntry and loadCountryList read that stored list to
 * locate a country's pointer, collect its certificate hashes into knownCertKeys, then download,
 * verify, date-check and cache the country list. findIssuerService and findSubjectService walk a
 * list's providers and services and build a Context; every field is static and shared by all
 * callers.
 */
package pl.com.galmelix.trust;

import java.net.URI;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.mozilla.jss.pkix.cert.Certificate;
import org.mozilla.jss.pkix.primitive.Name;

import pl.com.galmelix.crypto.common.utils.CommonUtils;
import pl.com.galmelix.crypto.common.utils.CryptoException;
import pl.com.galmelix.crypto.common.utils.CryptoLogger;
import pl.com.galmelix.crypto.common.utils.DateUtils;
import pl.com.galmelix.crypto.engine.texts.MessageManager;
import pl.com.galmelix.crypto.library.wrappers.VerifyingResultWrapper;
import pl.com.galmelix.crypto.provider.KeyCertInfo;
import pl.com.galmelix.crypto.provider.PublicProvider;
import pl.com.galmelix.crypto.settings.Settings;
import pl.com.galmelix.localstore.LocalStore;
import pl.com.galmelix.transport.DataReader;
import pl.com.galmelix.transport.TransportException;
import pl.com.galmelix.util.SimpleCache;
import pl.com.galmelix.x509.CertVerifier;
import pl.com.galmelix.xml.XMLDecoder;
import pl.com.galmelix.xml.archive.AdditionalInfo;
import pl.com.galmelix.xml.archive.CertEntry;
import pl.com.galmelix.xml.archive.TextValue;
import pl.com.galmelix.xml.archive.ServiceRecord;
import pl.com.galmelix.xml.archive.ProviderRecord;
import pl.com.galmelix.xml.archive.XmlBlock;
import pl.com.galmelix.xml.archive.ServiceDetail;
import pl.com.galmelix.xml.archive.TrustListData;
import pl.com.galmelix.xml.archive.CertRef;
import pl.com.galmelix.xml.archive.ProviderEntry;
import pl.com.galmelix.xml.archive.ServiceInfoBlock;
import pl.com.galmelix.xml.model.CertificateData;
import pl.com.galmelix.xml.AbstractXmlNode;
import pl.com.galmelix.xml.XmlHelper;

/**
 * Manager odpowiedzialny za obsługę list zaufanych.
 * 
 */
public class TrustListManager {
    /**
     * Skróty certyfikatów uznawanych przy weryfikacji podpisów list zaufanych.
     */
    private static List<String> trustedSignerKeys;

    /**
     * Lista poznanych kluczy.
     */
    private static List<String> knownCertKeys;

    /**
     * Ścieszki do plików zawierających certyfikaty używane do weryfikacji
     * list zaufanych.
     */
    private static LocalStore localStore;

    /**
     * Aktualnie wczytana lista.
     */
    private static XmlBlock loadedTrustList;

    /**
     * Klucz używany przy pobieraniu wartości z map nazw listy zaufanych.
     */
    private static String attributeKey;

    /**
     * Bufor z wczytanymi listami zaufanych krajów.
     */
    static SimpleCache resultCache;

    /**
     * Instancja LTM.
     */
    private static TrustListManager instance;

    /* Stałe znakowe */
    private static final String[] encodedStrings; 
    static {
        // Decoded constants land in this 49-slot table in the order they are decoded, with count
        // as the next free index; every other member reads its messages, URIs and lookup keys from
        // here by index.
        String[] strings = new String[49];
        int count = 0;
        // Odszyfrowanie stałych: porcje znaków poprzedzone długością, w dwóch ciągach z różnym kluczem
        String packed = "";
        int packedLength = packed.length();
        // Initial chunk length and XOR key for the first packed sequence; each later chunk's
        // length is read from the character that follows the previous chunk.
        char chunkLength = '!';
        int offset = -1;
        int key = 30;
        boolean lastPart = false;
        while (true) {
            offset++;
            if (packed.isEmpty()) {
                break;
            }
            // Copies chunkLength characters starting at offset; the offset++ at the top of the
            // loop has already stepped past the length character that introduced this chunk.
            char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
            int pos = 0;
            do {
                int mask;
                // The mask repeats every seven characters, so position 8 uses the same mask as
                // position 1 because 8 % 7 = 1; each character is XORed with key ^ mask, and
                // applying the same XOR again gives back the input.
                switch (pos % 7) {
                    case 0:
                        mask = 83; break;
                    case 1:
                        mask = 64; break;
                    case 2:
                        mask = 122; break;
                    case 3:
                        mask = 118; break;
                    case 4:
                        mask = 62; break;
                    case 5:
                        mask = 118; break;
                    default:
                        mask = 102; break;
                }
                chars[pos] = (char) (chars[pos] ^ (key ^ mask));
                pos++;
            } while (pos < chars.length);
            // Interning makes equal constants share one String instance.
            strings[count++] = new String(chars).intern();
            // Moves past the chunk just decoded; if characters remain, the next one gives the
            // following chunk's length and the loop goes on from there.
            if ((offset += chunkLength) < packedLength) {
                chunkLength = packed.charAt(offset);
                continue;
            }
            // Once the first sequence is used up, the loop switches to the second sequence with
            // its own starting length and key; lastPart makes the end of that sequence stop the
            // loop.
            if (lastPart) {
                break;
            }
            packed = "";
            packedLength = packed.length();
            chunkLength = '%';
            offset = -1;
            key = 56;
            lastPart = true;
        }
        encodedStrings = strings;
        // Seeds the signer set with eight hashes from the table; refresh adds more from sublists
        // that are signed by a hash already in the set.
        trustedSignerKeys = new ArrayList<String>();
        knownCertKeys = new ArrayList<String>();
        trustedSignerKeys.add(encodedStrings[37]);
        trustedSignerKeys.add(encodedStrings[45]);
        trustedSignerKeys.add(encodedStrings[1]);
        trustedSignerKeys.add(encodedStrings[46]);
        trustedSignerKeys.add(encodedStrings[35]);
        trustedSignerKeys.add(encodedStrings[44]);
        trustedSignerKeys.add(encodedStrings[26]);
        trustedSignerKeys.add(encodedStrings[36]);

        localStore = null;
        loadedTrustList = null;
        attributeKey = encodedStrings[27];

        // Country lists are cached under upper-case country codes; the second argument, 6 * 3600 *
        // 1000 = 21,600,000, is six hours counted in milliseconds.
        resultCache = new SimpleCache(100, 6 * 3600 * 1000L);
        instance = null;
    }

    /**
     * Pobiera instancję LTM.
     * 
     * @param config
     *            obiekt z ustawieniami aplikacji
     * @return instancja LTM
     * @throws Exception
     *             błąd I/O, pobierania listy zaufanych
     */
    public static TrustListManager getInstance(LocalStore config) throws Exception {
        // The store is replaced on every call, even when the instance already exists, so later
        // refreshes and signature checks use the most recent store passed in.
        localStore = config;

        if (instance == null) {
            instance = new TrustListManager();
            // instance is assigned before refresh runs, so if refresh throws, the instance stays
            // in place without a loaded list; getCurrentList retries refresh because
            // loadedTrustList is still null.
            instance.refresh();

            CryptoLogger.log(encodedStrings[10]);
        }

        return instance;
    }

    /**
     * Pobiera najnowszą wersję listy zaufanych. Sprawdza poprawność podpisu listy zaufanych.
     * 
     * @throws Exception
     *             błąd I/O, weryfikacji podpisów
     */
    private void refresh() throws Exception {
        // Logs the download, then reads the raw bytes of the main list from the fixed URI in the
        // constant table.
        CryptoLogger.log(MessageFormat.format(MessageManager.getMessage(encodedStrings[33]), encodedStrings[38]));
        byte[] rawList = DataReader.readData(new URI(encodedStrings[28]));

        XmlBlock trustList = parseTrustList(rawList);

        // The entry for attributeKey in the scheme info's name map is used as the list of URIs of
        // other trust lists.
        List<String> otherSchemes = (List<String>) trustList.getOptions().getSchemeInfo().getName().get(attributeKey);

        // Walks the pointers from last to first; a pointer is skipped when it starts with either
        // of two prefixes or equals one fixed value, ignoring case.
        for (int i = otherSchemes.size() - 1; i >= 0; i--) {
            // adresy pasujące do wzorców są pomijane
            boolean skip = otherSchemes.get(i).startsWith(encodedStrings[39])
                    || otherSchemes.get(i).equalsIgnoreCase(encodedStrings[12])
                    || otherSchemes.get(i).startsWith(encodedStrings[2]);
            if (skip) {
                continue;
            }

            String msg = MessageFormat.format(MessageManager.getMessage(encodedStrings[33]), otherSchemes.get(i));

            CryptoLogger.log(msg);
            // The download sits outside the try, so a transport failure here leaves refresh at
            // once and later pointers are not processed.
            byte[] sublist = DataReader.readData(new URI(otherSchemes.get(i)));
            // Anything thrown inside this block, including the CryptoException for a bad
            // signature, is swallowed, so one bad sublist does not stop the remaining ones.
            try {
                // Weryfikacja podpisu
                VerifyingResultWrapper result = CertificateUtils.verifyFirstSignature(sublist, localStore);

                // Jeśli listę podpisał znany klucz, dołącza klucze z tej listy
                if (result.getResult() == 0) {
                    // A result of 0 means the first signature verified; the signer certificate is
                    // hashed so it can be looked up in the signer set.
                    String keyId = CertificateUtils.hashCertificate(result.getSigningCertificate());

                    // The set grows while the loop runs, so a sublist handled later can be
                    // accepted because of a key added by one handled earlier.
                    if (trustedSignerKeys.contains(keyId)) {
                        // Picks the sublist entry whose name matches a fixed constant and adds the
                        // values extracted from it to the signer set.
                        ProviderEntry ts = getTrustListByCertificateData(parseTrustList(sublist));
                        trustedSignerKeys.addAll(CertificateUtils.extractValues(ts));
                    }
                } else {
                    String msg2 = MessageFormat.format(MessageManager.getMessage(encodedStrings[20]), otherSchemes.get(i));
                    CryptoLogger.log(msg2);

                    throw new CryptoException(encodedStrings[23]);
                }
            } catch (Exception e) {
                // Nie można zweryfikowac pliku
            }
        }
        // Weryfikacja podpisu
        VerifyingResultWrapper result = CertificateUtils.verifyFirstSignature(rawList, localStore);

        if (result.getResult() == 0) {
            String keyId = CertificateUtils.hashCertificate(result.getSigningCertificate());
            // When the signer's hash is not in the set, nothing is thrown and loadedTrustList
            // keeps its earlier value, which may be null.
            if (trustedSignerKeys.contains(keyId)) {
                loadedTrustList = trustList;
            }
        } else {
            String msg = MessageFormat.format(MessageManager.getMessage(encodedStrings[20]), encodedStrings[28]);
            CryptoLogger.log(msg);

            // A failed signature on the main list is logged with its URI and ends refresh with a
            // CryptoException.
            throw new CryptoException(encodedStrings[11]);
        }
    }

    /**
     * Wyszukuje listę zaufanych dla certyfikatu, na podstawie kraju wystawcy
     * certyfikatu.
     * 
     * @param cert
     *            certyfikat
     * @return lista zaufanych
     */
    public XmlBlock getTrustListByCertificate(Certificate cert) {
        // issuerStr is read before the country so the failure log can include it; loadCountryList
        // throws for an unknown country, and that lands in the catch, which returns null.
        String country = null;
        String issuerStr = "";
        try {
            issuerStr = cert.getInfo().getIssuer().getExtendedInterpretedRFC2253();
            country = cert.getInfo().getIssuer().getCountryName();
            if (country == null) {
                return null;
            }
            XmlBlock list = loadCountryList(country);
            if (list == null) {
                return null;
            }

            return list;
        } catch (Exception e) {
            CryptoLogger.log(encodedStrings[6] + country + encodedStrings[3] + issuerStr);
        }

        return null;
    }

    /**
     * Zwraca liste zaufanych dla danego kraju.
     * 
     * @param countryValue
     *            kod kraju
     * @return lista zaufanych
     */
    public XmlBlock getTrustListByCountry(String countryValue) {
        // Returns null for a null code, for a list that failed its checks, or after any exception,
        // which is printed and logged with the code.
        try {
            if (countryValue == null) {
                return null;
            }

            XmlBlock rv = loadCountryList(countryValue);
            if (rv == null) {
                return null;
            }
            return rv;
        } catch (Exception e) {
            e.printStackTrace();
            CryptoLogger.log(encodedStrings[31] + countryValue);
        }

        return null;
    }
    
    /**
     * Replaces each of two specific codes with its counterpart and returns any other code
     * unchanged; the comparison is case-sensitive, and a null code throws NullPointerException.
     */
    private static String normalizeCode(String code) {
        if (code.equals(encodedStrings[13])) {
            return encodedStrings[19];
        }
        if (code.equals(encodedStrings[14])) {
            return encodedStrings[48];
        }
        return code;
    }

    /**
     * Znajduje usługę wystawcy certyfikatu.
     * 
     * @param trustList
     *            lista zaufanych
     * @param name
     *            nazwa wystawcy
     * @param cert
     *            certyfikat do zweryfikowania
     * @param time
     *            czas, dla którego usługa ma zostać znaleziona
     * @return usługa wystawcy
     * @throws Exception
     *             błąd I/O
     */
    public Context findIssuerService(XmlBlock trustList, Name name, Certificate cert, Date time) throws Exception {
        // Without an explicit name, the certificate's issuer is searched; without a time, the
        // current moment is used.
        if (name == null) {
            name = cert.getInfo().getIssuer();
        }
        if (time == null) {
            time = new Date();
        }

        try {
            CryptoLogger.log(MessageFormat.format(MessageManager.getMessage(encodedStrings[15]), name.getRFC2253ForXades(),
                    time.toGMTString()));
        } catch (Exception e) {
            // błąd komunikatu nie przerywa wyszukiwania
        }

        // target and service hold the provider and service indexes of the match, and -1 means
        // nothing matched yet.
        ArrayList providers = trustList.getHeader().getName();
        int target = -1;
        int service = -1;

        // true - dane bieżące usługi, false - wpis z historii
        boolean legacy = false;
        // legacyService is the index of the matching history entry and legacyCerti is the
        // certificate that matched, later encoded into the result.
        int legacyService = -1;
        Certificate legacyCerti = null;
        // The first provider with a match wins: the check after the service loop stops the
        // provider loop as soon as target is set.
        for (int i = 0; i < providers.size(); i++) {
            ArrayList services = ((ProviderRecord) providers.get(i)).getServices().getName();

            for (int s = 0; s < services.size(); s++) {
            	ServiceRecord serv1 = (ServiceRecord) services.get(s);
                // sprawdz warunek czasowy
                boolean timeCondition = CertificateUtils.parseDate(
                		serv1.getInfo().getSince().getValue()).before(time);

                if (timeCondition) {
                    Certificate serviceCert = null;

                    // jezeli istnieje lista certyfikatow uslugi
                    if ((serv1.getInfo().getRef().getName()) != null) {
                        List rootCerts = serv1.getInfo().getRef().getName();
                        // pobierz certyfikat wazny w danym czasie lub null
                        serviceCert = CertificateUtils.findValidCertificate(rootCerts, time);
                    }

                    // porownanie nazwy podmiotu certyfikatu uslugi z nazwa wystawcy
                    if (serviceCert != null && (serviceCert.getInfo().getSubject()
                    		.getExtendedInterpretedRFC2253().equalsIgnoreCase(name.getExtendedInterpretedRFC2253())
                    		|| serviceCert.getInfo().getSubject()
                    		.getRFC2253ForXades().equalsIgnoreCase(name.getRFC2253ForXades()))) {
                        // With a certificate given, it must also verify against the service
                        // certificate; on failure the mismatch is logged and the search moves on
                        // to the next service.
                        if (cert != null && CertVerifier.simpleVerifyCertificate(cert, serviceCert)) {
                            target = i;
                            service = s;
                            legacyCerti = serviceCert;
                            legacy = true;
                            CryptoLogger.log(encodedStrings[5]
                                    + serviceCert.getInfo().getSubject().getExtendedInterpretedRFC2253());
                            // Leaves the service loop; the check after it then ends the provider
                            // loop.
                            break;
                        } else if (cert == null) {
                            // bez certyfikatu do weryfikacji wystarcza zgodnosc nazwy
                            target = i;
                            service = s;
                            legacyCerti = serviceCert;
                            legacy = true;
                            CryptoLogger.log(encodedStrings[47]
                                    + serviceCert.getInfo().getSubject().getExtendedInterpretedRFC2253());
                            break;
                        }

                        CryptoLogger.log(encodedStrings[18]
                                + serviceCert.getInfo().getSubject().getExtendedInterpretedRFC2253());
                    }
                } else {
                    // sprawdzamy czy istnieje historia uslugi
                    ServiceInfoBlock history = serv1.getInfo2();
                    if (history != null) {
                        ArrayList historyGroup = history.getName();
                        Date lastHistory = null;

                        // lastHistory tracks the latest since date seen so far before time, and an
                        // entry earlier than it is skipped. With entries T2 then T1 and T1 < T2 <
                        // time, T1 is skipped; in the order T1 then T2, both are examined.
                        for (int h = 0; h < historyGroup.size(); h++) {
                            Date currentDate = CertificateUtils
                                    .parseDate(((CertEntry) historyGroup.get(h)).getSince().getValue());

                            if (currentDate.before(time)) {
                                if (lastHistory == null) {
                                    lastHistory = currentDate;
                                } else if (currentDate.before(lastHistory)) {
                                    continue;
                                } else {
                                    lastHistory = currentDate;
                                }

                                // History entries without a certificate reference are not
                                // considered.
                                if (((CertEntry) historyGroup.get(h)).getRef() != null) {
                                    Certificate historyCert = CertificateUtils.decodeCertificate(((CertEntry) historyGroup
                                            .get(h)).getRef().getData());

                                    // bez certyfikatu we wpisie historii uzywany jest certyfikat biezacy uslugi
                                    if (historyCert == null && serv1.getInfo().getRef().getData() != null) {
                                        historyCert = CertificateUtils.findValidCertificate(
                                                serv1.getInfo().getRef().getName(), time);
                                    }
                                    if (historyCert == null) {
                                        continue;
                                    }

                                    // porownanie nazwy podmiotu z nazwa wystawcy
                                    if (!(historyCert.getInfo().getSubject()
                                    		.getExtendedInterpretedRFC2253().equalsIgnoreCase(name.getExtendedInterpretedRFC2253())
                                    		|| historyCert.getInfo().getSubject()
                                    		.getRFC2253ForXades().equalsIgnoreCase(name.getRFC2253ForXades()))) {
                                        continue;
                                    }

                                    // Only the history loop ends here; the service loop goes on,
                                    // so a later service of the same provider that also matches
                                    // replaces target, service and legacyCerti.
                                    if (cert != null && CertVerifier.simpleVerifyCertificate(cert, historyCert)) {
                                        target = i;
                                        service = s;
                                        legacyService = h;
                                        legacyCerti = historyCert;
                                        legacy = false;
                                        CryptoLogger.log(encodedStrings[30]
                                                + historyCert.getInfo().getSubject().getExtendedInterpretedRFC2253());
                                        break;
                                    } else if (cert == null) {
                                        target = i;
                                        service = s;
                                        legacyService = h;
                                        legacyCerti = historyCert;
                                        legacy = false;
                                        CryptoLogger.log(encodedStrings[17]
                                                + historyCert.getInfo().getSubject().getExtendedInterpretedRFC2253());
                                        break;
                                    }

                                    CryptoLogger.log(encodedStrings[32]
                                            + historyCert.getInfo().getSubject().getExtendedInterpretedRFC2253());
                                }
                            }
                        }
                    }
                }
            }

            // jezeli usluga znaleziona
            if ((target != -1)) {
                break;
            }
        }

        // jezeli usluga nie znaleziona
        if (target == -1) {
            // Returns null when no provider matched.
            return null;
        } else if (service != -1) {
            ProviderRecord provider = (ProviderRecord) providers.get(target);

            ServiceRecord s1 = (ServiceRecord) provider.getServices().getName().get(service);

            Context serviceStatus = new Context();
            ServiceState serviceStatusValues = new ServiceState();

            // pobieranie nazw dostawcy uslugi
            serviceStatus.setPrimary((String) provider.getInfo().getPrimary().getName().get(attributeKey));
            serviceStatus.setSecondary((String) provider.getInfo().getSecondary().getName().get(attributeKey));
            serviceStatus.setTertiary((String) provider.getInfo().getTertiary().getName().get(attributeKey));

            ServiceDetail detail;
            // legacy true selects the current service data; otherwise the history entry at
            // legacyService is read and the state's active flag is set to true.
            if (legacy == true) {
                detail = s1.getInfo();
            } else {
                detail = (ServiceDetail) s1.getInfo2().getName().get(legacyService);
                serviceStatusValues.setActive(true);
            }

            // pobieranie danych uslugi
            serviceStatusValues.setName((String) detail.getCode().getName().get(encodedStrings[27]));
            serviceStatusValues.setActive2(detail.getTitle().getValue());
            serviceStatusValues.setCertBytes(
                    new PublicProvider().binToB64(legacyCerti.getEncoded()));
            serviceStatusValues.setSubject(legacyCerti.getInfo().getSubject().getExtendedInterpretedRFC2253());
            serviceStatusValues.setKeyUsage(detail.getStatus().getValue());
            serviceStatusValues.setQualified(detail.getSince().getValue());

            // The extra text is taken from the first element of the extension list, when there is
            // one.
            if (detail.getExt() != null && detail.getExt().getName().get(0) != null) {
                serviceStatusValues.setExtra(((TextValue)detail.getExt().getName().get(0)).getText());
            }

            serviceStatusValues.setFlag(detail.getFlag());

            serviceStatus.setState(serviceStatusValues);

            return serviceStatus;
        }

        return null;
    }

    /**
     * Szuka usługi, której certyfikat jest zgodny z podanym certyfikatem.
     * 
     * @param trustList
     *            lista zaufanych
     * @param name
     *            nazwa podmiotu
     * @param cert
     *            certyfikat podmiotu
     * @param time
     *            czas
     * @return usługa w liście zaufanych
     * @throws Exception
     *             błąd I/O
     */
    public Context findSubjectService(XmlBlock trustList, Name name, Certificate cert, Date time) throws Exception {
        // A certificate is required, because matching here compares whole encoded certificates.
        if (cert == null) {
            return null;
        }

        // jezeli name jest null
        if (name == null) {
            name = cert.getInfo().getSubject();
        }

        // jezeli time jest null
        if (time == null) {
            time = new Date();
        }

        // Same scan as in the issuer search, but a match needs byte-for-byte equality with the
        // given certificate rather than a signature check.
        ArrayList providers = trustList.getHeader().getName();
        int target = -1;
        int service = -1;

        // true - dane bieżące usługi, false - wpis z historii
        boolean legacy = false;
        int legacyService = -1;
        String legacySubject = null;
        for (int i = 0; i < providers.size(); i++) {
            ArrayList services = ((ProviderRecord) providers.get(i)).getServices().getName();

            for (int s = 0; s < services.size(); s++) {
            	ServiceRecord serv1 = (ServiceRecord) services.get(s);
                // sprawdzanie warunku czasowego
                boolean timeCondition = CertificateUtils.parseDate(
                		serv1.getInfo().getSince().getValue()).before(time);

                if (timeCondition) {
                    Certificate serviceCert = null;

                    // bierzemy certyfikat z danych biezacych uslugi
                    serviceCert = CertificateUtils.decodeCertificate(
                    		serv1.getInfo().getRef().getData());

                    if ((serviceCert != null)
                    		&& ((serviceCert.getInfo().getSubject()
                    		.getExtendedInterpretedRFC2253().equalsIgnoreCase(name.getExtendedInterpretedRFC2253()))
                    		|| (serviceCert.getInfo().getSubject()
                    		.getRFC2253ForXades().equalsIgnoreCase(name.getRFC2253ForXades())))) {
                        // jezeli nazwa zgodna, porownanie certyfikatow
                        if (Arrays.equals(cert.getEncoded(), serviceCert.getEncoded())) {
                            target = i;
                            service = s;
                            legacy = true;
                            legacySubject = serviceCert.getInfo().getSubject().getExtendedInterpretedRFC2253();
                            CryptoLogger.log(encodedStrings[0] + legacySubject);
                            break;
                        }

                        CryptoLogger.log(encodedStrings[21] + legacySubject);
                    }
                } else {
                    // sprawdzenie istnienia historii uslugi
                    ServiceInfoBlock history = serv1.getInfo2();

                    if (history != null) {
                        ArrayList historyGroup = history.getName();
                        Date lastHistory = null;

                        for (int h = 0; h < historyGroup.size(); h++) {
                            Date currentDate = CertificateUtils
                                    .parseDate(((CertEntry) historyGroup.get(h)).getSince().getValue());

                            // Keeps the same latest-date rule as the issuer search: entries whose
                            // since date is earlier than one already seen are skipped.
                            if (currentDate.before(time)) {
                                if (lastHistory == null) {
                                    lastHistory = currentDate;
                                } else if (currentDate.before(lastHistory)) {
                                    continue;
                                } else {
                                    lastHistory = currentDate;
                                }

                                // pobranie certyfikatu z wpisu historii
                                if (((CertEntry) historyGroup.get(h)).getRef() != null) {
                                    Certificate historyCert = CertificateUtils.decodeCertificate(((CertEntry) historyGroup
                                            .get(h)).getRef().getData());

                                    if (historyCert == null) {
                                        continue;
                                    }

                                    if (!(historyCert.getInfo().getSubject()
                                    		.getExtendedInterpretedRFC2253().equalsIgnoreCase(name.getExtendedInterpretedRFC2253())
                                    		|| historyCert.getInfo().getSubject()
                                    		.getRFC2253ForXades().equalsIgnoreCase(name.getRFC2253ForXades()))) {
                                        continue;
                                    }

                                    if (Arrays.equals(cert.getEncoded(), historyCert.getEncoded())) {
                                        target = i;
                                        service = s;
                                        legacy = false;
                                        // History matches store the XAdES form of the subject,
                                        // while current matches store the extended form;
                                        // setSubject later receives whichever form was stored.
                                        legacySubject = historyCert.getInfo().getSubject().getRFC2253ForXades();
                                        legacyService = h;
                                        CryptoLogger.log(encodedStrings[24] + legacySubject);
                                        break;
                                    }

                                    CryptoLogger.log(encodedStrings[22] + legacySubject);
                                }
                            }
                        }
                    }
                }
            }

            // jezeli usluga znaleziona
            if ((legacySubject != null)) {
                // legacySubject is set only on a match, so it serves as the found flag that stops
                // the provider loop.
                break;
            }
        }
        // jezeli usluga nie znaleziona
        if (target == -1) {
            return null;
        } else if (service != -1) {
            // service znaleziony
            ProviderRecord provider = (ProviderRecord) providers.get(target);
            ServiceRecord s1 = (ServiceRecord) provider.getServices().getName().get(service);

            Context serviceStatus = new Context();
            ServiceState serviceStatusValues = new ServiceState();

            // pobieranie nazw dostawcy uslugi
            serviceStatus.setPrimary((String) provider.getInfo().getPrimary().getName().get(attributeKey));
            serviceStatus.setSecondary((String) provider.getInfo().getSecondary().getName().get(attributeKey));
            serviceStatus.setTertiary((String) provider.getInfo().getTertiary().getName().get(attributeKey));

            ServiceDetail detail;
            if (legacy == true) {
                detail = s1.getInfo();
            } else {
                detail = (ServiceDetail) s1.getInfo2().getName().get(legacyService);
                serviceStatusValues.setActive(true);
            }

            // pobieranie danych uslugi
            serviceStatusValues.setName((String) detail.getCode().getName().get(encodedStrings[42]));
            serviceStatusValues.setActive2(detail.getTitle().getValue());
            serviceStatusValues.setCertBytes(detail.getRef().getData().getValue());
            serviceStatusValues.setSubject(legacySubject);
            serviceStatusValues.setKeyUsage(detail.getStatus().getValue());
            serviceStatusValues.setQualified(detail.getSince().getValue());

            if (detail.getExt() != null && detail.getExt().getName().get(0) != null) {
                serviceStatusValues.setExtra(((TextValue)detail.getExt().getName().get(0)).getText());
            }

            serviceStatusValues.setFlag(detail.getFlag());

            serviceStatus.setState(serviceStatusValues);

            return serviceStatus;
        }

        return null;
    }

    /**
     * Wyciaga wartości dla nadawcy usługi.
     * 
     * @param trustList
     *            dokument XML z listą zaufanych
     * @return wartości nadawcy usługi
     */
    public ProviderInfo extractProviderInfo(XmlBlock trustList) {
        // The primary value is set only when that list is non-empty; the secondary value always
        // comes from the first element of its list.
        ProviderInfo info = new ProviderInfo();
        TrustListData trustedList = trustList.getOptions();

        info.setName(trustedList.getHeader().getName());
        info.setTitle(trustedList.getTitle());

        if (trustedList.getPrimary().size() > 0) {
            info.setPrimary(trustedList.getPrimary().get(0));
        }

        info.setSecondary(trustedList.getSecondary().get(0));
        // The tertiary value is the attributeKey entry of the footer's name map.
        info.setTertiary((String) trustedList.getFooter().getName().get(attributeKey));
        info.setCurrent(trustedList.getCurrent());

        // When AbstractXmlNode.isReady() returns 0, the shared current value in Context is reset
        // to an empty string.
        if (AbstractXmlNode.isReady() == 0) {
            Context.setCurrent("");
        }

        return info;
    }

    /**
     * Sprawdza czy usluga ma kwalifikowany status.
     * 
     * @param ss
     *            contexty uslugi
     * @return czy jest kwalifikowana
     */
    public boolean isQualifiedService(Context ss) {
        // The type comes from the state's primary value and the status from its secondary value.
        // For example, a CA/QC type with Granted returns true, while a national root with Granted
        // returns false.
        ServiceType type = ServiceType.of(ss.getState().getPrimary());
        ServiceStatus status = ServiceStatus.of(ss.getState().getSecondary());

        if (type == ServiceType.SvcTypeNationalRootQC
        		&& status == ServiceStatus.RecognisedAtNationalLevel) {
            return true;
        } else if (type == ServiceType.SvcTypeCAQC || type == ServiceType.SvcTypeCRLQC
        		|| type == ServiceType.SvcTypeOCSPQC || type == ServiceType.SvcTypeTSAQTST) {
            if (status == ServiceStatus.Granted) {
                return true;
            }
        }

        return false;
    }

    /**
     * Znajduje wpis w liście zaufanych dla podanego kraju.
     * 
     * @param code
     *            kod weryfikowane kraju
     * @return kraj, jeżeli istnieje
     */
    public static ProviderEntry findProviderEntry(String code) {
    	// Loading the current list may trigger a full refresh; any failure there is printed and
    	// gives null.
    	String normalizedCode = normalizeCode(code);
    	ArrayList entries = null;
        try {
        	entries = getCurrentList().getOptions().getItems();
        } catch(Exception e) {
        	e.printStackTrace();
        	return null;
        }
    	if(entries != null) {
    		for(Object iter1 : entries) {
    			String name = "";
    			String countryName = "";
    			// Within each entry, the last AdditionalInfo that has a code or a name2 decides
    			// the value used in the comparison.
    			ArrayList services = ((ProviderEntry) iter1).getServices();
    			for(Object iter2 : services) {
    				AdditionalInfo info = (AdditionalInfo) iter2;
    				if(info.getCode() != null) {
    					name = info.getCode().getValue();
    				}

    				if(info.getName2() != null) {
    					countryName = info.getName2().getValue();
    				}
    			}
    			// indexOf must be greater than 0, so a marker found at the very start of the code
    			// value does not count; name2 must equal the normalized code, ignoring case.
    			boolean found = name.indexOf(encodedStrings[8]) > 0 && countryName.equalsIgnoreCase(normalizedCode);
    			if(found) {
    				return (ProviderEntry) iter1;
    			}
    		}
    	}
    	return null;
    }

    /**
     * Wczytuje listę zaufanych dla podanego kraju.
     * 
     * @param code
     *            kod kraju
     * @return lista danego kraju
     * @throws Exception
     *             błąd I/O
     */
    private XmlBlock loadCountryList(String code) throws Exception {
        // A code with no entry ends in a CryptoException, which the public lookups turn into null.
        // A new LocalStore, not the shared one, is used to verify the country list.
        ProviderEntry country = findProviderEntry(code); 
        LocalStore store = new LocalStore();
        if(country == null) {
        	throw new CryptoException(encodedStrings[43]);
        }
        String countryValue = country.getCountry();
        // Hashes of the certificates listed for the country are added to knownCertKeys without
        // duplicates; the set persists across calls and countries.
        for(CertRef ref : country.getServicesInfo()) {
        	CertificateData data = ref.getData();
        	if(data != null) {
        		String keyId = CertificateUtils.computeValueHash(data);
        		if(!knownCertKeys.contains(keyId)) {
        			knownCertKeys.add(keyId);
        		}
        	}
        }

        CryptoLogger.log(MessageFormat.format(MessageManager.getMessage(encodedStrings[41]), code + encodedStrings[7] + countryValue));
        XmlBlock trustList = null;
        // Cached under the upper-cased code as given rather than the normalized code, so "pl" and
        // "PL" share an entry, while an aliased code gets its own entry.
        if (resultCache.get(code.toUpperCase()) != null) {
            trustList = (XmlBlock)resultCache.get(code.toUpperCase());
        } else {
            // Only on a cache miss is the list downloaded and its first signature checked.
            byte[] rawList = DataReader.readData(new URI(countryValue));

            // komunikat
            String msg = MessageFormat.format(MessageManager.getMessage(encodedStrings[29]), countryValue);
            CryptoLogger.log(msg);

            // weryfikacja podpisu
            VerifyingResultWrapper result = CertificateUtils.verifyFirstSignature(rawList, store);

            // jezeli podpis poprawny
            if (result.getResult() == 0) {
                String certId = CertificateUtils.hashCertificate(result.getSigningCertificate());

                KeyCertInfo trustedCertInfo = new KeyCertInfo();
                trustedCertInfo.setCert(result.getSigningCertificate().getEncoded());

                // The list is parsed only if its signer's hash was recorded from some country
                // pointer, and it is cached only if its dates pass; otherwise null is returned and
                // nothing is cached, so the next call downloads again.
                if (knownCertKeys.contains(certId)) {
                    XmlBlock madeList = parseTrustList(rawList);
                    boolean isValid = isListValid(madeList);

                    if (isValid) {
                        trustList = madeList;
                        resultCache.put(code.toUpperCase(), trustList);
                    }
                }
            } else {
                // An invalid signature is only logged with its failure message, and the method
                // returns null.
                msg = MessageFormat.format(MessageManager.getMessage(encodedStrings[25]), result.getFailureMessage());

                CryptoLogger.log(msg);
            }
        }

        return trustList;
    }

    /**
     * Sprawdza ważność daty listy zaufanych.
     * 
     * @param trustList
     *            lista zaufanych
     * @return czy ważna
     */
    private boolean isListValid(XmlBlock trustList) {
        // The title is parsed as the issue date and the first secondary value as the next-update
        // date.
        TrustListData options = trustList.getOptions();
        try {
            Date currentDate = DateUtils.parseDate(options.getTitle());

            Date nextUpdateDate = null;
            ArrayList priValue = options.getSecondary();
            if (priValue != null && priValue.size() > 0) {
                String tsl = (String) priValue.get(0);
                nextUpdateDate = DateUtils.parseDate(tsl);
            }

            // data biezaca nie moze wyprzedzac dzien dzisiejszy
            if (currentDate.after(new Date())) {
                return false;
            }

            // jezeli brak daty nastepnej aktualizacji, lista jest wazna
            if (nextUpdateDate == null) {
                // Without a next-update date the list is accepted once the issue date has passed
                // the check above.
                return true;
            }

            // bada, czy data nastepnej aktualizacji jest starsza od daty biezacej
            if (nextUpdateDate.before(new Date())) {
                // An expired list is rejected: a next-update time earlier than now gives false.
                // Any parse failure is printed and also gives false.
                return false;
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Odświeża listy zaufanych przechowywane w buforze.
     * 
     * @throws Exception
     *             błąd I/O
     */
    public void refreshCountryLists() throws Exception {
    	// getCurrentList triggers refresh when needed, and a loaded list implies that refresh ran
    	// on instance, so instance is set before it is used below.
    	ArrayList entries = getCurrentList().getOptions().getItems();
    	for(Object iter1 : entries) {
    		String name = "";
    		String countryName = "";
    		ArrayList services = ((ProviderEntry) iter1).getServices();
    		for(Object iter2 : services) {
    			AdditionalInfo info = (AdditionalInfo) iter2;
    			// Reads name2 into name and the code into countryName, the opposite of
    			// findProviderEntry, so the name2 value is what gets passed on as the country
    			// code.
    			if(info.getName2() != null) {
    				name = info.getName2().getValue();
    			}

    			if(info.getCode() != null) {
    				countryName = info.getCode().getValue();
    			}
    		}
    		// As in the lookup, the marker must occur after the first character of the code value.
    		if(countryName.indexOf(encodedStrings[40]) > 0) {
    			try {
					// loadCountryList serves lists still in the cache, so only codes missing from
					// resultCache are downloaded again. Only TransportException is caught; any
					// other failure stops the loop and propagates.
					instance.loadCountryList(name);
				} catch (TransportException e) {
					e.printStackTrace();
				}
    		}
    	}
    }

    /**
     * Pozyskuje dokument XML na podstawie danych wejściowych.
     * 
     * @param params
     *            dane wejściowe
     * @return dokument XML
     * @throws Exception
     *             błąd I/O
     */
    private XmlBlock parseTrustList(byte[] params) throws Exception {
        // Decodes the bytes into an XML tree, finds its root element and wraps it as an XmlBlock.
        XMLDecoder parser = new XMLDecoder();
        return XmlBlock.fromNode(XmlHelper.findRootElement(parser.decode(params)));
    }

    /**
     * Zwraca wpis listy zaufanych, którego nazwa jest zgodna z nazwą wzorcową.
     * 
     * @param document
     *            lista zaufanych
     * @return wpis listy zaufanych lub null
     */
    private ProviderEntry getTrustListByCertificateData(XmlBlock document) {
        // Returns the first entry that has an AdditionalInfo whose name2 equals a fixed constant,
        // ignoring case; entries with no services are skipped, and null means none matched.
        for(Object item : document.getOptions().getItems()) {
        	ProviderEntry entry = (ProviderEntry) item;
        	if(entry.getServices() == null) {
        		continue;
        	}
        	for(Object attribute : entry.getServices()) {
        		AdditionalInfo service = (AdditionalInfo) attribute;
        		if(service.getName2() != null
        				&& service.getName2().getValue().equalsIgnoreCase(encodedStrings[34])) {
                    return entry;
                }
        	}
        }
        return null;
    }

    /**
     * Pobiera instancję bieżącej listy.
     * 
     * @return instancja listy
     * @throws Exception
     *             błąd I/O
     */
    private static XmlBlock getCurrentList() throws Exception {
        // Loads lazily with the stored store, or with a new one if none was given; the result can
        // still be null if the main list's signer is not in the signer set.
        if (loadedTrustList == null) {
        	if(localStore != null) {
        		getInstance(localStore).refresh();
        	} else {
        		getInstance(new LocalStore()).refresh();
        	}
        }
        return loadedTrustList;
    }

    /**
     * @param args argumenty wywołania
     * @throws Exception błąd I/O
     */
    public static void main(String[] args) throws Exception {
        // Sets system and engine parameters, reads global settings from a file named in the table
        // using a charset name from the table, builds the instance (which runs refresh) and prints
        // a message.
        CommonUtils.setParamsToSystemAndEngine();

        Settings settings = Settings.readGlobalSettingsFromBuffer(new String(DataReader.readFromFile(encodedStrings[4]), encodedStrings[9]));

        getInstance(settings.getLocalStore());

        System.out.println(encodedStrings[16]);
    }
}
