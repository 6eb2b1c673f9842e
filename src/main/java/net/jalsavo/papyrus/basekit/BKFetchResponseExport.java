/*
 * Methods given to BKFetchBody as the response's exported interface: an error accessor and
 * callback-based JSON, text and XML readers.
 */
package net.jalsavo.papyrus.basekit;

import org.liquidplayer.javascript.JSValue;

public interface BKFetchResponseExport {

	Object error();

	Object json(JSValue callback);

	Object text(JSValue callback);

	Object xml(JSValue callback, JSValue handleAs);

}
