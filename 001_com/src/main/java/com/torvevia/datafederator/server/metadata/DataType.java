/*
 * Maps between java.sql.Types codes, the wrapper type codes and a fixed set of ten enum constants,
 * each holding its JDBC code; an unknown code in any direction raises a RuntimeException naming
 * that code.
 */
package com.torvevia.datafederator.server.metadata;

import java.sql.Types;

import com.torvevia.datafederator.common.api.LeSelectTypes;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;

/**
 * Enum wrapper over the JDBC data types
 * 
 */
public enum DataType
{
   VARCHAR(Types.VARCHAR),
   INTEGER(Types.INTEGER),
   DOUBLE(Types.DOUBLE),
   DECIMAL(Types.DECIMAL),
   BIT(Types.BIT),
   TIMESTAMP(Types.TIMESTAMP),
   TIME(Types.TIME),
   DATE(Types.DATE),
   NULL(Types.NULL),
   BLOB(Types.BLOB);
   /**
    * JDBC code given to the constructor; toWrapperType and typeName both read it.
    */
   private int intValue;

   DataType(int value)
   {
      intValue = value;
   }

   /**
    * Covers exactly the ten JDBC codes of the constants; any other code, for example Types.CHAR,
    * throws instead of returning null.
    */
   public static DataType get(int type)
   {
      switch(type)
      {
      case Types.VARCHAR:
         return VARCHAR;
      case Types.INTEGER:
         return INTEGER;
      case Types.DOUBLE:
         return DOUBLE;
      case Types.DECIMAL:
         return DECIMAL;
      case Types.BIT:
         return BIT;
      case Types.TIMESTAMP:
         return TIMESTAMP;
      case Types.TIME:
         return TIME;
      case Types.DATE:
         return DATE;
      case Types.NULL:
         return NULL;
      case Types.BLOB:
         return BLOB;
      default:
         throw new RuntimeException("Invalid type " + type);
      }
   }
   
   /**
    * Maps a wrapper type code to the data type
    */
   public static DataType fromWrapperType(int type)
   {
	   // Both BINARY and BLOB map to BLOB, so this mapping is many-to-one and a wrapper BINARY
	   // code comes back from toWrapperType as BLOB rather than BINARY.
	   switch (type)
	   {
		case WrapperTypes.BOOLEAN:
			return BIT;
        case WrapperTypes.STRING:
            return VARCHAR;
        case WrapperTypes.BINARY:
            return BLOB;
        case WrapperTypes.DATE:
			return DATE;
		case WrapperTypes.DOUBLE:
			return DOUBLE;
		case WrapperTypes.INTEGER:
			return INTEGER;
		case WrapperTypes.NULL:
			return NULL;
		case WrapperTypes.TIME:
			return TIME;
		case WrapperTypes.TIMESTAMP:
			return TIMESTAMP;
        case WrapperTypes.DECIMAL:
            return DECIMAL;   
        case WrapperTypes.BLOB:
            return BLOB;  
		default:
	         throw new RuntimeException("Invalid type " + type);
      }
   }
   
   /**
    * Maps a data type to the wrapper type code
    */
   public static int toWrapperType(DataType type)
   {
     // Switches on the stored JDBC code rather than the constant, so each case mirrors get; the
     // default branch is reached only if a constant exists without a case here.
     int intType = type.intValue;
     switch (intType)
     {
     case Types.BIT:
       return WrapperTypes.BOOLEAN;
     case Types.NULL:
       return WrapperTypes.NULL;
     case Types.DATE:
       return WrapperTypes.DATE;
     case Types.DOUBLE:
       return WrapperTypes.DOUBLE;
     case Types.INTEGER:
       return WrapperTypes.INTEGER;
     case Types.VARCHAR:
       return WrapperTypes.STRING;
     case Types.TIME:
       return WrapperTypes.TIME;
     case Types.TIMESTAMP:
       return WrapperTypes.TIMESTAMP;
     case Types.DECIMAL:
       return WrapperTypes.DECIMAL;
     case Types.BLOB:
       return WrapperTypes.BLOB;
     default:
       throw new RuntimeException("Invalid type " + type);
     }
   }

   public int toInt()
   {
      return intValue;
   }

   public String typeName()
   {
      // Name lookup is delegated to LeSelectTypes using the JDBC code.
      return LeSelectTypes.typeName(intValue);
   }

}
