/*
 * Finds, among the AQG leaves that scan a given XML localization, the foreign keys whose columns
 * are joined in the VDG to the key columns of a leaf scanning the referenced table, and answers
 * later questions about them. The constructor does all of the analysis once. For each qualifying
 * leaf it reads the FK metadata, finds every leaf scanning the referenced table, and resolves FK
 * and PK column names to VDG variable nodes. It keeps a pairing only if every column pair is
 * joined and every bound column of the XML leaf is one of the FK columns. Kept pairings are stored
 * in maps keyed by an id made from the FK name, FK leaf and PK leaf. The getters read those maps,
 * and the projection and pushability checks combine them with the VDG, the equivalence manager and
 * a CapabilitiesChecker.
 */
package com.torvevia.datafederator.server.engine.optimizer.aqg.impl;

import com.torvevia.datafederator.server.engine.optimizer.CapabilitiesChecker;
import com.torvevia.datafederator.server.engine.optimizer.Localization;
import com.torvevia.datafederator.server.engine.optimizer.PlanTableVariable;
import com.torvevia.datafederator.server.engine.optimizer.ScanAccessNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.AQG;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.EquivalenceManager;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VVDGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VariableVDGNode;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.metadata.ColumnID;
import com.torvevia.datafederator.server.metadata.ForeignKeyMetaData;
import com.sap.tracelog.TraceLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UsefulXMLMetadata {
	
	/**
	 * Codes returned by getPKFKJoinType for a PK/FK variable pair. NO_PKFK_JOIN (0) means no join
	 * was found; the others tell an implicit equivalence, an explicit equi-join edge and a left
	 * outer join edge apart.
	 */
	private static final int NO_PKFK_JOIN = 0;
	private static final int PKFK_IMPLICIT_F = 1;
	private static final int PKFK_EXPLICIT_F = 2;
	private static final int PKFK_LOJ = 3;
	
	//interesting metadata for the AQG
    AQGImpl aqg;
    VDGImpl vdg;
    /**
     * Holds only leaves with at least one kept FK, in the order of aqg.getLeaves().
     */
    List<CQGNode> xmlTables;
    Map<String, ForeignKeyMetaData> fkIdToFKMetadata; //FK from XML tables pointing to a table in VDG
    /**
     * FK ids per XML leaf; getForeignKeyTable searches this map the other way round.
     */
    Map<CQGNode, List<String>> tableToFKId;
    Map<String, List<VVDGNode>> fKIdToFKAttributes; //FK attributes from XML tables pointing to a table in VDG
    Map<String, CQGNode> fKIdToPKTable;
    /**
     * Keyed by the referenced leaf, so when several kept FKs point to the same leaf, the last one
     * processed replaces the earlier attribute list.
     */
    Map<CQGNode, List<VVDGNode>> tableToPKattributes;
    
    /**
     * Built once from the VDG; getPKFKJoinType uses it to detect implicit joins.
     */
    EquivalenceManager<VariableVDGNode> equivManager;
    
    Localization xmlLocalization;
	
	public UsefulXMLMetadata(AQG aqg, Localization xmlLocalization) throws LeSelectException {
		this.aqg = (AQGImpl) aqg;
		this.vdg = (VDGImpl) aqg.getVDG();
		this.xmlLocalization = xmlLocalization;
		
		// Needs vdg to be set first, and must be ready before the leaf loop, because
		// hasAllPKFKJoin inside the loop reaches it through getPKFKJoinType.
		equivManager = vdg.buildEquivalenceManager();
		
	    xmlTables = new ArrayList<CQGNode>();
	    fkIdToFKMetadata = new HashMap<String, ForeignKeyMetaData>();
	    tableToFKId = new HashMap<CQGNode, List<String>>();
	    fKIdToFKAttributes = new HashMap<String, List<VVDGNode>>();
	    fKIdToPKTable = new HashMap<String, CQGNode>();
	    tableToPKattributes = new HashMap<CQGNode, List<VVDGNode>>(); 
	    
	    // Leaves that are not scans at the given XML localization are skipped and get no entry in
	    // any map.
	    for (CQGNode cqgNode : aqg.getLeaves()) {
	    	if (!isLocalizedXMLNode(cqgNode, xmlLocalization)) {
    			//The leaf is not a XML table
	    		if (TraceLog.S.wouldTrace()) {
	    			TraceLog.S("The leaf is not a XML Table " + cqgNode.getID());
    			}
    			continue;
    		}
	    	List<ForeignKeyMetaData> allFkMetadata = getForeignKeyMetadata(cqgNode);
	    	List<String> fkIds = new ArrayList<String>();
	    	for (ForeignKeyMetaData fkMetadata : allFkMetadata) {
    			List<CQGNode> pkTables = getPrimaryKeyTable(fkMetadata);
    			// One FK can match several leaves when the referenced table is scanned more than
    			// once, so each pairing gets its own id, e.g. "FK1:7:3" and "FK1:7:5".
    			for (CQGNode pkTable : pkTables) {
    				String fkId = getforeignKeyId(fkMetadata, cqgNode, pkTable);
    				// An empty list comes back if any column is missing from the VDG;
    				// hasAllPKFKJoin then returns false and the pairing is dropped.
    				List<VVDGNode> fkAttr = computeForeignKeyAttributes(fkMetadata, cqgNode);
	    			List<VVDGNode> pkAttr = getPrimaryKeyAttributes(fkMetadata, pkTable);
    				// Both tests must pass: each FK column joins the PK column at the same
    				// position, and no bound column of the XML leaf lies outside the FK.
    				if (hasAllPKFKJoin(fkAttr, pkAttr) && hasAllBoundVarInFK(fkAttr, cqgNode)) {
	    				fkIds.add(fkId);
	    				fKIdToFKAttributes.put(fkId, fkAttr);
	    				fkIdToFKMetadata.put(fkId, fkMetadata);
	    				fKIdToPKTable.put(fkId, pkTable);
	    				tableToPKattributes.put(pkTable, pkAttr);
    				   	if (TraceLog.S.wouldTrace()) {
   		    			TraceLog.S("The FK \"" + fkId + "\" is useful in "
   		    					+ " the VDG.");
	    				}
	    			} else {
	    				if (TraceLog.S.wouldTrace()) {
	   		    			TraceLog.S("The FK \"" + fkId + "\" is NOT useful in "
	   		    					+ " the VDG.");
	    				}
	    			}
	    		}
	    	}
    		// A leaf is recorded only when at least one pairing survived, so getUsefulXMLTables
    		// never returns a leaf whose id list is empty.
    		if (!fkIds.isEmpty()) {
	    		tableToFKId.put(cqgNode, fkIds);
			    xmlTables.add(cqgNode);
    		} else {
    			if (TraceLog.S.wouldTrace()) {
		    		TraceLog.S("The table \"" + cqgNode.getID() + "\" has NOT useful FK in "
		    				+ " the VDG.");
    			}
    		}
	    }
	}
	
	/**
	 * Copies the scan's FK metadata into a new list. The leaf needs a scan access node, which the
	 * constructor has already checked through isLocalizedXMLNode.
	 */
	private List<ForeignKeyMetaData> getForeignKeyMetadata(CQGNode node) throws LeSelectException {
		List<ForeignKeyMetaData> fk = new ArrayList<ForeignKeyMetaData>();
		
		ScanAccessNode scan = AQGUtil.getScanAccessNode(node);
		for (ForeignKeyMetaData metadata : scan.getTable().getTableMetaData().getForeignKeysMetaData()) {
			fk.add(metadata);
		}
		
		return fk;
	}
	
	/**
	 * Resolves each FK column name, in metadata order, to the variable of the FK leaf with that
	 * column name. The order matters because FK and PK nodes are later paired by position.
	 */
	private List<VVDGNode> computeForeignKeyAttributes(ForeignKeyMetaData fKMedata, CQGNode fkTable) throws LeSelectException {
		List<VVDGNode> fk = new ArrayList<VVDGNode>();
		ColumnID[] fkeyColumns = fKMedata.getColumnIDs();
	
		for (int i = 0; i < fkeyColumns.length; i++) {
			String fkColName = fkeyColumns[i].getName();
			VVDGNode node = getVariable(vdg, fkTable, fkColName);
			if (node == null) {
				TraceLog.S("Cannot find the FK " + fkColName + "in the vdg");
				return new ArrayList<VVDGNode>();
			}
			fk.add(node);
		}
		
		return fk;
	}
	
	/**
	 * Matches leaves by table name and skips leaves without a scan; the XML leaf itself matches if
	 * the FK references its own table.
	 */
	private List<CQGNode> getPrimaryKeyTable(ForeignKeyMetaData fkMetadata) {
		List<CQGNode> result = new ArrayList<CQGNode>();
		String pkTableName = fkMetadata.getReferenceTableName();
		for (CQGNode cqgNode : this.aqg.getLeaves()) {
			ScanAccessNode scanNode = AQGUtil.getScanAccessNode(cqgNode);
			if (scanNode == null) {
				continue;
			}
			if (scanNode.getTable().getName().equals(pkTableName)) {
				result.add(cqgNode);
			}
		}
		
		return result;
	}
	
	/**
	 * Same resolution as computeForeignKeyAttributes, but uses the referenced columns against the
	 * PK leaf; the i-th PK node pairs with the i-th FK node.
	 */
	private List<VVDGNode> getPrimaryKeyAttributes(ForeignKeyMetaData fKMedata, CQGNode pkTable) 
	throws LeSelectException {
		List<VVDGNode> fkAttr = new ArrayList<VVDGNode>();
		
		ColumnID[] pkeyColumns = fKMedata.getReferencedColumnIDs();
	
		for (int i = 0; i < pkeyColumns.length; i++) {
			String pkColName = pkeyColumns[i].getName();
			VVDGNode node = getVariable(vdg, pkTable, pkColName);
			if (node == null) {
				TraceLog.S("Cannot find the PK " + pkColName + "in the vdg");
				return new ArrayList<VVDGNode>();
			}
			fkAttr.add(node);
		}
		
		return fkAttr;
	}
	
	/**
	 * True only when the given localization is XML, the node's localization equals it, and the
	 * node has a scan access node; a null localization on either side gives false.
	 */
	public static boolean isLocalizedXMLNode(CQGNode node, Localization localization) 
	throws LeSelectException {
		if (localization == null) {
			return false;
		}
		if (!localization.isXML()) {
			return false;
		}
		
		Localization loc = node.getLocalization();
		if (loc == null) {
			return false;
		}
		if (!loc.equals(localization)) {
			return false;
		}
		if (AQGUtil.getScanAccessNode(node) == null) {
			return false;
		}
		return true;
	}
	
	/**
	 * Same checks as the two-argument form, but any XML localization is accepted instead of one
	 * specific localization.
	 */
	public static boolean isLocalizedXMLNode(CQGNode node) throws LeSelectException {
		Localization loc = node.getLocalization();
		if (loc == null) {
			return false;
		}
		if (!loc.isXML()) {
			return false;
		}
		if (AQGUtil.getScanAccessNode(node) == null) {
			return false;
		}
		return true;
	}
	
	public List<CQGNode> getUsefulXMLTables() {
		return xmlTables;
	}
	
	/**
	 * Unknown tables get a fresh empty list, so callers can iterate without a null check;
	 * otherwise the stored list itself is returned, not a copy.
	 */
	public List<String> getForeignKeyIds(CQGNode table) {
		List<String> result = tableToFKId.get(table);
		if (result != null) {
			return result;
		}
		
		return new ArrayList<String>();
	}
	
	public List<VVDGNode> getForeignKeyAttributes(String fkId) {
		List<VVDGNode> result = fKIdToFKAttributes.get(fkId);
		if (result != null) {
			return result;
		}
		
		return new ArrayList<VVDGNode>();
	}
	
	/**
	 * Searches every recorded XML leaf in turn; returns null when no leaf owns the id.
	 */
	public CQGNode getForeignKeyTable(String fkId) {
		for (CQGNode table : tableToFKId.keySet()) {
			List<String> fkIds = tableToFKId.get(table);
			if (fkIds != null && fkIds.contains(fkId)) {
				return table;
			}
		}
		
		return null;
	}
	
	public CQGNode getPrimaryKeyTable(String fkId) {
		return fKIdToPKTable.get(fkId);
	}
	
	public List<VVDGNode> getPrimaryKeyAttributes(CQGNode table) {
		List<VVDGNode> result = tableToPKattributes.get(table);
		if (result != null) {
			return result;
		}
		
		return new ArrayList<VVDGNode>();
	}
	
	/**
	 * Same lookup as getPrimaryKeyAttributes, but casts each node's plan variable to
	 * PlanTableVariable.
	 */
	public List<PlanTableVariable> getPrimaryKeyAttributesAsVar(CQGNode table) {
		List<VVDGNode> vars = tableToPKattributes.get(table);
		List<PlanTableVariable> result = new ArrayList<PlanTableVariable>();
		if (vars == null) {
			return result;
		}
		
		for (VVDGNode node : vars) {
			result.add((PlanTableVariable) node.getPlanVariable());
		}
		
		return result;
	}
	
	//is it enough to have only the FK to be projected in the SRE?
	public boolean isTotalProjection(String fkId) 
	throws LeSelectException {
		// True when every variable of the PK leaf is either a PK column or can be projected
		// structurally through the FK.
		return getMissingProjections(fkId).size() == 0;
	}
	
	/**
	 * Returns the variables of the PK leaf that the FK leaf's wrapper can project structurally
	 * through the named FK. The list is empty when the wrapper cannot do structural projection.
	 */
	public List<VVDGNode> getStructuralProjection(String fkId) 
	throws LeSelectException {
		List<VVDGNode> projections = new ArrayList<VVDGNode>();
		ForeignKeyMetaData fk = fkIdToFKMetadata.get(fkId);
		// The FK leaf is read from the first stored FK attribute, so fkId must be an id recorded
		// by the constructor.
		CQGNode fkTableNode = fKIdToFKAttributes.get(fkId).get(0).getAQGLeaf();
		CQGNode pkTableNode = fKIdToPKTable.get(fkId);
		
		ScanAccessNode fkTable = AQGUtil.getScanAccessNode(fkTableNode);
	    // The checker is built from the FK leaf's wrapper capabilities and from the comparison and
	    // sort collations of its plan tree.
	    CapabilitiesChecker checker = new CapabilitiesChecker(fkTable.getLocalization().getWrapperCapabilities(),
	    		fkTable.getPlanTree().getCompCollation(),
	    		fkTable.getPlanTree().getSortCollation());
	    
	    if (!checker.canDoStructuralProject()) {
	    	return projections;
	    }

	    for (String colName : checker.getSProjectableColumns(fk.getName())) {
	    	// Column names reported by the wrapper are looked up on the PK leaf; names with no
	    	// variable there are dropped.
	    	VVDGNode node = getVariable(vdg, pkTableNode, colName);
	    	if (node != null) {
	    		projections.add(node);
	    	}
	    }
	    
	    return projections;
	}
	
	/**
	 * Collects the PK leaf's variables that are neither projectable nor PK columns. For example,
	 * leaf variables {id, name, price}, PK attributes {id} and projectable {name} give [price].
	 */
	public List<VVDGNode> getMissingProjections(String fkId)
	throws LeSelectException {
		List<VVDGNode> result = new ArrayList<VVDGNode>();
		List<VVDGNode> projections = getStructuralProjection(fkId);
		CQGNode pkTable = getPrimaryKeyTable(fkId);
		
		List<VVDGNode> pkAttrs = getPrimaryKeyAttributes(pkTable);
		
		for (VVDGNode vNode : vdg.getLeafVariables(pkTable)) {
			if (!projections.contains(vNode) && !pkAttrs.contains(vNode)) {
				result.add(vNode);
			}
		}
		
		return result;
	}
	
	/**
	 * Pairs FK and PK nodes by position and fails on the first pair that has no join of any kind.
	 * Null or empty lists give false, so an FK with an unresolved column never counts.
	 */
	public boolean hasAllPKFKJoin(List<VVDGNode> fkAttrs, List<VVDGNode> pkAttrs)
	throws LeSelectException {		
		if (fkAttrs == null || fkAttrs.size() == 0
				|| pkAttrs == null || pkAttrs.size() == 0) {
			return false;
		}
		
		for (int i = 0; i < fkAttrs.size(); i++) {
			VVDGNode pkAttr = pkAttrs.get(i);
	    	VVDGNode fkAttr = fkAttrs.get(i);
	    	
	    	if (getPKFKJoinType(pkAttr, fkAttr) == NO_PKFK_JOIN) {
	    		return false;
	    	}
		}		
		
		return true;
	}
	
	//all bound variables have to be used as FK
	private boolean hasAllBoundVarInFK(List<VVDGNode> fkAttr, CQGNode fkTable) {
		for (VVDGNode vNode : vdg.getVDGLeaves(fkTable)) {
		   	PlanTableVariable var = ((PlanTableVariable) vNode.getPlanVariable());
		   	if (!var.getTable().getMetaData().isBound(var.getColumnIndex())) {
		   		//do not care for UB column
	   			continue;
	   		}
			if(!fkAttr.contains(vNode)) {
				return false;
			}
		}
		
		return true;
	}
	
	//a FK-PK join is pushable when all FK-PK joins
	//are structural equi-join or structural LOJ depending on the parameter
	public boolean hasAllPushablePKFKJoin(String fkId,
			boolean byLoj,
			CapabilitiesChecker checker)
	throws LeSelectException {
	    //distinguish cases:
	    //a) FK and PK joined into a LOJ (explicit or implicit)
	    //b) FK and PK joined into an inner join (explicit or implicit)
	    //c) implicit inner join (FK is useful)
		
		List<VVDGNode> fkAttrs = getForeignKeyAttributes(fkId);
		// The PK attributes are read through the PK leaf, so they are the list last stored for
		// that leaf.
		List<VVDGNode> pkAttrs = getPrimaryKeyAttributes(getPrimaryKeyTable(fkId));
		
		if (fkAttrs == null || fkAttrs.size() == 0
				|| pkAttrs == null || pkAttrs.size() == 0) {
			return false;
		}
		
	    // At each position, a LOJ pair passes only when byLoj is set and the checker accepts a
	    // structural left outer join. An explicit or implicit equi-join pair passes only when
	    // byLoj is clear and the checker accepts a structural join. One failing pair rejects the
	    // whole FK.
	    for (int i = 0; i < fkAttrs.size(); i++) {
	    	VVDGNode pkAttr = pkAttrs.get(i);
	    	VVDGNode fkAttr = fkAttrs.get(i);
	    	
	    	int joinType = getPKFKJoinType(pkAttr, fkAttr);
	    	if (joinType == NO_PKFK_JOIN) {
	    		return false;
	    	}
	    	if (joinType == PKFK_LOJ) {
	    		if (!byLoj) {
	    			//a FK and PK case is part of an inner join
		    		return false;
	    		}
	    		if (!checker.canDoStructuralLeftOuterJoin(pkAttr.getPlanVariable(), fkAttr.getPlanVariable())) {
	    			return false;
	    		}
	    	} else if (joinType == PKFK_EXPLICIT_F || joinType == PKFK_IMPLICIT_F) {
	    		if (byLoj) {
	    			//PK and FK case is no-nullable
	    			return false;
	    		}
	    		if (!checker.canDoStruturalJoin(pkAttr.getPlanVariable(), fkAttr.getPlanVariable())) {
	    			return false;
	    		}
	    	}
	    }
	    
		return true;
	}
	
	/**
	 * Tests run in a fixed order: a left outer join edge wins over an explicit equi-join edge,
	 * which wins over plain equivalence. A pair linked both ways is therefore reported as
	 * PKFK_LOJ.
	 */
	private int getPKFKJoinType(VVDGNode pkAttr, VVDGNode fkAttr) throws LeSelectException {
    	if(vdg.getEquiLOF(pkAttr, fkAttr) != null) {
    		return PKFK_LOJ;
    	} else if(vdg.getEquiF(pkAttr, fkAttr) != null){
    		return PKFK_EXPLICIT_F;
    	} else if (equivManager.isEquivalent(pkAttr, fkAttr)){
    		//implicit join
    		return PKFK_IMPLICIT_F;
    	}
    	
    	return NO_PKFK_JOIN;
	}
	
	/**
	 * Returns the first leaf variable of the table whose column name equals colName, or null if
	 * none does; colName must not be null.
	 */
	public static VVDGNode getVariable(VDGImpl vdg, CQGNode table, String colName) {
		for (VVDGNode node :vdg.getLeafVariables(table)) {
			String vName = ((PlanTableVariable) node.getPlanVariable()).getColumnName();
			if (colName.equals(vName)) {
				return node;
			}
		}
		
		return null;
	}
	
	public EquivalenceManager<VariableVDGNode> getEquivalenceManager() {
		return this.equivManager;
	}
	
	/**
	 * Joins the FK name, FK leaf id and PK leaf id with colons, e.g. "FK_ORDER:4:2", giving one id
	 * per FK, FK-leaf and PK-leaf combination.
	 */
	private static String getforeignKeyId(ForeignKeyMetaData fk,
			CQGNode fkTable, CQGNode pkTable) {
		return fk.getName() + ":" + fkTable.getID() + ":" + pkTable.getID();
	}
	
	//a table is accessible if its scan has
	//no restricted variables
	public static boolean isAccessible(CQGNode xmlTable) 
	throws LeSelectException {
		// Expects the leaf to have a scan access node.
		ScanAccessNode scan = AQGUtil.getScanAccessNode(xmlTable);
		return !scan.hasRestrictedVariables();
	}
}
