package pl.com.galmelix.crypto.library.interfaces;

/**
 * Told when an adapter begins and ends an action (the action ids are the adapters' own).
 */
public interface IAdapterActionListener {

	void beginAction(int actionId);

	void endAction(int actionId);
}
