/*
 * XMI resource whose useUUIDs override returns true, so EMF gives each contained object a
 * generated UUID as its XMI id.
 */
package com.sap.datafederator.consumption.util;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceImpl;

class UUIDResource extends XMIResourceImpl {

	public UUIDResource(URI uri) {
		super(uri);
	}

	@Override
	protected boolean useUUIDs() {
		return true;
	}
}
