package pl.com.galmelix.crypto.provider.toolkit;

/**
 * Base class for toolkit storage items.
 */
public abstract class ToolkitItem {
	private String name;
	private Long size;
	
	public String getName() {
		return this.name;
	}
	public void setName(String name) {
		this.name = name;
	}
	
	public Long getSize() {
		return this.size;
	}
	public void setSize(Long size) {
		this.size = size;
	}
	
	ItemType type;
	private String description = "";
	private boolean enabled = false;
	private boolean locked = false;

	private static String[] keys = null;

	static {
		if(ToolkitItem.getKeys() == null) ToolkitItem.setKeys(new String[1]);
	}
	
	/**
	 * Whether the item is enabled. Default: false.
	 * 
	 * @return true if the item is enabled.
	 */
	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Sets whether the item is enabled.
	 * 
	 * @param enabled - true if enabled, elsewhere false.
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * Gets the type of the item.
	 * 
	 * @return the type
	 */
	public ItemType getType() {
		return type;
	}

	/**
	 * Gets the description text, trimmed while keys are set.
	 * 
	 * @return the description
	 */
	public String getDescription() {
		return ToolkitItem.getKeys() == null ? this.description : this.description  == null ? "" : this.description.trim();
	}

	/**
	 * Sets the description.
	 * 
	 * @param description the description to set
	 */
	public void setDescription(String description) {
		this.description = description;
	}
	
	/**
	 * @return true if the item is locked.
	 */
	public boolean isLocked() {
		return locked;
	}

	/**
	 * @param locked true if the item is locked.
	 */
	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	/**
	 * Sets the keys.
	 * 
	 * @param keys - the keys
	 */
	public static void setKeys(String[] keys) {
		ToolkitItem.keys = keys;
	}

	/**
	 * Gets the keys.
	 * 
	 * @return the keys, or null if none are set.
	 */
	public static String[] getKeys() {
		return keys;
	}
}
