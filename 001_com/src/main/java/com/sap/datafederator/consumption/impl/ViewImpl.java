package com.sap.datafederator.consumption.impl;

import com.sap.datafederator.consumption.Column;
import com.sap.datafederator.consumption.ConsumptionPackage;
import com.sap.datafederator.consumption.Table;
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
import org.eclipse.emf.ecore.util.EObjectResolvingEList;
import org.eclipse.emf.ecore.util.InternalEList;

/**
 * <!-- begin-user-doc -->
 * An implementation of the model object '<em><b>View</b></em>'.
 * <!-- end-user-doc -->
 * <p>
 * The following features are implemented:
 * <ul>
 *   <li>{@link com.sap.datafederator.consumption.impl.ViewImpl#getName <em>Name</em>}</li>
 *   <li>{@link com.sap.datafederator.consumption.impl.ViewImpl#getSchema <em>Schema</em>}</li>
 *   <li>{@link com.sap.datafederator.consumption.impl.ViewImpl#getDefinition <em>Definition</em>}</li>
 *   <li>{@link com.sap.datafederator.consumption.impl.ViewImpl#getDescription <em>Description</em>}</li>
 *   <li>{@link com.sap.datafederator.consumption.impl.ViewImpl#isIsVisible <em>Is Visible</em>}</li>
 *   <li>{@link com.sap.datafederator.consumption.impl.ViewImpl#getColumns <em>Columns</em>}</li>
 *   <li>{@link com.sap.datafederator.consumption.impl.ViewImpl#getTableContributors <em>Table Contributors</em>}</li>
 *   <li>{@link com.sap.datafederator.consumption.impl.ViewImpl#getViewContributors <em>View Contributors</em>}</li>
 * </ul>
 * </p>
 *
 * @generated
 */
public class ViewImpl extends EObjectImpl implements View {
	/**
	 * The default value of the '{@link #getName() <em>Name</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getName()
	 * @generated
	 * @ordered
	 */
	protected static final String NAME_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getName() <em>Name</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getName()
	 * @generated
	 * @ordered
	 */
	protected String name = NAME_EDEFAULT;

	/**
	 * The default value of the '{@link #getSchema() <em>Schema</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getSchema()
	 * @generated
	 * @ordered
	 */
	protected static final String SCHEMA_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getSchema() <em>Schema</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getSchema()
	 * @generated
	 * @ordered
	 */
	protected String schema = SCHEMA_EDEFAULT;

	/**
	 * The default value of the '{@link #getDefinition() <em>Definition</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getDefinition()
	 * @generated
	 * @ordered
	 */
	protected static final String DEFINITION_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getDefinition() <em>Definition</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getDefinition()
	 * @generated
	 * @ordered
	 */
	protected String definition = DEFINITION_EDEFAULT;

	/**
	 * The default value of the '{@link #getDescription() <em>Description</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getDescription()
	 * @generated
	 * @ordered
	 */
	protected static final String DESCRIPTION_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getDescription() <em>Description</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getDescription()
	 * @generated
	 * @ordered
	 */
	protected String description = DESCRIPTION_EDEFAULT;

	/**
	 * The default value of the '{@link #isIsVisible() <em>Is Visible</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #isIsVisible()
	 * @generated
	 * @ordered
	 */
	protected static final boolean IS_VISIBLE_EDEFAULT = false;

	/**
	 * The cached value of the '{@link #isIsVisible() <em>Is Visible</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #isIsVisible()
	 * @generated
	 * @ordered
	 */
	protected boolean isVisible = IS_VISIBLE_EDEFAULT;

	/**
	 * The cached value of the '{@link #getColumns() <em>Columns</em>}' containment reference list.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getColumns()
	 * @generated
	 * @ordered
	 */
	protected EList<Column> columns;

	/**
	 * The cached value of the '{@link #getTableContributors() <em>Table Contributors</em>}' reference list.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getTableContributors()
	 * @generated
	 * @ordered
	 */
	protected EList<Table> tableContributors;

	/**
	 * The cached value of the '{@link #getViewContributors() <em>View Contributors</em>}' reference list.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getViewContributors()
	 * @generated
	 * @ordered
	 */
	protected EList<View> viewContributors;

	protected ViewImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return ConsumptionPackage.Literals.VIEW;
	}

	public String getName() {
		return name;
	}

	public void setName(String newName) {
		String oldName = name;
		name = newName;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, ConsumptionPackage.VIEW__NAME, oldName, name));
	}

	public String getSchema() {
		return schema;
	}

	public void setSchema(String newSchema) {
		String oldSchema = schema;
		schema = newSchema;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, ConsumptionPackage.VIEW__SCHEMA, oldSchema, schema));
	}

	public String getDefinition() {
		return definition;
	}

	public void setDefinition(String newDefinition) {
		String oldDefinition = definition;
		definition = newDefinition;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, ConsumptionPackage.VIEW__DEFINITION, oldDefinition, definition));
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String newDescription) {
		String oldDescription = description;
		description = newDescription;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, ConsumptionPackage.VIEW__DESCRIPTION, oldDescription, description));
	}

	public EList<Column> getColumns() {
		if (columns == null) {
			columns = new EObjectContainmentEList<Column>(Column.class, this, ConsumptionPackage.VIEW__COLUMNS);
		}
		return columns;
	}

	public EList<Table> getTableContributors() {
		if (tableContributors == null) {
			tableContributors = new EObjectResolvingEList<Table>(Table.class, this, ConsumptionPackage.VIEW__TABLE_CONTRIBUTORS);
		}
		return tableContributors;
	}

	public EList<View> getViewContributors() {
		if (viewContributors == null) {
			viewContributors = new EObjectResolvingEList<View>(View.class, this, ConsumptionPackage.VIEW__VIEW_CONTRIBUTORS);
		}
		return viewContributors;
	}

	public boolean isIsVisible() {
		return isVisible;
	}

	public void setIsVisible(boolean newIsVisible) {
		boolean oldIsVisible = isVisible;
		isVisible = newIsVisible;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, ConsumptionPackage.VIEW__IS_VISIBLE, oldIsVisible, isVisible));
	}

	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case ConsumptionPackage.VIEW__COLUMNS:
				return ((InternalEList<?>)getColumns()).basicRemove(otherEnd, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case ConsumptionPackage.VIEW__NAME:
				return getName();
			case ConsumptionPackage.VIEW__SCHEMA:
				return getSchema();
			case ConsumptionPackage.VIEW__DEFINITION:
				return getDefinition();
			case ConsumptionPackage.VIEW__DESCRIPTION:
				return getDescription();
			case ConsumptionPackage.VIEW__IS_VISIBLE:
				return isIsVisible();
			case ConsumptionPackage.VIEW__COLUMNS:
				return getColumns();
			case ConsumptionPackage.VIEW__TABLE_CONTRIBUTORS:
				return getTableContributors();
			case ConsumptionPackage.VIEW__VIEW_CONTRIBUTORS:
				return getViewContributors();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case ConsumptionPackage.VIEW__NAME:
				setName((String)newValue);
				return;
			case ConsumptionPackage.VIEW__SCHEMA:
				setSchema((String)newValue);
				return;
			case ConsumptionPackage.VIEW__DEFINITION:
				setDefinition((String)newValue);
				return;
			case ConsumptionPackage.VIEW__DESCRIPTION:
				setDescription((String)newValue);
				return;
			case ConsumptionPackage.VIEW__IS_VISIBLE:
				setIsVisible((Boolean)newValue);
				return;
			case ConsumptionPackage.VIEW__COLUMNS:
				getColumns().clear();
				getColumns().addAll((Collection<? extends Column>)newValue);
				return;
			case ConsumptionPackage.VIEW__TABLE_CONTRIBUTORS:
				getTableContributors().clear();
				getTableContributors().addAll((Collection<? extends Table>)newValue);
				return;
			case ConsumptionPackage.VIEW__VIEW_CONTRIBUTORS:
				getViewContributors().clear();
				getViewContributors().addAll((Collection<? extends View>)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case ConsumptionPackage.VIEW__NAME:
				setName(NAME_EDEFAULT);
				return;
			case ConsumptionPackage.VIEW__SCHEMA:
				setSchema(SCHEMA_EDEFAULT);
				return;
			case ConsumptionPackage.VIEW__DEFINITION:
				setDefinition(DEFINITION_EDEFAULT);
				return;
			case ConsumptionPackage.VIEW__DESCRIPTION:
				setDescription(DESCRIPTION_EDEFAULT);
				return;
			case ConsumptionPackage.VIEW__IS_VISIBLE:
				setIsVisible(IS_VISIBLE_EDEFAULT);
				return;
			case ConsumptionPackage.VIEW__COLUMNS:
				getColumns().clear();
				return;
			case ConsumptionPackage.VIEW__TABLE_CONTRIBUTORS:
				getTableContributors().clear();
				return;
			case ConsumptionPackage.VIEW__VIEW_CONTRIBUTORS:
				getViewContributors().clear();
				return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case ConsumptionPackage.VIEW__NAME:
				return NAME_EDEFAULT == null ? name != null : !NAME_EDEFAULT.equals(name);
			case ConsumptionPackage.VIEW__SCHEMA:
				return SCHEMA_EDEFAULT == null ? schema != null : !SCHEMA_EDEFAULT.equals(schema);
			case ConsumptionPackage.VIEW__DEFINITION:
				return DEFINITION_EDEFAULT == null ? definition != null : !DEFINITION_EDEFAULT.equals(definition);
			case ConsumptionPackage.VIEW__DESCRIPTION:
				return DESCRIPTION_EDEFAULT == null ? description != null : !DESCRIPTION_EDEFAULT.equals(description);
			case ConsumptionPackage.VIEW__IS_VISIBLE:
				return isVisible != IS_VISIBLE_EDEFAULT;
			case ConsumptionPackage.VIEW__COLUMNS:
				return columns != null && !columns.isEmpty();
			case ConsumptionPackage.VIEW__TABLE_CONTRIBUTORS:
				return tableContributors != null && !tableContributors.isEmpty();
			case ConsumptionPackage.VIEW__VIEW_CONTRIBUTORS:
				return viewContributors != null && !viewContributors.isEmpty();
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
		result.append(", definition: ");
		result.append(definition);
		result.append(", description: ");
		result.append(description);
		result.append(", isVisible: ");
		result.append(isVisible);
		result.append(')');
		return result.toString();
	}

} //ViewImpl
