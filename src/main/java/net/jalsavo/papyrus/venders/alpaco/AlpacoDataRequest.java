/*
 * Request whose response body is collected byte by byte and, once complete, parsed as JSON into
 * either a map or a list.
 */
package net.jalsavo.papyrus.venders.alpaco;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKJsonParser;

public class AlpacoDataRequest extends AlpacoRequest {
	private ArrayList<Object> mDataArray;
	private HashMap<String, Object> mDataDict;
	protected ArrayList<Byte> mData = new ArrayList<Byte>();

	private byte[] toByteArray(ArrayList<Byte> bytes) {
		int size = bytes.size();
		byte[] b = new byte [size];
		for (int i = 0; i < size; i++) b[i] = bytes.get(i);
		return b;
	}
	
	public void appendData(byte[] buf, int length) {
		// Copies only the first length bytes of buf, ignoring the rest of the buffer.
		for (int i = 0; i < length; i++) {
			mData.add(buf[i]);
		}
	}

	public boolean buildData() {
		byte[] data = toByteArray(mData);
		ByteArrayInputStream stream = new ByteArrayInputStream(data);
		Object o = BKJsonParser.parseStream(stream);
		// A top-level object fills the dict and an array fills the list; anything else, null
		// included, sets neither and returns false.
		if (o instanceof HashMap) {
			mDataDict = (HashMap)o;
			return true;
		} else if (o instanceof ArrayList) {
			mDataArray = (ArrayList)o;
			return true;
		}
		return false;
	}

	public ArrayList<Object> getDataArray() {
		return mDataArray;
	}

	public HashMap<String, Object> getDataDict() {
		return mDataDict;
	}

}
