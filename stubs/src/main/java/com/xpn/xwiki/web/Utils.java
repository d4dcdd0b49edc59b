// Stand-in for XWiki 2.x: the static access to the component manager.
package com.xpn.xwiki.web;

import org.xwiki.component.manager.ComponentLookupException;
import org.xwiki.component.manager.ComponentManager;

/**
 * Looks components up in the wiki's component manager.
 */
public class Utils
{
    private static ComponentManager componentManager;

    public static void setComponentManager(ComponentManager manager)
    {
        componentManager = manager;
    }

    public static ComponentManager getComponentManager()
    {
        return componentManager;
    }

    /**
     * @return the default component of that role
     */
    public static <T> T getComponent(Class<T> role)
    {
        return getComponent(role, "default");
    }

    /**
     * @return the component of that role and hint
     */
    public static <T> T getComponent(Class<T> role, String hint)
    {
        try {
            return componentManager.lookup(role, hint);
        } catch (ComponentLookupException exp) {
            throw new RuntimeException("Cannot find component " + role.getName() + "/" + hint, exp);
        }
    }
}
