/*
 * Resource factory that builds a UUIDResource for any URI it receives, so each resource it creates
 * writes UUID-based XMI ids.
 */
package com.sap.datafederator.consumption.util;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceFactoryImpl;

class UUIDXMIResourceFactoryImpl extends XMIResourceFactoryImpl {

	@Override
	public Resource createResource(URI uri) {
		return new UUIDResource(uri);
	}
}
