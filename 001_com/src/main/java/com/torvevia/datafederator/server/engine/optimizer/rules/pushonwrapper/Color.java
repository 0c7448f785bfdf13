package com.torvevia.datafederator.server.engine.optimizer.rules.pushonwrapper;

import com.torvevia.datafederator.server.engine.optimizer.aqg.BlockExpression;

/**
 * A colour with its root block expression; a colorId of CONSTANT marks a constant colour.
 */
class Color {

	BlockExpression	root;

	int							colorId;

	static final int CONSTANT = -1;

	public Color(BlockExpression root, int color) {
		super();
		this.root = root;
		this.colorId = color;
	}
	
	@Override
	public boolean equals(Object obj) {

		if (obj == null || !(obj instanceof Color)) {
			return false;
		}
		Color oColor = (Color) obj;
		// When either side is constant, equality is by identical root reference, not by colour id.
		if (isConstant() || oColor.isConstant()) {
			return root == oColor.root;
		}
		return colorId == oColor.colorId;
	}


	@Override
	public int hashCode() {

		// equals links constant colours to non-constant ones by root and non-constant colours to
		// each other by colorId, so neither field can be hashed consistently with equals; every
		// colour hashes alike.
		return 0;
	}

	public BlockExpression getBeRoot() {

		return root;
	}

	public void update(int newColor) {

		colorId = newColor;
	}

	public void update(BlockExpression newRoot, int newColor) {

		root = newRoot;
		colorId = newColor;
	}

	public boolean isConstant() {
		
		return colorId == CONSTANT;		
	}
	
	@Override
	public String toString() {
		
		return colorId + "";
	}
}
