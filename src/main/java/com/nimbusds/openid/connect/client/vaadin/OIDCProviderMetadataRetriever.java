package com.nimbusds.openid.connect.client.vaadin;

import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.nimbusds.oauth2.sdk.http.HTTPResponse;
import com.nimbusds.openid.connect.sdk.op.OIDCProviderMetadata;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

import org.apache.commons.lang3.StringUtils;

/**
 * Retrieves OpenID Provider metadata by OpenID Connect Discovery.
 */
final class OIDCProviderMetadataRetriever {


	/**
	 * The well-known path of the OpenID Provider configuration, relative to the issuer.
	 */
	private static final String WELL_KNOWN_PATH = "/.well-known/openid-configuration";


	/**
	 * Composes the metadata URL for the given issuer. A path of the issuer is kept, a trailing
	 * slash is not doubled.
	 */
	static URL composeMetadataURL(final URL issuer)
		throws MalformedURLException {

		return URI.create(StringUtils.removeEnd(issuer.toString(), "/") + WELL_KNOWN_PATH).toURL();
	}


	/**
	 * Retrieves and parses the metadata at the given URL. A status other than 200 or a document
	 * that doesn't parse is reported as a parse exception.
	 */
	static OIDCProviderMetadata retrieve(final URL metadataURL)
		throws IOException, ParseException {

		HTTPResponse httpResponse = new HTTPRequest(HTTPRequest.Method.GET, metadataURL).send();
		// A non-200 status throws a ParseException here, before the body is read as JSON.
		httpResponse.ensureStatusCode(HTTPResponse.SC_OK);
		return OIDCProviderMetadata.parse(httpResponse.getBodyAsJSONObject());
	}


	private OIDCProviderMetadataRetriever() {
	}
}
