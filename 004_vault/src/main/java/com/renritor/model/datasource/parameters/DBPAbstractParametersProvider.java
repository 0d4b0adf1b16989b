package com.renritor.model.datasource.parameters;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.auth.SMSession;

/**
 * Base of the external parameters providers.
 */
public abstract class DBPAbstractParametersProvider<C extends DBPParametersConfiguration> {

    public abstract C createDefaultConfiguration();

    /**
     * The configuration a data source's parameters use, refused when it belongs to another provider or
     * is not of the expected type.
     */
    protected C getConfiguration(DBPDatasourceExternalParameters parameters, Class<C> type) throws DBException {
        DBPParametersConfiguration configuration = parameters.getConfiguration();
        if (configuration == null) {
            throw new DBException("No parameters configuration is set");
        }
        if (!configuration.getProviderId().equals(createDefaultConfiguration().getProviderId())
            || !type.isInstance(configuration)) {
            throw new DBException("Configuration '" + configuration.getConfigurationId() + "' of provider '"
                + configuration.getProviderId() + "' cannot be used here");
        }
        return type.cast(configuration);
    }

    /**
     * Drops what the provider keeps for a configuration in a session. The base keeps nothing.
     */
    public void invalidateCredentials(SMSession session, DBPParametersConfiguration configuration) throws DBException {
    }
}
