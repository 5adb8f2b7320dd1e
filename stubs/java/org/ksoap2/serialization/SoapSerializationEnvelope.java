// Stand-in for ksoap2's SoapSerializationEnvelope (org.ksoap2, not served by any registry): writes
// the request SoapObject as a SOAP 1.1 envelope and reads the response envelope into bodyIn, the
// response element's children as text properties. AndroidHttpTransport moves the bytes.
package org.ksoap2.serialization;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class SoapSerializationEnvelope {

    private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    /** The response element read by the transport: a SoapObject, or null before a call. */
    public Object bodyIn;
    private SoapObject bodyOut;

    /** Only SoapEnvelope.VER11 is used, and SOAP 1.1 is what is written. */
    public SoapSerializationEnvelope(int version) {
    }

    public void setOutputSoapObject(SoapObject request) {
        bodyOut = request;
    }

    /** The first child of the response element, or null when there is none. */
    public Object getResponse() {
        if (!(bodyIn instanceof SoapObject) || ((SoapObject) bodyIn).properties.isEmpty()) {
            return null;
        }
        return ((SoapObject) bodyIn).properties.values().iterator().next();
    }

    /** The request as a SOAP 1.1 envelope; null values are written as xsi:nil. */
    public String requestXml() {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
                .append("<soap:Envelope xmlns:soap=\"").append(ENV)
                .append("\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><soap:Body>");
        boolean qualified = bodyOut.namespace != null && bodyOut.namespace.length() > 0;
        String tag = qualified ? "n0:" + bodyOut.name : bodyOut.name;
        xml.append('<').append(tag);
        if (qualified) {
            xml.append(" xmlns:n0=\"").append(escape(bodyOut.namespace)).append('"');
        }
        xml.append('>');
        for (Map.Entry<String, Object> property : bodyOut.properties.entrySet()) {
            if (property.getValue() == null) {
                xml.append('<').append(property.getKey()).append(" xsi:nil=\"true\"/>");
            } else {
                xml.append('<').append(property.getKey()).append('>')
                        .append(escape(property.getValue().toString()))
                        .append("</").append(property.getKey()).append('>');
            }
        }
        return xml.append("</").append(tag).append("></soap:Body></soap:Envelope>").toString();
    }

    /** Reads a response envelope into bodyIn; a SOAP Fault ends in an IOException. */
    public void parseResponse(InputStream in) throws IOException, XmlPullParserException {
        XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(in, null);
        int event;
        do {
            event = parser.next();
            if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("no SOAP Body in the response");
            }
        } while (event != XmlPullParser.START_TAG || !"Body".equals(parser.getName())
                || !ENV.equals(parser.getNamespace()));
        if (parser.nextTag() != XmlPullParser.START_TAG) {
            throw new XmlPullParserException("empty SOAP Body in the response");
        }
        SoapObject body = new SoapObject(parser.getNamespace(), parser.getName());
        boolean fault = "Fault".equals(body.name) && ENV.equals(body.namespace);
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            String name = parser.getName();
            // nextText throws on a child element, so a nested response value ends in an
            // XmlPullParserException here, while ksoap2 reads it as a nested SoapObject.
            String text = parser.nextText();
            if (fault && "faultstring".equals(name)) {
                throw new IOException("SOAP fault: " + text);
            }
            // The value is stored as a String here, where ksoap2 gives a SoapPrimitive whose
            // toString is the text.
            body.addProperty(name, text);
        }
        if (fault) {
            throw new IOException("SOAP fault");
        }
        bodyIn = body;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }
}
