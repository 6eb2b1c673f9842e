package annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import R1.MarkerTag;

@MarkerTag
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface RuntimeMarker {
}
