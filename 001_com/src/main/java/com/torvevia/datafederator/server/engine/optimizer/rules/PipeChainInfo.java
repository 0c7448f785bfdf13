package com.torvevia.datafederator.server.engine.optimizer.rules;

/**
 * Cost of a plan subtree, counted in pipes: joins, pipes absorbed into join chains, and free
 * pipes.
 */
class PipeChainInfo {
	// these numbers define the cost of the plan subtree in number of pipes
	
	/**
	 * The total number of joins in the plan
	 */
	int nbJoins;
	
	/**
	 * The number of pipes absorbed by a chain of joins.
	 */
	int nbMultiChainPipeNodes;
	
	/**
	 * The number of pipe not absorbed in the chain. 2 max
	 */
	int nbPipeNodes;

	/**
	 * number of joins + pipes + multi chain pipes
	 */
	int getCN(){
		return nbJoins+nbPipeNodes+nbMultiChainPipeNodes;
	}
	
	
	void set(PipeChainInfo other){
		nbJoins= other.nbJoins;
		nbMultiChainPipeNodes= other.nbMultiChainPipeNodes;
		nbPipeNodes= other.nbPipeNodes;
	}
	
	/**
	 * Merging at a join moves all free pipes, from both sides, into the chain count and resets the
	 * free count to zero.
	 */
	void joinMerge(PipeChainInfo other){
		nbJoins+= other.nbJoins;
		nbMultiChainPipeNodes+= nbPipeNodes;
		nbMultiChainPipeNodes+= other.nbMultiChainPipeNodes;
		nbMultiChainPipeNodes+= other.nbPipeNodes;
		nbPipeNodes= 0;
		if( nbPipeNodes > 2 ) nbPipeNodes=2;
	}

	void clear(){
		nbJoins= 0;
		nbPipeNodes= 0;
		nbMultiChainPipeNodes= 0;
	}
	
	/**
	 * The free pipe count saturates at 2.
	 */
	void incrementCPN(){
		if( nbPipeNodes < 2 ){
			nbPipeNodes++;
		}
	}
	
	void incrementCJN(){
		nbJoins++;
	}
}
