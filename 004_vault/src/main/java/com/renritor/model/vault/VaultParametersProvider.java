/*
 * Reads a data source's external parameters from a Vault secret and returns the secret's data map.
 * readParameters builds a client for the configured Vault address, asks resolveVaultToken for a
 * client token, then reads the secret and maps the HTTP status to a result or error. With the
 * TOKEN auth type the configured token is used directly. Every other auth type logs in to Vault
 * and caches the token and its expiry in the project's persistent session, keyed by configuration
 * id. invalidateCredentials removes that cached entry so the next read logs in again.
 */
package com.renritor.model.vault;

import com.renritor.model.DBPDataSourceContainerPro;
import com.renritor.model.auth.SMAuthUtils;
import com.renritor.model.datasource.parameters.DBPAbstractParametersProvider;
import com.renritor.model.datasource.parameters.DBPDatasourceExternalParameters;
import com.renritor.model.datasource.parameters.DBPParametersConfiguration;

import io.github.jopenlibs.vault.Vault;
import io.github.jopenlibs.vault.VaultConfig;
import io.github.jopenlibs.vault.VaultException;
import io.github.jopenlibs.vault.response.AuthResponse;
import io.github.jopenlibs.vault.response.LogicalResponse;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.Map;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.auth.SMSession;
import org.jkiss.dbeaver.model.auth.SMSessionPersistent;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.utils.CommonUtils;
import org.jkiss.utils.oauth.code.OAuthCodeHandler;

/**
 * Vault parameters provider.
 * Reads credentials from HashiCorp's Vault.
 * Secret value must be a JSON object in key-value format.
 * Each property is a separate credential.
 */
public class VaultParametersProvider extends DBPAbstractParametersProvider<VaultParametersProviderConfiguration> {
    private static final Log log = Log.getLog(VaultParametersProvider.class);

    public static final String VAULT_PROVIDER_ID = "vault-parameters-provider";

    /**
     * Prefix of the session attribute key that holds the cached token. resolveVaultToken and
     * invalidateCredentials both build the key through buildTokenAttributeKey, so they always use
     * the same key.
     */
    private static final String VAULT_TOKEN_ATTRIBUTE = "vault-token-";

    /**
     * Returns null when the data source has no external parameters configuration. Otherwise it
     * returns the map read from the secret path given by getSecretName. Any failure, including the
     * status-specific DBExceptions thrown below, is caught and rethrown with the "Error reading
     * Vault secret: " prefix added to its message.
     */
    public Map<String, ?> readParameters(
        DBRProgressMonitor monitor,
        DBPDataSourceContainerPro dataSourceDescriptor
    ) throws DBException {
        DBPDatasourceExternalParameters datasourceParametersConfig = dataSourceDescriptor.getExternalParametersConfig();
        if (datasourceParametersConfig == null) {
            return null;
        }

        VaultParametersProviderConfiguration vaultProviderConfiguration = getConfiguration(
            datasourceParametersConfig,
            VaultParametersProviderConfiguration.class
        );

        // Only the address is set here. The same config object is first passed to
        // resolveVaultToken, which builds an unauthenticated client from it for login, and the
        // token is added afterwards.
        VaultConfig vaultClientConfig = new VaultConfig()
            .address(vaultProviderConfiguration.getVaultUrl());
        try {
            String vaultToken = resolveVaultToken(monitor, vaultClientConfig, vaultProviderConfiguration, dataSourceDescriptor);
            if (vaultToken == null) {
                throw new DBException("Vault token not resolved");
            }
            Vault vaultClient = Vault.create(vaultClientConfig.token(vaultToken).build());

            LogicalResponse response = vaultClient.logical().read(datasourceParametersConfig.getSecretName());

            int status = response.getRestResponse().getStatus();
            // Only status 200 yields data. For example, a 403 reports access denied and a 500
            // reports "Error accessing Vault secret value (500)".
            switch (status) {
                case 200:
                    return response.getData();
                case 403:
                    throw new DBException("Access to Vault secret '" + datasourceParametersConfig.getSecretName() + "' has been denied");
                case 404:
                    throw new DBException("Secret '" + datasourceParametersConfig.getSecretName() + "' not found");
                default:
                    throw new DBException("Error accessing Vault secret value (" + status + ")");
            }
        } catch (Exception e) {
            throw new DBException("Error reading Vault secret: " + e.getMessage(), e);
        }
    }

    /**
     * Unlike the other auth types, TOKEN returns the configured value without a session and
     * without caching. The other types need a persistent session for the project. A cached token
     * that has not expired is reused; otherwise this logs in and caches the new token together
     * with its expiry.
     */
    private String resolveVaultToken(
        DBRProgressMonitor monitor,
        VaultConfig vaultClientConfig,
        VaultParametersProviderConfiguration vaultProviderConfiguration,
        DBPDataSourceContainerPro dataSourceDescriptor
    ) throws DBException, VaultException {
        if (vaultProviderConfiguration.getAuthType() == VaultParametersProviderConfiguration.AuthType.TOKEN) {
            return vaultProviderConfiguration.getToken();
        }

        SMSessionPersistent sessionPersistent = SMAuthUtils.findSessionPersistent(monitor, dataSourceDescriptor.getProject());
        if (sessionPersistent == null) {
            throw new DBException(
                "No persistent session was found for " + dataSourceDescriptor.getProject().getDisplayName()
            );
        }
        // Check if we have saved valid token
        String vaultTokenSessionAttr = buildTokenAttributeKey(vaultProviderConfiguration);
        VaultTokenAdapter tokenAdapter = sessionPersistent.getAttribute(vaultTokenSessionAttr);
        if (tokenAdapter != null && !tokenAdapter.isExpired()) {
            return tokenAdapter.userToken;
        }

        // Auth
        Vault vaultClient = Vault.create(vaultClientConfig.build());
        // The timestamp is taken before the login request, so the computed expiry is never later
        // than the real lease end.
        LocalDateTime tokenGenTime = LocalDateTime.now();
        AuthResponse authResponse = null;
        if (vaultProviderConfiguration.getAuthType() == VaultParametersProviderConfiguration.AuthType.USERNAME_PASSWORD) {
            if (CommonUtils.isEmpty(vaultProviderConfiguration.getUsername())
                || CommonUtils.isEmpty(vaultProviderConfiguration.getPassword())) {
                throw new DBException("Vault username or password not found");
            }
            authResponse = vaultClient.auth().loginByUserPass(
                vaultProviderConfiguration.getUsername(),
                vaultProviderConfiguration.getPassword()
            );
        } else if (vaultProviderConfiguration.getAuthType() == VaultParametersProviderConfiguration.AuthType.JWT
                || vaultProviderConfiguration.getAuthType() == VaultParametersProviderConfiguration.AuthType.OAUTH2) {
            String jwtToken = null;
            String vaultRole = null;
            // Taken from the session's auth attributes. For OAUTH2 this value is replaced by the
            // token that the authorization flow returns.
            jwtToken = CommonUtils.toString(SMAuthUtils.findAuthAttribute(sessionPersistent, "jwt-token"));
            // The role is read from the user's attribute named by the role claim. For example, a
            // claim "group" with the user attribute group=readers gives the role "readers".
            if (CommonUtils.isNotEmpty(vaultProviderConfiguration.getVaultRoleClaim())) {
                Map<String, Object> userAttrs = SMAuthUtils.findAuthAttribute(sessionPersistent, "user.attributes");
                if (userAttrs != null) {
                    vaultRole = CommonUtils.toString(userAttrs.get(vaultProviderConfiguration.getVaultRoleClaim()));
                }
            }

            if (vaultProviderConfiguration.getAuthType() == VaultParametersProviderConfiguration.AuthType.OAUTH2) {
                // Client id, authorization URL and token URL must all be present before the flow
                // starts. The client secret is not checked and may be empty.
                if (CommonUtils.isEmpty(vaultProviderConfiguration.getSsoClientId())
                    || CommonUtils.isEmpty(vaultProviderConfiguration.getSsoAuthEndpointURL())
                    || CommonUtils.isEmpty(vaultProviderConfiguration.getSsoTokenEndpointURL())) {
                    throw new DBException("Invalid OAuth configuration");
                }
                try {
                    Map<String, String> result =
                        OAuthCodeHandler.builder()
                            .withClientId(vaultProviderConfiguration.getSsoClientId())
                            .withSecretId(vaultProviderConfiguration.getSsoClientSecret())
                            .withAuthUrl(vaultProviderConfiguration.getSsoAuthEndpointURL())
                            .withTokenUrl(vaultProviderConfiguration.getSsoTokenEndpointURL())
                            .withCallbackPort(vaultProviderConfiguration.getSsoCallbackPort())
                            .build()
                            .authorize();
                    jwtToken = result.get("token");
                } catch (IOException e) {
                    throw new DBException("Error while getting auth token", e);
                }
            }

            if (CommonUtils.isEmpty(jwtToken)) {
                throw new DBException("JWT token not found for Vault authentication");
            }

            // An empty role becomes null, so loginByJwt receives no role and Vault's default role
            // for the JWT provider applies.
            vaultRole = CommonUtils.nullIfEmpty(vaultRole);
            log.info(
                vaultRole == null ?
                    "Default provider " :
                    vaultRole + " role will be used for vault authentication in session "
                        + sessionPersistent.getSessionId()
            );
            authResponse = vaultClient.auth().loginByJwt(
                vaultProviderConfiguration.getVaultJwtProviderId(),
                CommonUtils.nullIfEmpty(vaultRole),
                jwtToken
            );
        }
        // Guards against a login branch that produced no response, so a null is never cached as a
        // token.
        if (authResponse == null) {
            throw new DBException("Not authenticated in Vault");
        }

        String authClientToken = authResponse.getAuthClientToken();

        // The lease duration is in seconds. For example, a token issued at 10:00:00 with a lease
        // of 3600 is treated as expired after 11:00:00.
        LocalDateTime tokenExpirationTime = tokenGenTime.plusSeconds(authResponse.getAuthLeaseDuration());
        sessionPersistent.setAttribute(
            vaultTokenSessionAttr,
            new VaultTokenAdapter(authClientToken, tokenExpirationTime)
        );
        return authClientToken;
    }

    private String buildTokenAttributeKey(VaultParametersProviderConfiguration vaultProviderConfiguration) {
        // For example, the configuration id "main" gives the key "vault-token-main".
        return VAULT_TOKEN_ATTRIBUTE + vaultProviderConfiguration.getConfigurationId();
    }

    @Override
    public VaultParametersProviderConfiguration createDefaultConfiguration() {
        // Starts from an empty configuration id with the TOKEN auth type.
        return new VaultParametersProviderConfiguration("");
    }

    @Override
    public void invalidateCredentials(SMSession session, DBPParametersConfiguration configuration) throws DBException {
        super.invalidateCredentials(session, configuration);
        // Only a persistent session holds the cached token, and only a Vault configuration
        // supplies the key. For any other combination only the superclass invalidation runs.
        if (session instanceof SMSessionPersistent sessionPersistent
            && configuration instanceof VaultParametersProviderConfiguration vaultConfiguration
        ) {
            sessionPersistent.removeAttribute(buildTokenAttributeKey(vaultConfiguration));
        }
    }

    /**
     * Session-stored pair of a Vault client token and the time after which it must not be reused.
     */
    private static class VaultTokenAdapter {
        private final String userToken;
        private final LocalDateTime expirationTime;

        private VaultTokenAdapter(String userToken, LocalDateTime expirationTime) {
            this.userToken = userToken;
            this.expirationTime = expirationTime;
        }

        boolean isExpired() {
            // The comparison is strict, so at exactly the expiration instant the token still
            // counts as valid.
            return LocalDateTime.now().isAfter(expirationTime);
        }
    }
}
