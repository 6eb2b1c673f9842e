/*
 * Annotation whose Java and Kotlin targets both limit it to annotation declarations. It is
 * retained in class files but cannot be read by reflection at runtime, and it carries one level
 * element.
 */
package optin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import kotlin.Deprecated;
import kotlin.ReplaceWith;

/**
 * 어노테이션 클래스에 붙이는 마커 어노테이션.
 * {@code @RequiresOptIn} 으로 대체되었다.
 */
@Deprecated(
        message = "This annotation has been replaced by `@RequiresOptIn`",
        replaceWith = @ReplaceWith(
                expression = "RequiresOptIn",
                imports = {
                        "androidx.annotation.RequiresOptIn"
                }
        )
)
@kotlin.annotation.Retention(kotlin.annotation.AnnotationRetention.BINARY)
@kotlin.annotation.Target(allowedTargets = kotlin.annotation.AnnotationTarget.ANNOTATION_CLASS)
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.ANNOTATION_TYPE)
public @interface RequiresOptInMarker {

    // Defaults to ERROR when the level is omitted.
    Level level() default Level.ERROR;

    // Choices for level: WARNING or ERROR.
    enum Level {
        WARNING,
        ERROR
    }
}
