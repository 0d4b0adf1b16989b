// Stand-in for the host platform API: written from this project's callers, not the host's source.
package org.jkiss.dbeaver.model.ai.utils;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPSystemObject;
import org.jkiss.dbeaver.model.ai.AIConfigurationProfile;
import org.jkiss.dbeaver.model.ai.AIDatabaseScope;
import org.jkiss.dbeaver.model.ai.engine.AIDatabaseContext;
import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.secret.DBSSecretController;
import org.jkiss.dbeaver.model.struct.DBSObject;

import java.util.List;

public final class AIUtils {
    private AIUtils() {
    }

    private static String secretId(AIConfigurationProfile profile, String key) {
        return "ai/" + profile.profileId() + "/" + key;
    }

    public static String getSecretValueOrDefault(AIConfigurationProfile profile, String key, String defaultValue) throws DBException {
        DBSSecretController controller = DBSSecretController.getGlobalSecretControllerOrNull();
        String value = controller == null ? null : controller.getPrivateSecretValue(secretId(profile, key));
        return value == null ? defaultValue : value;
    }

    public static void setSecretValue(AIConfigurationProfile profile, String key, String value) throws DBException {
        DBSSecretController controller = DBSSecretController.getGlobalSecretControllerOrNull();
        if (controller == null) {
            throw new DBException("No secret storage available");
        }
        controller.setPrivateSecretValue(secretId(profile, key), value);
    }

    public static void deleteSecretValue(AIConfigurationProfile profile, String key) throws DBException {
        setSecretValue(profile, key, null);
    }

    /** A temperature within 0..2; none counts as 0. */
    public static double normalizeTemperature(Double temperature) {
        return temperature == null ? 0.0 : Math.max(0.0, Math.min(2.0, temperature));
    }

    /** True when the object lies under the context's scope object, or under one of its custom entities. */
    public static boolean isObjectInScope(AIDatabaseContext context, DBCExecutionContext executionContext, DBSObject object) {
        List<? extends DBSObject> roots = context.getScope() == AIDatabaseScope.CUSTOM
            ? context.getCustomEntities()
            : List.of(context.getScopeObject());
        for (DBSObject o = object; o != null; o = o.getParentObject()) {
            if (roots != null && roots.contains(o)) {
                return true;
            }
        }
        return false;
    }

    /** System objects are left out of AI contexts. */
    public static boolean isExcludableObject(DBRProgressMonitor monitor, DBSObject object) {
        return object instanceof DBPSystemObject systemObject && systemObject.isSystem();
    }
}
