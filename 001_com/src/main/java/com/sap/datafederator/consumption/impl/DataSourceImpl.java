package com.sap.datafederator.consumption.impl;

import com.sap.datafederator.consumption.ConsumptionPackage;
import com.sap.datafederator.consumption.DataSource;
import com.sap.datafederator.consumption.Table;

import java.util.Collection;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.impl.EObjectImpl;
import org.eclipse.emf.ecore.util.EObjectContainmentWithInverseEList;
import org.eclipse.emf.ecore.util.InternalEList;

/**
 * <!-- begin-user-doc -->
 * An implementation of the model object '<em><b>Data Source</b></em>'.
 * The tables are contained, with {@link Table#getDataSource()} as the opposite.
 * <!-- end-user-doc -->
 * <p>
 * The following features are implemented:
 * <ul>
 *   <li>{@link com.sap.datafederator.consumption.impl.DataSourceImpl#getCatalog <em>Catalog</em>}</li>
 *   <li>{@link com.sap.datafederator.consumption.impl.DataSourceImpl#getTables <em>Tables</em>}</li>
 * </ul>
 * </p>
 *
 * @generated
 */
public class DataSourceImpl extends EObjectImpl implements DataSource {
	/**
	 * The default value of the '{@link #getCatalog() <em>Catalog</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final String CATALOG_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getCatalog() <em>Catalog</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected String catalog = CATALOG_EDEFAULT;

	/**
	 * The cached value of the '{@link #getTables() <em>Tables</em>}' containment reference list.
	 * @generated
	 * @ordered
	 */
	protected EList<Table> tables;

	protected DataSourceImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return ConsumptionPackage.Literals.DATA_SOURCE;
	}

	public String getCatalog() {
		return catalog;
	}

	public void setCatalog(String newCatalog) {
		String oldCatalog = catalog;
		catalog = newCatalog;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, ConsumptionPackage.DATA_SOURCE__CATALOG, oldCatalog, catalog));
	}

	public EList<Table> getTables() {
		if (tables == null) {
			tables = new EObjectContainmentWithInverseEList<Table>(Table.class, this, ConsumptionPackage.DATA_SOURCE__TABLES, ConsumptionPackage.TABLE__DATA_SOURCE);
		}
		return tables;
	}

	@SuppressWarnings("unchecked")
	@Override
	public NotificationChain eInverseAdd(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case ConsumptionPackage.DATA_SOURCE__TABLES:
				return ((InternalEList<InternalEObject>)(InternalEList<?>)getTables()).basicAdd(otherEnd, msgs);
		}
		return super.eInverseAdd(otherEnd, featureID, msgs);
	}

	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case ConsumptionPackage.DATA_SOURCE__TABLES:
				return ((InternalEList<?>)getTables()).basicRemove(otherEnd, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case ConsumptionPackage.DATA_SOURCE__CATALOG:
				return getCatalog();
			case ConsumptionPackage.DATA_SOURCE__TABLES:
				return getTables();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case ConsumptionPackage.DATA_SOURCE__CATALOG:
				setCatalog((String)newValue);
				return;
			case ConsumptionPackage.DATA_SOURCE__TABLES:
				getTables().clear();
				getTables().addAll((Collection<? extends Table>)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case ConsumptionPackage.DATA_SOURCE__CATALOG:
				setCatalog(CATALOG_EDEFAULT);
				return;
			case ConsumptionPackage.DATA_SOURCE__TABLES:
				getTables().clear();
				return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case ConsumptionPackage.DATA_SOURCE__CATALOG:
				return CATALOG_EDEFAULT == null ? catalog != null : !CATALOG_EDEFAULT.equals(catalog);
			case ConsumptionPackage.DATA_SOURCE__TABLES:
				return tables != null && !tables.isEmpty();
		}
		return super.eIsSet(featureID);
	}

	@Override
	public String toString() {
		if (eIsProxy()) return super.toString();

		StringBuffer result = new StringBuffer(super.toString());
		result.append(" (catalog: ");
		result.append(catalog);
		result.append(')');
		return result.toString();
	}

} //DataSourceImpl
