package com.sap.datafederator.consumption.impl;

import com.sap.datafederator.consumption.Column;
import com.sap.datafederator.consumption.ConsumptionPackage;
import com.sap.datafederator.consumption.InputStatus;
import com.sap.datafederator.consumption.Type;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.impl.EObjectImpl;

/**
 * <!-- begin-user-doc -->
 * An implementation of the model object '<em><b>Column</b></em>'.
 * <!-- end-user-doc -->
 * <p>
 * The following features are implemented:
 * <ul>
 *   <li>{@link com.sap.datafederator.consumption.impl.ColumnImpl#getName <em>Name</em>}</li>
 *   <li>{@link com.sap.datafederator.consumption.impl.ColumnImpl#getType <em>Type</em>}</li>
 *   <li>{@link com.sap.datafederator.consumption.impl.ColumnImpl#getInputStatus <em>Input Status</em>}</li>
 *   <li>{@link com.sap.datafederator.consumption.impl.ColumnImpl#getSize <em>Size</em>}</li>
 *   <li>{@link com.sap.datafederator.consumption.impl.ColumnImpl#getScale <em>Scale</em>}</li>
 *   <li>{@link com.sap.datafederator.consumption.impl.ColumnImpl#isIsNullable <em>Is Nullable</em>}</li>
 *   <li>{@link com.sap.datafederator.consumption.impl.ColumnImpl#getDescription <em>Description</em>}</li>
 * </ul>
 * </p>
 *
 * @generated
 */
public class ColumnImpl extends EObjectImpl implements Column {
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
	 * The default value of the '{@link #getType() <em>Type</em>}' attribute: the first literal.
	 * @generated
	 * @ordered
	 */
	protected static final Type TYPE_EDEFAULT = Type.STRING;

	/**
	 * The cached value of the '{@link #getType() <em>Type</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected Type type = TYPE_EDEFAULT;

	/**
	 * The default value of the '{@link #getInputStatus() <em>Input Status</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final InputStatus INPUT_STATUS_EDEFAULT = InputStatus.NONE;

	/**
	 * The cached value of the '{@link #getInputStatus() <em>Input Status</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected InputStatus inputStatus = INPUT_STATUS_EDEFAULT;

	/**
	 * The default value of the '{@link #getSize() <em>Size</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final int SIZE_EDEFAULT = 0;

	/**
	 * The cached value of the '{@link #getSize() <em>Size</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected int size = SIZE_EDEFAULT;

	/**
	 * The default value of the '{@link #getScale() <em>Scale</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final int SCALE_EDEFAULT = 0;

	/**
	 * The cached value of the '{@link #getScale() <em>Scale</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected int scale = SCALE_EDEFAULT;

	/**
	 * The default value of the '{@link #isIsNullable() <em>Is Nullable</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final boolean IS_NULLABLE_EDEFAULT = false;

	/**
	 * The cached value of the '{@link #isIsNullable() <em>Is Nullable</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected boolean isNullable = IS_NULLABLE_EDEFAULT;

	/**
	 * The default value of the '{@link #getDescription() <em>Description</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final String DESCRIPTION_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getDescription() <em>Description</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected String description = DESCRIPTION_EDEFAULT;

	protected ColumnImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return ConsumptionPackage.Literals.COLUMN;
	}

	public String getName() {
		return name;
	}

	public void setName(String newName) {
		String oldName = name;
		name = newName;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, ConsumptionPackage.COLUMN__NAME, oldName, name));
	}

	public Type getType() {
		return type;
	}

	public void setType(Type newType) {
		Type oldType = type;
		type = newType == null ? TYPE_EDEFAULT : newType;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, ConsumptionPackage.COLUMN__TYPE, oldType, type));
	}

	public InputStatus getInputStatus() {
		return inputStatus;
	}

	public void setInputStatus(InputStatus newInputStatus) {
		InputStatus oldInputStatus = inputStatus;
		inputStatus = newInputStatus == null ? INPUT_STATUS_EDEFAULT : newInputStatus;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, ConsumptionPackage.COLUMN__INPUT_STATUS, oldInputStatus, inputStatus));
	}

	public int getSize() {
		return size;
	}

	public void setSize(int newSize) {
		int oldSize = size;
		size = newSize;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, ConsumptionPackage.COLUMN__SIZE, oldSize, size));
	}

	public int getScale() {
		return scale;
	}

	public void setScale(int newScale) {
		int oldScale = scale;
		scale = newScale;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, ConsumptionPackage.COLUMN__SCALE, oldScale, scale));
	}

	public boolean isIsNullable() {
		return isNullable;
	}

	public void setIsNullable(boolean newIsNullable) {
		boolean oldIsNullable = isNullable;
		isNullable = newIsNullable;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, ConsumptionPackage.COLUMN__IS_NULLABLE, oldIsNullable, isNullable));
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String newDescription) {
		String oldDescription = description;
		description = newDescription;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, ConsumptionPackage.COLUMN__DESCRIPTION, oldDescription, description));
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case ConsumptionPackage.COLUMN__NAME:
				return getName();
			case ConsumptionPackage.COLUMN__TYPE:
				return getType();
			case ConsumptionPackage.COLUMN__INPUT_STATUS:
				return getInputStatus();
			case ConsumptionPackage.COLUMN__SIZE:
				return getSize();
			case ConsumptionPackage.COLUMN__SCALE:
				return getScale();
			case ConsumptionPackage.COLUMN__IS_NULLABLE:
				return isIsNullable();
			case ConsumptionPackage.COLUMN__DESCRIPTION:
				return getDescription();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case ConsumptionPackage.COLUMN__NAME:
				setName((String)newValue);
				return;
			case ConsumptionPackage.COLUMN__TYPE:
				setType((Type)newValue);
				return;
			case ConsumptionPackage.COLUMN__INPUT_STATUS:
				setInputStatus((InputStatus)newValue);
				return;
			case ConsumptionPackage.COLUMN__SIZE:
				setSize((Integer)newValue);
				return;
			case ConsumptionPackage.COLUMN__SCALE:
				setScale((Integer)newValue);
				return;
			case ConsumptionPackage.COLUMN__IS_NULLABLE:
				setIsNullable((Boolean)newValue);
				return;
			case ConsumptionPackage.COLUMN__DESCRIPTION:
				setDescription((String)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case ConsumptionPackage.COLUMN__NAME:
				setName(NAME_EDEFAULT);
				return;
			case ConsumptionPackage.COLUMN__TYPE:
				setType(TYPE_EDEFAULT);
				return;
			case ConsumptionPackage.COLUMN__INPUT_STATUS:
				setInputStatus(INPUT_STATUS_EDEFAULT);
				return;
			case ConsumptionPackage.COLUMN__SIZE:
				setSize(SIZE_EDEFAULT);
				return;
			case ConsumptionPackage.COLUMN__SCALE:
				setScale(SCALE_EDEFAULT);
				return;
			case ConsumptionPackage.COLUMN__IS_NULLABLE:
				setIsNullable(IS_NULLABLE_EDEFAULT);
				return;
			case ConsumptionPackage.COLUMN__DESCRIPTION:
				setDescription(DESCRIPTION_EDEFAULT);
				return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case ConsumptionPackage.COLUMN__NAME:
				return NAME_EDEFAULT == null ? name != null : !NAME_EDEFAULT.equals(name);
			case ConsumptionPackage.COLUMN__TYPE:
				return type != TYPE_EDEFAULT;
			case ConsumptionPackage.COLUMN__INPUT_STATUS:
				return inputStatus != INPUT_STATUS_EDEFAULT;
			case ConsumptionPackage.COLUMN__SIZE:
				return size != SIZE_EDEFAULT;
			case ConsumptionPackage.COLUMN__SCALE:
				return scale != SCALE_EDEFAULT;
			case ConsumptionPackage.COLUMN__IS_NULLABLE:
				return isNullable != IS_NULLABLE_EDEFAULT;
			case ConsumptionPackage.COLUMN__DESCRIPTION:
				return DESCRIPTION_EDEFAULT == null ? description != null : !DESCRIPTION_EDEFAULT.equals(description);
		}
		return super.eIsSet(featureID);
	}

	@Override
	public String toString() {
		if (eIsProxy()) return super.toString();

		StringBuffer result = new StringBuffer(super.toString());
		result.append(" (name: ");
		result.append(name);
		result.append(", type: ");
		result.append(type);
		result.append(", inputStatus: ");
		result.append(inputStatus);
		result.append(", size: ");
		result.append(size);
		result.append(", scale: ");
		result.append(scale);
		result.append(", isNullable: ");
		result.append(isNullable);
		result.append(", description: ");
		result.append(description);
		result.append(')');
		return result.toString();
	}

} //ColumnImpl
