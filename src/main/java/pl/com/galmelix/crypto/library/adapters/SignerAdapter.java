package pl.com.galmelix.crypto.library.adapters;

import java.net.URI;

import pl.com.galmelix.crypto.library.interfaces.IAdapterActionListener;
import pl.com.galmelix.crypto.library.properties.SigningProperties;
import pl.com.galmelix.crypto.library.wrappers.SigningResultWrapper;
import pl.com.galmelix.crypto.provider.PasswordException;
import pl.com.galmelix.transport.InputData;
import pl.com.galmelix.transport.OutputData;

/**
 * Base of the signers: holds the signing properties of the current job and the result wrapper
 * that the signer fills. The password container, the certificate-info factory, the action
 * listener and the progress steps (notifyBeginAction / notifyEndAction) come from
 * {@link AdapterState}.
 */
public abstract class SignerAdapter extends AdapterState
{
	/**
	 * Nothing in this class sets it; null until set for a job.
	 */
	protected SigningProperties signingProperties = null;

	/**
	 * Null until setResultWrapper is called; the signer writes its outcome into this object.
	 */
	protected SigningResultWrapper signingResult = null;

	public void setResultWrapper(SigningResultWrapper signingResult)
	{
		this.signingResult = signingResult;
	}

	public void addActionListener(IAdapterActionListener actionListener)
	{
		setActionListener(actionListener);
	}

	/**
	 * Signs the data at the first location and writes the signature to the second.
	 */
	public abstract void sign(URI inputLocation, URI outputLocation, SigningProperties properties) throws PasswordException, Exception;

	/**
	 * Signs the input data and writes the signature to the output data.
	 */
	public abstract void sign(InputData inputData, OutputData outputData, SigningProperties properties) throws PasswordException, Exception;
}
