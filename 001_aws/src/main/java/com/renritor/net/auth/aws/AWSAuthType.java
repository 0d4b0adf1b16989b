package com.renritor.net.auth.aws;

/**
 * The ways an AWS connection signs in. The titles are what property editors show and compare.
 */
public enum AWSAuthType {
    KEY("Access/secret keys"),
    USER_PASSWORD("User name/password"),
    SESSION_CREDENTIALS("Session credentials"),
    DEFAULT("Default AWS credentials");

    private final String title;

    AWSAuthType(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Finds the type by its title or its name; null when none matches.
     */
    public static AWSAuthType fromTitle(String title) {
        for (AWSAuthType type : values()) {
            if (type.title.equals(title) || type.name().equals(title)) {
                return type;
            }
        }
        return null;
    }
}
