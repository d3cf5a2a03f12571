package com.adobe.fre;

/**
 * Stand-in for the Adobe AIR runtime's native function: the host calls it by the name under which
 * the context's getFunctions() lists it.
 */
public interface FREFunction {
	FREObject call(FREContext context, FREObject[] args);
}
