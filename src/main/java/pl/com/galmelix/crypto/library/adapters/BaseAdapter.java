/*
 * Base for adapters that holds an action listener, a certificate info wrapper factory built when
 * the adapter is created, and a password container. It forwards begin and end notifications for
 * numbered actions to the listener, checking the active flag kept by AdapterState.
 */
package pl.com.galmelix.crypto.library.adapters;

import pl.com.galmelix.crypto.library.interfaces.IAdapterActionListener;
import pl.com.galmelix.crypto.library.wrappers.CertificateInfoWrapperFactory;
import pl.com.galmelix.crypto.provider.PasswordContainer;

public abstract class BaseAdapter
{
	public final int DEFAULT_LIMIT = 2999;
	
	protected IAdapterActionListener actionListener = null;

	public void notifyBeginAction(int actionId)
	{
		if (!AdapterState.isActive() || actionListener != null)
			actionListener.beginAction(actionId);
	}

	public void notifyEndAction(int actionId)
	{
		if (!AdapterState.isActive() || actionListener != null)
			actionListener.endAction(actionId);
	}

	protected void setActionListener(IAdapterActionListener actionListener)
	{
		this.actionListener = actionListener;
	}
	
	/**
	 * Built here when the adapter is created, unlike AdapterState, where the factory stays null
	 * until it is set.
	 */
	protected CertificateInfoWrapperFactory certificateInfoWrapperFactory = new CertificateInfoWrapperFactory();

	protected PasswordContainer passwordContainer = null;
	
	public PasswordContainer getPasswordContainer()
	{
		return passwordContainer;
	}
}
