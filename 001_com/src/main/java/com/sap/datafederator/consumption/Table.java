package com.sap.datafederator.consumption;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

/**
 * <!-- begin-user-doc --> A representation of the model object
 * '<em><b>Table</b></em>'. <!-- end-user-doc -->
 *
 * <p>
 * The following features are supported:
 * </p>
 * <ul>
 * <li>
 * {@link com.sap.datafederator.consumption.Table#getColumns <em>Columns</em>}</li>
 * <li>{@link com.sap.datafederator.consumption.Table#getName <em>Name</em>}</li>
 * <li>{@link com.sap.datafederator.consumption.Table#getSchema
 * <em>Schema</em>}</li>
 * <li>{@link com.sap.datafederator.consumption.Table#getDataSource
 * <em>Data Source</em>}</li>
 * </ul>
 * </p>
 *
 * @see com.sap.datafederator.consumption.ConsumptionPackage#getTable()
 * @model
 * @generated
 */
public interface Table extends EObject {
	/**
	 * Returns the value of the '<em><b>Columns</b></em>' reference list. The
	 * list contents are of type
	 * {@link com.sap.datafederator.consumption.Column}. <!--
	 * begin-user-doc --> <!-- end-user-doc -->
	 *
	 * @return the value of the '<em>Columns</em>' reference list.
	 * @see com.sap.datafederator.consumption.ConsumptionPackage#getTable_Columns()
	 * @model
	 * @generated
	 */
	EList<Column> getColumns();

	/**
     * Returns the value of the '<em><b>Name</b></em>' attribute.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @return the value of the '<em>Name</em>' attribute.
     * @see #setName(String)
     * @see com.sap.datafederator.consumption.ConsumptionPackage#getTable_Name()
     * @model
     * @generated
     */
	String getName();

	/**
     * Sets the value of the '{@link com.sap.datafederator.consumption.Table#getName <em>Name</em>}' attribute.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @param value the new value of the '<em>Name</em>' attribute.
     * @see #getName()
     * @generated
     */
	void setName(String value);

	/**
     * Returns the value of the '<em><b>Schema</b></em>' attribute.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @return the value of the '<em>Schema</em>' attribute.
     * @see #setSchema(String)
     * @see com.sap.datafederator.consumption.ConsumptionPackage#getTable_Schema()
     * @model
     * @generated
     */
	String getSchema();

	/**
     * Sets the value of the '{@link com.sap.datafederator.consumption.Table#getSchema <em>Schema</em>}' attribute.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @param value the new value of the '<em>Schema</em>' attribute.
     * @see #getSchema()
     * @generated
     */
	void setSchema(String value);

	/**
	 * Returns the value of the '<em><b>Data Source</b></em>' container
	 * reference. It is bidirectional and its opposite is '
	 * {@link com.sap.datafederator.consumption.DataSource#getTables
	 * <em>Tables</em>}'. <!-- begin-user-doc --> <!-- end-user-doc -->
	 *
	 * @return the value of the '<em>Data Source</em>' container reference.
	 * @see #setDataSource(DataSource)
	 * @see com.sap.datafederator.consumption.ConsumptionPackage#getTable_DataSource()
	 * @see com.sap.datafederator.consumption.DataSource#getTables
	 * @model opposite="tables" transient="false"
	 * @generated
	 */
	DataSource getDataSource();

	/**
     * Sets the value of the '{@link com.sap.datafederator.consumption.Table#getDataSource <em>Data Source</em>}'
     * container reference.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @param value the new value of the '<em>Data Source</em>' container reference.
     * @see #getDataSource()
     * @generated
     */
	void setDataSource(DataSource value);

} // Table
