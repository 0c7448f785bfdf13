package com.sap.datafederator.consumption;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

/**
 * <!-- begin-user-doc --> A representation of the model object
 * '<em><b>View</b></em>'. <!-- end-user-doc -->
 *
 * <p>
 * The following features are supported:
 * </p>
 * <ul>
 * <li>{@link com.sap.datafederator.consumption.View#getName <em>Name</em>}</li>
 * <li>{@link com.sap.datafederator.consumption.View#getSchema <em>Schema</em>}</li>
 * <li>
 * {@link com.sap.datafederator.consumption.View#getDefinition <em>Definition</em>}</li>
 * <li>
 * {@link com.sap.datafederator.consumption.View#getDescription <em>Description</em>}</li>
 * <li>{@link com.sap.datafederator.consumption.View#getColumns <em>Columns</em>}
 * </li>
 * <li>
 * {@link com.sap.datafederator.consumption.View#getTableContributors <em>Table Contributors</em>}</li>
 * <li>
 * {@link com.sap.datafederator.consumption.View#getViewContributors <em>View Contributors</em>}</li>
 * <li>
 * {@link com.sap.datafederator.consumption.View#isIsVisible <em>Is Visible</em>}</li>
 * </ul>
 * </p>
 *
 * @see com.sap.datafederator.consumption.ConsumptionPackage#getView()
 * @model
 * @generated
 */
public interface View extends EObject {
	/**
	 * Returns the value of the '<em><b>Name</b></em>' attribute. <!--
	 * begin-user-doc --> <!-- end-user-doc -->
	 *
	 * @return the value of the '<em>Name</em>' attribute.
	 * @see #setName(String)
	 * @see com.sap.datafederator.consumption.ConsumptionPackage#getView_Name()
	 * @model
	 * @generated
	 */
	String getName();

	/**
	 * Sets the value of the '{@link com.sap.datafederator.consumption.View#getName <em>Name</em>}' attribute. <!--
	 * begin-user-doc --> <!-- end-user-doc -->
	 *
	 * @param value
	 *            the new value of the '<em>Name</em>' attribute.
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
     * @see com.sap.datafederator.consumption.ConsumptionPackage#getView_Schema()
     * @model
     * @generated
     */
	String getSchema();

	/**
     * Sets the value of the '{@link com.sap.datafederator.consumption.View#getSchema <em>Schema</em>}' attribute.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @param value the new value of the '<em>Schema</em>' attribute.
     * @see #getSchema()
     * @generated
     */
	void setSchema(String value);

	/**
	 * Returns the value of the '<em><b>Definition</b></em>' attribute. <!--
	 * begin-user-doc --> <!-- end-user-doc -->
	 *
	 * @return the value of the '<em>Definition</em>' attribute.
	 * @see #setDefinition(String)
	 * @see com.sap.datafederator.consumption.ConsumptionPackage#getView_Definition()
	 * @model
	 * @generated
	 */
	String getDefinition();

	/**
	 * Sets the value of the '{@link com.sap.datafederator.consumption.View#getDefinition <em>Definition</em>}'
	 * attribute. <!-- begin-user-doc --> <!-- end-user-doc -->
	 *
	 * @param value
	 *            the new value of the '<em>Definition</em>' attribute.
	 * @see #getDefinition()
	 * @generated
	 */
	void setDefinition(String value);

	/**
	 * Returns the value of the '<em><b>Description</b></em>' attribute. <!--
	 * begin-user-doc --> <!-- end-user-doc -->
	 *
	 * @return the value of the '<em>Description</em>' attribute.
	 * @see #setDescription(String)
	 * @see com.sap.datafederator.consumption.ConsumptionPackage#getView_Description()
	 * @model
	 * @generated
	 */
	String getDescription();

	/**
	 * Sets the value of the '{@link com.sap.datafederator.consumption.View#getDescription <em>Description</em>}'
	 * attribute. <!-- begin-user-doc --> <!-- end-user-doc -->
	 *
	 * @param value
	 *            the new value of the '<em>Description</em>' attribute.
	 * @see #getDescription()
	 * @generated
	 */
	void setDescription(String value);

	/**
	 * Returns the value of the '<em><b>Columns</b></em>' containment reference
	 * list. The list contents are of type
	 * {@link com.sap.datafederator.consumption.Column}. <!--
	 * begin-user-doc --> <!-- end-user-doc -->
	 *
	 * @return the value of the '<em>Columns</em>' containment reference list.
	 * @see com.sap.datafederator.consumption.ConsumptionPackage#getView_Columns()
	 * @model containment="true"
	 * @generated
	 */
	EList<Column> getColumns();

	/**
     * Returns the value of the '<em><b>Table Contributors</b></em>' reference list.
     * The list contents are of type {@link com.sap.datafederator.consumption.Table}.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @return the value of the '<em>Table Contributors</em>' reference list.
     * @see com.sap.datafederator.consumption.ConsumptionPackage#getView_TableContributors()
     * @model
     * @generated
     */
	EList<Table> getTableContributors();

	/**
     * Returns the value of the '<em><b>View Contributors</b></em>' reference list.
     * The list contents are of type {@link com.sap.datafederator.consumption.View}.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @return the value of the '<em>View Contributors</em>' reference list.
     * @see com.sap.datafederator.consumption.ConsumptionPackage#getView_ViewContributors()
     * @model
     * @generated
     */
	EList<View> getViewContributors();

	/**
     * Returns the value of the '<em><b>Is Visible</b></em>' attribute.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @return the value of the '<em>Is Visible</em>' attribute.
     * @see #setIsVisible(boolean)
     * @see com.sap.datafederator.consumption.ConsumptionPackage#getView_IsVisible()
     * @model
     * @generated
     */
	boolean isIsVisible();

	/**
     * Sets the value of the '{@link com.sap.datafederator.consumption.View#isIsVisible <em>Is Visible</em>}' attribute.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @param value the new value of the '<em>Is Visible</em>' attribute.
     * @see #isIsVisible()
     * @generated
     */
	void setIsVisible(boolean value);

} // View
