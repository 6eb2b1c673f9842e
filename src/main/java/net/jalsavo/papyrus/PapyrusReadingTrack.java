/*
 * Exposes a section as a reading track. Its offset is the location, its volume minus one the
 * length, and its reading-track property the identifier.
 */
package net.jalsavo.papyrus;

import net.jalsavo.papyrus.sbml.Section;

public class PapyrusReadingTrack {
	private Section mSection;

	public PapyrusReadingTrack(Section section) {
		mSection = section;
	}
	
	public long getLocation() {
		return mSection.getOffset();
	}
	
	public long getLength() {
		return mSection.getVolume()-1;
	}
	
	public String getIdentifier() {
		return mSection.getProperty("reading-track");
	}
}
