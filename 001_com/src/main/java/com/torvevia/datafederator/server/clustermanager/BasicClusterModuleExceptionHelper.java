package com.torvevia.datafederator.server.clustermanager;

import com.torvevia.datafederator.common.Component;
import com.torvevia.datafederator.common.URLFormatException;
import com.torvevia.datafederator.spi.cluster.ClusterModuleException;

public class BasicClusterModuleExceptionHelper {
   /**
    * Uses the package of ClusterManagerExceptionHelper, which is the same package as this class,
    * under the component name "clustermanager".
    */
   protected static final Component COMPONENT  = new Component(ClusterManagerExceptionHelper.class.getPackage(), "clustermanager");

   /**
    * URL in parameter is wrong 
    * @param url wrong URL
    * @param e cause
    * @return exception
    */
   static ClusterModuleException wrongURL(String url, URLFormatException e) { 
       // "WRONG_URL" is the message key and the URL is its argument.
       ClusterModuleException exc = new ClusterModuleException(COMPONENT, "WRONG_URL", url);
       // Keeps the parse error as the cause so its detail survives the wrapping.
       exc.initCause(e);
       return exc;
   }
}
