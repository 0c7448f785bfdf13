package com.sap.datafederator.consumption.impl;

import com.sap.datafederator.consumption.Column;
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
import org.eclipse.emf.ecore.util.EObjectContainmentEList;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.util.InternalEList;

/**
 * <!-- begin-user-doc -->
 * An implementation of the model object '<em><b>Table</b></em>'.
 * The columns are contained by the table (otherwise they would live in no resource and could not be
 * saved); the data source is the container, the opposite of {@link DataSource#getTables()}.
 * <!-- end-user-doc -->
 * <p>
 * The following features are implemented:
 * <ul>
 *   <li>{@link com.sap.datafederator.consumption.impl.TableImpl#getName <em>Name</em>}</li>
 *   <li>{@link com.sap.datafederator.consumption.impl.TableImpl#getSchema <em>Schema</em>}</li>
 *   <li>{@link com.sap.datafederator.consumption.impl.TableImpl#getDataSource <em>Data Source</em>}</li>
 *   <li>{@link com.sap.datafederator.consumption.impl.TableImpl#getColumns <em>Columns</em>}</li>
 * </ul>
 * </p>
 *
 * @generated
 */
public class TableImpl extends EObjectImpl implements Table {
	/**
	 * The default value of the '{@link #getName() <em>Name</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final String NAME_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getName() <em>Name</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected String name = NAME_EDEFAULT;

	/**
	 * The default value of the '{@link #getSchema() <em>Schema</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final String SCHEMA_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getSchema() <em>Schema</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected String schema = SCHEMA_EDEFAULT;

	/**
	 * The cached value of the '{@link #getColumns() <em>Columns</em>}' containment reference list.
	 * @generated
	 * @ordered
	 */
	protected EList<Column> columns;

	protected TableImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return ConsumptionPackage.Literals.TABLE;
	}

	public EList<Column> getColumns() {
		if (columns == null) {
			columns = new EObjectContainmentEList<Column>(Column.class, this, ConsumptionPackage.TABLE__COLUMNS);
		}
		return columns;
	}

	public String getName() {
		return name;
	}

	public void setName(String newName) {
		String oldName = name;
		name = newName;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, ConsumptionPackage.TABLE__NAME, oldName, name));
	}

	public String getSchema() {
		return schema;
	}

	public void setSchema(String newSchema) {
		String oldSchema = schema;
		schema = newSchema;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, ConsumptionPackage.TABLE__SCHEMA, oldSchema, schema));
	}

	public DataSource getDataSource() {
		if (eContainerFeatureID() != ConsumptionPackage.TABLE__DATA_SOURCE) return null;
		return (DataSource)eInternalContainer();
	}

	public NotificationChain basicSetDataSource(DataSource newDataSource, NotificationChain msgs) {
		msgs = eBasicSetContainer((InternalEObject)newDataSource, ConsumptionPackage.TABLE__DATA_SOURCE, msgs);
		return msgs;
	}

	public void setDataSource(DataSource newDataSource) {
		if (newDataSource != eInternalContainer() || (eContainerFeatureID() != ConsumptionPackage.TABLE__DATA_SOURCE && newDataSource != null)) {
			if (EcoreUtil.isAncestor(this, newDataSource))
				throw new IllegalArgumentException("Recursive containment not allowed for " + toString());
			NotificationChain msgs = null;
			if (eInternalContainer() != null)
				msgs = eBasicRemoveFromContainer(msgs);
			if (newDataSource != null)
				msgs = ((InternalEObject)newDataSource).eInverseAdd(this, ConsumptionPackage.DATA_SOURCE__TABLES, DataSource.class, msgs);
			msgs = basicSetDataSource(newDataSource, msgs);
			if (msgs != null) msgs.dispatch();
		}
		else if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, ConsumptionPackage.TABLE__DATA_SOURCE, newDataSource, newDataSource));
	}

	@Override
	public NotificationChain eInverseAdd(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case ConsumptionPackage.TABLE__DATA_SOURCE:
				if (eInternalContainer() != null)
					msgs = eBasicRemoveFromContainer(msgs);
				return basicSetDataSource((DataSource)otherEnd, msgs);
		}
		return super.eInverseAdd(otherEnd, featureID, msgs);
	}

	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case ConsumptionPackage.TABLE__DATA_SOURCE:
				return basicSetDataSource(null, msgs);
			case ConsumptionPackage.TABLE__COLUMNS:
				return ((InternalEList<?>)getColumns()).basicRemove(otherEnd, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	@Override
	public NotificationChain eBasicRemoveFromContainerFeature(NotificationChain msgs) {
		switch (eContainerFeatureID()) {
			case ConsumptionPackage.TABLE__DATA_SOURCE:
				return eInternalContainer().eInverseRemove(this, ConsumptionPackage.DATA_SOURCE__TABLES, DataSource.class, msgs);
		}
		return super.eBasicRemoveFromContainerFeature(msgs);
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case ConsumptionPackage.TABLE__NAME:
				return getName();
			case ConsumptionPackage.TABLE__SCHEMA:
				return getSchema();
			case ConsumptionPackage.TABLE__DATA_SOURCE:
				return getDataSource();
			case ConsumptionPackage.TABLE__COLUMNS:
				return getColumns();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case ConsumptionPackage.TABLE__NAME:
				setName((String)newValue);
				return;
			case ConsumptionPackage.TABLE__SCHEMA:
				setSchema((String)newValue);
				return;
			case ConsumptionPackage.TABLE__DATA_SOURCE:
				setDataSource((DataSource)newValue);
				return;
			case ConsumptionPackage.TABLE__COLUMNS:
				getColumns().clear();
				getColumns().addAll((Collection<? extends Column>)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case ConsumptionPackage.TABLE__NAME:
				setName(NAME_EDEFAULT);
				return;
			case ConsumptionPackage.TABLE__SCHEMA:
				setSchema(SCHEMA_EDEFAULT);
				return;
			case ConsumptionPackage.TABLE__DATA_SOURCE:
				setDataSource((DataSource)null);
				return;
			case ConsumptionPackage.TABLE__COLUMNS:
				getColumns().clear();
				return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case ConsumptionPackage.TABLE__NAME:
				return NAME_EDEFAULT == null ? name != null : !NAME_EDEFAULT.equals(name);
			case ConsumptionPackage.TABLE__SCHEMA:
				return SCHEMA_EDEFAULT == null ? schema != null : !SCHEMA_EDEFAULT.equals(schema);
			case ConsumptionPackage.TABLE__DATA_SOURCE:
				return getDataSource() != null;
			case ConsumptionPackage.TABLE__COLUMNS:
				return columns != null && !columns.isEmpty();
		}
		return super.eIsSet(featureID);
	}

	@Override
	public String toString() {
		if (eIsProxy()) return super.toString();

		StringBuffer result = new StringBuffer(super.toString());
		result.append(" (name: ");
		result.append(name);
		result.append(", schema: ");
		result.append(schema);
		result.append(')');
		return result.toString();
	}

} //TableImpl
