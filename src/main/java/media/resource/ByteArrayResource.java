package media.resource;

import E1.j_2;

import k1.v_2;

public class ByteArrayResource implements v_2<byte[]> {
  private final byte[] bytes;

  public ByteArrayResource(byte[] bytes) {
    this.bytes = j_2.d(bytes);
  }

  @Override
  public byte[] get() {
    return bytes;
  }

  @Override
  public int b() {
    // Size is the array length in bytes.
    return bytes.length;
  }

  @Override
  public Class<byte[]> c() {
    return byte[].class;
  }

  /**
   * Nothing to release; every get() returns the same array.
   */
  @Override
  public void recycle() {
    // Do nothing.
  }
}
