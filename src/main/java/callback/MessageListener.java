package callback;

import androidx.annotation.O_2;

public interface MessageListener {
	void onMessage(@O_2 String msg);
}
