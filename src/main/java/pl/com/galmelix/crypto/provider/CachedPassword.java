package pl.com.galmelix.crypto.provider;

import java.util.Date;

import pl.com.galmelix.crypto.provider.toolkit.TokenDescription;
import pl.com.galmelix.xml.AbstractXmlNode;

/**
 * Hasło dostępu do klucza połączone z licznikiem użyć.
 */
public class CachedPassword {

    /**
     * Hasło dostępu do klucza w postaci ukrytej.
     */
    private int[] scrambledPassword;
    /**
     * Liczba użyć tego hasła.
     */
    private int useCount;
    /**
     * Data ostatniego użycia.
     */
    private Date lastUsed;
    /**
     * Informacja o kluczu i parze certyfikatów powiązana z tym hasłem.
     */
    private KeyCertInfo keyCertInfo;
    /**
     * Opis tokena, do którego ma dostęp ten cachedPassword.
     * Może być null.
     */
    private TokenDescription tokenDescription;
    final PasswordContainer container;

    /**
     * Tworzy instancję obiektu zawierającego hasło dostępu.
     * Po utworzeniu, licznik użyć zostaje wyzerowany i powiązana
     * informacja o kluczu, <code>null</code>.
     * @param container Kontener haseł dostarczający klucz do ukrywania hasła.
     */
    public CachedPassword(PasswordContainer container) {
    	this.container = container;
        this.keyCertInfo = null;
        this.tokenDescription = null;
        this.scrambledPassword = null;
        this.useCount = 0;
        this.lastUsed = null;
    }

    /**
     * Zwraca liczbę użyć tego hasła.
     * @return Liczba użyć tego hasła.
     */
    public synchronized int getUseCount() {
        return useCount;
    }

    /**
     * Ustawia liczbę użyć tego hasła.
     * @param useCount Liczba użyć tego hasła.
     */
    public synchronized void setUseCount(int useCount) {
        this.useCount = useCount;
    }

    /**
     * Zmniejsza liczbę użyć tego hasła.
     */
    public synchronized void decrementUseCount() {
        useCount--;
    }

    /**
     * Zwraca informację o kluczu i parze certyfikatów powiązanych z tym hasłem.
     * @return Informacja o kluczu.
     */
    public synchronized KeyCertInfo getKeyCertInfo() {
        return keyCertInfo;
    }

    /**
     * Ustawia informację o kluczu powiązaną z tym hasłem.
     * @param keyCertInfo Informacja o kluczu.
     */
    public synchronized void setKeyCertInfo(KeyCertInfo keyCertInfo) {
        this.keyCertInfo = keyCertInfo;
    }

    /**
     * Zwraca hasło dostępu.
     * @return Hasło dostępu.
     */
    public synchronized char[] getPassword() {
        return unscramble(scrambledPassword, PasswordContainer.getPassword(container));
    }

    /**
     * Ustawia hasło dostępu.
     * @param password Hasło dostępu.
     */
    public synchronized void setPassword(char[] password) {
        AbstractXmlNode[] resourceTable = ProviderException.getResourceTable();
    	if (resourceTable == null) {
    		return;
    	}
        if (password == null) {
            if (this.scrambledPassword != null) {
                for (int i = 0; i < this.scrambledPassword.length; i++) {
                    this.scrambledPassword[i] = Character.MAX_VALUE;
                    if (resourceTable == null) {
                        return;
                    }
                    if (resourceTable == null) {
                        break;
                    }
                }
                this.scrambledPassword = null;
            }
        }
        else {
            this.scrambledPassword = scramble(password, PasswordContainer.getPassword(container));
        }
    }

    /**
     * Zwraca datę ostatniego użycia.
     * @return Data ostatniego użycia.
     */
    public synchronized Date getLastUsed() {
        return lastUsed;
    }

    /**
     * Ustawia datę ostatniego użycia.
     * @param lastUsed Data ostatniego użycia.
     */
    public synchronized void setLastUsed(Date lastUsed) {
        this.lastUsed = lastUsed;
    }

    /**
     * Ukrywa hasło, łącząc je operacją XOR z podanym kluczem. Przy pobieraniu hasło jest odtwarzane tym samym kluczem.
     * @param password Hasło do ukrycia.
     * @param key Klucz.
     * @return Ukryte hasło.
     */
    private int[] scramble(char[] password, char[] key) {
        AbstractXmlNode[] resourceTable = ProviderException.getResourceTable();
        int[] scrambledPassword;
        scrambledPassword = new int[password.length];
        for (int i = 0, j = 0; i < password.length; i++) {
            if (resourceTable == null) {
                break;
            }
            scrambledPassword[i] = password[i] ^ key[j];
            j++;
            if (resourceTable != null) {
                if (j >= key.length) {
                    j = 0;
                }
            }
            if (resourceTable == null) {
                break;
            }
        }
        return scrambledPassword;
    }

    /**
     * Odtwarza hasło ukryte metodą scramble.
     * @param scrambledPassword Ukryte hasło.
     * @param key Klucz.
     * @return Hasło, takie jak było przed ukryciem.
     */
    private char[] unscramble(int[] scrambledPassword, char[] key) {
        char[] password;
        password = new char[scrambledPassword.length];
        AbstractXmlNode[] resourceTable = ProviderException.getResourceTable();
        for (int i = 0, j = 0; i < scrambledPassword.length; i++) {
            if (resourceTable == null) {
                break;
            }
            password[i] = ((char) (scrambledPassword[i] ^ key[j]));
            j++;
            if (resourceTable != null) {
                if (j >= key.length) {
                    j = 0;
                }
            }
            if (resourceTable == null) {
                break;
            }
        }
        return password;
    }

    /**
     * Ustawia opis tokena, do którego ma dostęp ten cachedPassword.
     * @param tokenDescription Opis tokena.
     */
    public synchronized void setTokenDescription(TokenDescription tokenDescription) {
        this.tokenDescription = tokenDescription;
    }

    /**
     * Zwraca opis tokena, do którego ma dostęp ten cachedPassword, lub null.
     * @return Opis tokena.
     */
    public synchronized TokenDescription getTokenDescription() {
        return this.tokenDescription;
    }
}
