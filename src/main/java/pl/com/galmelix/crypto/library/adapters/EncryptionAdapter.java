/*
 * Abstract base for encryption adapters. Subclasses encrypt and decrypt files named by URI and
 * data given as input and output streams, each returning an EncryptingResultWrapper, and list
 * issuer and serial number entries from a URI or from input data. The class keeps properties, a
 * result wrapper, a password container and an action listener, and gates begin and end
 * notifications on AdapterState's shared flag.
 */
package pl.com.galmelix.crypto.library.adapters;

import java.net.URI;
import java.util.List;

import pl.com.galmelix.crypto.library.interfaces.IAdapterActionListener;
import pl.com.galmelix.crypto.library.properties.EncryptingProperties;
import pl.com.galmelix.crypto.library.wrappers.EncryptingResultWrapper;
import pl.com.galmelix.crypto.library.wrappers.IssuerAndSerialNumberWrapper;
import pl.com.galmelix.crypto.provider.PasswordContainer;
import pl.com.galmelix.transport.InputData;
import pl.com.galmelix.transport.OutputData;

public abstract class EncryptionAdapter
{
	
	/**
	 * There is no setter here, so only subclasses or code in the same package assign the
	 * properties.
	 */
	protected EncryptingProperties properties;

	/**
	 * Null until setResultWrapper supplies a wrapper.
	 */
	protected EncryptingResultWrapper resultWrapper = null;

	protected PasswordContainer passwordContainer = null;

	public void setResultWrapper(EncryptingResultWrapper resultWrapper)
	{
		this.resultWrapper = resultWrapper;
	}
	
	private IAdapterActionListener actionListener = null;

	public void setActionListener(IAdapterActionListener actionListener)
	{
		this.actionListener = actionListener;
	}

	protected void notifyBeginAction(int actionId)
	{
		if (!AdapterState.isActive() || actionListener != null)
			actionListener.beginAction(actionId);
	}

	protected void notifyEndAction(int actionId)
	{
		if (AdapterState.isInactive() || actionListener != null)
			actionListener.endAction(actionId);
	}

	/**
	 * The four encrypt and decrypt methods declare no checked exceptions, so results come back
	 * through the returned wrapper.
	 */
	public abstract EncryptingResultWrapper encryptFile(URI sourceURI, URI targetURI);

	public abstract EncryptingResultWrapper decryptFile(URI sourceURI, URI targetURI);

	public abstract EncryptingResultWrapper encryptData(InputData inputData, OutputData outputData);

	public abstract EncryptingResultWrapper decryptData(InputData inputData, OutputData outputData);

	/**
	 * Unlike the encrypt and decrypt methods, the two listing methods may throw checked
	 * exceptions, which callers must handle.
	 */
	public abstract List<IssuerAndSerialNumberWrapper> listIssuersFromUri(URI publicKeyUri) throws Exception;

	public abstract List<IssuerAndSerialNumberWrapper> listIssuersFromData(InputData inputData) throws Exception;
	
	public PasswordContainer getPasswordContainer()
	{
		return passwordContainer;
	}
	
}
