package com.torvevia.datafederator.server.engine;

/**
 * Creates one analyser per SQL string.
 */
public interface AnalyserFactory {

	/**
	 * Create an analyser that will analyse query sql
	 * @param sql Query to analyse
	 * @return Analyser dedicated to this query
	 */
	QueryAnalyser createAnalyser( String sql );
	
}
