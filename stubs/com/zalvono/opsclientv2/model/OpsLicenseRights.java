// Stand-in for the OPENS DRM SDK's licence rights (the SDK is native and not here); the SDK fills it.
// Only the members the project calls.
package com.zalvono.opsclientv2.model;

public class OpsLicenseRights {
    private int printValue;
    private int copyValue;
    private String startDate;
    private String endDate;

    public void setPrintValue(int printValue) {
        this.printValue = printValue;
    }

    public void setCopyValue(int copyValue) {
        this.copyValue = copyValue;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }
}
