package org.fenbevo.core.net;

import java.util.HashMap;
import java.util.Map;

/**
 * Named values, such as the settings of a request.
 */
public class FieldSet {

    private final Map<String, Object> fields = new HashMap<String, Object>();

    public FieldSet put(String name, Object value) {
        fields.put(name, value);
        return this;
    }

    public Object get(String name) {
        return fields.get(name);
    }

}
