// Stand-in for the data binding runtime's androidx.databinding.ViewDataBinding (the runtime AAR is not served):
// the binding of one layout's root view.
package androidx.databinding;

import android.view.View;

public abstract class ViewDataBinding {
	private final View root;

	protected ViewDataBinding(Object bindingComponent, View root, int localFieldCount) {
		this.root = root;
	}

	public View getRoot() {
		return root;
	}
}
