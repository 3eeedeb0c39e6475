/*
 * Writes a byte, a short, an int, a string and a path string with NISByteArrayOutputStream in each
 * of two byte orders and reads them back with NISByteArrayInputStream in the same order. A second
 * test checks that a read lacking bytes throws ArrayIndexOutOfBoundsException without moving the
 * read position.
 */
package com.novell.application.install.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class NISByteArrayStreamTest
{
  @Test
  public void roundTripInBothByteOrders() throws Exception
  {
    int[] orders = {NISByteArrayOutputStream.INTEL_BYTE_ORDER, NISByteArrayOutputStream.JAVA_BYTE_ORDER};
    for (int order : orders)
    {
      NISByteArrayOutputStream out = new NISByteArrayOutputStream(order);
      out.putByte((byte) -3);
      out.putShort((short) -2);
      out.putInt(0x12345678);
      out.putString("hello");
      out.putPathString("SYS:\\SYSTEM\\A.NLM");
      NISByteArrayInputStream in = new NISByteArrayInputStream(order, out.toByteArray());
      assertEquals(-3, in.getByte());
      assertEquals(-2, in.getShort());
      assertEquals(0x12345678, in.getInt());
      assertEquals("hello", in.getString());
      assertEquals("SYS:\\SYSTEM\\A.NLM", in.getPathString());
      // read() giving -1 shows the reads consumed every byte written.
      assertEquals(-1, in.read());
    }
    byte[] intel = new byte[4];
    NISByteArrayOutputStream out = new NISByteArrayOutputStream(NISByteArrayOutputStream.INTEL_BYTE_ORDER);
    out.putInt(1);
    // In Intel order the int 1 puts its low byte first.
    assertArrayEquals(new byte[] {1, 0, 0, 0}, out.toByteArray());
  }

  @Test
  public void shortBufferFailsAndConsumesNothing() throws Exception
  {
    // Built without an order; the short read below shows this default reads the low byte first.
    NISByteArrayInputStream in = new NISByteArrayInputStream(new byte[] {1, 2, 3});
    try
    {
      in.getInt();
      fail();
    }
    catch (ArrayIndexOutOfBoundsException e)
    {
      // The short comes from bytes 1 and 2, so the failed getInt consumed nothing.
      assertEquals(0x0201, in.getShort());
    }
    NISByteArrayInputStream str = new NISByteArrayInputStream(new byte[] {9, 0, 'a'});
    try
    {
      str.getString();
      fail();
    }
    catch (ArrayIndexOutOfBoundsException e)
    {
      // The string could not be read in full from these three bytes, and the first byte is still
      // the next one after the failure.
      assertEquals(9, str.getByte());
    }
  }
}
