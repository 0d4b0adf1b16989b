package com.renritor.model.ai.auth.model;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.ai.AIConfigurationProfile;
import org.jkiss.dbeaver.model.ai.engine.AICredentialsProvider;

/**
 * A credentials provider whose secrets are kept in the local secret storage of a profile.
 */
public interface AILocalCredentialsProvider<C> extends AICredentialsProvider<C> {
    C resolveSecrets(AIConfigurationProfile profile) throws DBException;
}
