/*
 * Holds a reading step named by an identifier. It keeps a range given by location and length, a
 * current position and a source string.
 */
package net.jalsavo.papyrus;

import net.jalsavo.papyrus.basekit.Range;

public class PapyrusReadingStep {
	private String mIdentifier;
	private long mLocation;
	private long mLength;
	private long mPosition;
	private String mSource;
	
	public PapyrusReadingStep(String identifier) {
		mIdentifier = identifier;
	}
	
	public String getIdentifier() {
		return mIdentifier;
	}
	
	public long getLocation() {
		return mLocation;
	}

	public void setLocation(long location) {
		mLocation = location;
	}
	
	public long getLength() {
		return mLength;
	}
	
	public void setLength(long length) {
		mLength = length;
	}

	public long getPosition() {
		return mPosition;
	}
	
	public void setPosition(long position) {
		mPosition = position;
	}

	/**
	 * Progress is counted from the start of the range: location 100 and position 130 give 30. A
	 * position before the location gives a negative value.
	 */
	public long getProgress() {
		return mPosition-mLocation;
	}
	
	public Range getRange() {
		return new Range(mLocation, mLength);
	}

	public boolean containsLocation(long location) {
		if (new Range(mLocation, mLength).containsLocation(location)) {
			return true;
		}
		return false;
	}
	
	public String getSource() {
		return mSource;
	}
	
	public void setSource(String source) {
		mSource = source;
	}
}
