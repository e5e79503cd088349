package pl.com.galmelix.crypto.provider.interfaces;

import pl.com.galmelix.crypto.provider.KeyCertInfo;
import pl.com.galmelix.crypto.provider.PasswordContainer;
import pl.com.galmelix.crypto.provider.PasswordException;
import pl.com.galmelix.crypto.provider.toolkit.TokenDescription;

/**
 * Obsługa haseł: dostarcza hasło (PIN) do klucza lub tokena, zapisując je w kontenerze
 * metodą {@link PasswordContainer#setPasswordValidity}.
 */
public interface IPasswordHandler {

	/**
	 * Dostarcza hasło do klucza.
	 *
	 * @param keyCertInfo klucz, do którego potrzebne jest hasło
	 * @param container kontener, w którym należy zapisać hasło
	 * @param isRetry true, gdy poprzednio podane hasło zostało odrzucone
	 */
	void getPassword(KeyCertInfo keyCertInfo, PasswordContainer container, boolean isRetry) throws PasswordException;

	/**
	 * Dostarcza hasło do tokena.
	 *
	 * @param tokenDescription token, do którego potrzebne jest hasło
	 * @param container kontener, w którym należy zapisać hasło
	 * @param isRetry true, gdy poprzednio podane hasło zostało odrzucone
	 */
	void getPassword(TokenDescription tokenDescription, PasswordContainer container, boolean isRetry) throws PasswordException;

	/**
	 * Ustawia dopuszczalną liczbę prób podania hasła.
	 */
	void setMaxPasswordCount(int count);
}
