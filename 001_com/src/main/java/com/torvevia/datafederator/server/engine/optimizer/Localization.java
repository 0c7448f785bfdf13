package com.torvevia.datafederator.server.engine.optimizer;

import com.torvevia.datafederator.server.engine.common.QueryContext;
import com.torvevia.datafederator.server.legacycore.Capabilities;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.metadata.Source;
import com.torvevia.datafederator.server.metadata.database.CapabilitiesImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * Make a localization on an execution site. There are two kinds of instances :
 * - one instance that represents the local place.
 * - one instance by SourceINDB or ViewINDB.
 */
public class Localization {

	/**
	 * The type is derived from the capabilities only, with NWBI checked before XML, so a site
	 * reporting both is classed as NETWEAVER_BI.
	 */
	public enum Type {
		 RELATIONAL_DATABASE ,
		 NETWEAVER_BI ,
		 XML
	}

    /**
     * Access to the INDB source
     */
    protected Source source;

    /**
     * Wrapper describing the site's capacities
     */
    private Capabilities capabilities;

    /**
     * An ArrayList of PlanTableVariable or null if this is not a Netweaver BI SAP database
     */
    private ArrayList<PlanTableVariable> sapNWBIPlanTableVariables;
    
    /**
     * Unless enabled on either side, the equals test ignores the capabilities
     * and only compares the sources.
     */
    private boolean compareCapabilitiesOnEquals = false;

    // cache of type computed in constructor
    private Type type;
    
    /**
     * Create a local location 
     */
    public Localization()
    {        
        // A null source is what marks this instance as the local site; isLocal, hashCode, equals
        // and toString all rely on it.
        source = null;
        capabilities = CapabilitiesImpl.getLocalCapabilities();
        sapNWBIPlanTableVariables = null ;
        computeType() ;
    }

    /**
     * Create a location by INDB source
     *
     * @param aSource an INDB source
     * @param aQuery the query context
     *
     * @throws LeSelectException
     */
    public Localization(Source aSource, QueryContext aQuery) throws LeSelectException
    {
        source = aSource;
        capabilities = aQuery.getMetadataProvider().getCapabilities(aSource);
        // Only NWBI sources get a plan table variable list; every other site keeps it null, so
        // callers of getSapNWBIPlanTableVariables must handle null.
        if (capabilities.isNWBI()) {
        	// only create an empty array list for a Netweaver BI source
        	sapNWBIPlanTableVariables = new java.util.ArrayList<PlanTableVariable>() ;
        }
        computeType() ;
    }
    
    /**
     * Make a copy of an instance of Localization.
     *
     * @param aLocalization original item
     */
    public Localization(Localization aLocalization)
    {
        source = aLocalization.getSource();
        capabilities = aLocalization.capabilities ;
        // The list reference is shared with the original rather than rebuilt, so variables added
        // through either instance are seen by both.
        sapNWBIPlanTableVariables = (java.util.ArrayList<PlanTableVariable>)aLocalization.getSapNWBIPlanTableVariables();
        // The copy keeps the comparison mode, so it compares the same way the original did.
        compareCapabilitiesOnEquals = aLocalization.compareCapabilitiesOnEquals ;
        computeType() ;
    }

    /**
     * Is a local execution site ?
     *
     * @return true if the site is the server's local execution site
     */
    public final boolean isLocal()
    {
        // Only local and INDB site are supported. In this configuration,
        // this criteria is simple enough... 
        return (source == null)? true: false;
    }

    /**
     * Same as isLocal()
     *
     * @return true if the site is the server's local execution site
     */
    public final boolean getIsSite()
    {
        return isLocal();
    }

    /**
     * Generate a hash code for this instance
     */
    public int hashCode()
    {
        int theResult = Localization.class.hashCode();
        // Rotates the class hash left by two bits, so a local site hashes to this constant alone
        // and a remote one mixes in its source hash.
        theResult = (theResult << 2) | (theResult >> (32 - 2));
        // Only the source feeds the hash, never the capabilities, which keeps equal instances
        // hashing alike even when equals also checks capabilities.
        if (!isLocal())
            // classical combination
            theResult ^= this.source.hashCode();

        return theResult;
    }

    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object alter)
    {
        if (alter == null) {
            return false;
        }
        else if (!alter.getClass().equals(Localization.class)) {
            return false;
        }
        else{
            Localization alterL = (Localization)alter;

            // Two local sites are equal regardless of capabilities or the comparison flag.
            if (alterL.isLocal()) {
                return isLocal();
            }
            else {
                // When the argument is remote but this instance is local, getSource() is null here
                // and the source test returns false.
                boolean equals = alterL.getSource().equals(this.getSource());
                
                // Capabilities are compared when either side enables the flag, so the result
                // depends only on the pair, not on which side is the receiver.
                if (!compareCapabilitiesOnEquals && !alterL.compareCapabilitiesOnEquals) {
                	// default behavior, compareCapabilitiesOnEquals is false.
                	// Only look if sources are identical
                	return equals;
                } else {
                	// Capabilities are compared by reference, not by content.
                	return equals && (alterL.capabilities == this.capabilities);
                }
            }
        }
    }

    public final Source getSource()
    {
        return source;
    }

    /**
     * Can Project
     *
     * @return true if project operator can be pushed on this site
     */
    public boolean canProject() throws LeSelectException
    {
        return capabilities.canDoProject();
    }
    
    /**
     * Can Join
     *
     * @return true if join operator can be pushed on this site
     */
    public boolean canJoin() throws LeSelectException
    {
        return capabilities.canDoJoin();
    }
    
    /**
     * Can Join
     *
     * @return true if join operator can be pushed on this site for both given sites
     */
    public boolean canJoin(Localization lLeft, Localization lRight) throws LeSelectException
    {
        // the site is able to compute joins ?
        if (!capabilities.canDoJoin())
            return false;

        // Both inputs must be the same site as this one under equals, including the capabilities
        // check when it is enabled.
        if (!this.equals(lLeft))
        	// Source are differents, no chance
            return false;

        if (!this.equals(lRight))
        	// Source are differents, no chance
            return false;

        return true;
    }

    /**
     * Can test with ANY of to comparison
     *
     * @return true if test ANY can be pushed on this site
     */
    public boolean canAnyTest() throws LeSelectException
    {
        return capabilities.canDoComparisonPredicate();
    }

    /**
     * @return true if UNION ALL  is available 
     */
    public boolean canUnion() throws LeSelectException
    {
        return capabilities.canDoUnionAll();
    }

    /**
     * @return true if Optimize access plan
     */
    public boolean canOptimize() throws LeSelectException
    {
        return capabilities.canOptimize();
    }

    /**
     * @return true if we can reuse a preparedStatement already computed
     */
    public boolean canShareConcurrentStatements() throws LeSelectException
    {
        return capabilities.canShareConcurrentStatements();
    }

    /**
     * Check if the site requires an XML parsing task
     * 
     * @return the result of the check
     */
    public boolean isXML() throws LeSelectException
    {
    	return type == Type.XML ;
    }


    /**
     * @return true if this is a Netweaver BI SQL database
     */
    public boolean isNWBI() throws LeSelectException
    {
        return type == Type.NETWEAVER_BI ;
    }

    /**
     * @return true if this is a relational database
     */
    public boolean isRelational() throws LeSelectException
    {
    	return type == Type.RELATIONAL_DATABASE;
    }
    
    /**
     * Get the INDB wrapper capabilities
     *
     * @return the INDB wrapper capabilities  
     *
     * @throws LeSelectException
     */
    public Capabilities getWrapperCapabilities() throws LeSelectException
    {
        return this.capabilities;
    }

    /**
     * @see java.lang.Object#toString()
     */
    public String toString(){
    	if (this.source == null){
    		return "LOCAL";
    	}
    	else{
    		return this.getSource().toString();
    	}
    }

    /**
     * @return an ArrayList of PlanTableVariable if this is a Netweaver BI SAP table, null otherwise
     */
    public List<PlanTableVariable> getSapNWBIPlanTableVariables() {
		return sapNWBIPlanTableVariables;
	}

    /**
     * Set the capabilities of this localization.
     * 
     * @param capabilities new capabilities
     */
    public void setCapabilities(Capabilities capabilities) {
		this.capabilities = capabilities;
		// The cached type must be recomputed, otherwise isXML, isNWBI and isRelational would keep
		// reporting the old capabilities.
		computeType() ;
	}

    /**
     * Enables for this instance of localization that the Capabilities
     * will be compared during equals test.
     */
    public void setCompareCapabilitiesOnEquals(boolean flag) {
        this.compareCapabilitiesOnEquals = flag;
    }

    /**
     * Capabilities must be set before this runs; a null capabilities object fails here.
     */
    private void computeType() {
		if (capabilities.isNWBI()) {
			type = Type.NETWEAVER_BI ;
		} else if (capabilities.isXML()) {
			type = Type.XML ;
		} else {
			type = Type.RELATIONAL_DATABASE ;
		} 
	}
    
    /**
     * @return cached type of localization
     */
    public Type getType() {
		return type;
	}
}
