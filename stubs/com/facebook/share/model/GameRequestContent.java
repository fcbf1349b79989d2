// Stand-in for the Facebook SDK's game request content (a sign-in service, not rebuilt here).
package com.facebook.share.model;

public class GameRequestContent {
    public enum ActionType { SEND }

    private final Builder builder;

    /**
     * Keeps the builder itself, so setters called after build() still change this content; the
     * SDK's content copies the fields at build().
     */
    private GameRequestContent(Builder builder) {
        this.builder = builder;
    }

    public String getTitle() {
        return builder.title;
    }

    public String getMessage() {
        return builder.message;
    }

    public String getObjectId() {
        return builder.objectId;
    }

    public ActionType getActionType() {
        return builder.actionType;
    }

    public static class Builder {
        private String title;
        private String message;
        private String objectId;
        private ActionType actionType;

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setObjectId(String objectId) {
            this.objectId = objectId;
            return this;
        }

        public Builder setActionType(ActionType actionType) {
            this.actionType = actionType;
            return this;
        }

        public GameRequestContent build() {
            return new GameRequestContent(this);
        }
    }
}
