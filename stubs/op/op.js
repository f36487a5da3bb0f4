// Stand-in OpenID Provider for trying the client on this machine: the oidc-provider package with
// its own discovery, keys, sign-in and consent pages, and one client that matches
// src/main/webapp/WEB-INF/client.properties.
import Provider from 'oidc-provider';

const port = process.env.PORT || 3000;
const responseTypes = ['code', 'id_token', 'code id_token', 'id_token token', 'code id_token token'];

const provider = new Provider(`http://localhost:${port}`, {
	clients: [{
		client_id: 'dev-client',
		client_secret: 'dev-secret',
		redirect_uris: ['http://localhost:8080/cb'],
		response_types: responseTypes,
		grant_types: ['authorization_code', 'implicit'],
	}],
	responseTypes,
});

// The implicit response types are let through for the client's http://localhost redirect URI
const { invalidate } = provider.Client.Schema.prototype;
provider.Client.Schema.prototype.invalidate = function (message, code) {
	if (code !== 'implicit-force-https' && code !== 'implicit-forbid-localhost') {
		invalidate.call(this, message, code);
	}
};

provider.listen(port, () => console.log(`OpenID Provider at http://localhost:${port}`));
