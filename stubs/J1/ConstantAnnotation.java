// Stand-in for an outside marker annotation the code names only under this obfuscated name (J1); it
// marks constants and carries nothing.
package J1;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.FIELD)
public @interface ConstantAnnotation {
}
