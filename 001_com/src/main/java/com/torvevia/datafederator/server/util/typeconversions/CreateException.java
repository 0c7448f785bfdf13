/*
 * Checked exception that carries only an integer type code, read back through getType.
 */
package com.torvevia.datafederator.server.util.typeconversions;

public class CreateException extends Exception
{
   private int type;

   public CreateException(int type)
   {
      this.type = type;
   }

   public int getType()
   {
      return type;
   }
}
