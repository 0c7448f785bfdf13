/*
 * Builds the localized BootstrapContextException for a failed container-name lookup, tagging it
 * with the wrappermanager component so its text comes from that component's messages.
 */
package com.torvevia.datafederator.server.wrappermanager;

import com.torvevia.datafederator.common.Component;
import com.torvevia.datafederator.server.clustermanager.ClusterManagerException;
import com.torvevia.datafederator.spi.wrapper.BootstrapContextException;

/**
 * Helper class for generating internationalized exceptions.
 */
public class BootstrapContextExceptionHelper
{
	static final Component COMPONENT = new Component(
			BootstrapContextExceptionHelper.class.getPackage(), "wrappermanager");

	static BootstrapContextException failedToRetrieveContainerName(ClusterManagerException e)
	{
		// The cluster manager exception becomes the only message argument.
		return new BootstrapContextExceptionImpl(COMPONENT, "FAILED_TO_RETRIEVE_CONTAINER_NAME", new Object[]
		{ e });
	}
}
