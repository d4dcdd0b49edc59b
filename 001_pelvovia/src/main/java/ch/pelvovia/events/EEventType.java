/*
 * Names the three event kinds that events report through getEventType.
 */
package ch.pelvovia.events;

public enum EEventType {
    statusChanged,
    statusProtocolChanged,
    externalDocChange;
}
