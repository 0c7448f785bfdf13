package com.sap.datafederator.consumption;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

/**
 * <!-- begin-user-doc --> A representation of the model object
 * '<em><b>Federation Layer</b></em>'. <!-- end-user-doc -->
 *
 * <p>
 * The following features are supported:
 * </p>
 * <ul>
 * <li>{@link com.sap.datafederator.consumption.FederationLayer#getID <em>ID</em>}
 * </li>
 * <li>
 * {@link com.sap.datafederator.consumption.FederationLayer#getViews <em>Views</em>}</li>
 * <li>
 * {@link com.sap.datafederator.consumption.FederationLayer#getDataSources <em>Data Sources</em>}
 * </li>
 * </ul>
 * </p>
 *
 * @see com.sap.datafederator.consumption.ConsumptionPackage#getFederationLayer()
 * @model
 * @generated
 */
public interface FederationLayer extends EObject {
	/**
     * Returns the value of the '<em><b>ID</b></em>' attribute.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @return the value of the '<em>ID</em>' attribute.
     * @see #setID(String)
     * @see com.sap.datafederator.consumption.ConsumptionPackage#getFederationLayer_ID()
     * @model
     * @generated
     */
	String getID();

	/**
     * Sets the value of the '{@link com.sap.datafederator.consumption.FederationLayer#getID <em>ID</em>}' attribute.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @param value the new value of the '<em>ID</em>' attribute.
     * @see #getID()
     * @generated
     */
	void setID(String value);

	/**
	 * Returns the value of the '<em><b>Views</b></em>' containment reference
	 * list. The list contents are of type
	 * {@link com.sap.datafederator.consumption.View}. <!--
	 * begin-user-doc --> <!-- end-user-doc -->
	 *
	 * @return the value of the '<em>Views</em>' containment reference list.
	 * @see com.sap.datafederator.consumption.ConsumptionPackage#getFederationLayer_Views()
	 * @model containment="true"
	 * @generated
	 */
	EList<View> getViews();

	/**
	 * Returns the value of the '<em><b>Data Sources</b></em>' containment
	 * reference list. The list contents are of type
	 * {@link com.sap.datafederator.consumption.DataSource}. <!--
	 * begin-user-doc --> <!-- end-user-doc -->
	 *
	 * @return the value of the '<em>Data Sources</em>' containment reference
	 *         list.
	 * @see com.sap.datafederator.consumption.ConsumptionPackage#getFederationLayer_DataSources()
	 * @model containment="true"
	 * @generated
	 */
	EList<DataSource> getDataSources();

} // FederationLayer
