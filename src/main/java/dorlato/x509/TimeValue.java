/*
 * A UTC time type named TimeValue, whose constructor passes to UtcTimeType.
 */
package dorlato.x509;

import dorlato.asn1.UtcTimeType;

/*
 * TimeValue  ::=  UtcTimeType
 * 
 */
public class TimeValue extends UtcTimeType
{
    public TimeValue(final String name) {
        super(name);
    }
}
