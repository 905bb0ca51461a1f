package de.appplant.cordova.plugin.notification;

/**
 * Stand-in for the local-notification plugin's Notification (the fork this code calls is not
 * served): the kinds of notification that Manager lists.
 */
public class Notification {
    public enum Type {
        SCHEDULED
    }
}
