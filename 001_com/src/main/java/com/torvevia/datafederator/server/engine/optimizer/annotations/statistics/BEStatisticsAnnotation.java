package com.torvevia.datafederator.server.engine.optimizer.annotations.statistics;

import com.torvevia.datafederator.server.engine.optimizer.aqg.VDGNode;

import java.math.BigInteger;

/**
 * <p>Title: BEStatisticsAnnotation</p>
 */
public class BEStatisticsAnnotation extends GenericStatisticsAnnotation<VDGNode,BigInteger> {

}
