package com.sap.datafederator.consumption;

import org.eclipse.emf.ecore.EObject;

/**
 * <!-- begin-user-doc --> A representation of the model object
 * '<em><b>Column</b></em>'. <!-- end-user-doc -->
 *
 * <p>
 * The following features are supported:
 * </p>
 * <ul>
 * <li>{@link com.sap.datafederator.consumption.Column#getName <em>Name</em>}</li>
 * <li>{@link com.sap.datafederator.consumption.Column#getType <em>Type</em>}
 * </li>
 * <li>{@link com.sap.datafederator.consumption.Column#getInputStatus
 * <em>Input Status</em>}</li>
 * <li>{@link com.sap.datafederator.consumption.Column#getSize <em>Size</em>}
 * </li>
 * <li>{@link com.sap.datafederator.consumption.Column#getScale <em>Scale</em>}
 * </li>
 * <li>
 * {@link com.sap.datafederator.consumption.Column#isIsNullable <em>Is Nullable</em>}
 * </li>
 * <li>{@link com.sap.datafederator.consumption.Column#getDescription
 * <em>Description</em>}</li>
 * </ul>
 * </p>
 *
 * @see com.sap.datafederator.consumption.ConsumptionPackage#getColumn()
 * @model
 * @generated
 */
public interface Column extends EObject {
	/**
	 * Returns the value of the '<em><b>Name</b></em>' attribute. <!--
	 * begin-user-doc --> <!-- end-user-doc -->
	 *
	 * @return the value of the '<em>Name</em>' attribute.
	 * @see #setName(String)
	 * @see com.sap.datafederator.consumption.ConsumptionPackage#getColumn_Name()
	 * @model
	 * @generated
	 */
	String getName();

	/**
	 * Sets the value of the '{@link com.sap.datafederator.consumption.Column#getName <em>Name</em>}' attribute.
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 *
	 * @param value
	 *            the new value of the '<em>Name</em>' attribute.
	 * @see #getName()
	 * @generated
	 */
	void setName(String value);

	/**
	 * Returns the value of the '<em><b>Type</b></em>' attribute. The literals
	 * are from the enumeration
	 * {@link com.sap.datafederator.consumption.Type}. <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 *
	 * @return the value of the '<em>Type</em>' attribute.
	 * @see com.sap.datafederator.consumption.Type
	 * @see #setType(Type)
	 * @see com.sap.datafederator.consumption.ConsumptionPackage#getColumn_Type()
	 * @model
	 * @generated
	 */
	Type getType();

	/**
	 * Sets the value of the '{@link com.sap.datafederator.consumption.Column#getType <em>Type</em>}' attribute.
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 *
	 * @param value
	 *            the new value of the '<em>Type</em>' attribute.
	 * @see com.sap.datafederator.consumption.Type
	 * @see #getType()
	 * @generated
	 */
	void setType(Type value);

	/**
	 * Returns the value of the '<em><b>Input Status</b></em>' attribute. The
	 * default value is <code>"NONE"</code>. The literals are from the
	 * enumeration
	 * {@link com.sap.datafederator.consumption.InputStatus}.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 *
	 * @return the value of the '<em>Input Status</em>' attribute.
	 * @see com.sap.datafederator.consumption.InputStatus
	 * @see #setInputStatus(InputStatus)
	 * @see com.sap.datafederator.consumption.ConsumptionPackage#getColumn_InputStatus()
	 * @model default="NONE"
	 * @generated
	 */
	InputStatus getInputStatus();

	/**
	 * Sets the value of the '{@link com.sap.datafederator.consumption.Column#getInputStatus <em>Input Status</em>}' attribute.
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 *
	 * @param value
	 *            the new value of the '<em>Input Status</em>' attribute.
	 * @see com.sap.datafederator.consumption.InputStatus
	 * @see #getInputStatus()
	 * @generated
	 */
	void setInputStatus(InputStatus value);

	/**
	 * Returns the value of the '<em><b>Size</b></em>' attribute. <!--
	 * begin-user-doc --> <!-- end-user-doc -->
	 *
	 * @return the value of the '<em>Size</em>' attribute.
	 * @see #setSize(int)
	 * @see com.sap.datafederator.consumption.ConsumptionPackage#getColumn_Size()
	 * @model
	 * @generated
	 */
	int getSize();

	/**
	 * Sets the value of the '{@link com.sap.datafederator.consumption.Column#getSize <em>Size</em>}' attribute.
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 *
	 * @param value
	 *            the new value of the '<em>Size</em>' attribute.
	 * @see #getSize()
	 * @generated
	 */
	void setSize(int value);

	/**
	 * Returns the value of the '<em><b>Scale</b></em>' attribute. <!--
	 * begin-user-doc --> <!-- end-user-doc -->
	 *
	 * @return the value of the '<em>Scale</em>' attribute.
	 * @see #setScale(int)
	 * @see com.sap.datafederator.consumption.ConsumptionPackage#getColumn_Scale()
	 * @model
	 * @generated
	 */
	int getScale();

	/**
	 * Sets the value of the '{@link com.sap.datafederator.consumption.Column#getScale <em>Scale</em>}' attribute.
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 *
	 * @param value
	 *            the new value of the '<em>Scale</em>' attribute.
	 * @see #getScale()
	 * @generated
	 */
	void setScale(int value);

	/**
	 * Returns the value of the '<em><b>Is Nullable</b></em>' attribute. <!--
	 * begin-user-doc --> <!-- end-user-doc -->
	 *
	 * @return the value of the '<em>Is Nullable</em>' attribute.
	 * @see #setIsNullable(boolean)
	 * @see com.sap.datafederator.consumption.ConsumptionPackage#getColumn_IsNullable()
	 * @model
	 * @generated
	 */
	boolean isIsNullable();

	/**
	 * Sets the value of the '{@link com.sap.datafederator.consumption.Column#isIsNullable <em>Is Nullable</em>}'
	 * attribute. <!-- begin-user-doc --> <!-- end-user-doc -->
	 *
	 * @param value
	 *            the new value of the '<em>Is Nullable</em>' attribute.
	 * @see #isIsNullable()
	 * @generated
	 */
	void setIsNullable(boolean value);

	/**
	 * Returns the value of the '<em><b>Description</b></em>' attribute. <!--
	 * begin-user-doc --> <!-- end-user-doc -->
	 *
	 * @return the value of the '<em>Description</em>' attribute.
	 * @see #setDescription(String)
	 * @see com.sap.datafederator.consumption.ConsumptionPackage#getColumn_Description()
	 * @model
	 * @generated
	 */
	String getDescription();

	/**
	 * Sets the value of the '{@link com.sap.datafederator.consumption.Column#getDescription <em>Description</em>}'
	 * attribute. <!-- begin-user-doc --> <!-- end-user-doc -->
	 *
	 * @param value
	 *            the new value of the '<em>Description</em>' attribute.
	 * @see #getDescription()
	 * @generated
	 */
	void setDescription(String value);

} // Column
