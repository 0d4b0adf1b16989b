package com.renritor.model.ai.auth;

import org.jkiss.dbeaver.model.ai.engine.AICredentialsProvider;

/**
 * Engine properties whose credentials come from a credentials provider.
 */
public interface IAdvancedEngineProperties<C> {
    AICredentialsProvider<C> getCredentialsProvider();
}
