/*
 * Maps classes to object or value encoders; each register method returns T, the registry's own
 * concrete type, so registrations can be chained.
 */
package app.encoding;

import androidx.annotation.NonNull;

import com.google.firebase.encoders.ValueEncoder;
import com.google.firebase.encoders.ObjectEncoder;

public interface EncoderRegistry<T extends EncoderRegistry<T>> {
    @NonNull
    public <U> T registerObjectEncoder(@NonNull Class<U> cls, @NonNull ObjectEncoder<? super U> encoder);

    @NonNull
    public <U> T registerValueEncoder(@NonNull Class<U> cls, @NonNull ValueEncoder<? super U> encoder);
}
