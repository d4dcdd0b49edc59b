/*
 * Callback that ListenerRegistery calls for each event it sends.
 */
package ch.pelvovia.events;

public interface IManListener {

    public void notifyManEvent(IManEvent<?, ?> newEvent);
    
}
