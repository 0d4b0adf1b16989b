package com.renritor.model.datasource.parameters;

/**
 * Which provider configuration a data source takes its parameters from, and the secret it reads.
 */
public class DBPDatasourceExternalParameters {
    private final DBPParametersConfiguration configuration;
    private final String secretName;

    public DBPDatasourceExternalParameters(DBPParametersConfiguration configuration, String secretName) {
        this.configuration = configuration;
        this.secretName = secretName;
    }

    public DBPParametersConfiguration getConfiguration() {
        return configuration;
    }

    public String getSecretName() {
        return secretName;
    }
}
