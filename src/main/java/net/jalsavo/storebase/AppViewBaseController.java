/*
 * Main view controller for a single app's page rather than the main activity. A caller stores an
 * identifier with setInitialParams before constructing the controller, and the constructor takes
 * it over and clears it. Each stored identifier therefore reaches exactly one controller.
 */
package net.jalsavo.storebase;

public class AppViewBaseController extends MainViewBaseController {

//------------------------------------------------------------------------------------------------------------
// AppID
//------------------------------------------------------------------------------------------------------------

    private static class InitialParams {
        public String identifier;
    }

    /**
     * Static hand-off slot shared by all instances; calling setInitialParams twice before
     * construction replaces the first identifier.
     */
    private static InitialParams sInitialParams;

    public static void setInitialParams(String identifier) {
        InitialParams params = new InitialParams();
        params.identifier = identifier;
        sInitialParams = params;
    }

//------------------------------------------------------------------------------------------------------------
// Methods
//------------------------------------------------------------------------------------------------------------

    protected boolean isMainActivity() {
        return false;
    }

//------------------------------------------------------------------------------------------------------------
// Lifecycle
//------------------------------------------------------------------------------------------------------------

    public void release() {
        super.release();
    }

    public AppViewBaseController() {
        // With nothing stored, the identifier is left as the superclass set it.
        if (sInitialParams != null) {
            setIdentifier(sInitialParams.identifier);
            sInitialParams = null;
        }
    }
}
