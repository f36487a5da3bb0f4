/*
 * Exercises the OpenID Connect client view through Karibu's mocked Vaadin, finding components by
 * label or text, changing them as a user would, then checking field values, the request preview,
 * notifications, session attributes and queued browser JavaScript. Each test gets a fresh mock UI
 * built in setUp and discarded in tearDown, so no view state carries between tests. Discovery is
 * tested against a JDK HttpServer bound to a loopback ephemeral port, or against a port that was
 * just closed so that the connection fails.
 */
package com.nimbusds.openid.connect.client.vaadin;

import static com.github.mvysny.kaributesting.v10.LocatorJ.*;
import static org.junit.jupiter.api.Assertions.*;

import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.github.mvysny.kaributesting.v10.NotificationsKt;
import com.github.mvysny.kaributesting.v10.Routes;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.id.State;
import com.sun.net.httpserver.HttpServer;
import com.vaadin.flow.component.ComponentUtil;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.combobox.ComboBoxBase;
import com.vaadin.flow.component.combobox.MultiSelectComboBox;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.IntegerField;
import com.vaadin.flow.component.textfield.PasswordField;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.server.VaadinSession;

import jakarta.servlet.ServletContext;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Drives the view as the router builds it, with the values of WEB-INF/client.properties.
 */
class OIDCClientTest {


	@BeforeEach
	void setUp() {
		// Scanning the package of OIDCClient registers its routes the way the application router
		// would, so the view under test is the real one.
		MockVaadin.setup(new Routes().autoDiscoverViews(OIDCClient.class.getPackageName()));
		UI.getCurrent().navigate("");
	}


	@AfterEach
	void tearDown() {
		MockVaadin.tearDown();
	}


	private static TextField field(String label) {
		return _get(TextField.class, spec -> spec.withLabel(label));
	}


	@SuppressWarnings("unchecked")
	private static <T> Select<T> select(String label) {
		return _get(Select.class, spec -> spec.withLabel(label));
	}


	private static String preview() {
		return _get(TextArea.class, spec -> spec.withLabel("Request preview")).getValue();
	}


	@SuppressWarnings("unchecked")
	private static void setEndpointMode(String mode) {
		_setValue(_get(RadioButtonGroup.class, spec -> spec.withLabel("Endpoints")), mode);
	}


	@Test
	void opensWithClientProperties() {
		// These values come from WEB-INF/client.properties as loaded at view creation, not from
		// anything the test sets.
		assertEquals("http://localhost:3000", field("OpenID Provider issuer URL").getValue());
		assertEquals("http://localhost:3000/jwks", field("JSON Web Key (JWK) set").getValue());
		assertEquals("dev-client", field("Client ID").getValue());
		assertEquals("client_secret_basic", select("Client authentication").getValue());
		assertTrue(preview().startsWith("http://localhost:3000/auth?"), preview());
		assertTrue(preview().contains("client_id=dev-client"));
		// The redirect URI appears form-encoded in the query, so ':' and '/' show as %3A and %2F.
		assertTrue(preview().contains("redirect_uri=http%3A%2F%2Flocalhost%3A8080%2Fcb"));
		assertTrue(preview().contains("code_challenge_method=S256"));
	}


	@Test
	void discoverFillsEndpointsFromMetadata() throws Exception {
		// Port 0 lets the system pick a free port, and a backlog of 0 uses the system default; the
		// issuer is built from the port actually bound.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		String issuer = "http://127.0.0.1:" + server.getAddress().getPort();
		// The served issuer has no trailing slash, while the issuer typed below has one, so the
		// later check shows which form the field keeps.
		byte[] metadata = ("{\"issuer\":\"" + issuer + "\",\"jwks_uri\":\"" + issuer + "/keys\","
			+ "\"authorization_endpoint\":\"" + issuer + "/authorize\",\"token_endpoint\":\"" + issuer + "/tok\","
			+ "\"userinfo_endpoint\":\"" + issuer + "/user\",\"subject_types_supported\":[\"public\"],"
			+ "\"response_types_supported\":[\"code\"]}").getBytes(StandardCharsets.UTF_8);
		server.createContext("/.well-known/openid-configuration", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			// Passing the exact body length sends a fixed Content-Length; closing the exchange
			// ends the response.
			exchange.sendResponseHeaders(200, metadata.length);
			exchange.getResponseBody().write(metadata);
			exchange.close();
		});
		server.start();
		try {
			_setValue(field("OpenID Provider issuer URL"), issuer + "/");
			// Vaadin fires a value change only when the value differs, so the mode is moved away
			// and back to make Discover run against the new issuer.
			setEndpointMode("Enter manually");
			setEndpointMode("Discover");
		} finally {
			// The assertions run after the server is stopped, so they pass only if discovery
			// completed during the value change itself.
			server.stop(0);
		}
		assertEquals(issuer, field("OpenID Provider issuer URL").getValue());
		assertEquals(issuer + "/keys", field("JSON Web Key (JWK) set").getValue());
		assertEquals(issuer + "/authorize", field("Authorization endpoint").getValue());
		assertEquals(issuer + "/tok", field("Token endpoint").getValue());
		assertEquals(issuer + "/user", field("UserInfo endpoint").getValue());
		assertTrue(preview().startsWith(issuer + "/authorize?"), preview());
	}


	@Test
	void enterManuallyClearsEndpointsAndKeepsTypedValues() {
		// Switching to manual entry empties the endpoint fields, and the preview stays empty while
		// there is no authorization endpoint.
		setEndpointMode("Enter manually");
		assertEquals("", field("Authorization endpoint").getValue());
		assertEquals("", preview());

		_setValue(field("JSON Web Key (JWK) set"), "https://op.example/jwks");
		_setValue(field("Token endpoint"), "https://op.example/token");
		_setValue(field("Authorization endpoint"), "https://op.example/login");
		// The preview is rebuilt from the typed authorization endpoint, not from the discovered or
		// configured one.
		assertTrue(preview().startsWith("https://op.example/login?"), preview());
	}


	@Test
	void clientAuthenticationShowsSecretAndJWTAlgorithm() {
		// With the configured client_secret_basic, a secret field is shown but no JWT algorithm
		// choice.
		_assertOne(PasswordField.class, spec -> spec.withLabel("Client secret"));
		_assertNone(Select.class, spec -> spec.withLabel("JWT auth algorithm"));

		_setValue(select("Client authentication"), "none");
		_assertNone(PasswordField.class, spec -> spec.withLabel("Client secret"));

		_setValue(select("Client authentication"), "client_secret_jwt");
		_assertOne(PasswordField.class, spec -> spec.withLabel("Client secret"));
		// Choosing client_secret_jwt brings the secret back and adds the algorithm select, preset
		// to HS256.
		assertEquals("HS256", select("JWT auth algorithm").getValue());
	}


	@Test
	@SuppressWarnings("unchecked")
	void requestOptionsReachPreview() {
		MultiSelectComboBox<String> scopes = _get(MultiSelectComboBox.class, spec -> spec.withLabel("Scope"));
		// Firing the custom value event stands in for a user typing a scope that is not among the
		// offered items; true marks it as coming from the client.
		ComponentUtil.fireEvent(scopes, new ComboBoxBase.CustomValueSetEvent<>(scopes, true, "my:custom"));
		// The max age, unit and PKCE controls are only reachable after the options are shown.
		_click(_get(Button.class, spec -> spec.withText("Show options")));
		_setValue(_get(IntegerField.class, spec -> spec.withLabel("Max auth age")), 2);
		_setValue(select("Unit"), TimeUnit.HOURS);
		_setValue(select("PKCE"), "[ none ]");

		// The scope "openid my:custom" is form-encoded, a space becoming + and the colon %3A.
		assertTrue(preview().contains("scope=openid+my%3Acustom&"), preview());
		// 2 hours is 2 × 3600 = 7200 seconds, so the unit select converts the age before it
		// reaches max_age.
		assertTrue(preview().contains("max_age=7200"));
		assertFalse(preview().contains("code_challenge"));
	}


	@Test
	void authenticateKeepsPendingRequestAndOpensPopup() {
		_click(_get(Button.class, spec -> spec.withText("Authenticate with OpenID Connect")));

		// Pending requests are kept in the HTTP session as a map keyed by the request's State,
		// which the callback can use for lookup.
		Map<?, ?> pending = (Map<?, ?>) VaadinSession.getCurrent().getSession().getAttribute(OIDCClient.PENDING_REQUESTS_SESSION_KEY);
		assertEquals(1, pending.size());
		State state = (State) pending.keySet().iterator().next();
		PendingAuthenticationRequest request = (PendingAuthenticationRequest) pending.get(state);
		assertEquals(state, request.request().getState());
		assertNotNull(request.codeVerifier());

		// The last queued invocation is the popup; its first parameter is the full authentication
		// URL and its second the window name.
		var invocation = UI.getCurrent().getInternals().dumpPendingJavaScriptInvocations().getLast().getInvocation();
		assertTrue(invocation.getExpression().contains("window.open"));
		assertEquals(request.request().toURI().toString(), invocation.getParameters().get(0));
		assertEquals("oidc-callback", invocation.getParameters().get(1));
	}


	private static String lastNotification() {
		// The notification's text is read from its element property.
		return NotificationsKt.getNotifications().getLast().getElement().getProperty("text");
	}


	@Test
	void discoveryFailureLeavesEndpointsEmpty() throws Exception {
		int closedPort;
		// Binding an ephemeral port and closing it at once yields a port nothing listens on, so
		// discovery fails with a connection error.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			closedPort = socket.getLocalPort();
		}
		_setValue(field("OpenID Provider issuer URL"), "http://127.0.0.1:" + closedPort);
		setEndpointMode("Enter manually");
		_setValue(field("JSON Web Key (JWK) set"), "https://op.example/jwks");
		// The JWKS value typed in manual mode is cleared too, so a failed discovery leaves no
		// stale endpoints.
		setEndpointMode("Discover");
		assertEquals("", field("JSON Web Key (JWK) set").getValue());
		assertEquals("", field("Authorization endpoint").getValue());
		assertTrue(lastNotification().startsWith("OpenID Provider Metadata Error: "), lastNotification());

		// A server without the metadata document answers 404
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.start();
		try {
			URI issuer = URI.create("http://127.0.0.1:" + server.getAddress().getPort());
			// With no context registered, the retriever's status check rejects the response before
			// any JSON is read, and the exception type is ParseException.
			assertThrows(ParseException.class, () -> OIDCProviderMetadataRetriever.retrieve(OIDCProviderMetadataRetriever.composeMetadataURL(issuer.toURL())));
		} finally {
			server.stop(0);
		}
	}


	@Test
	void authenticateWithBlankClientIDKeepsNothing() {
		// A client ID of only a space is reported the same as a missing one.
		_setValue(field("Client ID"), " ");
		_click(_get(Button.class, spec -> spec.withText("Authenticate with OpenID Connect")));

		// The session map exists but stays empty, so a failed request is never stored.
		assertTrue(((Map<?, ?>) VaadinSession.getCurrent().getSession().getAttribute(OIDCClient.PENDING_REQUESTS_SESSION_KEY)).isEmpty());
		assertEquals("Invalid request parameters: Missing client_id", lastNotification());
		assertTrue(UI.getCurrent().getInternals().dumpPendingJavaScriptInvocations().stream()
			.noneMatch(js -> js.getInvocation().getExpression().contains("window.open")));
	}


	@Test
	void missingClientPropertiesFails() {
		// Every method of the proxy returns null, so looking up the properties file through this
		// context finds nothing.
		ServletContext empty = (ServletContext) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{ServletContext.class}, (proxy, method, args) -> null);
		IllegalStateException e = assertThrows(IllegalStateException.class, () -> new OIDCParameters(empty));
		assertEquals("Missing /WEB-INF/client.properties", e.getMessage());
	}


	@Test
	void composeMetadataURL() throws Exception {
		// The three cases cover an issuer without a trailing slash, with one, and with a path that
		// must be kept before the well-known suffix.
		assertEquals("https://op.example/.well-known/openid-configuration",
			OIDCProviderMetadataRetriever.composeMetadataURL(URI.create("https://op.example").toURL()).toString());
		assertEquals("https://op.example/.well-known/openid-configuration",
			OIDCProviderMetadataRetriever.composeMetadataURL(URI.create("https://op.example/").toURL()).toString());
		assertEquals("https://op.example/tenant/.well-known/openid-configuration",
			OIDCProviderMetadataRetriever.composeMetadataURL(URI.create("https://op.example/tenant").toURL()).toString());
	}
}
