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

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.impl.EFactoryImpl;

/**
 * <!-- begin-user-doc -->
 * An implementation of the model <b>Factory</b>.
 * <!-- end-user-doc -->
 * @generated
 */
public class ConsumptionFactoryImpl extends EFactoryImpl implements ConsumptionFactory {
	/**
	 * Creates the default factory implementation, unless one is already registered for the
	 * package's namespace URI.
	 * @generated
	 */
	public static ConsumptionFactory init() {
		ConsumptionFactory theConsumptionFactory = (ConsumptionFactory)EPackage.Registry.INSTANCE.getEFactory(ConsumptionPackage.eNS_URI);
		if (theConsumptionFactory != null) {
			return theConsumptionFactory;
		}
		return new ConsumptionFactoryImpl();
	}

	public ConsumptionFactoryImpl() {
		super();
	}

	@Override
	public EObject create(EClass eClass) {
		switch (eClass.getClassifierID()) {
			case ConsumptionPackage.COLUMN: return createColumn();
			case ConsumptionPackage.VIEW: return createView();
			case ConsumptionPackage.TABLE: return createTable();
			case ConsumptionPackage.FEDERATION_LAYER: return createFederationLayer();
			case ConsumptionPackage.DATA_SOURCE: return createDataSource();
			default:
				throw new IllegalArgumentException("The class '" + eClass.getName() + "' is not a valid classifier");
		}
	}

	@Override
	public Object createFromString(EDataType eDataType, String initialValue) {
		switch (eDataType.getClassifierID()) {
			case ConsumptionPackage.INPUT_STATUS:
				InputStatus inputStatus = InputStatus.get(initialValue);
				if (inputStatus == null) throw new IllegalArgumentException("The value '" + initialValue + "' is not a valid enumerator of '" + eDataType.getName() + "'");
				return inputStatus;
			case ConsumptionPackage.TYPE:
				Type type = Type.get(initialValue);
				if (type == null) throw new IllegalArgumentException("The value '" + initialValue + "' is not a valid enumerator of '" + eDataType.getName() + "'");
				return type;
			default:
				throw new IllegalArgumentException("The datatype '" + eDataType.getName() + "' is not a valid classifier");
		}
	}

	@Override
	public String convertToString(EDataType eDataType, Object instanceValue) {
		switch (eDataType.getClassifierID()) {
			case ConsumptionPackage.INPUT_STATUS:
			case ConsumptionPackage.TYPE:
				return instanceValue == null ? null : instanceValue.toString();
			default:
				throw new IllegalArgumentException("The datatype '" + eDataType.getName() + "' is not a valid classifier");
		}
	}

	public Column createColumn() {
		return new ColumnImpl();
	}

	public View createView() {
		return new ViewImpl();
	}

	public Table createTable() {
		return new TableImpl();
	}

	public FederationLayer createFederationLayer() {
		return new FederationLayerImpl();
	}

	public DataSource createDataSource() {
		return new DataSourceImpl();
	}

	public ConsumptionPackage getConsumptionPackage() {
		return (ConsumptionPackage)getEPackage();
	}

} //ConsumptionFactoryImpl
