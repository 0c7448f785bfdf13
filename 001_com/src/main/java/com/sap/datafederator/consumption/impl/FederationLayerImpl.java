package com.sap.datafederator.consumption.impl;

import com.sap.datafederator.consumption.ConsumptionPackage;
import com.sap.datafederator.consumption.DataSource;
import com.sap.datafederator.consumption.FederationLayer;
import com.sap.datafederator.consumption.View;

import java.util.Collection;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.impl.EObjectImpl;
import org.eclipse.emf.ecore.util.EObjectContainmentEList;
import org.eclipse.emf.ecore.util.InternalEList;

/**
 * <!-- begin-user-doc -->
 * An implementation of the model object '<em><b>Federation Layer</b></em>'.
 * <!-- end-user-doc -->
 * <p>
 * The following features are implemented:
 * <ul>
 *   <li>{@link com.sap.datafederator.consumption.impl.FederationLayerImpl#getID <em>ID</em>}</li>
 *   <li>{@link com.sap.datafederator.consumption.impl.FederationLayerImpl#getViews <em>Views</em>}</li>
 *   <li>{@link com.sap.datafederator.consumption.impl.FederationLayerImpl#getDataSources <em>Data Sources</em>}</li>
 * </ul>
 * </p>
 *
 * @generated
 */
public class FederationLayerImpl extends EObjectImpl implements FederationLayer {
	/**
	 * The default value of the '{@link #getID() <em>ID</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final String ID_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getID() <em>ID</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected String iD = ID_EDEFAULT;

	/**
	 * The cached value of the '{@link #getViews() <em>Views</em>}' containment reference list.
	 * @generated
	 * @ordered
	 */
	protected EList<View> views;

	/**
	 * The cached value of the '{@link #getDataSources() <em>Data Sources</em>}' containment reference list.
	 * @generated
	 * @ordered
	 */
	protected EList<DataSource> dataSources;

	protected FederationLayerImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return ConsumptionPackage.Literals.FEDERATION_LAYER;
	}

	public String getID() {
		return iD;
	}

	public void setID(String newID) {
		String oldID = iD;
		iD = newID;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, ConsumptionPackage.FEDERATION_LAYER__ID, oldID, iD));
	}

	public EList<View> getViews() {
		if (views == null) {
			views = new EObjectContainmentEList<View>(View.class, this, ConsumptionPackage.FEDERATION_LAYER__VIEWS);
		}
		return views;
	}

	public EList<DataSource> getDataSources() {
		if (dataSources == null) {
			dataSources = new EObjectContainmentEList<DataSource>(DataSource.class, this, ConsumptionPackage.FEDERATION_LAYER__DATA_SOURCES);
		}
		return dataSources;
	}

	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case ConsumptionPackage.FEDERATION_LAYER__VIEWS:
				return ((InternalEList<?>)getViews()).basicRemove(otherEnd, msgs);
			case ConsumptionPackage.FEDERATION_LAYER__DATA_SOURCES:
				return ((InternalEList<?>)getDataSources()).basicRemove(otherEnd, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case ConsumptionPackage.FEDERATION_LAYER__ID:
				return getID();
			case ConsumptionPackage.FEDERATION_LAYER__VIEWS:
				return getViews();
			case ConsumptionPackage.FEDERATION_LAYER__DATA_SOURCES:
				return getDataSources();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case ConsumptionPackage.FEDERATION_LAYER__ID:
				setID((String)newValue);
				return;
			case ConsumptionPackage.FEDERATION_LAYER__VIEWS:
				getViews().clear();
				getViews().addAll((Collection<? extends View>)newValue);
				return;
			case ConsumptionPackage.FEDERATION_LAYER__DATA_SOURCES:
				getDataSources().clear();
				getDataSources().addAll((Collection<? extends DataSource>)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case ConsumptionPackage.FEDERATION_LAYER__ID:
				setID(ID_EDEFAULT);
				return;
			case ConsumptionPackage.FEDERATION_LAYER__VIEWS:
				getViews().clear();
				return;
			case ConsumptionPackage.FEDERATION_LAYER__DATA_SOURCES:
				getDataSources().clear();
				return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case ConsumptionPackage.FEDERATION_LAYER__ID:
				return ID_EDEFAULT == null ? iD != null : !ID_EDEFAULT.equals(iD);
			case ConsumptionPackage.FEDERATION_LAYER__VIEWS:
				return views != null && !views.isEmpty();
			case ConsumptionPackage.FEDERATION_LAYER__DATA_SOURCES:
				return dataSources != null && !dataSources.isEmpty();
		}
		return super.eIsSet(featureID);
	}

	@Override
	public String toString() {
		if (eIsProxy()) return super.toString();

		StringBuffer result = new StringBuffer(super.toString());
		result.append(" (ID: ");
		result.append(iD);
		result.append(')');
		return result.toString();
	}

} //FederationLayerImpl
