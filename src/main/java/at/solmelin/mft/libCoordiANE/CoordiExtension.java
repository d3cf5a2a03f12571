/*
 * Entry point of the native extension; it creates the single extension context lazily and hands
 * back that same instance for every context type requested.
 */
package at.solmelin.mft.libCoordiANE;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

/**
 * <b>MFT Extension</b><br>
 * Return an instance of the ExtContext class.
 * <b>must</b> be public
 *
 */
public class CoordiExtension implements FREExtension {
    private CoordiExtContext context = null;

    @Override
    public FREContext createContext(String contextType) {
        // Created on the first call only, so every later call shares one CoordiExtContext whatever
        // contextType is.
        if (context == null)
            context = new CoordiExtContext();
        return context;
    }

    @Override
    public void dispose() {
    }

    @Override
    public void initialize() {
    }

}
