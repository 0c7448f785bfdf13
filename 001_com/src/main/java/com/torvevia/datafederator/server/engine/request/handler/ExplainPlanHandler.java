/*
 * Turns an SQL query into a readable explain plan without executing it. The query is analysed,
 * planned and optimized, wrapped in a projection, converted into AQG nodes and built into a CQG. A
 * fixed sequence of annotation builders then decorates the CQG root before a UISerializer renders
 * it in the connection's locale. The whole plan goes into a single row of the result set,
 * optionally with a formatted trace of the planner tree when the request has the "trace" option.
 */
package com.torvevia.datafederator.server.engine.request.handler;

import com.torvevia.datafederator.common.api.LSResultSet;
import com.torvevia.datafederator.server.engine.AnalysedSQLQuery;
import com.torvevia.datafederator.server.engine.ExpressionTreeFactory;
import com.torvevia.datafederator.server.engine.QueryAnalyser;
import com.torvevia.datafederator.server.engine.analyser.QueryAnalyserImpl;
import com.torvevia.datafederator.server.engine.commands.MutableResultSet;
import com.torvevia.datafederator.server.engine.commands.explain.CQGFormatter;
import com.torvevia.datafederator.server.engine.commands.explain.TreeLevel;
import com.torvevia.datafederator.server.engine.executor.factory.ExpressionTreeFactoryImpl;
import com.torvevia.datafederator.server.engine.optimizer.PlanNode;
import com.torvevia.datafederator.server.engine.optimizer.PlanNodeConverter;
import com.torvevia.datafederator.server.engine.optimizer.ProjectionNode;
import com.torvevia.datafederator.server.engine.optimizer.QueryOptimizerImpl;
import com.torvevia.datafederator.server.engine.optimizer.annotations.domain.DomainAnnotationBuilder;
import com.torvevia.datafederator.server.engine.optimizer.annotations.key.KeyAnnotationBuilder;
import com.torvevia.datafederator.server.engine.optimizer.annotations.nullability.NullableAnnotationBuilder;
import com.torvevia.datafederator.server.engine.optimizer.annotations.outputVars.OutputVarAnnotationBuilder;
import com.torvevia.datafederator.server.engine.optimizer.annotations.projection.ProjectedVarAnnotationBuilder;
import com.torvevia.datafederator.server.engine.optimizer.annotations.statistics.DecideNeededStatisticsBuilder;
import com.torvevia.datafederator.server.engine.optimizer.annotations.statistics.StatisticsAnnotationBuilder;
import com.torvevia.datafederator.server.engine.optimizer.annotations.ui.UIExplainInfoBuilder;
import com.torvevia.datafederator.server.engine.optimizer.annotations.varDependency.VariableDependencyAnnotationBuilder;
import com.torvevia.datafederator.server.engine.optimizer.aqg.AQGFactory;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQG;
import com.torvevia.datafederator.server.engine.planinfo.AnnotatedPlan;
import com.torvevia.datafederator.server.engine.planinfo.PlanSerializer;
import com.torvevia.datafederator.server.engine.planinfo.UISerializer;
import com.torvevia.datafederator.server.legacycore.DefaultLocaleHelper;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

import java.util.Locale;

/**
 * This handler return a description of the explain plan for the input SQL
 * request.
 * 
 * The output format of the plan is UI.
 * If the "trace" option is enabled in the request, the explain plan also
 * contains a trace of planner output trees.
 */
public class ExplainPlanHandler extends AbstractDefaultHandler {

    public ExplainPlanHandler() {
        super();
    }

    @Override
    protected LSResultSet executeInternal() throws LeSelectException {
        MutableResultSet rs = new MutableResultSet(getQueryContext(), "Result");
        String sql = getRequest().getQuery();

        QueryAnalyser analyser = new QueryAnalyserImpl();
        AnalysedSQLQuery analyzedQuery = analyser.analyse(sql, getQueryContext());

        QueryOptimizerImpl queryOptimizer = new QueryOptimizerImpl();
        ExpressionTreeFactory expressionTreefactory = new ExpressionTreeFactoryImpl(getQueryContext());
        PlanNode root = queryOptimizer.generateInitialPlan(analyzedQuery, getQueryContext(), expressionTreefactory);
        root = queryOptimizer.generateOptimizedPlan(root, null);

        // The optimized root is placed under a new projection node limited to its variables to
        // retain, and that projection becomes the root for the conversions that follow.
        ProjectionNode projection = root.getPlanTree().createProjectionNode(root.getVariablesToRetain());
        projection.setSubnode(root);
        root = projection;
        // The tree is converted to AQG nodes first, then projections are inserted under unions of
        // the converted tree, and the CQG is built from that result.
        root = PlanNodeConverter.convertToAQGNode(root);
        root = PlanNodeConverter.addProjectionUnderUnion(root);

        CQG cqg = AQGFactory.buildCQG(root);

        // Apply all needed annotations to the CQG
        new OutputVarAnnotationBuilder().buildAnnotationFor(cqg.getRoot());
        // The projected-variable builder starts from the root's output variables, so it runs after
        // the output-variable annotation.
        new ProjectedVarAnnotationBuilder().buildAnnotationFrom(cqg.getRoot(), cqg.getRoot().getOutputVariables());
        new NullableAnnotationBuilder().buildAnnotationFor(cqg.getRoot());
        new DomainAnnotationBuilder().buildAnnotationFor(cqg.getRoot());
        new KeyAnnotationBuilder().buildAnnotationFor(cqg.getRoot());
        // The decision about needed statistics runs before the statistics annotation in this
        // sequence, and both work from the CQG root.
        new DecideNeededStatisticsBuilder().buildAnnotationFrom(cqg.getRoot(), null);
        new StatisticsAnnotationBuilder().buildAnnotationFor(cqg.getRoot());
        new VariableDependencyAnnotationBuilder().buildAnnotationFor(cqg.getRoot());

        // The UI explain info is built after all other annotations, from the CQG root.
        new UIExplainInfoBuilder().buildAnnotationFrom(cqg.getRoot(), null);

        PlanSerializer serializer = null;
        Locale locale = getQueryContext().getConnectionContext().getLocale();
        // A connection without a locale falls back to the server default locale, so the serializer
        // is always given one.
        if(locale == null){
            locale = DefaultLocaleHelper.getDefaultLocale();
        }
        serializer = new UISerializer(locale);
        AnnotatedPlan annotatedPlan = new AnnotatedPlan(cqg, getQueryContext());
        // append trace of planner to the info
        if (getRequest().hasOption("trace")){
            CQGFormatter formatter = new CQGFormatter(cqg);
            formatter.setTreeDisplayLevel(TreeLevel.BLOCK);
            rs.append(serializer.serialize(annotatedPlan, formatter.toString()));
        } else {
            rs.append(serializer.serialize(annotatedPlan, null));
        }
        return rs;
    }
}
