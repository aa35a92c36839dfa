/*
 * Keeps an ordered list of strings without duplicates: add skips values already present, and
 * remove deletes each matching argument.
 */
package cc.eltanix.services;

import java.util.ArrayList;
import java.util.List;

public class StringList {
    public List<String> items = new ArrayList<>();

    /**
     * A null varargs array is ignored, while a null element is stored once like any other value.
     */
    public void add(String ... args) {
        if (args == null) {
            return;
        }
        for (String s: args) {
            if (!this.items.contains(s)) {
                this.items.add(s);
            }
        }
    }

    public void remove(String ... args) {
        if (args == null) {
            return;
        }
        for (String s: args) {
            if (this.items.contains(s)) {
                this.items.remove(s);
            }
        }
    }

    public boolean contains(String s) {
        return false;
    }
}
