// Stand-in for XWiki 2.x: the wiki itself, configured from an xwiki.cfg, storing through Hibernate.
package com.xpn.xwiki;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xwiki.component.embed.EmbeddableComponentManager;
import org.xwiki.observation.ObservationManager;
import org.xwiki.observation.event.DocumentDeleteEvent;
import org.xwiki.observation.event.DocumentSaveEvent;
import org.xwiki.observation.event.DocumentUpdateEvent;
import org.xwiki.observation.event.Event;

import com.xpn.xwiki.api.Api;
import com.xpn.xwiki.doc.XWikiDocument;
import com.xpn.xwiki.notify.XWikiNotificationManager;
import com.xpn.xwiki.plugin.XWikiPluginInterface;
import com.xpn.xwiki.render.XWikiRenderingEngine;
import com.xpn.xwiki.store.XWikiHibernateStore;
import com.xpn.xwiki.store.XWikiStoreInterface;
import com.xpn.xwiki.user.api.XWikiAuthService;
import com.xpn.xwiki.user.api.XWikiRightService;
import com.xpn.xwiki.web.Utils;
import com.xpn.xwiki.web.XWikiMessageTool;

/**
 * The wiki: settings, plugins, documents, search, rendering, users and rights.
 */
public class XWiki
{
    private static Log mLogger = LogFactory.getFactory().getInstance(XWiki.class);

    private final Properties config;

    private final Map<String, XWikiPluginInterface> plugins =
        new LinkedHashMap<String, XWikiPluginInterface>();

    private XWikiHibernateStore store;

    private XWikiRenderingEngine renderingEngine;

    private final XWikiRightService rightService = new XWikiRightService();

    private final XWikiAuthService authService = new XWikiAuthService();

    private final XWikiNotificationManager notificationManager = new XWikiNotificationManager();

    /**
     * Creates the wiki from the settings of an xwiki.cfg file, joins it to the context, creates the
     * plugins it names and runs their virtualInit.
     *
     * @param cfgPath path of the xwiki.cfg file
     * @param context the context the wiki is created in
     * @throws XWikiException when the file cannot be read
     */
    public XWiki(String cfgPath, XWikiContext context) throws XWikiException
    {
        this(readConfig(cfgPath), context);
    }

    /**
     * Creates the wiki from the given settings, joins it to the context, creates the plugins it
     * names and runs their virtualInit.
     *
     * @param config the settings of an xwiki.cfg
     * @param context the context the wiki is created in
     * @throws XWikiException when the store or a plugin cannot be created
     */
    public XWiki(Properties config, XWikiContext context) throws XWikiException
    {
        this.config = config;
        context.setWiki(this);
        if (context.getLanguage() == null) {
            context.setLanguage(getDefaultLanguage(context));
        }
        initComponents();
        store = new XWikiHibernateStore(this, context);
        renderingEngine = new XWikiRenderingEngine();
        for (String className : Param("xwiki.plugins", "").split(",")) {
            if (className.trim().length() > 0) {
                addPlugin(className.trim(), context);
            }
        }
        for (XWikiPluginInterface plugin : new ArrayList<XWikiPluginInterface>(plugins.values())) {
            plugin.virtualInit(context);
        }
    }

    static Properties readConfig(String cfgPath) throws XWikiException
    {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(cfgPath)) {
            props.load(in);
        } catch (IOException exp) {
            throw new XWikiException(0, 0, "Cannot read " + cfgPath, exp);
        }
        return props;
    }

    private void initComponents()
    {
        EmbeddableComponentManager componentManager = new EmbeddableComponentManager();
        componentManager.initialize(getClass().getClassLoader());
        Utils.setComponentManager(componentManager);
    }

    private void addPlugin(String className, XWikiContext context) throws XWikiException
    {
        try {
            Class<?> pluginClass = Class.forName(className);
            String name = className.substring(className.lastIndexOf('.') + 1);
            XWikiPluginInterface plugin = (XWikiPluginInterface) pluginClass.getConstructor(
                String.class, String.class, XWikiContext.class).newInstance(name, className, context);
            plugin.init(context);
            plugins.put(plugin.getName(), plugin);
        } catch (ReflectiveOperationException exp) {
            throw new XWikiException(0, 0, "Cannot create plugin " + className, exp);
        }
    }

    /**
     * @param key the setting's name
     * @param default_value the value when the setting is missing
     * @return the setting of xwiki.cfg
     */
    public String Param(String key, String default_value)
    {
        return config.getProperty(key, default_value);
    }

    /**
     * @param key the setting's name
     * @return the setting of xwiki.cfg, or null
     */
    public String Param(String key)
    {
        return config.getProperty(key);
    }

    public String getEncoding()
    {
        return Param("xwiki.encoding", "UTF-8");
    }

    public String getDefaultLanguage(XWikiContext context)
    {
        return Param("xwiki.language.default", "de");
    }

    public XWikiPluginInterface getPlugin(String name, XWikiContext context)
    {
        return plugins.get(name);
    }

    /**
     * @return the script API of the plugin of that name, or null
     */
    public Api getPluginApi(String name, XWikiContext context)
    {
        XWikiPluginInterface plugin = getPlugin(name, context);
        return (plugin == null) ? null : plugin.getPluginApi(plugin, context);
    }

    public XWikiHibernateStore getHibernateStore()
    {
        return store;
    }

    public XWikiStoreInterface getStore()
    {
        return store;
    }

    public XWikiRenderingEngine getRenderingEngine()
    {
        return renderingEngine;
    }

    public XWikiRightService getRightService()
    {
        return rightService;
    }

    public XWikiAuthService getAuthService()
    {
        return authService;
    }

    public XWikiNotificationManager getNotificationManager()
    {
        return notificationManager;
    }

    /**
     * @param language the language of the bundle
     * @return the message tool reading the ApplicationResources bundle of that language
     */
    public XWikiMessageTool getMessageTool(String language, XWikiContext context)
    {
        return new XWikiMessageTool(language);
    }

    /**
     * @return the document, or a new unsaved one when none of that name exists
     */
    public XWikiDocument getDocument(String fullname, XWikiContext context) throws XWikiException
    {
        return store.loadXWikiDoc(fullname, "", context);
    }

    /**
     * @return the state of the document at that revision
     */
    public XWikiDocument getDocument(XWikiDocument doc, String revision, XWikiContext context)
        throws XWikiException
    {
        return store.loadXWikiDocRevision(doc, revision, context);
    }

    public boolean exists(String fullname, XWikiContext context)
    {
        try {
            return store.exists(fullname, "", context);
        } catch (XWikiException exp) {
            mLogger.error("exists failed for " + fullname, exp);
            return false;
        }
    }

    public void saveDocument(XWikiDocument doc, XWikiContext context) throws XWikiException
    {
        saveDocument(doc, "", false, context);
    }

    /**
     * Saves the document, as a new revision when it changed, and tells the observation manager.
     */
    public void saveDocument(XWikiDocument doc, String comment, boolean isMinorEdit,
        XWikiContext context) throws XWikiException
    {
        boolean isNew = doc.isNew();
        doc.setComment(comment);
        doc.setMinorEdit(isMinorEdit);
        if (doc.getContentAuthor() == null) {
            doc.setContentAuthor(context.getUser());
        }
        if (doc.getAuthor() == null) {
            doc.setAuthor(context.getUser());
        }
        store.saveXWikiDoc(doc, context);
        notify(isNew ? new DocumentSaveEvent(doc.getFullName())
            : new DocumentUpdateEvent(doc.getFullName()), doc, context);
    }

    /**
     * Deletes the document with its objects and history and tells the observation manager.
     */
    public void deleteDocument(XWikiDocument doc, boolean totrash, XWikiContext context)
        throws XWikiException
    {
        store.deleteXWikiDoc(doc, context);
        notify(new DocumentDeleteEvent(doc.getFullName()), doc, context);
    }

    private void notify(Event event, XWikiDocument doc, XWikiContext context)
    {
        ObservationManager observationManager = Utils.getComponent(ObservationManager.class);
        observationManager.notify(event, doc, context);
    }

    /**
     * Copies a document with its objects, attachments and translations to a new name.
     *
     * @return false when the source is missing or the target exists and force is false
     */
    public boolean copyDocument(String docname, String targetdocname, String sourceWiki,
        String targetWiki, String wikilanguage, boolean reset, boolean force,
        boolean resetCreationData, XWikiContext context) throws XWikiException
    {
        XWikiDocument source = getDocument(docname, context);
        if (source.isNew() || (exists(targetdocname, context) && !force)) {
            return false;
        }
        List<String> languages = new ArrayList<String>();
        languages.add("");
        languages.addAll(source.getTranslationList(context));
        for (String language : languages) {
            XWikiDocument from = "".equals(language) ? source
                : source.getTranslatedDocument(language, context);
            XWikiDocument copy = from.copyDocument(targetdocname, context);
            if (resetCreationData) {
                copy.setCreator(context.getUser());
                copy.setCreationDate(new java.util.Date());
            }
            saveDocument(copy, "copied from " + docname, false, context);
        }
        return true;
    }

    /**
     * Runs a full HQL query.
     */
    public <T> List<T> search(String sql, XWikiContext context) throws XWikiException
    {
        return store.search(sql, 0, 0, null, context);
    }

    /**
     * Runs an HQL query with a where condition built from name and value pairs, the values bound
     * as text.
     */
    public <T> List<T> search(String sql, Object[][] whereParams, XWikiContext context)
        throws XWikiException
    {
        StringBuilder hql = new StringBuilder(sql);
        for (int i = 0; i < whereParams.length; i++) {
            hql.append((i == 0) ? " where " : " and ").append(whereParams[i][0]).append("=?");
        }
        return store.executeRead(context, false, session -> {
            org.hibernate.Query query = session.createQuery(hql.toString());
            for (int i = 0; i < whereParams.length; i++) {
                query.setString(i, String.valueOf(whereParams[i][1]));
            }
            @SuppressWarnings("unchecked")
            List<T> result = query.list();
            return result;
        });
    }

    /**
     * @return the skin file's URL
     */
    public String getSkinFile(String filename, boolean forceSkinAction, XWikiContext context)
    {
        return "/skin/skins/" + Param("xwiki.defaultskin", "albatross") + "/" + filename;
    }

    /**
     * @return the user's name formatted with the Velocity format over the user's fields
     */
    public String getUserName(String user, String format, boolean link, XWikiContext context)
    {
        try {
            XWikiDocument userDoc = getDocument(user, context);
            com.xpn.xwiki.objects.BaseObject userObj = userDoc.getObject("XWiki.XWikiUsers");
            if (userObj == null) {
                return userDoc.getName();
            }
            if (format == null) {
                return (userObj.getStringValue("first_name") + " "
                    + userObj.getStringValue("last_name")).trim();
            }
            org.apache.velocity.VelocityContext vcontext = new org.apache.velocity.VelocityContext();
            for (String field : userObj.getPropertyNames()) {
                vcontext.put(field, userObj.getStringValue(field));
            }
            return renderingEngine.evaluate(format, vcontext, user);
        } catch (XWikiException exp) {
            mLogger.error("getUserName failed for " + user, exp);
            return user;
        }
    }

    /**
     * @return the user's document name: a plain login name gets the XWiki space
     */
    public String convertUsername(String username, XWikiContext context)
    {
        return username.contains(".") ? username : "XWiki." + username;
    }
}
