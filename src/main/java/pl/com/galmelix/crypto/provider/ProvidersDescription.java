/*
 * Holds the software and hardware provider lists together with an optional map of PKCS#12
 * passwords keyed by string. The getters return new arrays copied from the lists. The bulk setters
 * and addProvider append to the lists instead of replacing them. The map stays null until
 * setP12Passwords is called.
 */
package pl.com.galmelix.crypto.provider;

import java.util.ArrayList;
import java.util.Map;

import pl.com.galmelix.xml.AbstractXmlNode;

public class ProvidersDescription {

	private ArrayList<SoftwareProvider> softwareProviders = new ArrayList<SoftwareProvider>();
	private ArrayList<HardwareProvider> hardwareProviders = new ArrayList<HardwareProvider>();
	private Map<String, char[]> p12Passwords = null;

	public HardwareProvider[] getHardwareProviders() {
		// The array is sized to the list, so toArray fills it and returns this same array.
		HardwareProvider[] result = new HardwareProvider[hardwareProviders.size()];
		return hardwareProviders.toArray(result);
	}

	public void setHardwareProviders(HardwareProvider[] providers) {
		AbstractXmlNode[] table = ProviderException.getResourceTable();

		// When the resource table is null the loop breaks after the first element, so only
		// providers[0] is added. An empty array adds nothing, and a null array throws
		// NullPointerException.
		for (int i = 0; i < providers.length; i++) {
			hardwareProviders.add(providers[i]);
			if (table == null)
				break;
		}
	}

	public SoftwareProvider[] getSoftwareProviders() {
		SoftwareProvider[] result = new SoftwareProvider[softwareProviders.size()];
		return softwareProviders.toArray(result);
	}

	public void setSoftwareProviders(SoftwareProvider[] providers) {
		AbstractXmlNode[] table = ProviderException.getResourceTable();

		for (int i = 0; i < providers.length; i++) {
			softwareProviders.add(providers[i]);
			if (table == null)
				break;
		}
	}

	public void addProvider(SoftwareProvider provider) {
		softwareProviders.add(provider);
	}

	public void addProvider(HardwareProvider provider) {
		hardwareProviders.add(provider);
	}

	/**
	 * The map reference itself is stored, so later changes made through the caller's map show
	 * through getP12Passwords.
	 */
	public void setP12Passwords(Map<String, char[]> map) {
		p12Passwords = map;
	}

	public Map<String, char[]> getP12Passwords() {
		return p12Passwords;
	}

}
