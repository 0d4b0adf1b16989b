/*
 * Holds a data source's id and owning project, both fixed at construction. It also holds an
 * optional, replaceable binding to the external parameters configuration from which connection
 * settings are read.
 */
package com.renritor.model;

import com.renritor.model.datasource.parameters.DBPDatasourceExternalParameters;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.app.DBPProject;

/**
 * A data source container that may take its connection parameters from an external provider.
 */
public class DBPDataSourceContainerPro implements DBPDataSourceContainer {
    private final String id;
    private final DBPProject project;
    /**
     * Stays null until the setter is called, and nothing here checks it. Tests set it before
     * handing the container to the provider.
     */
    private DBPDatasourceExternalParameters externalParametersConfig;

    public DBPDataSourceContainerPro(String id, DBPProject project) {
        this.id = id;
        this.project = project;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public DBPProject getProject() {
        return project;
    }

    public DBPDatasourceExternalParameters getExternalParametersConfig() {
        return externalParametersConfig;
    }

    public void setExternalParametersConfig(DBPDatasourceExternalParameters externalParametersConfig) {
        this.externalParametersConfig = externalParametersConfig;
    }
}
