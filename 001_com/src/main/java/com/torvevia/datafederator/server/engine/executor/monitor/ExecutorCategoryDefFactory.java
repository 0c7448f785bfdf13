package com.torvevia.datafederator.server.engine.executor.monitor;

import com.torvevia.datafederator.server.util.monitoring.CategoryDef;
import com.torvevia.datafederator.server.util.monitoring.CategoryDefFactory;
import com.torvevia.datafederator.server.util.monitoring.MonitorException;
import com.torvevia.datafederator.server.util.monitoring.MonitorExceptionHelper;

import java.util.HashMap;

/**
 * Bean that provide category definitions to {@link Category} objects. The provider must be instantiated
 * and registered in the {@link MonitorManager} before creating any Category.
 */
public class ExecutorCategoryDefFactory implements CategoryDefFactory {

  // Indicates initialization
  private static boolean ready = false;

  // The list of Category definitions
  private static HashMap<String, CategoryDef> categories;

  /**
   * Contructor: if the list is not already loaded then load it.
   *
   * @throws MonitorException if initialization was not successfull
   */
  public ExecutorCategoryDefFactory() throws MonitorException {
    // The flag is static, so only the first construction loads the definitions. Later instances
    // share the same static map.
    if (!ready) {
      init();
    }
  }

  /**
   * Instantiate and register all category definitions
   */
  private synchronized void init() throws MonitorException {

    // The map is replaced before any check runs. If a check below throws, ready stays false and
    // the next constructor retries.
    categories = new HashMap<String, CategoryDef>();

    /*
     * Query execution Category and metrics
     */

    QueryCategory category = QueryCategory.getInstance();
    // A failure to register any message definition aborts the whole initialization with an
    // exception.
    if (category.initializationFailed()) {
      MonitorExceptionHelper.raiseInitializationException();
    }
    categories.put(CategoryDeclaration.QUERY.getPublicName(), category);

    /*
     * Memory consuming operator category and metrics
     */

    MemoryConsumingOperatorCategory memCategory = MemoryConsumingOperatorCategory.getInstance();
    if (memCategory.initializationFailed()) {
      MonitorExceptionHelper.raiseInitializationException();
    }
    categories.put(CategoryDeclaration.MEMORY_CONSUMING_OPERATOR.getPublicName(), memCategory);

    /*
     * Submitted operator category and metrics
     */

    SubmittableOperatorCategory submittableCategory = SubmittableOperatorCategory.getInstance();
    if (submittableCategory.initializationFailed()) {
      MonitorExceptionHelper.raiseInitializationException();
    }
    categories.put(CategoryDeclaration.SUBMITTABLE_OPERATOR.getPublicName(), submittableCategory);

    // This is set only after all three categories have been checked and registered.
    ready = true;

  }

  /**
   * Get the categories declared in the factory
   *
   * @param name the name of the Category to be returned
   * @return the Category or null if not found
   */
  @Override
  public final CategoryDef getCategoryDef(String name) {
    // Returns null for an unknown name. Before a successful init the map may be null.
    return categories.get(name);
  }

}
