/*
 * Wraps an optional Localization in an annotation of kind COMMON_JDBC_LOCATION; a null
 * localization means there is none, so hasCommonLocation returns false and toString gives "NONE".
 */
package com.torvevia.datafederator.server.engine.optimizer;

/**
 * Annotation holding the localization shared by a subtree, if any.
 */
public class CommonLocationAnnotation extends Annotation
{

	private Localization commonLocalization ;
	
	/**
	 * Trivial constructor.
	 */
	public CommonLocationAnnotation(final Localization commonLocalization){
		super(Annotation.COMMON_JDBC_LOCATION) ;
		this.commonLocalization = commonLocalization;
	}
	
    public Localization getLocation(){
        return commonLocalization;
    }
    
    public boolean hasCommonLocation(){
        return commonLocalization != null;
    }

	public String toString(){
		if (commonLocalization == null) return "NONE";
		return commonLocalization.toString();
	}
	
	/**
	 * Reuses toString, so a missing location also shows as NONE here.
	 */
	public String toAnnotationString() 
	{
		return toString();
	}
}
