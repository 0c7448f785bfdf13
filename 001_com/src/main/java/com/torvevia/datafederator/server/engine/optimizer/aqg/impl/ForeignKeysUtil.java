package com.torvevia.datafederator.server.engine.optimizer.aqg.impl;

import com.torvevia.datafederator.server.engine.optimizer.Localization;
import com.torvevia.datafederator.server.engine.optimizer.PlanNode;
import com.torvevia.datafederator.server.engine.optimizer.PlanTableVariable;
import com.torvevia.datafederator.server.engine.optimizer.ScanAccessNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.AQG;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.EquivalenceManager;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VVDGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VariableVDGNode;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.TableMetaData;
import com.torvevia.datafederator.server.metadata.ColumnID;
import com.torvevia.datafederator.server.metadata.ForeignKeyMetaData;
import com.sap.tracelog.TraceLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An helper for an AQG describing foreign keys in VDGs.
 * 
 * The main method is getForeignKeyIds(CQGNode) which can be called on a leaf in
 * the AQG.
 * 
 * The foreign keys which are not useful in the VDG are not returned.
 */
public class ForeignKeysUtil
{
	/**
	 * How a PK attribute is tied to an FK attribute: not at all, by an explicit equality filter
	 * between them, or only through the equivalence classes of the VDG.
	 */
	private enum LinkType
	{
		NO_PKFK_JOIN, PKFK_IMPLICIT_F, PKFK_EXPLICIT_F
	}

	AQGImpl aqg;
	VDGImpl vdg;
	Localization localization;
	/**
	 * Built once from the VDG in the constructor; later changes to the VDG are not seen by it.
	 */
	EquivalenceManager<VariableVDGNode> equivManager;

	List<CQGNode> fkTables; // contains all the foreign key tables.
	Map<String, ForeignKeyMetaData> fkIdToFKMetadata; // gives the FK metadata
	Map<CQGNode, List<String>> tableToFKId; // gives the id of foreign key for a

	// table.
	Map<String, List<VVDGNode>> fKIdToFKAttributes; // gives the VDG nodes used

	// for a foreign key.
	Map<String, CQGNode> fKIdToPKTable; // gives the table of a primary key.
	/**
	 * Keyed by table only, so when several foreign keys reference the same PK table the last
	 * useful one scanned wins.
	 */
	Map<CQGNode, List<VVDGNode>> tableToPKattributes; // gives the primary key

	// attribtes for a table.

	/**
	 * Creates the helper.
	 * 
	 * @param aqg
	 *          the AQG
	 * @param localization
	 *          the localization
	 */
	public ForeignKeysUtil(final AQG aqg, final Localization localization) throws LeSelectException
	{
		this.aqg = (AQGImpl)aqg;
		this.vdg = (VDGImpl)aqg.getVDG();
		this.localization = localization;
		// Built before the leaf scan because every join check in hasAllPKFKJoin asks it for
		// implicit equalities.
		equivManager = vdg.buildEquivalenceManager();
		fkTables = new ArrayList<CQGNode>();
		fkIdToFKMetadata = new HashMap<String, ForeignKeyMetaData>();
		tableToFKId = new HashMap<CQGNode, List<String>>();
		fKIdToFKAttributes = new HashMap<String, List<VVDGNode>>();
		fKIdToPKTable = new HashMap<String, CQGNode>();
		tableToPKattributes = new HashMap<CQGNode, List<VVDGNode>>();

		// Traverse the AQG and fill in the structures
		for (CQGNode leaf: aqg.getLeaves())
		{
			// Do not take care of non plan table leafs
			if (!isLocalizedNode(leaf, localization))
			{
				if (TraceLog.S.wouldTrace())
				{
					TraceLog.S("The leaf is not a table " + leaf.getID());
				}
				continue;
			}

			// Take all the foreign keys relevant of this table
			List<ForeignKeyMetaData> allFkMetadata = Arrays.asList(AQGUtil.getScanAccessNode(leaf).getTable().getTableMetaData()
				.getForeignKeysMetaData());

			// All the FK ids for this table
			List<String> fkIds = new ArrayList<String>();

			// One foreign key may give several ids, one per alias of the referenced table among
			// the leaves, each checked on its own.
			for (ForeignKeyMetaData fkMetadata: allFkMetadata)
			{
				// Search the table aliases for the referenced table.
				for (CQGNode pkTable: getPrimaryKeyTable(fkMetadata))
				{
					// Calculate the FK id
					String fkId = getForeignKeyID(fkMetadata, leaf, pkTable);
					// take the FK attributes
					List<VVDGNode> fkAttr = getForeignKeyAttributes(fkMetadata, leaf);
					// Either list is empty when one column has no VDG variable, and an empty list
					// makes hasAllPKFKJoin return false.
					List<VVDGNode> pkAttr = getPrimaryKeyAttributes(fkMetadata, pkTable);
					// Check if a pk fk join exists between this table and the pk
					// table.
					// TODO take into account only cases with equality

					if (hasAllPKFKJoin(fkAttr, pkAttr))
					{
						fkIds.add(fkId);
						fKIdToFKAttributes.put(fkId, fkAttr);
						fkIdToFKMetadata.put(fkId, fkMetadata);
						fKIdToPKTable.put(fkId, pkTable);
						tableToPKattributes.put(pkTable, pkAttr);
						if (TraceLog.S.wouldTrace())
						{
							TraceLog.S("The FK \"" + fkId + "\" is useful in " + " the VDG.");
						}
					}
					else
					{
						if (TraceLog.S.wouldTrace())
						{
							TraceLog.S("The FK \"" + fkId + "\" is NOT useful in " + " the VDG.");
						}
					}
				}
			}

			// A table with no useful key is left out of tableToFKId and fkTables, so the getters
			// return empty lists or null for it.
			if (!fkIds.isEmpty())
			{
				tableToFKId.put(leaf, fkIds);
				fkTables.add(leaf);
			}
			else
			{
				if (TraceLog.S.wouldTrace())
				{
					TraceLog.S("The table \"" + leaf.getID() + "\" has NOT useful FK in " + " the VDG.");
				}
			}
		}

	}

	/**
	 * get the foreign key attributes of the table leaf
	 * 
	 * @param fKMedata
	 *          the foreign key metadata
	 * @param fkTable
	 *          the foreign key table
	 * @return the VDG variables of the foreign key columns, or an empty list if
	 *         one of them cannot be found
	 * @throws LeSelectException
	 */
	private List<VVDGNode> getForeignKeyAttributes(final ForeignKeyMetaData fKMedata, final CQGNode fkTable)
		throws LeSelectException
	{
		List<VVDGNode> fk = new ArrayList<VVDGNode>();

		ColumnID[] fkeyColumns = fKMedata.getColumnIDs();
		// take the equivalent plan variable for each column.
		for (int i = 0; i < fkeyColumns.length; i++)
		{
			String fkColName = fkeyColumns[i].getName();
			VVDGNode node = getVariable(vdg, fkTable, fkColName);
			if (node == null)
			{
				TraceLog.S("Cannot find the FK " + fkColName + " in the vdg");
				// One missing column makes the whole key unusable, so a partial list is never
				// returned.
				return new ArrayList<VVDGNode>();
			}
			fk.add(node);
		}
		return fk;

	}

	// get all plan tables that represent Primary key table in this AQG
	private List<CQGNode> getPrimaryKeyTable(final ForeignKeyMetaData fkMetadata)
	{
		List<CQGNode> result = new ArrayList<CQGNode>();
		// take the name of the primary key table
		String pkTableName = fkMetadata.getReferenceTableName();

		// search for the FK for this table
		for (CQGNode cqgNode: aqg.getLeaves())
		{
			ScanAccessNode scanNode = AQGUtil.getScanAccessNode(cqgNode);
			// TODO take into account the table prefix for getting the table
			// name.
			if ((scanNode != null) && scanNode.getTable().getName().equals(pkTableName))
			{
				result.add(cqgNode);
			}
		}
		return result;
	}

	/**
	 * get the primary key attributes of the table leaf
	 * 
	 * @param fKMedata
	 *          the foreign key metadata
	 * @param pkTable
	 *          the primary key table
	 * @return the VDG variables of the referenced columns, or an empty list if
	 *         one of them cannot be found
	 * @throws LeSelectException
	 */
	private List<VVDGNode> getPrimaryKeyAttributes(final ForeignKeyMetaData fKMedata, final CQGNode pkTable)
		throws LeSelectException
	{
		List<VVDGNode> fkAttr = new ArrayList<VVDGNode>();

		ColumnID[] pkeyColumns = fKMedata.getReferencedColumnIDs();
		// take the equivalent plan variable for each column.
		for (int i = 0; i < pkeyColumns.length; i++)
		{
			String pkColName = pkeyColumns[i].getName();
			VVDGNode node = getVariable(vdg, pkTable, pkColName);
			if (node == null)
			{
				TraceLog.S("Cannot find the PK " + pkColName + "in the vdg");
				return new ArrayList<VVDGNode>();
			}
			fkAttr.add(node);
		}
		return fkAttr;

	}

	/*
	 * Say wether a CQGNode is a localized node (a leaf).
	 */
	private static boolean isLocalizedNode(final CQGNode node, final Localization localization) throws LeSelectException
	{
		// With no localization no leaf counts as localized, so the helper then records no keys at
		// all.
		if (localization == null)
		{
			return false;
		}

		Localization loc = node.getLocalization();

		if (loc == null)
		{
			return false;
		}

		if (!loc.equals(localization))
		{
			return false;
		}

		if (AQGUtil.getScanAccessNode(node) == null)
		{
			return false;
		}

		return true;
	}

	/******************************* API **************************************/

	/**
	 * get the LeSelect FK ids having the table as a foreign key.
	 * 
	 * @param table
	 * @return the identifier of the foreign keys.
	 */
	public List<String> getForeignKeyIds(final CQGNode table)
	{
		// The stored list is returned as is, so callers that change it change the helper's state.
		List<String> result = tableToFKId.get(table);
		if (result != null)
		{
			return result;
		}
		return new ArrayList<String>();
	}

	/**
	 * get the VDG variables used for a foreign key
	 * 
	 * @param fkId
	 *          the foreign key id
	 * @return list of vdg variables to use in the equality predicate for the
	 *         foreign key.
	 */
	public List<VVDGNode> getForeignKeyAttributes(final String fkId)
	{
		List<VVDGNode> result = fKIdToFKAttributes.get(fkId);
		if (result != null)
		{
			return result;
		}
		return new ArrayList<VVDGNode>();
	}

	/**
	 * get a CQG Node which is a foreign key table.
	 * 
	 * @param fkId
	 *          the foreign key id
	 * 
	 * @return the table.
	 */
	public CQGNode getForeignKeyTable(final String fkId)
	{
		// Linear scan over all FK tables; ids embed the FK table id, so at most one table matches.
		for (CQGNode table: tableToFKId.keySet())
		{
			List<String> fkIds = tableToFKId.get(table);
			if ((fkIds != null) && fkIds.contains(fkId))
			{
				return table;
			}
		}
		return null;
	}

	/**
	 * get the foreign key tables.
	 * 
	 * @return a list of plan tables which have seen as a localized table a
	 *         foreign key table.
	 * 
	 * The returned nodes have a localization and have a PlanScanAccess node.
	 */
	public List<CQGNode> getFKTables()
	{
		return fkTables;
	}

	/**
	 * get the primary key table for this foreign key.
	 * 
	 * @param fkId
	 *          a foreign key identifier.
	 * @return the primary key table, or null if the foreign key is unknown.
	 */
	public CQGNode getPrimaryKeyTable(final String fkId)
	{
		return fKIdToPKTable.get(fkId);
	}

	/**
	 * get the primary keys attributes of a table existing as primary key in the
	 * VDG.
	 * 
	 * @param table
	 *          the primary key table
	 * @return the primary key attributes of a table
	 */
	public List<VVDGNode> getPrimaryKeyAttributes(final CQGNode table)
	{
		List<VVDGNode> result = tableToPKattributes.get(table);
		if (result != null)
		{
			return result;
		}
		return new ArrayList<VVDGNode>();
	}

	// //////////////////////////////////////////////////////////////////////////
	// Utilities
	// //////////////////////////////////////////////////////////////////////////

	/**
	 * Say if a all attributes of the fk and pk have a PKFK join.
	 * 
	 * It used in order to ensure that a foreign key attribute is set to while
	 * exists a PKFK join on each foreign key attribute.
	 * 
	 * @param fkAttrs
	 *          the fk attributes
	 * @param pkAttrs
	 *          the pk attributes
	 * @return true if and only if all fk attributes have a PKFK join with
	 *         corresponding index.
	 */
	private boolean hasAllPKFKJoin(final List<VVDGNode> fkAttrs, final List<VVDGNode> pkAttrs) throws LeSelectException
	{
		if ((fkAttrs == null) || (fkAttrs.size() == 0))
		{
			return false;
		}
		if ((pkAttrs == null) || (pkAttrs.size() == 0))
		{
			return false;
		}

		// Pairs columns by position, so the FK and PK column arrays must line up and the PK list
		// must be at least as long as the FK list, or get throws.
		for (int i = 0; i < fkAttrs.size(); i++)
		{
			VVDGNode pkAttr = pkAttrs.get(i);
			VVDGNode fkAttr = fkAttrs.get(i);
			if (getPKFKJoinType(pkAttr, fkAttr) == LinkType.NO_PKFK_JOIN)
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * An explicit filter is checked first, so a pair that is both filtered and equivalent reports
	 * PKFK_EXPLICIT_F.
	 */
	private LinkType getPKFKJoinType(final VVDGNode pkAttr, final VVDGNode fkAttr) throws LeSelectException
	{
		if (vdg.getEquiF(pkAttr, fkAttr) != null)
		{
			return LinkType.PKFK_EXPLICIT_F;
		}
		if (equivManager.isEquivalent(pkAttr, fkAttr))
		{
			return LinkType.PKFK_IMPLICIT_F;
		}
		return LinkType.NO_PKFK_JOIN;
	}

	/**
	 * get The plan scan access variable relative to a plan table.
	 * 
	 * @param vdg
	 *          the VDG
	 * @param table
	 *          the aqg node
	 * @param colName
	 *          the column name
	 * @return the plan scan access variable relative to this
	 */
	private VVDGNode getVariable(final VDGImpl vdg, final CQGNode table, final String colName)
	{
		// Type 0 nodes carry no plan node; any other type is assumed to be a PlanNodeCQGNodeImpl
		// by the cast below.
		if (table.getType() == CQGNode.AQG)
		{
			return null;
		}
		PlanNode planNode = ((PlanNodeCQGNodeImpl)table).getPlanNode();
		if (planNode instanceof ScanAccessNode)
		{
			ScanAccessNode scanNode = (ScanAccessNode)planNode;
			int iCol = getColumnIndexByName(scanNode.getTable().getTableMetaData(), colName);
			if (iCol != -1)
			{
				PlanTableVariable ptVar = (PlanTableVariable)scanNode.getPlanVariable(iCol);
				return vdg.getLeafVariable(ptVar);
			}
		}
		return null;
	}

	// get the column index for a table metadata given a string.
	private int getColumnIndexByName(final TableMetaData metadata, final String columnName)
	{
		// Exact, case-sensitive match; the first column with that name wins, and -1 means not
		// found.
		for (int i = 0; i < metadata.getColumnCount(); i++)
		{
			if (metadata.getColumnName(i).equals(columnName))
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * get the id of the foreign key.
	 * 
	 * @param fk
	 *          : the foreign key meta data.
	 * @param fkTable
	 *          : the foreign key table
	 * @param pkTable
	 *          : the primary key table
	 */
	private String getForeignKeyID(final ForeignKeyMetaData fk, final CQGNode fkTable, final CQGNode pkTable)
	{
		// Example: key "FK1" from leaf 3 to leaf 7 gives "FK1:3:7", so the same key to two aliases
		// gives two ids.
		return (fk.getName()) + ":" + fkTable.getID() + ":" + pkTable.getID();
	}
}
