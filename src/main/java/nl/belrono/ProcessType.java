/*
 * Marks where an event processing run came from; NativeJS picks SYNC or LOCAL.
 */
package nl.belrono;

public enum ProcessType {
	LOCAL, SYNC, FCM;
}
