package app.encoding;

import androidx.annotation.O_2;

import com.google.firebase.encoders.e_2;
import com.google.firebase.encoders.g_2;

/**
 * T is the implementing registry itself, so both methods return it and registrations chain without
 * casts.
 */
public interface EncoderRegistry<T extends EncoderRegistry<T>> {
    @O_2
    public <U> T registerObjectEncoder(@O_2 Class<U> cls, @O_2 g_2<? super U> encoder);

    @O_2
    public <U> T registerValueEncoder(@O_2 Class<U> cls, @O_2 e_2<? super U> encoder);
}
