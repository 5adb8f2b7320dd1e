// Stands in for the JSON writer of the Weibo SDK's bundled JSON classes (not shipped with the app):
// the base JSONStringer builds on, writing one JSON text in cascade style as JSONStringer's comment
// describes. Values are quoted with Android's org.json; misuse throws org.json.JSONException.
package com.cd.barcode.client.sinaapi.weibo4android.org.json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.Writer;

public class JSONWriter {
	/**
	 * Where the text is: 'i' nothing written yet, 'a' in an array, 'o' in an object before a key,
	 * 'k' in an object after a key, 'd' done (the outermost array or object is closed).
	 */
	protected char mode = 'i';
	protected Writer writer;
	// The modes to go back to when the open arrays and objects close, innermost last.
	private final StringBuilder outer = new StringBuilder();
	// Whether the innermost array or object already has an entry, so the next needs a comma.
	private boolean filled;

	public JSONWriter(Writer w) {
		writer = w;
	}

	public JSONWriter array() throws JSONException {
		return open("[", 'a');
	}

	public JSONWriter endArray() throws JSONException {
		return close('a', "]");
	}

	public JSONWriter object() throws JSONException {
		return open("{", 'o');
	}

	public JSONWriter endObject() throws JSONException {
		return close('o', "}");
	}

	public JSONWriter key(String key) throws JSONException {
		if (mode != 'o' || key == null)
			throw new JSONException("Misplaced key " + key);
		write((filled ? "," : "") + JSONObject.quote(key) + ":");
		mode = 'k';
		return this;
	}

	/** A JSONString writes its own text; numbers, booleans, null and org.json values as they are; anything else as a quoted string. */
	public JSONWriter value(Object value) throws JSONException {
		String text;
		if (value instanceof JSONString)
			text = ((JSONString) value).toJSONString();
		else if (value instanceof Number)
			text = JSONObject.numberToString((Number) value);
		else if (value == null || value instanceof Boolean || value == JSONObject.NULL
				|| value instanceof JSONObject || value instanceof JSONArray)
			text = String.valueOf(value);
		else
			text = JSONObject.quote(value.toString());
		place(text);
		return this;
	}

	// Writes one value where a value may stand: in an array, or in an object after its key.
	private void place(String text) throws JSONException {
		if (mode == 'a')
			write((filled ? "," : "") + text);
		else if (mode == 'k')
			write(text);
		else
			throw new JSONException("Misplaced value");
		if (mode == 'k')
			mode = 'o';
		filled = true;
	}

	private JSONWriter open(String bracket, char inner) throws JSONException {
		// Only an array or an object may begin the text.
		if (mode == 'i')
			write(bracket);
		else
			place(bracket);
		// Nesting depth is not limited here, while JSON.org's JSONWriter throws past a fixed
		// depth.
		outer.append(mode);
		mode = inner;
		filled = false;
		return this;
	}

	private JSONWriter close(char inner, String bracket) throws JSONException {
		if (mode != inner)
			throw new JSONException("Misplaced " + bracket);
		write(bracket);
		mode = outer.charAt(outer.length() - 1);
		outer.setLength(outer.length() - 1);
		if (mode == 'i')
			mode = 'd';
		filled = true;
		return this;
	}

	private void write(String text) throws JSONException {
		try {
			writer.write(text);
		} catch (IOException e) {
			throw new JSONException(e.toString());
		}
	}
}
