/*
 * Carries a numeric status code alongside the message, with named constants for the codes the
 * library reports. Both constructors log the error through SimpleLogger as soon as the exception
 * is built, whether or not it is thrown. checkError turns a raw status from lower layers into
 * either a normal return (zero) or a thrown XSyncException. The nested IO type carries the same
 * code through APIs that may only throw IOException.
 */
package com.talsara.xsync;

import java.io.IOException;

public class XSyncException extends Exception 
{
	private static final long serialVersionUID = -8024808106501824567L;

	/**
	 * Codes are held as long so that values with the top bit set stay positive; checkError
	 * compares them after casting to int.
	 */
	public static final long XDRM_E_FAIL				= 0x80004005L;
	public static final long XDRM_E_OUTOFMEMORY			= 0x80000002L;
	public static final long XDRM_E_INVALIDARG			= 0x80070057L;
	public static final long XDRM_E_BUFFERTOOSMALL		= 0x8007007AL;
	
	public static final long XDRM_E_FILENOTFOUND		= 0x80030002L;

	public static final long XDRM_E_DST_DSSEEKERROR		= 0x8004C707L;
	
	// 2. KEY Generator
	public static final long XDRM_E_KEY_GENERATIONFAIL	= 0x8004C101L;
	public static final long XDRM_E_KEY_NOTSUPPORTLENGTH = 0x8004C102L;
	public static final long XDRM_E_KEY_NOTINITED		= 0x8004C103L;
	
	// 3. Cipher
	public static final long XDRM_E_CNT_CANNOTSETKEY	= 0x8004C401L;
	
	// 4. FILE OP
	public static final long XDRM_E_FILEOPEN			= 0x8004C501L;
	public static final long XDRM_E_FILEREAD			= 0x8004C502L;
	public static final long XDRM_E_FILEWRITE			= 0x8004C503L;
	public static final long XDRM_E_FILESEEK			= 0x8004C504L;
	
	// 5. xDRM
	public static final long XDRM_INVALID_DEVICEKEY		= 0x8004C701L;
	public static final long XDRM_ERR_PACKAGING			= 0x8004C703L;
	public static final long XDRM_ERR_NOTSUPPORTED		= 0x8004C302L;
	public static final long XDRM_ERR_NOTPROTECTED		= 0x8004C301L;
	
	public static final long XDRM_ERR_LIC_INVALIDRIGHT	= 0x8004C601L;
	public static final long XDRM_ERR_LIC_EXPIRED		= 0x8004C602L;
	public static final long XDRM_ERR_LIC_ROLLBACK		= 0x8004C605L;
	public static final long XDRM_ERR_LIC_NOT_YET_VALID	= 0x8004C702L;
	
	private long errorCode;

	public XSyncException(long errorCode, String message) 
	{
		super(message);
		this.errorCode = errorCode;
		SimpleLogger.getInstance().error(this, message);
	}

	/**
	 * The cause must be non-null, because its message is read for the log line; it is also chained
	 * as the cause through super.
	 */
	public XSyncException(long errorCode, String message, Exception e) 
	{
		super(message, e);
		this.errorCode = errorCode;
		SimpleLogger.getInstance().error(this, message + " : " + e.getMessage());
	}
	
	/**
	 * Only the low 32 bits of code are examined: for example 0x80070057L casts to the int
	 * -2147024809, which matches the case built from XDRM_E_INVALIDARG the same way, so a status
	 * passed as an int and sign-extended to long matches too.
	 */
	public static void checkError(long code) throws XSyncException
	{
		int errCode = (int) code;
		
		switch (errCode)
		{
			// Zero is success and returns without throwing.
			case 0:
				break;
				
			case (int) XDRM_E_BUFFERTOOSMALL:
				throw new XSyncException(XDRM_E_BUFFERTOOSMALL, "bufefr is too small");
				
			case (int) XDRM_E_OUTOFMEMORY:
				throw new XSyncException(XDRM_E_OUTOFMEMORY, "out of memory");
				
			case (int) XDRM_E_INVALIDARG:
				throw new XSyncException(XDRM_E_INVALIDARG, "invalid arg");
				
			case (int) XDRM_E_FILENOTFOUND:
				throw new XSyncException(XDRM_E_FILENOTFOUND, "file not found");
				
			case (int) XDRM_E_DST_DSSEEKERROR:
				throw new XSyncException(XDRM_E_DST_DSSEEKERROR, "SQlite3 error");
				
			case (int) XDRM_E_KEY_GENERATIONFAIL:
				throw new XSyncException(XDRM_E_KEY_GENERATIONFAIL, "decrypt key generation failed");
				
			case (int) XDRM_E_KEY_NOTSUPPORTLENGTH:
				throw new XSyncException(XDRM_E_KEY_NOTSUPPORTLENGTH, "unsupported length for key");
				
			case (int) XDRM_E_KEY_NOTINITED:
				throw new XSyncException(XDRM_E_KEY_NOTINITED, "key not initialized");
				
			case (int) XDRM_E_CNT_CANNOTSETKEY:
				throw new XSyncException(XDRM_E_CNT_CANNOTSETKEY, "unable to set key");
				
			case (int) XDRM_E_FILEOPEN:
				throw new XSyncException(XDRM_E_FILEOPEN, "file open err");
				
			case (int) XDRM_E_FILEREAD:
				throw new XSyncException(XDRM_E_FILEREAD, "file read err");
				
			case (int) XDRM_E_FILEWRITE:
				throw new XSyncException(XDRM_E_FILEWRITE, "file write err");
				
			case (int) XDRM_E_FILESEEK:
				throw new XSyncException(XDRM_E_FILESEEK, "file seek err");
				
			case (int) XDRM_INVALID_DEVICEKEY:
				throw new XSyncException(XDRM_INVALID_DEVICEKEY, "invalid device key");
				
			case (int) XDRM_ERR_NOTPROTECTED:
				throw new XSyncException(XDRM_ERR_NOTPROTECTED, "not a xsync file - not a xdrm format");
				
			case (int) XDRM_ERR_NOTSUPPORTED:
				throw new XSyncException(XDRM_ERR_NOTSUPPORTED, "not a xsync file - MADRM format");
				
			// Codes with no case here, including the license, packaging and XDRM_E_FAIL constants,
			// all become XDRM_E_FAIL with a generic message, so the original value is lost.
			default:
				throw new XSyncException(XDRM_E_FAIL, "unkown reason failed");
		}
	}
	

	public long getErrorCode() 
	{
		return errorCode;
	}
	
	/**
	 * Lets stream methods, which can only throw IOException, still report a status code to callers
	 * that catch this type.
	 */
	public static class IO extends IOException
	{
		public static final long XDRM_E_CNT_CANNOTSETKEY = 0x8004C401L;
		
		private long errorCode = -1;

		public IO(long errorCode, String message) 
		{
			super(message);
			this.errorCode = errorCode;
			SimpleLogger.getInstance().error(this, message);
		}
		
		/**
		 * Copies the message and code of e but does not set e as the cause, and logs the message
		 * again, so one failure can yield two log lines.
		 */
		public IO(XSyncException e)
		{
			super(e.getMessage());
			this.errorCode = e.errorCode;
			SimpleLogger.getInstance().error(this, e.getMessage());
		}
		
		public long getErrorCode() 
		{
			return errorCode;
		}
	}
}
