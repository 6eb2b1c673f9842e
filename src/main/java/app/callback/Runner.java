package app.callback;

import androidx.annotation.n0_2;

@n0_2
public interface Runner {
    <T> T execute(Task<T> task);
    
    interface Task<T> {
        T get();
    }
}
