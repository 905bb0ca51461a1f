/*
 * Holds one attendee's user id, initials, colour and notify-only flag.
 */
package nl.belrono;

public class Attendee {
    public String userId;
    public String initials;
    public String color;
    public boolean notifyOnly = false;
}
