/*
 * Callback interface with one method, onMessage, which receives a message string marked non-null.
 */
package callback;

import androidx.annotation.NonNull;

public interface MessageListener {
	void onMessage(@NonNull String msg);
}
