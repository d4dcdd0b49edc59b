/*
 * Holds a set of listeners and passes each event to every one of them in turn. An exception thrown
 * by one listener is logged together with the event and listener class, and delivery continues
 * with the remaining listeners.
 */
package ch.pelvovia.events;

import java.util.HashSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ListenerRegistery {

    private static Log mLogger = LogFactory.getFactory().getInstance(
                ListenerRegistery.class);
    
    /**
     * Created lazily by getListenerList. Because it is a HashSet, a listener added twice is
     * registered once, and notification order is not fixed.
     */
    private HashSet<IManListener> listenerList;

    public void addListener(IManListener newListener) {
        // Null listeners are ignored.
        if(newListener != null) {
            getListenerList().add(newListener);
        }
    }

    public void removeListener(IManListener newListener) {
        getListenerList().remove(newListener);
    }
    
    /**
     * Every method goes through this accessor, so the set exists before its first use.
     */
    HashSet<IManListener> getListenerList() {
        if(listenerList == null) {
            listenerList = new HashSet<IManListener>();
        }
        return listenerList;
    }
    
    public void notifyEvent(IManEvent<?,?> newEvent) {
        mLogger.debug("Pelvovia event notification: sending " + newEvent.getEventType() + " to "
                + getListenerList().size() + " listeners. ");
        for(IManListener listener : getListenerList()) {
            try {
                mLogger.debug("Pelvovia event notification: sending " + newEvent.getEventType() + " to "
                        + listener.getClass());
                listener.notifyManEvent(newEvent);
            } catch(Exception e) {
                mLogger.error("Exception on sending ManEvent notification '" + newEvent + "' to '"
                        + listener.getClass() + "' listener.", e);
            }
        }
    }
    
}
