/*
 * Declares the contract for key-based join nodes: left and right key vectors set together, an
 * outer-join kind and a join algorithm, each coded as an int with a matching string label.
 */
package com.torvevia.datafederator.server.engine.optimizer;

import com.torvevia.datafederator.server.legacycore.LeSelectException;

import java.util.Vector;

public interface HashJoinNode extends JoinNode {
	/**
	 * The outer-join codes (5, 10, 11, 12) share no value with the algorithm codes (0 to 2).
	 */
	public final static int OUTER_NONE = 5, OUTER_LEFT = 10, OUTER_RIGHT = 11, OUTER_FULL = 12;

	public final static String OUTER_NONE_PREFIX = "", OUTER_LEFT_PREFIX = "LOJ", OUTER_RIGHT_PREFIX = "ROJ",
	        OUTER_FULL_PREFIX = "FOJ";

	public final static int HASH_ALGO = 0, HASH_HOP = 1, MERGE_JOIN = 2;

	public final static String HASH_ALGO_PREFIX = "Hash", HASH_HOP_PREFIX = "HOP", MERGE_JOIN_PREFIX = "Merge";

	public Vector getLeftKeys();

	public Vector getRightKeys();

	/**
	 * Both vectors are set in one call because implementations pair them by position: left key i
	 * is matched with right key i.
	 */
	public void setKeys(Vector leftKeys, Vector rightKeys) throws LeSelectException;

	public boolean equals(Object obj);

	public int hashCode();

	public int getJoinType();

	public int getAlgorithm();

	/** Tells if the first hash side is the left one */
	public void setFirstHashSide(boolean isLeft) throws LeSelectException;
}
