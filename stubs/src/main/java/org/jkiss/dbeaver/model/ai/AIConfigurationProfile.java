// Stand-in for the host platform API: written from this project's callers, not the host's source.
package org.jkiss.dbeaver.model.ai;

/** An AI configuration profile; its id names its secrets. */
public record AIConfigurationProfile(String profileId) {
}
