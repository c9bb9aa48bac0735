package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * A message tree with three wire formats. Format 50 is bit-packed: one flag byte, then three size
 * bits per counter, then the value bytes, then the children, messages and binary data. Formats 55
 * and 551 start with a four-byte tag and use variable-length counts. The format a node is parsed
 * from is the format it is serialized back to.
 */
public final class TxNode {

  /**
   * Holds the number of values in its upper five bits.
   */
  private byte header = 0;
  /**
   * Three size bits per value, where a field holding n means the value takes n+1 bytes. This array
   * holds only the fields of the values; the section counters are added again on serialization.
   */
  private byte[] valueBits;
  /**
   * The encoded values, back to back in index order. Each value takes one to eight bytes.
   */
  private byte[] valueData;

  private Vector children = null;
  private Vector messages = null;

  /**
   * binary data element
   */
  public byte[] binary = null;

  /**
   * When false, the children are raw byte arrays, each stored with a two-byte length.
   */
  private boolean countFlag = true;

  /**
   * Number of bytes consumed while parsing this node.
   */
  private int size = 0;

  /**
   * Used to hold return values from scanValues().
   */
  private static int[] scratch = new int[4];

  // 50 is the bit-packed format, 55 and 551 are the tagged formats
  private int format = 50;


  /**
   * returns first value if it exists.
   * @return int.
   */
  public final int getFirstValue() {
    // Returns -1 when there is no value. A stored value outside the int range is truncated by the
    // cast.
    int value = -1;
    if (getValueCount() > 0)
      value = (int) getValue(0);
    return value;
  }


  /**
   * returns second value if it exists.
   * @return int.
   */
  public final int getSecondValue() {
    int value = -1;
    if (getValueCount() > 1)
      value = (int) getValue(1);
    return value;
  }


  /**
   * returns third value if it exists.
   * @return int.
   */
  public final int getThirdValue() {
    int value = -1;
    if (getValueCount() > 2)
      value = (int) getValue(2);
    return value;
  }

  /**
   * Synchronized parse.
   */
  public static synchronized TxNode parse(byte[] data, int pos) {
    // Both entry points lock on the class because scanValues writes its results into the shared
    // scratch array.
    return parseWithEncoding( data, pos, null);
  }

  /**
   * Parses from a byte[] buffer at pos offset.
   * If the magic number is not in front, assume old format.
   * @param data byte[].
   * @return TxNode.
   */
  private static synchronized TxNode parseWithEncoding(byte[] data, int pos, String encoding) {
    TxNode node = null;

    // Reading the tag needs four bytes at pos. A shorter buffer is always parsed as format 50.
    if (data != null && data.length >= pos + 4) {
      int tag = FixedMath.readIntLE(data, pos);
      // the tag selects one of the tagged formats
      if (tag == 983276848) {
        node = parseBody(data, pos + 4, encoding, 55);
        return node;
      }
      if (tag == 983276849) {
        node = parseBody(data, pos + 4, encoding, 551);
        return node;
      }
    }

    node = parseNode(data, pos, encoding, 50);
    return node;
  }

  /**
   * Parses from a byte[] buffer at pos offset.
   * @param data byte[].
   * @return TxNode.
   */
  private static synchronized TxNode parseNode(byte[] data, int pos, String encoding, int format) {
    if (data == null || data.length == 0) {
      return new TxNode();
    }

    int countBytesValue, lastBytesValue;
    int values, newPosValue, dataSizeBytes, stringLen, headers;
    int bits;
    long count;
    int newPos = pos;

    TxNode node = new TxNode();

    node.format = format;

    // The flag byte holds the value count in its upper five bits. The low bits mark the sections
    // present: 1 for children, 2 for messages, 4 for binary.
    byte flags = data[newPos++];
    // The section bits are cleared here because serializeNode rebuilds them from the collections.
    node.header = (byte) (flags & 0xF8); // get rid of var-counting bits
    // how many values inside
    values = (0xFF & flags) >> 3;
    headers = values;
    // one more counter for each section present
    if ((flags & 1) > 0) headers++;
    if ((flags & 2) > 0) headers++;
    if ((flags & 4) > 0) headers++;

    // Each section counter follows the values in the size bits. For example, 5 values plus
    // children and messages give 7 fields, which is 21 bits, so 3 bytes.
    if (headers > 0) {
      // three size bits per counter
      bits = headers * 3;
      // how many bytes hold the size bits
      countBytesValue = bits / 8;
      if (bits % 8 > 0) countBytesValue++;

      // start of the size bits
      dataSizeBytes = newPos;
      // the value data starts after the size bits
      newPos += countBytesValue;

      // get the total size of the value data
      scanValues(headers - 1, data, dataSizeBytes, countBytesValue, scratch);
      // The total covers the values and the section counters, so startPos + newPosValue is where
      // the children begin.
      newPosValue = scratch[0];
      int startPos = newPos;

      // skip past the value data
      newPos = startPos + newPosValue;

      // CHILDREN
      if ((flags & 1) > 0) {
        // The check is off because a section counter's index lies past the value count. The values
        // counter names the field: the first section is at index values, and each section present
        // moves it on by one.
        count = decodeValueAt(values, false, flags, data, dataSizeBytes, countBytesValue, startPos);
        // a count above Integer.MAX_VALUE marks children stored as raw byte arrays
        if (count >= Integer.MAX_VALUE) {
          count -= Integer.MAX_VALUE;
          // NO COUNT, prefix each entry with its two-byte length.
          node.countFlag = false;
        }

        // The count can be zero after the marker is removed. countFlag then stays false, but
        // nothing is read.
        if (count > 0) {
          // Nested nodes carry no length. The parent advances by the size each child recorded
          // while parsing.
          if (node.countFlag) {
            for (int i = 0; i < count; i++) {
              // process the child's node
              TxNode childNode = parseNode(data, newPos, encoding, format);
              node.addChild(childNode);
              // get the size of the child's node
              newPos += childNode.size;
            }
          } else {
            // the two-byte sizes come first, then the entries themselves
            int dataSizeVectorPos = newPos;
            // skip past the sizes
            newPos += (2 * count);
            for (int i = 0; i < count; i++) {
              // get two bytes from current "size" vector pos
              stringLen = readShort(data, dataSizeVectorPos);
              dataSizeVectorPos += 2;
              // treat the length as unsigned
              if (stringLen < 0)
                stringLen += 65536;
              byte[] temp = new byte[stringLen];
              System.arraycopy(data, newPos, temp, 0, stringLen);
              newPos += stringLen;
              // add the raw entry as a child
              node.addChild(temp);
            }
          }
        }
        // the next counter belongs to the next section
        values++;
      }

      // MESSAGES
      if ((flags & 2) > 0) {
        count = (int) decodeValueAt(values, false, flags, data, dataSizeBytes, countBytesValue, startPos);
        for (int i = 0; i < count; i++) {
          // Each message is a two-byte length followed by that many bytes. A null encoding decodes
          // with the platform default charset.
          stringLen = readShort(data, newPos);
          newPos += 2;
          // treat the length as unsigned
          if (stringLen < 0)
            stringLen += 65536;
          try {
            node.addMessage(encoding == null ? new String(data, newPos, stringLen) : new String(data, newPos, stringLen, encoding));
          }catch(UnsupportedEncodingException uee){
            uee.printStackTrace();
          }
          newPos += stringLen;
        }
        // the next counter belongs to the next section
        values++;
      }

      // BINARY Data
      if ((flags & 4) > 0) {
        count = decodeValueAt(values, false, flags, data, dataSizeBytes, countBytesValue, startPos);
        int countValue = (int) count;
        node.binary = new byte[countValue];

        // copy the binary bytes
        for (int j = 0; j < countValue; j++) {
          node.binary[j] = data[newPos++];
        }
      }

      // get the data value size
      lastBytesValue = (0xFF & flags) >> 3;
      // Scans only the value fields, so the results describe where the section counters begin.
      // With no values the index is -1 and all results are zero.
      scanValues(lastBytesValue - 1, data, dataSizeBytes, countBytesValue, scratch);
      newPosValue = scratch[0];
      // This is the byte index and bit offset just past the last value field. For example, 3
      // values take 9 bits, giving byte 1 at bit 1, so 2 bytes are kept and the last one is masked
      // with 0x01.
      int dataSizeBytesLoc = scratch[1];
      int zeroSpacePos = scratch[2];

      // Prepare and save the VAR values counter
      int tempValuesLen = dataSizeBytesLoc;
      if (zeroSpacePos > 0)
        tempValuesLen++;

      if (tempValuesLen > 0) {
        // keep the full size buffer
        if (tempValuesLen == countBytesValue)
          node.valueBits = new byte[countBytesValue];
        else
          node.valueBits = new byte[tempValuesLen];
        // re-copy all the bytes
        System.arraycopy(data, dataSizeBytes, node.valueBits, 0, node.valueBits.length);

        // zero-out end-of-byte data
        if (zeroSpacePos > 0) {
          int temp = 0;
          // Builds a mask of the low zeroSpacePos bits, which clears the bits of section counters
          // that share the last byte.
          for (int i = 0; i < zeroSpacePos; i++) {
            temp = temp | 1 << i;
          }
          node.valueBits[tempValuesLen - 1] = (byte) (node.valueBits[tempValuesLen - 1] & temp);
        }
      }
      // re-copy values portion
      if (newPosValue > 0) {
        if (newPosValue == startPos)
          node.valueData = new byte[startPos];
        else
          node.valueData = new byte[newPosValue];
        // Copies only the value bytes; the counter bytes after them are left out.
        System.arraycopy(data, startPos, node.valueData, 0, node.valueData.length);
      }
    }
    // The number of bytes this node took up, which a parent uses to step past it.
    node.size = newPos - pos;

    return node;
  }

  public static byte[] serialize(TxNode txNode) {
      return serializeWithEncoding( txNode, null);
  }

  /**
   * Returns a byte array that represents this node.
   *
   * @return node encoded as a byte array
   */
  private static byte[] serializeWithEncoding(TxNode txNode, String encoding) {
    // The output format always follows the format field, whatever order values were added in.
    if (txNode.format == 55) {
      return serializeTree(txNode, encoding, 983276848, 55);
    }

    if (txNode.format == 551) {
      return serializeTree(txNode, encoding, 983276849, 551);
    }

    return serializeNode(txNode, encoding, 50);
  }

  private static byte[] serializeNode(TxNode node, String encoding, int version) {
    if (node == null) {
      node = new TxNode();
    }

    int rank = 0;
    int pos = 0;

    byte[] temp = null;
    byte[] header = new byte[256];
    // h holds the header byte, the size bits and the value data. Each encodeValue call returns new
    // arrays, so h must be reassigned.
    byte[][] h = new byte[3][];
    h[0] = new byte[1];
    h[0][0] = node.header;
    h[1] = node.valueBits;
    h[2] = node.valueData;

    byte trail = 0;

    if (node.children != null && node.children.size() > 0) {
      trail = 1;
      // Integer.MAX_VALUE plus the count needs five bytes. The three-bit field allows up to eight,
      // so it fits.
      long childSize = node.children.size();
      // children stored as raw byte arrays are marked by adding Integer.MAX_VALUE
      if (!node.countFlag)
        childSize += Integer.MAX_VALUE;
      // With rank 0, the count is written at field index valueCount, with rank 1 at the next
      // index, and so on. The header count changes only for pos -1, so counters never count as
      // values. Counter bytes are appended after the value bytes, in the order the parser reads
      // them.
      h = encodeValue(childSize, rank, h[0][0], h[1], h[2]);
      rank++;
    }

    if (node.messages != null && node.messages.size() > 0) {
      trail |= 2;
      h = encodeValue(node.messages.size(), rank, h[0][0], h[1], h[2]);
      rank++;
    }

    if (node.binary != null && node.binary.length > 0) {
      trail |= 4;
      h = encodeValue(node.binary.length, rank, h[0][0], h[1], h[2]);
    }

    // set the section bits
    h[0][0] = (byte) setBitField(h[0][0], trail, 0);

    // Always take header from the return value of setByteExpanding; the result is used in place of
    // the old array.
    header = FixedMath.setByteExpanding(header, h[0][0], pos++);

    // write count data (if any)
    if (h[1] != null) {
      for (int i = 0; i < h[1].length; i++) {
        header = FixedMath.setByteExpanding(header, h[1][i], pos++);
      }
    }
    // write variant data (if any)
    if (h[2] != null) {
      for (int i = 0; i < h[2].length; i++) {
        header = FixedMath.setByteExpanding(header, h[2][i], pos++);
      }
    }
    // With countFlag set, children are written back to back with no lengths.
    if (node.children != null) {
      // remember position to store the child node size if necessary
      int childSizePos = pos;
      // each entry uses two-bytes to store the size
      if (!node.countFlag){
        // Space is reserved for one two-byte length per child. Each length is filled in after that
        // child is written.
        pos += (2 * node.children.size());
      }
      // now write each child's data
      for (int i = 0; i < node.children.size(); i++) {
        Object obj = node.children.elementAt(i);
        if (obj == null){
          obj = new TxNode();
        }
        if (obj instanceof TxNode){
          // recursively serialize children
          temp = serializeNode((TxNode) obj, encoding, version);
        }else if (obj instanceof byte[]){
          temp = (byte[]) obj;
        }else {
          // TxNode's children can only be TxNode or byte[] object
          temp = new byte[0];
        }
        for (int j = 0; j < temp.length; j++) {
          header = FixedMath.setByteExpanding(header, temp[j], pos++);
        }
        if (!node.countFlag){
          // Fills in the reserved length for this raw entry at the next slot of the size block.
          temp = writeShort(temp.length);
          for (int j = 0; j < temp.length; j++) {
            header = FixedMath.setByteExpanding(header, temp[j], childSizePos++);
          }
        }
      }
    }

    for (int i = 0; node.messages != null && i < node.messages.size(); i++) {
      String s = (String) node.messages.elementAt(i);
      if (s != null) {
        if (encoding == null) {
          temp = s.getBytes();
        } else {
          try{
            temp = s.getBytes(encoding);
          }catch(UnsupportedEncodingException uee){
            uee.printStackTrace();
          }
        }
      }
      else {
        temp = new byte[0];
      }
      // The length field holds at most 65535, so any message bytes beyond that are dropped.
      int len = temp.length;
      // the length is written as an unsigned two-byte value
      if (len > 65535)
          len = 65535;
      byte[] size = writeShort(len);
      for (int j = 0; j < size.length; j++) {
        header = FixedMath.setByteExpanding(header, size[j], pos++);
      }
      for (int j = 0; j < len; j++) {
        header = FixedMath.setByteExpanding(header, temp[j], pos++);
      }
    }

    if (node.binary != null) {
      for (int i = 0; i < node.binary.length; i++) {
        header = FixedMath.setByteExpanding(header, node.binary[i], pos++);
      }
    }

    // The work buffer can be longer than the data written, so only the first pos bytes are
    // returned.
    byte[] toRet = new byte[pos];
    for (int i = 0; i < pos; i++) {
      toRet[i] = header[i];
    }
    return toRet;
  }


  /**
   * Returns the number of values in this node.
   *
   * @return int number of values
   */
  public final int getValueCount() {
    // the upper five bits hold the count
    return (0xFF & header) >> 3;
  }

  /**
   * Add one string.
   *
   * @param msg
   */
  public final void addMessage(String msg) {
    if (messages == null)
      messages = new Vector();
    messages.addElement(msg);
  }

  /**
   * Add one child object, could be TxNode or byte[].
   *
   * @param child Object.
   */
  public final void addChild(Object child) {
    if (children == null)
      children = new Vector();
    children.addElement(child);
  }

  /**
   * Add a single value.
   *
   * @param value long to add.
   */
  public final void addValue(long value) {
    // Appends the value with index -1. This grows the size bits by one field and raises the count
    // in the header; the count field holds 0 to 31.
    byte[][] h = encodeValue(value, -1, header, valueBits, valueData);
    header = h[0][0];
    valueBits = h[1];
    valueData = h[2];
  }

  /**
   * @return number of children in node. A count of zero will be returned if the
   *         children are not yet initialized.
   */
  public final int getChildCount() {
    if (children != null)
      return children.size();
    else
      return 0;
  }

  /**
   * Return the number of messages (Strings) in this node.
   *
   * @return messages count.
   */
  public final int getMessageCount() {
    if (messages != null)
      return messages.size();
    else
      return 0;
  }

  /**
   * Returns the specified child of this node.
   * Returns null if the children are not yet initialized or
   * if there is no child at the specified index.
   *
   * @param index position of the child
   * @return the child node or null
   */
  public final TxNode getChild(int index) {
    TxNode child = null;

    if ((children != null) && (index < children.size())) {
      // A child added as a byte[] cannot be fetched here; the cast throws ClassCastException.
      child = (TxNode)children.elementAt(index);
    }

    return child;
  }


  /**
   * Replace the child at position index with the given TxNode.
   *
   * @param node TxNode to replace child with.
   * @param index position of the child to replace
   */
  public final void setChild(TxNode node, int index) {
    // Throws if no child was ever added, since children stays null until then.
    children.setElementAt(node,index);
  }


  /**
   * Removes the child at position index.
   * 
   * @param index position of the child to remove
   */
  public final void removeChild(int index) {
    children.removeElementAt(index);
  }

  /**
   * Return the specified message.
   * Returns null if the messages are not
   * initialized or there is no message at the specified index.
   *
   * @param index position of the message
   * @return the message or null
   */
  public final String getMessage(int index) {
    String message = null;

    if ((messages != null) && (index < messages.size())) {
      message = (String)messages.elementAt(index);
    }

    return message;
  }


  /**
   * Returns true if this node has no values, children, messages or binary data.
   */
  public final boolean isEmpty() {
    // A binary array that is non-null but empty still counts as content.
    if ((getValueCount() == 0) &&
        (getChildCount() == 0) &&
            (getMessageCount() == 0) &&
                (binary == null))
      return true;
    else
      return false;
  }


  /**
   * Returns the long value at the specified index
   *
   * @param pos index of the value to retrieve
   * @return long value of specified value
   */
  public final long getValue(int pos)  {
    // Returns 0 for an index at or past the value count.
    return decodeValue(pos, true, header, valueBits, valueData);
  }

  /**
   * Retrieve the value.
   * @param pos position of value
   * @param check true to return 0 for an index beyond the value count
   * @param header byte.
   * @param valueBits byte[].
   * @param valueData byte[].
   * @return long value.
   */
  private static synchronized long decodeValue(int pos, boolean check, byte header, byte[] valueBits, byte[] valueData) {
    // how many values?
    if (check) {
      int values = (0xFF & header) >> 3;
      if (pos >= values) {
        return 0;
      }
    }
    // process
    scanValues(pos, valueBits, 0, valueBits.length, scratch);
    // scratch[0] is the end offset of value pos within valueData and scratch[3] is its length. The
    // value therefore starts at end minus length. Both must be read before scanValues runs again.
    int dataSize = scratch[0];
    int numBytes = scratch[3];
    return readVarLong(valueData, dataSize - numBytes, numBytes);
  }

  /**
   * Retrieve the value at a given position.
   * @param pos position of value
   * @param check true to return 0 for an index beyond the value count
   * @param header byte.
   * @param bytes byte[].
   * @return long value.
   */
  private static synchronized long decodeValueAt(int pos, boolean check, byte header, byte[] bytes, int startPos, int size, int offset) {
    // how many values?
    if (check) {
      int values = (0xFF & header) >> 3;
      if (pos >= values) {
        return 0;
      }
    }
    // process
    scanValues(pos, bytes, startPos, size, scratch);
    int dataSize = scratch[0];
    int numBytes = scratch[3];
    // offset is where the value data starts in the buffer, since the size bits come first.
    return readVarLong(bytes, dataSize - numBytes + offset, numBytes);
  }


  /**
   * Encodes the value and stores its size bits.
   *
   * @param value value to be encoded
   * @param pos extra value index to update, or -1 to append a value
   * @param header is a byte.
   * @param valueBits is a byte[].
   * @param valueData is a byte[].
   * @return header, size bits and value data
   */
  private static byte[][] encodeValue(long value, int pos, byte header, byte[] valueBits, byte[] valueData) {
    // create the appropriate space
    byte[] encodedValue = encodeLong(value);
    // Fields are only ever appended after the existing values. A nonzero pos does not overwrite a
    // field.
    byte[][] counts = updateValueBits(encodedValue.length, pos, header, valueBits);
    byte[] data;
    if (valueData == null){
      data = encodedValue;
    }else {
      byte[] temp = new byte[valueData.length + encodedValue.length];
      System.arraycopy(valueData, 0, temp, 0, valueData.length);
      System.arraycopy(encodedValue, 0, temp, valueData.length, encodedValue.length);
      data = temp;
    }
    byte[][] result = new byte[3][];
    result[0] = counts[0];
    result[1] = counts[1];
    result[2] = data;
    return result;
  }


  // update the value counts
  private static synchronized byte[][] updateValueBits(int add, int pos, byte header, byte[] valueBits) {
    // how many values
    int values = (0xFF & header) >> 3;
    // plus one more?
    if (pos > 0)
      values += pos;

    // search for the pos
    scanValues(values - 1, valueBits, 0, valueBits == null ? 0 : valueBits.length, scratch);
    // This is the byte and bit offset where the new field goes, just past field index values-1.
    int dataSize = scratch[1];
    int zeroSpacePos = scratch[2];
    // basic init
    if (valueBits == null || valueBits.length == 0) {
      valueBits = new byte[1];
      valueBits[0] = (byte) 0;
    }
    int tempValuesLen;

    // expand?
    tempValuesLen = dataSize;
    // At bit offset 6 or 7, a three-bit field runs into the next byte. For example, 2 values put
    // the third field at bits 6 to 8.
    if (zeroSpacePos > 5) {
      // we use one more byte
      tempValuesLen++;
    }
    // check to see if we need to expand
    if (tempValuesLen >= valueBits.length) {
      // Adds one zero byte whenever the new field reaches or passes the current end of the array.
      byte[] temp = new byte[valueBits.length + 1];
      System.arraycopy(valueBits, 0, temp, 0, valueBits.length);
      temp[valueBits.length] = (byte) 0;
      valueBits = temp;
    }
    // init for new
    int newByte = (valueBits[dataSize] & 0xFF);
    if (dataSize + 1 < valueBits.length)
      newByte = newByte | ((valueBits[dataSize + 1] & 0xFF) << 8);

    // update the filled bucket
    newByte = setBitField(newByte, add - 1, zeroSpacePos);
    // write back the filled bucket
    valueBits[dataSize] = (byte) (newByte & 0xFF);

    // The high half is written only when the field straddles two bytes.
    if (tempValuesLen == dataSize + 1)
      valueBits[dataSize + 1] = (byte) (newByte >> 8);

    // add another
    if (pos == -1) {
      values++;
      // The three section bits are kept and the incremented count goes into the upper five bits.
      header = (byte) ((header & 7) | (values << 3));
    }
    byte[][] result = new byte[2][];
    result[0] = new byte[1];
    result[0][0] = header;
    result[1] = valueBits;
    return result;
  }

  /**
   * Set the bits.
   * @param current int.
   * @param bits int.
   * @param offset int.
   * @return int.
   */
  private static int setBitField(int current, int bits, int offset) {
    // Clears the three-bit field at offset and then sets it. bits must be between 0 and 7, or it
    // spills into the next field.
    current = current & ~(7 << offset);
    current = current | (bits << offset);
    return current;
  }

  /**
   * Scan the size bits up to a given index.
   * Fills scratch with the total data size, the byte index, the bit offset
   * and the size of the last scanned value.
   * @param untilIndex int.
   * @param data byte[].
   * @param sizeOfValuesPos int.
   * @param headerLen int.
   * @param scratch int[] receiving the results.
   */
  private static void scanValues(int untilIndex, byte[] data, int sizeOfValuesPos, int headerLen, int[] scratch) {
    // Fields are read least-significant bit first through a two-byte window, so a field can cross
    // a byte boundary. For example, with sizes 1, 2 and 1 and untilIndex 2, the results are 4, 1,
    // 1 and 1.
    int k = 0;
    int iterator = 0;
    int tempBits = 0;
    int dataSize = 0;
    int repeat = 0;
    int bucketCounter;

    // loop through up to the requested index
    for (k = 0; k <= untilIndex; k++) {
      // process the new byte
      bucketCounter = data[iterator + sizeOfValuesPos] & 0xFF;
      if (iterator + 1 < headerLen)
        bucketCounter = bucketCounter | ((data[iterator + 1 + sizeOfValuesPos] & 0xFF) << 8);

      // three bits hold the value size minus one
      repeat = (((bucketCounter >> tempBits) & 7) + 1);
      dataSize += repeat;
      tempBits += 3;
      // move forward?
      if (tempBits > 7) {
        iterator++;
        tempBits = tempBits - 8;
      }
    }
    scratch[0] = dataSize;
    scratch[1] = iterator;
    scratch[2] = tempBits;
    scratch[3] = repeat;
  }


  /**
   * Encode the given long-value into a byte array.
   * Create the minimum number of bytes to fit.
   * Returns the encoded bytes.
   *
   * @param value long-value to be encoded
   * @return byte array
   */
  private static byte[] encodeLong(long value) {
    long lastV = value;
    // determine number of bytes necessary to encode value
    int counter = 1;
    while (counter < 8) {
      // Stops once the remaining bits are only sign bits. For example, 127 and -128 take one byte,
      // while 128 takes two (0x80 0x00).
      if ((value < 0) && ((lastV >> 7) == -1))
        break;
      if ((value >= 0) && ((lastV >> 7) == 0))
        break;

      // Two shifts together move by eight bits, one byte per turn of the loop.
      lastV = lastV >> 7;
      lastV = lastV >> 1;
      counter++;
    }

    // let do some byte map
    byte[] temp = new byte[counter];
    counter = 0;
    long mask = 0xFF;

    // eat up all of the "long'
    while (counter < temp.length) {
      // Writes least-significant byte first, using as many bytes as counted above.
      temp[counter++] = (byte) (value & mask);
      value = value >> 8;
    }
    return temp;
  }


  /**
   * Read up to 8 bytes from a buffer to produce a Long response.
   * returns the value extracted from the buffer.
   */
  private static long readVarLong(byte[] buffer, int pos, int size) {
    long result = 0L;
    long mask = 0xFF;

    // all bytes but the last are unsigned
    int i = 0;
    // The lower bytes are added unsigned and the top byte sign-extends. This mirrors encodeLong,
    // so 0xFF reads as -1 and 0x80 0x00 reads as 128.
    for (i = 0; i < size - 1; i++) {
      result += (mask & buffer[i + pos]) << (i * 8);
    }
    // the last byte keeps its sign
    result += (long) (buffer[i + pos]) << (i * 8);
    return result;
  }

  /**
   * Reads two little-endian bytes from the byte array; the high byte is signed.
   * @param b source bytes
   * @param pos offset of the low byte
   * @return the combined value
   */
  private static int readShort(byte[] b, int pos) {
    int high;
    int low;

    high = b[pos] & 0xFF;
    // The second byte is signed, so lengths of 32768 and up come back negative. Callers add 65536
    // to correct this.
    low = (b[pos + 1]) << 8;

    return (high + low);
  }


  /**
   * Writes a 2 byte short-value to an array of bytes
   */
  private static byte[] writeShort(int msgLen) {
    int mask = 0xFF;
    byte[] temp = new byte[2];
    temp[0] = (byte) (msgLen & mask);
    temp[1] = (byte) (msgLen >> 8 & mask);

    return temp;
  }


  private static byte[] serializeTree(TxNode node, String encoding, int version, int format) {
    // the first step is to determine the size of the data
    byte[] buffer;
    byte[] tempBuffer; // multiple-use

    byte[] valuesData = null;
    byte[][] messagesData = null;
    byte[][] childrenData = null;

    // Layout: an optional tag, the value count, the size of the values, the values, then for
    // messages, children and binary a count or length followed by the data. The length is computed
    // first so the buffer is allocated once.
    short valuesBytes = 0;
    short keyValueCount = 0;
    int neededLength = 0;
    int startPosition = 0;
    long temp;

    // some preparations
    // Initialize size value lengths
    buffer = new byte[node.getValueCount() * 4];
    // If there are any values ...
    for (int i = 0; i < node.getValueCount(); i++) {
      temp = node.getValue(i);
      keyValueCount++;
      // grow the buffer if the value does not fit
      if (buffer.length < valuesBytes + FixedMath.varLongSize(temp)) {
        tempBuffer = new byte[valuesBytes + 20];
        System.arraycopy(buffer, 0, tempBuffer, 0, valuesBytes);
        buffer = tempBuffer;
      }
      // Values are re-encoded as variable-length longs in index order.
      valuesBytes += FixedMath.writeVarLong(buffer, temp, valuesBytes);
    }

    // get the full byte size for the values size buffer
    neededLength = 0;
    // Format 55 stores the value count in a single byte, while format 551 uses a variable-length
    // long.
    if (format == 55) {
      // one byte for the number of values
      neededLength = 1;
      // the size of the values data
      neededLength += FixedMath.varLongSize(valuesBytes);
      // actual data size
      neededLength += valuesBytes;
    } else if (format == 551) {
      // this is the number of key-value we stored
      neededLength += FixedMath.varLongSize(keyValueCount);
      // the size of the values data
      neededLength += FixedMath.varLongSize(valuesBytes);
      // actual data size
      neededLength += valuesBytes;
    }
    startPosition = neededLength;
    valuesData = buffer;
    // Initialize and compute the size of string messages.
    int totalSizeOfMessage = 0;

    int numOfMessages = 0;
    if (node.messages != null) {
      numOfMessages = node.messages.size();
      messagesData = new byte[numOfMessages][];
      for (int i = 0; i < messagesData.length; i++) {
        String s = (String) node.messages.elementAt(i);
        try {
          if (s != null) {
            if (encoding == null) {
              messagesData[i] = s.getBytes();
            } else {
              messagesData[i] = s.getBytes(encoding);
            }
          } else {
            messagesData[i] = new byte[0];
          }
        } catch (Exception e) {
          // A message that cannot be encoded is written as empty.
          messagesData[i] = new byte[0];
          e.printStackTrace();
        }
        // the message bytes plus their encoded length
        totalSizeOfMessage += messagesData[i].length + FixedMath.varLongSize(messagesData[i].length);
      }
    }
    // the messages starts with the size
    startPosition += FixedMath.varLongSize(numOfMessages);
    // then all the messages
    startPosition += totalSizeOfMessage;

    // Initialize and compute the size of children data.
    int totalSizeOfChildren = 0;
    int numOfChildren = 0;
    if (node.children != null) {
      numOfChildren = node.children.size();
      childrenData = new byte[numOfChildren][];
      for (int i = 0; i < childrenData.length; i++) {
        TxNode n = (TxNode) node.children.elementAt(i);
        if (n != null) {
          // Children get version -1, so only the top-level node carries the four-byte tag.
          childrenData[i] = serializeTree(n, encoding, -1, format);
        } else {
          childrenData[i] = new byte[0];
        }
        // the child bytes plus their encoded length
        totalSizeOfChildren += childrenData[i].length + FixedMath.varLongSize(childrenData[i].length);
      }
    }
    // the children starts with the size
    startPosition += FixedMath.varLongSize(numOfChildren);
    // then all the children
    startPosition += totalSizeOfChildren;

    int binaryLength = 0;
    if (node.binary != null) {
      binaryLength = node.binary.length;
    }
    // the binary starts with the size
    startPosition += FixedMath.varLongSize(binaryLength);
    // then all the binary data
    startPosition += binaryLength;

    // the total length of the node data
    neededLength = startPosition;

    // a top-level node starts with the four-byte tag
    if (version == 983276848 || version == 983276849) {
      neededLength += 4;
    }

    buffer = new byte[neededLength];

    startPosition = 0;
    if (version == 983276848 || version == 983276849) {
      FixedMath.writeIntLE(buffer, version, 0);
      startPosition += 4;
    }

    if (format == 55) {
      buffer[startPosition++] = (byte) keyValueCount;
    } else if (format == 551) {
      startPosition += FixedMath.writeVarLong(buffer, keyValueCount, startPosition);
    }

    // Write Values data buffer.
    startPosition += FixedMath.writeVarLong(buffer, valuesBytes, startPosition);
    System.arraycopy(valuesData, 0, buffer, startPosition, valuesBytes);
    startPosition += valuesBytes;

    // Write messages data buffer.
    startPosition += FixedMath.writeVarLong(buffer, numOfMessages, startPosition);
    for (int i = 0; i < numOfMessages; i++) {
      startPosition += FixedMath.writeVarLong(buffer, messagesData[i].length, startPosition);
      System.arraycopy(messagesData[i], 0, buffer, startPosition, messagesData[i].length);
      startPosition += messagesData[i].length;
    }
    // Write children data buffer
    startPosition += FixedMath.writeVarLong(buffer, numOfChildren, startPosition);
    for (int i = 0; i < numOfChildren; i++) {
      startPosition += FixedMath.writeVarLong(buffer, childrenData[i].length, startPosition);
      System.arraycopy(childrenData[i], 0, buffer, startPosition, childrenData[i].length);
      startPosition += childrenData[i].length;
    }

    // write the binary
    startPosition += FixedMath.writeVarLong(buffer, binaryLength, startPosition);
    // A null binary was counted with length 0, so nothing follows its length.
    if (node.binary != null) {
      System.arraycopy(node.binary, 0, buffer, startPosition, node.binary.length);
    }

    return buffer;
  }

  /**
   * Decode a node stored in one of the tagged formats.
   * @param buffer byte[]
   * @param position offset of the node data.
   * @param encoding character encoding for messages, or null.
   * @param format 55 or 551.
   * @return TxNode.
   */
  private static TxNode parseBody(byte[] buffer, int position, String encoding, int format) {
    // buffer is null, return empty node
    TxNode newNode = new TxNode();
    newNode.format = format;
    if (buffer == null || buffer.length == 0) {
      return newNode;
    }

    // Holds the read cursor, so FixedMath.readVarLong can advance it in place.
    int[] valuesPos = new int[1];

    byte[] valuesData;

    byte[][] messagesData;
    byte[][] childrenData;

    int valuesLength = 0;       // This is VALUES size in bytes

    // since we can't pass variable by reference,
    // the read position is kept in a one-element array.

    valuesPos[0] = position;

    int[] messageSizePos = new int[1];
    int[] childrenSizePos = new int[1];

    int numOfMessages = 0;
    int numOfChildren = 0;

    int countSize = 0;

    short numberOfKeys = 0;

    if (format == 55) {
      // Format 55 reads the count as a signed byte.
      numberOfKeys = buffer[valuesPos[0]++];
      countSize = numberOfKeys;
    } else if (format == 551) {
      countSize = (int) FixedMath.readVarLong(buffer, valuesPos);
      numberOfKeys = (short) countSize;
    }

    valuesLength = (short) FixedMath.readVarLong(buffer, valuesPos);
    valuesData = new byte[valuesLength];
    System.arraycopy(buffer, valuesPos[0], valuesData, 0, valuesLength);
    valuesPos[0] += valuesLength;

    // initialize values helper
    long value = 0;
    int[] keyValuePos = new int[1];
    keyValuePos[0] = 0;

    // parse out values indexed by keys.
    // reconstruct the vector.
    for (int i = 0; i < numberOfKeys; i++) {
      value = FixedMath.readVarLong(valuesData, keyValuePos);
      // The values are rebuilt through addValue. In memory they are kept in the bit-packed layout
      // whatever the wire format.
      newNode.addValue(value);
    }

    // parse out messages
    numOfMessages = (int) FixedMath.readVarLong(buffer, valuesPos);

    for (int i = 0; i < numOfMessages; i++) {
      // Get the message length.

      messageSizePos[0] = (int) FixedMath.readVarLong(buffer, valuesPos);
      // A negative length adds a null message and does not advance the cursor.
      if (messageSizePos[0] >= 0) {
        String s = "";
        try{
          if (encoding == null) {
            s = new String(buffer, valuesPos[0], messageSizePos[0]);
          } else {
            s = new String(buffer, valuesPos[0], messageSizePos[0],encoding);
          }
        }catch(UnsupportedEncodingException uee){
          uee.printStackTrace();
        }catch(Exception e){
          e.printStackTrace();
        }
        valuesPos[0] += messageSizePos[0];

        newNode.addMessage(s);
      } else {
        newNode.addMessage(null);
      }
    }

    // parse out the children
    numOfChildren = (int) FixedMath.readVarLong(buffer, valuesPos);

    for (int i = 0; i < numOfChildren; i++) {
      childrenSizePos[0] = (int) FixedMath.readVarLong(buffer, valuesPos);

      // parse out the child
      TxNode child = parseBody(buffer, valuesPos[0], encoding, format);
      // The cursor advances by the stored length, not by what the child consumed, so the two must
      // match.
      valuesPos[0] += childrenSizePos[0];
      newNode.addChild(child);
    }

    int binaryLength = (int) FixedMath.readVarLong(buffer, valuesPos);
    // A binary length of zero leaves binary null, so an empty array read back here becomes null.
    if (binaryLength > 0) {
      newNode.binary = new byte[binaryLength];
      System.arraycopy(buffer, valuesPos[0], newNode.binary, 0, binaryLength);
    }
    return newNode;
  }

  /**
   * Returns a String representation of this node.
   *
   * @return String representation
   */
  public final String toString() {
    return describe(0);
  }


  private String describe(int numTabs) {
    StringBuffer sb = new StringBuffer();
    StringBuffer tabSb = new StringBuffer();
    for (int i = 0; i < numTabs; i++)
      tabSb.append("\t");
    String tabs = tabSb.toString();
    try {
      sb.append(tabs + "------------ TxNode -----------\n");
      sb.append(tabs + "Values:\n");

      for (int i = 0; i < getValueCount(); i++)
        sb.append(tabs + "[" + i + "]=" +

            getValue(i) + "\n");

      sb.append(tabs + "binary exists ? = "+(binary != null)+'\n');

      if (messages != null && messages.size() > 0) {
        sb.append(tabs + "------------ messages -----------\n");
        for (int i = 0; i < messages.size(); i++)
          sb.append(tabs + (String) messages.elementAt(i) + "\n");
      }

      if (children != null && children.size() > 0) {
        sb.append(tabs + "------------ children -----------\n");

        for (int i = 0; children != null && i < children.size(); i++) {
          // Every child is cast to TxNode, so a byte[] child throws, and the catch below ends the
          // output early.
          TxNode child = (TxNode)children.elementAt(i);
          if (child != null)

            sb.append(child.describe(numTabs + 1) + "\n");

          else

            sb.append(tabs + "\tNULL CHILD\n");

        }
      }

      sb.append(tabs + "------------ end of TxNode ------\n");
    } catch (Exception e) {
      e.printStackTrace();
    }
    return sb.toString();
  }
}
