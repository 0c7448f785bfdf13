package com.torvevia.datafederator.server.params;

import com.torvevia.datafederator.common.i18n.LocaleHelper;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.util.collate.CollationFactory;
import com.sap.tracelog.TraceLog;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * <p>
 * A parameters object keeps a list of parameters used to configure the server. Parameters are
 * associated to string values and globally identified by a string key.
 * 
 */
public abstract class Parameters
{
   /** semi join execution strategies parameter name */
   private final static String SEMI_JOIN_EXEC_STRAT_PARAMETER_NAME = "SEMI_JOIN_EXECUTION_STRATEGIES";
   /** semi join execution strategies parameter value : none */
   private final static String SEMI_JOIN_EXEC_STRAT_PARAMETER_VALUE_NONE = "NONE";
   /** semi join execution strategies parameter value : separator */
   private final static String SEMI_JOIN_EXEC_STRAT_PARAMETER_VALUE_SEPARATOR = ",";
   /** semi join execution strategies parameter domain values */
   private final static String[] SEMI_JOIN_EXEC_STRAT_PARAMETER_DOMAIN_VALUES = { "I", "T", "P" };

   /** linguistic value for the compare parameter */
   protected static final String LINGUISTIC_COLLATION_PARAMETER = "LINGUISTIC";

   /** default compare parameter name */
   protected static final String COMP_PARAM_NAME = "DEFAULT_COMP";

   /** default sort parameter name */
   protected static final String SORT_PARAM_NAME = "DEFAULT_SORT";

   /** default locale parameter name */
   protected static final String LOCALE_PARAM_NAME = "DEFAULT_LOCALE";

   /** Path to parameter list XML set of parameters */
   public static final String PARAMETER_LIST_XML = "/properties/params_list.xml";

   /** Passing this value as a constant parameter origin mean that, after a call, the parameter value is the default value hard-coded in LeSelect */
   public static final int PARAMETER_ORIGIN_SYSTEM_DEFAULT = 1;

   /** Passing this value as a constant parameter origin mean that, after a call, the parameter value is the value found in LeSelect parameter file */
   public static final int PARAMETER_ORIGIN_SYSTEM = 2;

   /**
    * Passing this value as a constant parameter origin mean that, after a call, the parameter value is the default value found where the server is
    * running
    */
   public static final int PARAMETER_ORIGIN_SESSION_DEFAULT = 3;

   /** Passing this value as a constant parameter origin mean that, after a call, the parameter value is the value actually set for this session */
   public static final int PARAMETER_ORIGIN_SESSION = 4;

   /** Value to passed a parameter type is string */
   public static final int PARAMETER_TYPE_STRING = 1;

   /** Value to passed a parameter type is int */
   public static final int PARAMETER_TYPE_INT = 2;

   /** Value to passed a parameter type is long */
   public static final int PARAMETER_TYPE_LONG = 3;

   /** Value to passed a parameter type is float */
   public static final int PARAMETER_TYPE_FLOAT = 4;

   /** Value to passed a parameter type is double */
   public static final int PARAMETER_TYPE_DOUBLE = 5;

   /** Value to passed a parameter type is boolean */
   public static final int PARAMETER_TYPE_BOOLEAN = 6;

   /** Passing this value mean that the value of this parameter can be read and write */
   public static final int PARAMETER_PERM_READ_WRITE = 1;

   /** Passing this value mean that the value of this parameter is read-only */
   public static final int PARAMETER_PERM_READ_ONLY = 2;

   /** Passing this value mean that the value of this parameter takes effect only after a restart */
   public static final int PARAMETER_EFFECT_NEED_RESTART = 1;

   /** Passing this value mean that the value of this parameter effects is immediate */
   public static final int PARAMETER_EFFECT_IMMEDIATE = 2;

   /**
    * Converts an integer pointing to an origin into the associated string origin representation
    * 
    * @param origin
    *           The parameter origin
    * @return The string representing the origin
    */
   public final static String intOriginToString(int origin)
   {
      // Returns null for any code outside 1..4 rather than throwing, so callers printing the
      // result must handle null.
      switch (origin)
      {
         case PARAMETER_ORIGIN_SYSTEM_DEFAULT:
            return "system_default";
         case PARAMETER_ORIGIN_SYSTEM:
            return "system";
         case PARAMETER_ORIGIN_SESSION_DEFAULT:
            return "session_default";
         case PARAMETER_ORIGIN_SESSION:
            return "session";
         default:
            return null;
      }
   }

   /**
    * Converts an integer pointing to a type into the associated string type representation
    * 
    * @param type
    *           The parameter type
    * @return The string representing the type
    */
   public final static String intTypeToString(int type)
   {
      // Unknown type codes map to null; checkType relies on this only for the codes it already
      // switched on, so the message never shows null there.
      switch (type)
      {
         case PARAMETER_TYPE_STRING:
            return "string";
         case PARAMETER_TYPE_INT:
            return "int";
         case PARAMETER_TYPE_LONG:
            return "long";
         case PARAMETER_TYPE_FLOAT:
            return "float";
         case PARAMETER_TYPE_DOUBLE:
            return "double";
         case PARAMETER_TYPE_BOOLEAN:
            return "boolean";
         default:
            return null;
      }
   }

   /**
    * Converts an integer pointing to an effect policy into the associated string representation
    * 
    * @param effect
    *           The parameter effect policy
    * @return The string representing the effect policy
    */
   public final static String intEffectToString(int effect)
   {
      // Unlisted effect codes yield null instead of an error.
      switch (effect)
      {
         case PARAMETER_EFFECT_NEED_RESTART:
            return "need_restart";
         case PARAMETER_EFFECT_IMMEDIATE:
            return "immediate";
         default:
            return null;
      }
   }

   /**
    * Converts an integer pointing to a permission policy into the associated string representation
    * 
    * @param perm
    *           The parameter permission
    * @return The string representing the permission
    */
   public final static String intPermToString(int perm)
   {
      // Unlisted permission codes yield null instead of an error.
      switch (perm)
      {
         case PARAMETER_PERM_READ_WRITE:
            return "read_write";
         case PARAMETER_PERM_READ_ONLY:
            return "read_only";
         default:
            return null;
      }
   }

   /**
    * Converts a string representing a type into the associated integer type representation
    * 
    * @param type
    *           The parameter type
    * @return The integer representing the type
    */
   public final static int stringTypeToInt(String type)
   {
      // Matching is exact and case sensitive, so "Int" or " int" gives -1; a null argument throws
      // NullPointerException.
      if (type.equals("string")) return PARAMETER_TYPE_STRING;
      if (type.equals("int")) return PARAMETER_TYPE_INT;
      if (type.equals("long")) return PARAMETER_TYPE_LONG;
      if (type.equals("float")) return PARAMETER_TYPE_FLOAT;
      if (type.equals("double")) return PARAMETER_TYPE_DOUBLE;
      if (type.equals("boolean")) return PARAMETER_TYPE_BOOLEAN;
      // -1 signals an unknown type, unlike the permission and effect parsers, which throw.
      return -1;
   }

   /**
    * Converts a string representing a permission into the associated integer permission representation
    * 
    * @param perm
    *           The parameter permission
    * @return The integer representing the permission
    */
   public final static int stringPermToInt(String perm)
   {
      // Case sensitive; anything else, including "READ_ONLY", is rejected with a RuntimeException.
      if (perm.equals("read_write")) return PARAMETER_PERM_READ_WRITE;
      if (perm.equals("read_only")) return PARAMETER_PERM_READ_ONLY;
      throw new RuntimeException("Unkwnown permission string: " + perm);
   }

   /**
    * Converts a string string pointing to an effect policy into the associated integer effect policy representation
    * 
    * @param effectPol
    *           The parameter effect policy
    * @return The integer representing the effect policy
    */
   public final static int stringEffectToInt(String effectPol)
   {
      // Case sensitive; anything else is rejected with a RuntimeException.
      if (effectPol.equals("need_restart")) return PARAMETER_EFFECT_NEED_RESTART;
      if (effectPol.equals("immediate")) return PARAMETER_EFFECT_IMMEDIATE;
      throw new RuntimeException("Unkwnown effect string: " + effectPol);
   }

   /**
    * @return The exhaustive list of known LeSelect parameters
    */
   abstract public String[] keys();

   /**
    * Gets the current value of the parameter given its key.
    * 
    * @param key
    * @return The parameter value
    * @exception UnknownParameterException
    * 
    */
   abstract protected String get(String key) throws UnknownParameterException;

   /**
    * Get the type of the parameter
    * 
    * @param key
    *           The key of the destination parameter
    * @return The type of the parameter
    * @exception UnknownParameterException
    * 
    */
   abstract public int getType(String key) throws UnknownParameterException;

   /**
    * Get the origin of the parameter value
    * 
    * @param key
    *           The key of the destination parameter
    * @return The origin of the parameter
    * @exception UnknownParameterException
    * 
    */
   abstract public int getValueOrigin(String key) throws UnknownParameterException;

   /**
    * Get the permission of the parameter
    * 
    * @param key
    *           The key of the destination parameter
    * @return The permission of the parameter
    * @exception UnknownParameterException
    * 
    */
   abstract public int getPermission(String key) throws UnknownParameterException;

   /**
    * Get the effect policy of the parameter value
    * 
    * @param key
    *           The key of the destination parameter
    * @return The effect policy of the parameter
    * @exception UnknownParameterException
    * 
    */
   abstract public int getEffectPolicy(String key) throws UnknownParameterException;

   /**
    * Get the category of the parameter
    * 
    * @param key
    *           The key of the destination parameter
    * @return The category of the parameter
    * @exception UnknownParameterException
    * 
    */
   abstract public ParameterCategory getCategory(String key) throws UnknownParameterException;

   /**
    * Get the help key of the parameter
    * 
    * @param key
    *           The key of the destination parameter
    * @return The help key of the parameter
    * @exception UnknownParameterException
    * 
    */
   abstract public String getDescriptionKey(String key) throws UnknownParameterException;

   /**
    * Checks that the value provided can be converted to the type specified by the parameter
    * 
    * @param key
    *           The key to the desired parameter
    * @param value
    *           THe value to set the parameter to
    * @throws LeSelectException
    */
   protected void checkType(String key, String value) throws LeSelectException
   {
      // Resolving the type first means an unknown key fails with UnknownParameterException before
      // the value is inspected.
      int type = getType(key);

      try
      {
         switch (type)
         {
            // Any string, including an empty one, is accepted for string parameters.
            case PARAMETER_TYPE_STRING:
               break;

            case PARAMETER_TYPE_INT:
               // The parsed result is discarded; the call only proves the text converts, and a
               // value out of int range fails here too.
               Integer.parseInt(value);
               break;

            case PARAMETER_TYPE_LONG:
               Long.parseLong(value);
               break;

            case PARAMETER_TYPE_FLOAT:
               Float.parseFloat(value);
               break;

            case PARAMETER_TYPE_DOUBLE:
               Double.parseDouble(value);
               break;

            case PARAMETER_TYPE_BOOLEAN:
               // Surrounding whitespace is tolerated for booleans only; a null value throws
               // NullPointerException here, outside the catch.
               String s = value.trim();

               // accepted boolean spellings: true/yes/false/no, any case
               if (!s.equalsIgnoreCase("TRUE") && !s.equalsIgnoreCase("YES") && !s.equalsIgnoreCase("FALSE") && !s.equalsIgnoreCase("NO"))
                  throw ParametersExceptionHelper.parameterCannotConvert(key, value, intTypeToString(type));
               // getBoolean reads the same spellings, so "YES" passes validation and is read as
               // true.
               break;

            default:
               // Reached only if getType returns a code not defined in this class; the
               // RuntimeException is not converted by the catch below.
               throw new RuntimeException("Type not found: " + type);
         }
      }
      catch (NumberFormatException e)
      {
         // NumberFormatException covers every numeric branch, so an empty or malformed number
         // becomes a conversion error naming the expected type.
         TraceLog.S(e, e.getMessage());
         throw ParametersExceptionHelper.parameterCannotConvert(key, value, intTypeToString(type));
      }
   }

   /**
    * A classical parameter value can be represented in different forms. For example a locale can be written in several ways. This method extracts
    * a canonic value of a representation for easy comparison
    * {@link com.torvevia.datafederator.common.i18n.LocaleHelper#getNormalizedLocaleCode(String)}.
    * 
    * @param key
    *           The name of the parameter
    * @param value
    *           The potential value of the parameter
    * @return The canonic representation
    * @exception LeSelectException
    * 
    */
   public String getCanonicalParameterValue(String key, String value) throws LeSelectException
   {
      // Each branch must leave null for an unusable value; the single check at the end turns that
      // into an invalid-value error.
      String normalizedValue = null;

      // a valid value for each parameter being a locale
      if (key.equalsIgnoreCase(LOCALE_PARAM_NAME))
      {
         // Key matching is case insensitive, so "default_locale" is normalized the same way.
         normalizedValue = LocaleHelper.getNormalizedLocaleCode(value);
      }
      // a valid value for each parameter being a LeSelect valid collation
      else if (key.equalsIgnoreCase(SORT_PARAM_NAME))
      {
         // Sort accepts only collation names; unlike compare, "LINGUISTIC" is not special-cased
         // here.
         normalizedValue = CollationFactory.normalizeCollationParameter(value);
      }
      else if (key.equalsIgnoreCase(COMP_PARAM_NAME))
      {
         // comparison can also be linguistic
         if (value.equalsIgnoreCase(LINGUISTIC_COLLATION_PARAMETER))
         {
            // Stored in upper case whatever the input case, so "linguistic" and "LINGUISTIC"
            // compare equal afterwards.
            normalizedValue = LINGUISTIC_COLLATION_PARAMETER;
         }
         else
         {
            normalizedValue = CollationFactory.normalizeCollationParameter(value);
         }
      }
      else if (key.equalsIgnoreCase(SEMI_JOIN_EXEC_STRAT_PARAMETER_NAME))
      {
         // This helper throws on bad input itself instead of returning null.
         normalizedValue = normalizeSemiJoinValue(value);
      }
      else
      {
         // Any other parameter is returned unchanged; no trimming or case folding is applied.
         normalizedValue = value;
      }

      // Catches helpers that signal an unrecognized locale or collation by returning null.
      if (normalizedValue == null)
         throw ParametersExceptionHelper.parameterInvalidValue(key, value);

      return normalizedValue;
   }

   /**
    * Get a parameter as string
    * To be processed according the specification provided by {@link #get(String)}.
    * 
    * @param key
    *           The key of the parameter
    * @return The parameter
    * @exception UnknownParameterException
    *               raised if the parameter is unknown
    */
   public String getString(String key) throws UnknownParameterException
   {
      return get(key);
   }

   /**
    * Get a parameter as an int
    * To be processed according the specification provided by {@link #get(String)}.
    * 
    * @param key
    *           The key of the parameter
    * @return The parameter
    * @exception LeSelectException
    *               raised in the parameter has a wrong type or is unknown
    */
   public int getInt(String key) throws LeSelectException
   {
      // The type check comes before parsing, so asking for an int from a long parameter fails with
      // a bad-type error even when the text would parse.
      if (getType(key) == PARAMETER_TYPE_INT)
         return Integer.parseInt(get(key));
      throw ParametersExceptionHelper.parameterBadType(key, "integer");
   }

   /**
    * Get a parameter as an long
    * To be processed according the specification provided by {@link #get(String)}.
    * 
    * @param key
    *           The key of the parameter
    * @return The parameter
    * @exception LeSelectException
    *               raised if the parameter has a wrong type or is unknown
    */
   public long getLong(String key) throws LeSelectException
   {
      if (getType(key) == PARAMETER_TYPE_LONG)
         return Long.parseLong(get(key));
      throw ParametersExceptionHelper.parameterBadType(key, "long");
   }

   /**
    * Get a parameter as an float
    * To be processed according the specification provided by {@link #get(String)}.
    * 
    * @param key
    *           The key of the parameter
    * @return The parameter
    * @exception LeSelectException
    *               raised if the parameter has a wrong type or is unknown
    */
   public float getFloat(String key) throws LeSelectException
   {
      if (getType(key) == PARAMETER_TYPE_FLOAT)
         return Float.parseFloat(get(key));
      throw ParametersExceptionHelper.parameterBadType(key, "float");
   }

   /**
    * Get a parameter as an double
    * To be processed according the specification provided by {@link #get(String)}.
    * 
    * @param key
    *           The key of the parameter
    * @return The parameter
    * @exception LeSelectException
    *               raised if the parameter has a wrong type or is unknown
    */
   public double getDouble(String key) throws LeSelectException
   {
      if (getType(key) == PARAMETER_TYPE_DOUBLE)
         return Double.parseDouble(get(key));
      throw ParametersExceptionHelper.parameterBadType(key, "double");
   }

   /**
    * Get a parameter as a boolean
    * To be processed according the specification provided by {@link #get(String)}.
    * 
    * @param key
    *           The key of the parameter
    * @return The parameter
    * @exception LeSelectException
    *               raised if the parameter has a wrong type or is unknown
    */
   public boolean getBoolean(String key) throws LeSelectException
   {
      if (getType(key) == PARAMETER_TYPE_BOOLEAN)
      {
         String s = get(key);
         return s != null && (s.trim().equalsIgnoreCase("TRUE") || s.trim().equalsIgnoreCase("YES"));
      }
      throw ParametersExceptionHelper.parameterBadType(key, "boolean");
   }

   /**
    * Normalize a value for a SEMI_JOIN_EXECUTION_STRATEGIES parameter
    * 
    * @param value
    *           The value of the semi join parameter
    * @return A formatted value for the semi join parameter
    * @throws LeSelectException
    *            If the value is not valid
    */
   private String normalizeSemiJoinValue(String value) throws LeSelectException
   {
      // Checked before toUpperCase, which would otherwise throw NullPointerException.
      if (value == null) throw ParametersExceptionHelper.parameterInvalidValue(SEMI_JOIN_EXEC_STRAT_PARAMETER_NAME, value);

      // Locale.ENGLISH keeps the upper-casing independent of the default locale, so "i" always
      // becomes "I".
      String currentValue = value.toUpperCase(Locale.ENGLISH).trim();
      String normalizedValue = "";

      // A blank value, such as "  ", is rejected rather than treated as no strategy.
      if (currentValue.equals("")) throw ParametersExceptionHelper.parameterInvalidValue(SEMI_JOIN_EXEC_STRAT_PARAMETER_NAME, value);

      // if "none" all the other values are not taken into account
      if (SEMI_JOIN_EXEC_STRAT_PARAMETER_VALUE_NONE.equals(currentValue))
      {
         return currentValue;
      }

      // Builds a formatted string for the #SEMI_JOIN_EXECUTION_STRATEGIES property
      String[] s = currentValue.split(SEMI_JOIN_EXEC_STRAT_PARAMETER_VALUE_SEPARATOR);
      // More pieces than there are domain letters must contain a duplicate or a foreign value, so
      // they are rejected early; split never returns an empty array for non-empty text, so the
      // lower bound is only defensive.
      if (s.length > SEMI_JOIN_EXEC_STRAT_PARAMETER_DOMAIN_VALUES.length || s.length < 1)
      {
         throw ParametersExceptionHelper.parameterInvalidValue(SEMI_JOIN_EXEC_STRAT_PARAMETER_NAME, value);

      }
      List<String> domainValues = Arrays.asList(SEMI_JOIN_EXEC_STRAT_PARAMETER_DOMAIN_VALUES);
      for (int i = 0; i < s.length; i++)
      {
         // Trimming each piece lets " i , t " normalize to "I,T".
         String element = s[i].trim();
         //  The value shall belong to the domain
         //  and shall appear only once
         if (!domainValues.contains(element) || normalizedValue.indexOf(element) != -1)
         {
            throw ParametersExceptionHelper.parameterInvalidValue(SEMI_JOIN_EXEC_STRAT_PARAMETER_NAME, value);
         }
         // Input order is kept, so "P,I" stays "P,I" and is not the same canonical value as "I,P".
         normalizedValue += element;
         if (i != s.length - 1)
         {
            normalizedValue += ",";
         }
      }

      return normalizedValue;
   }

   /**
    * An enumeration of all the known categories of parameters
    * 
    */
   public enum ParameterCategory
   {
      CATEGORY_MEMORY, 
      CATEGORY_OPTIMIZATION, 
      CATEGORY_EXECUTION, 
      CATEGORY_COMMUNICATION, 
      CATEGORY_MISCELLANEOUS;
   }
}
