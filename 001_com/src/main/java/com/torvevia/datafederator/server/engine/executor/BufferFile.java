package com.torvevia.datafederator.server.engine.executor;

import com.torvevia.datafederator.server.engine.executor.buffer.UnsupportedBufferOperationException;
import com.torvevia.datafederator.server.engine.executor.holders.ValueHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * BufferFile is the interface for a set of tuples used by a relational algebtra
 * executable node of the PC Btree Server
 *<p>
 */

public interface BufferFile {

/******************************************************************************
 * Open the buffer file in creation mode.
 *****************************************************************************/
void openCreate() throws LeSelectException;
/******************************************************************************
 * Open the buffer file in creation mode.
 * @param vh the array of value holders
 * @param firstColumn the column of the first holder
 * @param nbColumns the number of holders to save
 *****************************************************************************/
void openCreate(ValueHolder[] vh, int firstColumn, int nbColumns)
  throws LeSelectException;

/******************************************************************************
 * Open the buffer file in read mode.
 *****************************************************************************/
void openRead() throws LeSelectException;

/******************************************************************************
 * Reopen the buffer file in read mode.
 * Does not fill the buffers and stay on the same tuple.
 *****************************************************************************/
void reopen() throws LeSelectException;

/******************************************************************************
 * Close the buffer file
 *****************************************************************************/
void close() throws LeSelectException;

/******************************************************************************
 * Read a tuple from the buffer file.
 * @param vh the array of value holders used for the reading
 * @param firstColumn the column of the first holder
 * @param nbColumns the number of holders to save
 *****************************************************************************/
boolean read(ValueHolder[] vh, int firstColumn, int nbColumns)
   throws LeSelectException;

/******************************************************************************
 * Write a tuple in the buffer file.
 * @param vh the array of value holders used for the writing
 * @param firstColumn the column of the first holder
 * @param nbColumns the number of holders to save
 *****************************************************************************/
boolean write(ValueHolder[] vh, int firstColumn, int nbColumns)
   throws LeSelectException;

/******************************************************************************
 * Write the tuple read in another buffer file in the current buffer.
 * @param bf the buffer file for which the current must be written in current
 *****************************************************************************/
public boolean writeCurrentOf (BufferFile bf)
    throws LeSelectException;

/******************************************************************************
 * Forward to the next tuple in the buffer.
 *****************************************************************************/
boolean forward()throws LeSelectException;

/******************************************************************************
 * Get the current tuple from buffer file.
 * Read the current values in value holders used for the reading.
 * @param vh the array of value holders used for the current
 * @param firstColumn the column of the first holder
 * @param nbColumns the number of holders to save
 *****************************************************************************/
boolean current(ValueHolder[] vh, int firstColumn, int nbColumns)
   throws LeSelectException;

/******************************************************************************
 * Reposition at the beginning of the file.
 *****************************************************************************/
void rewind()throws LeSelectException;

/******************************************************************************
 * Return the size of the buffer
 *****************************************************************************/
int size()throws LeSelectException;

/******************************************************************************
 * Save the buffer content fragments on disk file.
 *****************************************************************************/
void save()throws LeSelectException;

/******************************************************************************
 * Load the buffer content from disk file.
 * @return true if the load succeed
 *****************************************************************************/
boolean load()throws LeSelectException;

/******************************************************************************
 * Return the size of the buffer file on the disk
 *****************************************************************************/
int savedSize() throws LeSelectException;

/******************************************************************************
 * Return the number of pages of the buffer file on the disk
 *****************************************************************************/
int savedPagesCount() throws LeSelectException;

/******************************************************************************
 * Clear the buffer content.
 *****************************************************************************/
void clear()throws LeSelectException;

/******************************************************************************
 * Return true if the buffer content have no modification in memory
 * since the last save on disk
 *****************************************************************************/
boolean isClean() throws LeSelectException;


/******************************************************************************
 * Return true if the buffer is on disk
 *****************************************************************************/
boolean isOnDisk() throws LeSelectException;

/******************************************************************************
 * Get the size of the buffer file to check if we are going to have a buffer file
 * larger than the page size. If yes, change the current page size to 2* page size,
 * and this until we reached a size allowing us to store the buffer in memory?
 * Exception is thrown if not possible.
 * Only done with temporary buffer file
 *****************************************************************************/
boolean overflow() throws LeSelectException;

/******************************************************************************
 * Return true if the first page of the result set does not hold a full tuple.
 * Returns only true once. Throws an exception for SureSQL data.
 *****************************************************************************/
boolean underflow() throws LeSelectException;

/******************************************************************************
 * Return the internal state of the buffer file
 *****************************************************************************/
boolean isOpen() throws LeSelectException;

/******************************************************************************
 * Show the memory buffer  internal structure used by the buffer file
 *****************************************************************************/
void show() throws LeSelectException;

/******************************************************************************
 * Fit the buffer file capacity to the given size.
 * @param size: the size to fit in bytes
 *****************************************************************************/
boolean fitCapacity(int size) throws LeSelectException;

/******************************************************************************
 * Get the capacity of the buffer file in pages.
 *****************************************************************************/
int getCapacity() throws LeSelectException;

/******************************************************************************
 * Get the number of pages used by the file.
 * Same value as that provided by getCapacity, but must be used in a context
 * where it does not make sense to load the file to get the number of pages
 *****************************************************************************/
int getUsedPagesCount();

/******************************************************************************
 * Return the tuple id
 *****************************************************************************/
int tell()throws LeSelectException;

/******************************************************************************
 *  Get the datatype of the ith field.
 * @param field: the field number
 *****************************************************************************/
int getType(int field) throws LeSelectException;

/******************************************************************************
 * Check if the field is null.
 * @param field: the field number
 *****************************************************************************/
boolean isNull(int field) throws LeSelectException;
/******************************************************************************
 * Get a integer field value
 * @param field: the field number
 *****************************************************************************/
int getInt(int field) throws LeSelectException;

/******************************************************************************
 * Get a boolean field value
 * @param field: the field number
 *****************************************************************************/
boolean getBoolean(int field) throws LeSelectException;

/******************************************************************************
 * Get a double field value
 * @param field: the field number
 *****************************************************************************/
double getDouble(int field) throws LeSelectException;

/******************************************************************************
 * Get a big decimal field value
 * @param field: the field number
 *****************************************************************************/
BigDecimal getBigDecimal(int field) throws LeSelectException;

/******************************************************************************
 * Get a string field value
 * @param field: the field number
 *****************************************************************************/
String getString(int field) throws LeSelectException;

/******************************************************************************
 * Get a timestamp field value
 *Warning: returns the actual backing Timestamp, so be careful modifying the
 *Timestamp obtained  (current only used in BufferHashTable where saving the current
 *pointer value before calling freeResouces is sufficiently safe from aliasing
 * @param field: the field number
 *****************************************************************************/
Timestamp getTimestamp(int field) throws LeSelectException;

/******************************************************************************
 * Get a date field value
 *Warning: returns the actual backing Date, so be careful modifying the
 *Date obtained  (current only used in BufferHashTable where saving the current
 *pointer value before calling freeResouces is sufficiently safe from aliasing
 *If fields already null, returns null
 * @param field: the field number
 *****************************************************************************/
Date getDate(int field) throws LeSelectException;

/******************************************************************************
 * Get a time field value
 *Warning: returns the actual backing Time, so be careful modifying the
 *Time obtained  (current only used in BufferHashTable where saving the current
 *pointer value before calling freeResouces is sufficiently safe from aliasing
 *If fields already null, returns null
 * @param field: the field number
 *****************************************************************************/
Time getTime(int field) throws LeSelectException;

/******************************************************************************
 * Get a binary field value
 * @param field: the field number
 *****************************************************************************/
InputStream getBinary(int field) throws LeSelectException;

/******************************************************************************
 * Get a blob field value
 * @param field: the field number
 *****************************************************************************/
Blob getBlob(int field) throws LeSelectException;

/******************************************************************************
 * Remember the state of the file pointer to remember current position
 * ONLY supported / used for BufferFileInMemory
 *****************************************************************************/
void mark()  throws UnsupportedBufferOperationException, LeSelectException;

/******************************************************************************
 * Return true if there is a mark saved.
 * ONLY supported / used for BufferFileInMemory
 *****************************************************************************/
boolean isMarked() throws UnsupportedBufferOperationException, LeSelectException;

/******************************************************************************
 * Free some resources destroying the buffer file
 *****************************************************************************/
void freeResources()  throws LeSelectException;
}
