/*
 * Lets a caller add its encoders to a given registry in one call.
 */
package app.encoding;

import androidx.annotation.NonNull;

public interface Configurator {
    void configure(@NonNull EncoderRegistry<?> registry);
}
