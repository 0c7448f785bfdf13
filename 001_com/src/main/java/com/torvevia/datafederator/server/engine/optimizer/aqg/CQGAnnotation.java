package com.torvevia.datafederator.server.engine.optimizer.aqg;

/**
 * Base interface for all CQG Annotations.
 */
public interface CQGAnnotation
{
   /**
    * @return the type of this annotation.
    */
   public CQGAnnotationType getType();

   /**
    * Render the annotation as xml string
    * @return the xml string representation
    */
   public String toXMLString();	
}
