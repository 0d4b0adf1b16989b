/*
 * Checks that in a distributed application the selector factory returns NoOpScopeSelector even
 * with the storage adapter registered, and that its select hands back the given context untouched
 * with null metadata.
 */
package com.renritor.model.ai.rag;

import org.eclipse.core.internal.runtime.AdapterManager;
import org.jkiss.dbeaver.model.ai.AIMessage;
import org.jkiss.dbeaver.model.ai.AIMessageType;
import org.jkiss.dbeaver.model.ai.engine.AIDatabaseContext;
import org.jkiss.dbeaver.model.app.DBPWorkspace;
import org.jkiss.dbeaver.model.runtime.VoidProgressMonitor;
import org.junit.jupiter.api.Test;

import java.util.List;

import static com.renritor.model.ai.rag.RAGTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

class RAGDistributedFallbackTest {
    @Test
    void distributedApplicationKeepsTheOriginalContext() throws Exception {
        // The distributed flag is set on the new platform before the factory is asked for a
        // selector.
        platform(true);
        AdapterManager.getDefault().registerAdapters(new RAGEmbeddingStandaloneAppStorageAdapterFactory(), DBPWorkspace.class);
        AIScopeSelector selector = new AIScopeSelectorFactory().getScopeSelector();
        assertInstanceOf(NoOpScopeSelector.class, selector);
        AIDatabaseContext context = schemaContext(dataSource(database("CREATE TABLE a(id INTEGER)")));
        RAGResponse response = selector.select(new VoidProgressMonitor(), "engine", new RecordingGenerator(), new Settings(), context,
            List.of(new AIMessage(AIMessageType.USER, "anything")));
        // assertSame requires the very same context object, not an equal rebuilt copy.
        assertSame(context, response.context());
        assertNull(response.ragResponseMeta());
    }
}
