package com.torvevia.datafederator.server.engine.analyser;

import com.torvevia.datafederator.server.engine.QualifiedName;
import com.torvevia.datafederator.server.metadata.InputStatus;

/**
 * This class stores the meta information of a predetermined column
 */
public class ColumnMetaData {
  private String name;

  private int type;

  /**
   * Every column reports nullable, whatever its metadata.
   */
  private static final boolean IS_NULLABLE = true;

  /**
   * The ratio is a null constant, so getRatio always returns null and callers must handle that.
   */
  private static final Double DISTINCT_RATIO = null;

  private int size;

  private int scale;

  /**
   * tableName is set by setTable and tableFrom by setTableFrom; the two are separate and either
   * may be null.
   */
  private QualifiedName tableName, tableFrom;

  private String alias = null;

  /** Column binding status */
  private InputStatus inputStatus;

  /** Constructor.
   * @param name column name (can be null if alias not null).
   * @param type its type
   * @param size its size
   * @param scale its scale
   * @param inputStatus its input status
   */
  public ColumnMetaData(String name, int type, int size, int scale, InputStatus inputStatus) {
    this.name = name;
    this.type = type;
    this.size = size;
    this.scale = scale;
    this.inputStatus = inputStatus;
  }

  /**
   * @param name
   */
  public void setTable(QualifiedName name) {
    tableName = name;
  }

  /**
   * @param type The type to set.
   */
  public void setType(int type) {
    this.type = type;
  }

  /**
   * Set column name.
   * @param name The column name. Can be null if alias not null.
   */
  public void setName(String name) {
    this.name = name;
  }

  /**
   * Set column alias.
   * @param alias The alias to set
   */
  public void setAlias(String alias) {
    this.alias = alias;
  }

  /**
   * Set the originating table (corresponding to FROM clause).
   */
  public void setTableFrom(QualifiedName tableFrom) {
    this.tableFrom = tableFrom;
  }

  /**
   * @param size The size to set.
   */
  public void setSize(int size) {
    this.size = size;
  }

  /**
   * @param scale The scale to set.
   */
  public void setScale(int scale) {
    this.scale = scale;
  }

  /**
   * @return Returns the table.
   */
  public QualifiedName getTable() {
    return tableName;
  }

  /**
   * @return Returns the name.
   */
  public String getName() {
    return name;
  }

  /**
   * @return Returns the type.
   */
  public int getType() {
    return type;
  }

  /**
   * @return whether the column is nullable (always true).
   */
  public boolean isNullable() {
    return IS_NULLABLE;
  }

  /**
   * @return column alias of the column or null if not set.
   */
  public String getAlias() {
    return alias;
  }

  /**
   * @return the originating table or null if not set
   */
  public QualifiedName getTableFrom() {
    return tableFrom;
  }

  /**
   * @return Returns the DISTINCT_RATIO.
   */
  public Double getRatio() {
    return DISTINCT_RATIO;
  }

  /**
   * @return the size
   */
  public int getSize() {
    return size;
  }

  /**
   * @return the scale
   */
  public int getScale() {
    return scale;
  }

  /**
   * @return true if the input status of the column is NONE.
   */
  public boolean isFree() {
    // Uses reference comparison, so only the NONE constant itself counts as free; a null status is
    // never free.
    return (this.inputStatus == InputStatus.NONE);
  }

  /**
   * @return binding state of the column.
   */
  public InputStatus getInputStatus() {
    return inputStatus;
  }

  /** Set new input status.
   * @param inputStatus new input status
   */
  public void setInputStatus(final InputStatus inputStatus) {
    this.inputStatus = inputStatus;
  }
}
