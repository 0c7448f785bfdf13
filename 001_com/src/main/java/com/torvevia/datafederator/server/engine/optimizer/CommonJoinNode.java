package com.torvevia.datafederator.server.engine.optimizer;

/**
 * A join node that also holds a conjunction of predicates.
 */

public interface CommonJoinNode extends JoinNode, ConjunctionHolder {

}
