// Stand-in for the XSync SDK's zip entry (not here): the JDK's ZipEntry, plus what XSyncZipFile
// sets from a central directory record: the MS-DOS time field and the local header's offset.
package com.talsara.xsync.core;

import java.util.Calendar;

public class ZipEntry extends java.util.zip.ZipEntry {
	/** Offset of the entry's local header in the archive. */
	public long offset;

	public ZipEntry(String name) {
		super(name);
	}

	/** MS-DOS date and time: year-1980, month, day in the high half; hour, minute, second/2 in the low. */
	public void setDOSTime(int dostime) {
		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.set(((dostime >> 25) & 0x7f) + 1980, ((dostime >> 21) & 0x0f) - 1, (dostime >> 16) & 0x1f,
				(dostime >> 11) & 0x1f, (dostime >> 5) & 0x3f, (dostime << 1) & 0x3e);
		setTime(cal.getTimeInMillis());
	}
}
