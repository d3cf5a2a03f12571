package com.adobe.fre;

/**
 * Stand-in for the Adobe AIR runtime's extension interface (the runtime is not served by any
 * registry). The host creates the initializer class named in extension.xml, calls initialize()
 * and createContext(type), and dispose() when the extension is unloaded.
 */
public interface FREExtension {
	void initialize();

	FREContext createContext(String contextType);

	void dispose();
}
