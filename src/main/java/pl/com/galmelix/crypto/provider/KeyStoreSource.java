package pl.com.galmelix.crypto.provider;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.UUID;

import pl.com.galmelix.xml.AbstractXmlNode;

/**
 * Źródło plików z keystorami.
 */
public class KeyStoreSource {

    private static final java.lang.String[] strings;

    static {
        // Dekodowanie napisów zapisanych w postaci zakodowanej (XOR),
        // każdy fragment poprzedzony jest swoją długością.
        java.lang.String[] decoded = new java.lang.String[7];
        int count = 0;
        java.lang.String encoded = "";
        int encodedLength = "".length();
        int segmentLength = 6;
        int position = -1;
        int keyBase = 64;
        boolean secondPart = false;
        while (true) {
            position++;
            if (encoded.isEmpty()) {
                break;
            }
            char[] chars = encoded.substring(position, position + segmentLength).toCharArray();
            int index = 0;
            do {
                int key;
                switch (index % 7) {
                    case 0:
                        key = 65;
                        break;
                    case 1:
                        key = 115;
                        break;
                    case 2:
                        key = 14;
                        break;
                    case 3:
                        key = 83;
                        break;
                    case 4:
                        key = 7;
                        break;
                    case 5:
                        key = 18;
                        break;
                    default:
                        key = 95;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (keyBase ^ key));
                index++;
            } while (index < chars.length);
            decoded[count++] = new java.lang.String(chars).intern();
            position += segmentLength;
            if (position < encodedLength) {
                segmentLength = encoded.charAt(position);
                continue;
            }
            if (secondPart) {
                break;
            }
            secondPart = true;
            encoded = "";
            encodedLength = "".length();
            segmentLength = 9;
            position = -1;
            keyBase = 81;
        }
        strings = decoded;
    }
    /**
     * Żródłowy plik z keystorem.
     */
    private File file = null;
    /**
     * Żródłowa postać keystora.
     */
    private byte[] data = null;
    /**
     * Nazwa do wyświetlenia (nazwa pliku lub identyfikator keystora).
     */
    private String name;

    /**
     * Tworzy nowe źródło ze wskazaniem pliku.
     * @param file Plik z keystorem.
     */
    public KeyStoreSource(File file) {
        super();
        this.file = file;
        try {
            this.name = (strings[2]) + (file.getCanonicalPath());
        }
        catch (IOException e) {
            this.name = (strings[4]) + (file.getAbsolutePath());
        }
    }

    /**
     * Tworzy nowe źródło z keystorem podanym jako tablica bajtów.
     * @param data Keystor w postaci tablicy bajtów.
     */
    public KeyStoreSource(byte[] data) {
        super();
        this.data = data;
        this.name = (strings[5]) + (UUID.nameUUIDFromBytes(data).toString());
    }

    /**
     * Zwraca nazwę źródła utworzoną ze ścieżki pliku z keystorem lub z identyfikatora UUID wyliczonego z danych keystora.
     * @return Nazwa pliku lub identyfikator keystora.
     */
    public String getName() {
        return name;
    }

    /**
     * Zwraca plik z keystorem.
     * @return Plik z keystorem (jeśli wskazano źródło plikowe) lub <code>null</code>, jeśli nie.
     */
    public File getFile() {
        return file;
    }

    /**
     * Zwraca keystor w postaci tablicy bajtów.
     * @return Tablica bajtów z keystorem (jeśli wskazano w konstruktorze keystor) lub <code>null</code>, jeśli keystor podano poprzez wskazanie pliku.
     */
    public byte[] getData() {
        return data;
    }

    /**
     * Zwraca nazwę do wyświetlenia źródła keystorów.
     * @return String zawierający ścieżkę pliku z keystorem (jeśli go podano) lub stały napis, jeśli keystor podano jako tablicę bajtów.
     */
    public String toString() {
        AbstractXmlNode[] resourceTable = ProviderException.getResourceTable();
        File f = file;
        if (resourceTable != null) {
            if (f == null) {
                return (strings[6]);
            }
            f = file;
        }
        return f.getAbsolutePath();
    }

    /**
     * Otwiera strumień dla źródła keystora.
     * @return InputStream ze źródłem keystora.
     * @throws FileNotFoundException Jeśli podany plik keystora nie istnieje lub nie mamy praw odczytu.
     */
    public InputStream openStream()
        throws FileNotFoundException
    {
        if (file != null) {
            return new FileInputStream(file);
        }
        else {
            return new ByteArrayInputStream(data);
        }
    }

    /**
     * Próbuje wczytać keystor i go zwrócić.
     * @param password Hasło dostępu.
     * @return Wczytany keystor.
     * @throws ProviderException Gdy nie udało się wczytać keystora.
     * @throws FileNotFoundException Gdy plik keystora nie istnieje lub nie można go odczytać.
     */
    public KeyStore loadKeyStore(char[] password)
        throws FileNotFoundException, ProviderException
    {
        AbstractXmlNode[] resourceTable = ProviderException.getResourceTable();
        KeyStore keyStore;
        InputStream inputStream = null;
        keyStore = null;
        try {
            inputStream = new BufferedInputStream(openStream());
            keyStore = KeyStore.getInstance(strings[0]);
            keyStore.load(inputStream, password);
        }
        catch (FileNotFoundException e) {
            throw e;
        }
        catch (Exception e_1) {
            try {
                inputStream = new BufferedInputStream(openStream());
                keyStore = KeyStore.getInstance(strings[3], strings[1]);
                keyStore.load(inputStream, password);
            }
            catch (Exception e_2) {
                throw new ProviderException(e_1.getMessage());
            }
        }
        finally {
            if (resourceTable == null || inputStream != null) {
                try {
                    inputStream.close();
                }
                catch (IOException e_3) {
                    e_3.printStackTrace();
                }
            }
        }
        return keyStore;
    }

    /**
     * Próbuje wczytać keystor i go zwrócić.
     * @param file Plik keystora.
     * @param password Hasło dostępu.
     * @return Wczytany keystor.
     * @throws ProviderException Gdy nie udało się wczytać keystora.
     * @throws FileNotFoundException Gdy plik keystora nie istnieje lub nie można go odczytać.
     */
    public static KeyStore loadKeyStore(File file, char[] password)
        throws FileNotFoundException, ProviderException
    {
        return new KeyStoreSource(file).loadKeyStore(password);
    }
}
