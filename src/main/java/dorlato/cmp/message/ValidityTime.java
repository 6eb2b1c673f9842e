/*
 * A choice between a UTC time and a generalized time, both registered untagged and only once, in
 * the constructor.
 */
package dorlato.cmp.message;

import dorlato.asn1.ChoiceType;
import dorlato.asn1.GeneralizedTime;
import dorlato.asn1.UtcTimeType;

public class ValidityTime extends ChoiceType {
    private UtcTimeType utcTime = new UtcTimeType("utcTime");
    private GeneralizedTime generalTime = new GeneralizedTime("generalTime");

    public ValidityTime(String id) {
        super(id);
        registerFields();
    }

    protected void registerFields() {
        super.addComponent(utcTime);
        super.addComponent(generalTime);
    }
}
