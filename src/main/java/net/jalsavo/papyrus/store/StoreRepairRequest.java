/*
 * Describes a POST to "devices/repair" whose constructor adds the given old device value as the
 * "old_device_id" parameter.
 */
package net.jalsavo.papyrus.store;

public class StoreRepairRequest extends StoreDataRequest {
	private String mOldDevice;

	public StoreRepairRequest(String oldDevice) {
		super();
		mOldDevice = oldDevice;
		setValueForKey("old_device_id", mOldDevice);
	}

	public String getHttpMethod()				{ return "POST"; }
	public String getOldDevice() 				{ return mOldDevice; }
	public String getPathForURL() 				{ return "devices/repair"; }
}
