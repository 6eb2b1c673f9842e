// Stand-in for the data binding runtime's androidx.databinding.DataBindingComponent (the runtime AAR is not served).
package androidx.databinding;

public interface DataBindingComponent {
}
