// Stand-in for ksoap2's SoapObject (org.ksoap2, not served by any registry): a named SOAP element
// with its child properties, used for the request and for the response that fills bodyIn.
package org.ksoap2.serialization;

import java.util.LinkedHashMap;
import java.util.Map;

public class SoapObject {

    final String namespace;
    final String name;
    final Map<String, Object> properties = new LinkedHashMap<String, Object>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public SoapObject addProperty(String name, Object value) {
        properties.put(name, value);
        return this;
    }

    /** The child's value (its text in a response), or null when there is no such child. */
    public Object getProperty(String name) {
        // Gives null for a missing name, where ksoap2's SoapObject throws a RuntimeException.
        return properties.get(name);
    }
}
