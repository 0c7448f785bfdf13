package com.sap.datafederator.consumption.impl;

import com.sap.datafederator.consumption.Column;
import com.sap.datafederator.consumption.ConsumptionFactory;
import com.sap.datafederator.consumption.ConsumptionPackage;
import com.sap.datafederator.consumption.DataSource;
import com.sap.datafederator.consumption.FederationLayer;
import com.sap.datafederator.consumption.InputStatus;
import com.sap.datafederator.consumption.Table;
import com.sap.datafederator.consumption.Type;
import com.sap.datafederator.consumption.View;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.impl.EPackageImpl;

/**
 * <!-- begin-user-doc -->
 * An implementation of the model <b>Package</b>.
 * The classifiers and their features are created in the order of the ids that
 * {@link ConsumptionPackage} fixes, since EMF numbers them by order of creation.
 * <!-- end-user-doc -->
 * @see com.sap.datafederator.consumption.ConsumptionFactory
 * @generated
 */
public class ConsumptionPackageImpl extends EPackageImpl implements ConsumptionPackage {
	private EClass columnEClass = null;

	private EClass viewEClass = null;

	private EClass tableEClass = null;

	private EClass federationLayerEClass = null;

	private EClass dataSourceEClass = null;

	private EEnum inputStatusEEnum = null;

	private EEnum typeEEnum = null;

	/**
	 * Creates an instance of the model <b>Package</b>, registered with
	 * {@link org.eclipse.emf.ecore.EPackage.Registry EPackage.Registry} by the package
	 * package URI value.
	 * @see #init()
	 * @generated
	 */
	private ConsumptionPackageImpl() {
		super(eNS_URI, ConsumptionFactory.eINSTANCE);
	}

	private static boolean isInited = false;

	/**
	 * Creates, registers, and initializes the <b>Package</b> for this model, and for any others
	 * upon which it depends. The package is registered globally, which the XMI string loader of
	 * ConsumptionTools relies on.
	 * @see #eNS_URI
	 * @generated
	 */
	public static ConsumptionPackage init() {
		if (isInited) return (ConsumptionPackage)EPackage.Registry.INSTANCE.getEPackage(ConsumptionPackage.eNS_URI);

		ConsumptionPackageImpl theConsumptionPackage = (ConsumptionPackageImpl)(EPackage.Registry.INSTANCE.get(eNS_URI) instanceof ConsumptionPackageImpl ? EPackage.Registry.INSTANCE.get(eNS_URI) : new ConsumptionPackageImpl());

		isInited = true;

		theConsumptionPackage.createPackageContents();
		theConsumptionPackage.initializePackageContents();
		theConsumptionPackage.freeze();

		EPackage.Registry.INSTANCE.put(ConsumptionPackage.eNS_URI, theConsumptionPackage);
		return theConsumptionPackage;
	}

	public EClass getColumn() {
		return columnEClass;
	}

	public EAttribute getColumn_Name() {
		return (EAttribute)columnEClass.getEStructuralFeatures().get(0);
	}

	public EAttribute getColumn_Type() {
		return (EAttribute)columnEClass.getEStructuralFeatures().get(1);
	}

	public EAttribute getColumn_InputStatus() {
		return (EAttribute)columnEClass.getEStructuralFeatures().get(2);
	}

	public EAttribute getColumn_Size() {
		return (EAttribute)columnEClass.getEStructuralFeatures().get(3);
	}

	public EAttribute getColumn_Scale() {
		return (EAttribute)columnEClass.getEStructuralFeatures().get(4);
	}

	public EAttribute getColumn_IsNullable() {
		return (EAttribute)columnEClass.getEStructuralFeatures().get(5);
	}

	public EAttribute getColumn_Description() {
		return (EAttribute)columnEClass.getEStructuralFeatures().get(6);
	}

	public EClass getView() {
		return viewEClass;
	}

	public EAttribute getView_Name() {
		return (EAttribute)viewEClass.getEStructuralFeatures().get(0);
	}

	public EAttribute getView_Schema() {
		return (EAttribute)viewEClass.getEStructuralFeatures().get(1);
	}

	public EAttribute getView_Definition() {
		return (EAttribute)viewEClass.getEStructuralFeatures().get(2);
	}

	public EAttribute getView_Description() {
		return (EAttribute)viewEClass.getEStructuralFeatures().get(3);
	}

	public EAttribute getView_IsVisible() {
		return (EAttribute)viewEClass.getEStructuralFeatures().get(4);
	}

	public EReference getView_Columns() {
		return (EReference)viewEClass.getEStructuralFeatures().get(5);
	}

	public EReference getView_TableContributors() {
		return (EReference)viewEClass.getEStructuralFeatures().get(6);
	}

	public EReference getView_ViewContributors() {
		return (EReference)viewEClass.getEStructuralFeatures().get(7);
	}

	public EClass getTable() {
		return tableEClass;
	}

	public EAttribute getTable_Name() {
		return (EAttribute)tableEClass.getEStructuralFeatures().get(0);
	}

	public EAttribute getTable_Schema() {
		return (EAttribute)tableEClass.getEStructuralFeatures().get(1);
	}

	public EReference getTable_DataSource() {
		return (EReference)tableEClass.getEStructuralFeatures().get(2);
	}

	public EReference getTable_Columns() {
		return (EReference)tableEClass.getEStructuralFeatures().get(3);
	}

	public EClass getFederationLayer() {
		return federationLayerEClass;
	}

	public EAttribute getFederationLayer_ID() {
		return (EAttribute)federationLayerEClass.getEStructuralFeatures().get(0);
	}

	public EReference getFederationLayer_Views() {
		return (EReference)federationLayerEClass.getEStructuralFeatures().get(1);
	}

	public EReference getFederationLayer_DataSources() {
		return (EReference)federationLayerEClass.getEStructuralFeatures().get(2);
	}

	public EClass getDataSource() {
		return dataSourceEClass;
	}

	public EAttribute getDataSource_Catalog() {
		return (EAttribute)dataSourceEClass.getEStructuralFeatures().get(0);
	}

	public EReference getDataSource_Tables() {
		return (EReference)dataSourceEClass.getEStructuralFeatures().get(1);
	}

	public EEnum getInputStatus() {
		return inputStatusEEnum;
	}

	public EEnum getType() {
		return typeEEnum;
	}

	public ConsumptionFactory getConsumptionFactory() {
		return (ConsumptionFactory)getEFactoryInstance();
	}

	private boolean isCreated = false;

	/**
	 * Creates the meta-model objects for the package. This method is guarded to have no affect
	 * on any invocation but its first.
	 * @generated
	 */
	public void createPackageContents() {
		if (isCreated) return;
		isCreated = true;

		// Create classes and their features
		columnEClass = createEClass(COLUMN);
		createEAttribute(columnEClass, COLUMN__NAME);
		createEAttribute(columnEClass, COLUMN__TYPE);
		createEAttribute(columnEClass, COLUMN__INPUT_STATUS);
		createEAttribute(columnEClass, COLUMN__SIZE);
		createEAttribute(columnEClass, COLUMN__SCALE);
		createEAttribute(columnEClass, COLUMN__IS_NULLABLE);
		createEAttribute(columnEClass, COLUMN__DESCRIPTION);

		viewEClass = createEClass(VIEW);
		createEAttribute(viewEClass, VIEW__NAME);
		createEAttribute(viewEClass, VIEW__SCHEMA);
		createEAttribute(viewEClass, VIEW__DEFINITION);
		createEAttribute(viewEClass, VIEW__DESCRIPTION);
		createEAttribute(viewEClass, VIEW__IS_VISIBLE);
		createEReference(viewEClass, VIEW__COLUMNS);
		createEReference(viewEClass, VIEW__TABLE_CONTRIBUTORS);
		createEReference(viewEClass, VIEW__VIEW_CONTRIBUTORS);

		tableEClass = createEClass(TABLE);
		createEAttribute(tableEClass, TABLE__NAME);
		createEAttribute(tableEClass, TABLE__SCHEMA);
		createEReference(tableEClass, TABLE__DATA_SOURCE);
		createEReference(tableEClass, TABLE__COLUMNS);

		federationLayerEClass = createEClass(FEDERATION_LAYER);
		createEAttribute(federationLayerEClass, FEDERATION_LAYER__ID);
		createEReference(federationLayerEClass, FEDERATION_LAYER__VIEWS);
		createEReference(federationLayerEClass, FEDERATION_LAYER__DATA_SOURCES);

		dataSourceEClass = createEClass(DATA_SOURCE);
		createEAttribute(dataSourceEClass, DATA_SOURCE__CATALOG);
		createEReference(dataSourceEClass, DATA_SOURCE__TABLES);

		// Create enums
		inputStatusEEnum = createEEnum(INPUT_STATUS);
		typeEEnum = createEEnum(TYPE);
	}

	private boolean isInitialized = false;

	/**
	 * Complete the initialization of the package and its meta-model. This method is guarded to
	 * have no affect on any invocation but its first.
	 * @generated
	 */
	public void initializePackageContents() {
		if (isInitialized) return;
		isInitialized = true;

		// Initialize package
		setName(eNAME);
		setNsPrefix(eNS_PREFIX);
		setNsURI(eNS_URI);

		// Initialize classes and features; add operations and parameters
		initEClass(columnEClass, Column.class, "Column", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getColumn_Name(), ecorePackage.getEString(), "name", null, 0, 1, Column.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getColumn_Type(), this.getType(), "type", null, 0, 1, Column.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getColumn_InputStatus(), this.getInputStatus(), "inputStatus", "NONE", 0, 1, Column.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getColumn_Size(), ecorePackage.getEInt(), "size", null, 0, 1, Column.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getColumn_Scale(), ecorePackage.getEInt(), "scale", null, 0, 1, Column.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getColumn_IsNullable(), ecorePackage.getEBoolean(), "isNullable", null, 0, 1, Column.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getColumn_Description(), ecorePackage.getEString(), "description", null, 0, 1, Column.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(viewEClass, View.class, "View", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getView_Name(), ecorePackage.getEString(), "name", null, 0, 1, View.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getView_Schema(), ecorePackage.getEString(), "schema", null, 0, 1, View.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getView_Definition(), ecorePackage.getEString(), "definition", null, 0, 1, View.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getView_Description(), ecorePackage.getEString(), "description", null, 0, 1, View.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getView_IsVisible(), ecorePackage.getEBoolean(), "isVisible", null, 0, 1, View.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getView_Columns(), this.getColumn(), null, "columns", null, 0, -1, View.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getView_TableContributors(), this.getTable(), null, "tableContributors", null, 0, -1, View.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getView_ViewContributors(), this.getView(), null, "viewContributors", null, 0, -1, View.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(tableEClass, Table.class, "Table", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getTable_Name(), ecorePackage.getEString(), "name", null, 0, 1, Table.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getTable_Schema(), ecorePackage.getEString(), "schema", null, 0, 1, Table.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getTable_DataSource(), this.getDataSource(), this.getDataSource_Tables(), "dataSource", null, 0, 1, Table.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getTable_Columns(), this.getColumn(), null, "columns", null, 0, -1, Table.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(federationLayerEClass, FederationLayer.class, "FederationLayer", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getFederationLayer_ID(), ecorePackage.getEString(), "ID", null, 0, 1, FederationLayer.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getFederationLayer_Views(), this.getView(), null, "views", null, 0, -1, FederationLayer.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getFederationLayer_DataSources(), this.getDataSource(), null, "dataSources", null, 0, -1, FederationLayer.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(dataSourceEClass, DataSource.class, "DataSource", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getDataSource_Catalog(), ecorePackage.getEString(), "catalog", null, 0, 1, DataSource.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getDataSource_Tables(), this.getTable(), this.getTable_DataSource(), "tables", null, 0, -1, DataSource.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		// Initialize enums and add enum literals
		initEEnum(inputStatusEEnum, InputStatus.class, "InputStatus");
		addEEnumLiteral(inputStatusEEnum, InputStatus.NONE);
		addEEnumLiteral(inputStatusEEnum, InputStatus.MANDATORY);
		addEEnumLiteral(inputStatusEEnum, InputStatus.OPTIONAL);

		initEEnum(typeEEnum, Type.class, "Type");
		for (Type type : Type.VALUES) {
			addEEnumLiteral(typeEEnum, type);
		}

		// Create resource
		createResource(eNS_URI);
	}

} //ConsumptionPackageImpl
