/*
 * Presents a single-page Vaadin view where a developer sets up an OpenID Provider, a client and an
 * authentication request, then launches that request in a popup window. Settings load from the
 * servlet context into one parameters object, and the listeners on each form field write edits
 * straight back into it. From those parameters createAuthenticationRequest assembles provider
 * metadata, client information and the request. The preview rebuilds the request silently after
 * every relevant edit; the authenticate button rebuilds it with warnings, records it by state and
 * opens the authorization URI. The provider metadata and client information holders and the
 * pending-request map are shared through the HTTP session, and request building updates the
 * holders in place.
 */
package com.nimbusds.openid.connect.client.vaadin;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.JWTParser;
import com.nimbusds.oauth2.sdk.ResponseMode;
import com.nimbusds.oauth2.sdk.ResponseType;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.auth.ClientAuthenticationMethod;
import com.nimbusds.oauth2.sdk.auth.Secret;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.oauth2.sdk.id.State;
import com.nimbusds.oauth2.sdk.pkce.CodeChallengeMethod;
import com.nimbusds.oauth2.sdk.pkce.CodeVerifier;
import com.nimbusds.openid.connect.sdk.AuthenticationRequest;
import com.nimbusds.openid.connect.sdk.Display;
import com.nimbusds.openid.connect.sdk.Nonce;
import com.nimbusds.openid.connect.sdk.Prompt;
import com.nimbusds.openid.connect.sdk.SubjectType;
import com.nimbusds.openid.connect.sdk.claims.ACR;
import com.nimbusds.openid.connect.sdk.op.OIDCProviderMetadata;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientMetadata;
import com.thetransactioncompany.util.PropertyParseException;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.Html;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.accordion.Accordion;
import com.vaadin.flow.component.accordion.AccordionPanel;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.combobox.MultiSelectComboBox;
import com.vaadin.flow.component.details.DetailsVariant;
import com.vaadin.flow.component.html.H1;
import com.vaadin.flow.component.html.Hr;
import com.vaadin.flow.component.html.Image;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.notification.NotificationVariant;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.IntegerField;
import com.vaadin.flow.component.textfield.PasswordField;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;
import com.vaadin.flow.server.VaadinService;
import com.vaadin.flow.server.VaadinServlet;
import com.vaadin.flow.server.WrappedSession;

import java.net.URI;
import java.net.URL;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * OpenID Connect developer client UI.
 */
@Route("")
@PageTitle("Acme Callback Café")
public final class OIDCClient extends VerticalLayout {


	/**
	 * Session attribute key for the OpenID Provider metadata.
	 */
	static final String OP_METADATA_SESSION_KEY = "op-metadata";

	/**
	 * Session attribute key for the client information.
	 */
	static final String CLIENT_INFO_SESSION_KEY = "client-info";

	/**
	 * Session attribute key for the pending authentication requests.
	 */
	static final String PENDING_REQUESTS_SESSION_KEY = "pending-requests";

	
	/**
	 * The configuration parameters.
	 */
	private final OIDCParameters parameters;
	
	
	/**
	 * The resolved OpenID Provider metadata.
	 */
	private final AtomicReference<OIDCProviderMetadata> opMetadata = new AtomicReference<>();


	/**
	 * The client information.
	 */
	private final AtomicReference<OIDCClientInformation> clientInfo = new AtomicReference<>();


	/**
	 * The pending authentication requests.
	 */
	private final Map<State, PendingAuthenticationRequest> pendingRequests = new ConcurrentHashMap<>();


	/**
	 * These fields are kept on the instance rather than as locals for two reasons. The request
	 * form attaches preview listeners to the authorization endpoint, client ID and redirect URI
	 * fields built by the other two forms. The metadata lookup rewrites the endpoint fields.
	 */
	private final TextField issuer = textField("OpenID Provider issuer URL");
	private final TextField jwkSetURI = textField("JSON Web Key (JWK) set");
	private final TextField authorizationEndpoint = textField("Authorization endpoint");
	private final TextField tokenEndpoint = textField("Token endpoint");
	private final TextField userInfoEndpoint = textField("UserInfo endpoint");
	private final TextField clientID = textField("Client ID");
	private final TextField redirectURI = textField("Redirection / callback URI");
	
	
	/**
	 * Creates a new OpenID Connect developer client UI.
	 */
	public OIDCClient() {

		// Configuration is read from the servlet context each time the view is built. A
		// PropertyParseException is rethrown unchecked, so a bad configuration stops the view from
		// being created at all.
		try {
			parameters = new OIDCParameters(VaadinServlet.getCurrent().getServletContext());
		} catch (PropertyParseException e) {
			throw new IllegalStateException("Invalid client configuration", e);
		}

		// The holders and the pending-request map are put in the session by reference, so values
		// later set into them are visible to any code reading these keys. Each new instance of the
		// view in the same session replaces the earlier attributes with its own objects.
		WrappedSession session = VaadinService.getCurrentRequest().getWrappedSession();
		session.setAttribute(OP_METADATA_SESSION_KEY, opMetadata);
		session.setAttribute(CLIENT_INFO_SESSION_KEY, clientInfo);
		session.setAttribute(PENDING_REQUESTS_SESSION_KEY, pendingRequests);

		setPadding(true);
		setSpacing(true);
		setWidthFull();
		setMaxWidth("72rem");
		getStyle().set("margin", "0 auto");

		// The header is a theme image next to a title and subtitle, centred vertically.
		Image icon = new Image("themes/mytheme/callback-cafe-icon.png", "Callback Cafe");
		icon.setWidth("4rem");
		icon.setHeight("4rem");

		H1 title = new H1("Acme Callback Café");
		title.getStyle()
				.set("margin", "0")
				.set("line-height", "var(--lumo-line-height-xs)");

		Span subtitle = new Span("Brewing fresh logins for demos and testing");
		subtitle.getStyle()
				.set("color", "var(--lumo-secondary-text-color)")
				.set("font-size", "var(--lumo-font-size-l)");

		VerticalLayout titles = new VerticalLayout(title, subtitle);
		titles.setPadding(false);
		titles.setSpacing(false);

		HorizontalLayout header = new HorizontalLayout(icon, titles);
		header.setAlignItems(FlexComponent.Alignment.CENTER);
		header.getStyle().setPaddingTop("0.8em");
		header.getStyle().setPaddingBottom("0.8em");

		add(header, createForms(), createFooter());
	}


	private Component createForms() {
		Accordion forms = new Accordion();
		forms.setWidthFull();
		forms.getStyle()
				.set("padding", "var(--lumo-space-xs)")
				.set("background", "var(--lumo-base-color)")
				.set("border", "1px solid var(--lumo-contrast-20pct)")
				.set("border-radius", "var(--lumo-border-radius-l)");

		// The panels are built in this order so that the request form, built last, can attach
		// preview listeners to fields the first two forms have already filled.
		addPanel(forms, "Identity Provider", createProviderDetailsForm());
		addPanel(forms, "Client", createClientInformationForm());
		AccordionPanel authenticationRequest = addPanel(forms, "Authentication request", createAuthenticationRequestForm());
		// Only the request panel starts open, and its heading is given the expanded color here to
		// match that state.
		forms.open(authenticationRequest);
		stylePanel(authenticationRequest, true);

		return forms;
	}


	/**
	 * Wraps the content in a filled accordion panel under a styled heading and appends it. It
	 * returns the panel so the caller can open it. The opened-change listener recolors the heading
	 * on each expand or collapse.
	 */
	private static AccordionPanel addPanel(Accordion forms, String heading, Component content) {
		Span summary = new Span(heading);
		summary.getStyle()
				.set("color", "var(--lumo-header-text-color)")
				.set("font-size", "var(--lumo-font-size-xl)")
				.set("font-weight", "600")
				.set("line-height", "var(--lumo-line-height-xs)")
				.set("padding-top", "calc(var(--lumo-space-s) * 1.5)")
				.set("padding-bottom", "calc(var(--lumo-space-s) * 1.5)");

		AccordionPanel panel = new AccordionPanel(summary, content);
		panel.addThemeVariants(DetailsVariant.FILLED);
		panel.addOpenedChangeListener(event -> stylePanel(
						panel,
						event.isOpened()));
		forms.add(panel);
		return panel;
	}


	/**
	 * An open panel gets the primary text color and a closed one the ordinary heading color.
	 */
	private static void stylePanel(AccordionPanel panel, boolean expanded) {
		panel.getSummary()
				.getElement()
				.getStyle()
				.set("color", expanded
						? "var(--lumo-primary-text-color)"
						: "var(--lumo-header-text-color)");
	}


	/**
	 * Fills the issuer and the four endpoint fields from the configured provider values and binds
	 * each field back to the parameters. Any later setValue, including those made by the metadata
	 * lookup, therefore also writes the parameters.
	 */
	private Component createProviderDetailsForm() {
		VerticalLayout form = form();
		issuer.setValue(parameters.provider.issuer);
		issuer.addValueChangeListener(event -> parameters.provider.issuer = event.getValue());

		List<TextField> endpoints = List.of(
				jwkSetURI,
				authorizationEndpoint,
				tokenEndpoint,
				userInfoEndpoint);

		jwkSetURI.setValue(parameters.provider.jwkSetURI);
		authorizationEndpoint.setValue(parameters.provider.authorizationEndpoint);
		tokenEndpoint.setValue(parameters.provider.tokenEndpoint);
		userInfoEndpoint.setValue(parameters.provider.userInfoEndpoint);
		bind(jwkSetURI, value -> parameters.provider.jwkSetURI = value);
		bind(authorizationEndpoint, value -> parameters.provider.authorizationEndpoint = value);
		bind(tokenEndpoint, value -> parameters.provider.tokenEndpoint = value);
		bind(userInfoEndpoint, value -> parameters.provider.userInfoEndpoint = value);
		// The endpoints start read-only to match the initial Discover mode.
		endpoints.forEach(endpoint -> endpoint.setReadOnly(true));

		RadioButtonGroup<String> mode = new RadioButtonGroup<>();
		mode.setLabel("Endpoints");
		mode.setItems("Discover", "Enter manually");
		// The mode is set before its listener is added, so no lookup runs at startup and the
		// configured endpoint values stay on screen.
		mode.setValue("Discover");
		mode.addThemeName("button-toggle");
		// Switching to manual entry unlocks the endpoint fields and blanks them. Switching back to
		// Discover locks them again and fills them from the issuer's published metadata.
		mode.addValueChangeListener(event -> {
			boolean manual = "Enter manually".equals(event.getValue());
			endpoints.forEach(endpoint -> endpoint.setReadOnly(!manual));

			if (manual) {
				parameters.provider.clearEndpoints();
				refreshEndpointFields();
			} else {
				resolveProviderMetadata();
			}
		});

		form.add(issuer, mode);
		endpoints.forEach(form::add);
		return form;
	}


	/**
	 * The endpoints are cleared first, so a failed lookup leaves empty fields rather than values
	 * from an earlier provider.
	 */
	private void resolveProviderMetadata() {
		parameters.provider.clearEndpoints();
		refreshEndpointFields();
		try {
			// The metadata URL is derived from whatever is in the issuer field. A malformed URI, a
			// failed fetch or a parse error all end in the catch below.
			URL metadataURL = OIDCProviderMetadataRetriever.composeMetadataURL(new URI(issuer.getValue()).toURL());
			OIDCProviderMetadata metadata = OIDCProviderMetadataRetriever.retrieve(metadataURL);
			// Library defaults are applied for absent optional metadata before the document is
			// copied and logged.
			metadata.applyDefaults();

			// The issuer is taken from the returned document rather than the typed text. Optional
			// endpoints the provider does not publish become empty strings through stringValue.
			parameters.provider.issuer = metadata.getIssuer().getValue();
			parameters.provider.jwkSetURI = metadata.getJWKSetURI().toString();
			parameters.provider.authorizationEndpoint = stringValue(metadata.getAuthorizationEndpointURI());
			parameters.provider.tokenEndpoint = stringValue(metadata.getTokenEndpointURI());
			parameters.provider.userInfoEndpoint = stringValue(metadata.getUserInfoEndpointURI());

			// Writing the field also fires its listener, which stores the same issuer in the
			// parameters again.
			issuer.setValue(parameters.provider.issuer);
			refreshEndpointFields();
			Loggers.MAIN.info("Retrieved OP metadata: {}", metadata.toJSONObject());
		} catch (Exception e) {
			// A failure is logged at info level and shown as an error notification, and the
			// endpoints stay cleared.
			Loggers.MAIN.info("Couldn't retrieve OP metadata for {}: {}", issuer.getValue(), e.getMessage());
			showWarning("OpenID Provider Metadata Error", e.getMessage());
		}
	}


	/**
	 * Pushes the current provider parameters into the endpoint fields. Because the fields are
	 * bound, each setValue writes the same value back, and a change to the authorization endpoint
	 * also refreshes the request preview.
	 */
	private void refreshEndpointFields() {
		jwkSetURI.setValue(parameters.provider.jwkSetURI);
		authorizationEndpoint.setValue(parameters.provider.authorizationEndpoint);
		tokenEndpoint.setValue(parameters.provider.tokenEndpoint);
		userInfoEndpoint.setValue(parameters.provider.userInfoEndpoint);
	}


	private Component createClientInformationForm() {
		VerticalLayout form = form();
		clientID.setValue(parameters.client.id);
		bind(clientID, value -> parameters.client.id = value);
		redirectURI.setValue(parameters.client.redirectURI);
		bind(redirectURI, value -> parameters.client.redirectURI = value);

		Select<String> clientAuth = select(
				"Client authentication",
				List.of(
						ClientAuthenticationMethod.CLIENT_SECRET_BASIC.getValue(),
						ClientAuthenticationMethod.CLIENT_SECRET_POST.getValue(),
						ClientAuthenticationMethod.CLIENT_SECRET_JWT.getValue(),
						ClientAuthenticationMethod.NONE.getValue()),
				parameters.client.authMethod);

		Select<String> jwtAlg = select(
				"JWT auth algorithm",
				List.of(
						JWSAlgorithm.HS256.getName(),
						JWSAlgorithm.HS384.getName(),
						JWSAlgorithm.HS512.getName()),
				parameters.client.authJWSAlg);
		// select falls back to the first algorithm when the configured one is not offered, so the
		// parameter is overwritten with what is shown. For example, a configured RS256 becomes
		// HS256.
		parameters.client.authJWSAlg = jwtAlg.getValue();

		PasswordField secret = new PasswordField("Client secret");
		secret.setWidthFull();
		secret.setRequiredIndicatorVisible(true);
		secret.setValue(parameters.client.secret);
		secret.addValueChangeListener(event -> parameters.client.secret = event.getValue());

		// Keeps the stored method and the dependent fields in step. With none, the secret is
		// hidden and no longer marked required, and the algorithm choice is shown only for
		// client_secret_jwt.
		Consumer<String> syncClientAuth = value -> {
			parameters.client.authMethod = value;
			boolean clientAuthNone = ClientAuthenticationMethod.NONE.getValue().equals(value);
			secret.setVisible(!clientAuthNone);
			secret.setRequiredIndicatorVisible(!clientAuthNone);
			jwtAlg.setVisible(ClientAuthenticationMethod.CLIENT_SECRET_JWT.getValue().equals(value));
		};

		clientAuth.addValueChangeListener(event -> syncClientAuth.accept(event.getValue()));
		jwtAlg.addValueChangeListener(event -> parameters.client.authJWSAlg = event.getValue());
		// Run once by hand so visibility matches the initial method, since the listener only
		// reacts to later changes.
		syncClientAuth.accept(clientAuth.getValue());

		form.add(clientID, redirectURI, clientAuth, jwtAlg, secret);
		return form;
	}


	/**
	 * Builds the request form, whose controls write into the request parameters, and a read-only
	 * preview that is rebuilt after every change to any input that affects the request URI.
	 */
	private Component createAuthenticationRequestForm() {
		VerticalLayout form = form();

		Select<String> responseType = select(
				"Response type",
				List.of(
						ResponseType.CODE.toString(),
						ResponseType.IDTOKEN.toString(),
						ResponseType.CODE_IDTOKEN.toString(),
						ResponseType.IDTOKEN_TOKEN.toString(),
						ResponseType.CODE_IDTOKEN_TOKEN.toString()),
				parameters.request.responseType);
		responseType.addValueChangeListener(event -> parameters.request.responseType = event.getValue());

		MultiSelectComboBox<String> scopes = new MultiSelectComboBox<>("Scope");
		// Every key of the configured scope map is offered, the keys set to true form the initial
		// selection, and custom values may be typed in.
		scopes.setItems(parameters.request.scopes.keySet());
		scopes.setAllowCustomValue(true);
		scopes.setAutoExpand(MultiSelectComboBox.AutoExpandMode.BOTH);
		LinkedHashSet<String> selectedScopes = parameters.request.scopes.entrySet().stream()
				.filter(Map.Entry::getValue)
				.map(Map.Entry::getKey)
				.collect(Collectors.toCollection(LinkedHashSet::new));
		scopes.setValue(scopesWithOpenIDFirst(selectedScopes));
		// A typed custom scope is added to the current selection with openid kept first, and blank
		// input is ignored.
		scopes.addCustomValueSetListener(event -> {
			String customValue = event.getDetail();
			if (StringUtils.isNotBlank(customValue)) {
				LinkedHashSet<String> selected = new LinkedHashSet<>(scopes.getValue());
				selected.add(customValue);
				scopes.setValue(scopesWithOpenIDFirst(selected));
			}
		});
		// If the new selection is not already in openid-first order, the value is reset and this
		// handler returns, so the nested change event stores the corrected set. Storing adds new
		// scopes as true and sets every other key to whether it is selected, so deselected scopes
		// stay in the map as false. Example: with map {openid=true, email=false}, a selection of
		// [email, x] becomes [openid, email, x] and the map becomes {openid=true, email=true,
		// x=true}.
		scopes.addValueChangeListener(event -> {
			LinkedHashSet<String> selected = scopesWithOpenIDFirst(event.getValue());
			if (!selected.equals(event.getValue())) {
				// Re-set with openid first, the resulting change event stores the scopes
				scopes.setValue(selected);
				return;
			}

			selected.forEach(scope -> parameters.request.scopes.putIfAbsent(scope, true));
			parameters.request.scopes.replaceAll((key, value) -> selected.contains(key));
		});

		// The optional parameters sit in a hidden sub-form that the toggle button reveals.
		VerticalLayout optional = form();
		optional.setVisible(false);

		Select<String> prompt = select(
				"Prompt",
				List.of(
						"default",
						"none",
						"login",
						"consent",
						"select_account",
						"create"),
				parameters.request.prompt);
		prompt.addValueChangeListener(event -> parameters.request.prompt = event.getValue());

		Select<String> pkce = select(
				"PKCE",
				List.of(
						"[ none ]",
						CodeChallengeMethod.S256.getValue(),
						CodeChallengeMethod.PLAIN.getValue()),
				parameters.request.codeChallengeMethod);
		// Uses the same fallback sync as the JWT algorithm: an unsupported configured method is
		// replaced by the first choice, [ none ].
		parameters.request.codeChallengeMethod = pkce.getValue();
		pkce.addValueChangeListener(event -> parameters.request.codeChallengeMethod = event.getValue());

		Select<String> dpop = select(
				"DPoP",
				List.of(
						"[ none ]",
						JWSAlgorithm.RS256.getName(),
						JWSAlgorithm.RS384.getName(),
						JWSAlgorithm.RS512.getName(),
						JWSAlgorithm.PS256.getName(),
						JWSAlgorithm.PS384.getName(),
						JWSAlgorithm.PS512.getName(),
						JWSAlgorithm.ES256.getName(),
						JWSAlgorithm.ES256K.getName(),
						JWSAlgorithm.ES384.getName(),
						JWSAlgorithm.ES512.getName()),
				parameters.request.dPoPJWSAlgorithm);
		dpop.addValueChangeListener(event -> parameters.request.dPoPJWSAlgorithm = event.getValue());

		IntegerField maxAge = new IntegerField("Max auth age");
		maxAge.setMin(-1);
		maxAge.setStep(1);
		maxAge.setStepButtonsVisible(true);
		maxAge.setValue(parameters.request.maxAge);
		// Clearing the field stores -1 rather than null, and the minimum of -1 keeps the stepper
		// from going lower.
		maxAge.addValueChangeListener(event -> parameters.request.maxAge = event.getValue() == null ? -1 : event.getValue());

		Select<TimeUnit> maxAgeUnit = new Select<>();
		maxAgeUnit.setLabel("Unit");
		maxAgeUnit.setItems(TimeUnit.SECONDS, TimeUnit.MINUTES, TimeUnit.HOURS, TimeUnit.DAYS);
		maxAgeUnit.setValue(parameters.request.maxAgeTimeUnit);
		maxAgeUnit.addValueChangeListener(event -> parameters.request.maxAgeTimeUnit = event.getValue());

		// An empty ACR field means no acr_values parameter; see the blank checks in
		// createAuthenticationRequest.
		TextField acr = optionalTextField("ACR", parameters.request.acr, value -> parameters.request.acr = value);

		TextArea idTokenHint = new TextArea("ID token hint");
		idTokenHint.setValue(parameters.request.idTokenHint);
		idTokenHint.setWidthFull();
		idTokenHint.addValueChangeListener(event -> parameters.request.idTokenHint = event.getValue());

		TextField loginHint = optionalTextField("Login hint", parameters.request.loginHint, value -> parameters.request.loginHint = value);

		Select<String> responseMode = select(
				"Response mode",
				List.of(
						"default",
						ResponseMode.QUERY.getValue(),
						ResponseMode.FRAGMENT.getValue(),
						ResponseMode.FORM_POST.getValue(),
						ResponseMode.JWT.getValue()),
				parameters.request.responseMode);
		responseMode.addValueChangeListener(event -> parameters.request.responseMode = event.getValue());

		optional.add(
				prompt,
				pkce,
				dpop,
				new HorizontalLayout(maxAge, maxAgeUnit),
				acr,
				idTokenHint,
				loginHint,
				responseMode);

		// Flips the sub-form's visibility and relabels the button to the action the next click
		// will take.
		Button toggleOptions = new Button("Show options", event -> {
			optional.setVisible(!optional.isVisible());
			event.getSource().setText(optional.isVisible() ? "Hide options" : "Show options");
		});

		TextArea preview = new TextArea();
		preview.addClassName("request-preview");
		preview.setWidthFull();
		preview.setLabel("Request preview");
		preview.setReadOnly(true);
		preview.setValue("");
		// The preview listeners are registered after the listeners that copy each field into the
		// parameters, so each preview is built from values that are already updated.
		Runnable updatePreview = () -> updateRequestPreview(preview);
		authorizationEndpoint.addValueChangeListener(event -> updatePreview.run());
		clientID.addValueChangeListener(event -> updatePreview.run());
		redirectURI.addValueChangeListener(event -> updatePreview.run());
		responseType.addValueChangeListener(event -> updatePreview.run());
		scopes.addValueChangeListener(event -> updatePreview.run());
		prompt.addValueChangeListener(event -> updatePreview.run());
		pkce.addValueChangeListener(event -> updatePreview.run());
		dpop.addValueChangeListener(event -> updatePreview.run());
		maxAge.addValueChangeListener(event -> updatePreview.run());
		maxAgeUnit.addValueChangeListener(event -> updatePreview.run());
		acr.addValueChangeListener(event -> updatePreview.run());
		idTokenHint.addValueChangeListener(event -> updatePreview.run());
		loginHint.addValueChangeListener(event -> updatePreview.run());
		responseMode.addValueChangeListener(event -> updatePreview.run());
		// The initial values were set before these listeners existed, so the preview is computed
		// once here.
		updateRequestPreview(preview);

		// The button builds a fresh request with a new state rather than reusing the one shown in
		// the preview.
		Button authenticate = new Button("Authenticate with OpenID Connect", event -> authenticate());
		authenticate.addThemeName("primary");
		form.add(
				responseType,
				scopes,
				toggleOptions,
				optional,
				new Hr(),
				preview,
				new Hr(),
				authenticate);
		return form;
	}


	/**
	 * Returns the scopes with openid always included and placed first.
	 */
	private static LinkedHashSet<String> scopesWithOpenIDFirst(Iterable<String> selectedScopes) {
		// Example: [email, openid, profile] yields [openid, email, profile], and an empty input
		// yields [openid].
		LinkedHashSet<String> scopes = new LinkedHashSet<>();
		scopes.add("openid");
		selectedScopes.forEach(scope -> {
			if (!"openid".equals(scope)) {
				scopes.add(scope);
			}
		});
		return scopes;
	}


	/**
	 * Builds without warnings so that typing into an incomplete form stays quiet, and any failure
	 * shows an empty preview. Each call also replaces the session-shared provider metadata and
	 * client information and draws a new state and nonce.
	 */
	private void updateRequestPreview(TextArea preview) {
		PendingAuthenticationRequest pendingRequest = createAuthenticationRequest(false);
		preview.setValue(pendingRequest == null ? "" : pendingRequest.request().toURI().toString());
	}


	/**
	 * When the parameters are invalid nothing is opened, because the warning has already been
	 * shown.
	 */
	private void authenticate() {
		PendingAuthenticationRequest pendingRequest = createAuthenticationRequest(true);
		if (pendingRequest == null) {
			return;
		}

		// The request is recorded under its state before the popup opens, so a later lookup by
		// that state finds its code verifier and DPoP algorithm.
		savePendingAuthenticationRequest(pendingRequest);
		// Opens the authorization URI through JavaScript in a sized window named oidc-callback.
		// Because the name is fixed, later requests load into the same window if it is still open.
		UI.getCurrent().getPage().executeJs(
				"window.open($0, $1, $2)",
				pendingRequest.request().toURI().toString(),
				"oidc-callback",
				"width=900,height=700,scrollbars=yes");
	}


	/**
	 * Builds the provider metadata, client information and request from the current parameters.
	 * Any exception returns null after being logged, with a notification only when showWarnings is
	 * set. Such exceptions include a missing required value, a bad URI, an unparseable ID token
	 * hint or a max age that overflows.
	 */
	private PendingAuthenticationRequest createAuthenticationRequest(boolean showWarnings) {
		try {
			Issuer issuer = new Issuer(require(parameters.provider.issuer, "issuer"));
			URI jwkSetURI = new URI(require(parameters.provider.jwkSetURI, "JWK set URI"));
			// The metadata is assembled from the form rather than fetched, with the public subject
			// type, and the UserInfo endpoint is optional.
			OIDCProviderMetadata metadata = new OIDCProviderMetadata(issuer, List.of(SubjectType.PUBLIC), jwkSetURI);
			metadata.setAuthorizationEndpointURI(new URI(require(parameters.provider.authorizationEndpoint, "authorization endpoint URI")));
			metadata.setTokenEndpointURI(new URI(require(parameters.provider.tokenEndpoint, "token endpoint URI")));
			if (StringUtils.isNotBlank(parameters.provider.userInfoEndpoint)) {
				metadata.setUserInfoEndpointURI(new URI(parameters.provider.userInfoEndpoint));
			}
			metadata.applyDefaults();
			// The metadata is stored before the client checks, so the shared metadata is updated
			// even if a later step fails.
			opMetadata.set(metadata);

			ClientID clientID = new ClientID(require(parameters.client.id, "client_id"));
			URI redirectURI = new URI(require(parameters.client.redirectURI, "client redirect_uri"));

			ClientAuthenticationMethod clientAuth = ClientAuthenticationMethod.parse(parameters.client.authMethod);
			// A secret is required unless the method is none, and the JWS algorithm is set only
			// for client_secret_jwt.
			Secret secret = ClientAuthenticationMethod.NONE.equals(clientAuth) ? null : new Secret(require(parameters.client.secret, "client_secret"));
			JWSAlgorithm authJWSAlgorithm = ClientAuthenticationMethod.CLIENT_SECRET_JWT.equals(clientAuth) ? JWSAlgorithm.parse(parameters.client.authJWSAlg) : null;
			OIDCClientMetadata clientMetadata = new OIDCClientMetadata();
			clientMetadata.setTokenEndpointAuthMethod(clientAuth);
			clientMetadata.setTokenEndpointAuthJWSAlg(authJWSAlgorithm);
			clientMetadata.setRedirectionURI(redirectURI);
			// The client information is built with the issue date left null.
			clientInfo.set(new OIDCClientInformation(clientID, null, clientMetadata, secret));

			// Only scopes marked true in the map go into the request, in the map's iteration
			// order.
			Scope scope = new Scope();
			parameters.request.scopes.entrySet().stream()
					.filter(Map.Entry::getValue)
					.map(Map.Entry::getKey)
					.map(Scope.Value::new)
					.forEach(scope::add);

			// The sentinel choices [ none ] and default become null, which leaves the matching
			// parameter out. A code verifier is generated only when a PKCE method is chosen.
			CodeChallengeMethod codeChallengeMethod = "[ none ]".equals(parameters.request.codeChallengeMethod) ? null : CodeChallengeMethod.parse(parameters.request.codeChallengeMethod);
			CodeVerifier codeVerifier = codeChallengeMethod == null ? null : new CodeVerifier();
			JWSAlgorithm dpopJWSAlgorithm = "[ none ]".equals(parameters.request.dPoPJWSAlgorithm) ? null : JWSAlgorithm.parse(parameters.request.dPoPJWSAlgorithm);
			Prompt prompt = "default".equals(parameters.request.prompt) ? null : Prompt.parse(parameters.request.prompt);

			ResponseMode responseMode = "default".equals(parameters.request.responseMode) ? null : new ResponseMode(parameters.request.responseMode);
			List<ACR> acr = StringUtils.isBlank(parameters.request.acr) ? null : List.of(new ACR(parameters.request.acr));
			JWT idTokenHint = StringUtils.isBlank(parameters.request.idTokenHint) ? null : JWTParser.parse(parameters.request.idTokenHint);
			String loginHint = StringUtils.isBlank(parameters.request.loginHint) ? null : parameters.request.loginHint;
			// The max age is converted to whole seconds; for example, 2 hours gives 7200. A result
			// that does not fit an int throws ArithmeticException, so no request is built.
			int maxAge = Math.toIntExact(parameters.request.maxAgeTimeUnit.toSeconds(parameters.request.maxAge));

			// Each build draws a fresh random state and nonce and asks for popup display.
			// endpointURI lets toURI produce the full authorization URL.
			AuthenticationRequest request = new AuthenticationRequest.Builder(
					ResponseType.parse(parameters.request.responseType),
					scope,
					clientID,
					redirectURI)
					.responseMode(responseMode)
					.display(Display.POPUP)
					.state(new State())
					.nonce(new Nonce())
					.prompt(prompt)
					.maxAge(maxAge)
					.acrValues(acr)
					.idTokenHint(idTokenHint)
					.loginHint(loginHint)
					.codeChallenge(codeVerifier, codeChallengeMethod)
					.endpointURI(metadata.getAuthorizationEndpointURI())
					.build();

			// The code verifier and DPoP algorithm travel with the request because neither one
			// appears in its URI.
			return new PendingAuthenticationRequest(request, codeVerifier, dpopJWSAlgorithm);
		} catch (Exception e) {
			Loggers.MAIN.info("Cannot build authentication request: {}", e.getMessage());
			if (showWarnings) {
				showWarning("Invalid request parameters", e.getMessage());
			}
			return null;
		}
	}

	
	/**
	 * Keyed by the request's state in the map that is also held in the session, so an equal state
	 * would replace the earlier entry.
	 */
	private void savePendingAuthenticationRequest(final PendingAuthenticationRequest pendingRequest) {
		pendingRequests.put(pendingRequest.request().getState(), pendingRequest);
	}
	
	
	/**
	 * Treats null, empty and whitespace-only values as missing. The resulting message, such as
	 * Missing client_id, is the text the warning shows.
	 */
	private static String require(final String value, final String name) {
		if (StringUtils.isBlank(value)) {
			throw new IllegalArgumentException("Missing " + name);
		}
		return value;
	}


	/**
	 * A shared column layout: full width and spaced, with no padding so nested forms line up.
	 */
	private static VerticalLayout form() {
		VerticalLayout form = new VerticalLayout();
		form.setPadding(false);
		form.setSpacing(true);
		form.setWidthFull();
		return form;
	}


	/**
	 * A full-width field marked as required. The marker is only visual; the actual check is
	 * require.
	 */
	private static TextField textField(String label) {
		TextField field = new TextField(label);
		field.setWidthFull();
		field.setRequiredIndicatorVisible(true);
		return field;
	}


	/**
	 * A null configured value is shown as an empty field. The setter is bound after the initial
	 * value is set, so it only receives later edits.
	 */
	private static TextField optionalTextField(String label, String value, Consumer<String> setter) {
		TextField field = new TextField(label);
		field.setValue(StringUtils.defaultString(value));
		field.setWidthFull();
		bind(field, setter);
		return field;
	}


	/**
	 * Forwards every later value change, including programmatic setValue calls, to the setter.
	 */
	private static void bind(TextField field, Consumer<String> setter) {
		field.addValueChangeListener(event -> setter.accept(event.getValue()));
	}


	/**
	 * Preselects the given value when it is among the choices and otherwise the first choice; an
	 * empty list leaves nothing selected. Example: a configured PKCE method of S512 selects [ none
	 * ].
	 */
	private static <T> Select<T> select(String label, List<T> values, T selected) {
		Select<T> select = new Select<>();
		select.setLabel(label);
		select.setItems(values);
		if (selected != null && values.contains(selected)) {
			select.setValue(selected);
		} else if (!values.isEmpty()) {
			select.setValue(values.getFirst());
		}
		return select;
	}


	/**
	 * An absent value becomes an empty string, as for a provider without a UserInfo endpoint.
	 */
	private static String stringValue(Object value) {
		return value == null ? "" : value.toString();
	}


	/**
	 * Shows an error-styled notification that stays for six seconds. A null message leaves only
	 * the heading and the colon.
	 */
	private static void showWarning(String heading, String message) {
		Notification notification = Notification.show(heading + ": " + StringUtils.defaultString(message));
		notification.addThemeVariants(NotificationVariant.LUMO_ERROR);
		notification.setDuration(6000);
	}


	/**
	 * Static footer markup. Html takes exactly one root element, here the small element.
	 */
	private static Component createFooter() {
		return new Html("<small>OpenID Connect 1.0 client for developers"
				+ " | <a href=\"https://git.example/acme/openid-connect-dev-client\">Git repo</a>"
				+ " | Built with &hearts; by <a href=\"https://acme.example\">Acme</a>"
				+ " | &copy; 2012 - 2026</small>");
	}

}
