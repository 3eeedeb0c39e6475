package com.novell.application.install.util;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Writer counterpart of NISByteArrayInputStream; both sides must use the same encoding and byte
 * order.
 */
public class NISByteArrayOutputStream extends ByteArrayOutputStream
{
	private String encoding = null;
	private int byteOrder;  //byte order for all the number datatypes
	private char pathDelimiter; //This delimeter in string representation in the byte encoding
	//If this is the backslash character in unicode (java char type) then
	//all backslashes will automatically be replaced with pathDelimiter before writing
	//and from pathDelimiter to backslash when reading

	private int defaultByteOrder = INTEL_BYTE_ORDER;
	private String defaultEncoding = null;

	//Size of the string length binary field
	private static final int STRING_LEN_SIZE = 2;


	public static final int INTEL_BYTE_ORDER = 1;
	public static final int JAVA_BYTE_ORDER = 2;


	public char UNICODE_BACKSLASH = (char)92;

	private void setPathDelimiter()
	{
		byte[] b;

		b = new byte[1];
		b[0] = 92;

		if (encoding == null)
			pathDelimiter = (new String(b)).charAt(0);

		else
		{
			try
			{
				pathDelimiter = (new String(b, encoding)).charAt(0);
			}
			catch (java.io.UnsupportedEncodingException e)
			{
				//Prints a stack trace
				e.printStackTrace();
				pathDelimiter = UNICODE_BACKSLASH;
			}
		}
	}

    public NISByteArrayOutputStream (String encoding, int order, int size)
	{
		super(size);
		this.encoding = encoding;

		//Determine delimeter
		setPathDelimiter();

		//Make sure the order is valid, if not set to default
		if ( (order != INTEL_BYTE_ORDER) && (order != JAVA_BYTE_ORDER))
			byteOrder = defaultByteOrder;
		else
			byteOrder = order;
	}

    public NISByteArrayOutputStream (String encoding, int order)
	{
		this.encoding = encoding;

		//Make sure the order is valid, if not set to default
		if ( (order != INTEL_BYTE_ORDER) && (order != JAVA_BYTE_ORDER))
			byteOrder = defaultByteOrder;
		else
			byteOrder = order;

		//Determine delimeter
		setPathDelimiter();
	}

    public NISByteArrayOutputStream (String encoding)
	{
		this.encoding = encoding;
		byteOrder = defaultByteOrder;

		//Determine delimeter
		setPathDelimiter();
	}

    public NISByteArrayOutputStream (int order)
	{
		this.encoding = defaultEncoding;

		if ( (order != INTEL_BYTE_ORDER) && (order != JAVA_BYTE_ORDER))
			//use the default order instead if the specified is not 1 or 2
			byteOrder = defaultByteOrder;
		else
			//Use the given order
			byteOrder = order;

		//Determine delimeter
		setPathDelimiter();
	}

    public NISByteArrayOutputStream ()
	{
		this.encoding = defaultEncoding;
		byteOrder = defaultByteOrder;

		//Determine delimeter
		setPathDelimiter();
	}

	/**
	 * Writes the given byte to the buffer using the NetWare installer byte
	 * encoding.
	 */
	public void putByte (byte val)
	{
		write(val);
	}

	/**
	 * Writes the given short to the buffer using the NetWare installer byte
	 * encoding.
	 */
	public void putShort(short val)
	{
		// Values are cut to the low 2 or 4 bytes; the reader's short cast restores negatives.
		byte[] shortVal = setByteOrder(val, 2);

		write(shortVal, 0, 2);
	}

	/**
	 * Writes the given integer to the buffer using the NetWare installer byte
	 * encoding.
	 */
	public void putInt(int val)
	{
		byte[] intVal = setByteOrder(val, 4);

		write(intVal, 0, 4);
	}

	/**
	 * Writes the given string to the buffer using the NetWare installer byte
	 * encoding.
	 */
	public void putString(String str, String encoding)
		throws UnsupportedEncodingException
	{
		byte[] string = null;

		//If encoding is null use default
		if (encoding == null)
			encoding = this.encoding;

		//Get the string as a byte array and store it
		if (encoding != null)
			string = str.getBytes(encoding);
		else
			string = str.getBytes();

		//Store the string length
		byte[] len = setByteOrder(string.length, 2);
		write(len, 0, len.length);

		//Store the string
		write(string, 0, string.length);

		//Write two more bytes to finish it off
		len[0] = len[1] = 0;
		write(len, 0, len.length);
	}

	/**
	 * Writes the given string to the buffer using the default NetWare installer byte
	 * encoding.
	 */
	public void putString(String str)
		throws UnsupportedEncodingException
	{
		putString(str, null);
	}

	/**
	 * Writes the given path string to the buffer using the NetWare installer byte
	 * encoding. This handles a path delimiter that is not a backslash in reverse
	 * if needed.
	 */
	public void putPathString(String str)
		throws UnsupportedEncodingException
	{
		//Need the change the backslash to path delimiter if needed
		String endStr = new String(str);
		if (pathDelimiter != UNICODE_BACKSLASH)
		{
			System.out.println("NISByteArrayOutputStream.putPathStream: Path delimiter is not backslash! replacing...");
			// Backslashes are turned into the encoding's delimiter char so they encode to byte 92.
			endStr = endStr.replace(UNICODE_BACKSLASH, pathDelimiter);
		}

		//Write the string
		putString(endStr, null);
	}


	/**
	 * Changes the order of a number based on byte order
	 */
	private byte[] setByteOrder(long val, int bytes)
	{
		byte[] result = new byte[bytes];

		//Gather the data in correct order
		if (byteOrder == INTEL_BYTE_ORDER)
		{
			//Mask each byte one by one and store the bytes in reverse order
			//leaset signficant to most
			for (int i = 0; i < bytes; i++)
				result[i] = (byte)((val & (0xff << (i * 8))) >> (i * 8));
		}
		else
		{
			//Java order is given so keed order of bytes
			for (int i = 0; i < bytes; i++)
				result[i] =
					(byte)( (val & (0xff << ((bytes-1-i) * 8))) >> ((bytes-1-i) * 8));
		}

		return result;
	}
}
