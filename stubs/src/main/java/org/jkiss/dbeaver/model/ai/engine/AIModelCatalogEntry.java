// Stand-in for the host platform API: written from this project's callers, not the host's source.
package org.jkiss.dbeaver.model.ai.engine;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Model metadata from the host's model catalog. */
public record AIModelCatalogEntry(String id, Integer contextWindowSize, Boolean temperature, Modalities modalities, Set<AIModelFeature> features) {
    public record Modalities(List<String> input, List<String> output) {
    }

    /** Adds the catalog's context window and features to a model read from the provider. */
    public AIModel enrich(AIModel model) {
        Set<AIModelFeature> allFeatures = new HashSet<>(model.features());
        if (features != null) {
            allFeatures.addAll(features);
        }
        return new AIModel(model.name(), contextWindowSize != null ? contextWindowSize : model.contextWindowSize(), allFeatures);
    }
}
