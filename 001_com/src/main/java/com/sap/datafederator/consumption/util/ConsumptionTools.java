package com.sap.datafederator.consumption.util;

import com.sap.datafederator.consumption.ConsumptionPackage;
import com.sap.datafederator.consumption.FederationLayer;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.URIConverter;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceImpl;

/**
 * A util class used for loading and saving (or the other way round: persisting) model data.
 */
public class ConsumptionTools {

	private final static String UTF8_ENCODING = "UTF-8";
	private static Map<String, String> OPTION_ENCODING = new HashMap<String, String>();
	static {
		OPTION_ENCODING.put(XMLResource.OPTION_ENCODING, UTF8_ENCODING);
	}

	/**
	 * Saves a supplied instances as XMI to a file representes by to the supplied
	 * file name.
	 * 
	 * @param instance
	 *            Instance of class <code>FederationLayer</code>
	 * @param fileName
	 *            Name of file for storing the XMI data
	 */
	public static void saveInstanceToFile(final FederationLayer instance, String fileName) throws IOException {

		// Registers the UUID factory globally for every extension, so any resource set created
		// afterwards in this JVM also gets UUID-based XMI resources.
		Resource.Factory.Registry.INSTANCE.getExtensionToFactoryMap().put("*", new UUIDXMIResourceFactoryImpl());
		ResourceSet resourceSet = new ResourceSetImpl();
		URI fileURI = URI.createFileURI(new File(fileName).getAbsolutePath());
		Resource res = resourceSet.createResource(fileURI);
		// Adding the instance to this resource's contents detaches it from any resource that held
		// it before.
		res.getContents().add(instance);

		res.save(OPTION_ENCODING);
	}

	/**
	 * Creates a XML string (in XMI format) from the supplied instance of the class
	 * <code>FederationLayer</code>.
	 * 
	 * @param cmi
	 *            The instance to be persisted
	 * @return The XML string for the supplied instance
	 */
	public static String createXMLStringFromInstance(final FederationLayer cmi) throws IOException {

		// A plain XMI resource with no URI and no UUIDs, unlike the file path, so the string form
		// carries no UUID ids.
		Resource res = new XMIResourceImpl();
		res.getContents().add(cmi);

		// The writer is wrapped as a stream so save can encode to characters; asWriter then
		// returns the StringWriter holding the result.
		URIConverter.WriteableOutputStream uws = new URIConverter.WriteableOutputStream(new StringWriter(), UTF8_ENCODING);
		res.save(uws, OPTION_ENCODING);
		return uws.asWriter().toString();
	}

	/**
	 * Creates an instance of class <code>FederationLayer</code> from the XML
	 * string supplied (in XMI format).
	 * 
	 * @param xml
	 *            The XML string supplied
	 * @return A new instance of class <code>FederationLayer</code>
	 */
	public static FederationLayer createInstanceFromXMLString(final String xml) throws IOException {

		Resource resource = new XMIResourceImpl();
		URIConverter.ReadableInputStream ris = new URIConverter.ReadableInputStream(xml, UTF8_ENCODING);
		Map<String, ConsumptionPackage> map = new HashMap<>();
		// Maps the namespace URI in the XMI to this package; a document using another namespace
		// will fail to load.
		map.put("http://com.sap.datafederator.consumption/1.0", ConsumptionPackage.eINSTANCE);
		resource.load(ris, map);

		// Assumes the first root is a FederationLayer; an empty document throws
		// IndexOutOfBoundsException, another root type ClassCastException.
		return (FederationLayer) resource.getContents().get(0);
	}

	/**
	 * Loads the data from a file representing a XML file (in XMI format) and
	 * creates the corresponding instance of class <code>FederationLayer</code>.
	 * 
	 * @param fileName
	 *            The name of the file representing the XMI file
	 * @return The instance of class <code>FederationLayer</code>
	 */
	public static FederationLayer loadInstanceFromFile(String fileName) {

		// Use UUID-based XMI resources for every file extension
		Resource.Factory.Registry.INSTANCE.getExtensionToFactoryMap().put("*", new UUIDXMIResourceFactoryImpl());

		ResourceSet resourceSet = new ResourceSetImpl();
		resourceSet.getPackageRegistry().put("http://com.sap.datafederator.consumption/1.0", ConsumptionPackage.eINSTANCE);
		URI fileURI = URI.createFileURI(new File(fileName).getAbsolutePath());
		// Loading with true demand-loads the file and throws a runtime exception if it is missing
		// or unreadable.
		Resource loadedRes = resourceSet.getResource(fileURI, true);

		return (FederationLayer) loadedRes.getContents().get(0);
	}
}
