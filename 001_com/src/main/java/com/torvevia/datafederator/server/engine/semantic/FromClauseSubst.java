package com.torvevia.datafederator.server.engine.semantic;

import com.torvevia.datafederator.server.engine.analyser.AnalysedTermImpl;

/**
 * store the result of substitution of views for a fromclause: <br/>
 * e.g: <br/>
 * select... from : A (index 0) <br/>
 * substitution: <br/>
 * select ... from T1 a, T2 b <br/>
 * will set that T1 takes the index 0 of A and T2 gets the next free index 1.
 */
class FromClauseSubst {

  
  /**
   * An entry stays null while the view at that index has not been substituted, which is what
   * isTable tests.
   */
  private Object[][] tables;

  private AnalysedTermImpl[] analysedTerms;

  private int[][] indexes;

  /**
   * Next free from-clause index; starts after the original entries so added tables are appended.
   */
  private int totalTables = 0;

  /**
   * Instantiates a new from clause subst.
   *
   * @param oldFromClauseCount the old from clause count
   */
  FromClauseSubst(int oldFromClauseCount) {
    tables = new Object[oldFromClauseCount][];
    indexes = new int[oldFromClauseCount][];
    analysedTerms = new AnalysedTermImpl[oldFromClauseCount];
    this.totalTables = oldFromClauseCount;
  }

  /**
   * Sets the number of subtitued tables for a predecessor.
   * 
   * @param index
   *          the index
   * @param noTables
   *          the no tables
   */
  public void setNumberOfSubtitutedTables(int index, int noTables) {
    // noTables must be at least 1, since slot 0 is always written.
    tables[index] = new Object[noTables];
    indexes[index] = new int[noTables];
    // The first substituted table reuses the view's own position; the others get new positions.
    // Example: with 3 original entries, a view at index 0 replaced by two tables gives indexes {0,
    // 3}.
    indexes[index][0] = index;
    for (int i = 1; i < noTables; i++) {
      indexes[index][i] = totalTables++;
    }
  }

  /**
   * Sets the analysed term.
   *
   * @param indexOfview the index ofview
   * @param analysedTerm the analysed term
   */
  public void setAnalysedTerm(int indexOfview, AnalysedTermImpl analysedTerm) {
    analysedTerms[indexOfview] = analysedTerm;
  }

  /**
   * Gets the analysed term.
   *
   * @param indexOfview the index ofview
   * @return the analysed term
   */
  public AnalysedTermImpl getAnalysedTerm(int indexOfview) {
    return this.analysedTerms[indexOfview];
  }

  /**
   * Gets the new index of table.
   *
   * @param viewIndex the view index
   * @param oldTableIndex the old table index
   * @return the new index of table
   */
  public int getNewIndexOfTable(int viewIndex, int oldTableIndex) {
    return indexes[viewIndex][oldTableIndex];
  }

  /**
   * Gets the initial from size.
   *
   * @return the initial from size
   */
  public int getInitialFromSize() {
    // The count of original entries, not including tables added by substitution.
    return tables.length;
  }

  /**
   * Checks if is table.
   *
   * @param indexOfview the index ofview
   * @return true, if is table
   */
  public boolean isTable(int indexOfview) {
    return this.tables[indexOfview] == null;
  }
}
