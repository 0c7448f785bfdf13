package com.sap.datafederator.consumption;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

/**
 * <!-- begin-user-doc --> A representation of the model object
 * '<em><b>Data Source</b></em>'. <!-- end-user-doc -->
 *
 * <p>
 * The following features are supported:
 * </p>
 * <ul>
 * <li>{@link com.sap.datafederator.consumption.DataSource#getCatalog <em>Catalog</em>}
 * </li>
 * <li>{@link com.sap.datafederator.consumption.DataSource#getTables <em>Tables</em>}
 * </li>
 * </ul>
 * </p>
 *
 * @see com.sap.datafederator.consumption.ConsumptionPackage#getDataSource()
 * @model
 * @generated
 */
public interface DataSource extends EObject {
	/**
     * Returns the value of the '<em><b>Catalog</b></em>' attribute.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @return the value of the '<em>Catalog</em>' attribute.
     * @see #setCatalog(String)
     * @see com.sap.datafederator.consumption.ConsumptionPackage#getDataSource_Catalog()
     * @model
     * @generated
     */
	String getCatalog();

	/**
     * Sets the value of the '{@link com.sap.datafederator.consumption.DataSource#getCatalog <em>Catalog</em>}' attribute.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @param value the new value of the '<em>Catalog</em>' attribute.
     * @see #getCatalog()
     * @generated
     */
	void setCatalog(String value);

	/**
	 * Returns the value of the '<em><b>Tables</b></em>' containment reference
	 * list. The list contents are of type
	 * {@link com.sap.datafederator.consumption.Table}. <!--
	 * begin-user-doc --> <!-- end-user-doc -->
	 *
	 * @return the value of the '<em>Tables</em>' containment reference list.
	 * @see com.sap.datafederator.consumption.ConsumptionPackage#getDataSource_Tables()
	 * @model containment="true"
	 * @generated
	 */
	EList<Table> getTables();

} // DataSource
