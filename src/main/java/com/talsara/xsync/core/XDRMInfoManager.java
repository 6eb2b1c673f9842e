/*
 * Builds a small XML document naming a device's vendor and product IDs, optional MTP IDs and a
 * device key, then writes the same bytes as XDRMINFO.SYS into each given directory.
 */
package com.talsara.xsync.core;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class XDRMInfoManager 
{
	public static final String FILE_NAME = "XDRMINFO.SYS";

	/**
	 * create XDRMINFO.SYS file.
	 * 
	 * @param driveVendorID
	 * @param driveProductID
	 * @param devKey
	 * @param destDirs
	 * @throws IOException
	 */
	public static void createXDRMInfo(String driveVendorID, String driveProductID, String devKey, File[] destDirs) throws IOException
	{
		// Passes null MTP IDs, which leaves out the MTP_VID and MTP_PID elements.
		createXDRMInfo(driveVendorID, driveProductID, null, null, devKey, destDirs);
	}
	
	/**
	 * create XDRMINFO.SYS file.
	 * 
	 * @param driveVendorID
	 * @param driveProductID
	 * @param mtpVendorID
	 * @param mtpProductID
	 * @param devKey
	 * @param destDirs
	 * @throws IOException
	 */
	public static void createXDRMInfo(String driveVendorID, String driveProductID, 
										String mtpVendorID, String mtpProductID, String devKey, File[] destDirs) throws IOException
	{
		StringBuffer xmlString = new StringBuffer();
		xmlString.append("<?xml version=\"1.0\" encoding=\"euc-kr\"?>\n");
		xmlString.append("<XSYNC_DRM Version=\"02.00.01.00\">\n");
		xmlString.append("\t<DEVICE>\n");
		
		xmlString.append("\t\t<VID>" + driveVendorID + "</VID>\n");
		xmlString.append("\t\t<PID>" + driveProductID + "</PID>\n");
		
		if (mtpVendorID != null)
			xmlString.append("\t\t<MTP_VID>" + mtpVendorID + "</MTP_VID>\n");

		if (mtpProductID != null)
			xmlString.append("\t\t<MTP_PID>" + mtpProductID + "</MTP_PID>\n");
		
		xmlString.append("\t\t<DEVKEY>" + devKey + "</DEVKEY>\n");
		xmlString.append("\t</DEVICE>\n");
		xmlString.append("</XSYNC_DRM>\n");

		// Encoded once and reused for every directory.
		byte[] xdrmContent = xmlString.toString().getBytes();
		
		// Directories are written in order and the first failure throws, so earlier ones keep
		// their new file and later ones are not touched.
		for (int i = 0; i < destDirs.length; i++) 
		{
			createFile(xdrmContent, destDirs[i]);
		}
	}

	/**
	 * A failure while closing is printed and swallowed, so it never replaces an exception from the
	 * write.
	 */
	private static void close(OutputStream output) 
	{
		try 
		{
			if (output != null)
				output.close();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}

	}

	private static void createFile(byte[] xdrmContent, File destDir) throws IOException 
	{
		// A missing or read-only directory is reported as an IOException naming its absolute path.
		if (destDir.exists()) 
		{
			if (destDir.canWrite()) 
			{
				FileOutputStream fos = null;

				try 
				{
					// An existing file of that name is overwritten; the path is joined with a
					// forward slash.
					fos = new FileOutputStream(destDir.getAbsolutePath() + "/" + FILE_NAME);
					fos.write(xdrmContent);

				} 
				finally 
				{
					close(fos);
				}
				
			} 
			else 
			{
				throw new IOException("NOT writable directory. [" + destDir.getAbsolutePath() + "]");
			}
		} 
		else 
		{
			throw new IOException("NOT exists directory. [" + destDir.getAbsolutePath() + "]");
		}
	}
}
