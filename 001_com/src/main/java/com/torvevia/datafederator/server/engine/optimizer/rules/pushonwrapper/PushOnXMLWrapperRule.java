/*
 * Pushes chains of XML tables that are joined by primary and foreign keys down to the XML wrapper,
 * each chain as its own sub-query. pushOnXMLWrapper clears the VDG marks and builds PushablePath
 * objects in two passes through prolongAllPaths, canProlongPath and prolongPath: the first pass
 * uses inner PK/FK joins and the second uses left outer joins. Each table's path is recorded in a
 * table-to-path map and as OBJECT marks on VDG nodes, and the two records must stay in step
 * because later checks test nodes against a path. Each distinct non-empty path is then detached
 * into an AQG node with the XML localization and may be wrapped by a bind query node. Tables that
 * the path left incomplete are then scanned again and joined back on their primary keys.
 */
package com.torvevia.datafederator.server.engine.optimizer.rules.pushonwrapper;

import com.torvevia.datafederator.server.engine.QueryTable;
import com.torvevia.datafederator.server.engine.analyser.TableImpl;
import com.torvevia.datafederator.server.engine.optimizer.AccessRestrictionNode;
import com.torvevia.datafederator.server.engine.optimizer.CapabilitiesChecker;
import com.torvevia.datafederator.server.engine.optimizer.Localization;
import com.torvevia.datafederator.server.engine.optimizer.PlanNode;
import com.torvevia.datafederator.server.engine.optimizer.PlanTableVariable;
import com.torvevia.datafederator.server.engine.optimizer.PlanTree;
import com.torvevia.datafederator.server.engine.optimizer.PlanVariable;
import com.torvevia.datafederator.server.engine.optimizer.ScanAccessNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.AQG;
import com.torvevia.datafederator.server.engine.optimizer.aqg.BlockExpression;
import com.torvevia.datafederator.server.engine.optimizer.aqg.BlockExtension;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGLink;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.FVDGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.LOEVDGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.LOFVDGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VDG;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VDGLink;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VDGLinkTypes;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VDGMarkType;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VDGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VDGNodeTypes;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VDGObjectMarkImpl;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VVDGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VariableVDGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.AQGCQGNodeImpl;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.AQGImpl;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.AQGUtil;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.CQGImpl;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.UsefulXMLMetadata;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.VDGImpl;
import com.torvevia.datafederator.server.legacycore.Capabilities;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.LeSelectInternalException;
import com.sap.tracelog.TraceLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Holds only static helpers; the working state is the table-to-path map and the VDG marks, both
 * passed from method to method.
 */
public class PushOnXMLWrapperRule {

    /**
     * Returns at once unless acceptPartialAQG is true. Otherwise only tables listed in xmlTables
     * that end up on a path are pushed, and each path is handled once even when several of its
     * tables are listed.
     */
    public static void pushOnXMLWrapper(CQGImpl cqg, AQGCQGNodeImpl aqgNode, List<CQGNode> xmlTables,
            Localization xmlLoc, boolean acceptPartialAQG) throws LeSelectException {
        if (!acceptPartialAQG) {
            return;
        }
        AQG aqg = aqgNode.getAQG();
        VDGImpl vdg = (VDGImpl) aqg.getVDG();
        // Clears earlier marks so that the OBJECT marks attached below refer only to paths built
        // in this call; membership tests would otherwise see stale paths.
        vdg.removeAllMarks();
        UsefulXMLMetadata meta = new UsefulXMLMetadata(aqg, xmlLoc);
        // Prolong the paths
        Map<CQGNode, PushablePath> tableToPath = new TreeMap<CQGNode, PushablePath>();
        {
            // Use 'total SJ' external PK/FK
            boolean total = true;
            // First pass: inner PK/FK joins only, and the PK table must be totally projected.
            boolean byLoj = false;
            prolongAllPaths(tableToPath, meta, aqg, vdg, total, byLoj);
        }
        {
            // Use 'total LOJ' external PK/FK
            boolean total = true;
            // The second pass reuses the same map, so paths found in the first pass can be
            // extended through left outer joins, and tables that are still unassigned can start
            // LOJ-only paths.
            boolean byLoj = true;
            prolongAllPaths(tableToPath, meta, aqg, vdg, total, byLoj);
        }
        List<PushablePath> distinctPaths = new ArrayList<PushablePath>();
        for (CQGNode xmlLeaf : xmlTables) {
            PushablePath path = tableToPath.get(xmlLeaf);
            if (path == null) {
                // table is not on any pushable path
                continue;
            }
            // contains relies on PushablePath.equals, so tables that share one path object produce
            // a single push; paths that AQGUtil.isEmpty reports as empty are skipped.
            if (!distinctPaths.contains(path) && !AQGUtil.isEmpty(aqg, path)) {
                distinctPaths.add(path);
                if (TraceLog.S.wouldTrace()) {
                    TraceLog.S("Loc Path :" + path.toString());
                }
                // The root's block expression is read before detaching because
                // addMissingProjections later needs the block that loses these tables in the
                // remaining AQG.
                BlockExpression incompleteBE = aqg.getBlockExpression(path.getRoot());
                AQGCQGNodeImpl node = AQGUtil.dettachAQG(cqg, aqgNode, path);
                node.getAQG().setLocalization(xmlLoc);
                // Order matters: the detached node must exist before a bind node can be spliced
                // above it, and the returned leaf (the bind node or the detached node) is where
                // addMissingProjections attaches variables that had no VDG node.
                CQGNode newAQGLeaf = insertBindQuery(cqg, aqgNode, node, path);
                addMissingProjections(cqg, aqgNode, meta, incompleteBE, newAQGLeaf, path);
            }
        }
    }

    /**
     * Runs one pass with fixed total and byLoj flags, extending paths that already exist and then
     * trying to start a new path from each useful table that has none.
     */
    private static void prolongAllPaths(Map<CQGNode, PushablePath> tableToPath, UsefulXMLMetadata meta, AQG aqg,
            VDGImpl vdg, boolean total, boolean byLoj) throws LeSelectException {
        List<CQGNode> usefulTables = meta.getUsefulXMLTables();
        for (CQGNode table : usefulTables) {
            // This loop only extends tables that got a path in an earlier pass; on the first call
            // the map is empty, so it does nothing.
            if (tableToPath.get(table) == null) {
                continue;
            }
            PushablePath path = tableToPath.get(table);
            for (String fkId : meta.getForeignKeyIds(table)) {
                if (canProlongPath(aqg, vdg, fkId, meta, path, tableToPath, total, byLoj)) {
                    prolongPath(aqg, vdg, meta, fkId, path, tableToPath, total, byLoj);
                    // Stops at the first foreign key that allows prolongation, because prolongPath
                    // keeps climbing through further PK tables by itself.
                    break;
                }
            }
        }
        for (CQGNode table : usefulTables) {
            if (tableToPath.get(table) != null) {
                continue;
            }
            PushablePath path = initPath(table);
            // The table is registered and its leaf variables are marked before any check runs,
            // since canProlongPath reads both the map and this path's marks.
            markTable(vdg, table, path, tableToPath);
            boolean hasBeenProlonged = false;
            for (String fkId : meta.getForeignKeyIds(table)) {
                if (canProlongPath(aqg, vdg, fkId, meta, path, tableToPath, total, byLoj)) {
                    prolongPath(aqg, vdg, meta, fkId, path, tableToPath, total, byLoj);
                    hasBeenProlonged = true;
                    break;
                }
            }
            if (!hasBeenProlonged) {
                // Undoes the provisional registration, so a table that cannot be joined onward
                // carries no path; a path therefore always holds at least the starting table and
                // one PK table.
                unMarkTable(vdg, table, path, tableToPath);
            }
        }
    }

    private static PushablePath initPath(CQGNode table) throws LeSelectException {
        return new PushablePath(table);
    }

    /**
     * 
     * @param aqg
     * @param vdg
     * @param fkId
     * @param meta
     * @param thePath
     *            if not null, its root must be the FK table
     * @param paths
     * @param total
     * @param byLoj
     *            use nullable table and lof
     * @return true if fkId allow prolongation
     * @throws LeSelectException
     */
    private static boolean canProlongPath(AQG aqg, VDGImpl vdg, String fkId, UsefulXMLMetadata meta,
            PushablePath thePath, Map<CQGNode, PushablePath> paths, boolean total, boolean byLoj)
            throws LeSelectException {
        // A foreign key without a known table can never prolong a path.
        CQGNode fkTable = meta.getForeignKeyTable(fkId);
        if (fkTable == null) {
            // no table for this foreign key
            return false;
        }
        Capabilities cap = fkTable.getLocalization().getWrapperCapabilities();
        ScanAccessNode scanNode = AQGUtil.getScanAccessNode(fkTable);
        // The checker tests against the FK table's wrapper capabilities and against the comparison
        // and sort collations of its plan tree.
        CapabilitiesChecker checker = new CapabilitiesChecker(cap, scanNode.getPlanTree().getCompCollation(), scanNode
                .getPlanTree().getSortCollation());
        // The path must start at the FK table
        if (thePath != null) {
            // Identity comparison: the FK side must be exactly the current root, so a path only
            // grows by placing the PK table in front of its root.
            if (thePath.getRoot() != fkTable) {
                return false;
            }
        }
        // Every PK/FK join must be pushable
        if (!meta.hasAllPushablePKFKJoin(fkId, byLoj, checker)) {
            return false;
        }
        if (!checker.canDoStructuralProject()) {
            return false;
        }

        // Total SP
        if (total) {
            // Project all pk table
            if (!meta.isTotalProjection(fkId)) {
                return false;
            }
        }
        CQGNode pkTable = meta.getPrimaryKeyTable(fkId);
        PushablePath pkPath = paths.get(pkTable);
        // If the PK table already belongs to a path, it must be that path's extremity; joining
        // into the middle of another path is refused, so two paths can only be concatenated end to
        // end.
        if (pkPath != null && pkTable != pkPath.getExtremity()) {
            return false;
        }
        // In inner-join mode the checks above are enough.
        if (!byLoj) {
            return true;
        } else {
            // Use by: nullable/lof
            // 1-No unsolved variables in fkTable
            // 2-fk join to pk using external pk/fk
            // 3-no inner join on the pk path
            // 4-pushable nullable tree
            // 5-no upward filter on nullable part
            //
            if (getUnsolvedVars(fkTable).size() != 0) {
                return false;
            }
            if (pkPath != null) {
                if (!pkPath.hasOnlyLoj()) {
                    return false;
                }
            }
            BlockExpression nullableBE = aqg.getBlockExpression(fkTable);
            BlockExtension loj = aqg.getExportingBlock(nullableBE);
            // A null exporting block means the FK table's block is not the nullable side of any
            // LOJ.
            if (loj == null) {
                // fk Table not in nullable block
                return false;
            }
            for (LOFVDGNode lof : vdg.getLof(loj)) {
                VariableVDGNode[] preservedVars = vdg.getPreservedNodes(lof);
                VariableVDGNode[] nullableVars = vdg.getNullableNodes(lof);
                if (preservedVars == null || preservedVars.length != 1 || nullableVars == null
                        || nullableVars.length != 1) {
                    // We need a LOJ of the form X <vdglof> Y
                    return false;
                }

                {
                    // Check PK = preserved Var
                    // FK = nullablevar
                    VariableVDGNode preservedVar = preservedVars[0];
                    // type 6: equiv LOE node, use its incoming variable
                    if (preservedVar.getType() == VDGNodeTypes.LOE) {
                        preservedVar = ((LOEVDGNode) preservedVar).getIncomingVariableVDGNode();
                    }
                    List<VVDGNode> pkAttrs = meta.getPrimaryKeyAttributes(pkTable);
                    List<VVDGNode> fkAttrs = meta.getForeignKeyAttributes(fkId);
                    // The preserved variable's position in the PK attribute list selects the FK
                    // attribute at the same position. For example, if it is the second PK column,
                    // the LOF must be, by identity, the equi-LOF between PK column 2 and FK column
                    // 2.
                    int index = pkAttrs.indexOf(preservedVar);
                    if (index == -1) {
                        return false;
                    }
                    if (lof != vdg.getEquiLOF(pkAttrs.get(index), fkAttrs.get(index))) {
                        // lof is not a PK FK
                        return false;
                    }
                }
            }
            // every equiv LOE node of the nullable part must belong to the path
            for (VDGNode nullableV : vdg.getNullableNodes(loj)) {
                if (nullableV.getType() == VDGNodeTypes.LOE) {
                    if (!AQGUtil.isMarked(nullableV, thePath)) {
                        return false;
                    }
                }
            }
            // The nullable block must also be complete with respect to thePath.
            if (!AQGUtil.isComplete(nullableBE, thePath)) {
                return false;
            }
            // Get rid of previous additional nodes
            AQGUtil.cleanUpAdditionalNodes(nullableBE);
            return true;
        }
    }

    /**
     * Climbs from the PK table of theFkId towards further PK tables, putting each one before the
     * path root. It stops when it meets a table already on a path, which it merges and then
     * returns, or when no foreign key of the newest root allows prolongation.
     */
    private static void prolongPath(AQG aqg, VDGImpl vdg, UsefulXMLMetadata meta, String theFkId,
            PushablePath thePath, Map<CQGNode, PushablePath> paths, boolean total, boolean byLoj)
            throws LeSelectException {
        String fkId = theFkId;
        CQGNode pkTable = meta.getPrimaryKeyTable(fkId);
        while (pkTable != null) {
            if (TraceLog.S.wouldTrace()) {
                TraceLog.S("Prolong (" + (total ? "totalSP" : "partialSP") + (byLoj ? " by LOJ" : "") + ") : "
                        + pkTable.getID() + " --> " + thePath.getRoot().getID());
            }
            // connect new link and fkAttributes (equivFilters)
            markFilters(vdg, meta, fkId, thePath, byLoj);
            PushablePath path = paths.get(pkTable);
            if (path != null) {
                // Merge case: the whole other path goes in front of the root, its tables' missing
                // projections are recorded, and every map entry equal to the other path then
                // receives thePath's fields.
                thePath.prolongBeforeRoot(path, byLoj);
                for (VVDGNode vNode : meta.getMissingProjections(fkId)) {
                    thePath.addMissingProjection(pkTable, vNode);
                }
                updateMarkTable(path, thePath, paths);
                return;
            }
            // Otherwise the PK table joins this path, is registered and marked, and its missing
            // projections are recorded so that addMissingProjections can later supply them from a
            // new scan.
            thePath.prolongBeforeRoot(pkTable, byLoj);
            markTable(vdg, pkTable, thePath, paths);
            for (VVDGNode vNode : meta.getMissingProjections(fkId)) {
                thePath.addMissingProjection(pkTable, vNode);
            }
            CQGNode nextPkTable = null;
            // The next step has to start from the new root, because canProlongPath rejects any
            // foreign key whose FK table is not thePath's root.
            for (String nextFKId : meta.getForeignKeyIds(pkTable)) {
                if (canProlongPath(aqg, vdg, nextFKId, meta, thePath, paths, total, byLoj)) {
                    fkId = nextFKId;
                    nextPkTable = meta.getPrimaryKeyTable(nextFKId);
                    break;
                }
            }
            // A null value ends the loop and leaves the path as built.
            pkTable = nextPkTable;
        }
    }

    /**
     * Marks the VDG nodes that carry the PK/FK join with thePath. Inner mode pairs attributes by
     * index and reuses or creates an equality filter for each pair, so the PK attribute list must
     * be at least as long as the FK list. LOJ mode marks every LOF and LOE of the LOJ that exports
     * the FK attributes' block, and it needs a non-empty fkAttrs because the first element locates
     * that block.
     */
    private static void markFilters(VDGImpl vdg, UsefulXMLMetadata meta, String fkId, PushablePath thePath, boolean byLoj)
            throws LeSelectException {
        CQGNode pkTable = meta.getPrimaryKeyTable(fkId);
        List<VVDGNode> fkAttrs = meta.getForeignKeyAttributes(fkId);
        List<VVDGNode> pkAttrs = meta.getPrimaryKeyAttributes(pkTable);
        if (!byLoj) {
            for (int i = 0; i < fkAttrs.size(); i++) {
                VVDGNode left = pkAttrs.get(i);
                VVDGNode right = fkAttrs.get(i);
                VDGNode filter = vdg.getEquiF(left, right);
                if (filter == null) {
                    filter = vdg.createEquivFilter(left, right);
                }
                mark(filter, thePath);
            }
        } else {
            AQG aqg = vdg.getAQG();
            BlockExpression nullableBE = fkAttrs.get(0).getBlockExpression();
            BlockExtension loj = aqg.getExportingBlock(nullableBE);
            for (LOFVDGNode lof : vdg.getLof(loj)) {
                mark(lof, thePath);
                for (VDGLink linkIn : lof.getIncomingLinks()) {
                    if (linkIn.getType() == VDGLinkTypes.P) {
                        VDGNode preserved = linkIn.getSource();
                        // re-source links coming from an equiv LOE node (type 6) to its incoming variable
                        if (preserved.getType() == VDGNodeTypes.LOE) {
                            VariableVDGNode var = ((LOEVDGNode) preserved).getIncomingVariableVDGNode();
                            linkIn.setSource(var);
                            var.addOutgoing(linkIn);
                            preserved.removeOutgoing(linkIn);
                        }
                    }
                }
            }
            for (LOEVDGNode loe : vdg.getLoe(loj)) {
                mark(loe, thePath);
            }
        }
    }

    /**
     * Registers table under path in the map and marks each of its leaf variables; unMarkTable
     * undoes both steps.
     */
    private static void markTable(VDG vdg, CQGNode table, PushablePath path, Map<CQGNode, PushablePath> paths) {
        paths.put(table, path);
        for (VVDGNode node : vdg.getLeafVariables(table)) {
            mark(node, path);
        }
    }

    private static void unMarkTable(VDG vdg, CQGNode table, PushablePath path, Map<CQGNode, PushablePath> paths) {
        for (VVDGNode node : vdg.getLeafVariables(table)) {
            unMark(node);
        }
        paths.remove(table);
    }

    /**
     * Does nothing when oldMark is null. Otherwise every map value that equals oldMark gets
     * newMark's path and incompleteTables references, so those objects share newMark's fields
     * instead of holding copies.
     */
    private static void updateMarkTable(PushablePath oldMark, PushablePath newMark, Map<CQGNode, PushablePath> paths) {
        if (oldMark == null) {
            return;
        }
        for (CQGNode table : paths.keySet()) {
            PushablePath mark = paths.get(table);
            if (oldMark.equals(mark)) {
                mark.incompleteTables = newMark.incompleteTables;
                mark.path = newMark.path;
            }
        }
    }

    /**
     * @param cqg
     * @param aqgNode
     * @param meta
     * @param be
     *            incomplete XML BlockExpression
     * @param pushNode
     *            leaf for new projections of the old variables
     * @param path
     * @throws LeSelectException
     */

    private static void addMissingProjections(CQGImpl cqg, AQGCQGNodeImpl aqgNode, UsefulXMLMetadata meta,
            BlockExpression be, CQGNode pushNode, PushablePath path) throws LeSelectException {
        AQGImpl aqg = (AQGImpl) aqgNode.getAQG();
        VDGImpl vdg = (VDGImpl) aqg.getVDG();
        // For each table that the path left incomplete, a duplicate scan of the same table goes
        // into block be of the remaining AQG, linked under aqgNode, so that columns still needed
        // outside the pushed query can come from it.
        for (CQGNode table : path.getIncompleteTables()) {

            ScanAccessNode oldScan = AQGUtil.getScanAccessNode(table);
            QueryTable newTable = (TableImpl) ((TableImpl) oldScan.getTable()).duplicate(cqg.getQueryContext());
            // The duplicate scan keeps the old scan's binding pattern.
            ScanAccessNode newScan = oldScan.getPlanTree().createScanAccessNode(newTable, oldScan.getBindingPattern());
            CQGNode newScanNode = cqg.createCQGNode(newScan);
            cqg.addLink(aqgNode, newScanNode);
            be.addLeaf(newScanNode);
            // create new variable based on old one
            for (PlanTableVariable oldVar : path.getMissingProjections(table)) {
                VariableVDGNode oldNode = vdg.getVariable(be, oldVar);
                if (oldNode == null) {
                    // no usage on the table in the VDG
                    oldNode = vdg.createVVDGNode(oldVar, be, pushNode);
                }
                PlanVariable newVar = getVariable(newScan, oldVar.getColumnName());
                VVDGNode newNode = vdg.createVVDGNode(newVar, be, newScanNode);
                // Only links to nodes outside this path move to the new variable; links into the
                // path stay with the old variable, which is now served by the pushed query.
                for (VDGLink linkOut : oldNode.getOutgoingLinks()) {
                    // move only the links whose destination is not on the path
                    VDGNode succ = linkOut.getDestination();
                    if (!AQGUtil.isMarked(succ, path)) {
                        linkOut.setSource(newNode);
                        oldNode.removeOutgoing(linkOut);
                        newNode.addOutgoing(linkOut);
                    }
                }
            }
            // Each PK column of the duplicate is equated with the same column of the original,
            // which joins the duplicate back to the pushed result.
            List<PlanTableVariable> pkAttrs = meta.getPrimaryKeyAttributesAsVar(table);
            for (int i = 0; i < pkAttrs.size(); i++) {
                PlanTableVariable oldVar = pkAttrs.get(i);
                VariableVDGNode oldNode = vdg.getVariable(be, oldVar);
                if (oldNode == null) {
                    // no usage on the table in the VDG
                    // create an equivalent pkTable.pkID=pkTable[x].pkID
                    oldNode = vdg.createVVDGNode(oldVar, be, pushNode);
                }
                // Columns are matched by name through getVariable, which throws when the duplicate
                // lacks the column.
                PlanVariable newVar = getVariable(newScan, oldVar.getColumnName());
                if (newVar == null) {
                    throw new LeSelectInternalException("Cannot find the new var");
                }
                VariableVDGNode newNode = vdg.getVariable(be, newVar);
                if (newNode == null) {
                    newNode = vdg.createVVDGNode(newVar, be, newScanNode);
                }
                vdg.createEquivFilter(newNode, oldNode);
            }
        }
    }

    /**
     * Searches the scan's output variables in order by column name and returns the first match;
     * when nothing matches it throws instead of returning null.
     */
    private static PlanTableVariable getVariable(ScanAccessNode table, String colName) throws LeSelectException {
        List<PlanTableVariable> vars = table.getOutputVariables();
        for (PlanTableVariable var : vars) {
            String vName = var.getColumnName();
            if (colName.equals(vName)) {
                return var;
            }
        }
        throw new LeSelectInternalException("Cannot find the var from " + table + " with column name \"" + colName
                + "\"");
    }

    /**
     * Marks every currently unsolved binding variable of the leaf's scan as solved, iterating the
     * copy made by getUnsolvedVars rather than the scan's own collection.
     */
    private static void solveBoundVars(CQGNode xmlLeaf) throws LeSelectException {
        ScanAccessNode scan = AQGUtil.getScanAccessNode(xmlLeaf);
        for (PlanVariable boundVar : getUnsolvedVars(xmlLeaf)) {
            if (TraceLog.S.wouldTrace()) {
                TraceLog.S("Mark " + boundVar + " solved");
            }
            scan.setBindingSolved(boundVar);
        }
    }

    /**
     * Returns a new list. An empty list means no pending bindings, which is what canProlongPath
     * requires in LOJ mode.
     */
    private static List<PlanVariable> getUnsolvedVars(CQGNode xmlLeaf) throws LeSelectException {
        ScanAccessNode scan = AQGUtil.getScanAccessNode(xmlLeaf);
        List<PlanVariable> bounds = new ArrayList<PlanVariable>();
        for (PlanVariable var : scan.getUnsolvedVariables()) {
            bounds.add(var);
        }
        return bounds;
    }

    private static PushablePath getPushablePathMark(VDGNode vdgNode) {
        VDGObjectMarkImpl mark = (VDGObjectMarkImpl) vdgNode.getMark(VDGMarkType.OBJECT);
        if (mark != null) {
            return (PushablePath) mark.getObject();
        }
        return null;
    }

    /**
     * Attaches an OBJECT-type mark that carries path; unMark removes marks of that type.
     */
    private static void mark(VDGNode vdgNode, PushablePath path) {
        VDGObjectMarkImpl<PushablePath> mark = new VDGObjectMarkImpl<PushablePath>(path);
        vdgNode.attachMark(mark);
    }

    private static void unMark(VDGNode vdgNode) {
        vdgNode.removeMark(VDGMarkType.OBJECT);
    }

    /**
     * Inserts a bind query node between parent and child when the path root has restricted variables.
     * 
     * @param cqg
     * @param parent
     * @param child
     * @param thePath
     * @return the inserted CQGNode, or child if nothing was inserted
     * @throws LeSelectException
     */
    private static CQGNode insertBindQuery(CQGImpl cqg, AQGCQGNodeImpl parent, AQGCQGNodeImpl child,
            PushablePath thePath) throws LeSelectException {
        // make query on binding pattern
        AccessRestrictionNode accessRestriction = thePath.getRoot().getAccessRestriction();
        // Nothing is inserted unless the root has an access restriction with restricted variables;
        // in every other case child is returned unchanged.
        if (accessRestriction != null) {
            if (accessRestriction.hasRestrictedVariables()) {
                List<PlanVariable> boundVars = accessRestriction.getRestrictedVariables();
                // The bind node is built in the plan tree of the first restricted variable and
                // gets the child's localization.
                PlanTree pTree = boundVars.get(0).getPlanTree();
                PlanNode planNode = pTree.createBindQueryNode(accessRestriction);
                planNode.setLocalization(child.getLocalization());
                CQGNode toInsert = cqg.createCQGNode(planNode);
                AQG parentAQG = parent.getAQG();
                VDGImpl parentVDG = (VDGImpl) parentAQG.getVDG();
                for (CQGLink link : child.getIncomingLinks()) {
                    // Each CQG link from parent to child becomes parent, bind node, child. The
                    // bind node also takes child's place as a leaf in the parent AQG's block, and
                    // the child's leaf variables are pointed at it.
                    if (link.getSource() == parent) {
                        cqg.removeLink(parent, child, link);
                        cqg.addLink(parent, toInsert);
                        cqg.addLink(toInsert, child);
                        BlockExpression be = parentAQG.removeLeaf(child);
                        be.addLeaf(toInsert);
                        for (VVDGNode vNode : parentVDG.getLeafVariables(child)) {
                            vNode.setAQGLeaf(toInsert);
                        }
                    }
                }
                // With unsolved bindings, each filter in the child's root block is copied into the
                // parent VDG on the bind node's block; only equalities between two variables are
                // accepted, and anything else throws.
                if (accessRestriction.hasUnsolvedVariables()) {
                    AQG childAQG = child.getAQG();
                    VDG childVDG = childAQG.getVDG();
                    BlockExpression childRootBE = childAQG.getRootBlock();
                    BlockExpression parentBE = parentAQG.getBlockExpression(toInsert);
                    for (FVDGNode childFilter : childVDG.getFilters(childRootBE)) {
                        // equi Filter
                        VariableVDGNode child1 = null;
                        VariableVDGNode child2 = null;
                        if (childFilter.isSimpleVariableEquality()) {
                            VDGLink[] links = childFilter.getIncomingLinks();
                            if (links.length == 2) {
                                child1 = (VariableVDGNode) links[0].getSource();
                                child2 = (VariableVDGNode) links[1].getSource();
                            }
                        }
                        if (child1 == null || child2 == null) {
                            throw new LeSelectInternalException("A non-equi filter has been pushed");
                        }
                        // Parent VDG nodes are looked up by plan variable and are created on the
                        // bind node when absent.
                        VariableVDGNode parent1 = (VariableVDGNode) parentVDG.getVDGNode(child1.getPlanVariable());
                        if (parent1 == null) {
                            parent1 = parentVDG.createVVDGNode(child1.getPlanVariable(), parentBE, toInsert);
                        }
                        VariableVDGNode parent2 = (VariableVDGNode) parentVDG.getVDGNode(child2.getPlanVariable());
                        if (parent2 == null) {
                            parent2 = parentVDG.createVVDGNode(child2.getPlanVariable(), parentBE, toInsert);
                        }
                        parentVDG.createEquivFilter(parent1, parent2);
                    }
                }
                // After the splice, every table on the path has its binding variables marked as
                // solved.
                for (CQGNode xmlTable : thePath.getTables()) {
                    solveBoundVars(xmlTable);
                }
                return toInsert;
            }
        }
        return child;
    }
}
