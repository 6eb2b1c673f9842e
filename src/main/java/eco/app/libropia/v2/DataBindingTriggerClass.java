package eco.app.libropia.v2;

import androidx.databinding.BindingBuildInfo;

// Marker class for the data binding processor.
@BindingBuildInfo
public class DataBindingTriggerClass {
}
