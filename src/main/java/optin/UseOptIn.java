/*
 * Deprecated annotation that carries an array of annotation classes in markerClass, and its Kotlin
 * declaration points users to androidx OptIn. It is kept in the class file but not at runtime, and
 * its Java and Kotlin target lists differ.
 */
package optin;

import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import kotlin.Deprecated;
import kotlin.ReplaceWith;

@Deprecated(
        message = "This annotation has been replaced by `@OptIn`",
        replaceWith = @ReplaceWith(
                expression = "OptIn",
                imports = {
                        "androidx.annotation.OptIn"
                }
        )
)
@kotlin.annotation.Retention(kotlin.annotation.AnnotationRetention.BINARY)
@kotlin.annotation.Target(
        allowedTargets = {
                kotlin.annotation.AnnotationTarget.CLASS,
                kotlin.annotation.AnnotationTarget.PROPERTY,
                kotlin.annotation.AnnotationTarget.LOCAL_VARIABLE,
                kotlin.annotation.AnnotationTarget.VALUE_PARAMETER,
                kotlin.annotation.AnnotationTarget.CONSTRUCTOR,
                kotlin.annotation.AnnotationTarget.FUNCTION,
                kotlin.annotation.AnnotationTarget.PROPERTY_GETTER,
                kotlin.annotation.AnnotationTarget.PROPERTY_SETTER,
                kotlin.annotation.AnnotationTarget.FILE,
                kotlin.annotation.AnnotationTarget.TYPEALIAS
        }
)
@Retention(RetentionPolicy.CLASS)
@Target({
        // Java allows types, methods, parameters, constructors and local variables, while the
        // Kotlin list also admits properties, accessors, files and type aliases.
        ElementType.TYPE,
        ElementType.METHOD,
        ElementType.PARAMETER,
        ElementType.CONSTRUCTOR,
        ElementType.LOCAL_VARIABLE
})
public @interface UseOptIn {
    // Required, since it has no default, and every entry must be an annotation type.
    Class<? extends Annotation>[] markerClass();
}
