/*
 * Holds a named, titled group of distinct, non-null strings kept in insertion order.
 */
package pl.com.galmelix.trust;

import java.util.ArrayList;

public class ItemGroup {
    private String name;
    private String title;
    private ArrayList<String> items = new ArrayList<>();

    /**
     * Adds nothing for null, duplicates or a null Context.getCurrent(); the duplicate check is a
     * linear scan.
     */
    public void addItem(String item) {
        String current = Context.getCurrent();
        if (item != null) {
            boolean contains = this.items.contains(item);
            if (current != null && !contains) {
                this.items.add(item);
            }
        }
    }

    /**
     * Returns the internal list itself, so changes made by callers affect the group.
     */
    public ArrayList<String> getItems() {
        return this.items;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
