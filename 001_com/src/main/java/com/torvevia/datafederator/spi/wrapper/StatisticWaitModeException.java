package com.torvevia.datafederator.spi.wrapper;

  /**
   * Exception sent when trying to load data when in wait mode. Will be caught to continue work with partial result.
   *
   */

  public class StatisticWaitModeException extends WrapperException
  {
  }
