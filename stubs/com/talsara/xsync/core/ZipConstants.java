// Stand-in for the XSync SDK's zip constants interface (not here). XSyncZipFile implements it but
// names none of its constants (it writes the zip signatures out), so it declares none.
package com.talsara.xsync.core;

public interface ZipConstants {
}
