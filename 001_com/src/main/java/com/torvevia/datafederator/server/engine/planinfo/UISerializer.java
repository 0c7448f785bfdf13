/*
 * Turns an annotated query plan into one XML document for display, walking the operator tree as a
 * visitor and appending to the buffer inherited from XmlLexer. serialize writes the header, a root
 * query element with memory figures and root statistics, then calls accept on the root, and each
 * visit method writes its operator and recurses into its operands. Two pieces of state are shared
 * by every helper. The attrs list queues ID or REFID attributes that the next opened element
 * consumes. The inherited level counter must be raised and lowered in matching pairs around nested
 * content. Any failure ends the run and yields the error message instead of XML.
 */
package com.torvevia.datafederator.server.engine.planinfo;

import com.torvevia.datafederator.common.Component;
import com.torvevia.datafederator.common.MessageHelper;
import com.torvevia.datafederator.server.engine.AggregateFunction;
import com.torvevia.datafederator.server.engine.optimizer.PlanAggregatVariable;
import com.torvevia.datafederator.server.engine.optimizer.annotations.key.TinySet;
import com.torvevia.datafederator.server.engine.optimizer.annotations.varDependency.VariableDependency;
import com.torvevia.datafederator.server.engine.planinfo.display.UISemiJoinInfo;
import com.torvevia.datafederator.server.engine.planinfo.display.VarResolution;
import com.torvevia.datafederator.server.engine.planinfo.info.ColumnRef;
import com.torvevia.datafederator.server.engine.planinfo.info.ColumnStatisticInfo;
import com.torvevia.datafederator.server.engine.planinfo.info.DimensionInfo;
import com.torvevia.datafederator.server.engine.planinfo.info.SchemaInfo;
import com.torvevia.datafederator.server.engine.planinfo.operator.AbstractOp;
import com.torvevia.datafederator.server.engine.planinfo.operator.AggregationOp;
import com.torvevia.datafederator.server.engine.planinfo.operator.BindJoinOp;
import com.torvevia.datafederator.server.engine.planinfo.operator.CacheOp;
import com.torvevia.datafederator.server.engine.planinfo.operator.CacheReferenceOp;
import com.torvevia.datafederator.server.engine.planinfo.operator.CalculationOp;
import com.torvevia.datafederator.server.engine.planinfo.operator.FullOuterJoinOp;
import com.torvevia.datafederator.server.engine.planinfo.operator.GenericOp;
import com.torvevia.datafederator.server.engine.planinfo.operator.GroupByAggregationOp;
import com.torvevia.datafederator.server.engine.planinfo.operator.OrderByOp;
import com.torvevia.datafederator.server.engine.planinfo.operator.SemiJoinFactOp;
import com.torvevia.datafederator.server.engine.planinfo.operator.SourceQueryOp;
import com.torvevia.datafederator.server.engine.planinfo.operator.StarSemiJoinOp;
import com.torvevia.datafederator.server.engine.planinfo.operator.UnionOp;
import com.torvevia.datafederator.server.metadata.database.CapabilitiesImpl;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;
import com.sap.tracelog.TraceLog;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Class to serialize a logical plan to XML for the UI.
 */
public class UISerializer extends XmlLexer implements PlanSerializer, PlanVisitor
{
    /**
     * Component passed to MessageHelper in localize to find the localized label texts.
     */
    private static final Component COMPONENT = new Component(UISerializer.class.getPackage(), "planinfo");

    // decimal formatter for the memory consumption
    private DecimalFormat formatter;

    //labels
    private static final String ID = "id";
    /**
     * TYPE, CATEGORY and LABEL are written on every element opened through openElement, detail or
     * text; ID marks an element that defines a column or operator, and REFID points back to such
     * an ID.
     */
    private static final String TYPE = "type";
    private static final String CATEGORY = "category";
    private static final String LABEL = "label";
    private static final String REFID = "refid";

    /**
     * Locale used for every label lookup and handed on to CapabilitiesSerializer so the connector
     * part uses the same language.
     */
    private Locale locale;

    //Node types (T=TYPE) ordered by task
    private enum T
    {
        /**
         * Each constant yields both the tag name (lowerCase) and the type attribute (name), so
         * STRUCTURE becomes a structure tag with type STRUCTURE.
         */
        STRUCTURE,  // file structure
        DETAIL,     // details in a node
        PROPERTY;   // property name, value

        /**
         * Locale.ENGLISH keeps tag names stable whatever the default locale is, since
         * locale-sensitive lower-casing can change letters such as I.
         */
        public String lowerCase()
        {
            return name().toLowerCase(Locale.ENGLISH);
        }
    }

    //Node categories (C=Category)
    private enum C
    {
        /**
         * The constant names are written as the category attribute so the UI can group nodes, e.g.
         * every key column carries category KEY.
         */
        QUERY, OPERATOR, SOURCE_QUERY, SCHEMA, KEY, STATISTICS, OP_DETAILS, SEMI_JOINS,
    }

    //Nodes labels (L=Label)
    private enum L
    {
        /**
         * These names are message keys for localize; they are never written raw, only their
         * localized text appears as labels.
         */
        QUERY, PROJECTION, AGGREGATION, BIND_JOIN, CACHE, CACHE_REFERENCE, CALCULATION, FULL_OUTER_JOIN, UNION, SEMI_JOIN,
        CONNECTOR_QUERY, SCHEMA, DEPENDENT_COLUMN, KEYS, KEY, STATISTICS, CARDINALITY, TABLE_CARDINALITY, COLUMN_CARDINALITY, AGGREGATION_INFO, AGGREGATIONS, GROUP_BY,
        COLUMN, ORDER_BY_INFO, JOIN_INFO, UNION_EXECUTION_MODE, UNION_EXECUTION_MODE_SEQUENTIAL, UNION_EXECUTION_MODE_PARALLEL, DATA_FEDERATOR_SQL, CONNECTOR_NATIVE_QUERY,
        SEMI_JOINS, FILTERED_COLUMNS, DEPENDENT_SOURCE_QUERIES,
        DEPENDENT_COLUMNS, COLUMN_RESOLUTIONS, COLUMN_RESOLUTION,
        SEMI_JOIN_DIMENSION, SEMI_JOIN_FACT,
        SEMI_JOIN_EXECUTION_STRATEGIES, SEMI_JOIN_REDUCTION_FACTOR,
        SEMI_JOIN_NB_FILTER_VALUE, SEMI_JOIN_CARDINALITIES, UNKNOWN, CONCURRENT_MEMORY_CONSUMING_OPERATOR_NUMBER,
        MEMORY_USED, EXECUTION_COUNT, CONNECTOR_NAME, CONNECTOR_TYPE, MAX_EXECUTION_COUNT, CACHE_REF, COLUMN_DATA_TYPE
    }

    /**
     * Creates a new serializer for plan to XML
     * @param locale language locale
     */
    public UISerializer(Locale locale)
    {

        // The locale affects labels only; the memory formatter below is built from a fixed
        // pattern.
        this.locale = locale;
        // The pattern groups thousands and always prints three decimals, e.g. 1234567.5 gives
        // 1,234,567.500.
        formatter = new DecimalFormat("###,###,##0.000");
    }

    private String localize(L key)
    {
        // The key name is the message key, no arguments are substituted, and the result is trimmed
        // so stray spaces in the messages do not reach labels.
        return MessageHelper.format(COMPONENT, locale, key.name(), new Object[0]).trim();
    }

    ////////////////////////// Helpers methods for XML serialization
    private class Attr
    {

        /**
         * Attribute name written into the start tag of the next element opened.
         */
        String name;
        /**
         * Value stored as Object and handed unchanged to addAttribute, so ids of any type can be
         * queued.
         */
        Object value;

        /**
         * One pending attribute, queued by a visit or helper just before it opens the element that
         * should carry it.
         */
        public Attr(String name, Object value)
        {
            this.name = name;
            this.value = value;
        }
    }
    /**
     * Pending attributes, consumed and cleared by the next openElement, detail or text call; an
     * entry added here lands on whichever of those runs next, so the add must sit right before the
     * call meant to receive it.
     */
    private List<Attr> attrs = new ArrayList<Attr>();

    /**
     * Open an element
     * @param name element name
     * @param type type
     * @param category category
     * @param label label
     */
    protected void openElement(String name, String type, String category, String label)
    {
        // Pending ID or REFID attributes are written before type, category and label, so they come
        // first in the start tag.
        openTag(name, Attribute.YES, Newline.NO);
        // add pending attributes
        for (int i = 0; i < attrs.size(); i++)
        {
            Attr attr = attrs.get(i);
            addAttribute(attr.name, attr.value, Indent.NO, Newline.NO);
        }
        // Clearing here stops one element's ids from being repeated on the following element.
        attrs.clear();

        addAttribute(TYPE, type, Indent.NO, Newline.NO);
        addAttribute(CATEGORY, category, Indent.NO, Newline.NO);
        addAttribute(LABEL, label, Indent.NO, Newline.NO);

        // Only the start tag is finished; the element stays open for children, and the caller must
        // end it later with close.
        closeOpenTag(Newline.YES);
    }

    /**
     * Operator details
     * @param category category
     * @param label label
     */
    protected void detail(C category, String label)
    {
        // Same attribute order as openElement, but the element is ended at once with closeElement,
        // so a detail never has children; anything written after it is a sibling.
        openTag(T.DETAIL.lowerCase(), Attribute.YES, Newline.NO);
        // add pending attributes
        for (int i = 0; i < attrs.size(); i++)
        {
            Attr attr = attrs.get(i);
            addAttribute(attr.name, attr.value, Indent.NO, Newline.NO);
        }
        attrs.clear();

        // The type is always DETAIL here, and the label is taken verbatim, so callers localize it
        // first when needed.
        addAttribute(TYPE, T.DETAIL, Indent.NO, Newline.NO);
        addAttribute(CATEGORY, category, Indent.NO, Newline.NO);
        addAttribute(LABEL, label, Indent.NO, Newline.NO);
        closeElement(Indent.NO, Newline.YES);
    }

    /**
     * @param label
     * @param text
     * @param isCdata
     */
    protected void property(L label, Object text, boolean isCdata)
    {
        // CDATA is chosen for query texts so their characters stay readable; other values go
        // through the plain text path. Both pass a null category, so properties carry only type
        // and label.
        if (isCdata)
        {
            cdata(T.PROPERTY, null, label, text);
        }
        else
        {
            pcdata(T.PROPERTY, null, label, text);
        }
    }

    /**
     * Serializes a property with a raw value.
     * Does not translate the label.
     * @param label label
     * @param text text
     */
    protected void property(String label, Object text)
    {
        // The level is raised only for this element and restored afterwards. The label is written
        // raw and String.valueOf turns a null text into the word null. The queue of pending
        // attributes is left untouched.
        level++;
        openTag(T.PROPERTY.lowerCase(), Attribute.YES, Newline.NO);
        addAttribute(TYPE, T.PROPERTY, Indent.NO, Newline.NO);
        addAttribute(LABEL, label, Indent.NO, Newline.NO);
        closeOpenTag(Newline.NO);

        addPCDATA(String.valueOf(text));
        closeTag(T.PROPERTY.lowerCase(), Indent.NO, Newline.YES);
        level--;

    }

    /**
     * Localizes the label key before opening.
     */
    protected void open(T type, C category, L label)
    {
        openElement(type.lowerCase(), type.name(), category.name(), localize(label));
    }

    /**
     * @param type
     * @param category
     * @param label
     */
    protected void open(T type, C category, String label)
    {
        // Takes the label verbatim; used for column names, operator names and labels built from
        // localized text plus values.
        openElement(type.lowerCase(), type.name(), category.name(), label);
    }

    /**
     * Serializes a PCDATA element having {@code type} as node name, {@code category} as category, {@code label} as label and value
     * {@code text}.
     * @param type
     * @param category
     * @param label
     * @param text
     */
    protected void pcdata(T type, C category, L label, Object text)
    {
        // toString is called on text, so a null value throws NullPointerException, which serialize
        // catches and reports as the result.
        text(type, category, label, text.toString());
    }

    /**
     * Serializes a XML CDATA element.
     * @param type
     * @param category
     * @param label
     * @param text
     */
    protected void cdata(T type, C category, L label, Object text)
    {
        // split any "]]>" so the text cannot end the CDATA section early
        text(type, category, label, "<![CDATA[" + text.toString().replace("]]>", "]]]]><![CDATA[>") + "]]>");
    }

    /**
     * Serializes a XML text element having {@code type} as node name, {@code category} as category, {@code label} as label and value
     * {@code text}.
     * @param type node type
     * @param category node category, omitted when null
     * @param label label to localize
     * @param text PCDATA to serialize
     */
    protected void text(T type, C category, L label, String text)
    {
        // Works like openElement, but the text is written inline and the tag closed on the same
        // line, so the element has no child elements.
        openTag(type.lowerCase(), Attribute.YES, Newline.NO);
        // add pending attributes
        for (int i = 0; i < attrs.size(); i++)
        {
            Attr attr = attrs.get(i);
            addAttribute(attr.name, attr.value, Indent.NO, Newline.NO);
        }
        attrs.clear();

        addAttribute(TYPE, type, Indent.NO, Newline.NO);
        // Properties pass a null category, so only their type and label attributes are written.
        if (category != null)
        {
            addAttribute(CATEGORY, category, Indent.NO, Newline.NO);
        }
        // Unlike detail and the String overload of open, the label key is always localized here.
        addAttribute(LABEL, localize(label), Indent.NO, Newline.NO);
        closeOpenTag(Newline.NO);

        addPCDATA(text);
        closeTag(type.lowerCase(), Indent.NO, Newline.YES);
    }

    /**
     * Close a tag
     * @param type
     * @param indent
     * @param newline
     */
    protected void close(T type, Indent indent, Newline newline)
    {
        // The tag name comes from the type, so open and close must use the same T value to match.
        closeTag(type.lowerCase(), indent, newline);
    }

    // ////////////////////////// Serializer methods returning specific UI parts.

    public String serialize(AnnotatedPlan plan, String comment)
    {
        // Builds the whole document into the inherited buffer. The statistics-then-accept order
        // puts the root statistics directly under the query element before the operator tree.
        try
        {

            generateXMLHeader();
            if (comment != null)
            {
                addComment(comment);
            }

            // Drops attributes left over from an earlier run that failed midway, so they are not
            // attached to the root element.
            attrs.clear();
            // Root element of the document; every later element is nested inside it until the
            // final close.
            open(T.STRUCTURE, C.QUERY, localize(L.QUERY));
            level++;
            //Add some general parameters
            property(L.CONCURRENT_MEMORY_CONSUMING_OPERATOR_NUMBER, plan.getParallelOpNumber(), false);
            // A negative memory figure is shown as the localized UNKNOWN text rather than a
            // number.
            if (plan.getMemoryUsed() < 0)
            {
                property(L.MEMORY_USED, localize(L.UNKNOWN), false);
            }
            else
            {
                // The raw value is divided by 1,000,000 before formatting, so 2,500,000 shows as
                // 2.500.
                property(L.MEMORY_USED, formatter.format(plan.getMemoryUsed() / 1000000.0), false);
            }

            //Add root statistics and the operator tree
            serializeStatisticInfo(plan.getRoot());
            // accept dispatches to the matching visit method, which writes the operator and
            // recursively visits its operands; the root's statistics are written again inside its
            // own element by most visit methods.
            plan.getRoot().accept(this);

            // Lowered back to the root's level so the closing tag matches the opening one.
            level--;
            close(T.STRUCTURE, Indent.YES, Newline.YES);

            // The buffer holds the complete XML at this point.
            return buffer.toString();

        }
        catch (Throwable e)
        {
            // Any Throwable is logged and its message returned in place of XML, so callers always
            // receive a String and must tell the two apart themselves.
            TraceLog.Error(e, e.getLocalizedMessage());
            return e.getLocalizedMessage();
        }
    }

    protected void serializeConnectorCapability(SourceQueryOp node)
    {
        // The capabilities are cast to CapabilitiesImpl; another implementation throws
        // ClassCastException, which serialize catches.
        CapabilitiesImpl capabilities = (CapabilitiesImpl) node.getConnectorInfo().getCapabilities();
        CapabilitiesSerializer capa = new CapabilitiesSerializer(false, this.locale);
        // The helper builds its own string starting at the current level and with the node's
        // tables, and that string is appended unchanged, so the capability part nests inside the
        // open source query element.
        String capaStr = capa.serialize(capabilities, this.level, true, node.getTables());
        buffer.append(capaStr);
    }

    /**
     * Serialize all operator inputs
     * @param node
     */
    protected void serializeInputNodes(AbstractOp node)
    {
        // Operands are visited in list order while the caller's element is still open, so each
        // input becomes a child of its consumer; a null or empty list writes nothing.
        List<AbstractOp> inputs = node.getOperands();

        if (inputs != null && !inputs.isEmpty())
        {
            for(AbstractOp input : node.getOperands())
            {
                input.accept(this);
            }
        }
    }

    /**
     * Serializes the key information of the {@code node}.
     * @param node operator whose keys are serialized
     */
    protected void serializeKeyInfo(AbstractOp node)
    {
        // The schema is used to turn each key column into its id and display name.
        SchemaInfo schemaInfo = node.getMetadataInfo().getSchemaInfo();

        // serialize Key info
        if (node.getKeyInfo() == null || node.getKeyInfo().getKeys().isEmpty())
        {
            // With no keys, an empty KEYS detail is still written so every operator shows a keys
            // entry.
            detail(C.KEY, localize(L.KEYS));
        }
        else
        {
            // Each inner list is one key, possibly over several columns: keys [[a, b], [c]] give
            // two KEY elements, the first holding two column details.
            List<List<ColumnRef>> keys = node.getKeyInfo().getKeys();
            open(T.DETAIL, C.KEY, L.KEYS);
            level++;

            for (List<ColumnRef> cs : keys)
            {
                open(T.DETAIL, C.KEY, L.KEY);
                level++;
                for (ColumnRef c : cs)
                {
                    // REFID links the key column to the element that defines that column's id.
                    attrs.add(new Attr(REFID, schemaInfo.getColumnId(c)));
                    detail(C.KEY, schemaInfo.getColumnName(c));
                }
                level--;
                close(T.DETAIL, Indent.YES, Newline.YES);
            }
            level--;
            close(T.DETAIL, Indent.YES, Newline.YES);
        }
    }

    /**
     * Schema comes before keys, so the key REFIDs refer to column elements already written.
     */
    protected void serializeMetadataInfo(AbstractOp node)
    {
        serializeSchemaInfo(node);
        serializeKeyInfo(node);
    }

    /**
     * Serializes the semi-join information of the {@code node}, if any.
     * @param node
     */
    protected void serializeSemiJoinInfo(SemiJoinFactOp node)
    {
        // Nothing is written when there is no semi-join information, not even an empty element.
        List<UISemiJoinInfo> semiJoins = node.getSemiJoinInfoList();
        if (semiJoins == null || semiJoins.size() == 0)
        {
            return;
        }

        // One SEMI_JOINS element wraps all semi-joins plus the strategy and reduction factor
        // details written after the loop.
        open(T.DETAIL, C.SEMI_JOINS, L.SEMI_JOINS);
        level++;
        //Serialize all the variable resolved
        for (UISemiJoinInfo semiJoin : semiJoins)
        {

            // Each resolution pairs a filtered column with its filter value count, its dependent
            // columns and the source queries it draws on.
            List<VarResolution> varResolutionList = semiJoin.getVarResolutionList();
            // Gathers the source queries of every resolved column in this semi-join; they are
            // listed after the filtered columns.
            TinySet<SourceQueryOp> sourceContributions = new TinySet<SourceQueryOp>();
            //Column Resolution
            open(T.DETAIL, C.SEMI_JOINS, L.SEMI_JOIN);
            level++;
            open(T.DETAIL, C.SEMI_JOINS, L.FILTERED_COLUMNS);
            level++;
            for (VarResolution varResolution : varResolutionList)
            {
                // REFID links the filtered column to its defining element, and the column name is
                // used as the raw label.
                attrs.add(new Attr(REFID, varResolution.getVariable().getId()));
                open(T.DETAIL, C.SCHEMA, varResolution.getVariable().getName());
                level++;
                // Number of filter values pushed to the source for this column.
                property(L.SEMI_JOIN_NB_FILTER_VALUE, varResolution.getNumberOfFilterValues(), false);
                sourceContributions.addAll(varResolution.getSources());
                for (VariableDependency var : varResolution.getVariables())
                {
                    attrs.add(new Attr(REFID, var.getId()));
                    // Each dependent column is a detail labeled with the localized
                    // DEPENDENT_COLUMN text and the column name.
                    detail(C.SCHEMA, localize(L.DEPENDENT_COLUMN) + ": " + var.getName());
                }
                level--;
                close(T.DETAIL, Indent.YES, Newline.YES);

            }
            // Ends FILTERED_COLUMNS before the source query list starts, so the two lists are
            // siblings.
            level--;
            close(T.DETAIL, Indent.YES, Newline.YES);
            	//Source queries
			open(T.DETAIL, C.SEMI_JOINS, L.DEPENDENT_SOURCE_QUERIES);
			level++;
			for (SourceQueryOp sourceContrib : sourceContributions)
			{
				// REFID uses the source query's id, which visit(SourceQueryOp) writes as that
				// operator's ID.
				attrs.add(new Attr(REFID, sourceContrib.getId()));
            	detail(C.SCHEMA, sourceContrib.getName());
			}
			level--;
			close(T.DETAIL, Indent.YES, Newline.YES);


			// Ends the SEMI_JOIN element for this entry.
			level--;
			close(T.DETAIL, Indent.YES, Newline.YES);

        }
        // The strategy value is folded into the label and the element is closed at once, so it has
        // no children.
        open(T.DETAIL, C.SEMI_JOINS, localize(L.SEMI_JOIN_EXECUTION_STRATEGIES) + " : " + node.getSemiJoinStrategies());
        close(T.DETAIL, Indent.YES, Newline.YES);

        open(T.DETAIL, C.SEMI_JOINS, localize(L.SEMI_JOIN_REDUCTION_FACTOR) + " : " + node.getReductionFactor());
        level++;
        // Shown as fact cardinality then semi-join cardinality, e.g. 1000 and 50 give 1000 --> 50.
        property(L.SEMI_JOIN_CARDINALITIES, node.getFactCardinality() + " --> " + node.getSemiJoinCardinality(), false);
        level--;
        close(T.DETAIL, Indent.YES, Newline.YES);

        // Ends the SEMI_JOINS element opened at the start.
        level--;
        close(T.DETAIL, Indent.YES, Newline.YES);

    }

    /**
     * Serializes the schema to the XML.
     */
    protected void serializeSchemaInfo(AbstractOp node)
    {
        // Columns are listed in the schema's column order.
        SchemaInfo schema = node.getMetadataInfo().getSchemaInfo();

        open(T.DETAIL, C.SCHEMA, L.SCHEMA);
        level++;
        for (ColumnRef cref : schema.getColumns())
        {
            VariableDependency col = schema.getColumn(cref);

            // A column created by this operator gets ID; a column passed through from below gets
            // REFID pointing to the element where it was created.
            if (isCreated(node, col))
            {
                attrs.add(new Attr(ID, col.getId()));
            }
            else
            {
                attrs.add(new Attr(REFID, col.getId()));
            }

            String dataType = null;
            try
            {
                // The type name is upper-cased with an English locale; if that throws, for
                // instance because the name is null, the unmodified name is used instead.
                dataType = WrapperTypes.typeName(col.getWrapperDataType()).toUpperCase(Locale.ENGLISH);
            }
            catch (Exception e)
            {
                dataType = WrapperTypes.typeName(col.getWrapperDataType());
            }

            List<VariableDependency> dependantColumns = col.getDependentVariables();
            // Dependent columns are listed only for operators other than source queries; source
            // query columns and columns without dependencies get a single detail.
            if (node.getType() != AbstractOp.Type.SOURCE_QUERY && !dependantColumns.isEmpty())
            {
                // This open consumes the ID or REFID queued above for the column.
                open(T.DETAIL, C.SCHEMA, col.getName());
                level++;
                for (int i = 0; i < dependantColumns.size(); i++)
                {
                    attrs.add(new Attr(REFID, dependantColumns.get(i).getId()));
                    // Each dependency gets its own REFID so the UI can point at the column it
                    // derives from.
                    detail(C.SCHEMA, localize(L.DEPENDENT_COLUMN) + " : " + dependantColumns.get(i).getName());
                }
                level--;
                close(T.DETAIL, Indent.YES, Newline.YES);
            }
            else
            {
                detail(C.SCHEMA, col.getName());
            }
            // The data type property comes after the column's element is closed, so it is a
            // following sibling; raising level changes only the counter passed to the lexer, not
            // the nesting.
            level++;
            
            property(L.COLUMN_DATA_TYPE, dataType,false);
            
            level--;
        }
        level--;
        close(T.DETAIL, Indent.YES, Newline.YES);
    }

    /**
     * property is created in the node ?
     * @param node
     * @param col
     * @return true if property is created
     */
    private boolean isCreated(AbstractOp node, VariableDependency col)
    {

        // Finds the column's creator in the plan's operator map by its ID and compares it to node
        // with equals.
        AnnotatedPlan plan = node.getPlan();
        AbstractOp colOpNode = plan.getOperatorMap().get(col.getCreator().getID());
        return node.equals(colOpNode);

    }

    protected void serializeStatisticInfo(AbstractOp node)
    {
        // The schema converts each column reference of the statistics to the id used as REFID.
        SchemaInfo schemaInfo = node.getMetadataInfo().getSchemaInfo();

        open(T.DETAIL, C.STATISTICS, L.STATISTICS);
        level++;
        // Table cardinality
        String cardinality = node.getStatisticInfo().getCardinality() == null ? localize(L.UNKNOWN) : node.getStatisticInfo().getCardinality().toString();
        // The label joins the localized TABLE_CARDINALITY text and the value, e.g. a cardinality
        // of 1200 ends the label with ": 1200"; the same value is repeated as a child property.
        open(T.DETAIL, C.STATISTICS, localize(L.TABLE_CARDINALITY)+": "+ (cardinality));
        level++;
        property(L.TABLE_CARDINALITY, cardinality, false);
        level--;
        close(T.DETAIL, Indent.YES, Newline.YES);
        // Column cardinality
        List<ColumnStatisticInfo> columnStatisticInfos = node.getStatisticInfo().getColumnStatisticInfos();
        // A null list writes only the table cardinality.
        if (columnStatisticInfos != null)
        {
            for (ColumnStatisticInfo c : columnStatisticInfos)
            {
                // A missing distinct-value count is shown as the localized UNKNOWN text.
                cardinality = c.getDistinctValueNumber() == null ? localize(L.UNKNOWN) : c.getDistinctValueNumber().toString();
                attrs.add(new Attr(REFID, schemaInfo.getColumnId(c.getColumnRef())));
                // The label is the localized COLUMN_CARDINALITY text, the column reference in
                // brackets, then ": " and the count.
                open(T.DETAIL, C.STATISTICS, new StringBuilder().append(localize(L.COLUMN_CARDINALITY)).append(" [").append(c.getColumnRef())
                        .append("]").append(": ").append(cardinality).toString());
                level++;
                property(L.COLUMN_CARDINALITY, cardinality, false);
                level--;
                close(T.DETAIL, Indent.YES, Newline.YES);
            }
        }
        // Ends the STATISTICS element.
        level--;
        close(T.DETAIL, Indent.YES, Newline.YES);
    }

    ////////////////////////// Visitor methods
    public void visit(AggregationOp node)
    {
        // Schema used to map aggregated columns to ids and to their input columns.
        SchemaInfo schemaInfo = node.getMetadataInfo().getSchemaInfo();

        // The operator's id is queued so the open below writes it as ID.
        attrs.add(new Attr(ID, node.getId()));
        open(T.STRUCTURE, C.OPERATOR, L.AGGREGATION);
        level++;
        open(T.DETAIL, C.OP_DETAILS, L.AGGREGATION_INFO);
        level++;
        // serialize aggregate info
        List<ColumnRef> aggColumns = node.getAggregationVariables();
        // With no aggregated columns, an empty AGGREGATIONS detail is still written.
        if (aggColumns == null || aggColumns.isEmpty())
        {
            detail(C.OP_DETAILS, localize(L.AGGREGATIONS));
        }
        else
        {
            open(T.DETAIL, C.OP_DETAILS, L.AGGREGATIONS);
            level++;

            for (ColumnRef cr : aggColumns)
            {
                attrs.add(new Attr(REFID, schemaInfo.getColumnId(cr)));

                // Each aggregated column's reference id is cast to PlanAggregatVariable to read
                // its function; a different kind throws ClassCastException, which serialize
                // catches.
                PlanAggregatVariable var = (PlanAggregatVariable) cr.getId();
                String aggFunction = AggregateFunction.getName(var.getAggregateFunction());
                VariableDependency col = schemaInfo.getColumn(cr);
                // The first dependent variable is taken as the input. If getName gives SUM and the
                // input is amount, the detail reads SUM(amount). An empty dependency list throws
                // IndexOutOfBoundsException.
                VariableDependency inputVar = col.getDependentVariables().get(0);
                detail(C.OP_DETAILS, aggFunction + "(" + inputVar.getName() + ")");
            }
            level--;
            close(T.DETAIL, Indent.YES, Newline.YES);
        }

        // Ends AGGREGATION_INFO before the shared metadata and statistics sections.
        level--;
        close(T.DETAIL, Indent.YES, Newline.YES);

        // Operator details, then schema and keys, then statistics, then inputs: the order in which
        // every full operator element is laid out.
        serializeMetadataInfo(node); //Add metadata info
        serializeStatisticInfo(node);
        serializeInputNodes(node);

        level--;
        close(T.STRUCTURE, Indent.YES, Newline.YES);

    }

    /**
     * Only the id and the nested inputs are written; no metadata or statistics, and level is not
     * raised around the children.
     */
    public void visit(BindJoinOp node)
    {
        attrs.add(new Attr(ID, node.getId()));
        open(T.STRUCTURE, C.OPERATOR, L.BIND_JOIN);
        serializeInputNodes(node);
        close(T.STRUCTURE, Indent.YES, Newline.YES);
    }

    /**
     * The id goes on the operator element, followed by the shared metadata, statistics and inputs
     * sections.
     */
    public void visit(CacheOp node)
    {
        attrs.add(new Attr(ID, node.getId()));

        open(T.STRUCTURE, C.OPERATOR, L.CACHE);
        level++;
        serializeMetadataInfo(node);
        serializeStatisticInfo(node);
        serializeInputNodes(node);
        level--;
        close(T.STRUCTURE, Indent.YES, Newline.YES);
    }

    /**
     * No operands are visited; the element holds only a detail whose REFID carries the referenced
     * cache id.
     */
    public void visit(CacheReferenceOp node)
    {
        attrs.add(new Attr(ID, node.getId()));
        open(T.STRUCTURE, C.OPERATOR, L.CACHE_REFERENCE);
        level++;
        open(T.DETAIL, C.OP_DETAILS, L.CACHE_REFERENCE);
        level++;
        attrs.add(new Attr(REFID, node.getCacheId()));
        detail(C.OP_DETAILS, localize(L.CACHE));
        // Level is lowered before the detail's close so opening and closing tags line up.
        level--;

        close(T.DETAIL, Indent.YES, Newline.YES);
        level--;
        close(T.STRUCTURE, Indent.YES, Newline.YES);
    }

    /**
     * The join info object is converted with toString inside pcdata, so a null value throws and
     * ends serialization.
     */
    public void visit(CalculationOp node)
    {
        attrs.add(new Attr(ID, node.getId()));
        open(T.STRUCTURE, C.OPERATOR, L.CALCULATION);
        level++;
        property(L.JOIN_INFO, node.getJoinInfo(),false);
        serializeMetadataInfo(node);
        serializeStatisticInfo(node);
        serializeInputNodes(node);
        level--;
        close(T.STRUCTURE, Indent.YES, Newline.YES);
    }

    /**
     * The join property is written after the inputs, so it follows the child operators, and its
     * text is fixed English rather than a localized key.
     */
    public void visit(FullOuterJoinOp node)
    {
        attrs.add(new Attr(ID, node.getId()));
        open(T.STRUCTURE, C.OPERATOR, L.FULL_OUTER_JOIN);
        level++;
        serializeMetadataInfo(node);
        serializeStatisticInfo(node);
        serializeInputNodes(node);
        property(L.JOIN_INFO, "Join predicate to be computed", false);
        level--;
        close(T.STRUCTURE, Indent.YES, Newline.YES);
    }

    /**
     * The operator's own name is the raw label, since no label key exists for generic operators.
     */
    public void visit(GenericOp node)
    {
        attrs.add(new Attr(ID, node.getId()));
        open(T.STRUCTURE, C.OPERATOR, node.getName());
        level++;
        serializeMetadataInfo(node);
        serializeStatisticInfo(node);
        serializeInputNodes(node);
        level--;
        close(T.STRUCTURE, Indent.YES, Newline.YES);
    }

    /**
     * The label is the fixed text Order By rather than a localized key.
     */
    public void visit(OrderByOp node)
    {
        SchemaInfo schemaInfo = node.getMetadataInfo().getSchemaInfo();

        attrs.add(new Attr(ID, node.getId()));
        open(T.STRUCTURE, C.OPERATOR, "Order By");
        level++;
        // serialize columns for order by
        ColumnRef[] orderBys = node.getOrderByVariables();
        // With no order columns, an empty ORDER_BY_INFO detail is still written.
        if (orderBys == null || orderBys.length == 0)
        {
            detail(C.OP_DETAILS, localize(L.ORDER_BY_INFO));
        }
        else
        {
            open(T.DETAIL, C.OP_DETAILS, L.ORDER_BY_INFO);
            level++;

            String orderStr;
            for (ColumnRef cr : orderBys)
            {
                attrs.add(new Attr(REFID, schemaInfo.getColumnId(cr)));
                // Direction is read per column, so a plan can mix ASC and DESC, e.g. name ASC then
                // price DESC.
                orderStr = node.isAscending(cr) ? "ASC" : "DESC"; //order
                detail(C.OP_DETAILS, schemaInfo.getColumnName(cr) + " " + orderStr);
            }
            level--;
            close(T.DETAIL, Indent.YES, Newline.YES);
        }

        serializeMetadataInfo(node);
        serializeStatisticInfo(node);
        serializeInputNodes(node);

        level--;
        close(T.STRUCTURE, Indent.YES, Newline.YES);
    }

    /**
     * Uses the AGGREGATION label like visit(AggregationOp), and puts group-by columns and
     * aggregated columns under one AGGREGATION_INFO element.
     */
    public void visit(GroupByAggregationOp node)
    {
        SchemaInfo schemaInfo = node.getMetadataInfo().getSchemaInfo();

        attrs.add(new Attr(ID, node.getId()));
        open(T.STRUCTURE, C.OPERATOR, L.AGGREGATION);
        level++;
        open(T.DETAIL, C.OP_DETAILS, L.AGGREGATION_INFO);
        level++;
        // serialize info for group by
        List<ColumnRef> groupColumns = node.getGroupByVariables();
        // With no group-by columns, an empty GROUP_BY detail is still written.
        if (groupColumns == null || groupColumns.isEmpty())
        {
            detail(C.OP_DETAILS, localize(L.GROUP_BY));
        }
        else
        {
            open(T.DETAIL, C.OP_DETAILS, L.GROUP_BY);
            level++;

            for (ColumnRef cr : groupColumns)
            {
                attrs.add(new Attr(REFID, schemaInfo.getColumnId(cr)));
                detail(C.OP_DETAILS, schemaInfo.getColumnName(cr));
            }
            level--;
            close(T.DETAIL, Indent.YES, Newline.YES);
        }

        // serialize aggregate info
        List<ColumnRef> aggColumns = node.getAggregationVariables();
        if (aggColumns == null || aggColumns.isEmpty())
        {
            detail(C.OP_DETAILS, localize(L.AGGREGATIONS));
        }
        else
        {
            open(T.DETAIL, C.OP_DETAILS, L.AGGREGATIONS);
            level++;

            for (ColumnRef cr : aggColumns)
            {
                attrs.add(new Attr(REFID, schemaInfo.getColumnId(cr)));

                // Same cast and first-input lookup as visit(AggregationOp), with the same failure
                // cases.
                PlanAggregatVariable var = (PlanAggregatVariable) cr.getId();
                String aggFunction = AggregateFunction.getName(var.getAggregateFunction());
                VariableDependency col = schemaInfo.getColumn(cr);
                VariableDependency inputVar = col.getDependentVariables().get(0);
                detail(C.OP_DETAILS, aggFunction + "(" + inputVar.getName() + ")");
            }
            level--;
            close(T.DETAIL, Indent.YES, Newline.YES);
        }

        // Ends AGGREGATION_INFO after both the group-by and the aggregation lists.
        level--;
        close(T.DETAIL, Indent.YES, Newline.YES);

        // Add metatdata information.
        serializeMetadataInfo(node);
        serializeStatisticInfo(node);
        serializeInputNodes(node);

        level--;
        close(T.STRUCTURE, Indent.YES, Newline.YES);

    }

    /**
     * Source queries get category SOURCE_QUERY and are leaves: their operands are not visited.
     */
    public void visit(SourceQueryOp node)
    {
        attrs.add(new Attr(ID, node.getId()));
        open(T.STRUCTURE, C.SOURCE_QUERY, node.getName());
        level++;

        // serialize query
        property(L.CONNECTOR_NAME, node.getConnectorInfo().getSourceName(), false);
        // Connector name and type are written as plain text properties.
        property(L.CONNECTOR_TYPE, node.getConnectorInfo().getConnectorType(), false);
        // Query texts go through CDATA so characters such as < in SQL stay as written.
        property(L.DATA_FEDERATOR_SQL, node.getDataFederatorQuery(), true);
        property(L.CONNECTOR_NATIVE_QUERY, node.getSourceNativeQuery(), true);

        serializeMetadataInfo(node);
        serializeStatisticInfo(node);
        // Capabilities come before semi-join info, so both nest inside the source query element.
        serializeConnectorCapability(node);
        // Passing a SourceQueryOp here means the semi-join details come from the source query
        // itself.
        serializeSemiJoinInfo(node);

        // The query texts are written a second time, each preceded by an empty detail; the
        // property after each detail is a sibling indented one step deeper.
        detail(C.OP_DETAILS, localize(L.DATA_FEDERATOR_SQL));
        level++;
        property(L.DATA_FEDERATOR_SQL, node.getDataFederatorQuery(), true);
        level--;

        detail(C.OP_DETAILS, localize(L.CONNECTOR_NATIVE_QUERY));
        level++;
        property(L.CONNECTOR_NATIVE_QUERY, node.getSourceNativeQuery(), true);
        level--;

        level--;
        close(T.STRUCTURE, Indent.YES, Newline.YES);
    }

    
    /**
     * The maximum execution count comes first, and dimensions are written before the inputs.
     */
    public void visit(StarSemiJoinOp node)
    {
        attrs.add(new Attr(ID, node.getId()));
        open(T.STRUCTURE, C.OPERATOR, L.SEMI_JOIN);
        level++;

        property(L.MAX_EXECUTION_COUNT, node.getMaxExecutionCount(), false);
        serializeMetadataInfo(node);
        serializeStatisticInfo(node);
        serializeDimensions(node);
        serializeInputNodes(node);

        level--;

        close(T.STRUCTURE, Indent.YES, Newline.YES);

    }

    /**
     * The execution mode value is written through its toString.
     */
    public void visit(UnionOp node)
    {
        attrs.add(new Attr(ID, node.getId()));
        open(T.STRUCTURE, C.OPERATOR, L.UNION);
        level++;

        property(L.UNION_EXECUTION_MODE, node.getExecutionMode(), false);
        serializeMetadataInfo(node);
        serializeStatisticInfo(node);
        serializeInputNodes(node);

        level--;

        close(T.STRUCTURE, Indent.YES, Newline.YES);
    }

    protected void serializeDimensions(StarSemiJoinOp node)
    {
        // One SEMI_JOIN element is written per dimension, each holding one JOIN_INFO element per
        // join key pair.
        List<DimensionInfo> dimensionInfos = node.getDimensionInfos();
        open(T.DETAIL, C.SEMI_JOINS, L.SEMI_JOINS);
        level++;
        for (DimensionInfo dim : dimensionInfos)
        {
            // REFID carries the dimension's cache reference and is consumed by the open below.
            attrs.add(new Attr(REFID, dim.getCacheRef()));
            // The label is localized here because the String overload of open writes it verbatim.
            open(T.DETAIL, C.SEMI_JOINS, localize(L.SEMI_JOIN));
            level++;

                for (int i = 0; i < dim.getJoinKeyList().size(); i++ )
                {
                    // The label shows the pair as left = right in brackets after the localized
                    // JOIN_INFO text.
                    open(T.DETAIL, C.SEMI_JOINS, localize(L.JOIN_INFO)+
                            " ["+dim.getJoinKeyList().get(i).getLeftColumn()+" = "+ dim.getJoinKeyList().get(i).getRightColumn() + "]");
                    level++;
                    open(T.DETAIL, C.SEMI_JOINS, localize(L.SEMI_JOIN_DIMENSION)+": "+
                            dim.getJoinKeyList().get(i).getLeftColumn());
                    level++;
                    // Distinct value count of the dimension-side (left) column, nested in its
                    // element.
                    property(L.COLUMN_CARDINALITY, dim.getJoinKeyList().get(i).getLeftNumberDistinctValues(), false);
                    level--;
                    close(T.DETAIL, Indent.YES, Newline.YES);
                    // The fact-side (right) column element is closed at once and has no children.
                    open(T.DETAIL, C.SEMI_JOINS, localize(L.SEMI_JOIN_FACT)+": "+dim.getJoinKeyList().get(i).getRightColumn());
                    close(T.DETAIL, Indent.YES, Newline.YES);

                    // Ends the JOIN_INFO element for this key pair.
                    level --;
                    close(T.DETAIL, Indent.YES, Newline.YES);
                }
                // Ends the SEMI_JOIN element for this dimension.
                level--;
                close(T.DETAIL, Indent.YES, Newline.YES);
        }
        // Strategy and reduction figures are read from the fact operator returned by getFactOp,
        // not from this node.
        open(T.DETAIL, C.SEMI_JOINS, localize(L.SEMI_JOIN_EXECUTION_STRATEGIES) + ": " + node.getFactOp().getSemiJoinStrategies());
        close(T.DETAIL, Indent.YES, Newline.YES);

        open(T.DETAIL, C.SEMI_JOINS, localize(L.SEMI_JOIN_REDUCTION_FACTOR) + ": " + node.getFactOp().getReductionFactor());
        level++;
        // Shown as fact cardinality --> semi-join cardinality, as in serializeSemiJoinInfo.
        property(L.SEMI_JOIN_CARDINALITIES, node.getFactOp().getFactCardinality() + " --> " + node.getFactOp().getSemiJoinCardinality(), false);
        level--;
        close(T.DETAIL, Indent.YES, Newline.YES);

        // Ends the SEMI_JOINS element opened at the start of this method.
        level--;
        close(T.DETAIL, Indent.YES, Newline.YES);

    }

}
