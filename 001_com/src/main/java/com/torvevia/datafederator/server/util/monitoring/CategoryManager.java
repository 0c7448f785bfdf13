package com.torvevia.datafederator.server.util.monitoring;

import com.torvevia.datafederator.server.util.monitoring.constant.CategoryConfig;
import com.sap.tracelog.TraceLog;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

/**
 * Manager of categories and monitoring listeners.
 */
public class CategoryManager implements CategoryConfig
{
    /**
     * List of defined categories, categories are accessed by name.
     */
    protected Map<String,CategoryDef> categories = new HashMap<String,CategoryDef>();

    /**
     * Category definition specific map of listeners.
     */
    protected Map<CategoryDef,Set<Monitor>> listenerLists = new HashMap<CategoryDef,Set<Monitor>>();

    /**
     * Name of the bundle resource file which provides monitoring category mapping (such as: mycat.properties).
     */
    protected static String categoryDefinitionFileName = "properties.monitoring_category";

    /**
     * Instance.
     */
    private static CategoryManager instance;

    /**
     * @return Returns the instance.
     * @throws MonitorException 
     * 
     * May throw the following exception:
     * - {@link com.torvevia.datafederator.server.util.monitoring.MonitorExceptionHelper.raiseInitializationException() InitializationFailure}
     */
    public static CategoryManager getInstance() throws MonitorException
    {
        // Lazy creation without synchronization; the constructor reads the configuration file
        // named at that moment.
        if ( instance == null )
        {
            instance = new CategoryManager();
        }
        return instance;
    }

    /**
     * Reads the configuration file, instantiates a CategoryDef factory for each declared category,
     * validates every CategoryDef and stores it in the existing instance.
     * @throws MonitorException if a category definition cannot be built or is invalid.
     */
    protected static synchronized void init() throws MonitorException
    {
        String categoryDefFactoryClassName = null;
        String categoryDefName = null;
        int index = 0;
        CategoryDef def = null;

        // load category configuration file
        ResourceBundle resources = ResourceBundle.getBundle(categoryDefinitionFileName);

        // Each category is recognised by its "<prefix>.name" key, and the matching
        // "<prefix>.index" and "<prefix>.factoryClass" keys must exist, otherwise getString
        // throws.
        for(Enumeration<String> keys = resources.getKeys() ; keys.hasMoreElements() ;)
        {
            String key = keys.nextElement();
            
            if(key.endsWith(".name"))
            {
                // The prefix stops at the first dot, so a category prefix must not contain a dot.
                String prefix = Utils.getPrefix(key, '.');

                index = Integer.parseInt(resources.getString(prefix + ".index"));
                categoryDefName = resources.getString(prefix + ".name");
                categoryDefFactoryClassName = resources.getString(prefix + ".factoryClass");

                // store its name and factory, get the instance and register
                def = getCategoryDef(categoryDefFactoryClassName, categoryDefName);
                // Validation comes before the category is stored, so an invalid category aborts
                // loading and is never registered.
                def.validate();
                def.setIndex(index);
                // Writes into the existing instance, so this throws if no instance has been
                // created.
                instance.categories.put(categoryDefName, def);
            }
        }
    }

    /**
     * Creates an instance of CategoryDef by calling the factory class.
     * @param categoryDefFactoryClassName CategoryDef factory class name.
     * @param categoryDefName name of CategoryDef.
     * @return CategoryDef.
     * @throws MonitorException if category definition factory class cannot be loaded or instantiated.
     */
    private static CategoryDef getCategoryDef(String categoryDefFactoryClassName, String categoryDefName) throws MonitorException
    {
        Class<?> factoryClass = null;
        CategoryDefFactory factory = null;

        // get factory class
        try
        {
            factoryClass = Class.forName(categoryDefFactoryClassName);
        }
        catch (ClassNotFoundException e)
        {
            MonitorExceptionHelper.raiseInitializationException(e);
        }
        // instantiate it
        try
        {
            // When the class was not found, the helper above has already thrown, so factoryClass
            // is non-null here.
            factory = (CategoryDefFactory) factoryClass.newInstance();
        }
        catch (InstantiationException e)
        {
            MonitorExceptionHelper.raiseInitializationException(e);
        }
        catch (IllegalAccessException e)
        {
            MonitorExceptionHelper.raiseInitializationException(e);
        }

        // return it
        return factory.getCategoryDef(categoryDefName);
    }

    /**
     * Protected constructor.
     * Reads the configuration file and instantiates a CategoryDef factory for each declared category
     * then calls validate() on every CategoryDef.
     * @throws MonitorException if a category definition cannot be built or is invalid.
     */
    protected CategoryManager() throws MonitorException
    {
        String categoryDefFactoryClassName = null;
        String categoryDefName = null;
        int index = 0;
        CategoryDef def = null;

        // load category configuration file
        ResourceBundle resources = ResourceBundle.getBundle(categoryDefinitionFileName);

        for(Enumeration<String> keys = resources.getKeys() ; keys.hasMoreElements() ;)
        {
            String key = keys.nextElement();
            
            if(key.endsWith(".name"))
            {
                String prefix = Utils.getPrefix(key, '.');

                index = Integer.parseInt(resources.getString(prefix + ".index"));
                categoryDefName = resources.getString(prefix + ".name");
                categoryDefFactoryClassName = resources.getString(prefix + ".factoryClass");

                // store its name and factory, get the instance and register
                def = getCategoryDef(categoryDefFactoryClassName, categoryDefName);
                def.validate();
                def.setIndex(index);
                categories.put(categoryDefName, def);
                //register this categorydef for later monitor matching
                listenerLists.put(def, null);
            }
        }
    }

    /**
     * Returns list of listeners that are interested in this CategoryDef.
     * @param categoryDef category definition.
     * @return Set of listeners, null if none is registered.
     */
    public Set<Monitor> getMonitors(CategoryDef categoryDef)
    {
        return listenerLists.get(categoryDef);
    }

    /**
     * @param name category definition name.
     * @return category definition.
     */
    public CategoryDef getCategoryDef(String name)
    {
        return categories.get(name);
    }

    /**
     * Register a monitor listener onto a category.
     * @param categoryName name of category.
     * @param monitor listener to register onto the provided category.
     * @throws MonitorException if category name is unknown.
     */
    public void registerListener(String categoryName, Monitor monitor) throws MonitorException
    {
        // get CategoryDef
        CategoryDef categoryDef = categories.get(categoryName);

        if ( categoryDef == null )
        {
            // raise exception: unknown category name
            MonitorExceptionHelper.raiseUnknownCategory(categoryName);
        }

        Set<Monitor> listeners = listenerLists.get(categoryDef);

        // The listener set is created on first registration, which also replaces the null
        // placeholder put by the constructor.
        if ( listeners == null )
        {
            listeners = new HashSet<Monitor>();
            listenerLists.put(categoryDef, listeners);
        }

        listeners.add(monitor);
    }

    /**
     * Calculates the higher level of monitoring for a category.
     * @param catagoryDef category definition to inspect.
     * @return the higher level of monitoring for inspected category, Level.L0 if no listener is registered to this category.
     */
    public Level getHighestMonitoringLevel(CategoryDef catagoryDef)
    {
        Set<Monitor> monitors = getMonitors(catagoryDef);
        // L0 is the floor; the maximum over the listeners' levels is taken in enum order L0 < L4.
        Level level = Level.L0;

        if ( monitors == null )
        {
            return level;
        }

        for ( Monitor monitor : monitors )
        {
            if ( monitor.getLevel().compareTo(level) > 0 )
            {
                level = monitor.getLevel();
            }
        }

        return level;
    }

    /**
     * Clears internal data.
     */
    public synchronized void shutdown()
    {
        TraceLog.L("Shutting down.");
        // clear instance
        instance = null;
    }

    /**
     * Stores the name of the category definition file to be read for instantiating CategoryDef factories.
     * It uses the default categoryDefinitionFileName if this method is not called.
     * It must be set before the instance is created; once the category definition file has been read,
     * it will not be read again, hence no effect.
     * 
     * If different names are given before calling getInstance(), the last call wins.
     * 
     * @param configFileName category definition file name.
     */
    public static void setConfigFileName(String configFileName)
    {
        categoryDefinitionFileName = configFileName;
    }
}
