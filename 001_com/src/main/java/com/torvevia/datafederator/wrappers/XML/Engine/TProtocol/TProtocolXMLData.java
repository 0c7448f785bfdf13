/*
 * Fixed XML documents used as data by the stream list, built from nested R, A, B, C and D elements
 * whose attributes carry short labels.
 */
package com.torvevia.datafederator.wrappers.XML.Engine.TProtocol;

public class TProtocolXMLData {


	/**
	 * A single A holding one empty B.
	 */
	public static final String DATA1 =
		"<A A1=\"A1\"> " +
		"<B B1=\"B1\"> " +
		"</B> " +
		"</A> ";
	/**
	 * One A holding two B elements, each with one C and one D, so B1 pairs with C1 and D1, and B2
	 * with C2 and D2.
	 */
	public static final String DATA2 =
		"<A A1=\"A1\">   " +
		"<B B1=\"B1\">        " +
		"<C C1=\"C1\"/>       " +
		"<D D1=\"D1\"/>   " +
		"</B>   " +
		"<B B1=\"B2\">       " +
		"<C C1=\"C2\"/>       " +
		"<D D1=\"D2\"/>   " +
		"</B>" +
		"</A>";
	
	/**
	 * Root R with three A elements: the first and third hold two B each and the second holds none,
	 * giving four B in all.
	 */
	public static final String DATA3 =
		"<R> " +
		"<A A1=\"A1\">      " +
		"<B B1=\"B1\"> " +
		"</B>   " +
		"<B B1=\"B2\"> " +
		"</B>" +
		"</A>" +
		"<A A1=\"A2\"> " +
		"</A>" +
		"<A A1=\"A3\">    " +
		"<B B1=\"B3\"> " +
		"</B>    " +
		"<B B1=\"B4\"> " +
		"</B> " +
		"</A> \n" +
		"</R>";

	/**
	 * Same shape as DATA3, with a second attribute A2 on every A.
	 */
	public static final String DATA4 =
		"<R> " +
		"<A A1=\"A11\" A2=\"A21\">      " +
		"<B B1=\"B1\"> " +
		"</B>   " +
		"<B B1=\"B2\"> " +
		"</B>" +
		"</A>" +
		"<A A1=\"A12\" A2=\"A22\"> " +
		"</A>" +
		"<A A1=\"A13\" A2=\"A23\">    " +
		"<B B1=\"B3\"> " +
		"</B>    " +
		"<B B1=\"B4\"> " +
		"</B> " +
		"</A> \n" +
		"</R>";

	/**
	 * Same as DATA4, except that the B labelled B2 also holds one C.
	 */
	public static final String DATA5 =
		"<R> " +
		"<A A1=\"A11\" A2=\"A21\">      " +
		"<B B1=\"B1\"> " +
		"</B>   " +
		"<B B1=\"B2\">   " +
		"<C C1=\"C1\"></C>" +
		"</B>" +
		"</A>" +
		"<A A1=\"A12\" A2=\"A22\"> " +
		"</A>" +
		"<A A1=\"A13\" A2=\"A23\">    " +
		"<B B1=\"B3\"> " +
		"</B>    " +
		"<B B1=\"B4\"> " +
		"</B> " +
		"</A> \n" +
		"</R>";

	/**
	 * Same tags as DATA1 without attributes; the stream list's constructor never selects it.
	 */
	public static final String DATADEFAULT =
		"<A> " +
		"<B> " +
		"</B> " +
		"</A> ";
}
