/*
 * Unit tests of the AwsModels helpers and the engine's ThinkingFilter, using a one-entry catalog
 * for amazon.nova-pro-v1:0 with a 300000 window and text in and out. profile() builds SDK
 * inference profile summaries whose ARN has the application-inference-profile form for every type,
 * and whose models list holds the given foundation-model ARNs. The tests cover catalog lookup
 * through scope prefixes and ARNs, identifier rules, how targets and features are derived from
 * profiles, and removal of thinking tags across streamed chunks.
 */
package com.renritor.model.ai.engine.aws;

import org.jkiss.dbeaver.model.ai.engine.AIModel;
import org.jkiss.dbeaver.model.ai.engine.AIModelCatalogEntry;
import org.jkiss.dbeaver.model.ai.engine.AIModelFeature;
import org.junit.jupiter.api.Test;
import software.amazon.awssdk.services.bedrock.model.InferenceProfileModel;
import software.amazon.awssdk.services.bedrock.model.InferenceProfileSummary;
import software.amazon.awssdk.services.bedrock.model.InferenceProfileType;

import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class AwsModelsTest {
    private static final AIModelCatalogEntry NOVA = new AIModelCatalogEntry("amazon.nova-pro-v1:0", 300000, true,
        new AIModelCatalogEntry.Modalities(List.of("text"), List.of("text")), Set.of());
    private static final Map<String, AIModelCatalogEntry> CATALOG = Map.of(NOVA.id(), NOVA);

    private static InferenceProfileSummary profile(InferenceProfileType type, String id, String... modelArns) {
        return InferenceProfileSummary.builder().type(type).inferenceProfileId(id)
            .inferenceProfileArn("arn:aws:bedrock:us-east-1:1:application-inference-profile/" + id)
            .models(java.util.Arrays.stream(modelArns).map(arn -> InferenceProfileModel.builder().modelArn(arn).build()).toList())
            .build();
    }

    @Test
    void catalogLookupStripsOneKnownScopePrefix() {
        // "us." is a known scope that lookup strips, while "xx." is not, so that lookup misses. A
        // bedrock foundation-model ARN is reduced to the id after the slash, but an S3 ARN with
        // the same tail is not.
        assertSame(NOVA, AwsModels.findCatalogEntry(CATALOG, "us.amazon.nova-pro-v1:0"));
        assertSame(NOVA, AwsModels.findCatalogEntry(CATALOG, "arn:aws:bedrock:us-east-1::foundation-model/amazon.nova-pro-v1:0"));
        assertNull(AwsModels.findCatalogEntry(CATALOG, "xx.amazon.nova-pro-v1:0"));
        assertNull(AwsModels.findCatalogEntry(CATALOG, "arn:aws:s3:::bucket/amazon.nova-pro-v1:0"));
    }

    @Test
    void identifierRules() {
        // A model matches its own foundation-model ARN, and a blank identifier matches nothing.
        assertTrue(AwsModels.matchesModel(new AIModel("amazon.nova-pro-v1:0", null, Set.of()),
            "arn:aws:bedrock:us-east-1::foundation-model/amazon.nova-pro-v1:0"));
        assertFalse(AwsModels.matchesModel(new AIModel("amazon.nova-pro-v1:0", null, Set.of()), " "));
        // A bare name counts as an application profile, and so does an
        // application-inference-profile ARN. A scoped id and a system inference-profile ARN do
        // not.
        assertTrue(AwsModels.isApplicationInferenceProfile("team1"));
        assertTrue(AwsModels.isApplicationInferenceProfile("arn:aws:bedrock:us-east-1:1:application-inference-profile/team1"));
        assertFalse(AwsModels.isApplicationInferenceProfile("us.amazon.nova-pro-v1:0"));
        assertFalse(AwsModels.isApplicationInferenceProfile("arn:aws:bedrock:us-east-1:1:inference-profile/team1"));
    }

    @Test
    void profileTargetAndFeatures() {
        String east = "arn:aws:bedrock:us-east-1::foundation-model/amazon.nova-pro-v1:0";
        String west = "arn:aws:bedrock:us-west-2::foundation-model/amazon.nova-pro-v1:0";
        String other = "arn:aws:bedrock:us-west-2::foundation-model/amazon.nova-lite-v1:0";
        // The target is the model id shared by every ARN, even across regions, as with east and
        // west here. Mixed models, or an empty models list, give null.
        assertEquals("amazon.nova-pro-v1:0", AwsModels.getInferenceTargetModelId(profile(InferenceProfileType.APPLICATION, "a", east, west)));
        assertNull(AwsModels.getInferenceTargetModelId(profile(InferenceProfileType.APPLICATION, "a", east, other)));
        assertNull(AwsModels.getInferenceTargetModelId(profile(InferenceProfileType.APPLICATION, "a")));

        AIModel system = AwsModels.fromInferenceProfile(profile(InferenceProfileType.SYSTEM_DEFINED, "us.amazon.nova-pro-v1:0", east), CATALOG);
        assertEquals("us.amazon.nova-pro-v1:0", system.name());
        // A system profile keeps its own id as name and takes its window from the catalog entry
        // found by stripping "us.", so 300000.
        assertEquals(Set.of(AIModelFeature.CHAT, AIModelFeature.STREAMING), system.features(), "a chat model's profile embeds nothing");
        assertTrue(AwsModels.fromInferenceProfile(profile(InferenceProfileType.SYSTEM_DEFINED, "us.cohere.embed-english-v3",
            "arn:aws:bedrock:us-east-1::foundation-model/cohere.embed-english-v3"), CATALOG).features().contains(AIModelFeature.EMBEDDING));
        assertEquals(300000, system.contextWindowSize());

        // An application profile is named by its ARN and, for this target, gets CHAT only, without
        // the STREAMING the system profile got.
        AIModel application = AwsModels.fromInferenceProfile(profile(InferenceProfileType.APPLICATION, "a", east), CATALOG);
        assertEquals("arn:aws:bedrock:us-east-1:1:application-inference-profile/a", application.name());
        assertEquals(Set.of(AIModelFeature.CHAT), application.features());
    }

    private static String filter(String modelId, String... deltas) {
        // A filter serves one model id and keeps state between apply calls. finish must be called
        // last to flush any text it is still holding back.
        AwsBedrockEngine.ThinkingFilter filter = new AwsBedrockEngine.ThinkingFilter(modelId);
        StringBuilder out = new StringBuilder();
        for (String delta : deltas) {
            out.append(filter.apply(delta));
        }
        return out.append(filter.finish()).toString();
    }

    @Test
    void thinkingFilterWorksAcrossDeltas() {
        String lite = "us.amazon.nova-lite-v1:0";
        // Tags split across chunks are still recognised: "a<thi" + "nking>hidden</think" + "ing>b"
        // gives "ab".
        assertEquals("ab", filter(lite, "a<thi", "nking>hidden</think", "ing>b"));
        // A "<" that does not begin a tag is emitted, so "<<thinking>x</thinking>a" gives "<a".
        assertEquals("<a", filter(lite, "<<thinking>x</thinking>a"));
        // A partial tag still held at the end is flushed by finish, so "a<thi" comes back whole.
        assertEquals("a<thi", filter(lite, "a<thi"));
        // An unclosed block drops everything after its opening tag.
        assertEquals("a", filter(lite, "a<thinking>never closed"));
        // For a non-lite model id the text passes through unchanged.
        assertEquals("a<thinking>b</thinking>", filter("amazon.nova-pro-v1:0", "a<thinking>b</thinking>"));
    }
}
