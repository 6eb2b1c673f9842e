package app.encoding;

import androidx.annotation.O_2;

/**
 * It has a single abstract method, so a lambda can implement it.
 */
public interface Configurator {
    void configure(@O_2 EncoderRegistry<?> registry);
}
