/*
 * Pairs a provider id with a configuration id, both fixed at construction, and counts the
 * configuration valid only when the provider id is not empty.
 */
package com.renritor.model.datasource.parameters;

import org.jkiss.utils.CommonUtils;

/**
 * A configuration of an external parameters provider.
 */
public abstract class DBPParametersConfiguration {
    private final String providerId;
    private final String configurationId;

    protected DBPParametersConfiguration(String providerId, String configurationId) {
        this.providerId = providerId;
        this.configurationId = configurationId;
    }

    public String getProviderId() {
        return providerId;
    }

    public String getConfigurationId() {
        return configurationId;
    }

    /**
     * A configuration must name its provider.
     */
    public boolean valid() {
        // Only the provider id is checked; the configuration id may be null or empty.
        return CommonUtils.isNotEmpty(providerId);
    }
}
