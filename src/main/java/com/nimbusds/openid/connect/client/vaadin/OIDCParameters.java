/*
 * Loads the relying party's OpenID Connect settings from a properties file in the web application
 * and holds them in three mutable groups: provider endpoints, client credentials and authorization
 * request options. The constructor reads the file once through loadProperties, which logs each
 * property, then fills Provider and Client, using an empty string for any absent key, and builds a
 * Request from the configured scopes and code challenge method. The fields of the three groups are
 * package-visible and not final, so other code in the package can change them after loading.
 */
package com.nimbusds.openid.connect.client.vaadin;

import com.nimbusds.openid.connect.sdk.OIDCScopeValue;
import com.thetransactioncompany.util.PropertyParseException;
import com.thetransactioncompany.util.PropertyRetriever;

import jakarta.servlet.ServletContext;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * OpenID Connect parameters, mutable.
 */
final class OIDCParameters {

	
	// Logger
	private static final Logger LOG = LogManager.getLogger("MAIN");
	
	
	/**
	 * The properties file name and path.
	 */
	private static final String CLIENT_PROPERTIES_FILE = "/WEB-INF/client.properties";
	
	
	/**
	 * OpenID Provider data, mutable.
	 */
	static final class Provider {
		
		
		String issuer;
		
		
		String jwkSetURI;
		
		
		String authorizationEndpoint;
		
		
		String tokenEndpoint;
		
		
		String userInfoEndpoint;
		
		
		Provider(final String issuer, final String jwkSetURI, final String authorizationEndpoint, final String tokenEndpoint, final String userInfoEndpoint) {
			
			this.issuer = issuer;
			this.jwkSetURI = jwkSetURI;
			this.authorizationEndpoint = authorizationEndpoint;
			this.tokenEndpoint = tokenEndpoint;
			this.userInfoEndpoint = userInfoEndpoint;
		}
		
		
		// resets all endpoint URIs to empty, the issuer is kept
		void clearEndpoints() {
			
			jwkSetURI = "";
			authorizationEndpoint = "";
			tokenEndpoint = "";
			userInfoEndpoint = "";
		}
	}

	/**
	 * OpenID Client data, mutable.
	 */
	static final class Client {
		
		
		String id;
		
		
		String secret;
		
		
		String redirectURI;
		
		
		String authMethod;
		
		
		String authJWSAlg;
		
		
		Client(final String id, final String secret, final String redirectURI, final String authMethod, final String authJWSAlg) {
			
			this.id = id;
			this.secret = secret;
			this.redirectURI = redirectURI;
			this.authMethod = authMethod;
			this.authJWSAlg = authJWSAlg;
		}
	}
	
	/**
	 * OpenID Request parameters, mutable.
	 */
	static final class Request {
		
		
		String responseType = "code";
		
		
		/**
		 * Maps each scope name to whether it is selected; LinkedHashMap keeps the configured order
		 * for display and iteration.
		 */
		final Map<String,Boolean> scopes = new LinkedHashMap<>();
		
		
		String prompt = "default";
		
		
		String codeChallengeMethod;
		
		
		String dPoPJWSAlgorithm = "[ none ]";
		
		
		int maxAge = -1;
		
		
		TimeUnit maxAgeTimeUnit = TimeUnit.SECONDS;
		
		
		String acr = "";
		

		String idTokenHint = "";
		
		
		String loginHint = "";
		
		
		String responseMode = "default";
		
		
		Request(final List<String> scopes, final String codeChallengeMethod) {
			
			// Only "openid" starts selected, e.g. ["openid", "email"] gives {openid=true,
			// email=false}; a repeated name keeps its first position and the same value.
			scopes.forEach(s -> this.scopes.put(s, OIDCScopeValue.OPENID.getValue().equals(s)));
			
			// always include "openid" scope
			this.scopes.putIfAbsent(OIDCScopeValue.OPENID.getValue(), true);
			
			// The constructor turns a blank or absent rp.code_challenge_method into "[ none ]",
			// the same marker the DPoP field uses by default.
			this.codeChallengeMethod = codeChallengeMethod;
		}
	}
	
	
	final Provider provider;
	
	
	final Client client;
	
	
	final Request request;
	
	
	/**
	 * Creates a new instance of OpenID Connect parameters, loaded from the
	 * {@link #CLIENT_PROPERTIES_FILE} file.
	 */
	OIDCParameters(final ServletContext servletContext)
		throws PropertyParseException {
		
		// Fails with IllegalStateException before any field is set if the file is missing or
		// unreadable.
		Properties properties = loadProperties(servletContext);
		
		var pr = new PropertyRetriever(properties);
		
		this.provider = new Provider(
			pr.getOptString("op.iss", ""),
			pr.getOptString("op.jwks_uri", ""),
			pr.getOptString("op.authz_uri", ""),
			pr.getOptString("op.token_uri", ""),
			pr.getOptString("op.userinfo_uri", "")
		);
		
		// Same empty-string default as the provider, so no client field is ever null after
		// loading.
		this.client = new Client(
			pr.getOptString("rp.client_id", ""),
			pr.getOptString("rp.client_secret", ""),
			pr.getOptString("rp.redirect_uri", ""),
			pr.getOptString("rp.token_endpoint_auth_method", ""),
			pr.getOptString("rp.token_endpoint_auth_signing_alg", "")
		);
		
		// scopes default to "openid" only
		this.request = new Request(
			pr.getOptStringList("op.scopes", List.of("openid")),
			StringUtils.defaultIfBlank(
				properties.getProperty("rp.code_challenge_method"),
				"[ none ]"));
	}
	
	
	private static Properties loadProperties(final ServletContext servletContext) {
		
		final Properties properties = new Properties();
		
		try (InputStream inputStream = servletContext.getResourceAsStream(CLIENT_PROPERTIES_FILE)) {
			
			// getResourceAsStream returns null rather than throwing for an absent resource, and
			// try-with-resources skips closing a null resource, so this check is the only place
			// the missing file is reported.
			if (inputStream == null) {
				throw new IllegalStateException("Missing " + CLIENT_PROPERTIES_FILE);
			}
			
			properties.load(inputStream);
			
		} catch (IOException e) {
			// Wrapping as an unchecked exception keeps the constructor's throws clause limited to
			// PropertyParseException.
			throw new IllegalStateException("Couldn't load client configuration", e);
		}
		
		// Sorting gives a stable log order; any key containing "secret", such as rp.client_secret,
		// has its value masked in the log.
		properties.stringPropertyNames().stream()
			.sorted()
			.forEach(k -> LOG.info("Configuration property: {}={}", k, k.contains("secret") ? "[ hidden ]": properties.getProperty(k)));
		
		return properties;
	}
}
