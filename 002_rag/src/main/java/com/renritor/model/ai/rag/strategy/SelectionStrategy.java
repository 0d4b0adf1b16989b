/*
 * Defines how a retrieval strategy picks database objects for one or more query embeddings within
 * an AI database context, and sets the shared per-embedding result size.
 */
package com.renritor.model.ai.rag.strategy;

import java.util.List;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.ai.engine.AIDatabaseContext;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSObject;

public interface SelectionStrategy {

    /**
     * Number of matches each implementation takes per query embedding.
     */
    int DEFAULT_TOP_K = 5;

    List<DBSObject> selectObjectsForScope(@NotNull DBRProgressMonitor monitor,
                                          @NotNull List<float[]> queryEmbeddings,
                                          @NotNull AIDatabaseContext originalContext) throws DBException;
}
