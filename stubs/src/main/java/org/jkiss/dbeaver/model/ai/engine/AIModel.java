// Stand-in for the host platform API: written from this project's callers, not the host's source.
package org.jkiss.dbeaver.model.ai.engine;

import java.util.HashSet;
import java.util.Set;

public record AIModel(String name, Integer contextWindowSize, Set<AIModelFeature> features) {
    /** A null value leaves the features as they are; true adds the feature and false removes it. */
    public AIModel withFeature(AIModelFeature feature, Boolean value) {
        if (value == null) {
            return this;
        }
        Set<AIModelFeature> newFeatures = new HashSet<>(features);
        if (value) {
            newFeatures.add(feature);
        } else {
            newFeatures.remove(feature);
        }
        return new AIModel(name, contextWindowSize, newFeatures);
    }
}
