/*
 * Runs VaultParametersProvider against a local VaultServer, started once per class from a JSON
 * data file, and reads secrets through DBPDataSourceContainerPro containers. Each test builds a
 * configuration for one auth type pointed at the server. `read` then binds it and a secret name to
 * a container whose project carries the test's persistent session. The tests cover token reads and
 * their errors, caching and invalidation of password logins, JWT login from session attributes,
 * OAuth2 token exchange, and the field rules of VaultParametersProviderConfiguration.
 */
package com.renritor.model.vault;

import com.renritor.model.DBPDataSourceContainerPro;
import com.renritor.model.datasource.parameters.DBPDatasourceExternalParameters;
import com.renritor.model.datasource.parameters.DBPParametersConfiguration;
import com.renritor.model.vault.VaultParametersProviderConfiguration.AuthType;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.app.DBPProject;
import org.jkiss.dbeaver.model.auth.SMSessionPersistent;
import org.jkiss.dbeaver.model.runtime.VoidProgressMonitor;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.VaultServer;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class VaultParametersProviderTest {
    /**
     * Expected contents of secret/mydb. Map equality compares entries, so the map type the
     * provider returns does not matter.
     */
    private static final Map<String, String> MYDB = Map.of("user", "app", "password", "app-password", "host", "db.internal");
    private static VaultServer server;
    private final VaultParametersProvider provider = new VaultParametersProvider();
    /**
     * JUnit Jupiter creates a new instance for each test method, so this session and the
     * provider's state start fresh in every test.
     */
    private final SMSessionPersistent session = new SMSessionPersistent("test-session");

    @BeforeAll
    static void startServer() throws Exception {
        // Port 0 is passed, and tests take the real address from getAddress. The data file path is
        // relative, so it resolves against the working directory.
        server = new VaultServer(0, Path.of("../stubs/vault-data.json"));
        server.start();
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    private VaultParametersProviderConfiguration configuration(AuthType authType) {
        // The configuration id includes the auth type, keeping the ids distinct across
        // configurations.
        VaultParametersProviderConfiguration configuration = new VaultParametersProviderConfiguration("test-" + authType);
        configuration.setVaultUrl(server.getAddress());
        configuration.setAuthType(authType);
        return configuration;
    }

    private Map<String, ?> read(DBPParametersConfiguration configuration, String secret) throws DBException {
        // The project carries the session; the provider looks up the persistent session through
        // it.
        DBPDataSourceContainerPro container = new DBPDataSourceContainerPro("db", new DBPProject("project", session));
        container.setExternalParametersConfig(new DBPDatasourceExternalParameters(configuration, secret));
        return provider.readParameters(new VoidProgressMonitor(), container);
    }

    @Test
    void tokenReadsSecretOrReportsDeniedAndMissing() throws DBException {
        VaultParametersProviderConfiguration configuration = configuration(AuthType.TOKEN);
        // The surrounding spaces do not stop the read, so the test expects the token to be
        // trimmed.
        configuration.setToken(" reader-token ");
        assertEquals(MYDB, read(configuration, "secret/mydb"));
        // Provider errors share the prefix "Error reading Vault secret: " followed by the cause.
        assertEquals("Error reading Vault secret: Secret 'secret/none' not found",
            assertThrows(DBException.class, () -> read(configuration, "secret/none")).getMessage());
        configuration.setToken("limited-token");
        assertEquals("Error reading Vault secret: Access to Vault secret 'secret/mydb' has been denied",
            assertThrows(DBException.class, () -> read(configuration, "secret/mydb")).getMessage());

        // This configuration names another provider, so it is refused by the provider id check in
        // DBPAbstractParametersProvider.getConfiguration.
        DBPParametersConfiguration foreign = new DBPParametersConfiguration("other-provider", "x") {
        };
        assertThrows(DBException.class, () -> read(foreign, "secret/mydb"));
    }

    @Test
    void passwordLoginIsCachedUntilLeaseEndsOrInvalidated() throws Exception {
        VaultParametersProviderConfiguration configuration = configuration(AuthType.USERNAME_PASSWORD);
        configuration.setUsername("alice");
        configuration.setPassword("wonderland");
        // The server is shared by all tests, so logins are counted relative to this baseline.
        int logins = server.getLoginCount();
        assertEquals(MYDB, read(configuration, "secret/mydb"));
        assertEquals(MYDB, read(configuration, "secret/mydb"));
        // Two reads cost one login, because the second read reuses the cached token.
        assertEquals(logins + 1, server.getLoginCount());
        // Invalidation drops the cached token, so the next read logs in again.
        provider.invalidateCredentials(session, configuration);
        read(configuration, "secret/mydb");
        assertEquals(logins + 2, server.getLoginCount());

        configuration.setUsername("bob");
        configuration.setPassword("builder");
        // New credentials take effect only after invalidation. That read logs in once, and the
        // read after the pause logs in again, for four logins in all.
        provider.invalidateCredentials(session, configuration);
        read(configuration, "secret/mydb");
        // According to the assertion message, the lease lasts one second; this pause is longer
        // than that.
        Thread.sleep(2100);
        read(configuration, "secret/mydb");
        assertEquals(logins + 4, server.getLoginCount(), "a token past its one-second lease is not reused");

        configuration.setPassword("wrong");
        provider.invalidateCredentials(session, configuration);
        // Invalidation forces a fresh login, and the test expects a login with the wrong password
        // to fail.
        assertThrows(DBException.class, () -> read(configuration, "secret/mydb"));

        // A project without a session gives an error that names the project.
        DBPDataSourceContainerPro noSession = new DBPDataSourceContainerPro("db", new DBPProject("lonely", null));
        noSession.setExternalParametersConfig(new DBPDatasourceExternalParameters(configuration, "secret/mydb"));
        assertEquals("Error reading Vault secret: No persistent session was found for lonely",
            assertThrows(DBException.class, () -> provider.readParameters(new VoidProgressMonitor(), noSession)).getMessage());
    }

    @Test
    void jwtLoginUsesSessionTokenAndRoleFromUserAttribute() throws DBException {
        VaultParametersProviderConfiguration configuration = configuration(AuthType.JWT);
        configuration.setVaultJwtProviderId("jwt");
        configuration.setVaultRoleClaim("vaultRole");
        // With no jwt-token attribute in the session, login is refused before any request is made.
        assertEquals("Error reading Vault secret: JWT token not found for Vault authentication",
            assertThrows(DBException.class, () -> read(configuration, "secret/mydb")).getMessage());

        session.setAttribute("jwt-token", server.issueJwt("alice", 60));
        // The role is read from the user attributes under the key set as the role claim.
        session.setAttribute("user.attributes", Map.of("vaultRole", "db-reader"));
        assertEquals(MYDB, read(configuration, "secret/mydb"));

        session.setAttribute("user.attributes", Map.of("vaultRole", ""));
        // Without invalidation, the token cached for the earlier role would be reused. With it,
        // the empty role falls back to a role the test expects to be denied.
        provider.invalidateCredentials(session, configuration);
        assertThrows(DBException.class, () -> read(configuration, "secret/mydb"), "the default role may not read it");
    }

    @Test
    void oauth2TokenFromTheEndpointLogsInByJwt() throws DBException {
        VaultParametersProviderConfiguration configuration = configuration(AuthType.OAUTH2);
        configuration.setVaultJwtProviderId("jwt");
        configuration.setSsoClientId("vault-app");
        configuration.setSsoClientSecret("app-secret");
        configuration.setSsoAuthEndpointURL(server.getAddress() + "/oauth/authorize");
        assertEquals("Error reading Vault secret: Invalid OAuth configuration",
            assertThrows(DBException.class, () -> read(configuration, "secret/other")).getMessage());
        configuration.setSsoTokenEndpointURL(server.getAddress() + "/oauth/token");
        assertEquals(Map.of("user", "other"), read(configuration, "secret/other"));
    }

    @Test
    void configurationRules() {
        VaultParametersProviderConfiguration configuration = configuration(AuthType.TOKEN);
        // Token auth with no token is invalid, and so is a blank URL. The expected URL shows the
        // surrounding spaces are trimmed.
        assertFalse(configuration.valid());
        configuration.setToken("t");
        assertTrue(configuration.valid());
        configuration.setVaultUrl("  ");
        assertFalse(configuration.valid());
        configuration.setVaultUrl(" http://vault:8200 ");
        assertEquals("http://vault:8200", configuration.getVaultUrl());

        configuration.setUsername("u");
        configuration.setPassword("p");
        configuration.setVaultRoleClaim("claim");
        // Switching auth type clears fields that belong to other types: token and role claim on
        // username/password, and username on JWT. The JWT provider id set beforehand survives.
        configuration.setAuthType(AuthType.USERNAME_PASSWORD);
        assertNull(configuration.getToken());
        assertNull(configuration.getVaultRoleClaim());
        assertEquals("u", configuration.getUsername());
        configuration.setVaultJwtProviderId("jwt");
        configuration.setAuthType(AuthType.JWT);
        assertNull(configuration.getUsername());
        assertEquals("jwt", configuration.getVaultJwtProviderId());
        assertTrue(configuration.valid());

        configuration.setAuthType(AuthType.OAUTH2);
        configuration.setVaultJwtProviderId(null);
        // For OAuth2, clearing the JWT provider id makes the configuration invalid until a client
        // id is set.
        assertFalse(configuration.valid());
        configuration.setSsoClientId("client");
        assertTrue(configuration.valid());

        configuration.setGlobalConfiguration(false);
        assertFalse(configuration.isGlobalConfiguration());
        // Choosing JWT sets the global flag again, overriding the earlier false.
        configuration.setAuthType(AuthType.JWT);
        assertTrue(configuration.isGlobalConfiguration());

        // The expected list holds OAuth2 and no JWT, the opposite of the multiuser case.
        assertEquals(List.of(AuthType.OAUTH2, AuthType.TOKEN, AuthType.USERNAME_PASSWORD),
            List.of(new VaultParametersProviderConfiguration.AuthTypeListProvider().getPossibleValues(configuration)));
    }
}
