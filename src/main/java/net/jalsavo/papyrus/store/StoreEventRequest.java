/*
 * Builds a POST request that reports a store event, sending the event's identifier under
 * "event_id" to the path "events/" followed by the action string.
 */
package net.jalsavo.papyrus.store;

public class StoreEventRequest extends StoreDataRequest
{
    private String mAction;
    private StoreEvent mEvent;

    public StoreEventRequest(StoreEvent aEvent, String action) {
        mEvent = aEvent;
        mAction = action;

        setValueForKey("event_id", mEvent.getIdentifier());
        // The "meta" key is added only when the event has a submit dictionary; a null one leaves
        // it out.
        if (mEvent.getSubmitDict() != null) {
            setValueForKey("meta", mEvent.getSubmitDict());
        }
    }

    public String getAction() {
        return mAction;
    }

    public StoreEvent getEvent() {
        return mEvent;
    }

    @Override
    public String getHttpMethod() {
        return "POST";
    }

    @Override
    public String getPathForURL() {
        return String.format("events/%s", mAction);
    }
}
