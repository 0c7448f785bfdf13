package com.sap.datafederator.consumption;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.emf.common.util.Enumerator;

/**
 * <!-- begin-user-doc --> A representation of the literals of the enumeration
 * '<em><b>Input Status</b></em>', and utility methods for working with them.
 * The values match those of com.torvevia.datafederator.server.metadata.InputStatus
 * (1 = MANDATORY, 2 = OPTIONAL). <!-- end-user-doc -->
 *
 * @see com.sap.datafederator.consumption.ConsumptionPackage#getInputStatus()
 * @model
 * @generated
 */
public enum InputStatus implements Enumerator {
	/**
	 * The '<em><b>NONE</b></em>' literal object: the column needs no input value.
	 *
	 * @see #NONE_VALUE
	 * @generated
	 * @ordered
	 */
	NONE(0, "NONE", "NONE"),

	/**
	 * The '<em><b>MANDATORY</b></em>' literal object: a value must be bound to the column.
	 *
	 * @see #MANDATORY_VALUE
	 * @generated
	 * @ordered
	 */
	MANDATORY(1, "MANDATORY", "MANDATORY"),

	/**
	 * The '<em><b>OPTIONAL</b></em>' literal object: a value may be bound to the column.
	 *
	 * @see #OPTIONAL_VALUE
	 * @generated
	 * @ordered
	 */
	OPTIONAL(2, "OPTIONAL", "OPTIONAL");

	/**
	 * The '<em><b>NONE</b></em>' literal value.
	 *
	 * @see #NONE
	 * @model
	 * @generated
	 * @ordered
	 */
	public static final int NONE_VALUE = 0;

	/**
	 * The '<em><b>MANDATORY</b></em>' literal value.
	 *
	 * @see #MANDATORY
	 * @model
	 * @generated
	 * @ordered
	 */
	public static final int MANDATORY_VALUE = 1;

	/**
	 * The '<em><b>OPTIONAL</b></em>' literal value.
	 *
	 * @see #OPTIONAL
	 * @model
	 * @generated
	 * @ordered
	 */
	public static final int OPTIONAL_VALUE = 2;

	/**
	 * An array of all the '<em><b>Input Status</b></em>' enumerators.
	 *
	 * @generated
	 */
	private static final InputStatus[] VALUES_ARRAY = new InputStatus[] { NONE, MANDATORY, OPTIONAL, };

	/**
	 * A public read-only list of all the '<em><b>Input Status</b></em>' enumerators.
	 *
	 * @generated
	 */
	public static final List<InputStatus> VALUES = Collections.unmodifiableList(Arrays.asList(VALUES_ARRAY));

	/**
	 * Returns the '<em><b>Input Status</b></em>' literal with the specified literal value.
	 *
	 * @return the matching enumerator or <code>null</code>.
	 * @generated
	 */
	public static InputStatus get(String literal) {
		for (int i = 0; i < VALUES_ARRAY.length; ++i) {
			InputStatus result = VALUES_ARRAY[i];
			if (result.toString().equals(literal)) {
				return result;
			}
		}
		return null;
	}

	/**
	 * Returns the '<em><b>Input Status</b></em>' literal with the specified name.
	 *
	 * @return the matching enumerator or <code>null</code>.
	 * @generated
	 */
	public static InputStatus getByName(String name) {
		for (int i = 0; i < VALUES_ARRAY.length; ++i) {
			InputStatus result = VALUES_ARRAY[i];
			if (result.getName().equals(name)) {
				return result;
			}
		}
		return null;
	}

	/**
	 * Returns the '<em><b>Input Status</b></em>' literal with the specified integer value.
	 *
	 * @return the matching enumerator or <code>null</code>.
	 * @generated
	 */
	public static InputStatus get(int value) {
		switch (value) {
		case NONE_VALUE:
			return NONE;
		case MANDATORY_VALUE:
			return MANDATORY;
		case OPTIONAL_VALUE:
			return OPTIONAL;
		}
		return null;
	}

	/**
	 * @generated
	 */
	private final int value;

	/**
	 * @generated
	 */
	private final String name;

	/**
	 * @generated
	 */
	private final String literal;

	/**
	 * Only this class can construct instances.
	 *
	 * @generated
	 */
	private InputStatus(int value, String name, String literal) {
		this.value = value;
		this.name = name;
		this.literal = literal;
	}

	/**
	 * Returns the integer value of the enumerator.
	 *
	 * @generated
	 */
	@Override
	public int getValue() {
		return value;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getLiteral() {
		return literal;
	}

	/**
	 * Returns the literal value of the enumerator, which is its string representation.
	 *
	 * @generated
	 */
	@Override
	public String toString() {
		return literal;
	}
} // InputStatus
