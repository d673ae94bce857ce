// Stand-in of the host platform: strings a form keeps between its events.
package kd.bos.form;

import java.util.Map;

public interface IPageCache {
    String get(String key);

    void put(String key, String value);

    void remove(String key);

    Map<String, String> getAll();

    /** Kept at once in this host, so there is nothing to save. */
    default void saveChanges() {
    }
}
