package pl.com.galmelix.crypto.provider.hardware;

import iaik.pkcs.pkcs11.DefaultInitializeArgs;
import iaik.pkcs.pkcs11.Module;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.State;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import pl.com.galmelix.crypto.provider.PasswordException;
import pl.com.galmelix.crypto.provider.ProviderException;
import pl.com.galmelix.crypto.provider.interfaces.IPrivateProvider;
import pl.com.galmelix.crypto.provider.toolkit.DeviceStatus;

/**
 * Podstawa dostawców korzystających z biblioteki PKCS#11 wskazanej ścieżką.
 * Biblioteka jest inicjowana raz na proces (wspólny moduł na ścieżkę), a każdy wątek
 * dostaje własną sesję w każdym gnieździe; {@link #closeThreadSession(long)} zamyka sesje wątku.
 */
public abstract class LibraryProvider implements IPrivateProvider {

	/**
	 * Liczba prób podania PIN-u, po której logowanie kończy się błędem hasła.
	 */
	public static final int MAX_PIN_ATTEMPTS = 3;

	/**
	 * Podstawa kodów błędów PKCS#11 (jak w {@link ProviderException#getCode()}).
	 */
	public static final int ERROR_CODE_BASE = 3200;

	/**
	 * Shared by all instances and keyed by library path, guarded by locking on the map. Entries
	 * are never removed, so a library is initialized at most once per process.
	 */
	private static final Map<String, Module> modules = new HashMap<String, Module>();

	/**
	 * Źródło PIN-u do logowania: kontener haseł pytany o klucz lub o token.
	 */
	protected interface PinSource {

		/**
		 * isRetry is true after the previous PIN was rejected.
		 */
		char[] getPin(boolean isRetry) throws PasswordException;

		/**
		 * Called after a rejected PIN, so the next getPin must not hand back the same one.
		 */
		void clearPin();
	}

	private final String libraryPath;
	private Module module = null;
	/**
	 * Maps thread id to (slot id to session), guarded by this instance's lock. Thread ids can be
	 * reused after a thread ends, so a new thread may inherit sessions unless closeThreadSession
	 * was called.
	 */
	private final Map<Long, Map<Long, Session>> threadSessions = new HashMap<Long, Map<Long, Session>>();
	private boolean closeSessionMode = false;
	/**
	 * Any negative value means all slots, since the filter only applies when slot >= 0.
	 */
	private long slot = -1;

	protected LibraryProvider(String libraryPath) {
		this.libraryPath = libraryPath;
	}

	@Override
	public synchronized void open() throws ProviderException, IOException {
		// A second open is a no-op.
		if (module != null) {
			return;
		}
		synchronized (modules) {
			Module m = modules.get(libraryPath);
			if (m == null) {
				m = Module.getInstance(libraryPath);
				try {
					m.initialize(new DefaultInitializeArgs());
				} catch (PKCS11Exception e) {
					// An already initialized library is reused instead of failing.
					if (e.getErrorCode() != PKCS11Constants.CKR_CRYPTOKI_ALREADY_INITIALIZED) {
						throw new ProviderException(e);
					}
				} catch (TokenException e) {
					// A plain TokenException carries no PKCS#11 code, so only its message is kept.
					throw new ProviderException(e.getMessage());
				}
				modules.put(libraryPath, m);
			}
			module = m;
		}
	}

	@Override
	public synchronized void close() throws ProviderException {
		if (module == null) {
			return;
		}
		// Closes the sessions of every thread, not only the caller's.
		for (Map<Long, Session> sessions : threadSessions.values()) {
			closeAll(sessions);
		}
		threadSessions.clear();
		// the module stays initialized for the process: the JDK's PKCS#11 wrapper keeps one
		// library object per path and initializes it only once
		module = null;
	}

	/**
	 * Zamyka sesje otwarte przez wątek o podanym identyfikatorze.
	 */
	public synchronized void closeThreadSession(long threadId) {
		// The entry is removed first, so the map never keeps closed sessions.
		Map<Long, Session> sessions = threadSessions.remove(Long.valueOf(threadId));
		if (sessions != null) {
			closeAll(sessions);
		}
	}

	@Override
	public String getLibraryName() {
		return libraryPath;
	}

	/**
	 * Ogranicza dostawcę do jednego gniazda (-1 - wszystkie gniazda).
	 */
	public void setSlot(long slot) {
		this.slot = slot;
	}

	public long getSlot() {
		return slot;
	}

	@Override
	public boolean isHardware() {
		return true;
	}

	@Override
	public boolean isCloseSessionMode() {
		return closeSessionMode;
	}

	@Override
	public void setCloseSessionMode(boolean closeSessionMode) {
		this.closeSessionMode = closeSessionMode;
	}

	/**
	 * @return true, gdy w którymś gnieździe jest zainicjowany token
	 */
	@Override
	public boolean isCardInReader() throws ProviderException, IOException {
		open();
		return !getTokenSlots().isEmpty();
	}

	/**
	 * Sprawdza, czy bibliotekę da się otworzyć i czy jest w niej token.
	 */
	@Override
	public DeviceStatus checkDevice() {
		try {
			open();
			return new DeviceStatus(!getTokenSlots().isEmpty(), 0, null);
		} catch (ProviderException e) {
			// The provider's own error code is kept; any other failure is reported as
			// CKR_GENERAL_ERROR.
			return new DeviceStatus(false, e.getErrorCode(), e.getMessage());
		} catch (Exception e) {
			return new DeviceStatus(false, PKCS11Constants.CKR_GENERAL_ERROR, e.getMessage());
		}
	}

	protected synchronized Module getModule() throws ProviderException {
		// After close() the library is reopened on demand.
		if (module == null) {
			try {
				open();
			} catch (IOException e) {
				throw new ProviderException(e.getMessage());
			}
		}
		return module;
	}

	/**
	 * @return gniazda z zainicjowanym tokenem (z ograniczeniem do wybranego gniazda)
	 */
	protected List<Slot> getTokenSlots() throws ProviderException {
		List<Slot> result = new ArrayList<Slot>();
		try {
			// true lists only slots with a token present.
			for (Slot s : getModule().getSlotList(true)) {
				if (slot >= 0 && s.getSlotID() != slot) {
					continue;
				}
				if (s.getToken().getTokenInfo().isTokenInitialized()) {
					result.add(s);
				}
			}
		} catch (TokenException e) {
			throw translate(e);
		}
		return result;
	}

	protected Slot findSlot(long slotId) throws ProviderException {
		for (Slot s : getTokenSlots()) {
			if (s.getSlotID() == slotId) {
				return s;
			}
		}
		// Also thrown when the slot is outside the slot filter or its token is not initialized.
		ProviderException ex = new ProviderException("No token in slot " + slotId);
		ex.setErrorCode(PKCS11Constants.CKR_SLOT_ID_INVALID);
		throw ex;
	}

	/**
	 * @return sesja (odczyt i zapis) bieżącego wątku w gnieździe, otwierana przy pierwszym użyciu
	 */
	protected synchronized Session getSession(long slotId) throws ProviderException {
		Long threadId = Long.valueOf(Thread.currentThread().getId());
		Map<Long, Session> sessions = threadSessions.get(threadId);
		if (sessions == null) {
			sessions = new HashMap<Long, Session>();
			threadSessions.put(threadId, sessions);
		}
		Session session = sessions.get(Long.valueOf(slotId));
		if (session == null) {
			try {
				// A serial read-write session with no notification callback.
				session = findSlot(slotId).getToken().openSession(Token.SessionType.SERIAL_SESSION,
						Token.SessionReadWriteBehavior.RW_SESSION, null, null);
			} catch (TokenException e) {
				throw translate(e);
			}
			sessions.put(Long.valueOf(slotId), session);
		}
		return session;
	}

	/**
	 * Zamyka sesję bieżącego wątku w gnieździe, gdy dostawca pracuje w trybie zamykania sesji.
	 */
	protected synchronized void releaseSession(long slotId) {
		// Outside close-session mode the session stays open for this thread's next call.
		if (!closeSessionMode) {
			return;
		}
		Map<Long, Session> sessions = threadSessions.get(Long.valueOf(Thread.currentThread().getId()));
		if (sessions == null) {
			return;
		}
		Session session = sessions.remove(Long.valueOf(slotId));
		if (session != null) {
			try {
				session.closeSession();
			} catch (TokenException e) {
				// A close failure is only printed; the session is still dropped from the map.
				e.printStackTrace();
			}
		}
	}

	protected static boolean isLoggedIn(Session session) throws ProviderException {
		try {
			State state = session.getSessionInfo().getState();
			// Both the read-write and read-only user states count as logged in.
			return State.RW_USER_FUNCTIONS.equals(state) || State.RO_USER_FUNCTIONS.equals(state);
		} catch (TokenException e) {
			throw translate(e);
		}
	}

	/**
	 * Loguje użytkownika do tokena sesji PIN-em ze źródła. Odrzucony PIN jest usuwany
	 * ze źródła i źródło jest pytane ponownie; po {@link #MAX_PIN_ATTEMPTS} próbach
	 * zgłaszany jest błąd hasła, tak jak gdy źródło nie poda PIN-u.
	 */
	protected static void login(Session session, PinSource pinSource) throws ProviderException, PasswordException {
		// An already logged-in session never asks the source for a PIN.
		if (isLoggedIn(session)) {
			return;
		}
		boolean isRetry = false;
		PKCS11Exception last = null;
		for (int attempt = 0; attempt < MAX_PIN_ATTEMPTS; attempt++) {
			char[] pin = pinSource.getPin(isRetry);
			try {
				session.login(Session.UserType.USER, pin);
				return;
			} catch (PKCS11Exception e) {
				long code = e.getErrorCode();
				// Login state is shared by the token's sessions, so this counts as success.
				if (code == PKCS11Constants.CKR_USER_ALREADY_LOGGED_IN) {
					return;
				}
				// Only PIN errors are retried; any other error is thrown at once and the PIN is
				// kept.
				if (code != PKCS11Constants.CKR_PIN_INCORRECT && code != PKCS11Constants.CKR_PIN_INVALID
						&& code != PKCS11Constants.CKR_PIN_LEN_RANGE) {
					throw new ProviderException(e);
				}
				last = e;
				pinSource.clearPin();
				isRetry = true;
			} catch (TokenException e) {
				throw translate(e);
			}
		}
		// last is never null here, because the loop only continues after a PIN error.
		ProviderException translated = new ProviderException(last);
		throw new PasswordException(translated.getMessage(), translated.getCode());
	}

	protected static void logout(Session session) throws ProviderException {
		try {
			if (isLoggedIn(session)) {
				session.logout();
			}
		} catch (PKCS11Exception e) {
			// The user may have been logged out between the check and the call, so this code is
			// ignored.
			if (e.getErrorCode() != PKCS11Constants.CKR_USER_NOT_LOGGED_IN) {
				throw new ProviderException(e);
			}
		} catch (TokenException e) {
			throw translate(e);
		}
	}

	protected static ProviderException translate(TokenException e) {
		if (e instanceof PKCS11Exception) {
			return new ProviderException((PKCS11Exception) e);
		}
		return new ProviderException(e.getMessage());
	}

	protected static String trim(String value) {
		return value == null ? null : value.trim();
	}

	private static void closeAll(Map<Long, Session> sessions) {
		Iterator<Session> it = sessions.values().iterator();
		while (it.hasNext()) {
			try {
				it.next().closeSession();
			} catch (TokenException e) {
				e.printStackTrace();
			}
			// Removed even when closing fails, so the map always ends up empty.
			it.remove();
		}
	}
}
