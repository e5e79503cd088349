package pl.com.galmelix.crypto.provider;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import pl.com.galmelix.crypto.provider.interfaces.IPasswordHandler;
import pl.com.galmelix.crypto.provider.toolkit.TokenDescription;

/**
 * Przechowuje hasła (PIN) do kluczy i tokenów podane przez obiekt obsługi haseł.
 * Hasło jest trzymane w postaci ukrytej i ważne przez podaną liczbę użyć;
 * gdy go brak albo zostało odrzucone, kontener pyta obiekt obsługi haseł.
 */
public class PasswordContainer {

	/**
	 * Kod błędu, gdy obiekt obsługi haseł nie podał hasła.
	 */
	public static final int NO_PASSWORD_CODE = 3001;

	private final IPasswordHandler passwordHandler;
	private final char[] scrambleKey;
	private final List<CachedPassword> passwords = new ArrayList<CachedPassword>();

	public PasswordContainer(IPasswordHandler passwordHandler) {
		this.passwordHandler = passwordHandler;
		SecureRandom random = new SecureRandom();
		// Each character is in 1..65534, because nextInt gives 0..65533 and 1 is added. The key
		// never holds '\0'.
		scrambleKey = new char[16];
		for (int i = 0; i < scrambleKey.length; i++) {
			scrambleKey[i] = (char) (1 + random.nextInt(Character.MAX_VALUE - 1));
		}
	}

	/**
	 * Zwraca klucz, którym kontener ukrywa przechowywane hasła.
	 */
	public static char[] getPassword(PasswordContainer container) {
		// Returns the key array itself, not a copy. Changing it changes the key used for every
		// stored password.
		return container.scrambleKey;
	}

	/**
	 * Zwraca hasło do klucza. Przy ponownej próbie (hasło odrzucone) zawsze pyta obiekt obsługi haseł.
	 */
	public synchronized char[] getPassword(KeyCertInfo kci, boolean isRetry) throws PasswordException {
		// On a retry the stored password is skipped, because it was rejected.
		CachedPassword cached = isRetry ? null : find(kci, null);
		if (cached == null) {
			// Drops any stale entry, so only what the handler stores now can match.
			clearPassword(kci);
			if (passwordHandler != null) {
				// The handler gets this container so it can store its answer through
				// setPasswordValidity. The answer is then looked up again below.
				passwordHandler.getPassword(kci, this, isRetry);
			}
			cached = find(kci, null);
		}
		// Reached when there is no handler or the handler stored nothing usable.
		if (cached == null) {
			throw new PasswordException("No password given for the key", NO_PASSWORD_CODE);
		}
		return use(cached);
	}

	/**
	 * Zwraca hasło do tokena. Przy ponownej próbie (hasło odrzucone) zawsze pyta obiekt obsługi haseł.
	 */
	public synchronized char[] getPassword(TokenDescription token, boolean isRetry) throws PasswordException {
		CachedPassword cached = isRetry ? null : find(null, token);
		if (cached == null) {
			clearPassword(token);
			if (passwordHandler != null) {
				passwordHandler.getPassword(token, this, isRetry);
			}
			cached = find(null, token);
		}
		if (cached == null) {
			throw new PasswordException("No password given for the token", NO_PASSWORD_CODE);
		}
		return use(cached);
	}

	/**
	 * Zapamiętuje hasło do klucza na podaną liczbę użyć.
	 */
	public synchronized void setPasswordValidity(KeyCertInfo kci, char[] password, int useCount) {
		// Replaces earlier entries, so each key keeps at most one password.
		clearPassword(kci);
		store(kci, null, password, useCount);
	}

	/**
	 * Zapamiętuje hasło do tokena na podaną liczbę użyć.
	 */
	public synchronized void setPasswordValidity(TokenDescription token, char[] password, int useCount) {
		clearPassword(token);
		store(null, token, password, useCount);
	}

	public synchronized void clearPassword(KeyCertInfo kci) {
		remove(kci, null);
	}

	public synchronized void clearPassword(TokenDescription token) {
		remove(null, token);
	}

	private void store(KeyCertInfo kci, TokenDescription token, char[] password, int useCount) {
		// A null password or a use count of 0 or less stores nothing, so the next getPassword asks
		// the handler again.
		if (password == null || useCount <= 0) {
			return;
		}
		CachedPassword cached = new CachedPassword(this);
		cached.setKeyCertInfo(kci);
		cached.setTokenDescription(token);
		cached.setPassword(password);
		cached.setUseCount(useCount);
		passwords.add(cached);
	}

	private char[] use(CachedPassword cached) {
		char[] password = cached.getPassword();
		cached.setLastUsed(new Date());
		// With a use count of 1, the first use returns the password and removes the entry. The
		// next call asks the handler.
		cached.decrementUseCount();
		if (cached.getUseCount() <= 0) {
			cached.setPassword(null);
			// The returned array is still held by the caller after the entry is dropped.
			passwords.remove(cached);
		}
		return password;
	}

	private CachedPassword find(KeyCertInfo kci, TokenDescription token) {
		for (CachedPassword cached : passwords) {
			if (matches(cached, kci, token)) {
				return cached;
			}
		}
		return null;
	}

	private void remove(KeyCertInfo kci, TokenDescription token) {
		Iterator<CachedPassword> it = passwords.iterator();
		while (it.hasNext()) {
			CachedPassword cached = it.next();
			if (matches(cached, kci, token)) {
				cached.setPassword(null);
				it.remove();
			}
		}
	}

	private static boolean matches(CachedPassword cached, KeyCertInfo kci, TokenDescription token) {
		if (kci != null) {
			KeyCertInfo other = cached.getKeyCertInfo();
			if (other == null) {
				return false;
			}
			// Matches by identity or by equal encoded certificate, so two KeyCertInfo objects for
			// the same certificate share one password. An entry with no certificate matches only
			// the same object.
			return other == kci || (other.getCert() != null && Arrays.equals(other.getCert(), kci.getCert()));
		}
		TokenDescription other = cached.getTokenDescription();
		// Key entries have no token, so key and token lookups never match each other's entries. A
		// null token matches nothing.
		return token != null && other != null && (other == token || other.equals(token));
	}
}
