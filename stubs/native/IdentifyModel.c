/* Stand-in for the router maker's native IdentifyModel library: empty, so that System.loadLibrary("IdentifyModel") succeeds (the work is in stubs/java/com/ndk/identifymodel). */
