// Stand-in for the data binding runtime's androidx.databinding.DataBinderMapper (the runtime AAR is not served):
// the generated mappers from layout ids to bindings extend it.
package androidx.databinding;

import android.view.View;

import java.util.Collections;
import java.util.List;

public abstract class DataBinderMapper {
	public abstract ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId);

	public abstract ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] view, int layoutId);

	public abstract int getLayoutId(String tag);

	public abstract String convertBrIdToString(int id);

	public List<DataBinderMapper> collectDependencies() {
		return Collections.emptyList();
	}
}
