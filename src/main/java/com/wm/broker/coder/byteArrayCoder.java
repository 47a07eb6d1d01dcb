/*
 * Encodes a byte[] as a field with a length header followed by the raw bytes, and decodes it into
 * a new array sized from that header.
 */
package com.wm.broker.coder;

class byteArrayCoder extends BrokerBaseTypeCoder implements IBrokerSimpleTypeCoder {

    private static final byte[] DEFAULT = new byte[0];
    private static final int WIRE_SIZE = 12;

    public byteArrayCoder() {
        super(DEFAULT, WIRE_SIZE);
    }

    
    public Object decode(BytePoolReader reader) {
        // The first int is read and discarded; the second is the element count, and the short
        // after the two skipped bytes is ignored too.
        reader.readInt();
        int arraySize= reader.readInt();
		if (_verbose) log("arraySize="+arraySize);
        reader.skip(2);
        reader.readShort();
        // An empty array, the default, decodes as length 0 and reads no bytes.
        byte[] object= new byte[arraySize];
        reader.read(object);
        return object;
    }


    public void encode(BytePoolWriter writer, Object object) {
        writer.startField();
        // the array size is filled in at this position once the bytes are written
        int writeArrayInfoPosition= writer.getPosition();
        // Four bytes are reserved for the length, then two are left untouched, lining up with
        // decode's skip(2).
        writer.skip(4);
        writer.skip(2);
        writer.writeShort(1);
        byte[] array= (byte[]) object;
        writer.write(array);
		if (_verbose) log("arraySize="+array.length);
        // For a 3-byte array the reserved slot receives 3, after the header short and the bytes
        // are already in the pool.
        writer.getPool().writeInt(writeArrayInfoPosition,array.length);
        writer.endField();
    }


    public int getBrokerType() {
        return 129;
    }


    public int getCoderType() {
        return IBrokerTypeCoder.CODER_SIMPLE;
    }


    public Class getJavaClass() {
        return byte[].class;
    }

}
