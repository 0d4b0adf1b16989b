/*
 * Turns the arguments into an option map and sets a global platform whose multiuser flag follows
 * --multiuser. It fills a Vault provider configuration from the map and prints whether it reports
 * itself valid. A persistent session gets the JWT and role claim as attributes, a project carries
 * that session, and a data source container carries the configuration with the secret path. The
 * provider then reads the container's parameters as many times as --reads asks, printing each
 * result.
 */
package examples;

import com.renritor.model.DBPDataSourceContainerPro;
import com.renritor.model.datasource.parameters.DBPDatasourceExternalParameters;
import com.renritor.model.vault.VaultParametersProvider;
import com.renritor.model.vault.VaultParametersProviderConfiguration;
import org.jkiss.dbeaver.model.app.DBPApplication;
import org.jkiss.dbeaver.model.app.DBPPlatform;
import org.jkiss.dbeaver.model.app.DBPProject;
import org.jkiss.dbeaver.model.app.DBPWorkspace;
import org.jkiss.dbeaver.model.auth.SMSessionPersistent;
import org.jkiss.dbeaver.model.runtime.VoidProgressMonitor;
import org.jkiss.dbeaver.runtime.DBWorkbench;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

/**
 * Does the host's part for the Vault parameters provider: a configuration from the command line, a data
 * source container with its external parameters, a project with a persistent session, and the reads.
 * <pre>
 * VaultExample --url URL --secret PATH [--auth TOKEN|USERNAME_PASSWORD|JWT|OAUTH2] [--token T]
 *              [--username U --password P] [--jwt-provider ID --jwt JWT [--role-claim CLAIM --role ROLE]]
 *              [--sso-client-id ID --sso-client-secret S --sso-auth-url URL --sso-token-url URL]
 *              [--multiuser] [--reads N]
 * </pre>
 */
public class VaultExample {
    public static void main(String[] args) throws Exception {
        Map<String, String> options = new HashMap<>();
        // Every argument but --multiuser is taken as a name, with its two leading characters
        // dropped, followed by its value, e.g. --reads 3 stores reads as 3. A repeated option
        // keeps its last value, and a name with no value after it throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--multiuser")) {
                options.put("multiuser", "true");
            } else {
                options.put(args[i].substring(2), args[++i]);
            }
        }
        DBPApplication application = new DBPApplication();
        // The flag is set on the application before the platform is built from it.
        application.setMultiuser(options.containsKey("multiuser"));
        DBWorkbench.setPlatform(new DBPPlatform(application, new DBPWorkspace(Path.of(System.getProperty("java.io.tmpdir")))));

        VaultParametersProviderConfiguration configuration = new VaultParametersProviderConfiguration("example");
        configuration.setVaultUrl(options.get("url"));
        // Auth defaults to TOKEN and must match a constant name exactly, or valueOf throws.
        configuration.setAuthType(VaultParametersProviderConfiguration.AuthType.valueOf(options.getOrDefault("auth", "TOKEN")));
        // Options that were not given are passed as null.
        configuration.setToken(options.get("token"));
        configuration.setUsername(options.get("username"));
        configuration.setPassword(options.get("password"));
        configuration.setVaultJwtProviderId(options.get("jwt-provider"));
        configuration.setVaultRoleClaim(options.get("role-claim"));
        configuration.setSsoClientId(options.get("sso-client-id"));
        configuration.setSsoClientSecret(options.get("sso-client-secret"));
        configuration.setSsoAuthEndpointURL(options.get("sso-auth-url"));
        configuration.setSsoTokenEndpointURL(options.get("sso-token-url"));
        // Validity is only printed; the run goes on either way.
        System.out.println("configuration valid: " + configuration.valid());

        SMSessionPersistent session = new SMSessionPersistent("example-session");
        if (options.containsKey("jwt")) {
            session.setAttribute("jwt-token", options.get("jwt"));
        }
        if (options.containsKey("role-claim")) {
            // Map.of rejects null values, so a missing --role becomes an empty string.
            session.setAttribute("user.attributes", Map.of(options.get("role-claim"), options.getOrDefault("role", "")));
        }
        DBPProject project = new DBPProject("example-project", session);
        DBPDataSourceContainerPro container = new DBPDataSourceContainerPro("example-db", project);
        container.setExternalParametersConfig(new DBPDatasourceExternalParameters(configuration, options.get("secret")));

        VaultParametersProvider provider = new VaultParametersProvider();
        // Reads default to two. Zero or a negative count reads nothing, and a non-numeric value
        // throws NumberFormatException.
        int reads = Integer.parseInt(options.getOrDefault("reads", "2"));
        for (int i = 0; i < reads; i++) {
            // Each read uses the same provider instance and the same container.
            System.out.println("parameters: " + provider.readParameters(new VoidProgressMonitor(), container));
        }
    }
}
