/*
 * Builds a PUT request that uploads an item's whole reading-step list, flattening each
 * PapyrusReadingStep into a map of four fields and sending them with a list version number. The
 * URL path and isRelatedToItem both key on the item's identifier.
 */
package net.jalsavo.papyrus.cloud;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusReadingStep;

public class CloudStepListRegisterRequest extends CloudDataRequest {

    private CloudItem mItem;
    private HashMap<String,PapyrusReadingStep> mSteps;

    public CloudStepListRegisterRequest(CloudItem item, HashMap<String,PapyrusReadingStep> steps, int version) {
        mItem = item;
        mSteps = steps;

        // steps must not be null, and the order of the list follows the HashMap's iteration order,
        // not any step's position.
        ArrayList<HashMap<String,Object>> stepList = new ArrayList<>();
        for (PapyrusReadingStep readingStep : mSteps.values()) {
            HashMap<String,Object> step = new HashMap<>();
            step.put("identifier", readingStep.getIdentifier());
            step.put("location", readingStep.getLocation());
            step.put("length", readingStep.getLength());
            step.put("position", readingStep.getPosition());
            stepList.add(step);
        }
        setValueForKey("steps", stepList);
        // The version is boxed so it can sit in the same Object-valued payload as the step list.
        setValueForKey("step_list_version", Integer.valueOf(version));
    }

    @Override
    public String getHttpMethod() {
        return "PUT";
    }

    public CloudItem getItem() {
        return mItem;
    }

    @Override
    public String getPathForURL() {
        // For user "u1" and item "b9" this yields "u1/steps/b9".
        return String.format("%s/steps/%s", getUserID(), mItem.getIdentifier());
    }

    public HashMap<String, PapyrusReadingStep> getSteps() {
        return mSteps;
    }

    @Override
    public boolean isRelatedToItem(CloudItem item) {
        if (mItem.getIdentifier().equals(item.getIdentifier())) {
            return true;
        }
        else {
            return false;
        }
    }

}
