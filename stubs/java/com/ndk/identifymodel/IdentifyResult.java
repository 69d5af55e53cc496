// Stand-in for the IdentifyModel library's identification result: model, version and vendor.
package com.ndk.identifymodel;

public class IdentifyResult {

    String model = "";
    String version = "";
    String vendor = "";

    /** Removes the blanks around the announced values. */
    public void process() {
        model = model.trim();
        version = version.trim();
        vendor = vendor.trim();
    }

    /** Nothing was identified: neither a model nor a version. */
    public boolean needsRetry() {
        return model.isEmpty() && version.isEmpty();
    }

    public String getModel() {
        return model;
    }

    public String getVersion() {
        return version;
    }

    public String getVendor() {
        return vendor;
    }
}
