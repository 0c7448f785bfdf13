/*
 * Builds the optimizer strategy as four single-rule stages in a fixed order: filter grouping,
 * common-expression grouping, asynchronous fetch for submit, then projection removal.
 * getInferenceTruncStrategy derives a shorter strategy that keeps only the leading stages of a
 * given one.
 */
package com.torvevia.datafederator.server.engine.optimizer.rules;

import java.util.ArrayList;
import java.util.List;

/**
 * Default implementation of the factory responsible to build the optimization
 * rules and strategies.
 */
public class SourceInferenceRuleFactoryImpl implements InferenceRuleFactory
{


	/* (non-Javadoc)
	 * @see com.torvevia.datafederator.server.engine.optimizer.rules.InferenceRuleFactory#getInferenceStrategy()
	 */
	public InferenceStrategy getInferenceStrategy()
	{
		InferenceStage[] stages = new InferenceStage[] {
				new InferenceStageImpl(new InferencePlanRule[]{new GroupFilters()}),
				new InferenceStageImpl(new InferencePlanRule[]{new GroupCommonExpressions()}),
				new InferenceStageImpl(new InferencePlanRule[]{new AddAsynchronousFetchForSubmit()}),
		        new InferenceStageImpl(new InferencePlanRule[]{new RemoveProjectionsRule()})
		};
		return new InferenceStrategy(stages);
	}

	/* (non-Javadoc)
	 * @see com.torvevia.datafederator.server.engine.optimizer.rules.InferenceRuleFactory#getInferenceTruncStrategy(com.torvevia.datafederator.server.engine.optimizer.rules.InferenceStrategy, int)
	 */
	public InferenceStrategy getInferenceTruncStrategy(InferenceStrategy initialStrategy, int nbStages)
	{
		List stages = new ArrayList();
		// Bounded by both nbStages and the stage count, so an oversized nbStages keeps every stage
		// and zero gives an empty strategy; for example, nbStages 2 on the default strategy keeps
		// only the GroupFilters and GroupCommonExpressions stages.
		for (int i=0;i<nbStages && i<initialStrategy.getStagesCount();i++)
			stages.add(initialStrategy.getStage(i));
		return new InferenceStrategy((InferenceStage[]) stages.toArray(new InferenceStage[stages.size()]));
	}

}
