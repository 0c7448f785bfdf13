/*
 * Walks the columns of a cube's central table as a one-row-at-a-time cursor, yielding one business
 * object per row. It yields each dimension's attributes, the text and D-table columns joined to
 * them, then the measures with their referenced units and unit descriptions. The constructor loads
 * the central table and picks the first state. next() runs a state machine over Status, keeping
 * iterators and pending link lists in fields between calls. getString derives each column from the
 * state next() left behind. Reading USER_COLUMN_NAME_INDEX on an attribute row stores the parent
 * description, name and path that the later text and D-table rows build on. A per-folder history
 * of descriptions gives repeated descriptions a bracketed technical-name suffix.
 */
package com.torvevia.datafederator.wrappers.SapNWBI;

import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperResultSet;
import com.torvevia.datafederator.spi.wrapper.WrapperResultSetMetaData;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;
import com.torvevia.datafederator.spi.wrapper.WrapperWarning;
import com.torvevia.datafederator.wrappers.SapNWBI.JCOAccess.SapNWBIColumn;
import com.torvevia.datafederator.wrappers.SapNWBI.JCOAccess.SapNWBITable;
import com.sap.conn.jco.JCoDestination;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Implements the strategy that builds the list of hierarchical dimensional
 * elements for a SAP NetWeaver BW Cube.
 */
public class SapNWBIDimensionalObjectsStrategy implements WrapperResultSet {

	// Result set column indexes.
	private static final int TABLE_CAT_INDEX = 1;
	/**
	 * Indexes are 1-based as in JDBC; getString throws for any index outside 1 to 14.
	 */
	private static final int TABLE_SCHEM_INDEX = 2;
	private static final int TABLE_ALIAS_INDEX = 3;
	private static final int TABLE_NAME_INDEX = 4;
	private static final int COLUMN_NAME_INDEX = 5;
	private static final int USER_TABLE_NAME_INDEX = 6;
	private static final int USER_COLUMN_NAME_INDEX = 7;
	private static final int USER_TECHNICAL_NAME_INDEX = 8;
	private static final int USER_TECHNICAL_PATH_INDEX = 9;
	private static final int AGGREGATE_FUNCTION_INDEX = 10;
	private static final int FILTER_EXPRESSION_INDEX = 11;
	private static final int TYPE_NAME_INDEX = 12;
	private static final int DESCRIPTION_INDEX = 13;
	private static final int OBJECT_TYPE_INDEX = 14;

	/**
	 * States of the cursor. DIM, TEXT_DIM, D_ATT_DIM and TEXT_ATT_D_ATT_DIM only move to another
	 * state. A row is returned in ATT_DIM, ATT_TEXT_DIM, ATT_D_ATT_DIM, ATT_TEXT_ATT_D_ATT_DIM,
	 * MEASURES, UNIT_MEASURE or DESC_UNIT_MEASURE, and getString switches on the same value.
	 */
	private enum Status {
		EMPTY,
		DIM,
		ATT_DIM,
		TEXT_DIM,
		ATT_TEXT_DIM,
		D_ATT_DIM,
		ATT_D_ATT_DIM,
		TEXT_ATT_D_ATT_DIM,
		ATT_TEXT_ATT_D_ATT_DIM,
		MEASURES,
		UNIT_MEASURE,
		DESC_UNIT_MEASURE
	};

	/**
	 * Source of facade tables, column lists and joins; every lookup is passed jcoDestination.
	 */
	private SapNWBIMetadata nwMetadata;

	/**
	 * When null the constructor sets EMPTY, so next() returns false at once.
	 */
	private String centralTableName;

	private SapNWBITable centralTable;

	/**
	 * Alias whose joins are looked up for the current column: the central table name, or the alias
	 * of the D-table link being walked.
	 */
	private String currentTableName;

	private SapNWBITable currentFacadeTable;

	private SapNWBIColumn currentColumn;

	private SapNWBIWrapperTableLink currentTextLink;

	private SapNWBIWrapperTableLink currentDLink;

	private String currentDimension;

	private String currentDimensionDesc;

	private boolean isClosed;

	private boolean wasNull;

	/**
	 * Keyed by dimension description; the first column of each list supplies the technical
	 * dimension name.
	 */
	private Map<String, List<SapNWBIColumn>> dimensions;

	private List<SapNWBIColumn> measures;

	private Iterator<SapNWBIWrapperTableLink> itText;

	private Iterator<SapNWBIColumn> itTextAtts;

	private Iterator<String> itDim;

	private Iterator<SapNWBIColumn> itAttDim;

	private Iterator<SapNWBIColumn> itMeasures;

	/**
	 * Queue of D-table links still to walk. Links found on D-table columns are appended and
	 * earlier ones removed from the front, so nested D-tables are visited after every table
	 * already queued.
	 */
	private List<SapNWBIWrapperTableLink> linkedDTables;

	private Iterator<SapNWBIColumn> itDAtts;

	/**
	 * Unit column of the measure last returned; while non-null, MEASURES moves to UNIT_MEASURE
	 * instead of reading the next measure.
	 */
	private SapNWBIColumn referencedUnit;

	/**
	 * Text joins on the column last returned; a non-empty list makes the next call visit those
	 * text tables before moving on.
	 */
	List<SapNWBIWrapperTableLink> linkedTexts;

	private String measure;

	private String measureDesc;

	/**
	 * Pending unit description columns, returned one per call in DESC_UNIT_MEASURE.
	 */
	private List<SapNWBIColumn> refUnitDescs;

	private Status status;

	/**
	 * Folder path mapped to the descriptions already emitted in it, used to tell repeated
	 * descriptions apart.
	 */
	private HashMap<String, HashSet<String>> boDimDescHistory = new HashMap<String, HashSet<String>>();

	/**
	 * This and the parent fields below are set by getString(USER_COLUMN_NAME_INDEX) on an
	 * attribute row and read by the text and D-table rows that follow it.
	 */
	private String parentAttDim;

	private String parentAttDimDesc;

	private String parentAttDimPath;

	private String parentTextUnitMeasureName;

	private String parentAttDAttDim;

	private String parentAttDAttDimDesc;

	private String parentAttDAttDimPath;

	private JCoDestination jcoDestination;

	/**
	 * Creates a new SapNWBIDimensionalObjectsStrategy object.
	 * 
	 * @param jcoDestination		the JCO destination to access the server.
	 * @param nwMetadata			the SapNWBIMetadata.
	 * @param strategyKey			the strategy key. Only SAP_BW_OBJECT_STRATEGY
	 * is supported.
	 * 
	 * @throws WrapperException		if the strategy key is not supported.
	 */
	public SapNWBIDimensionalObjectsStrategy(JCoDestination jcoDestination, SapNWBIMetadata nwMetadata, String strategyKey) throws WrapperException {

		// A null key is accepted; any other key must match ignoring case.
		if (strategyKey != null && !"SAP_BW_OBJECT_STRATEGY".equalsIgnoreCase(strategyKey)) {
			throw SapNWBIWrapperExceptionHelper.invalidStrategyKey(strategyKey);
		}

		this.nwMetadata = nwMetadata;
		this.jcoDestination = jcoDestination;

		centralTableName = nwMetadata.getCentralTableName();
		currentTableName = centralTableName;

		if (centralTableName != null) {
			currentFacadeTable = nwMetadata.getFacadeTable(jcoDestination, centralTableName);
			centralTable = currentFacadeTable;
			nwMetadata.listColumns(jcoDestination, centralTableName);
			dimensions = currentFacadeTable.getColumnsByDimension();
			measures = currentFacadeTable.getMeasures();

			// Dimensions come first, then measures; with neither, the cursor starts in EMPTY.
			if (dimensions.size() > 0) {
				itDim = dimensions.keySet().iterator();
				status = Status.DIM;
			} else if (measures.size() > 0) {
				itMeasures = measures.iterator();
				status = Status.MEASURES;
			} else {
				status = Status.EMPTY;
			}
		} else {
			status = Status.EMPTY;
		}
	}

	/**
	 * Moves the cursor down one row from its current position. A WrapperResultSet cursor is initially
	 * positioned before the first row, therefore the first call to the method <code>next</code> moves the 
	 * WrapperResultSet to the first row; subsequent calls move to the next row. A call to the 
	 * method <code>next</code> returns <code>false</code> if there are no more rows to process. 
	 * 
	 * @return <code>true</code> if the cursor is successfully moved to the next row, <code>false</code>
	 * if there are no more rows to process. 
	 * 
	 * @throws WrapperException	if a problem is encountered accessing the data source.
	 */
	public boolean next() throws WrapperException {
	   
	    // States that only change status break out of the switch and loop again, so one call can
	    // pass through several states before it returns a row or false.
	    do {
	     
			switch (status) {
			case EMPTY:
				return false;
			case DIM:

				// Each dimension list must hold at least one column, since get(0) supplies the
				// technical dimension name.
				if (itDim.hasNext()) {
					currentDimensionDesc = itDim.next();
					List<SapNWBIColumn> cs = dimensions.get(currentDimensionDesc);
					currentDimension = cs.get(0).getDimension();
					itAttDim = cs.iterator();
					status = Status.ATT_DIM;
				} else {
					// Once every dimension is done, the measures start from the central table.
					if (!measures.isEmpty()) {
						currentTableName = centralTableName;
						itMeasures = measures.iterator();
						status = Status.MEASURES;

						itDim = null;

					} else {
						return false;
					}
				}

				break;
			case ATT_DIM:

				// The column returned by the previous call left its text and D-table joins in
				// linkedTexts and linkedDTables. Those are handled first, text tables before
				// D-tables, and only then is the next attribute read.
				if (linkedTexts != null && linkedTexts.size() > 0) {
					itText = linkedTexts.iterator();
					status = Status.TEXT_DIM;
				} else if (linkedDTables != null && linkedDTables.size() > 0) {
					status = Status.D_ATT_DIM;
				} else {
					// Each new attribute resets the table to the central one, since a D-table walk
					// may have changed currentTableName.
					if (itAttDim.hasNext()) {
						currentTableName = centralTableName;
						currentFacadeTable = nwMetadata.getFacadeTable(jcoDestination,
								currentTableName);
						currentColumn = itAttDim.next();
						linkedTexts = nwMetadata.getJoinsWithTextTableOn(jcoDestination,
								currentTableName, currentColumn.getName());
						linkedDTables = nwMetadata.getJoinsWithDTableOn(jcoDestination,
								currentTableName, currentColumn.getName());

						if (linkedDTables.size() == 0) {
							linkedDTables = null;
						}

						// currentColumn stays set for the getString calls on this row.
						return true;
					} else {
						itAttDim = null;
						status = Status.DIM;
					}
				}

				break;
			case TEXT_DIM:

				if (itText.hasNext()) {
					currentTextLink = itText.next();
					itTextAtts = nwMetadata.listColumns(jcoDestination,
							currentTextLink.getToTableName());
					status = Status.ATT_TEXT_DIM;
				} else {
					itText = null;
					currentTextLink = null;
					// Clearing linkedTexts lets ATT_DIM go on to the D-tables or to the next
					// attribute.
					linkedTexts = null;
					status = Status.ATT_DIM;
				}

				break;
			case ATT_TEXT_DIM:

				// Skips text-table columns that are join targets and returns the first other
				// column. When the columns run out, control returns to TEXT_DIM for the next text
				// link.
				for (boolean cont = true; cont;) {
					if (itTextAtts.hasNext()) {
						SapNWBIColumn column = itTextAtts.next();
						List<String> toAtts = currentTextLink.link.getToAttributes();
						if (!toAtts.contains(column.getName())) {
							currentColumn = column;
							return true;
						}
					} else {
						cont = false;
					}
				}

				status = Status.TEXT_DIM;
				break;
			case D_ATT_DIM:

				// With the queue drained, control returns to ATT_DIM for the next central-table
				// attribute.
				if (linkedDTables.isEmpty()) {
					status = Status.ATT_DIM;
					linkedTexts = null;
					linkedDTables = null;
				} else {
					// Dequeues the next D-table; its alias becomes the table whose columns are
					// searched for further joins.
					currentDLink = linkedDTables.remove(0);
					currentTableName = currentDLink.getToTableAlias();
					currentFacadeTable = nwMetadata.getFacadeTable(jcoDestination,
							currentDLink.getToTableName());
					itDAtts = nwMetadata.listColumns(jcoDestination, currentDLink.getToTableName());
					status = Status.ATT_D_ATT_DIM;
				}

				break;
			case ATT_D_ATT_DIM:

				// Text tables joined to the D-table column last returned are visited before that
				// table's next column.
				if (linkedTexts != null && linkedTexts.size() > 0) {
					itText = linkedTexts.iterator();
					status = Status.TEXT_ATT_D_ATT_DIM;
				} else {
					// Runs at most once. It returns the next D-table column and queues its D-table
					// joins at the end of linkedDTables. For example, column c of table A linking
					// to table B makes B visited after A's remaining columns and any tables
					// already queued.
					for (boolean contD = true; contD;) {
						if (itDAtts.hasNext()) {
							SapNWBIColumn column = itDAtts.next();
							currentColumn = column;
							linkedDTables.addAll(nwMetadata.getJoinsWithDTableOn(jcoDestination,
									currentTableName, currentColumn.getName()));
							linkedTexts = nwMetadata.getJoinsWithTextTableOn(jcoDestination,
									currentTableName, currentColumn.getName());
							return true;
						}

						contD = false;
					}

					status = Status.D_ATT_DIM;
				}

				break;
			case TEXT_ATT_D_ATT_DIM:

				if (itText.hasNext()) {
					currentTextLink = itText.next();
					itTextAtts = nwMetadata.listColumns(jcoDestination,
							currentTextLink.getToTableName());
					status = Status.ATT_TEXT_ATT_D_ATT_DIM;
				} else {
					linkedTexts = null;
					status = Status.ATT_D_ATT_DIM;
				}

				break;
			case ATT_TEXT_ATT_D_ATT_DIM:

				// Same skip rule as ATT_TEXT_DIM; on exhaustion it goes back for the next text
				// link of the D-table column.
				for (boolean contDT = true; contDT;) {
					if (itTextAtts.hasNext()) {
						SapNWBIColumn column = itTextAtts.next();
						List<String> toAtts = currentTextLink.link.getToAttributes();
						if (!toAtts.contains(column.getName())) {
							currentColumn = column;
							return true;
						}
					} else {
						contDT = false;
					}
				}

				status = Status.TEXT_ATT_D_ATT_DIM;
				break;
			case MEASURES:

				// Example: measure M with unit U whose text table has a join column KEY and a
				// column TXT. The calls return M in MEASURES, U in UNIT_MEASURE and TXT in
				// DESC_UNIT_MEASURE, then the next measure.
				if (referencedUnit != null) {
					status = Status.UNIT_MEASURE;
				} else {
					if (itMeasures.hasNext()) {
						currentColumn = itMeasures.next();
						measureDesc = currentColumn.getDescription();
						measure = currentColumn.getName();
						// This local shadows the field; the field receives the matching column of
						// the central table.
						String referencedUnit = currentColumn.getReferenceColumnName();

						if (referencedUnit != null) {
							this.referencedUnit = centralTable.getColumn(referencedUnit);
						} else {
							this.referencedUnit = null;
						}

						return true;
					} else {
						return false;
					}
				}

				break;
			case UNIT_MEASURE: {

				// Descriptions gathered for the unit row just returned are drained before anything
				// else.
				if (refUnitDescs != null && refUnitDescs.size() > 0) {
					status = Status.DESC_UNIT_MEASURE;
					break;
				}

				// Reached after a unit with no descriptions: referencedUnit was cleared, so
				// control goes back to the measures.
				if (referencedUnit == null) {
					status = Status.MEASURES;
					break;
				}

				// A new list per unit, so descriptions from an earlier unit never carry over.
				refUnitDescs = new LinkedList<SapNWBIColumn>();

				List<SapNWBIWrapperTableLink> linkedTexts = nwMetadata
						.getJoinsWithTextTableOn(jcoDestination, centralTableName, referencedUnit
								.getName());

				// Only the first text join on the unit column is used; its join-target columns are
				// left out.
				if (linkedTexts.size() > 0) {
					SapNWBIWrapperTableLink l;
					currentTextLink = l = linkedTexts.get(0);
					itTextAtts = nwMetadata.listColumns(jcoDestination, l.getToTableName());

					while (itTextAtts.hasNext()) {
						SapNWBIColumn column = itTextAtts.next();

						if (!l.link.getToAttributes().contains(column.getName())) {
							refUnitDescs.add(column);
						}
					}
				}

				currentColumn = referencedUnit;
				// Clearing referencedUnit sends control back to MEASURES once any descriptions are
				// drained.
				referencedUnit = null;
				return true;
			}
			case DESC_UNIT_MEASURE:

				if (refUnitDescs.size() == 0) {
					status = Status.MEASURES;
				} else {
					currentColumn = refUnitDescs.remove(0);
					return true;
				}

				break;
			default:
				throw SapNWBIWrapperRuntimeExceptionHelper.internalError("Unknown status: "
						+ status);
			}
	    } while(true);
	}

	/**
	 * Reports whether or not the last column read from a result set has a SQL NULL value. It should be called after 
	 * <code>next</code> and before <code>getInt</code>, <code>getString</code> or 
	 * <code>getObject</code>.
	 * 
	 * @return <code>true</code> if the last column read had a SQL NULL value, <code>false</code> in all other cases.
	 */
	public boolean wasNull() throws WrapperException {
		// Reflects only the last getString call.
		return wasNull;
	}

	/**
	 * Gets the value of the designated column in the current row of this WrapperResultSet object as a String in the Java 
	 * programming language.
	 * <p>
	 * Column indexes start at 1.
	 * 
	 * @param columnIndex 	the first column is 1, the second is 2, ...
	 * 
	 * @return String 		the column value; if the value is SQL NULL, the value returned is null.
	 * 
	 * @throws WrapperException	if the result set is closed or the columnIndex is not valid.
	 */
	public String getString(int columnIndex) throws WrapperException {

		if (isClosed) {
			throw SapNWBIWrapperExceptionHelper.internalError("WrapperResultSet is closed.");
		}

		switch (columnIndex) {
		case TABLE_CAT_INDEX:
		case TABLE_SCHEM_INDEX:
			wasNull = true;
			return null;
		// Only text-table and D-table rows carry an alias; central-table rows and measure rows
		// give null.
		case TABLE_ALIAS_INDEX:

			wasNull = false;

			switch (status) {
			case ATT_TEXT_ATT_D_ATT_DIM:
			case ATT_TEXT_DIM:
			case DESC_UNIT_MEASURE:
				return currentTextLink.getToTableAlias();
			case ATT_D_ATT_DIM:
				return currentDLink.getToTableAlias();
			case UNIT_MEASURE:
			case ATT_DIM:
			case MEASURES:
				wasNull = true;
				return null;
			default:
				wasNull = true;
				return null;
			}

		case TABLE_NAME_INDEX:

			wasNull = false;

			switch (status) {
			case ATT_TEXT_ATT_D_ATT_DIM:
			case ATT_TEXT_DIM:
			// DESC_UNIT_MEASURE rows use the text link stored when their unit row was built.
			case DESC_UNIT_MEASURE:
				return currentTextLink.getToTableName();
			case ATT_D_ATT_DIM:
				return currentDLink.getToTableName();
			case UNIT_MEASURE:
			case ATT_DIM:
			case MEASURES:
				return centralTableName;
			default:
				wasNull = true;
				return null;
			}

		case COLUMN_NAME_INDEX:

			wasNull = false;
			return currentColumn.getName();
		// Folder path. D-table rows nest under the attribute path stored by
		// USER_COLUMN_NAME_INDEX, e.g. dimension "Customer" and attribute path "City" give
		// "Customer\City".
		case USER_TABLE_NAME_INDEX:

			wasNull = false;

			switch (status) {
			case ATT_TEXT_ATT_D_ATT_DIM:
			case ATT_D_ATT_DIM:
				return currentDimensionDesc + "\\" + parentAttDimPath;
			case ATT_TEXT_DIM:
			case ATT_DIM:
				return currentDimensionDesc;
			case UNIT_MEASURE:
			case DESC_UNIT_MEASURE:
				return "Measures" + "\\" + measureDesc;
			case MEASURES:
				// A measure with a unit gets its own folder "Measures\<description>", shared with
				// its unit rows.
				if (referencedUnit == null) {
					return "Measures";
				}

				return "Measures" + "\\" + measureDesc;
			default:
				wasNull = true;
				return null;
			}

		case USER_COLUMN_NAME_INDEX: {

			wasNull = false;

			// The column description, or the lower-cased technical name when there is no
			// description.
			String userColumnName = null;

			if (currentColumn.getDescription() != null) {
				userColumnName = currentColumn.getDescription();
			} else {
				userColumnName = currentColumn.getName().toLowerCase(Locale.ENGLISH);
			}

			switch (status) {
			// Example: path "Region", description "Region" and text column "Long text" give
			// "Region\Region (Long text)".
			case ATT_TEXT_ATT_D_ATT_DIM:
				return parentAttDAttDimPath + "\\" + parentAttDAttDimDesc + " " + "("
						+ userColumnName + ")";
			// Stores the description and name for the text rows that follow. A description already
			// used in the same folder gets the technical name appended, e.g. a second "Region"
			// becomes "Region [REGION2]".
			case ATT_D_ATT_DIM: {
				parentAttDAttDimDesc = userColumnName;
				parentAttDAttDim = currentColumn.getName();
				String userTableName = currentDimensionDesc + "\\"
						+ currentFacadeTable.getDescription();

				if (containsInHistory(userTableName, parentAttDAttDimDesc)) {
					parentAttDAttDimPath = parentAttDAttDimDesc + " [" + currentColumn.getName()
							+ "]";
				} else {
					parentAttDAttDimPath = parentAttDAttDimDesc;
					putInHistory(userTableName, parentAttDAttDimDesc);
				}

				return parentAttDAttDimPath;
			}
			case ATT_TEXT_DIM:
				return parentAttDimPath + "\\" + parentAttDimDesc + " " + "(" + userColumnName
						+ ")";
			// Same duplicate rule as D-table rows, but the folder key is the dimension
			// description.
			case ATT_DIM:

				parentAttDimDesc = userColumnName;
				parentAttDim = currentColumn.getName();

				if (containsInHistory(currentDimensionDesc, parentAttDimDesc)) {
					parentAttDimPath = parentAttDimDesc + " [" + currentColumn.getName() + "]";
				} else {
					parentAttDimPath = parentAttDimDesc;
					putInHistory(currentDimensionDesc, parentAttDimPath);
				}

				return parentAttDimPath;
			// Stored so the unit's description rows read e.g. "Currency (Long text)".
			case UNIT_MEASURE:
				parentTextUnitMeasureName = userColumnName;
				return parentTextUnitMeasureName;
			case DESC_UNIT_MEASURE:
				return parentTextUnitMeasureName + " (" + userColumnName + ")";
			case MEASURES:
				return userColumnName;
			default:
				wasNull = true;
				return null;
			}
		}

		case USER_TECHNICAL_NAME_INDEX:

			wasNull = false;
			return currentColumn.getName();
		// Technical path, e.g. dimension D, attribute A and column C give "D\A\C" on a text row.
		// Measure rows with a unit give "\M\M".
		case USER_TECHNICAL_PATH_INDEX:

			wasNull = false;

			switch (status) {
			case ATT_TEXT_ATT_D_ATT_DIM:
				return currentDimension + "\\" + parentAttDim + "\\" + parentAttDAttDim + "\\"
						+ currentColumn.getName();
			case ATT_D_ATT_DIM:
			case ATT_TEXT_DIM:
				return currentDimension + "\\" + parentAttDim + "\\" + currentColumn.getName();
			case ATT_DIM:
				return currentDimension + "\\" + currentColumn.getName();
			case UNIT_MEASURE:
			case DESC_UNIT_MEASURE:
				return "\\" + measure + "\\" + currentColumn.getName();
			case MEASURES:
				if (referencedUnit == null) {
					return "\\" + currentColumn.getName();
				}

				return "\\" + currentColumn.getName() + "\\" + currentColumn.getName();
			default:
				wasNull = true;
				return null;
			}

		case AGGREGATE_FUNCTION_INDEX:

			// An aggregate is reported only for KYF columns on measure rows; wasNull is true when
			// the column has no default aggregate.
			if (currentColumn.getSAPNWBIType() == SapNWBIColumn.SAPNWBIColumnType.KYF
					&& status == Status.MEASURES) {
				String agg = currentColumn.getDefaultAggregate();
				wasNull = agg == null;
				return agg;
			} else {
				wasNull = true;
				return null;
			}

		case FILTER_EXPRESSION_INDEX:

			wasNull = true;
			return null;
		case TYPE_NAME_INDEX:

			wasNull = false;
			return WrapperTypes.typeName(currentColumn.getWrapperDataType());
		case DESCRIPTION_INDEX:

			wasNull = currentColumn.getDescription() == null;
			return currentColumn.getDescription();
		case OBJECT_TYPE_INDEX:

			wasNull = false;

			// Text-table rows are details; attribute, D-table and unit rows are dimensions.
			switch (status) {
			case ATT_TEXT_ATT_D_ATT_DIM:
			case ATT_TEXT_DIM:
				return BOObjectType.DETAIL.toString();
			case ATT_D_ATT_DIM:
			case UNIT_MEASURE:
			case DESC_UNIT_MEASURE:
			case ATT_DIM:
				return BOObjectType.DIMENSION.toString();
			case MEASURES:
				return BOObjectType.MEASURE.toString();
			default:
				wasNull = true;
				return null;
			}

		default:
			throw SapNWBIWrapperExceptionHelper.columnIndexOutOfRange(columnIndex);
		}
	}

	/**
	 * Marks this WrapperResultSet as closed. 
	 */
	public void close() {
		isClosed = true;
	}

	/**
	 * Not supported: BigDecimal values are not available from this WrapperResultSet.
	 */
	public BigDecimal getBigDecimal(int columnIndex) throws WrapperException {
		throw SapNWBIWrapperExceptionHelper.dataTypeNotSupported(WrapperTypes.DECIMAL);
	}

	/**
	 * Not supported: binary streams are not available from this WrapperResultSet.
	 */
	public InputStream getBinaryStream(int columnIndex) throws WrapperException {
		throw SapNWBIWrapperExceptionHelper.dataTypeNotSupported(WrapperTypes.BINARY);
	}

	/**
	 * Not supported: Blob values are not available from this WrapperResultSet.
	 */
	public Blob getBlob(int columnIndex) throws WrapperException {
		throw SapNWBIWrapperExceptionHelper.dataTypeNotSupported(WrapperTypes.BLOB);
	}

	/**
	 * Not supported: boolean values are not available from this WrapperResultSet.
	 */
	public boolean getBoolean(int columnIndex) throws WrapperException {
		throw SapNWBIWrapperExceptionHelper.dataTypeNotSupported(WrapperTypes.BOOLEAN);
	}

	/**
	 * Not supported: java.sql.Date values are not available from this WrapperResultSet.
	 */
	public Date getDate(int columnIndex) throws WrapperException {
		throw SapNWBIWrapperExceptionHelper.dataTypeNotSupported(WrapperTypes.DATE);
	}

	/**
	 * Not supported: double values are not available from this WrapperResultSet.
	 */
	public double getDouble(int columnIndex) throws WrapperException {
		throw SapNWBIWrapperExceptionHelper.dataTypeNotSupported(WrapperTypes.DOUBLE);
	}

	/**
	 * Not supported: int values are not available from this WrapperResultSet.
	 */
	public int getInt(int columnIndex) throws WrapperException {
		throw SapNWBIWrapperExceptionHelper.dataTypeNotSupported(WrapperTypes.INTEGER);
	}

	/**
	 * Metadata is not provided for this WrapperResultSet.
	 * 
	 * @return always null.
	 */
	public WrapperResultSetMetaData getMetaData() throws WrapperException {
		return null;
	}

	/**
	 * Not supported: java.sql.Time values are not available from this WrapperResultSet.
	 */
	public Time getTime(int columnIndex) throws WrapperException {
		throw SapNWBIWrapperExceptionHelper.dataTypeNotSupported(WrapperTypes.TIME);
	}

	/**
	 * Not supported: java.sql.Timestamp values are not available from this WrapperResultSet.
	 */
	public Timestamp getTimestamp(int columnIndex) throws WrapperException {
		throw SapNWBIWrapperExceptionHelper.dataTypeNotSupported(WrapperTypes.TIMESTAMP);
	}

	/**
	 * Reports whether the WrapperResultSet is closed or not.
	 */
	public boolean isClosed() {
		return isClosed;
	}

	/**
	 * Reports whether conversions can be performed on the WrapperResultSet while getting values.
	 */
	public boolean supportsConversions() throws WrapperException {
		return false;
	}

	public WrapperWarning getWarnings() throws WrapperException {
		return null;
	}

	private boolean containsInHistory(String boFolderPath, String boObjectPath) {

		// A folder that has never been recorded holds no descriptions.
		HashSet<String> descHistory = boDimDescHistory.get(boFolderPath);

		if (descHistory == null) {
			return false;
		}

		return descHistory.contains(boObjectPath);
	}

	private void putInHistory(String boFolderPath, String boObjectPath) {

		// The set for a folder is created on its first entry.
		HashSet<String> descHistory = boDimDescHistory.get(boFolderPath);

		if (descHistory == null) {
			descHistory = new HashSet<String>();
			boDimDescHistory.put(boFolderPath, descHistory);
		}

		descHistory.add(boObjectPath);
	}

}
