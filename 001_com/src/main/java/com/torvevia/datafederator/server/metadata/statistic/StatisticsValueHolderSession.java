/*
 * Presents one cached statistic under a catalog name supplied by the caller, keeping that name
 * itself and passing every other read and every write to a wrapped CachedStatisticsValueHolder.
 * Because setters and resets go straight through, they change the wrapped holder object itself, so
 * anyone holding the same instance sees the change. The protected accessors at the end hand the
 * wrapped holder and its StatisticID back to code in this package.
 */
package com.torvevia.datafederator.server.metadata.statistic;

import com.torvevia.datafederator.server.metadata.StatisticsType;
import com.torvevia.datafederator.server.metadata.StatisticsUsagePolicyType;
import com.torvevia.datafederator.server.metadata.StatisticsValueHolder;

/**
 * The implementation of an opened statistics value holder
 */
public class StatisticsValueHolderSession implements StatisticsValueHolder
{
  /** The catalog name */
  private String                        catalogName;
  /** The cached statistics value holder */
  private CachedStatisticsValueHolder   valueHolder;

  /**
   * Constructor
   *
   * @param catalogName
   * @param valueHolder
   */
  protected StatisticsValueHolderSession(String catalogName, CachedStatisticsValueHolder valueHolder)
  {
    // The catalog name is the only state kept outside the holder: getCatalogName returns it, while
    // getConnectorId asks the holder.
    this.catalogName = catalogName;
    this.valueHolder = valueHolder;
  }

  @Override
  public long getValue()
  {
    // Whether a value exists is a separate check through isValueAvailable; this just forwards
    // whatever the holder returns.
    return valueHolder.getValue();
  }

  @Override
  public boolean isValueAvailable()
  {
    return valueHolder.isValueAvailable();
  }

  @Override
  public String getConnectorId()
  {
    return valueHolder.getConnectorID();
  }

  @Override
  public String getCatalogName()
  {
    return catalogName;
  }

  @Override
  public String getColumnName()
  {
    return valueHolder.getColumnName();
  }

  @Override
  public StatisticsUsagePolicyType getPolicy()
  {
    return valueHolder.getPolicy();
  }

  @Override
  public String getSchemaName()
  {
    return valueHolder.getSchemaName();
  }

  @Override
  public String getSecondaryColumnName()
  {
    return valueHolder.getSecondaryColumnName();
  }

  @Override
  public long getSourceTime()
  {
    return valueHolder.getSourceTime();
  }

  @Override
  public long getSourceValue()
  {
    return valueHolder.getSourceValue();
  }

  @Override
  public StatisticsType getStatisticsType()
  {
    return valueHolder.getStatisticsType();
  }

  @Override
  public String getTableName()
  {
    return valueHolder.getTableName();
  }

  @Override
  public long getTime()
  {
    return valueHolder.getTime();
  }

  @Override
  public long getUserTime()
  {
    return valueHolder.getUserTime();
  }

  @Override
  public long getUserValue()
  {
    return valueHolder.getUserValue();
  }

  @Override
  public boolean isPolicyAvailable()
  {
    return valueHolder.isPolicyAvailable();
  }

  @Override
  public boolean isSourceValueAvailable()
  {
    return valueHolder.isSourceValueAvailable();
  }

  @Override
  public boolean isUserValueAvailable()
  {
    return valueHolder.isUserValueAvailable();
  }

  @Override
  public void setPolicy(StatisticsUsagePolicyType policy)
  {
    // Writes go to the wrapped holder with no copy or lock taken here, so the change reaches every
    // session wrapping the same holder instance.
    valueHolder.setPolicy(policy);
  }

  @Override
  public void setSourceStatistics(long sourceStatisticsValue, long sourceStatisticsTime)
  {
    valueHolder.setSourceStatistics(sourceStatisticsValue, sourceStatisticsTime);
  }

  @Override
  public void resetSourceStatistics()
  {
    valueHolder.resetSourceStatistics();
  }

  @Override
  public void setUserStatistics(long userStatisticsValue, long userStatisticsTime)
  {
    valueHolder.setUserStatistics(userStatisticsValue, userStatisticsTime);
  }

  @Override
  public void resetUserStatistics()
  {
    valueHolder.resetUserStatistics();
  }

  /**
   * Internal method : returns the cached statistics value holder
   *
   * @return
   */
  protected CachedStatisticsValueHolder getCachedStatisticsValueHolder()
  {
    // Returning the wrapped holder rather than a copy lets package code reach the same object that
    // the delegating methods read and write.
    return valueHolder;
  }

  protected StatisticID getStatisticID()
  {
    // The ID is read from the holder on each call, so it always matches the wrapped entry.
    return valueHolder.getStatisticID();
  }
}
