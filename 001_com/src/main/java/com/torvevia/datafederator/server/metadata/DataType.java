package com.torvevia.datafederator.server.metadata;

import java.sql.Types;

import com.torvevia.datafederator.common.api.LeSelectTypes;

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
   private int intValue;

   DataType(int value)
   {
      intValue = value;
   }

   /**
    * Accepts only the ten JDBC codes listed; any other code, such as Types.CHAR, throws a
    * RuntimeException.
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
	   // Both wrapper codes 5 and 11 map to BLOB, so the mapping is not one-to-one; toWrapperType
	   // always gives 11 for BLOB.
	   switch (type)
	   {
		case 2:
			return BIT;
        case 4:
            return VARCHAR;
        case 5:
            return BLOB;
        case 8:
			return DATE;
		case 3:
			return DOUBLE;
		case 1:
			return INTEGER;
		case 9:
			return NULL;
		case 7:
			return TIME;
		case 6:
			return TIMESTAMP;
        case 10:
            return DECIMAL;   
        case 11:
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
     // The switch runs on the JDBC code held by the constant, so each constant must keep a
     // distinct code.
     int intType = type.intValue;
     switch (intType)
     {
     case Types.BIT:
       return 2;
     case Types.NULL:
       return 9;
     case Types.DATE:
       return 8;
     case Types.DOUBLE:
       return 3;
     case Types.INTEGER:
       return 1;
     case Types.VARCHAR:
       return 4;
     case Types.TIME:
       return 7;
     case Types.TIMESTAMP:
       return 6;
     case Types.DECIMAL:
       return 10;
     case Types.BLOB:
       return 11;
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
      // The name comes from the JDBC code, not from the enum constant name.
      return LeSelectTypes.typeName(intValue);
   }

}
