package com.torvevia.datafederator.server.engine.executor.buffer;

import com.torvevia.datafederator.server.engine.executor.RandomAccessBufferFile;
import com.torvevia.datafederator.server.engine.executor.TupleAddress;

/**
 * Points to one tuple: a buffer file, a buffer id in that file, and an offset in that buffer.
 */
public class TupleAddressImpl implements TupleAddress {
    RandomAccessBufferFile bufferFile = null;
    int bufferId = -1;
    int bufferOffset = -1;


    /**
     * @param bf buffer file holding the tuple
     * @param bufferId id of the buffer in the file
     * @param offset offset of the tuple in the buffer
     */
    public TupleAddressImpl(RandomAccessBufferFile bf, int bufferId, int offset) {
        bufferFile = bf;
        this.bufferId = bufferId;
        this.bufferOffset = offset;
    }


    /**
     * @return the buffer file holding the tuple
     */
    public RandomAccessBufferFile getBufferFile() {
        return bufferFile;
    }

    public TupleAddress setFrom(TupleAddress ta) {
        // A null source leaves this address unchanged and returns null, not this.
        if(ta == null) return null;
        // Only TupleAddressImpl is accepted; any other TupleAddress type throws
        // ClassCastException.
        this.bufferFile = ((TupleAddressImpl)ta).bufferFile;
        this.bufferId = ((TupleAddressImpl)ta).bufferId;
        this.bufferOffset = ((TupleAddressImpl)ta).bufferOffset;
        return this;
    }

	public TupleAddress duplicate() {
		// The file reference is shared, not copied; only the ids are copied by value.
		return new TupleAddressImpl(bufferFile, bufferId, bufferOffset);
	}

}
