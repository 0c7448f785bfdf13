/*
 * Static factory handing out a new QueryRewriter as the QueryRewritingService on each call; the
 * private constructor blocks instantiation.
 */
package com.sap.datafederator.rewriting;

import com.sap.datafederator.embedded.lib.LibraryModeInit;
import com.sap.datafederator.rewriting.impl.QueryRewriter;

public class QueryRewriterInstanceFactory extends LibraryModeInit {
	public final static QueryRewritingService createInstance() {
		return new QueryRewriter();
	}

	private QueryRewriterInstanceFactory() {
	}
}
