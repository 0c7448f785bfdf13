package com.torvevia.datafederator.server.legacycore;

import java.util.HashMap;
import java.util.Map;

/**
 *
 * Set of actions on resources
 *
 */
public class DBAction {

   /**
    * Registry filled by the constructor. It must be declared before the constants, because static
    * initializers run in textual order and the constructor would otherwise find the map still
    * null.
    */
   private static final Map<String, DBAction> ACTIONS = new HashMap<String, DBAction>();

   // auth module actions
   public static final DBAction ACCESS_CATALOG = new DBAction("ACCESS_CATALOG");
   public static final DBAction VIEW_CONNECTOR = new DBAction("VIEW_CONNECTOR");

   // cat module actions
   public static final DBAction CREATE_CONNECTOR = new DBAction("CREATE_CONNECTOR");
   public static final DBAction DROP_CONNECTOR = new DBAction("DROP_CONNECTOR");
   public static final DBAction ALTER_CONNECTOR = new DBAction("ALTER_CONNECTOR");
   public static final DBAction ALTER_PARAMETERS = new DBAction("ALTER_PARAMETERS");

   /**
    * the action name
    */
   private String name;

   public String getName() {
      return name;
   }

   @Override
   public String toString() {
      return name;
   }

   /**
    * Returns null for an unknown name; names are case-sensitive.
    */
   public static DBAction fromName(final String anActionName) {
      return ACTIONS.get(anActionName);
   }

   /**
    * Default constructor, no default value.
    *
    * @param theName the action name
    */
   private DBAction(final String theName) {
      this.name = theName;
      // A duplicate name would replace the earlier entry in the registry.
      ACTIONS.put(theName, this);
   }

}
