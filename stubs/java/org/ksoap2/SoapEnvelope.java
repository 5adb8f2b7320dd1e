// Stand-in for ksoap2's SoapEnvelope (org.ksoap2, not served by any registry): only the SOAP
// version constant WebServiceUtil passes to SoapSerializationEnvelope.
package org.ksoap2;

/**
 * In ksoap2, SoapSerializationEnvelope extends this class; here it does not.
 */
public class SoapEnvelope {

    /** SOAP 1.1, the only version written and read. */
    public static final int VER11 = 110;
}
