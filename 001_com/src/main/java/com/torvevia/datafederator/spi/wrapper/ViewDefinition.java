package com.torvevia.datafederator.spi.wrapper;

/**
  This interface defines a method to supply the definition of a view.
*/
public interface ViewDefinition {
    /**
      Return the name of the view.
    */
    public String getTable();

    /**
      Return the SQL definition of the view.
    */
    public String getDefinition();
}
