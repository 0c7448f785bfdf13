package com.sap.datafederator.consumption.util;

import com.sap.datafederator.consumption.Column;
import com.sap.datafederator.consumption.ConsumptionPackage;
import com.sap.datafederator.consumption.DataSource;
import com.sap.datafederator.consumption.FederationLayer;
import com.sap.datafederator.consumption.Table;
import com.sap.datafederator.consumption.View;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.util.Switch;

/**
 * <!-- begin-user-doc -->
 * The <b>Switch</b> for the model's inheritance hierarchy.
 * It supports the call {@link #doSwitch(EObject) doSwitch(object)}
 * to invoke the <code>caseXXX</code> method for each class of the model;
 * when a <code>caseXXX</code> returns null, {@link #defaultCase(EObject)} is used.
 * <!-- end-user-doc -->
 * @see com.sap.datafederator.consumption.ConsumptionPackage
 * @generated
 */
public class ConsumptionSwitch<T> extends Switch<T> {
	/**
	 * The cached model package.
	 * @generated
	 */
	protected static ConsumptionPackage modelPackage;

	public ConsumptionSwitch() {
		if (modelPackage == null) {
			modelPackage = ConsumptionPackage.eINSTANCE;
		}
	}

	@Override
	protected boolean isSwitchFor(EPackage ePackage) {
		return ePackage == modelPackage;
	}

	@Override
	protected T doSwitch(int classifierID, EObject theEObject) {
		T result;
		switch (classifierID) {
			case ConsumptionPackage.COLUMN:
				result = caseColumn((Column)theEObject);
				break;
			case ConsumptionPackage.VIEW:
				result = caseView((View)theEObject);
				break;
			case ConsumptionPackage.TABLE:
				result = caseTable((Table)theEObject);
				break;
			case ConsumptionPackage.FEDERATION_LAYER:
				result = caseFederationLayer((FederationLayer)theEObject);
				break;
			case ConsumptionPackage.DATA_SOURCE:
				result = caseDataSource((DataSource)theEObject);
				break;
			default:
				return defaultCase(theEObject);
		}
		if (result == null) result = defaultCase(theEObject);
		return result;
	}

	public T caseColumn(Column object) {
		return null;
	}

	public T caseView(View object) {
		return null;
	}

	public T caseTable(Table object) {
		return null;
	}

	public T caseFederationLayer(FederationLayer object) {
		return null;
	}

	public T caseDataSource(DataSource object) {
		return null;
	}

	@Override
	public T defaultCase(EObject object) {
		return null;
	}

} //ConsumptionSwitch
