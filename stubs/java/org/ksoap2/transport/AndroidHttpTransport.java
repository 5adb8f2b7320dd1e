// Stand-in for ksoap2's AndroidHttpTransport (org.ksoap2, not served by any registry): POSTs the
// envelope's SOAP 1.1 request to the service URL and hands the answer to the envelope. An HTTP
// error status, like a SOAP Fault, ends in an IOException.
package org.ksoap2.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParserException;

public class AndroidHttpTransport {

    private final String url;

    public AndroidHttpTransport(String url) {
        this.url = url;
    }

    public void call(String soapAction, SoapSerializationEnvelope envelope)
            throws IOException, XmlPullParserException {
        byte[] request = envelope.requestXml().getBytes("UTF-8");
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            connection.setRequestProperty("SOAPAction", "\"" + (soapAction == null ? "" : soapAction) + "\"");
            connection.setFixedLengthStreamingMode(request.length);
            OutputStream out = connection.getOutputStream();
            out.write(request);
            out.close();
            int status = connection.getResponseCode();
            // SOAP 1.1 servers send a Fault with status 500, so here it ends as this IOException
            // without its faultstring; ksoap2 reads the error body into the envelope instead.
            if (status >= 300) {
                throw new IOException("HTTP " + status + " from " + url);
            }
            InputStream in = connection.getInputStream();
            try {
                envelope.parseResponse(in);
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }
}
