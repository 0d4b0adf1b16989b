/*
 * Converts Amazon Bedrock foundation-model and inference-profile summaries into AIModel values,
 * deriving features from the SDK's streaming and modality data and then letting a matching catalog
 * entry enrich the result. Identifiers, whether plain IDs or Bedrock ARNs, are reduced to catalog
 * keys by catalogModelId before any lookup, and findCatalogEntry retries once without a
 * cross-Region scope prefix. For inference profiles, a single target model is first resolved from
 * the profile's target ARNs so that the target's catalog entry or foundation-model summary can
 * supply features. All methods are static and share no mutable state.
 */
package com.renritor.model.ai.engine.aws;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jkiss.dbeaver.model.ai.engine.AIModel;
import org.jkiss.dbeaver.model.ai.engine.AIModelCatalogEntry;
import org.jkiss.dbeaver.model.ai.engine.AIModelFeature;

import software.amazon.awssdk.services.bedrock.model.FoundationModelSummary;
import software.amazon.awssdk.services.bedrock.model.InferenceProfileModel;
import software.amazon.awssdk.services.bedrock.model.InferenceProfileSummary;
import software.amazon.awssdk.services.bedrock.model.InferenceProfileType;
import software.amazon.awssdk.services.bedrock.model.ModelModality;

public class AwsModels {
    public static final String CATALOG_PROVIDER_ID = "amazon-bedrock";

    // Inference-profile IDs (callable model IDs) are qualified by a scope prefix such as `us.` or
    // `eu.`.
    // Catalogs key model entries by the plain ID without the prefix (`us.amazon.nova-pro-v1:0` →
    // `amazon.nova-pro-v1:0`).
    private static final Set<String> INFERENCE_REGIONS =
            Set.of("us", "eu", "apac", "global", "us-gov", "au", "jp");

    /**
     * Streaming counts only when Bedrock reports it as true; a null flag is treated as
     * unsupported, which also avoids unboxing a null Boolean. Chat is added when any output
     * modality is text.
     */
    public static Set<AIModelFeature> mapFeaturesForModels(FoundationModelSummary m) {
        Set<AIModelFeature> features = new HashSet<>();
        if (m.responseStreamingSupported() != null && m.responseStreamingSupported()) {
            features.add(AIModelFeature.STREAMING);
        }
        if (isCohereEmbeddingModel(m.modelId())) {
            features.add(AIModelFeature.EMBEDDING);
        }
        if (m.inputModalities().contains(ModelModality.IMAGE)) {
            features.add(AIModelFeature.VISION);
        }
        for (ModelModality outputModality : m.outputModalities()) {
            if (outputModality == ModelModality.TEXT) {
                features.add(AIModelFeature.CHAT);
            }
        }
        return features;
    }

    private static boolean isCohereEmbeddingModel(String modelId) {
        return modelId.startsWith("cohere.embed");
    }

    public static AIModel fromFoundationModel(
            FoundationModelSummary model, Map<String, AIModelCatalogEntry> catalog) {
        var features = mapFeaturesForModels(model);
        // VISION is passed as null, rather than false, when the summary carries no input-modality
        // list, so missing data is not reported the same way as a known lack of image input.
        var nativeModel =
                new AIModel(model.modelId(), null, features)
                        .withFeature(
                                AIModelFeature.VISION,
                                model.hasInputModalities()
                                        ? features.contains(AIModelFeature.VISION)
                                        : null);

        var entry = findCatalogEntry(catalog, model.modelId());
        if (entry == null) {
            return nativeModel;
        }
        // The vision value from Bedrock is applied after enrich, so it is the last value set for
        // that feature whenever input modalities are known.
        return entry.enrich(nativeModel)
                .withFeature(
                        AIModelFeature.VISION,
                        model.hasInputModalities()
                                ? nativeModel.features().contains(AIModelFeature.VISION)
                                : null);
    }

    public static AIModel fromInferenceProfile(
            InferenceProfileSummary profile, Map<String, AIModelCatalogEntry> catalog) {
        // With an empty foundation-model map, application profiles can only take features from
        // catalog modalities or keep the default set.
        return fromInferenceProfile(profile, catalog, Map.of());
    }

    public static AIModel fromInferenceProfile(
            InferenceProfileSummary profile,
            Map<String, AIModelCatalogEntry> catalog,
            Map<String, FoundationModelSummary> foundationModels) {
        var application = profile.type() == InferenceProfileType.APPLICATION;
        var targetModelId = getInferenceTargetModelId(profile);
        // The profile ID is tried before the target model ID, so a catalog entry for a profile
        // such as us.amazon.nova-pro-v1:0 (found after prefix stripping) wins over the target's
        // entry.
        var entry = findCatalogEntry(catalog, profile.inferenceProfileId());
        if (entry == null) {
            entry = findCatalogEntry(catalog, targetModelId);
        }

        // System-defined profiles keep this fixed set, with embeddings only for a Cohere embedding
        // target. Application profiles replace it only when the target model or the catalog
        // supplies output modalities.
        Set<AIModelFeature> features = new HashSet<>(
                Set.of(
                        AIModelFeature.CHAT,
                        AIModelFeature.STREAMING));
        if (targetModelId != null && isCohereEmbeddingModel(targetModelId)) {
            features.add(AIModelFeature.EMBEDDING);
        }
        if (application) {
            var targetModel =
                    targetModelId == null ? null : foundationModels.get(targetModelId);
            if (targetModel != null && targetModel.hasOutputModalities()) {
                // This replaces the default set entirely, so STREAMING survives only if the target
                // summary reports streaming support.
                features = mapFeaturesForModels(targetModel);
            } else if (entry != null
                    && entry.modalities() != null
                    && entry.modalities().output() != null) {
                // The catalog path builds a new set that never includes STREAMING; embedding needs
                // both a Cohere embed target and an "embedding" output modality.
                features = new HashSet<>();
                if (entry.modalities().output().contains("text")) {
                    features.add(AIModelFeature.CHAT);
                }
                if (targetModelId != null
                        && isCohereEmbeddingModel(targetModelId)
                        && entry.modalities().output().contains("embedding")) {
                    features.add(AIModelFeature.EMBEDDING);
                }
            }
        }

        var model =
                new AIModel(
                        application ? profile.inferenceProfileArn() : profile.inferenceProfileId(),
                        null,
                        features);
        return entry == null ? model : entry.enrich(model);
    }

    /**
     * Returns true when {@code model} and the Bedrock model identifier {@code modelId} refer to the
     * same catalog model. Compares catalog-normalized identifiers.
     */
    public static boolean matchesModel(AIModel model, String modelId) {
        var id = catalogModelId(modelId);
        return id != null && id.equals(catalogModelId(model.name()));
    }

    /**
     * Returns the target model ID if every configured target resolves to the same Bedrock model
     * identifier.
     */
    public static String getInferenceTargetModelId(InferenceProfileSummary profile) {
        String targetModelId = null;
        // An empty target list leaves the result null, as does any target that cannot be resolved.
        for (InferenceProfileModel target : profile.models()) {
            // Accept only valid, same-model target ARNs.
            var modelId = catalogModelId(target.modelArn());
            // Targets in different Regions, such as two foundation-model ARNs ending in
            // anthropic.x, both reduce to anthropic.x and are accepted; one mismatched or
            // non-Bedrock ARN rejects the whole profile.
            if (modelId == null || targetModelId != null && !targetModelId.equals(modelId)) {
                return null;
            }
            targetModelId = modelId;
        }
        return targetModelId;
    }

    /**
     * Finds catalog metadata for a Bedrock profile identifier or direct model ARN. Cross-Region
     * IDs fall back by dropping their scope prefix.
     */
    public static AIModelCatalogEntry findCatalogEntry(
            Map<String, AIModelCatalogEntry> catalog, String modelId) {
        var id = catalogModelId(modelId);
        if (id == null) {
            return null;
        }
        var entry = catalog.get(id);
        if (entry != null) {
            return entry;
        }
        var separator = id.indexOf('.');
        // Only the text before the first dot is checked, so "us.amazon.nova-pro-v1:0" gives prefix
        // "us" and a lookup of "amazon.nova-pro-v1:0". Exactly one prefix is stripped.
        if (separator > 0 && INFERENCE_REGIONS.contains(id.substring(0, separator))) {
            return catalog.get(id.substring(separator + 1));
        }
        return null;
    }

    /** Returns true for application profile IDs or ARNs and false for every other Bedrock model. */
    public static boolean isApplicationInferenceProfile(String modelId) {
        var id = catalogModelId(modelId);
        // Application profile keys contain no dot, while model and system-profile keys do. Any
        // dotless non-ARN string therefore counts as an application profile, and an ARN must also
        // name the application-inference-profile resource type.
        return id != null && !id.contains(".")
                && (!modelId.startsWith("arn:") || modelId.contains(":application-inference-profile/"));
    }

    /** Converts Bedrock model, default profile, and application profile identifiers to catalog keys. */
    private static String catalogModelId(String modelId) {
        if (modelId == null || modelId.isBlank()) {
            return null;
        }
        if (!modelId.startsWith("arn:")) {
            return modelId;
        }
        // The limit of 6 keeps colons in the resource part intact. For example,
        // "arn:aws:bedrock:us-east-1::foundation-model/amazon.nova-pro-v1:0" splits into arn, aws,
        // bedrock, us-east-1, an empty account field, and "foundation-model/amazon.nova-pro-v1:0".
        var components = modelId.split(":", 6);
        if (components.length != 6 || !"bedrock".equals(components[2])) {
            return null;
        }
        var resource = components[5];
        if (!resource.startsWith("foundation-model/")
                && !resource.startsWith("inference-profile/")
                && !resource.startsWith("application-inference-profile/")) {
            return null;
        }
        // Everything after the first slash is kept, so the example above yields
        // "amazon.nova-pro-v1:0".
        return resource.substring(resource.indexOf('/') + 1);
    }
}
