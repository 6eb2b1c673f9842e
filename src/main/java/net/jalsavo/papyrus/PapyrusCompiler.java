/*
 * Connects the app's books, pages and file lists to the SBML parser and compiler. Each static
 * entry point creates a fresh instance, stores the font factory and resource loader, and builds
 * environment variables describing the physical screen and orientation. It then hands a page
 * layout or screen spec to Compiler. The instance is also the Compiler and object-helper delegate,
 * answering file-text, image-size, length and font queries. Node-specific queries can be answered
 * only while getObjectSize runs, because it sets that context around
 * PapyrusObjectView.getSizeForType and clears it afterwards. Failures are returned as null.
 */
package net.jalsavo.papyrus;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import net.jalsavo.papyrus.PapyrusBook.Orientation;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.basekit.StringUtils;
import net.jalsavo.papyrus.sbml.Book;
import net.jalsavo.papyrus.sbml.BookCompileParams;
import net.jalsavo.papyrus.sbml.Compiler;
import net.jalsavo.papyrus.sbml.Document;
import net.jalsavo.papyrus.sbml.FontSpec;
import net.jalsavo.papyrus.sbml.LengthResolver;
import net.jalsavo.papyrus.sbml.Node;
import net.jalsavo.papyrus.sbml.ObjectHelper;
import net.jalsavo.papyrus.sbml.Page;
import net.jalsavo.papyrus.sbml.PageCompileParams;
import net.jalsavo.papyrus.sbml.Parser;
import net.jalsavo.papyrus.sbml.PropMap;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Sbml;
import net.jalsavo.papyrus.sbml.ScreenSpec;
import net.jalsavo.papyrus.sbml.Section;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusCompiler implements Compiler.Delegate, PapyrusObjectHelper.Impl {
	
	private PapyrusFontFactory mFontFactory;
	private PapyrusResourceLoader mResourceLoader;
	private boolean mLandscape;
	private boolean mTwoSided;
	/**
	 * The next three fields are non-null only while getObjectSize is measuring an object;
	 * getProperty, resolveLength and getFontSpec read them.
	 */
	private LengthResolver mLengthResolver;
	private Node mObjectNode;
	private PropMap mObjectProps;
	/**
	 * Created lazily on the first non-image measurement and reused for the rest of this compiler's
	 * life.
	 */
	private PapyrusObjectHelper mObjectHelper;
	
	////
	
	public static Page compilePage(PapyrusBook book, String sectionId, String documentName, Size pageSize) {
		return new PapyrusCompiler().compilePage_(book, sectionId, documentName, pageSize);
	}
	
	public static Page compilePage(PapyrusPage page, String sectionId, Size pageSize) {
		return new PapyrusCompiler().compilePage_(page, sectionId, pageSize);
	}
	
	public static Page compilePage(String fileName, PapyrusFontFactory fontFactory, PapyrusResourceLoader resourceLoader, HashMap<String, String> variables, Size pageSize) {
		return new PapyrusCompiler().compilePage_(new String[] { fileName }, fontFactory, resourceLoader, variables, pageSize);
	}

	public static Page compilePage(String[] files, PapyrusFontFactory fontFactory, PapyrusResourceLoader resourceLoader, HashMap<String, String> variables, Size pageSize) {
		return new PapyrusCompiler().compilePage_(files, fontFactory, resourceLoader, variables, pageSize);
	}
	
	/**
	 * Returns null when no section in the document has the given id. Environment variables are
	 * always built for portrait here.
	 */
	protected Page compilePage_(PapyrusBook book, String sectionId, String documentName, Size pageSize) {
		Document document = getDocumentForBook(book, documentName);
		Section section = document.findSectionById(sectionId);
		if (section != null) {
			mFontFactory = book.getFontFactory();
			mResourceLoader = book.getResourceLoader();
			// The resource loader must be set before compiling, because the delegate callbacks
			// read files and image sizes through it.
			PropMap envVars = getEnvVarsForLandscape(false);
			Compiler c = new Compiler(this, Float.parseFloat(book.getSbmlVersion()), mFontFactory, envVars);
			return c.compilePage(section, getPageLayoutForPageSize(pageSize));
		}
		return null;
	}
	
	/**
	 * Same as the book variant, but the document comes from the page and the SBML version from
	 * Sbml rather than from the book.
	 */
	protected Page compilePage_(PapyrusPage page, String sectionId, Size pageSize) {
		Document document = page.getImpl().getDocument();
		Section section = document.findSectionById(sectionId);
		if (section != null) {
			mFontFactory = page.getFontFactory();
			mResourceLoader = page.getResourceLoader();
			PropMap envVars = getEnvVarsForLandscape(false);
			Compiler c = new Compiler(this, Float.parseFloat(Sbml.getSbmlVersion()), mFontFactory, envVars);
			return c.compilePage(section, getPageLayoutForPageSize(pageSize));
		}
		return null;
	}

	protected Page compilePage_(String[] files, PapyrusFontFactory fontFactory, PapyrusResourceLoader resourceLoader, HashMap<String, String> variables, Size pageSize) {
		mFontFactory = fontFactory;
		mResourceLoader = resourceLoader;

		ScreenSpec screen = getScreenSpecForPageSize(pageSize);
		PageCompileParams params = new PageCompileParams(files, screen);
		// Base page properties are merged into the compile parameters' property map.
		params.props.putAll(PapyrusPage.getBaseProperties());

		PropMap envVars = getEnvVarsWithVariables(variables);
		Compiler c = new Compiler(this, Float.parseFloat(Sbml.getSbmlVersion()), mFontFactory, envVars);
		return c.compilePage(params);
	}
	
	public static Book compileBook(PapyrusBook book, Orientation orientation) {
		return new PapyrusCompiler().compileBook_(book, orientation);
	}
	
	/**
	 * Falls back to the book's default document when the name is null, empty or not found.
	 */
	private Document getDocumentForBook(PapyrusBook book, String documentName) {
		if (documentName != null && documentName.length() > 0) {
			Document document = book.getDocumentNamed(documentName);
			return (document != null) ? document : book.getDocument();
		}
		return book.getDocument();
	}
	
	private PropMap getEnvVarsForLandscape(boolean landscape) {
		Size screen = BaseKit.getRealScreenSize();
		// Width is the shorter side and height the longer, so the values do not depend on the
		// current rotation.
		float screenWidth = Math.min(screen.width, screen.height);
		float screenHeight = Math.max(screen.width, screen.height);

		// 画面サイズ情報の変数を渡す
		double scr_w = (screenWidth / BaseKit.getScreenDPI());
		double scr_h = (screenHeight / BaseKit.getScreenDPI());
		// The diagonal is taken from the unrounded width and height, so it must be computed before
		// those are rounded below. Example: 1080x1920 px at 480 dpi gives 2.25 by 4.0 inches, and
		// the diagonal 4.589 rounds to 4.6.
		double scr_size = (int)((Math.sqrt(Math.pow(scr_w, 2) + Math.pow(scr_h, 2)) * 10) + 0.5) / (double)10; // 小数点以下2桁を四捨五入で求める.
		scr_w = (int)((screenWidth / BaseKit.getScreenDPI() * 100) + 0.5 )/(double)100;//小数点以下3桁を四捨五入で求める.
		scr_h = (int)((screenHeight / BaseKit.getScreenDPI() * 100) + 0.5 )/(double)100;//小数点以下3桁を四捨五入で求める.

		PropMap envVars = new PropMap();
		// Tablets report "iPad" and phones "iPhone".
		envVars.put("DEVICE", (BaseKit.isTablet() ? "iPad" : "iPhone"));
		envVars.put("ORIENTATION", (landscape ? "landscape" : "portrait"));
        envVars.put("OS", "Android");
		// Example: 4.0 / 2.25 is written as "1.777778", because %f prints six decimals.
		envVars.put("SCREEN_RATIO", String.format("%f", Math.max(scr_w, scr_h) / Math.min(scr_w, scr_h)));
		envVars.put("SCREEN_SIZE", String.format("%f", scr_size));
		envVars.put("SCREEN_WIDTH", String.format("%f", scr_w));
		envVars.put("SCREEN_HEIGHT", String.format("%f", scr_h));
		
		return envVars;
	}
	
	private PropMap getEnvVarsForOrientation(Orientation orientation) {
		return getEnvVarsForLandscape(orientation == Orientation.LANDSCAPE ? true : false);
	}
	
	/**
	 * The orientation is read from the caller's variables; only the exact value "landscape" counts
	 * as landscape. The variables are then merged last, so they override any computed entry with
	 * the same key.
	 */
	private PropMap getEnvVarsWithVariables(HashMap<String, String> variables) {
		String orientation = BKHashMap.getStringForKey(variables, "ORIENTATION");
		PropMap envVars = getEnvVarsForLandscape(BKString.safeString(orientation).equals("landscape") ? true : false);
		envVars.putAll(variables);
		return envVars;
	}
	
	/**
	 * Orders the physical screen sides by orientation. Example: a 1080x1920 screen gives 1920x1080
	 * for landscape and 1080x1920 otherwise.
	 */
	private Size getLayoutSizeForOrientation(Orientation orientation) {
		Size screen = BaseKit.getRealScreenSize();
		float screenWidth;
		float screenHeight;
		if (orientation == Orientation.LANDSCAPE) {
			screenWidth = Math.max(screen.width, screen.height);
			screenHeight = Math.min(screen.width, screen.height);
		} else {
			screenWidth = Math.min(screen.width, screen.height);
			screenHeight = Math.max(screen.width, screen.height);
		}
		return new Size(screenWidth, screenHeight);
	}
	
	private Page.Layout getPageLayoutForPageSize(Size pageSize) {
		Page.Layout layout = new Page.Layout();
		layout.width = pageSize.width;
		layout.height = pageSize.height;
		layout.statusBarHeight = BaseKit.getStatusBarHeight();
		layout.edgeBottom = BaseKit.getScreenEdgeBottom();
		return layout;
	}
	
	private ScreenSpec getScreenSpecForPageSize(Size pageSize) {
		ScreenSpec screen = new ScreenSpec();
		screen.width = pageSize.width;
		screen.height = pageSize.height;
		// The scale is fixed at 1.0. dpFactor is the pixel count of one dp.
		screen.density = BaseKit.getDisplayMetrics().densityDpi;
		screen.scale = 1.0f;
		screen.dpFactor = DisplayUtils.DP2PX(1.0f);
		screen.statusBarHeight = BaseKit.getStatusBarHeight();
		screen.edgeBottom = BaseKit.getScreenEdgeBottom();
		return screen;
	}
	
	public static Document parseDocument(String[] files, PapyrusBook book, Orientation orientation) {
		return new PapyrusCompiler().parseDocument_(files, book, orientation);
	}
	
	/**
	 * Compiles the whole book for one orientation, using that orientation's font factory.
	 * Parameters are loaded from book.bon under the resource path; if that fails, the error is
	 * logged and null is returned.
	 */
	protected Book compileBook_(PapyrusBook book, Orientation orientation) {
		mFontFactory = book.getFontFactoryForOrientation(orientation);
		mResourceLoader = book.getResourceLoader();
		
		String pathForBon = BKString.getStringByAppendingPathComponent(book.getResourcePath(), "book.bon");
		ArrayList<String> layoutNames = PapyrusBook.getLayoutNamesForOrientation(orientation);
		Size layoutSize = getLayoutSizeForOrientation(orientation);
		ScreenSpec screenSpec = getScreenSpecForPageSize(layoutSize);
		BookCompileParams params = BookCompileParams.load(pathForBon, layoutNames, screenSpec);
		if (params == null) {
			Log.e("PapyrusBook", "failed to load book information from: '" + book.getIdentifier() + "'");
			return null;
		}
		
		params.props.putAll(PapyrusBook.getBaseProperties());

		// All six margins and gutters are scaled only when the scale differs from exactly 1.0.
		// Example: scale 0.8 turns a top margin of 20 into 16.
		if (book.getMarginScale() != 1.0f) {
			Book.Layout layout = params.layout;
			layout.pageMarginTop *= book.getMarginScale();
			layout.pageMarginBottom *= book.getMarginScale();
			layout.pageMarginLeft *= book.getMarginScale();
			layout.pageMarginRight *= book.getMarginScale();
			layout.pageGutterLeft *= book.getMarginScale();
			layout.pageGutterRight *= book.getMarginScale();
			params.layout = layout;
		}

		PropMap envVars = getEnvVarsForOrientation(orientation);
		Compiler c = new Compiler(this, Float.parseFloat(book.getSbmlVersion()), mFontFactory, envVars);
		Book result = c.compileBook(params);
		
		// On compile failure the layout names tried are logged, joined with commas, and null is
		// returned.
		if (result == null) {
			ArrayList<String> files = new ArrayList<String>();
            for (String layout : layoutNames) {
				files.add(layout);
            }
			Log.e("PapyrusBook", "book compilation failed [" + StringUtils.joinValues(files, ", ") + "]");
			return null;
		}

		return result;
	}

	////
	
	@Override
	public PapyrusFontFactory getFontFactory() {
		return mFontFactory;
	}

	@Override
	public Rect getBoundary() {
		return new Rect(0, 0, 0, 0);
	}

	@Override
	public String getTextWithContentsOfFileNamed(Parser parser, String fileName) {
		// Returns null when the name does not resolve to a resource path.
		String path = mResourceLoader.getResourcePathWithName(fileName);
		return (path != null) ? mResourceLoader.getStringWithContentsOfFile(path) : null;
	}
	
	@Override
	public String getProperty(String name) {
		// Valid only during getObjectSize, while mObjectProps is set.
		return mObjectProps.get(name);
	}
	
	@Override
	public Size getImageSize(String name) {
		return mResourceLoader.getSizeForImageNamed(name, mLandscape, mTwoSided);
	}
	
	@Override
	public float resolveLength(String length, String pctDimension) {
		// Resolves the length relative to the node currently being measured.
		return mLengthResolver.resolveLength(mObjectNode, length, pctDimension);
	}
	
	@Override
    public FontSpec getFontSpec() {
		return ObjectHelper.makeFontSpec(mObjectNode, mObjectProps);
	}
	
    @Override
    public Size getObjectSize(Compiler compiler, Rect boundary, LengthResolver resolver, Node node, String type, PropMap props) {
    	if (type.equals("sbml:image")) {
    		String imageUrl;
    		if (type.charAt(0) == 'b') {
    			imageUrl = props.get("image");
    		} else {
    			imageUrl = props.get("filename");
    		}
    		return getImageSize(imageUrl);
    	}
    	
    	if (mObjectHelper == null) {
    		mObjectHelper = new PapyrusObjectHelper(this);
    	}
    	mLengthResolver = resolver;
    	mObjectNode = node;
    	mObjectProps = props;
    	Size size = PapyrusObjectView.getSizeForType(type, mObjectHelper, boundary);
    	mLengthResolver = null;
    	mObjectNode = null;
    	mObjectProps = null;
    	return size;
    }
    
    @Override
    public Size getObjectOutline(Compiler compiler, String type, PropMap props, boolean forceAA, Vector<Float> adjustValues) {
    	return null;
    }
	
	////
	
	protected Document parseDocument_(String[] files, PapyrusBook book, Orientation orientation) {
		mFontFactory = book.getFontFactory();
		mResourceLoader = book.getResourceLoader();

		Parser parser = new Parser(this, Float.parseFloat(book.getSbmlVersion()));
		return parser.parseFiles(files, new PropMap(PapyrusBook.getBaseProperties()), getEnvVarsForOrientation(orientation));
	}
}
