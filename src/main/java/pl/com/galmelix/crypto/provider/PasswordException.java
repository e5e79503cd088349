package pl.com.galmelix.crypto.provider;

/**
 * Błąd pobrania hasła (PIN) do klucza lub tokena: hasło odrzucone,
 * brak hasła albo rezygnacja użytkownika.
 */
public class PasswordException extends Exception {

	private static final long serialVersionUID = 4031526984410279517L;

	/**
	 * For example, PasswordContainer.NO_PASSWORD_CODE (3001).
	 */
	private final int code;

	public PasswordException(String message, int code) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
