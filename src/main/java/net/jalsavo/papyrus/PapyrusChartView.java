/*
 * Shows a chart whose data comes from a JSON text resource named by the object's "filename"
 * property. setObject only stores that name. Each activation then reads the text through the
 * delegate's resource loader and parses it with Jackson into a map. The "labels" and "datasets"
 * entries, plus "type" and "options", go to the BKChartView that initSubviews creates, so
 * loadChart relies on that child view already existing. A static registry maps plugin type strings
 * to classes.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKChartView;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

@SuppressWarnings("unused")
public class PapyrusChartView extends PapyrusObjectView {

    /**
     * Static registry shared by every instance, created on the first registration, so any lookup
     * made before a registration returns null.
     */
    private static HashMap<String, Class> sClassMap;
    
    /**
     * Registering a second class for the same plugin type replaces the first.
     */
    public static void registerObjectClassForType(Class objectClass, String pluginType) {
		if (sClassMap == null) {
			sClassMap = new HashMap<>();
		}
		sClassMap.put(pluginType, objectClass);
	}

	public static Class getObjectClassForType(String pluginType) {
		return ((sClassMap != null) ? sClassMap.get(pluginType) : null);
	}
	
	/**
	 * Reports a zero size whatever the helper and boundary are.
	 */
	public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect boundary) {
		return new Size(0.0f, 0.0f);
	}
    
    private String mFilename;
    protected BKChartView mChartView;
    
    public PapyrusChartView(Context context, Rect frame) { super(context, frame); }
    
    @Override
    protected void didActivate() {
        super.didActivate();
        // With no filename set yet, activation leaves the chart empty.
        if (mFilename != null) loadChart();
    }
    
    @Override
    protected void didDeactivate() {
        super.didDeactivate();
    }

    public String getFilename() {
        return mFilename;
    }
    
    @Override
    protected void initSubviews() {
        super.initSubviews();
        mChartView = new BKChartView(getContext(), getBounds());
        mChartView.setAutoresizingMask(18);
        // A transparent chart background lets this object view's own background show through.
        mChartView.setBackgroundColor(Color.TRANSPARENT);
        addView(mChartView);
    }
    
    public void loadChart() {
        final HashMap<String,Object> chartData = loadChartData();
        
        // Null (no file text or a parse failure) and an empty map both leave the chart as it was.
        if (chartData != null && chartData.size() > 0) {
            ArrayList labels = BKHashMap.getArrayForKey(chartData, "labels");
            ArrayList datasets = BKHashMap.getArrayForKey(chartData, "datasets");
            String type = BKHashMap.getStringForKey(chartData, "type");
            HashMap<String,Object> options = BKHashMap.getDictionaryForKey(chartData, "options");
            
            // Only labels and datasets go into the data map; type and options are passed as
            // separate arguments.
            HashMap<String,Object> data = new HashMap<>();
            data.put("labels", labels);
            data.put("datasets", datasets);
            
            mChartView.loadWithData(data, type, options);
        }
    }
 
    /**
     * Resolves mFilename under the "Texts" resource group and returns null when the loader yields
     * no text for that path.
     */
    public HashMap<String,Object> loadChartData() {
        PapyrusResourceLoader loader = getDelegate().getResourceLoaderForObjectView(this);
        String path = loader.getResourcePathWithName(mFilename, "Texts");
        String text = loader.getStringWithContentsOfFile(path);
        if (text != null) {
            return parseText(text);
        }
        return null;
    }
    
    public void setFilename(String filename) {
        mFilename = filename;
    }
    
    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.setObject(object, helper);
        
        // Only records the name; the chart is read and drawn on the next didActivate.
        setFilename(valueForProperty("filename"));
    }

    // Private methods
    
    private HashMap<String,Object> parseText(String text) {
        ObjectMapper mapper = new ObjectMapper();
        try {
            // Any parse error, including JSON whose top level is not an object, prints the stack
            // trace and returns null, which loadChart treats as missing data.
            return mapper.readValue(text, new TypeReference<HashMap<String,Object>>() {});
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    
}
