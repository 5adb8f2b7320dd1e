/*
 * An OAuth request token that keeps the HttpClient which produced it. That client builds the
 * authorization and authentication URLs and trades the token plus a user-entered PIN for an access
 * token. Equality adds the client to the token comparison made by the superclass.
 */
package com.cd.barcode.client.sinaapi.weibo4android.http;

import com.cd.barcode.client.sinaapi.weibo4android.WeiboException;

public class RequestToken extends OAuthToken {
    private static final long serialVersionUID = -8214365845469757952L;
    private HttpClient httpClient;

    RequestToken(Response res, HttpClient httpClient) throws WeiboException {
        super(res);
        this.httpClient = httpClient;
    }

    /**
     * No client is set here, so the URL and access-token methods throw NullPointerException until
     * setHttpClient is called.
     */
    RequestToken(String token, String tokenSecret) {
        super(token, tokenSecret);
    }

    public String getAuthorizationURL() {
        // The token is appended as the only query parameter, giving base + "?oauth_token=" +
        // token.
        return this.httpClient.getAuthorizationURL() + "?oauth_token=" + this.getToken();
    }

    public String getAuthenticationURL() {
        return this.httpClient.getAuthenticationRL() + "?oauth_token=" + this.getToken();
    }

    public AccessToken getAccessToken(String pin) throws WeiboException {
        return httpClient.getOAuthAccessToken(this, pin);
    }

    public HttpClient getHttpClient() {
        return httpClient;
    }

    public void setHttpClient(HttpClient httpClient) {
        this.httpClient = httpClient;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass must match exactly, so an instance of a subclass never equals a RequestToken.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        RequestToken that = (RequestToken) o;

        if (httpClient != null ? !httpClient.equals(that.httpClient) : that.httpClient != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (httpClient != null ? httpClient.hashCode() : 0);
        return result;
    }
}
