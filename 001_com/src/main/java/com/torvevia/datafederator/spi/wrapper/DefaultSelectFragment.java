/*
 * Builds the text of a SELECT clause by appending projections to a buffer. The SELECT or SELECT
 * DISTINCT prefix is added only when getFragmentString is called.
 */
package com.torvevia.datafederator.spi.wrapper;

public class DefaultSelectFragment implements SelectFragment {
	protected StringBuffer projections = new StringBuffer();
	protected boolean distinct = false;
	protected int level = 0;

	public void addProjection(String expression, String alias) {
		// A comma is added only once the buffer already holds something, so adding (a, x) and then
		// b gives "a AS x, b".
		if( projections.length()>0 )
			projections.append(", ");
		projections.append(expression);
		projections.append(" AS ");
		projections.append(alias);
	}

	public void addProjection(String expression) {
		if( projections.length()>0 )
			projections.append(", ");
		projections.append(expression);
	}

	public String getFragmentString() {
		String result;
		// With no projections the result is "SELECT " with nothing after the space.
		if( distinct )
			result = "SELECT DISTINCT " + projections.toString();
		else
			result = "SELECT " + projections.toString();
		return result;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public void setDistinct(boolean distinct) {
		this.distinct = distinct;
	}
}
