/*
 * Builds the optimizer's default rule pipeline. getInferenceStrategy fills an array with
 * InferenceStageImpl objects, each wrapping an ordered array of InferencePlanRule instances, and
 * passes it to InferenceStrategy. InferenceStrategy keeps the stages in array order and exposes
 * them by position. getInferenceTruncStrategy takes an existing strategy and copies its leading
 * stages, addressed by that same position, into a new strategy. The factory has no fields, so the
 * result depends only on the stage list written here and on the arguments. Rule types recur across
 * stages, but each occurrence is a separate instance created during that call.
 */
package com.torvevia.datafederator.server.engine.optimizer.rules;

import com.torvevia.datafederator.server.engine.optimizer.annotations.domain.DomainAnnotationRule;
import com.torvevia.datafederator.server.engine.optimizer.annotations.key.ComputeKeyAnnotationsRule;
import com.torvevia.datafederator.server.engine.optimizer.annotations.nullability.NullableAnnotationRule;
import com.torvevia.datafederator.server.engine.optimizer.annotations.outputVars.OutputVarAnnotationRule;
import com.torvevia.datafederator.server.engine.optimizer.annotations.projection.ProjectedVarAnnotationRule;
import com.torvevia.datafederator.server.engine.optimizer.annotations.statistics.ComputeStatisticsAnnotationRule;
import com.torvevia.datafederator.server.engine.optimizer.rules.binding.TransformOptionalInputColumnsRule;
import com.torvevia.datafederator.server.engine.optimizer.rules.groupbyaggregate.PushGbAggOnSourcesRule;
import com.torvevia.datafederator.server.engine.optimizer.rules.groupbyaggregate.SimplifyGroupByAgg;
import com.torvevia.datafederator.server.engine.optimizer.rules.groupbyaggregate.SimplifyGroupByAggOnKey;
import com.torvevia.datafederator.server.engine.optimizer.rules.pushonwrapper.PushOnAQGLeaf;
import com.torvevia.datafederator.server.engine.optimizer.rules.pushonwrapper.PushOnWrapperRule;
import com.torvevia.datafederator.server.engine.optimizer.rules.semijoin.ComputeSemiJoinRule;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Title: InferenceRuleFactoryImpl</p>
 * <p>Description: This class creates the default inference strategy for the optimizer</p>
 */
public class InferenceRuleFactoryImpl extends Object implements InferenceRuleFactory {

    /**
     * Constructs a InferenceRuleFactoryImpl.
     */
    public InferenceRuleFactoryImpl() {
        // Only runs Object's constructor, since the factory has no fields to set up. One instance
        // can therefore serve any number of calls to either method. Each call builds and returns a
        // new InferenceStrategy rather than reusing an earlier one.
        super();
    }

    /**
     * This method defines an inference strategy constituting a pipeline of stages (with sets of rules).
     *
     * @return An inference strategy made of an ordered list of stages, each holding its set of rules.
     */
    @Override
    public InferenceStrategy getInferenceStrategy() {
        // Array position is the stage order, and InferenceStrategy.getStage and
        // getInferenceTruncStrategy address stages by that position, so adding or removing an
        // element shifts every later index. Each AQGGenerationRule stage is followed by a
        // CQGToQTGenerationRule stage before the next AQGGenerationRule stage appears.
        // InsertEmptyNodeByAnnotation reads the domain and nullability annotations of every node
        // it visits, and DomainAnnotationRule and NullableAnnotationRule are listed ahead of it in
        // its own stage. PushOnWrapperRule is built with false in one early stage and with true in
        // all later ones; CQGPushSelectionRule is built with true once and later with false once.
        final InferenceStage[] stages = new InferenceStage[]{
            new InferenceStageImpl(new InferencePlanRule[]{
                new EliminateUselessProjections(), new EliminateDistinctInRemoveDuplicateScope()
            }),
            new InferenceStageImpl(new InferencePlanRule[]{
                new TransformEqualityFiltersOnEvaluations()
            }),
            new InferenceStageImpl(new InferencePlanRule[]{
                new ComputeConstantExpression()
            }),
            new InferenceStageImpl(new InferencePlanRule[]{
                new PropagateSimplificationRule(), new EliminateUselessDistinct(), new EliminateUselessProjections(),
                new EliminateUselessAggregates(), new EliminateUselessEvaluations(), new EliminateUselessOuterJoins(),
                new EliminateUselessPartitionByNodes(),
                new PushProjectionsUnderUnionRule()
            }),
            new InferenceStageImpl(new InferencePlanRule[]{
                new PropagatesNullRejectedColumn(), new EliminateGroupByAggOnKey(), new EliminateUselessGroupByKeys()
            }),
            new InferenceStageImpl(new InferencePlanRule[]{
                new ReorganizeAsPSNLJRule()
            }),
            new InferenceStageImpl(new InferencePlanRule[]{
                new EliminateRedundantTables()
            }),
            new InferenceStageImpl(new InferencePlanRule[]{
                new ReplaceDistinctByGroupBy()
            }),
            new InferenceStageImpl(new InferencePlanRule[]{
                new AQGGenerationRule()
            }), // creates the AQG tree
            new InferenceStageImpl(new InferencePlanRule[]{
                new PropagateAccessRestrictionRule()
            }),
            new InferenceStageImpl(new InferencePlanRule[]{
                new OutputVarAnnotationRule()
            }),
            new InferenceStageImpl(new InferencePlanRule[]{
                // transform join on optional columns into regular join
                new TransformOptionalInputColumnsRule()
            }),
            new InferenceStageImpl(new InferencePlanRule[]{
                new EliminateUselessPredicatefromLOJ(), new PushOnWrapperRule(false)
            }),
            new InferenceStageImpl(new InferencePlanRule[]{
                new OutputVarAnnotationRule(), new ProjectedVarAnnotationRule(),
                new CQGPushSelectionRule(true)
            }),
            new InferenceStageImpl(new InferencePlanRule[]{
                new OutputVarAnnotationRule(), new ProjectedVarAnnotationRule(), new DomainAnnotationRule(),
                new NullableAnnotationRule(), new InsertEmptyNodeByAnnotation()
            }),
            new InferenceStageImpl(new InferencePlanRule[]{
                new OutputVarAnnotationRule()
            }),
            new InferenceStageImpl(new InferencePlanRule[]{
                new PushOnWrapperRule(true)
            }),
            new InferenceStageImpl(new InferencePlanRule[]{
                new CQGToQTGenerationRule()
            }),
            new InferenceStageImpl(new InferencePlanRule[]{
                new SimplifyEmptyNodes()
            }),
            new InferenceStageImpl(new InferencePlanRule[]{
                new EliminateUselessEvaluations()
            }),
            new InferenceStageImpl(new InferencePlanRule[]{
                new EliminateResolvedTargetTables()
            }),
            new InferenceStageImpl(new InferencePlanRule[]{
                new PropagatesNullRejectedColumn()
            }),
            new InferenceStageImpl(new InferencePlanRule[]{
                new ComputeNullableVariablesAnnotation()
            }),
            new InferenceStageImpl(new InferencePlanRule[]{
                new SimplifyConstantFilters()
            }),
            new InferenceStageImpl(new InferencePlanRule[]{
                new SimplifyEmptyNodes()
            }),
            new InferenceStageImpl(new InferencePlanRule[]{
                new GroupFilters(), new MergeUnions()
            }),
            new InferenceStageImpl(new InferencePlanRule[]{
                new EliminateJoinUselessUnionTerms()
            }),
            new InferenceStageImpl(new InferencePlanRule[]{
                new EliminateRedundantTables()
            }),
            new InferenceStageImpl(new InferencePlanRule[]{
                new SimplifyEmptyNodes()
            }),
            new InferenceStageImpl(new InferencePlanRule[]{
                new InsertOrderByNodeFromPartitionByNode()
            }),
            new InferenceStageImpl(new InferencePlanRule[]{
                new AQGGenerationRule()
            }),
            new InferenceStageImpl(new InferencePlanRule[]{
                new PropagateAccessRestrictionRule()
            }),
            new InferenceStageImpl(new InferencePlanRule[]{
                new RewriteRestrictedKeyFigures(),
            }),
            new InferenceStageImpl(new InferencePlanRule[]{
                new OutputVarAnnotationRule()
            }),
            new InferenceStageImpl(new InferencePlanRule[]{
                new PushOnWrapperRule(true)
            }),
            new InferenceStageImpl(new InferencePlanRule[]{
                new CQGToQTGenerationRule()
            }),
            new InferenceStageImpl(new InferencePlanRule[]{
                new GroupFilters()
            }),
            new InferenceStageImpl(new InferencePlanRule[]{
                new DistributeJoinsOverUnions(), new PushSelectionsUnderUnion()
            }),
            new InferenceStageImpl(new InferencePlanRule[]{
                new SimplifyEmptyNodes()
            }),
            new InferenceStageImpl(new InferencePlanRule[]{
                new AQGGenerationRule()
            }),
            new InferenceStageImpl(new InferencePlanRule[]{
                new PropagateAccessRestrictionRule()
            }),
            new InferenceStageImpl(new InferencePlanRule[]{
                new OutputVarAnnotationRule()
            }),
            new InferenceStageImpl(new InferencePlanRule[]{
                new PushOnWrapperRule(true)
            }),
            new InferenceStageImpl(new InferencePlanRule[]{
                new CQGToQTGenerationRule()
            }),
            new InferenceStageImpl(new InferencePlanRule[]{
                new MergeUnions()
            }),
            new InferenceStageImpl(new InferencePlanRule[]{
                new TransformUnionDistinct()
            }),
            new InferenceStageImpl(new InferencePlanRule[]{
                new ReplaceDistinctByGroupBy()
            }),
            new InferenceStageImpl(new InferencePlanRule[]{
                new EliminateGroupByAggOnKey(), new EliminateUselessGroupByKeys()
            }),
            new InferenceStageImpl(new InferencePlanRule[]{
                new GroupFilters()
            }),
            new InferenceStageImpl(new InferencePlanRule[]{
                new EliminateUselessEvaluations()
            }),
            new InferenceStageImpl(new InferencePlanRule[]{
                new PushProjectionsUnderUnionRule()
            }),
            new InferenceStageImpl(new InferencePlanRule[]{
                new AQGGenerationRule()
            }),
            new InferenceStageImpl(new InferencePlanRule[]{
                new PropagateAccessRestrictionRule()
            }),
            new InferenceStageImpl(new InferencePlanRule[]{
                new ComputeBindingsRule()
            }),
            new InferenceStageImpl(new InferencePlanRule[]{
                new CheckBindAccessRule()
            }),
            new InferenceStageImpl(new InferencePlanRule[]{
                new CQGToQTGenerationRule()
            }),
            new InferenceStageImpl(new InferencePlanRule[]{
                new EliminateResolvedTargetTables()
            }),
            new InferenceStageImpl(new InferencePlanRule[]{
                new DetectUnresolvedTargetTables()
            }),
            new InferenceStageImpl(new InferencePlanRule[]{
                new AQGGenerationRule()
            }),
            new InferenceStageImpl(new InferencePlanRule[]{
                new SimplifyGroupByAgg()
            }),
            new InferenceStageImpl(new InferencePlanRule[]{
                new PropagateAccessRestrictionRule()
            }),
            new InferenceStageImpl(new InferencePlanRule[]{
                new OutputVarAnnotationRule(), new ProjectedVarAnnotationRule(), new DomainAnnotationRule(),
                new NullableAnnotationRule(), new ComputeKeyAnnotationsRule(), new ComputeStatisticsAnnotationRule()
            }),
            new InferenceStageImpl(new InferencePlanRule[]{
                new PushGbAggOnSourcesRule()
            }),
            new InferenceStageImpl(new InferencePlanRule[]{
                new SimplifyGroupByAgg()
            }),
            new InferenceStageImpl(new InferencePlanRule[]{
                new OutputVarAnnotationRule(), new ProjectedVarAnnotationRule(), new DomainAnnotationRule(),
                new NullableAnnotationRule(), new ComputeKeyAnnotationsRule()
            }),
            new InferenceStageImpl(new InferencePlanRule[]{
                new SimplifyGroupByAggOnKey()
            }),
            new InferenceStageImpl(new InferencePlanRule[]{
                new CQGToQTGenerationRule()
            }),
            new InferenceStageImpl(new InferencePlanRule[]{
                new EliminateUselessEvaluations()
            }),
            new InferenceStageImpl(new InferencePlanRule[]{
                new AQGGenerationRule()
            }),
            new InferenceStageImpl(new InferencePlanRule[]{
                new PropagateAccessRestrictionRule()
            }),
            new InferenceStageImpl(new InferencePlanRule[]{
                new OutputVarAnnotationRule(), new ProjectedVarAnnotationRule()
            }),
            new InferenceStageImpl(new InferencePlanRule[]{
                new CQGPushSelectionRule(false)
            }),
            new InferenceStageImpl(new InferencePlanRule[]{
                new OutputVarAnnotationRule()
            }),
            new InferenceStageImpl(new InferencePlanRule[]{
                new PushOnWrapperRule(true)
            }),
            new InferenceStageImpl(new InferencePlanRule[]{
                new PushOnAQGLeaf(),
                new OutputVarAnnotationRule(), new ProjectedVarAnnotationRule(), new NullableAnnotationRule(),
                new DomainAnnotationRule(), new ComputeKeyAnnotationsRule()
            }),
            new InferenceStageImpl(new InferencePlanRule[]{
                new ComputeStatisticsAnnotationRule(), new OutputVarAnnotationRule(), new ComputeSemiJoinRule()
            }),
            new InferenceStageImpl(new InferencePlanRule[]{
                new CQGToQTGenerationRule()
            }),
            new InferenceStageImpl(new InferencePlanRule[]{
                new ResolveBindingWithSelection()
            }),
            new InferenceStageImpl(new InferencePlanRule[]{
                new OrderJoinsRule(), new BushyOrderJoinRule()
            }),
            new InferenceStageImpl(new InferencePlanRule[]{
                new GroupFilters()
            }),
            new InferenceStageImpl(new InferencePlanRule[]{
                new SimpleGroupFilters(),
                new PushSelectionsRule()
            }),
            new InferenceStageImpl(new InferencePlanRule[]{
                new ComputeNullableVariablesAnnotation()
            }),
            new InferenceStageImpl(new InferencePlanRule[]{
                new SimplifyConstantFilters()
            }),
            new InferenceStageImpl(new InferencePlanRule[]{
                new SimplifyEmptyNodes()
            }),
            new InferenceStageImpl(new InferencePlanRule[]{
                new EliminateUselessEvaluations()
            }),
            new InferenceStageImpl(new InferencePlanRule[]{
                new NLToHashJoinRule()
            }),
            new InferenceStageImpl(new InferencePlanRule[]{
                new PushEvaluationsOnWrapperRule()
            }),
            new InferenceStageImpl(new InferencePlanRule[]{
                new PropagateSimplificationRule(), new PushOrderOnWrapper()
            }),
            new InferenceStageImpl(new InferencePlanRule[]{
                new SetParallelUnion()
            }),
            new InferenceStageImpl(new InferencePlanRule[]{
                new ComputeUsefulVariables()
            }),
            new InferenceStageImpl(new InferencePlanRule[]{
                new ComputeAndCacheEquiSets(),
                new ComputeStatisticsAnnotation()
            }),
            new InferenceStageImpl(new InferencePlanRule[]{
                new DecideParametersForHashJoins()
            }),
            new InferenceStageImpl(new InferencePlanRule[]{
                new DoOrderedTransformationRule(), new EliminateOrderByNodeRule(), new PropagateSimplificationRule()
            }),
            new InferenceStageImpl(new InferencePlanRule[]{
                new InsertStoreNodes()
            }),
            new InferenceStageImpl(new InferencePlanRule[]{
                new GroupCommonExpressions()
            }),
            /**
             * Add an asynchronous node to fetch the results of a call to submit
             */
            new InferenceStageImpl(new InferencePlanRule[]{
                new AddAsynchronousFetchForSubmit()
            }),
            new InferenceStageImpl(new InferencePlanRule[]{
                new RemoveProjectionsRule()
            }),
            /**
             * Register cache nodes
             */
            new InferenceStageImpl(new InferencePlanRule[]{
                new RegisterCacheNodeRule()
            }),
            new InferenceStageImpl(new InferencePlanRule[]{
                new ResolveBindingWithCache(), new ResolveBindQueryWithCache()
            }),
            new InferenceStageImpl(new InferencePlanRule[]{
                new InsertStoreNodes()
            }),
            new InferenceStageImpl(new InferencePlanRule[]{
                new PushProjectionsRuleByAnnotation()
            }),
            new InferenceStageImpl(new InferencePlanRule[]{
                new CheckUnPushedNativeExpression()
            })
        };

        // Return an inference strategy from an array of inference stages
        return new InferenceStrategy(stages);
    }

    /**
     * This method truncates a strategy - keep only the Nth firsts stages in there.
     *
     * @param initialStrategy The strategy to truncate.
     * @param nbStages The number of stages to keep.
     * @return A truncated inference strategy.
     */
    @Override
    public InferenceStrategy getInferenceTruncStrategy(InferenceStrategy initialStrategy, final int nbStages) {
        // Raw list that collects the kept stages. Its elements are the same InferenceStage objects
        // that initialStrategy holds, fetched through getStage, so the truncated strategy shares
        // stage and rule objects with the original instead of copying them. Changing a rule
        // instance reached through one strategy is therefore seen through the other.
        final List stages = new ArrayList();
        // Stops at whichever bound is reached first. A value of nbStages above the stage count
        // copies every stage; a value of zero or below copies none and yields a strategy with no
        // stages. Example: with 10 stages and nbStages 4, indexes 0 to 3 are kept; with nbStages
        // 15, all 10 are kept. When nbStages is zero or below, the left test fails first, so
        // initialStrategy is not read inside the loop.
        for (int i = 0; i < nbStages && i < initialStrategy.getStagesCount(); i++) {
            // getStage is package-private on InferenceStrategy, and that is why this class, in the
            // same package, can copy stages by index. Stages keep their original order, so stage i
            // of the result is stage i of initialStrategy for every kept i.
            stages.add(initialStrategy.getStage(i));
        }
        // toArray, given an array sized to the list, fills that same array and returns it. The
        // cast gives the InferenceStrategy constructor the typed array it takes. When no stage was
        // kept, the array has length zero and getStagesCount on the result returns 0.
        return new InferenceStrategy((InferenceStage[]) stages.toArray(new InferenceStage[stages.size()]));
    }

} // end InferenceRuleFactoryImpl
