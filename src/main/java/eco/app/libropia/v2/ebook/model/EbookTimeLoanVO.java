/*
 * Holds four independent string fields with plain getters and setters; nothing checks, converts or
 * defaults them.
 */
package eco.app.libropia.v2.ebook.model;

public class EbookTimeLoanVO {
	
	/**
	 * All four fields start as null until their setter is called.
	 */
	private String displayData;
	private String inputOption;
	private String lentLink;
	private String lentType;
	
	public String getDisplayData(){
		return displayData;
	}
	
	public String getInputOption(){
		return inputOption;
	}
	
	public String getLentLink(){
		return lentLink;
	}
	
	public String getLentType(){
		return lentType;
	}
	
	public void setDisplayData(String data){
		displayData = data;
	}
	
	public void setInputOption(String option){
		inputOption = option;
	}
	
	public void setLentLink(String link){
		lentLink = link;
	}
	
	public void setLentType(String type){
		lentType = type;
	}
}
