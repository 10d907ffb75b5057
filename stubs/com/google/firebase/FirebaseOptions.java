/*
 * Stand-in for Firebase's FirebaseOptions: the project's identifiers, as the Builder sets them.
 */
package com.google.firebase;

public final class FirebaseOptions {

    final String apiKey;
    final String applicationId;
    final String projectId;
    final String gcmSenderId;

    private FirebaseOptions(Builder builder) {
        apiKey = builder.apiKey;
        applicationId = builder.applicationId;
        projectId = builder.projectId;
        gcmSenderId = builder.gcmSenderId;
    }

    public static final class Builder {
        private String apiKey;
        private String applicationId;
        private String projectId;
        private String gcmSenderId;

        public Builder setApiKey(String apiKey) {
            this.apiKey = apiKey;
            return this;
        }

        public Builder setApplicationId(String applicationId) {
            this.applicationId = applicationId;
            return this;
        }

        public Builder setProjectId(String projectId) {
            this.projectId = projectId;
            return this;
        }

        public Builder setGcmSenderId(String gcmSenderId) {
            this.gcmSenderId = gcmSenderId;
            return this;
        }

        /**
         * Builds without checking anything, unlike Firebase, whose options require a non-empty
         * application ID.
         */
        public FirebaseOptions build() {
            return new FirebaseOptions(this);
        }
    }
}
