/*
 * Checks that when the workspace path is a regular file, so that no storage can be opened in it,
 * the selector factory falls back to NoOpScopeSelector instead of throwing.
 */
package com.renritor.model.ai.rag;

import org.eclipse.core.internal.runtime.AdapterManager;
import org.jkiss.dbeaver.model.app.DBPApplication;
import org.jkiss.dbeaver.model.app.DBPPlatform;
import org.jkiss.dbeaver.model.app.DBPWorkspace;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;

class RAGStorageFailureFallbackTest {
    @Test
    void storageThatCannotOpenGivesNoSelection() throws Exception {
        // createTempFile makes a file, not a folder, so a database cannot be created inside it.
        Path notAFolder = Files.createTempFile("rag-workspace", ".txt");
        DBWorkbench.setPlatform(new DBPPlatform(new DBPApplication(), new DBPWorkspace(notAFolder)));
        AdapterManager.getDefault().registerAdapters(new RAGEmbeddingStandaloneAppStorageAdapterFactory(), DBPWorkspace.class);
        assertInstanceOf(NoOpScopeSelector.class, new AIScopeSelectorFactory().getScopeSelector());
    }
}
