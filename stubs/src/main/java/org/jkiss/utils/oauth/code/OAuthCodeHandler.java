// Stand-in for the host platform API: written from this project's callers, not the host's source.
package org.jkiss.utils.oauth.code;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Plain stand-in for the host's OAuth2 sign-in. The host opens a browser for the authorization code;
 * here there is no browser: the client's own grant is posted to the token endpoint, and the token it
 * answers with is returned under "token".
 */
public class OAuthCodeHandler {
    private final String clientId;
    private final String secretId;
    private final String tokenUrl;

    private OAuthCodeHandler(Builder builder) {
        this.clientId = builder.clientId;
        this.secretId = builder.secretId;
        this.tokenUrl = builder.tokenUrl;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Map<String, String> authorize() throws IOException {
        String form = "grant_type=client_credentials&client_id=" + URLEncoder.encode(clientId, StandardCharsets.UTF_8)
            + "&client_secret=" + URLEncoder.encode(secretId == null ? "" : secretId, StandardCharsets.UTF_8);
        HttpRequest request = HttpRequest.newBuilder(URI.create(tokenUrl))
            .header("Content-Type", "application/x-www-form-urlencoded")
            .POST(HttpRequest.BodyPublishers.ofString(form))
            .build();
        try (HttpClient client = HttpClient.newHttpClient()) {
            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() != 200) {
                throw new IOException("Token endpoint answered " + response.statusCode());
            }
            JsonObject body = new Gson().fromJson(response.body(), JsonObject.class);
            String token = body.has("id_token") ? body.get("id_token").getAsString() : body.get("access_token").getAsString();
            return Map.of("token", token);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted", e);
        }
    }

    public static class Builder {
        private String clientId;
        private String secretId;
        private String tokenUrl;

        public Builder withClientId(String clientId) {
            this.clientId = clientId;
            return this;
        }

        public Builder withSecretId(String secretId) {
            this.secretId = secretId;
            return this;
        }

        /**
         * This stub ignores the authorization URL because it has no browser step. In the host's
         * authorization-code sign-in, the browser is sent to this endpoint to obtain the code.
         */
        public Builder withAuthUrl(String authUrl) {
            return this;
        }

        public Builder withTokenUrl(String tokenUrl) {
            this.tokenUrl = tokenUrl;
            return this;
        }

        /**
         * The port is ignored here because this stub receives no browser redirect. The host's
         * browser sign-in needs a redirect target through which the authorization code comes back.
         */
        public Builder withCallbackPort(int callbackPort) {
            return this;
        }

        public OAuthCodeHandler build() {
            return new OAuthCodeHandler(this);
        }
    }
}
