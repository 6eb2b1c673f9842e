/*
 * Holds at most one listener per event kind and forwards each dispatch call to it, doing nothing
 * when that listener is null. Setters replace the current listener, and passing null clears it.
 * Press, release and content listeners are only stored and returned through getters; no method
 * here calls them. Only dispatchError and dispatchMotion return a value, telling the caller
 * whether a handler was present or accepted the event.
 */
package app.touch;

import android.view.MotionEvent;
import app.pdf.link.LinkBounds;
import app.listener.ScrollListener;

public class TouchDispatcher
{
    private PageListener pageListener;
    private SizeListener sizeListener;
    private ErrorListener errorListener;
    private ProgressListener progressListener;
    private IndexListener indexListener;
    private MotionFilter motionFilter;
    private TouchListener pressListener;
    private TouchListener releaseListener;
    private ContentListener contentListener;
    private ScrollListener scrollListener;

    public void dispatchScroll(LinkBounds link) {
        if (scrollListener != null) {
            scrollListener.onScroll(link);
        }
    }

    public void dispatchPage(int pageType) {
        if (pageListener != null) {
            pageListener.onPage(pageType);
        }
    }

    public void dispatchSize(int width, int height) {
        if (sizeListener != null) {
            sizeListener.onSizeChanged(width, height);
        }
    }

    /**
     * Returns true only when an error listener was set and called; false means the error went to
     * no one.
     */
    public boolean dispatchError(int page, Throwable error) {
        if (errorListener != null) {
            errorListener.onError(page, error);
            return true;
        }
        return false;
    }

    public void dispatchProgress(int page, float progress) {
        if (progressListener != null) {
            progressListener.onProgress(page, progress);
        }
    }

    public void dispatchIndex(int page) {
        if (indexListener != null) {
            indexListener.onIndex(page);
        }
    }

    /**
     * Returns false both when no filter is set and when the filter rejects, so callers cannot tell
     * these cases apart.
     */
    public boolean dispatchMotion(MotionEvent event) {
        if (motionFilter != null) {
            return motionFilter.accept(event);
        }
        return false;
    }

    /**
     * May return null if no press listener was set; callers must check before use.
     */
    public TouchListener getPressListener() {
        return pressListener;
    }

    public TouchListener getReleaseListener() {
        return releaseListener;
    }

    public ContentListener getContentListener() {
        return contentListener;
    }

    public void setScrollListener(ScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    public void setPressListener(TouchListener touchListener) {
        this.pressListener = touchListener;
    }

    public void setReleaseListener(TouchListener touchListener) {
        this.releaseListener = touchListener;
    }

    public void setContentListener(ContentListener contentListener) {
        this.contentListener = contentListener;
    }

    public void setPageListener(PageListener pageListener) {
        this.pageListener = pageListener;
    }

    public void setSizeListener(SizeListener sizeListener) {
        this.sizeListener = sizeListener;
    }

    public void setErrorListener(ErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    public void setIndexListener(IndexListener indexListener) {
        this.indexListener = indexListener;
    }

    public void setMotionFilter(MotionFilter motionFilter) {
        this.motionFilter = motionFilter;
    }
}
