/*
 * Base for requests whose response is JSON. Response bytes build up through appendData, and
 * buildData then parses them all into either a map or a list, which the getters expose.
 */
package net.jalsavo.papyrus.payment;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKJsonParser;

public class JalsavoPaymentDataRequest extends JalsavoPaymentRequest {

	private HashMap<String,Object> mDataDict;
	private ArrayList<Object> mDataArray;
	/**
	 * Holds every appended response byte in order, one boxed Byte each, until buildData copies
	 * them into an array.
	 */
	protected ArrayList<Byte> mData = new ArrayList<Byte>();
	
	public JalsavoPaymentDataRequest() {
	}

	private byte[] toByteArray(ArrayList<Byte> listBytes) {
		byte[] bytes = new byte[listBytes.size()];
		for (int i=0; i<bytes.length; i++)
			bytes[i] = listBytes.get(i);
		return bytes;
	}

	/**
	 * Copies only the first size bytes, so a reused read buffer larger than the chunk adds no
	 * stale bytes.
	 */
	public void appendData(byte[] data, int size) {
		for (int i = 0; i < size; i++)
			mData.add(data[i]);
	}

	/**
	 * Parses everything appended so far from the start. Returns false for any result other than a
	 * map or a list, and the dict and array fields then keep their earlier values.
	 */
	public boolean buildData() {
		byte[] bytes = toByteArray(mData);
		InputStream inputStream = new ByteArrayInputStream(bytes);
		Object object = BKJsonParser.parseStream(inputStream);
		if ( object instanceof HashMap ) {
			mDataDict = (HashMap<String,Object>)object;
		} else if ( object instanceof ArrayList<?> ) {
			mDataArray = (ArrayList<Object>)object;
		} else {
			return false;
		}
		
		return true;
	}
	
	public ArrayList<Object> getDataArray() {
		return mDataArray;
	}

	public HashMap<String,Object> getDataDict() {
		return mDataDict;
	}

	public void setDataArray(ArrayList<Object> dataArray) {
		mDataArray = dataArray;
	}
	
	public void setDataDict(HashMap<String,Object> dataDict) {
		mDataDict = dataDict;
	}
	
}
