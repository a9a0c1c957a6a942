/*
 * Sends one form POST naming the user's email to the configured logout address and reads the
 * answer. The answer's content is not checked; only an IOException is logged, so a caller gets no
 * sign of failure.
 */
package com.net.session;

import com.dalsaza.holepunch.ServerConfig;
import com.dalsaza.mediaserver.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Ends the peer-to-peer session of a user at the web service.
 */
public final class SessionClearer {

	/** Posts the email to the P2P logout address, as ServerClient posts its forms. */
	public static void clearSession(final String email) {
		try {
			final DefaultHttpClient httpClient = new DefaultHttpClient();
			final HttpPost httpPost = new HttpPost(ServerConfig.logoutUrl);
			final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("valid_request", "goAhead"));
			nameValuePairs.add(new BasicNameValuePair("user_email_id", email));
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			// The body is read into a string and dropped, which consumes the response entity.
			EntityUtils.toString(httpClient.execute(httpPost).getEntity());
			Log.reset();
		} catch (final IOException e) {
			Log.recordPair("HP", "P2P logout error " + e);
		}
	}
}
