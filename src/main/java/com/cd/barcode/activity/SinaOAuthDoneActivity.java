/*
 * Completes an OAuth 1.0a sign-in. The activity is started by a callback URI carrying
 * oauth_verifier. It trades that verifier for an access token using the consumer and provider held
 * in SinaAuthActivity's static fields, which must be set earlier in the same process. The token
 * and secret are stored under "key" and "value" in the cdsbSinaAccessToken preferences.
 */
package com.cd.barcode.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import oauth.signpost.OAuthProvider;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.exception.OAuthNotAuthorizedException;

public class SinaOAuthDoneActivity extends Activity {
	
	CommonsHttpOAuthConsumer httpOauthConsumer;
	OAuthProvider httpOauthprovider;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        
		httpOauthConsumer = SinaAuthActivity.httpOauthConsumer;
		httpOauthprovider = SinaAuthActivity.httpOauthprovider;
    	
        String verifier = this.getIntent().getData().getQueryParameter("oauth_verifier");
        try {
        	// Marks the exchange as OAuth 1.0a, so the signpost provider sends the verifier with
        	// the access-token request.
        	httpOauthprovider.setOAuth10a(true);
			httpOauthprovider.retrieveAccessToken(httpOauthConsumer, verifier);
			
			
			//授权结束，拿到token，开始保存
			String userKey = httpOauthConsumer.getToken();
			String userSecret = httpOauthConsumer.getTokenSecret();
			SharedPreferences sp = getSharedPreferences("cdsbSinaAccessToken", Context.MODE_PRIVATE); 
			sp.edit().putString("key", userKey).putString("value", userSecret).commit();
			Toast.makeText(this, "认证成功", Toast.LENGTH_LONG).show();
		} catch (OAuthMessageSignerException e) {
			e.printStackTrace();
			Toast.makeText(this, "认证失败，请重试", Toast.LENGTH_SHORT).show();
		} catch (OAuthNotAuthorizedException e) {
			e.printStackTrace();
			Toast.makeText(this, "认证失败，请重试", Toast.LENGTH_SHORT).show();
		} catch (OAuthExpectationFailedException e) {
			e.printStackTrace();
			Toast.makeText(this, "认证失败，请重试", Toast.LENGTH_SHORT).show();
		} catch (OAuthCommunicationException e) {
			e.printStackTrace();
			Toast.makeText(this, "认证失败，请重试", Toast.LENGTH_SHORT).show();
		}
        // Runs after success and after any of the four caught failures, so this screen never stays
        // open.
        finish();
    }

}
