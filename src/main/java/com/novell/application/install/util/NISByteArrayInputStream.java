package com.novell.application.install.util;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;

/**
 * Reads numbers and length-prefixed strings in the installer byte encoding, with byte order chosen
 * at construction.
 */
public class NISByteArrayInputStream extends ByteArrayInputStream
{
	private String encoding = null;
	private int byteOrder;  //byte order for all the number datatypes
	private char pathDelimiter; 	//This delimeter in string representation in the byte encoding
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

	/**
	 * Decodes byte 92 in the stream encoding to find which char a backslash byte becomes; an
	 * unknown encoding falls back to the Unicode backslash.
	 */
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

    public NISByteArrayInputStream(String encoding, int order, byte[] buf, int offset, int length)
	{
		super(buf, offset, length);
		this.encoding = encoding;
		setPathDelimiter();

		//Make sure the order is valid, if not set to default
		if ( (order != INTEL_BYTE_ORDER) && (order != JAVA_BYTE_ORDER))
			byteOrder = defaultByteOrder;
		else
			byteOrder = order;
	}

    public NISByteArrayInputStream(String encoding, int order, byte[] buf)
	{
		super(buf);
		this.encoding = encoding;
		setPathDelimiter();

		//Make sure the order is valid, if not set to default
		if ( (order != INTEL_BYTE_ORDER) && (order != JAVA_BYTE_ORDER))
			byteOrder = defaultByteOrder;
		else
			byteOrder = order;
	}


    public NISByteArrayInputStream(String encoding, byte[] buf)
	{
		super(buf);
		this.encoding = encoding;
		setPathDelimiter();
		byteOrder = defaultByteOrder;
	}

    public NISByteArrayInputStream(int order, byte[] buf)
	{
		super(buf);
		this.encoding = defaultEncoding;
		setPathDelimiter();

		if ( (order != INTEL_BYTE_ORDER) && (order != JAVA_BYTE_ORDER))
			//use the default order instead if the specified is not 1 or 2
			byteOrder = defaultByteOrder;
		else
			//Use the given order
			byteOrder = order;
	}

    public NISByteArrayInputStream(byte[] buf)
	{
		super(buf);
		this.encoding = defaultEncoding;
		setPathDelimiter();
		byteOrder = defaultByteOrder;
	}

	/**
	 * Extracts the next byte from the buffer for the NetWare installer byte
	 * encoding.
	 */
	public byte getByte() throws ArrayIndexOutOfBoundsException
	{
		int b;

		// Will read -1 if at the end of the stream and it needs to be
		// converted to an exception
		b = read();
		if (b ==  -1)
			throw new ArrayIndexOutOfBoundsException("Insufficient data");
		
		return (byte)b;
	}

	/**
	 * Extracts the next short from the buffer for the NetWare installer byte
	 * encoding.
	 */	
	public short getShort() throws ArrayIndexOutOfBoundsException
	{
		byte[] bytes = new byte[2];

		// On a short read the position is restored, so a failed read consumes nothing.
		mark(pos);	//Mark the spot, incase error
		if (read(bytes, 0, 2) != 2)	//Get the two bytes
		{
			reset();	//Try to reset
			throw new ArrayIndexOutOfBoundsException("Insufficient data");
		}

		return (short)setByteOrder(bytes);
	}

	/**
	 * Extracts the next Int from the buffer for the NetWare installer byte
	 * encoding.
	 */
	public int getInt()  throws ArrayIndexOutOfBoundsException
	{
		byte[] bytes = new byte[4];

		//Get the four bytes
		mark(pos);	//Mark the spot, incase error
		if (read(bytes, 0, 4) != 4)
		{
			reset();	//Try to reset
			throw new ArrayIndexOutOfBoundsException("Insufficient data");
		}

		return (int)setByteOrder(bytes);
	}

	/**
	 * Extracts the next string from the buffer for the NetWare installer byte
	 * encoding based on the given encoding.
	 */
	public String getString(String encoding)
		throws ArrayIndexOutOfBoundsException, UnsupportedEncodingException
	{
		byte[] bytes = new byte[STRING_LEN_SIZE];
		byte[] string;
		int len;
		String str;
		
		//If encoding is null use default
		if (encoding == null)
			encoding = this.encoding;

		//Get the string size
		mark(pos);
		// Only -1 is checked here, so a single leftover byte is read as a one-byte length.
		if (read(bytes, 0, STRING_LEN_SIZE) == -1)	//error if returned -1
		{
			reset();
			throw new ArrayIndexOutOfBoundsException("Insufficient data");
		}
		// The length is unsigned, 0 to 65535; Intel bytes 05 00 give 5.
		len = (int)setByteOrder(bytes);

		string = new byte[len];
		//get the string
		if (read(string, 0, len) != len)	//Get the size specified
		{
			reset();	//Try to reset
			throw new ArrayIndexOutOfBoundsException("Insufficient data");
		}

		//Convert the string using the given encoding
		str = null;
		if (encoding != null)
			str = new String(string, encoding);
		else
			str = new String(string);

		// Skips the two trailing bytes the writer appends after each string; their value is not
		// checked.
		if (read(bytes, 0, STRING_LEN_SIZE) == -1)	//Should be another length!
		{
			reset();
			throw new ArrayIndexOutOfBoundsException("Insufficient data");
		}

		return str;
	}

	/**
	 * Extracts the next string from the buffer for the NetWare installer byte
	 * encoding based on the encoding passed in the constructor.
	 */
	public String getString()
		throws ArrayIndexOutOfBoundsException, UnsupportedEncodingException
	{
		return getString(null);
	}

	/**
	 * Extracts the next string from the buffer for the NetWare installer byte
	 * encoding based on the encoding passed in the constructor and sets the
	 * delimiters correctly (i.e. backslash instead of pathDelimiter)
	 */
	public String getPathString()
		throws ArrayIndexOutOfBoundsException, UnsupportedEncodingException
	{
		//Get the string based on the encoding passed in the constructor
		//set as null when you want to use the encoding in the constructor
		String str = getString(null);

		//Set the delimeter correctly
		//May not be the backslash
		if (pathDelimiter != UNICODE_BACKSLASH)
		{
			System.out.println("NISByteArrayInputStream.getPathStream: Path delimiter is not backslash! replacing...");
			// Maps the encoding's backslash char back to '\' so callers always see backslashes.
			str = str.replace(pathDelimiter, UNICODE_BACKSLASH);
		}

		return str;
	}

	/**
	 * Changes the order of a number based on byte order.
	 * Will not validate the bytes for won't be correct length.
	 */
	private long setByteOrder(byte[] val)
	{
		long result = 0;
		int len = val.length;

		//Gather the data in correct order
		if (byteOrder == INTEL_BYTE_ORDER)
		{
			//Store the bytes in reverse order
			//leaset signficant to most
			for (int i = 0; i < len; i++)
				//Store value but make sure sign doesn't transfer
				result += ((long)val[i] & 0xff) << (i * 8);
		}
		else
		{
			//Java order is given so keed order of bytes
			for (int i = 0; i < len; i++)
				//Store value but make sure sign doesn't transfer
				result += ((long)val[i] & 0xff) << ((len-1-i) * 8);
		}

		return result;
	}
}
