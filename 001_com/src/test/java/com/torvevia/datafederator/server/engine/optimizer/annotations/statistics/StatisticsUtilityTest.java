package com.torvevia.datafederator.server.engine.optimizer.annotations.statistics;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class StatisticsUtilityTest {

    /** A requested count above the current one scales distVal1 up: 10 * 10 / 5 is 20. */
    @Test
    void maxValueForReductionWithRequestAboveCurrentCount() {
        assertEquals(20, StatisticsUtility.getMaxValueForReduction(100, 10, 5, 10, -1));
    }
}
