package dorlato.cmp.message;

import dorlato.asn1.ChoiceType;
import dorlato.asn1.UtcTimeType;

/**
 * A choice of two time alternatives, registered in order, with no tag overrides.
 */
public class ValidityTime extends ChoiceType {
    private UtcTimeType utcTime = new UtcTimeType("utcTime");
    private UtcTimeType generalTime = new UtcTimeType("generalTime");

    public ValidityTime(String id) {
        super(id);
        registerFields();
    }

    protected void registerFields() {
        super.addComponent(utcTime);
        super.addComponent(generalTime);
    }
}
