package com.torvevia.datafederator.server.engine.optimizer;

import com.torvevia.datafederator.server.legacycore.LeSelectException;

import java.util.List;

/**
 * Interface for the left outer join.
 * <p>
 * This interface adds a specialized left outer join management where the presence of one match guarantees that there
 * will be only one match.
 */
public interface OJoinNode extends CommonOJoinNode, CommonJoinNode {

	/**
	 * returns a list of pair <OID,OID> of variables that are unique if an only if the outer join is guaranteed to match
	 * only once.
	 */
	List getSingleMatchConstraints() throws LeSelectException;

	/**
	 * If a join is quasiKeyed, you can transform it into a bind join
	 * 
	 * @return if join has right outer join type returns null, otherwise returns array of BJ terms
	 */
	BindJoinTerm[] extractBindJoinKeys() throws LeSelectException;

	/**
	 * Changes the join type after creation, which affects what extractBindJoinKeys returns.
	 */
	void setOuterJoinType(int outerJoinType);
}
