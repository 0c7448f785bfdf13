package com.torvevia.datafederator.server.engine.optimizer;

/** Com{@link OJoinNode}.
 * To support Outer JOIn on BindJoin(virtual tables) *
 */

public interface CommonOJoinNode  {

    /**  Left outer join type. */
    public static final int LEFT  = 10;
    /**  Right outer join type. */
    public static final int RIGHT = 11;
    /**  Full outer join type. */
    public static final int FULL  = 12;

    /**
     * Indicates the type of outer join processed by this node,
	 * {@link #RIGHT},
	 * {@link #LEFT} or
	 * {@link #FULL}.
     * @return the type of the outer-join defined by this node
     */
    int getOuterJoinType();

}
