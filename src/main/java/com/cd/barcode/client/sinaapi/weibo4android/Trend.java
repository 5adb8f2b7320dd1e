/*
 * A trend read from a JSON object, with a required name and an optional query. Equality and
 * hashing use both fields, and two null queries count as equal.
 */
package com.cd.barcode.client.sinaapi.weibo4android;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

public class Trend implements Serializable {
	private static final long serialVersionUID = 1925956704460743946L;
	private String name;
    private String query = null;

    /**
     * getString throws JSONException when "name" is absent.
     */
    public Trend(JSONObject json) throws JSONException {
        this.name = json.getString("name");
        // isNull is true for a missing key and for a JSON null, so query stays null in both cases.
        if (!json.isNull("query")) {
            this.query = json.getString("query");
        }
    }

    public String getName() {
        return name;
    }

    public String getQuery() {
        return query;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Trend)) return false;

        Trend trend = (Trend) o;

        if (!name.equals(trend.name)) return false;
        if (query != null) {
            if (!query.equals(trend.query)) return false;
        } else {
            if (trend.query != null) return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result = name.hashCode();
        // With a null query this is 31 * name.hashCode() + 0.
        result = 31 * result + (query != null ? query.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "Trend{" +
                "name='" + name + '\'' +
                ", query='" + query + '\'' +
                '}';
    }
}
