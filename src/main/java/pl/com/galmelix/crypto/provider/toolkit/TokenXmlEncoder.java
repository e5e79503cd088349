package pl.com.galmelix.crypto.provider.toolkit;

import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

import org.mozilla.jss.asn1.InvalidBERException;

import pl.com.galmelix.crypto.provider.KeyCertInfo;
import pl.com.galmelix.crypto.settings.HardwareProviderConfig;
import pl.com.galmelix.xml.AbstractXmlNode;
import pl.com.galmelix.xml.XmlWriter;
import pl.com.galmelix.xml.tasks.Certificate;
import pl.com.galmelix.xml.tasks.Issuer;
import pl.com.galmelix.xml.tasks.Serial;
import pl.com.galmelix.xml.tasks.Subject;

public class TokenXmlEncoder
{
	public TokenXmlEncoder ()
	{
		enabled = true;
		sequence = 0;
		certificates = new TreeMap<Long, List<KeyCertInfo>>();
		names = new TreeMap<Long, String>();
	}
	
	/**
	 * Opis tokena
	 * 
	 * @return String
	 */
	public String getDescription ()
	{
		return description;
	}

	/**
	 * @param description Opis tokena
	 */
	public void setDescription (String description)
	{
		this.description = description;
	}
	private String description = "";

	/**
	 * Etykieta tokena
	 * 
	 * @return String
	 */
	public String getLabel ()
	{
		return label;
	}

	/**
	 * Ustawia etykietę tokena
	 * @param label Etykieta
	 */
	public void setLabel (String label)
	{
		this.label = label;
	}
	private String label = "";

	/**
	 * Czy obsługa tokena jest włączona?
	 */
	private boolean enabled;

	/**
	 * Numer id. tokena
	 */
	private int sequence;

	/**
	 * Numer id. tokena
	 * @return Liczba int
	 */
	public int getSequence ()
	{
		return sequence;
	}

	/**
	 * Ustawia numer id. tokena
	 * @param sequence Liczba int
	 */
	public void setSequence (int sequence)
	{
		this.sequence = sequence;
	}
	
	/**
	 * Zbiór list certyfikatów z kolejnymi slotami tokena.
	 */
	private TreeMap<Long, List<KeyCertInfo>> certificates;

	/**
	 * Nazwy slotów tokena; klucze odpowiadają kluczom w <code>certificates</code>.
	 */
	private TreeMap<Long, String> names;
	
	/**
	 * Producent tokena
	 */
	private String manufacturer;
	
	/**
	 * Model tokena
	 */
	private String model;

	/**
	 * Mechanizmy bezpieczeństwa
	 */
	private Mechanism mechanism;
	
	private static final String[] strings;

	// Dekodowanie zaszyfrowanych napisów
	static
	{
		String[] decoded = new String[19];
		int count = 0;
		String encoded = "";
		int length = encoded.length();
		int chunkLength = 5;
		int offset = -1;
		int key = 23;
		boolean secondPart = false;
		while (true)
		{
			offset++;
			if (encoded.isEmpty()) {
				break;
			}
			decoded[count++] = decode(encoded.substring(offset, offset + chunkLength), key);
			if ((offset += chunkLength) < length)
			{
				chunkLength = encoded.charAt(offset);
				continue;
			}
			if (secondPart)
			{
				break;
			}
			encoded = "";
			length = encoded.length();
			chunkLength = 6;
			offset = -1;
			key = 111;
			secondPart = true;
		}
		strings = decoded;
	}

	private static String decode (String chunk, int key)
	{
		char[] chars = chunk.toCharArray();
		int index = 0;
		while (index < chars.length) {
			int mask;
			switch (index % 7)
			{
				case 0:
					mask = 104;
					break;
				case 1:
					mask = 25;
					break;
				case 2:
					mask = 109;
					break;
				case 3:
					mask = 73;
					break;
				case 4:
					mask = 35;
					break;
				case 5:
					mask = 93;
					break;
				default:
					mask = 95;
					break;
			}
			chars[index] = (char) (chars[index] ^ (key ^ mask));
			index++;
		}
		return new String(chars).intern();
	}

	/**
	 * Zwraca producenta tokena.
	 * 
	 * @return Nazwa producenta.
	 */
	public String getManufacturer ()
	{
		return manufacturer;
	}

	/**
	 * Ustawia producenta tokena.
	 * @param manufacturer Nazwa producenta
	 */
	public void setManufacturer (String manufacturer)
	{
		this.manufacturer = manufacturer;
	}

	public String getModel ()
	{
		return model;
	}

	/**
	 * Ustawia typ modelu tokena
	 *  
	 * @param model Model tokena
	 */
	public void setModel (String model)
	{
		this.model = model;
	}

	/**
	 * Pobiera mechanizm.
	 * 
	 * @return Obiekt mechanizmu.
	 */
	public Mechanism getMechanism ()
	{
		return mechanism;
	}

	/**
	 * Ustawia mechanizm.
	 * 
	 * @param mechanism Obiekt mechanizmu.
	 */
	public void setMechanism (Mechanism mechanism)
	{
		this.mechanism = mechanism;
	}

	/**
	 * Mapa z listami certyfikatów 
	 * 
	 * @return Mapa list.
	 */
	public TreeMap<Long, List<KeyCertInfo>> getCertificates ()
	{
		return certificates;
	}
	
	/**
	 * Mapa z listami certyfikatów
	 * 
	 * @param certificates Mapa list.
	 */

	public void setCertificates (TreeMap<Long, List<KeyCertInfo>> certificates)
	{
		String[] keys = ToolkitItem.getKeys();
		this.certificates.clear();
		TreeMap<Long, List<KeyCertInfo>> target = certificates;
		if (keys != null)
		{
			if (certificates == null)
			{
				return;
			}
			target = this.certificates;
		}
		target.putAll(certificates);
	}
	
	/**
	 * Pobiera mapę nazw slotów.
	 *  
	 * @return Mapa nazw.
	 */
	public TreeMap<Long, String> getNames ()
	{
		return names;
	}
	
	/**
	 * Ustawia mapę nazw slotów.
	 * 
	 * @param names Mapa nazw.
	 */
	public void setNames (TreeMap<Long, String> names)
	{
		String[] keys = ToolkitItem.getKeys();
		this.names.clear();
		TreeMap<Long, String> target = names;
		if (keys != null)
		{
			if (names == null)
			{
				return;
			}
			target = this.names;
		}
		target.putAll(names);
	}
	
	/**
	 * Konwertuje obiekt na postać XML.
	 * 
	 * @return Bajty XML
	 */
	public byte[] toXml (String variant, String namespace)
	{
		XmlWriter xmlWriter = new XmlWriter("", strings[15]);
		xmlWriter.writeStartTag(HardwareProviderConfig.hardwareTagName, true);
		xmlWriter.writeStartTag(strings[6], false);
		xmlWriter.writeEscaped(manufacturer);
		xmlWriter.writeElement(strings[8]);
		xmlWriter.writeStartTag(strings[13], false);
		xmlWriter.writeEscaped(model);
		xmlWriter.writeElement(strings[14]);
		xmlWriter.writeStartTag(strings[0], false);
		xmlWriter.writeEscaped(description.trim());
		xmlWriter.writeElement(strings[7]);
		xmlWriter.writeStartTag(strings[5], false);
		xmlWriter.writeEscaped(label);
		xmlWriter.writeElement(strings[3]);
		boolean key = (ToolkitItem.getKeys() != null);
		xmlWriter.writeStartTag(strings[1], false);
		xmlWriter.writeEscaped(mechanism.toString());
		xmlWriter.writeElement(strings[17]);
		xmlWriter.writeStartTag(strings[11], false);
		xmlWriter.writeEscaped(Integer.toString(sequence));
		xmlWriter.writeElement(strings[18]);
		
		if (key && sequence > 0)
		{
			// de facto, key jest zawsze true
			Iterator<Long> it = names.keySet().iterator();
			xmlWriter.writeStartTag(strings[16], true);
			while (it.hasNext())
			{
				Long pos = it.next();
				xmlWriter.writeIndentedText(strings[4]);
				xmlWriter.writeAttribute(strings[12], names.get(pos).trim());
				xmlWriter.writeEndTag(false);
				List<KeyCertInfo> kcs = certificates.get(pos);
				if (key)
				{
					if (kcs != null)
					{
						for (int i = 0; (!key) || i < kcs.size(); i++)
						{
							KeyCertInfo kci = kcs.get(i);
							Certificate cert = new Certificate();
							try
							{
								cert.setIssuer(new Issuer(kci.getIssuerName().getRFC2253(true)));
								cert.setSubject(new Subject(kci.getSubjectName().getRFC2253(true)));
							}
							catch (InvalidBERException e)
							{
								e.printStackTrace();
							}
							cert.setSerial(new Serial(kci.getSerial()));
							xmlWriter.writeRawBytes(cert.encodeXML("", strings[2]));
						}
					}
					xmlWriter.writeElement(strings[9]);
				}
			}
			xmlWriter.writeElement(strings[10]);
		}
		if (key)
		{
			xmlWriter.writeElement(HardwareProviderConfig.hardwareTagName);
		}

		byte[] data =  xmlWriter.toByteArray();
		
		if (AbstractXmlNode.getState() != 0)
		{
			ToolkitItem.setKeys(new String[5]);
		}
		return data;
	}
}
