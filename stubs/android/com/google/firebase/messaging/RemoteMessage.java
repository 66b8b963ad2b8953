// Stand-in for Firebase Cloud Messaging (stubs/, not the real library): a push message built from
// its notification body; a null body makes a data-only message with no notification.
package com.google.firebase.messaging;

public final class RemoteMessage {
    private final Notification notification;

    public RemoteMessage(String notificationBody) {
        notification = (notificationBody == null) ? null : new Notification(notificationBody);
    }

    public Notification getNotification() {
        return notification;
    }

    public static final class Notification {
        private final String body;

        Notification(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }
    }
}
