/*
 * Reads a license from a parsed XML document: the root's TYPE attribute, the LID, WHEN, CID and
 * TITLE child values, and every PERMISSION element, each turned into a Permission. Parsing happens
 * in the constructor through init. A bad WHEN date is only logged, while any malformed permission
 * throws XDRM_ERR_LIC_INVALIDRIGHT, so no LicenseInfo is created. Callers read fields through
 * getters, look up one permission by type, or take detached copies of the list.
 */
package com.talsara.xsync.core;

import com.talsara.xsync.SimpleLogger;
import com.talsara.xsync.XMLUtil;
import com.talsara.xsync.XSyncException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class LicenseInfo 
{
	private String type = null;
	private String licenseId = null;	// LID
	private Date issueDate = null;		// WHEN
	private String cid = null;
	private String title = null;
	/**
	 * sdf reads the date-only WHEN value; sdf2 reads permission dates down to the second, with
	 * every field separated by hyphens.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	private SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
	private SimpleLogger log = SimpleLogger.getInstance();

	/**
	 * Holds permissions in document order; several entries of one type are all kept.
	 */
	private List<Permission> permissionList = new ArrayList<Permission>();
	
	protected LicenseInfo(Document xmlDoc) throws XSyncException
	{
		init(xmlDoc);
	}
	
	
	/**
	 * Builds new Permission objects with the five fields copied, so changes to the copies leave
	 * the stored list alone; the Date objects themselves are the same instances, not clones.
	 */
	protected List<Permission> copyPermission()
	{
		List<Permission> pList = new ArrayList<Permission>();
		for (int i = 0; i < permissionList.size(); i++)
		{
			Permission permission = new Permission();
			permission.setBeginDate(permissionList.get(i).getBeginDate());
			permission.setCount(permissionList.get(i).getCount());
			permission.setDuration(permissionList.get(i).getDuration());
			permission.setEndDate(permissionList.get(i).getEndDate());
			permission.setType(permissionList.get(i).getType());
			pList.add(permission);
		}
		return pList;
	}
	
	protected String getCid() 
	{
		return cid;
	}
	protected Date getIssueDate() 
	{
		return issueDate;
	}
	protected String getLicenseId() 
	{
		return licenseId;
	}
	
	/**
	 * Linear scan returning the first permission whose type equals the argument, or null if none
	 * does, including when the argument is null.
	 */
	protected Permission getPermission(String permissionType)
	{
		for (int i = 0; i < permissionList.size(); i++)
		{
			if (permissionList.get(i).getType().equals(permissionType))
				return permissionList.get(i);
		}
		
		return null;
	}


	protected String getTitle() 
	{
		return title;
	}


	protected String getType() 
	{
		return type;
	}

	protected void init(Document xmlDoc) throws XSyncException 
	{
		// Element.getAttribute yields an empty string, not null, when TYPE is absent.
		this.type = xmlDoc.getDocumentElement().getAttribute("TYPE");
		this.licenseId = XMLUtil.getElementValue(xmlDoc.getDocumentElement(), "LID");
		
		String whenString = XMLUtil.getElementValue(xmlDoc.getDocumentElement(), "WHEN");

		try
		{
			// On any parse failure, including a null string, issueDate stays null and parsing
			// continues.
			this.issueDate = sdf.parse(whenString);
		}
		catch (Exception e)
		{
			log.warn(this, "date format parsing error! " + e.getMessage());
		}
		this.cid = XMLUtil.getElementValue(xmlDoc.getDocumentElement(), "CID");
		this.title = XMLUtil.getElementValue(xmlDoc.getDocumentElement(), "TITLE");
		
		// Matches PERMISSION elements at any depth of the document, in document order.
		NodeList nodeList = xmlDoc.getElementsByTagName("PERMISSION");
		
		for (int i = 0; i < nodeList.getLength(); i++) 
		{
			Permission permission = new Permission();
			Element ele = (Element) nodeList.item(i);
			String permissionType = ele.getAttribute("NAME");
			
			// NAME decides both the type and which attributes are read; any other or missing NAME
			// rejects the whole license.
			if ("COUNT".equals(permissionType))
			{
				permission.setType(Permission.COUNT);

				try
				{
					// An absent or non-numeric VALUE makes parseInt throw, which is rethrown with
					// the raw text in the message.
					permission.setCount(Integer.parseInt(ele.getAttribute("VALUE")));
				}
				catch (Exception e)
				{
					throw new XSyncException(XSyncException.XDRM_ERR_LIC_INVALIDRIGHT, "invalid coount. [" + ele.getAttribute("VALUE") + "]", e);
				}
			}
			else if ("SUBSCRIPTION".equals(permissionType))
			{
				permission.setType(Permission.SUBSCRIPTION);
				String beginDateStr = ele.getAttribute("BEGINDATE");
				String endDateStr = ele.getAttribute("ENDDATE");
				
				if ((beginDateStr == null) && (endDateStr == null))
					throw new XSyncException(XSyncException.XDRM_ERR_LIC_INVALIDRIGHT, "begine, end date is null.");
				
				if (beginDateStr != null)
				{
					try {
						permission.setBeginDate(this.sdf2.parse(ele.getAttribute("BEGINDATE")));
					} catch (ParseException e) {
						throw new XSyncException(XSyncException.XDRM_ERR_LIC_INVALIDRIGHT, "invalid begin date. [" + ele.getAttribute("BEGINDATE") + "]", e);
					}
				}

				if (endDateStr != null)
				{
					try {
						permission.setEndDate(this.sdf2.parse(ele.getAttribute("ENDDATE")));
					} catch (ParseException e) {
						throw new XSyncException(XSyncException.XDRM_ERR_LIC_INVALIDRIGHT, "invalid end date. [" + ele.getAttribute("ENDDATE") + "]", e);
					}
				}
			}
			else if ("DURATION".equals(permissionType))
			{
				permission.setType(Permission.DURATION);
				
				try
				{
					permission.setDuration(Integer.parseInt(ele.getAttribute("VALUE")));
				}
				catch (Exception e)
				{
					throw new XSyncException(XSyncException.XDRM_ERR_LIC_INVALIDRIGHT, "invalid duration. [" + ele.getAttribute("VALUE") + "]", e);
				}
			}
			else
			{
				throw new XSyncException(XSyncException.XDRM_ERR_LIC_INVALIDRIGHT, "invalid permission name.");
			}
			
			// Added only once its fields have parsed.
			permissionList.add(permission);
		}
	}
	
}
