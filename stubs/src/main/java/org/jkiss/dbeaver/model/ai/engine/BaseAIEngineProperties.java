// Stand-in for the host platform API: written from this project's callers, not the host's source.
package org.jkiss.dbeaver.model.ai.engine;

import java.util.List;
import java.util.function.Function;

/** Common engine settings: model, temperature, timeout and the environment lookup. */
public abstract class BaseAIEngineProperties implements AIEngineProperties {
    /** The process environment; the host may point it at another source of variables. */
    public static Function<String, String> environment = System::getenv;

    protected Double temperature;
    private int timeout = 60;
    private boolean loggingEnabled;

    public abstract String getModel();

    protected String getEnvironmentModel() {
        return null;
    }

    public List<String> getEnvironmentVariables() {
        return List.of();
    }

    /** The value of the first of the variables that is set and not blank. */
    protected String getEnvironmentValue(String... names) {
        for (String name : names) {
            String value = environment.apply(name);
            if (value != null && !value.isBlank()) {
                return value;
            }
        }
        return null;
    }

    public String getEffectiveModel() {
        String environmentModel = getEnvironmentModel();
        return environmentModel != null ? environmentModel : getModel();
    }

    public Double getRequestTemperature() {
        return temperature;
    }

    public void setTemperature(Double temperature) {
        this.temperature = temperature;
    }

    /** Request timeout in seconds. */
    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    @Override
    public boolean isLoggingEnabled() {
        return loggingEnabled;
    }

    public void setLoggingEnabled(boolean loggingEnabled) {
        this.loggingEnabled = loggingEnabled;
    }
}
