// Stand-in for the IdentifyModel library's router record: whether login is supported, and the key got by it.
package com.ndk.identifymodel;

public class RouterInfo {

    boolean supported;
    String keyPrefix = "";
    String keySuffix = "";

    public boolean isSupported() {
        return supported;
    }

    public String getKeyPrefix() {
        return keyPrefix;
    }

    public String getKeySuffix() {
        return keySuffix;
    }
}
