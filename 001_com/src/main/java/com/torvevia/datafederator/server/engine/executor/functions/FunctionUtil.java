package com.torvevia.datafederator.server.engine.executor.functions;

import com.torvevia.datafederator.spi.wrapper.WrapperTypes;

import java.util.StringTokenizer;

/**
 * Functions support
 */
public class FunctionUtil {
    /**
     * Parses a signature. Format : "result_type name (param1_type, param2_type, ...)"
     * 
     * @param signatureString Signature
     * @return the signature object
     */
    public static Signature parseSignature(final String signatureString) {
	// Spaces, commas and parentheses are all separators, so "INTEGER f(INTEGER, DOUBLE)" gives the
	// tokens INTEGER, f, INTEGER, DOUBLE.
	final StringTokenizer st = new StringTokenizer(signatureString, " ,()");
	final int outputType = WrapperTypes.typeByName(st.nextToken());
	final String functionName = st.nextToken();
	// Every token left after the result type and name counts as an argument type. A string with
	// fewer than two tokens throws NoSuchElementException.
	final int[] argumentTypes = new int[st.countTokens()];

	for (int i = 0; i < argumentTypes.length; i++) {
	    argumentTypes[i] = WrapperTypes.typeByName(st.nextToken());
	}

	return new SignatureImpl(outputType, functionName, argumentTypes);
    }

    /**
     * Converts a Signature object into a String
     * 
     * @param signature signature
     * @return signature, as a string
     */
    public static String signatureToString(final Signature signature) {
	// The output omits the result type, e.g. "f(INTEGER, DOUBLE)", so parseSignature cannot read
	// it back.
	final StringBuffer sb = new StringBuffer();
	sb.append(signature.getName());
	sb.append("(");
	final int[] types = signature.getParametersTypes();
	for (int k = 0; k < types.length; k++) {
	    sb.append(WrapperTypes.typeName(types[k]));
	    if (k < types.length - 1) {
		sb.append(", ");
	    }
	}
	sb.append(")");
	return sb.toString();
    }
}
