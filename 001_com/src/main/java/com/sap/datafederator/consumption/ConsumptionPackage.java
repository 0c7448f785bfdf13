package com.sap.datafederator.consumption;

import com.sap.datafederator.consumption.impl.ConsumptionPackageImpl;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;

/**
 * <!-- begin-user-doc --> The <b>Package</b> for the model. It contains
 * accessors for the meta objects to represent
 * <ul>
 * <li>each class,</li>
 * <li>each feature of each class,</li>
 * <li>each enum,</li>
 * <li>and each data type</li>
 * </ul>
 * <!-- end-user-doc -->
 *
 * @see com.sap.datafederator.consumption.ConsumptionFactory
 * @model kind="package"
 * @generated
 */
public interface ConsumptionPackage extends EPackage {
	/**
	 * The package name. <!-- begin-user-doc --> <!-- end-user-doc -->
	 *
	 * @generated
	 */
	String eNAME = "consumption";

	/**
	 * The package namespace URI. <!-- begin-user-doc --> <!-- end-user-doc -->
	 *
	 * @generated
	 */
	String eNS_URI = "http://com.sap.datafederator.consumption/1.0";

	/**
	 * The package namespace name. <!-- begin-user-doc --> <!-- end-user-doc -->
	 *
	 * @generated
	 */
	String eNS_PREFIX = "com.sap.datafederator.consumption";

	/**
	 * The singleton instance of the package. <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 *
	 * @generated
	 */
	ConsumptionPackage eINSTANCE = ConsumptionPackageImpl.init();

	/**
	 * The meta object id for the '{@link com.sap.datafederator.consumption.impl.ColumnImpl <em>Column</em>}' class.
	 *
	 * @see com.sap.datafederator.consumption.impl.ColumnImpl
	 * @see com.sap.datafederator.consumption.impl.ConsumptionPackageImpl#getColumn()
	 * @generated
	 */
	int COLUMN = 0;

	/**
	 * The feature id for the '<em><b>Name</b></em>' attribute. <!--
	 * begin-user-doc --> <!-- end-user-doc -->
	 *
	 * @generated
	 * @ordered
	 */
	int COLUMN__NAME = 0;

	/**
	 * The feature id for the '<em><b>Type</b></em>' attribute. <!--
	 * begin-user-doc --> <!-- end-user-doc -->
	 *
	 * @generated
	 * @ordered
	 */
	int COLUMN__TYPE = 1;

	/**
	 * The feature id for the '<em><b>Input Status</b></em>' attribute. <!--
	 * begin-user-doc --> <!-- end-user-doc -->
	 *
	 * @generated
	 * @ordered
	 */
	int COLUMN__INPUT_STATUS = 2;

	/**
	 * The feature id for the '<em><b>Size</b></em>' attribute. <!--
	 * begin-user-doc --> <!-- end-user-doc -->
	 *
	 * @generated
	 * @ordered
	 */
	int COLUMN__SIZE = 3;

	/**
     * The feature id for the '<em><b>Scale</b></em>' attribute.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @generated
     * @ordered
     */
	int COLUMN__SCALE = 4;

	/**
	 * The feature id for the '<em><b>Is Nullable</b></em>' attribute. <!--
	 * begin-user-doc --> <!-- end-user-doc -->
	 *
	 * @generated
	 * @ordered
	 */
	int COLUMN__IS_NULLABLE = 5;

	/**
	 * The feature id for the '<em><b>Description</b></em>' attribute. <!--
	 * begin-user-doc --> <!-- end-user-doc -->
	 *
	 * @generated
	 * @ordered
	 */
	int COLUMN__DESCRIPTION = 6;

	/**
     * The number of structural features of the '<em>Column</em>' class.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @generated
     * @ordered
     */
	int COLUMN_FEATURE_COUNT = 7;

	/**
	 * The meta object id for the '{@link com.sap.datafederator.consumption.impl.ViewImpl <em>View</em>}' class.
	 *
	 * @see com.sap.datafederator.consumption.impl.ViewImpl
	 * @see com.sap.datafederator.consumption.impl.ConsumptionPackageImpl#getView()
	 * @generated
	 */
	int VIEW = 1;

	/**
	 * The feature id for the '<em><b>Name</b></em>' attribute. <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int VIEW__NAME = 0;

	/**
	 * The feature id for the '<em><b>Schema</b></em>' attribute. <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int VIEW__SCHEMA = 1;

	/**
	 * The feature id for the '<em><b>Definition</b></em>' attribute. <!--
	 * begin-user-doc --> <!-- end-user-doc -->
	 *
	 * @generated
	 * @ordered
	 */
	int VIEW__DEFINITION = 2;

	/**
	 * The feature id for the '<em><b>Description</b></em>' attribute. <!--
	 * begin-user-doc --> <!-- end-user-doc -->
	 *
	 * @generated
	 * @ordered
	 */
	int VIEW__DESCRIPTION = 3;

	/**
	 * The feature id for the '<em><b>Columns</b></em>' containment reference list. <!--
	 * begin-user-doc --> <!-- end-user-doc -->
	 *
	 * @generated
	 * @ordered
	 */
	int VIEW__COLUMNS = 5;

	/**
     * The feature id for the '<em><b>Table Contributors</b></em>' reference list.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @generated
     * @ordered
     */
	int VIEW__TABLE_CONTRIBUTORS = 6;

	/**
     * The feature id for the '<em><b>View Contributors</b></em>' reference list.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @generated
     * @ordered
     */
	int VIEW__VIEW_CONTRIBUTORS = 7;

	/**
     * The feature id for the '<em><b>Is Visible</b></em>' attribute.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @generated
     * @ordered
     */
	int VIEW__IS_VISIBLE = 4;

	/**
	 * The number of structural features of the '<em>View</em>' class. <!--
	 * begin-user-doc --> <!-- end-user-doc -->
	 *
	 * @generated
	 * @ordered
	 */
	int VIEW_FEATURE_COUNT = 8;

	/**
	 * The meta object id for the '{@link com.sap.datafederator.consumption.impl.TableImpl <em>Table</em>}' class.
	 *
	 * @see com.sap.datafederator.consumption.impl.TableImpl
	 * @see com.sap.datafederator.consumption.impl.ConsumptionPackageImpl#getTable()
	 * @generated
	 */
	int TABLE = 2;

	/**
	 * The feature id for the '<em><b>Name</b></em>' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int TABLE__NAME = 0;

	/**
	 * The feature id for the '<em><b>Schema</b></em>' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int TABLE__SCHEMA = 1;

	/**
	 * The feature id for the '<em><b>Data Source</b></em>' reference.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int TABLE__DATA_SOURCE = 2;

	/**
	 * The feature id for the '<em><b>Columns</b></em>' containment reference
	 * list. <!-- begin-user-doc --> <!-- end-user-doc -->
	 *
	 * @generated
	 * @ordered
	 */
	int TABLE__COLUMNS = 3;

	/**
	 * The number of structural features of the '<em>Table</em>' class. <!--
	 * begin-user-doc --> <!-- end-user-doc -->
	 *
	 * @generated
	 * @ordered
	 */
	int TABLE_FEATURE_COUNT = 4;

	/**
     * The meta object id for the '{@link com.sap.datafederator.consumption.impl.FederationLayerImpl <em>Federation
     * Layer</em>}' class.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @see com.sap.datafederator.consumption.impl.FederationLayerImpl
     * @see com.sap.datafederator.consumption.impl.ConsumptionPackageImpl#getFederationLayer()
     * @generated
     */
	int FEDERATION_LAYER = 3;

	/**
     * The feature id for the '<em><b>ID</b></em>' attribute.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @generated
     * @ordered
     */
	int FEDERATION_LAYER__ID = 0;

	/**
     * The feature id for the '<em><b>Views</b></em>' containment reference list.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @generated
     * @ordered
     */
	int FEDERATION_LAYER__VIEWS = 1;

	/**
     * The feature id for the '<em><b>Data Sources</b></em>' containment reference list.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @generated
     * @ordered
     */
	int FEDERATION_LAYER__DATA_SOURCES = 2;

	/**
     * The number of structural features of the '<em>Federation Layer</em>' class.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @generated
     * @ordered
     */
	int FEDERATION_LAYER_FEATURE_COUNT = 3;

	/**
     * The meta object id for the '{@link com.sap.datafederator.consumption.impl.DataSourceImpl <em>Data Source</em>}' class.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @see com.sap.datafederator.consumption.impl.DataSourceImpl
     * @see com.sap.datafederator.consumption.impl.ConsumptionPackageImpl#getDataSource()
     * @generated
     */
	int DATA_SOURCE = 4;

	/**
     * The feature id for the '<em><b>Catalog</b></em>' attribute.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @generated
     * @ordered
     */
	int DATA_SOURCE__CATALOG = 0;

	/**
     * The feature id for the '<em><b>Tables</b></em>' containment reference list.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @generated
     * @ordered
     */
	int DATA_SOURCE__TABLES = 1;

	/**
     * The number of structural features of the '<em>Data Source</em>' class.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @generated
     * @ordered
     */
	int DATA_SOURCE_FEATURE_COUNT = 2;

	/**
	 * The meta object id for the '{@link com.sap.datafederator.consumption.InputStatus <em>Input Status</em>}' enum.
	 *
	 * @see com.sap.datafederator.consumption.InputStatus
	 * @see com.sap.datafederator.consumption.impl.ConsumptionPackageImpl#getInputStatus()
	 * @generated
	 */
	int INPUT_STATUS = 5;

	/**
	 * The meta object id for the '{@link com.sap.datafederator.consumption.Type <em>Type</em>}' enum. <!-- begin-user-doc
	 * --> <!-- end-user-doc -->
	 *
	 * @see com.sap.datafederator.consumption.Type
	 * @see com.sap.datafederator.consumption.impl.ConsumptionPackageImpl#getType()
	 * @generated
	 */
	int TYPE = 6;

	/**
	 * Returns the meta object for class
	 * '{@link com.sap.datafederator.consumption.Column <em>Column</em>}'. <!--
	 * begin-user-doc --> <!-- end-user-doc -->
	 *
	 * @return the meta object for class '<em>Column</em>'.
	 * @see com.sap.datafederator.consumption.Column
	 * @generated
	 */
	EClass getColumn();

	/**
	 * Returns the meta object for the attribute
	 * '{@link com.sap.datafederator.consumption.Column#getName <em>Name</em>}'. <!-- begin-user-doc --> <!--
	 * end-user-doc -->
	 *
	 * @return the meta object for the attribute '<em>Name</em>'.
	 * @see com.sap.datafederator.consumption.Column#getName()
	 * @see #getColumn()
	 * @generated
	 */
	EAttribute getColumn_Name();

	/**
	 * Returns the meta object for the attribute
	 * '{@link com.sap.datafederator.consumption.Column#getType <em>Type</em>}'. <!-- begin-user-doc --> <!--
	 * end-user-doc -->
	 *
	 * @return the meta object for the attribute '<em>Type</em>'.
	 * @see com.sap.datafederator.consumption.Column#getType()
	 * @see #getColumn()
	 * @generated
	 */
	EAttribute getColumn_Type();

	/**
	 * Returns the meta object for the attribute
	 * '{@link com.sap.datafederator.consumption.Column#getInputStatus <em>Input Status</em>}'. <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 *
	 * @return the meta object for the attribute '<em>Input Status</em>'.
	 * @see com.sap.datafederator.consumption.Column#getInputStatus()
	 * @see #getColumn()
	 * @generated
	 */
	EAttribute getColumn_InputStatus();

	/**
	 * Returns the meta object for the attribute
	 * '{@link com.sap.datafederator.consumption.Column#getSize <em>Size</em>}'. <!-- begin-user-doc --> <!--
	 * end-user-doc -->
	 *
	 * @return the meta object for the attribute '<em>Size</em>'.
	 * @see com.sap.datafederator.consumption.Column#getSize()
	 * @see #getColumn()
	 * @generated
	 */
	EAttribute getColumn_Size();

	/**
	 * Returns the meta object for the attribute
	 * '{@link com.sap.datafederator.consumption.Column#getScale <em>Scale</em>}'. <!-- begin-user-doc --> <!--
	 * end-user-doc -->
	 *
	 * @return the meta object for the attribute '<em>Scale</em>'.
	 * @see com.sap.datafederator.consumption.Column#getScale()
	 * @see #getColumn()
	 * @generated
	 */
	EAttribute getColumn_Scale();

	/**
	 * Returns the meta object for the attribute
	 * '{@link com.sap.datafederator.consumption.Column#isIsNullable <em>Is Nullable</em>}'. <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 *
	 * @return the meta object for the attribute '<em>Is Nullable</em>'.
	 * @see com.sap.datafederator.consumption.Column#isIsNullable()
	 * @see #getColumn()
	 * @generated
	 */
	EAttribute getColumn_IsNullable();

	/**
	 * Returns the meta object for the attribute
	 * '{@link com.sap.datafederator.consumption.Column#getDescription <em>Description</em>}'. <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 *
	 * @return the meta object for the attribute '<em>Description</em>'.
	 * @see com.sap.datafederator.consumption.Column#getDescription()
	 * @see #getColumn()
	 * @generated
	 */
	EAttribute getColumn_Description();

	/**
     * Returns the meta object for class '{@link com.sap.datafederator.consumption.View <em>View</em>}'.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @return the meta object for class '<em>View</em>'.
     * @see com.sap.datafederator.consumption.View
     * @generated
     */
	EClass getView();

	/**
	 * Returns the meta object for the attribute
	 * '{@link com.sap.datafederator.consumption.View#getName <em>Name</em>}'. <!-- begin-user-doc --> <!--
	 * end-user-doc -->
	 *
	 * @return the meta object for the attribute '<em>Name</em>'.
	 * @see com.sap.datafederator.consumption.View#getName()
	 * @see #getView()
	 * @generated
	 */
	EAttribute getView_Name();

	/**
     * Returns the meta object for the attribute '{@link com.sap.datafederator.consumption.View#getSchema <em>Schema</em>}'.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @return the meta object for the attribute '<em>Schema</em>'.
     * @see com.sap.datafederator.consumption.View#getSchema()
     * @see #getView()
     * @generated
     */
	EAttribute getView_Schema();

	/**
	 * Returns the meta object for the attribute
	 * '{@link com.sap.datafederator.consumption.View#getDefinition <em>Definition</em>}'. <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 *
	 * @return the meta object for the attribute '<em>Definition</em>'.
	 * @see com.sap.datafederator.consumption.View#getDefinition()
	 * @see #getView()
	 * @generated
	 */
	EAttribute getView_Definition();

	/**
	 * Returns the meta object for the attribute
	 * '{@link com.sap.datafederator.consumption.View#getDescription <em>Description</em>}'. <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 *
	 * @return the meta object for the attribute '<em>Description</em>'.
	 * @see com.sap.datafederator.consumption.View#getDescription()
	 * @see #getView()
	 * @generated
	 */
	EAttribute getView_Description();

	/**
	 * Returns the meta object for the containment reference list
	 * '{@link com.sap.datafederator.consumption.View#getColumns <em>Columns</em>}'. <!-- begin-user-doc --> <!--
	 * end-user-doc -->
	 *
	 * @return the meta object for the containment reference list '<em>Columns</em>'.
	 * @see com.sap.datafederator.consumption.View#getColumns()
	 * @see #getView()
	 * @generated
	 */
	EReference getView_Columns();

	/**
     * Returns the meta object for the reference list '{@link com.sap.datafederator.consumption.View#getTableContributors
     * <em>Table Contributors</em>}'.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @return the meta object for the reference list '<em>Table Contributors</em>'.
     * @see com.sap.datafederator.consumption.View#getTableContributors()
     * @see #getView()
     * @generated
     */
	EReference getView_TableContributors();

	/**
     * Returns the meta object for the reference list '{@link com.sap.datafederator.consumption.View#getViewContributors
     * <em>View Contributors</em>}'.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @return the meta object for the reference list '<em>View Contributors</em>'.
     * @see com.sap.datafederator.consumption.View#getViewContributors()
     * @see #getView()
     * @generated
     */
	EReference getView_ViewContributors();

	/**
     * Returns the meta object for the attribute '{@link com.sap.datafederator.consumption.View#isIsVisible <em>Is
     * Visible</em>}'.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @return the meta object for the attribute '<em>Is Visible</em>'.
     * @see com.sap.datafederator.consumption.View#isIsVisible()
     * @see #getView()
     * @generated
     */
	EAttribute getView_IsVisible();

	/**
     * Returns the meta object for class '{@link com.sap.datafederator.consumption.Table <em>Table</em>}'.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @return the meta object for class '<em>Table</em>'.
     * @see com.sap.datafederator.consumption.Table
     * @generated
     */
	EClass getTable();

	/**
     * Returns the meta object for the reference list '{@link com.sap.datafederator.consumption.Table#getColumns
     * <em>Columns</em>}'.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @return the meta object for the reference list '<em>Columns</em>'.
     * @see com.sap.datafederator.consumption.Table#getColumns()
     * @see #getTable()
     * @generated
     */
	EReference getTable_Columns();

	/**
     * Returns the meta object for class '{@link com.sap.datafederator.consumption.FederationLayer <em>Federation
     * Layer</em>}'.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @return the meta object for class '<em>Federation Layer</em>'.
     * @see com.sap.datafederator.consumption.FederationLayer
     * @generated
     */
	EClass getFederationLayer();

	/**
     * Returns the meta object for the attribute '{@link com.sap.datafederator.consumption.FederationLayer#getID <em>ID</em>}'.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @return the meta object for the attribute '<em>ID</em>'.
     * @see com.sap.datafederator.consumption.FederationLayer#getID()
     * @see #getFederationLayer()
     * @generated
     */
	EAttribute getFederationLayer_ID();

	/**
     * Returns the meta object for the containment reference list '{@link com.sap.datafederator.consumption.FederationLayer#getViews <em>Views</em>}'.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @return the meta object for the containment reference list '<em>Views</em>'.
     * @see com.sap.datafederator.consumption.FederationLayer#getViews()
     * @see #getFederationLayer()
     * @generated
     */
	EReference getFederationLayer_Views();

	/**
     * Returns the meta object for the containment reference list '{@link com.sap.datafederator.consumption.FederationLayer#getDataSources <em>Data Sources</em>}'.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @return the meta object for the containment reference list '<em>Data Sources</em>'.
     * @see com.sap.datafederator.consumption.FederationLayer#getDataSources()
     * @see #getFederationLayer()
     * @generated
     */
	EReference getFederationLayer_DataSources();

	/**
     * Returns the meta object for class '{@link com.sap.datafederator.consumption.DataSource <em>Data Source</em>}'.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @return the meta object for class '<em>Data Source</em>'.
     * @see com.sap.datafederator.consumption.DataSource
     * @generated
     */
	EClass getDataSource();

	/**
     * Returns the meta object for the attribute '{@link com.sap.datafederator.consumption.DataSource#getCatalog <em>Catalog</em>}'.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @return the meta object for the attribute '<em>Catalog</em>'.
     * @see com.sap.datafederator.consumption.DataSource#getCatalog()
     * @see #getDataSource()
     * @generated
     */
	EAttribute getDataSource_Catalog();

	/**
     * Returns the meta object for the containment reference list '{@link com.sap.datafederator.consumption.DataSource#getTables <em>Tables</em>}'.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @return the meta object for the containment reference list '<em>Tables</em>'.
     * @see com.sap.datafederator.consumption.DataSource#getTables()
     * @see #getDataSource()
     * @generated
     */
	EReference getDataSource_Tables();

	/**
     * Returns the meta object for the attribute '{@link com.sap.datafederator.consumption.Table#getName <em>Name</em>}'.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @return the meta object for the attribute '<em>Name</em>'.
     * @see com.sap.datafederator.consumption.Table#getName()
     * @see #getTable()
     * @generated
     */
	EAttribute getTable_Name();

	/**
     * Returns the meta object for the attribute '{@link com.sap.datafederator.consumption.Table#getSchema <em>Schema</em>}'.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @return the meta object for the attribute '<em>Schema</em>'.
     * @see com.sap.datafederator.consumption.Table#getSchema()
     * @see #getTable()
     * @generated
     */
	EAttribute getTable_Schema();

	/**
     * Returns the meta object for the reference '{@link com.sap.datafederator.consumption.Table#getDataSource
     * <em>Data Source</em>}'.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @return the meta object for the reference '<em>Data Source</em>'.
     * @see com.sap.datafederator.consumption.Table#getDataSource()
     * @see #getTable()
     * @generated
     */
	EReference getTable_DataSource();

	/**
     * Returns the meta object for enum '{@link com.sap.datafederator.consumption.InputStatus <em>Input Status</em>}'.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @return the meta object for enum '<em>Input Status</em>'.
     * @see com.sap.datafederator.consumption.InputStatus
     * @generated
     */
	EEnum getInputStatus();

	/**
	 * Returns the meta object for enum '{@link com.sap.datafederator.consumption.Type <em>Type</em>}'. <!--
	 * begin-user-doc --> <!-- end-user-doc -->
	 *
	 * @return the meta object for enum '<em>Type</em>'.
	 * @see com.sap.datafederator.consumption.Type
	 * @generated
	 */
	EEnum getType();

	/**
	 * Returns the factory that creates the instances of the model. <!--
	 * begin-user-doc --> <!-- end-user-doc -->
	 *
	 * @return the factory that creates the instances of the model.
	 * @generated
	 */
	ConsumptionFactory getConsumptionFactory();

	/**
	 * <!-- begin-user-doc --> Defines literals for the meta objects that
	 * represent
	 * <ul>
	 * <li>each class,</li>
	 * <li>each feature of each class,</li>
	 * <li>each enum,</li>
	 * <li>and each data type</li>
	 * </ul>
	 * <!-- end-user-doc -->
	 *
	 * @generated
	 */
	interface Literals {
		/**
         * The meta object literal for the '{@link com.sap.datafederator.consumption.impl.ColumnImpl <em>Column</em>}'
         * class.
         * <!-- begin-user-doc -->
         * <!-- end-user-doc -->
         * @see com.sap.datafederator.consumption.impl.ColumnImpl
         * @see com.sap.datafederator.consumption.impl.ConsumptionPackageImpl#getColumn()
         * @generated
         */
		EClass COLUMN = eINSTANCE.getColumn();

		/**
		 * The meta object literal for the '<em><b>Name</b></em>' attribute
		 * feature. <!-- begin-user-doc --> <!-- end-user-doc -->
		 *
		 * @generated
		 */
		EAttribute COLUMN__NAME = eINSTANCE.getColumn_Name();

		/**
		 * The meta object literal for the '<em><b>Type</b></em>' attribute
		 * feature. <!-- begin-user-doc --> <!-- end-user-doc -->
		 *
		 * @generated
		 */
		EAttribute COLUMN__TYPE = eINSTANCE.getColumn_Type();

		/**
		 * The meta object literal for the '<em><b>Input Status</b></em>' attribute feature. <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 *
		 * @generated
		 */
		EAttribute COLUMN__INPUT_STATUS = eINSTANCE.getColumn_InputStatus();

		/**
		 * The meta object literal for the '<em><b>Size</b></em>' attribute
		 * feature. <!-- begin-user-doc --> <!-- end-user-doc -->
		 *
		 * @generated
		 */
		EAttribute COLUMN__SIZE = eINSTANCE.getColumn_Size();

		/**
     * The meta object literal for the '<em><b>Scale</b></em>' attribute feature.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @generated
     */
		EAttribute COLUMN__SCALE = eINSTANCE.getColumn_Scale();

		/**
     * The meta object literal for the '<em><b>Is Nullable</b></em>' attribute feature.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @generated
     */
		EAttribute COLUMN__IS_NULLABLE = eINSTANCE.getColumn_IsNullable();

		/**
		 * The meta object literal for the '<em><b>Description</b></em>'
		 * attribute feature. <!-- begin-user-doc --> <!-- end-user-doc -->
		 *
		 * @generated
		 */
		EAttribute COLUMN__DESCRIPTION = eINSTANCE.getColumn_Description();

		/**
         * The meta object literal for the '{@link com.sap.datafederator.consumption.impl.ViewImpl <em>View</em>}' class.
         * <!-- begin-user-doc -->
         * <!-- end-user-doc -->
         * @see com.sap.datafederator.consumption.impl.ViewImpl
         * @see com.sap.datafederator.consumption.impl.ConsumptionPackageImpl#getView()
         * @generated
         */
		EClass VIEW = eINSTANCE.getView();

		/**
         * The meta object literal for the '<em><b>Name</b></em>' attribute feature.
         * <!-- begin-user-doc -->
         * <!-- end-user-doc -->
         * @generated
         */
		EAttribute VIEW__NAME = eINSTANCE.getView_Name();

		/**
         * The meta object literal for the '<em><b>Schema</b></em>' attribute feature.
         * <!-- begin-user-doc -->
         * <!-- end-user-doc -->
         * @generated
         */
		EAttribute VIEW__SCHEMA = eINSTANCE.getView_Schema();

		/**
         * The meta object literal for the '<em><b>Definition</b></em>' attribute feature.
         * <!-- begin-user-doc -->
         * <!-- end-user-doc -->
         * @generated
         */
		EAttribute VIEW__DEFINITION = eINSTANCE.getView_Definition();

		/**
         * The meta object literal for the '<em><b>Description</b></em>' attribute feature.
         * <!-- begin-user-doc -->
         * <!-- end-user-doc -->
         * @generated
         */
		EAttribute VIEW__DESCRIPTION = eINSTANCE.getView_Description();

		/**
         * The meta object literal for the '<em><b>Columns</b></em>' containment reference
         * list feature.
         * <!-- begin-user-doc -->
         * <!-- end-user-doc -->
         * @generated
         */
		EReference VIEW__COLUMNS = eINSTANCE.getView_Columns();

		/**
         * The meta object literal for the '<em><b>Table Contributors</b></em>' reference list
         * feature.
         * <!-- begin-user-doc -->
         * <!-- end-user-doc -->
         * @generated
         */
		EReference VIEW__TABLE_CONTRIBUTORS = eINSTANCE.getView_TableContributors();

		/**
         * The meta object literal for the '<em><b>View Contributors</b></em>' reference
         * list feature.
         * <!-- begin-user-doc -->
         * <!-- end-user-doc -->
         * @generated
         */
		EReference VIEW__VIEW_CONTRIBUTORS = eINSTANCE.getView_ViewContributors();

		/**
         * The meta object literal for the '<em><b>Is Visible</b></em>' attribute feature.
         * <!-- begin-user-doc -->
         * <!-- end-user-doc -->
         * @generated
         */
		EAttribute VIEW__IS_VISIBLE = eINSTANCE.getView_IsVisible();

		/**
         * The meta object literal for the '{@link com.sap.datafederator.consumption.impl.TableImpl <em>Table</em>}' class.
         * <!-- begin-user-doc -->
         * <!-- end-user-doc -->
         * @see com.sap.datafederator.consumption.impl.TableImpl
         * @see com.sap.datafederator.consumption.impl.ConsumptionPackageImpl#getTable()
         * @generated
         */
		EClass TABLE = eINSTANCE.getTable();

		/**
		 * The meta object literal for the '<em><b>Columns</b></em>' reference
		 * list feature. <!-- begin-user-doc --> <!-- end-user-doc -->
		 *
		 * @generated
		 */
		EReference TABLE__COLUMNS = eINSTANCE.getTable_Columns();

		/**
         * The meta object literal for the '{@link com.sap.datafederator.consumption.impl.FederationLayerImpl <em>Federation Layer</em>}' class.
         * <!-- begin-user-doc -->
         * <!-- end-user-doc -->
         * @see com.sap.datafederator.consumption.impl.FederationLayerImpl
         * @see com.sap.datafederator.consumption.impl.ConsumptionPackageImpl#getFederationLayer()
         * @generated
         */
		EClass FEDERATION_LAYER = eINSTANCE.getFederationLayer();

		/**
         * The meta object literal for the '<em><b>ID</b></em>' attribute feature.
         * <!-- begin-user-doc -->
         * <!-- end-user-doc -->
         * @generated
         */
		EAttribute FEDERATION_LAYER__ID = eINSTANCE.getFederationLayer_ID();

		/**
         * The meta object literal for the '<em><b>Views</b></em>' containment reference list feature.
         * <!-- begin-user-doc -->
         * <!-- end-user-doc -->
         * @generated
         */
		EReference FEDERATION_LAYER__VIEWS = eINSTANCE.getFederationLayer_Views();

		/**
         * The meta object literal for the '<em><b>Data Sources</b></em>' containment reference list feature.
         * <!-- begin-user-doc -->
         * <!-- end-user-doc -->
         * @generated
         */
		EReference FEDERATION_LAYER__DATA_SOURCES = eINSTANCE.getFederationLayer_DataSources();

		/**
         * The meta object literal for the '{@link com.sap.datafederator.consumption.impl.DataSourceImpl <em>Data Source</em>}' class.
         * <!-- begin-user-doc -->
         * <!-- end-user-doc -->
         * @see com.sap.datafederator.consumption.impl.DataSourceImpl
         * @see com.sap.datafederator.consumption.impl.ConsumptionPackageImpl#getDataSource()
         * @generated
         */
		EClass DATA_SOURCE = eINSTANCE.getDataSource();

		/**
         * The meta object literal for the '<em><b>Catalog</b></em>' attribute feature.
         * <!-- begin-user-doc -->
         * <!-- end-user-doc -->
         * @generated
         */
		EAttribute DATA_SOURCE__CATALOG = eINSTANCE.getDataSource_Catalog();

		/**
         * The meta object literal for the '<em><b>Tables</b></em>' containment reference list feature.
         * <!-- begin-user-doc -->
         * <!-- end-user-doc -->
         * @generated
         */
		EReference DATA_SOURCE__TABLES = eINSTANCE.getDataSource_Tables();

		/**
         * The meta object literal for the '<em><b>Name</b></em>' attribute feature.
         * <!-- begin-user-doc -->
         * <!-- end-user-doc -->
         * @generated
         */
		EAttribute TABLE__NAME = eINSTANCE.getTable_Name();

		/**
         * The meta object literal for the '<em><b>Schema</b></em>' attribute feature.
         * <!-- begin-user-doc -->
         * <!-- end-user-doc -->
         * @generated
         */
		EAttribute TABLE__SCHEMA = eINSTANCE.getTable_Schema();

		/**
         * The meta object literal for the '<em><b>Data Source</b></em>' reference feature.
         * <!-- begin-user-doc -->
         * <!-- end-user-doc -->
         * @generated
         */
		EReference TABLE__DATA_SOURCE = eINSTANCE.getTable_DataSource();

		/**
         * The meta object literal for the '{@link com.sap.datafederator.consumption.InputStatus <em>Input Status</em>}' enum.
         * <!-- begin-user-doc -->
         * <!-- end-user-doc -->
         * @see com.sap.datafederator.consumption.InputStatus
         * @see com.sap.datafederator.consumption.impl.ConsumptionPackageImpl#getInputStatus()
         * @generated
         */
		EEnum INPUT_STATUS = eINSTANCE.getInputStatus();

		/**
		 * The meta object literal for the '{@link com.sap.datafederator.consumption.Type <em>Type</em>}' enum.
		 * <!-- begin-user-doc --> <!-- end-user-doc -->
		 *
		 * @see com.sap.datafederator.consumption.Type
		 * @see com.sap.datafederator.consumption.impl.ConsumptionPackageImpl#getType()
		 * @generated
		 */
		EEnum TYPE = eINSTANCE.getType();

	}

} // ConsumptionPackage
