/*
 * Checks that TouchDispatcher hands each event to the listener set for it, and that dispatchError
 * reports through its return value whether an error listener took the error.
 */
package app.touch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.pdf.link.LinkBounds;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class TouchDispatcherTest {

	@Test
	public void eventsReachTheirListenersAndAnUnhandledErrorIsReported() {
		TouchDispatcher dispatcher = new TouchDispatcher();
		RuntimeException failure = new RuntimeException("page 3");
		// With no error listener set, dispatchError returns false, so the caller learns that the
		// error went unhandled.
		assertFalse(dispatcher.dispatchError(3, failure));

		List<Object> seen = new ArrayList<>();
		LinkBounds link = new LinkBounds(1, 2, 3, 4, null, null);
		dispatcher.setPageListener(seen::add);
		dispatcher.setProgressListener((page, progress) -> seen.add(page + ":" + progress));
		dispatcher.setErrorListener((page, error) -> seen.add(error));
		dispatcher.setScrollListener(seen::add);
		dispatcher.dispatchPage(2);
		dispatcher.dispatchProgress(4, 0.5f);
		assertTrue(dispatcher.dispatchError(3, failure));
		dispatcher.dispatchScroll(link);
		// All four listeners append to one list, so its order proves each dispatch reached its own
		// listener: the page 2, then "4:0.5" for page 4 at progress 0.5f, then the same exception
		// object, then the same LinkBounds.
		assertEquals(4, seen.size());
		assertEquals(2, seen.get(0));
		assertEquals("4:0.5", seen.get(1));
		assertSame(failure, seen.get(2));
		assertSame(link, seen.get(3));
	}
}
