package com.torvevia.datafederator.server.engine.optimizer.rules.semijoin;

/*
 * Annotation associated to a RRV bearing a link to its PV such that PV must be 
 * bound first and a fanout to estimate the number of times the RV should be 
 * bound given 1 value of the PV. 
 */
public class FLink {
	// The RRV involved
	RRV tail;
	// The PV that impacts the RRV
	PV head;
	// Fanout of the link, as described above, number of different values of tail for a given value of head
	double fanout;

	/**
	 * The argument order is head then tail, while the fields are stored tail first.
	 */
	public FLink(PV pv, RRV rrv, double fanout) {
		this.tail = rrv;
		this.head = pv;
		this.fanout = fanout;
	}
	
	@Override
	public String toString() {
		// Prints tail before head, for example "F : x->y(2.5)" means RRV x depends on PV y with
		// fanout 2.5.
		return "F : " + tail.getVar().getID() + "->" + head.getVar().getID() + "(" + fanout + ")";
	}

}
