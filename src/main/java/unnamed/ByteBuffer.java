/*
 * Growable byte array with a logical size kept apart from its capacity, used as the inflater's
 * output.
 */
package unnamed;

public class ByteBuffer 
{
  private byte[] data;
  private int size;
  public ByteBuffer(int size)  {
    data = new byte[StreamUtil.gcIfBelow(size)];
    this.size = size;
  }
  public byte[] getData() {
    return data;
  }
  private void grow(int minimum) {
    byte[] newData = new byte[StreamUtil.gcIfBelow(((minimum * 4) / 3) + 1)];
    System.arraycopy(data, 0, newData, 0, data.length);
    data = newData;
  }
  public void setSize(int size) {
    this.size = size;
  }
  /**
   * Writing past capacity grows it to offset*4/3+1 (offset 300 gives 401) and sets size to
   * offset+1, while writes within capacity leave size unchanged.
   */
  public void put(int offset, byte b) {
    if (offset >= data.length) {
      grow(offset);
      size = offset+1;
    }
    data[offset] = b;
  }
  public byte get(int offset) {
    return data[offset];
  }
  public int getSize() {
    return size;
  }
}
