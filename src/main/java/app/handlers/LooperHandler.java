/*
 * Thin Handler subclass bound to the calling thread's Looper or to a supplied one.
 */
package app.handlers;

import android.os.Handler;
import android.os.Looper;

public final class LooperHandler extends Handler{

	public LooperHandler(){}

	public LooperHandler(Looper looper){

		super(looper);

	}

}
