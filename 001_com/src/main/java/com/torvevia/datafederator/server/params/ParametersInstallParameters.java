package com.torvevia.datafederator.server.params;

/**
 * A singleton class to initialize install parameters for the
 * parameters package
 * 
 */
public class ParametersInstallParameters extends InstallParameters
{
   /**
    * Guarded by the class lock in getInstance; shutdown clears it so a later call builds a fresh
    * instance.
    */
   private static ParametersInstallParameters theInstance = null;

   /**
    * Constructor
    */
   private ParametersInstallParameters()
   {
      super(ParametersExceptionHelper.COMPONENT);
   }

   /**
    * @return The currently loaded instance.
    */
   public static synchronized ParametersInstallParameters getInstance()
   {
      if (theInstance == null)
      {
         theInstance = new ParametersInstallParameters();
      }

      return theInstance;
   }

   /**
    * @see InstallParameters#shutdown()
    */
   @Override
   public void shutdown()
   {
      // Cleared first so a concurrent getInstance cannot hand out the instance being shut down;
      // shutdown itself is not synchronized.
      theInstance = null;
      super.shutdown();
   }

}
