// Stand-in for the host platform API: written from this project's callers, not the host's source.
package org.jkiss.dbeaver.model.secret;

import org.jkiss.dbeaver.DBException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The host's secure storage; here it keeps the secrets in memory for the life of the process. */
public class DBSSecretController {
    private static volatile DBSSecretController globalController = new DBSSecretController();

    private final Map<String, String> secrets = new ConcurrentHashMap<>();

    public static DBSSecretController getGlobalSecretControllerOrNull() {
        return globalController;
    }

    public static void setGlobalSecretController(DBSSecretController controller) {
        globalController = controller;
    }

    public String getPrivateSecretValue(String secretId) throws DBException {
        return secrets.get(secretId);
    }

    public void setPrivateSecretValue(String secretId, String value) throws DBException {
        if (value == null) {
            secrets.remove(secretId);
        } else {
            secrets.put(secretId, value);
        }
    }
}
