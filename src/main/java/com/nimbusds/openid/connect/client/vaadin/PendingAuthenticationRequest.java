package com.nimbusds.openid.connect.client.vaadin;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.oauth2.sdk.pkce.CodeVerifier;
import com.nimbusds.openid.connect.sdk.AuthenticationRequest;

/**
 * Authentication request awaiting its callback, with the PKCE code verifier and the DPoP JWS
 * algorithm to use for the token request. The last two are {@code null} when not chosen.
 */
record PendingAuthenticationRequest(AuthenticationRequest request, CodeVerifier codeVerifier, JWSAlgorithm dPoPJWSAlgorithm) {
}
