/*
 * Generic event contract: T is the affected object and S the type of the values compared before
 * and after.
 */
package ch.pelvovia.events;

import com.xpn.xwiki.XWikiContext;

public interface IManEvent<T, S> {

    EEventType getEventType();
    
    S getBefore();
    
    S getAfter();
    
    T getObject();
    
    XWikiContext getContext();
}
