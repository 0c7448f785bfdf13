package com.torvevia.datafederator.wrappers.SapNWBI.JCOAccess;

import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.wrappers.SapNWBI.SapNWBIWrapperConnection;
import com.torvevia.datafederator.wrappers.SapNWBI.SapNWBIWrapperExceptionHelper;
import com.torvevia.datafederator.wrappers.SapNWBI.SapNWBIWrapperRuntimeExceptionHelper;
import com.sap.conn.jco.JCo;

import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PingCommand {
	public static final String COMMAND_NAME = "PING";

	private SapNWBIWrapperConnection nwConnection;
	PingThread pingThread;

	private static final String DRIVER_NAME = "SAP JCo";

	public PingCommand(SapNWBIWrapperConnection nwConnection) {
		this.nwConnection = nwConnection;
	}

	public String[] getCommandResult() throws WrapperException {
		return new String[] { getPingResult() };
	}

	/**
	 * @return an XML document with the driver name and version, the SAP_BASIS
	 *         and SAP_BW component descriptions and the connection language
	 */
	public String getPingResult() throws WrapperException {
		// The ping must succeed first; a timeout or bad reply throws before any server information
		// is collected.
		pingServer();

		String driverVersion = JCo.getVersion();
		try {
			GetSystemInfoCommand command = new GetSystemInfoCommand(
					nwConnection.getJCoDestination());
			String[] serverDescription = command.getServerInformation();
			// These values may be null when the component is missing from the server's list.
			String sapBasis = serverDescription[0];
			String sapBW = serverDescription[1];

			DocumentBuilder docBuilder = DocumentBuilderFactory.newInstance()
					.newDocumentBuilder();
			Document doc = docBuilder.newDocument();

			Element description = doc.createElement("PingResults");
			doc.appendChild(description);

			addMessage(doc, description, "Driver Name", DRIVER_NAME);
			addMessage(doc, description, "Driver Version", driverVersion);
			addMessage(doc, description, "Component "
					+ "SAP_BASIS", sapBasis);
			addMessage(doc, description, "Component "
					+ "SAP_BW", sapBW);
			addMessage(doc, description, "Language", nwConnection.getJCoDestination().getLanguage());

			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer t = tf.newTransformer();

			StringWriter xmlOut = new StringWriter();
			StreamResult result = new StreamResult(xmlOut);
			DOMSource source = new DOMSource(doc);
			t.transform(source, result);

			return xmlOut.toString();
		} catch (ParserConfigurationException e) {
			throw SapNWBIWrapperRuntimeExceptionHelper.internalError("Cannot "
					+ "create ping results: " + e.getMessage(), e);
		} catch (TransformerException e) {
			throw SapNWBIWrapperRuntimeExceptionHelper.internalError("Cannot "
					+ "create ping results: " + e.getMessage(), e);
		}
	}

	/**
	 * Appends a Message element whose Label attribute holds the label and whose text holds the
	 * value.
	 */
	private void addMessage(Document doc, Element desc, String label, String data) {
		Element parameter = doc.createElement("Message");
		parameter.setAttribute("Label", label);
		parameter.appendChild(doc.createTextNode(data));
		desc.appendChild(parameter);
	}

	/**
	 * Creates and launches a PingThread, and waits for it to end, at most for
	 * the ping timeout. If the thread still runs after the timeout, it's
	 * interrupted and an exception is thrown. If an exception is returned by
	 * the thread or if a bad ping reply is received, an exception is thrown.
	 *
	 * @throws WrapperException
	 */
	private void pingServer() throws WrapperException {
		pingThread = new PingThread(nwConnection);
		pingThread.start();
		try {
			// join returns after the timeout even if the thread is still running, so liveness is
			// checked next.
			pingThread.join(nwConnection.getParameters().getPingTimeout());
		} catch (InterruptedException e) {
			throw SapNWBIWrapperExceptionHelper.internalError(
					e.getLocalizedMessage(), e);
		}
		// If the ping thread is still alive, the ping did not end within the
		// timeout. We throw an exception to the user
		if (pingThread.isAlive()) {
			// We interrupt the ping thread.
			pingThread.interrupt();
			throw SapNWBIWrapperExceptionHelper.pingTimeoutExpired();
		}
		if (pingThread.gotResult()) {
			return;
		} else {
			// A non-null exception takes priority; otherwise the reply arrived but did not hold
			// the expected values, or no row came back.
			if (pingThread.getExecutionException() != null) {
				throw SapNWBIWrapperExceptionHelper
						.pingException(pingThread.getExecutionException());
			} else {
				throw SapNWBIWrapperExceptionHelper
						.wrongPingReplyFromServer();
			}
		}
	}

}
