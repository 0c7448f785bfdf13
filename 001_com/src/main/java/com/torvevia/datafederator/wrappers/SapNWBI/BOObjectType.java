package com.torvevia.datafederator.wrappers.SapNWBI;

/**
 * Enumeration of SAP BW object types.
 *
 */
public enum BOObjectType {
    MEASURE     ('M'),
    DIMENSION   ('D'),
    DETAIL      ('I');

    /**
     * Each constant's char is what getShortName returns, so it must stay unique and unchanged
     * across the three types.
     */
    private char charRepresentation;

    BOObjectType(char charRepresentation) {
        this.charRepresentation = charRepresentation;
    }

    /**
     * Get a short name used internally by the wrapper.
     *
     * @return  the corresponding short name used internally
     */
    public char getShortName() {
        return charRepresentation;
    }
}
