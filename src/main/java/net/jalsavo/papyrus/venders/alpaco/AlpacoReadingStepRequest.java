package net.jalsavo.papyrus.venders.alpaco;

public class AlpacoReadingStepRequest extends AlpacoRequest {

	public AlpacoReadingStepRequest(float progress) {
		setValueForKey("Jindo", String.format("%.1f", progress * 100.0f));
		setValueForKey("item", "1");
	}
	
}
