package com.torvevia.datafederator.server.engine.analyser;

import com.torvevia.datafederator.server.engine.ParsedParameterizedQuery;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureArgument;
import com.torvevia.datafederator.server.legacycore.LeSelectConversionException;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** 
 * This class represents a procedure, i.e. the name of the procedure and the arguments for
 * the procedure.
 */
public class ParsedProcedure implements ParsedParameterizedQuery {

	    // --------------------- members ---------------------

	    /** Register the name of this parsed procedure
	     */
	    private String name;
	    
	    /** Query procedure is composed by ProcedureArgument
	     */
	    private List<ProcedureArgument> arguments;
	    
	    /** List of Parameter of this procedure.
	     */
	    private ArrayList<Parameter> parameters;

	    // --------------------- methods ---------------------
	    /** Constructor for the object
	     */
	    public ParsedProcedure(String name) {
	    	// Names are upper-cased with the English locale so the result does not depend on the
	    	// default locale.
	    	if (name != null) {
	    		this.name = name.toUpperCase(Locale.ENGLISH);
	    	} else {
	    		this.name = null;
	    	}
	        arguments = new ArrayList<ProcedureArgument>();
	        parameters = new ArrayList<Parameter>();
	    }
	    
	    public void addArgument(ProcedureArgument argument) {
	    	arguments.add(argument);
	    }
	    
	    public void addParameters(List<Parameter> parameterList) {
	    	parameters.addAll(parameterList);
	    }

	    /** Getter for attributes
	     */	    
	    public String getName() {
	    	return name;
	    }

	    /** Getter for attributes
	     */	    
	    public List<ProcedureArgument> getArguments() {
	    	return arguments;
	    }

	    // --------------------- ParsedParameterizedQuery methods ---------------------
	    /**
	     * Returns true if all parameters of this query are set.
	     */
	    public boolean areAllParametersSet() {

	        // check all parameter nodes
	        Parameter param;
	        // A parameter whose type is -1 counts as unset; an empty list counts as all set.
	        for (int i = 0; i < parameters.size(); i++)
	        {
	            param = parameters.get(i);

	            if (param.getType() == -1) {
	                return false;
	            }
	        }
	        return true;
	    }

	    /**
	     * Resets all parameter of this result.i.e. every parameter get the type -1
	     */
	    public void clearParameters() {

	        // reset all parameter nodes
	        Parameter param;
	        for (int i = 0; i < parameters.size(); i++)
	        {
	            param = parameters.get(i);

	            try {
	                // setType(-1) skips conversion, so this catch is never reached.
	                param.setType(-1);
	            } catch (LeSelectException e) {
	                // never happens cause the method always sets -1 - ignore it
	            }

	            // The value becomes the string "null", as Parameter.setValue does for null.
	            param.setValue(null);
	        }
	    }

	    /**
	     * Returns the number of parameter of this Query.
	     */
	    public int getNumberOfParameters() {
	        return parameters.size();
	    }

	    /**
	     * Sets the value and type of the parameter with the specified index.
	     */
	    public void setParameter(int index, String value, int wrapperType)
	        throws LeSelectConversionException, LeSelectException {

	        // Index is a position in the parameters list; out of range throws
	        // IndexOutOfBoundsException.
	        Parameter param = parameters.get(index);

	        // Value is set before type because setType converts the value held at that moment.
	        param.setValue(value);
	        param.setType(wrapperType);
	    }
	    
	}
