package com.torvevia.datafederator.server.engine.optimizer;

import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.LeSelectFatalError;
import com.torvevia.datafederator.server.params.SystemParameters;

/**
 * Parameters used be the optimizer.
 */
public class OptimizerParameters {

  /**
   * Key used as value of PROPERTY KEYS to set the minimum cardinality for the
   * group by transformation rule.
   */
  public static final String ORDER_MINCARDGROUPBY =
      "MIN_CARDINALITY_THRESHOLD_FOR_GROUP_BY_TRANSFORMATION_RULE";
  /**
   * Key used as value of PROPERTY KEYS to set the minimum cardinality for a
   * merge join with a sort done by a store.
   */
  public static final String ORDER_MERGEJOIN_MINCARDSTORE =
      "MIN_STORE_CARDINALITY_THRESHOLD_FOR_ORDER_BASED_JOIN_RULE";
  /**
   * Key used as value of PROPERTY KEYS to set the minimum transfer cardinality
   * for a merge join.
   */
  public static final String ORDER_MERGEJOIN_MINCARDTRANSFER =
      "MIN_TRANSFER_CARDINALITY_THRESHOLD_FOR_MERGE_JOIN_RULE";
  /**
   * Key used as value of PROPERTY KEYS to set the maximum cardinality of the
   * hop store in the hash join operator.
   */
  public static final String MAX_HOP_STORE_SIZE =
      "MAX_CARDINALITY_FOR_HOP_STORE_IN_HASH_JOIN_OPERATOR";
  /**
   * Key used as value of PROPERTY KEYS to set the maximum orderings in order
   * joins optimization.
   */
  public static final String OJ_MAXORDERINGS =
      "MAX_ORDERING_LIMIT_FOR_ORDER_JOINS_RULE";
  /**
   * Key used as value of PROPERTY KEYS to set the maximum queue size in order
   * joins optimization.
   */
  public static final String OJ_MAXQUEUESIZE =
      "MAX_QUEUE_SIZE_LIMIT_FOR_ORDER_JOINS_RULE";
  /**
   * Key used as value of PROPERTY KEYS to set the minimal size of a source to
   * have asynchronous submit force.
   */
  public static final String ASYNCSUBMIT_MINCARD =
      "MIN_CARDINALITY_FOR_ASYNC_PREFETCH";
  /**
   * Key used as value of PROPERTY KEYS to set the forcing of asynchronous
   * submit on big source.
   */
  public static final String FORCE_ASYNCSUBMIT_BW =
      "FORCE_ASYNCH_SUBMIT_ON_BW_SOURCES";

  /**
   * Key used as value of PROPERTY KEYS to set multi threaded union.
   */
  public static final String UNION_MULTITHREADED =
      "ACTIVATE_MULTI_THREADED_UNION_OPERATOR";

  /**
   * Key used as value of PROPERTY KEYS to allow order based transformations
   */
  public static final String ORDERBASED_OPTIMIZATION =
      "ACTIVATE_ORDER_BASED_OPTIMIZATION_RULE";

  /**
   * Key used as value of PROPERTY KEYS to allow profitability based join
   * ordering optimization
   */
  public static final String PROFITABILITY_BASED_JOINORDERING =
      "ACTIVATE_PROFITABILITY_BASED_JOIN_ORDERING_RULE";

  /**
   * Key used as value of PROPERTY KEYS to allow join distribution optimization.
   */
  public static final String ACTIVATE_JOIN_DISTRIBUTION_RULE =
      "ACTIVATE_JOIN_DISTRIBUTION_RULE";

  /**
   * Key used as value of PROPERTY KEYS to enable useless join elimination.
   */
  public static final String ACTIVATE_USELESS_JOIN_ELIMINATION_RULE =
      "ACTIVATE_JOIN_ELIMINATION_RULE";

  /**
   * Key used as value of PROPERTY KEYS to set the minimum source cardinality
   * for the semi join rule.
   */
  public static final String MIN_SOURCE_CARDINALITY_THRESHOLD_FOR_SEMI_JOIN_RULE =
      "MIN_SOURCE_CARDINALITY_THRESHOLD_FOR_SEMI_JOIN_RULE";
  /**
   * Key used as value of PROPERTY KEYS to set the minimum activation threshold
   * for the semi join rule.
   */
  public static final String MIN_ACTIVATION_THRESHOLD_FOR_SEMI_JOIN_RULE =
      "MIN_ACTIVATION_THRESHOLD_FOR_SEMI_JOIN_RULE";

  /**
   * Key used as value of PROPERTY KEYS to enable the semi join rule.
   */
  public static final String ACTIVATE_SEMIJOIN_RULE =
      "ACTIVATE_SEMI_JOIN_RULE";
  /**
   * Key used a value of PROPERTY KEYS to set a limit to apply push aggregate
   * rule.
   */
  public static final String PG_ACTIVATION_LIMIT =
      "MAX_ACTIVATION_LIMIT_FOR_PUSH_AGGREGATE_RULE";

  /**
   * Default value for multithreaded union.
   */
  private boolean multiThreadedUnion = true;

  /**
   * Default value for the minimum cardinality of a source to have asynchronous
   * submit forced.
   */
  private long minCardForAsyncSubmit = -1;
  /**
   * Default value for the forcing of asynchronous submit on big source.
   */
  private boolean forceBWAsyncSubmit = false;

  /**
   * Maximum size of a hop store.
   */
  private int maxHopStoreSize = -1;

  /**
   * Minimum card to apply group by transformation.
   */
  private long minCardForGroupByTransformation = -1;

  /**
   * Minimum card to apply order-based joins optimization.
   */
  private long minStoreCardForMergeJoin = -1;

  /**
   * Minimum transfer card to apply order-based joins optimization.
   */
  private long minTransferCardForMergeJoin = -1;

  /**
   * Maximum orderings in order joins optimization
   */
  private int ojMaxOrderings = -1;

  /**
   * Maximum queue size in order joins optimization
   */
  private int ojMaxQueueSize = -1;

  /**
   * order based optimization parameter
   */
  private boolean orderBasedOptimization = true;

  /**
   * profitability based join ordering parameter
   */
  private boolean profitabilityBasedJoinOrdering = true;

  /**
   * activate join distribution rule
   */
  private boolean activateJoinDistributionRule = true;

  /**
   * activate useless join elimination rule.
   */
  private boolean activateUselessJoinEliminationRule = true;

  /**
   * compute bindings parameter
   */
  private int computeBindingsParameter = -1;

  /**
   * Minimum source card for SJ distribution
   */
  private long sjMinCard = -1;
  /**
   * Minimum reduction ration for SJ distribution
   */
  private double sjReductionFactor = -1;

  /**
   * Activate Semi Join rule
   */
  private boolean activateSemiJoin = false;

  /**
   * Push aggregate activation limit.
   */
  private double pushAggregateActivationLimit = 1.0d;

  /**
   * Constructor.
   */
  OptimizerParameters() {
    // get the values by properties
    final SystemParameters systemParameters = SystemParameters.getInstance();
    // Each field is overwritten from SystemParameters here, so the field initialisers above only
    // hold until construction completes; they are never seen by callers unless this block is
    // changed to skip a key.
    try {
      // The literal key strings here must stay identical to the matching public constants above; a
      // rename on one side alone makes the lookup and the published key diverge.
      multiThreadedUnion =
          systemParameters
              .getBoolean("ACTIVATE_MULTI_THREADED_UNION_OPERATOR");
      minCardForAsyncSubmit =
          systemParameters
              .getLong("MIN_CARDINALITY_FOR_ASYNC_PREFETCH");
      forceBWAsyncSubmit =
          systemParameters
              .getBoolean("FORCE_ASYNCH_SUBMIT_ON_BW_SOURCES");
      minCardForGroupByTransformation =
          systemParameters
              .getLong("MIN_CARDINALITY_THRESHOLD_FOR_GROUP_BY_TRANSFORMATION_RULE");
      // Read as int while the cardinality thresholds are read as long, so the stored value must
      // fit in an int for this lookup.
      maxHopStoreSize =
          systemParameters
              .getInt("MAX_CARDINALITY_FOR_HOP_STORE_IN_HASH_JOIN_OPERATOR");
      minStoreCardForMergeJoin =
          systemParameters
              .getLong("MIN_STORE_CARDINALITY_THRESHOLD_FOR_ORDER_BASED_JOIN_RULE");
      minTransferCardForMergeJoin =
          systemParameters
              .getLong("MIN_TRANSFER_CARDINALITY_THRESHOLD_FOR_MERGE_JOIN_RULE");
      ojMaxOrderings =
          systemParameters
              .getInt("MAX_ORDERING_LIMIT_FOR_ORDER_JOINS_RULE");
      ojMaxQueueSize =
          systemParameters
              .getInt("MAX_QUEUE_SIZE_LIMIT_FOR_ORDER_JOINS_RULE");
      orderBasedOptimization =
          systemParameters
              .getBoolean("ACTIVATE_ORDER_BASED_OPTIMIZATION_RULE");
      profitabilityBasedJoinOrdering =
          systemParameters
              .getBoolean("ACTIVATE_PROFITABILITY_BASED_JOIN_ORDERING_RULE");
      activateJoinDistributionRule =
          systemParameters
              .getBoolean("ACTIVATE_JOIN_DISTRIBUTION_RULE");
      // The key read here is ACTIVATE_JOIN_ELIMINATION_RULE, which is the value of
      // ACTIVATE_USELESS_JOIN_ELIMINATION_RULE, not a key named after the field.
      activateUselessJoinEliminationRule =
          systemParameters
              .getBoolean("ACTIVATE_JOIN_ELIMINATION_RULE"); 
      sjMinCard =
          systemParameters
              .getLong("MIN_SOURCE_CARDINALITY_THRESHOLD_FOR_SEMI_JOIN_RULE");
      // The semi join reduction factor is read as a double, so fractional thresholds are kept
      // without rounding.
      sjReductionFactor =
          systemParameters
              .getDouble("MIN_ACTIVATION_THRESHOLD_FOR_SEMI_JOIN_RULE");
      activateSemiJoin =
          systemParameters
              .getBoolean("ACTIVATE_SEMI_JOIN_RULE");
      // The push aggregate limit is also a double; its initial value of 1.0 is replaced by
      // whatever the system parameter holds.
      pushAggregateActivationLimit =
          systemParameters
              .getDouble("MAX_ACTIVATION_LIMIT_FOR_PUSH_AGGREGATE_RULE");
    } catch (LeSelectException e) {
      // Any failure reading a single key aborts construction with a fatal error, so there is no
      // partial object in which some settings are loaded and others keep their defaults.
      throw new LeSelectFatalError(e);
    }
  }

  public boolean getActivateJoinDistributionRule() {
    return activateJoinDistributionRule;
  }

  public boolean getActivateUselessJoinEliminationRule() {
    return activateUselessJoinEliminationRule;
  }

  /**
   * No key is read for this value in the constructor, so it always returns its initial value of
   * -1.
   */
  public int getComputeBindingsRuleParameter() {
    return computeBindingsParameter;
  }

  public boolean getOrderBasedOptimization() {
    return orderBasedOptimization;
  }

  public boolean getProfitabilityBasedJoinOrdering() {
    return profitabilityBasedJoinOrdering;
  }

  public int getMaxHopStoreSize() {
    return maxHopStoreSize;
  }

  public long getMinCardForAsyncSubmit() {
    return minCardForAsyncSubmit;
  }

  public boolean isForceBWAsyncSubmit() {
    return forceBWAsyncSubmit;
  }

  public long getMinCardForGroupByTransformation() {
    return minCardForGroupByTransformation;
  }

  public long getMinStoreCardForMergeJoin() {
    return minStoreCardForMergeJoin;
  }

  public long getMinTransferCardForMergeJoin() {
    return minTransferCardForMergeJoin;
  }

  public boolean isMultiThreadedUnion() {
    return multiThreadedUnion;
  }

  public int getOjMaxOrderings() {
	  return ojMaxOrderings;
  }

  public int getOjMaxQueueSize() {
	  return ojMaxQueueSize;
  }

  public long getSjMinCard() {
    return sjMinCard;
  }

  public double getSjReductionFactor() {
    return sjReductionFactor;
  }

  public boolean isActivateSemiJoin() {
    return activateSemiJoin;
  }

  /**
   * Returns the activation limit for the push aggregate rule.
   */
  public double getActivationLimitForPushAggregate() {
    return pushAggregateActivationLimit;
  }
}
