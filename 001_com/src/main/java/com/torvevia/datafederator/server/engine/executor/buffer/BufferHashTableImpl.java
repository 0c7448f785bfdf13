/*
 * Builds a chained hash index over the rows of a buffer file, keyed on chosen columns, and walks
 * it either by probing with a key or by scanning every entry. create rewinds the file and pushes a
 * Cell holding each row's buffer id and position onto the bucket picked by the key hash. It can
 * optionally skip rows whose keys equal a row already in that bucket. Probe navigation hashes the
 * outside key, then follows that bucket's chain and compares key columns at each cell. Scan
 * navigation runs through chains and buckets in index order, optionally filtering by mark state.
 * Every navigation method shares currentIndex and currentCell and leaves the buffer file
 * positioned on the current row, so create must run first, and readCurrent and mark act on that
 * row.
 */
package com.torvevia.datafederator.server.engine.executor.buffer;

import com.torvevia.datafederator.server.engine.executor.BufferFile;
import com.torvevia.datafederator.server.engine.executor.BufferHashTable;
import com.torvevia.datafederator.server.engine.executor.HashFunction;
import com.torvevia.datafederator.server.engine.executor.holders.ValueHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.LeSelectInternalException;
import com.torvevia.datafederator.server.util.collate.Collation;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;
import com.sap.tracelog.TraceLog;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

public class BufferHashTableImpl implements BufferHashTable {

  /**
   * Buffer file whose rows the cells point into; set by create and dropped by clear.
   */
  private BufferFileImpl bf;
  /**
   * Key column positions in bf, used both for hashing in create and as the left side of every
   * comparison.
   */
  private int[] keysIndex;
  private Collation[] collations;
  /**
   * Bucket count fixed at construction and used as the hash modulus; zero would make the modulo in
   * create throw ArithmeticException once a row is hashed.
   */
  private int size;
  /**
   * Bucket heads; because create prepends, each chain holds its rows newest first.
   */
  private Cell[] cellVector;
  private int currentIndex;
  private Cell currentCell;
  /**
   * Lowest bucket holding a cell, or size when the table is empty, so the full scan can start
   * there; with size 8 and rows hashing to buckets 5 and 3 it ends up 3.
   */
  private int firstOccupiedIndex;

  /**
   * Locates one stored row by the id of the buffer holding it and the position tell() reported for
   * it, linked to the next cell of the same bucket.
   */
  private final class Cell {
    public int bufferID;
    public int offset;
    public Cell next;

    Cell(int bufferID, int offset, Cell next) {
      super();
      this.bufferID = bufferID;
      this.offset = offset;
      this.next = next;
    }
  }

  public BufferHashTableImpl(int size) {
    this.size = size;
    firstOccupiedIndex = size;
    cellVector = new Cell[size];
  }

  /**
   * Keeps the bucket array for reuse but drops the chains, the file and the cursor;
   * firstOccupiedIndex goes back to size so a full-scan goFirst() reports empty.
   */
  public void clear() {
    for (int i = 0; i < cellVector.length; i++)
      cellVector[i] = null;
    bf = null;
    keysIndex = null;
    currentIndex = -1;
    firstOccupiedIndex = size;
    currentCell = null;
  }

  public void create(final BufferFile bufferFile, final int[] keysIndex, final int[] conversionTypes, final Collation[] collations,
      boolean flagDistinct) throws LeSelectException {
    int hashcode, index;
    Buffer buffer;
    int currentBufferID;
    int row;
    Cell cell;

    bf = (BufferFileImpl) bufferFile;
    this.keysIndex = keysIndex;
    this.collations = collations;
    // Rewinds so the scan covers the file from its first row, whatever earlier reads left the
    // position at.
    bf.rewind();
    if (TraceLog.S.wouldTrace()) {
      TraceLog.S("Scanning buffer file for hash table creation");
    }
    while (!bf.underflow()) {
      hashcode = HashFunction.getHashCode(bf, keysIndex, conversionTypes, collations);
      // Masking the sign bit keeps the bucket non-negative: a hashcode of -7 becomes 2147483641,
      // which with size 10 gives bucket 1.
      index = (hashcode & 0x7fffffff) % size;
      if (index < firstOccupiedIndex)
        firstOccupiedIndex = index;
      buffer = bf.getCurrentBuffer();
      currentBufferID = bf.getCurrentBufferID();
      // Position is captured before forward() so the cell records the start of the row just
      // hashed.
      row = buffer.tell();

      // With flagDistinct, only the chain of this row's bucket is searched; a row that compares
      // equal on the key columns to one already stored is skipped and the earlier row is kept.
      if (flagDistinct && alreadyExist(index, currentBufferID, row)) {
        bf.forward();
        continue;
      }

      // Prepending costs constant time and needs no chain walk.
      cell = new Cell(currentBufferID, row, cellVector[index]);
      cellVector[index] = cell;

      bf.forward();
    }
    // Clears the cursor so a probe goNext before any goFirst returns false instead of walking a
    // stale chain.
    currentIndex = -1;
    currentCell = null;
  }

  /**
   * Walks one bucket's chain and returns true at the first stored row whose key columns compare
   * equal to the row at bufferID and offset.
   */
  private boolean alreadyExist(int index, int bufferID, int offset) throws LeSelectException {
    Cell cell = cellVector[index];
    while (cell != null) {
      if (bf.compare(cell.bufferID, cell.offset, bufferID, offset, keysIndex, collations)) {
        if (TraceLog.S.wouldTrace()) {
        }
        return true;
      }

      cell = cell.next;
    }
    return false;
  }

  /**
   * Compares bf's current row with otherFile's current row, pairing keysIndex[i] with
   * otherKeysIndex[i], conversionTypes[i] and collations[i]. Any NULL key gives false, as SQL
   * equality would, and the first differing column ends the loop. Doubles use ==, so NaN never
   * matches and 0.0 matches -0.0.
   */
  private boolean isMatching(final BufferFile otherFile, final int[] otherKeysIndex, final int[] conversionTypes,
      final Collation[] collations) throws LeSelectException {
    boolean matching = true;
    for (int i = 0; i < keysIndex.length; i++) {
      int col;
      int col2;
      col = keysIndex[i];
      col2 = otherKeysIndex[i];
      if (bf.isNull(col) || otherFile.isNull(col2)) {
        // If one of two values is NULL result should be NULL so we can complete comparasion
        return false;
      }
      switch (conversionTypes[i]) {
      case WrapperTypes.INTEGER:
        int i1 = bf.getInt(col);
        int i2 = otherFile.getInt(col2);
        matching = (i1 == i2);
        break;
      case WrapperTypes.BOOLEAN:
        boolean b1 = bf.getBoolean(col);
        boolean b2 = otherFile.getBoolean(col2);
        matching = (b1 == b2);
        break;
      case WrapperTypes.DOUBLE:
        double d1 = bf.getDouble(col);
        double d2 = otherFile.getDouble(col2);
        matching = (d1 == d2);
        break;
      case WrapperTypes.STRING:
        String s1 = bf.getString(col);
        String s2 = otherFile.getString(col2);
        // Strings are equal under the column's collation, which need not be exact character
        // equality.
        matching = collations[i].equals(s1, s2);
        break;
      case WrapperTypes.BINARY:
        throw new LeSelectInternalException("Not supported !");
      case WrapperTypes.TIMESTAMP:
        Timestamp ts1 = bf.getTimestamp(col);
        Timestamp ts2 = otherFile.getTimestamp(col2);
        matching = ts1.equals(ts2);
        break;
      case WrapperTypes.TIME:
        Time t1 = bf.getTime(col);
        Time t2 = otherFile.getTime(col2);
        matching = t1.equals(t2);
        break;
      case WrapperTypes.DATE:
        Date da1 = bf.getDate(col);
        Date da2 = otherFile.getDate(col2);
        matching = da1.equals(da2);
        break;
      case WrapperTypes.NULL:
        matching = false;
        break;
      case WrapperTypes.DECIMAL:
        BigDecimal bd1 = bf.getBigDecimal(col);
        BigDecimal bd2 = otherFile.getBigDecimal(col2);

        // compareTo ignores scale, so 1.0 and 1.00 match where BigDecimal.equals would not.
        matching = bd1.compareTo(bd2) == 0;
        break;
      default:
        throw new LeSelectInternalException("Internal error: invalid type !");
      }
      if (!matching) {
        return false;
      }
    }
    return true;
  }

  /**
   * Same column-by-column comparison as the file version, but the probe key is read from
   * valueHolders[offset + otherKeysIndex[i]]; with offset 4 and otherKeysIndex {0, 2} it reads
   * holders 4 and 6.
   */
  private boolean isMatching(final ValueHolder[] valueHolders, final int offset, final int[] otherKeysIndex, final int[] conversionTypes,
      final Collation[] collations) throws LeSelectException {
    boolean matching = true;
    for (int i = 0; i < keysIndex.length; i++) {
      int col;
      int col2;

      col = keysIndex[i];
      col2 = offset + otherKeysIndex[i];
      if (bf.isNull(col) || valueHolders[col2].isNull) {
        // If one of two values is NULL result should be NULL so we can complete comparasion
        return false;
      }
      switch (conversionTypes[i]) {
      case WrapperTypes.INTEGER:
        int i1 = bf.getInt(col);
        int i2 = valueHolders[col2].intValue();
        matching = (i1 == i2);
        break;
      case WrapperTypes.BOOLEAN:
        boolean b1 = bf.getBoolean(col);
        boolean b2 = valueHolders[col2].booleanValue();
        matching = (b1 == b2);
        break;
      case WrapperTypes.DOUBLE:
        double d1 = bf.getDouble(col);
        double d2 = valueHolders[col2].doubleValue();
        matching = (d1 == d2);
        break;
      case WrapperTypes.STRING:
        String s1 = bf.getString(col);
        String s2 = valueHolders[col2].stringValue();
        matching = collations[i].equals(s1, s2);
        break;
      case WrapperTypes.BINARY:
        throw new LeSelectInternalException("Not supported !");
      case WrapperTypes.TIMESTAMP:
        Timestamp ts1 = bf.getTimestamp(col);
        Timestamp ts2 = valueHolders[col2].timestampValue();
        matching = ts1.equals(ts2);
        break;
      case WrapperTypes.TIME:
        Time t1 = bf.getTime(col);
        Time t2 = valueHolders[col2].timeValue();
        matching = t1.equals(t2);
        break;
      case WrapperTypes.DATE:
        Date da1 = bf.getDate(col);
        Date da2 = valueHolders[col2].dateValue();
        matching = da1.equals(da2);
        break;
      case WrapperTypes.NULL:
        matching = false;
        break;
      case WrapperTypes.DECIMAL:
        BigDecimal bd1 = bf.getBigDecimal(col);
        BigDecimal bd2 = valueHolders[col2].decimalValue();

        matching = bd1.compareTo(bd2) == 0;
        break;
      default:
        throw new LeSelectInternalException("Internal error: invalid type !");
      }
      if (!matching) {
        return false;
      }
    }
    return true;
  }

  /**
   * Hashes the probe key with the same function and masking as create, so equal keys reach the
   * same bucket, then returns true at the first matching cell. When nothing matches, currentCell
   * ends null and later probe goNext calls return false.
   */
  public boolean goFirst(final BufferFile otherFile, final int[] otherKeysIndex, final int[] conversionTypes, final Collation[] collations)
      throws LeSelectException {
    int hashcode = HashFunction.getHashCode(otherFile, otherKeysIndex, conversionTypes, collations);
    currentIndex = (hashcode & 0x7fffffff) % size;

    currentCell = cellVector[currentIndex];
    while (currentCell != null) {
      // bf must be moved to the cell's row before isMatching, which reads bf's current row.
      bf.setCurrentBuffer(currentCell.bufferID);
      bf.getCurrentBuffer().seek(currentCell.offset);
      if (isMatching(otherFile, otherKeysIndex, conversionTypes, collations)) {
        return true;
      }
      currentCell = currentCell.next;
    }

    return false;
  }

  /**
   * Probe start for a key held in value holders; bucket choice and chain walk work as in the
   * file-based goFirst.
   */
  public boolean goFirst(final ValueHolder[] vhs, final int offset, final int[] otherKeysIndex, final int[] conversionTypes,
      final Collation[] collations) throws LeSelectException {
    int hashcode = HashFunction.getHashCode(vhs, offset, otherKeysIndex, conversionTypes, collations);
    currentIndex = (hashcode & 0x7fffffff) % size;

    currentCell = cellVector[currentIndex];
    while (currentCell != null) {
      bf.setCurrentBuffer(currentCell.bufferID);
      bf.getCurrentBuffer().seek(currentCell.offset);
      if (isMatching(vhs, offset, otherKeysIndex, conversionTypes, collations)) {
        return true;
      }
      currentCell = currentCell.next;
    }

    return false;
  }

  /**
   * Resumes the chain just after the last match without rehashing, so it must get the same probe
   * arguments as the goFirst that started the walk.
   */
  public boolean goNext(final BufferFile otherFile, final int[] otherKeysIndex, final int[] conversionTypes, final Collation[] collations)
      throws LeSelectException {
    if (currentCell == null)
      return false;
    currentCell = currentCell.next;
    while (currentCell != null) {
      bf.setCurrentBuffer(currentCell.bufferID);
      bf.getCurrentBuffer().seek(currentCell.offset);
      if (isMatching(otherFile, otherKeysIndex, conversionTypes, collations)) {
        return true;
      }
      currentCell = currentCell.next;
    }
    return false;
  }

  /**
   * Value-holder counterpart of the probe goNext; it also relies on the bucket chosen by the
   * preceding goFirst.
   */
  public boolean goNext(final ValueHolder[] vhs, final int offset, final int[] otherKeysIndex, final int[] conversionTypes,
      final Collation[] collations) throws LeSelectException {
    if (currentCell == null)
      return false;
    currentCell = currentCell.next;
    while (currentCell != null) {
      bf.setCurrentBuffer(currentCell.bufferID);
      bf.getCurrentBuffer().seek(currentCell.offset);
      if (isMatching(vhs, offset, otherKeysIndex, conversionTypes, collations)) {
        return true;
      }
      currentCell = currentCell.next;
    }
    return false;
  }

  /**
   * Starts the full scan at the head of the lowest occupied bucket; an empty table has
   * firstOccupiedIndex equal to size and returns false.
   */
  public boolean goFirst() throws LeSelectException {
    currentIndex = firstOccupiedIndex;
    if (currentIndex >= cellVector.length)
      return false;
    currentCell = cellVector[currentIndex];
    bf.setCurrentBuffer(currentCell.bufferID);
    bf.getCurrentBuffer().seek(currentCell.offset);
    return true;
  }

  /**
   * Must follow a full-scan goFirst() that returned true; with no current cell the first line
   * throws NullPointerException.
   */
  public boolean goNext() throws LeSelectException {
    currentCell = currentCell.next;
    if (currentCell == null) {
      // At the end of a chain, moves to the next non-empty bucket: with only buckets 3 and 7
      // filled, leaving bucket 3 steps through 4, 5 and 6 to 7.
      currentIndex++;
      if (currentIndex > cellVector.length - 1)
        return false;
      while (cellVector[currentIndex] == null) {
        currentIndex++;
        if (currentIndex > cellVector.length - 1)
          return false;
      }
      currentCell = cellVector[currentIndex];
      bf.setCurrentBuffer(currentCell.bufferID);
      bf.getCurrentBuffer().seek(currentCell.offset);
      return true;
    } else {
      bf.setCurrentBuffer(currentCell.bufferID);
      bf.getCurrentBuffer().seek(currentCell.offset);
      return true;
    }
  }

  /**
   * Copies length values of bf's current row, the one the last navigation call positioned, into vh
   * starting at offset.
   */
  public boolean readCurrent(final ValueHolder[] vh, final int offset, final int length) throws LeSelectException {
    return bf.current(vh, offset, length);
  }

  public void showCurrent() throws LeSelectException {
    bf.getCurrentBuffer().show();
  }

  /**
   * mark current item
   * 
   * @throws UnsupportedBufferOperationException
   */
  public void mark() throws UnsupportedBufferOperationException {
    bf.mark();
  }

  /**
   * goes to the first item with the given marking state.
   * 
   * @return False if none exists
   * @throws LeSelectException
   * @throws UnsupportedBufferOperationException
   */
  public boolean goFirst(boolean markState) throws LeSelectException, UnsupportedBufferOperationException {
    if (TraceLog.S.wouldTrace()) {
      TraceLog.S("GoFirst item of cellVector which has the marking state " + markState);
    }
    // Reuses the unfiltered scan start and only falls through to the filtered goNext when the
    // first row's mark state differs.
    boolean goFirst = goFirst();
    if (!goFirst)
      return false;
    if (bf.isMarked() == markState)
      return true;
    return goNext(markState);
  }

  /**
   * goes to the next item with the given marking state.
   * 
   * @return False if none exists
   * @throws LeSelectException
   * @throws UnsupportedBufferOperationException
   */
  public boolean goNext(boolean markState) throws LeSelectException, UnsupportedBufferOperationException {
    // Always advances at least once before testing the mark, so the current row is never returned
    // again; the inner loop skips empty buckets exactly as goNext() does.
    do {
      currentCell = currentCell.next;
      if (currentCell == null) {
        do {
          currentIndex++;
          if (currentIndex > cellVector.length - 1)
            return false;
        } while (cellVector[currentIndex] == null);
        currentCell = cellVector[currentIndex];
      }
      bf.setCurrentBuffer(currentCell.bufferID);
      bf.getCurrentBuffer().seek(currentCell.offset);
    } while (bf.isMarked() != markState);
    return true;
  }

}
