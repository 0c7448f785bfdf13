package com.torvevia.datafederator.server.util.monitoring;

import com.torvevia.datafederator.server.util.monitoring.constant.MonitorConfig;
import com.sap.tracelog.TraceLog;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

/**
 * Monitoring Manager.
 * Instantiate all monitors and register them to monitored categories.
 * Dispatch category and message to the monitors registered within the {@link CategoryManager}.
 * This class is a singleton.
 * 
 */
// Note: must stay thread compliant, not to have a synchronized method getInstance().
public class MonitorManager implements MonitorConfig, MonitorEventListener
{
    /**
     * Name of the bundle resource file which declares the monitors.
     */
    public static String monitorDeclarationResourceFileName = "properties.monitoring_monitor";

    /**
     * Name of the resource file which provides monitoring category mapping (such as: mycat.properties).
     */
    public static String categoryDeclarationResourceFileName = "properties.monitoring_category";

    /**
     * Singleton instance, created by {@link #createInstance()}.
     */

    private static MonitorManager instance;

    /**
     * Category manager, shared amongst all registered monitors.
     */
    private CategoryManager categoryManager;

    /**
     * Name oriented map of monitors.
     */
    protected Map<String, Monitor> monitors = new HashMap<String, Monitor>();

    /**
     * @return Returns the instance, can be <b>null</b>. Use {@link #createInstance()} to instantiate a manager.
     */
    public static MonitorManager getInstance()
    {
        return instance;
    }

    /**
     * Singleton creator.
     * Prepare the MonitoringManager just when it is called, not when it is sollicited by a monitoring action.
     * 
     * @return Returns the instance.
     * @throws MonitorException 
     * 
     * May throw the following exception:
     * - {@link com.torvevia.datafederator.server.util.monitoring.MonitorExceptionHelper.raiseInitializationException() InitializationFailure}
     */
    public static synchronized MonitorManager createInstance() throws MonitorException
    {
        try
        {
            // A second call keeps the first instance, and with it the file names used the first
            // time.
            if ( instance == null )
            {
                instance = new MonitorManager();

                // The file name has to be set before CategoryManager.getInstance(), because
                // categories are read only once, on creation. ResourceBundle expects a base name
                // without ".properties".
                CategoryManager.setConfigFileName(removeDotPropertiesPostfix(MonitorManager.categoryDeclarationResourceFileName));
                instance.categoryManager = CategoryManager.getInstance();

                // Runs after categoryManager is set, because registering listeners goes through
                // it.
                loadMonitors(removeDotPropertiesPostfix(MonitorManager.monitorDeclarationResourceFileName));
            }
            else
            {
                // MonitorManager has already been instantiated ; log a warning.
                TraceLog.Warning("MonitorManager already created.");
            }
        }
        catch(Throwable e)
        {
            // Any failure, including runtime errors, is wrapped, and the partly initialised
            // instance is dropped so that a later call can retry.
            instance = null;
            MonitorExceptionHelper.raiseInitializationException(e);
        }

        return instance;
    }

    /**
     * Returns a monitor instance using its factory class.
     * @param monitorFactoryClassName monitor factory class name.
     * @param monitorName monitor name.
     * @return monitor built using factory.
     * @throws MonitorException if monitor factory cannot be instantiated.
     */
    private static Monitor getMonitorFromFactory(String monitorFactoryClassName, String monitorName) throws MonitorException
    {
        Class<?> factoryClass = null;
        MonitorFactory factory = null;

        // get factory class
        try
        {
            factoryClass = Class.forName(monitorFactoryClassName);
        }
        catch (ClassNotFoundException e)
        {
            MonitorExceptionHelper.raiseInitializationException(e);
        }
        // instantiate it
        try
        {
            factory = (MonitorFactory) factoryClass.newInstance();
        }
        catch (InstantiationException e)
        {
            MonitorExceptionHelper.raiseInitializationException(e);
        }
        catch (IllegalAccessException e)
        {
            MonitorExceptionHelper.raiseInitializationException(e);
        }

        return factory.getMonitor(monitorName);
    }

    /**
     * Loads the monitors listed in the given bundle, instantiates them
     * and registers them onto their categories.
     * Category definitions must have been loaded before.
     * 
     * For each monitor prefix, the file contains the following keys:<br><br><code>
     * - name=&lt;monitor's name&gt;;<br>
     * - factoryClass=&lt;monitor's factory fully qualified name&gt;;<br>
     * - category=[&lt;category's name&gt;]+;<br>
     * <br></code>
     * 
     * @param resourceFileName resource filename containing monitor definitions.
     * @throws MonitorException in case of error occurs.
     */
    private static void loadMonitors(String resourceFileName) throws MonitorException
    {
        String factoryClassName = null;
        Monitor monitor = null;
        String monitorName      = null;
        String[] categoryNames  = null;

        // load configuration file
        ResourceBundle resources = ResourceBundle.getBundle(resourceFileName);

        for(Enumeration<String> keys = resources.getKeys() ; keys.hasMoreElements() ;)
        {
            String key = keys.nextElement();

            if(key.endsWith(".name"))
            {
                // get configuration prefix and keys
                String index = Utils.getPrefix(key, '.');

                monitorName      = resources.getString(index + ".name");
                factoryClassName     = resources.getString(index + ".factoryClass");
                // Category names are separated by whitespace; an unknown name raises from
                // registerListener.
                categoryNames    = Utils.getStringArray(resources.getString(index + ".category"));

                // get the monitor instance and register to given categories.
                monitor = getMonitorFromFactory(factoryClassName, monitorName);

                for ( String categoryName : categoryNames )
                {
                    instance.categoryManager.registerListener(categoryName, monitor);
                }

                // store monitor
                instance.monitors.put(monitorName, monitor);
            }
        }

        // Trace monitors and categories if not blocked.
        if ( TraceLog.S.wouldTrace() )
        {
            TraceLog.S(instance.monitors);
            TraceLog.S(instance.categoryManager.listenerLists);
        }
    }

    /**
     * Private constructor.
     */
    private MonitorManager()
    {
    }

    
    /**
     * Calculates the higher level of monitoring for a category.
     * @param categoryDef category definition to inspect.
     * @return the higher level of monitoring for the category.
     */
    public Level getHighestMonitoringLevel(CategoryDef categoryDef )
    {
        return categoryManager.getHighestMonitoringLevel(categoryDef);
    }
    
    /**
     * Gets the monitor by name.
     * @param name monitor name to retrieve.
     * @return the Monitor instance associated to given name.
     */
    public Monitor getMonitor(String name)
    {
        return monitors.get(name);
    }

    /* (non-Javadoc)
     * @see com.torvevia.datafederator.server.util.monitoring.MonitorEventListener#process(com.torvevia.datafederator.server.util.monitoring.Category)
     */
    @Override
    public void process(Category category)
    {
        CategoryDef type = category.getCategoryDef();
        Set<Monitor> listeners = categoryManager.getMonitors(type);

        // getMonitors returns null for a category with no registered listener; nothing to
        // dispatch then.
        if ( listeners == null )
        {
            return;
        }
        for(Monitor listener : listeners)
        {
            // execute listener actions for this category
            if ( TraceLog.S.wouldTrace() )
            {
                TraceLog.S("Dispatching to " + listener + " : " + category.getId());
            }
            listener.process(category);
        }
    }

    /* (non-Javadoc)
     * @see com.torvevia.datafederator.server.util.monitoring.MonitorEventListener#process(com.torvevia.datafederator.server.util.monitoring.Message)
     */
    @Override
    public void process(Message message)
    {
        CategoryDef type = message.getMessageDef().getCategoryDef();
        Set<Monitor> listeners = categoryManager.getMonitors(type);
        if ( listeners == null )
        {
            return;
        }

        for(Monitor listener : listeners)
        {
            // execute listener actions for this message
            listener.process(message);
        }
    }

    /**
     * Initializes the category name mapping configuration file name.
     * If different categoryDeclarationResourceFileNames names are given before calling createInstance(), the last call wins.
     * 
     * @param filename mapping category configuration file name.
     */
    public static synchronized void setCategoryDeclarationResourceFileName(String filename)
    {
        categoryDeclarationResourceFileName = filename;
    }

    public static synchronized void setMonitorDeclarationResourceFileName(String filename)
    {
        monitorDeclarationResourceFileName = filename;
    }

    public synchronized void shutdown()
    {
        TraceLog.L("Shutting down.");
        // Shutdown the categoryManager.
        categoryManager.shutdown();
        // Clear the instance.
        instance = null;
    }

    /**
     * Remove a ".properties" postfix from any String, if present. (otherwise does nothing)
     * @param property file name.
     * @return the file name without ".properties" postfix.
     */
    private static String removeDotPropertiesPostfix(String property)
    {
        if (property.endsWith(".properties"))
        {
            // Example: "a.b.properties" becomes "a.b".
            return property.substring(0, property.length() - ".properties".length());
        }
        return property;
    }
}
