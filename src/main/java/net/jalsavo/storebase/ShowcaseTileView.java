/*
 * Adapts a tile grid to the index-based cell interface the showcase uses, translating each cell
 * call to the matching tile call. Flat indexes are converted to tile index paths where the grid
 * needs them. When no path exists, scroll calls do nothing, view lookup returns null and index
 * lookup returns NotFound. Every cell reports the same tile size.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.util.AttributeSet;

import net.jalsavo.papyrus.basekit.BKTileView;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.IndexSet;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class ShowcaseTileView extends BKTileView 
	implements ShowcaseObjectView.ShowcaseObjectViewImpl 
{
    public ShowcaseTileView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ShowcaseTileView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShowcaseTileView(Context context) {
        super(context);
    }
    
    public ShowcaseTileView(Context context, Rect bounds) {
    	super(context, bounds);
    }
	
	//
	// BKTileView
	//
	
	@Override
	public void deleteCellAtIndex(int index, boolean animated) {
		this.deleteTileAtIndex(index, animated);
	}

	@Override
	public void deleteCellsAtIndexes(IndexSet indexes, boolean animated) {
		this.deleteTilesAtIndexes(indexes, animated);
	}
	
	@Override
	public Size getCellSize() {
		return this.getTileSize();
	}

	@Override
	public BKView getContentView() {
		// Exposes the scroll view inherited from the tile view as the content view.
		return mScrollView;
	}
	
	/**
	 * Estimates how many cells to request next: when rows are unbounded (zero) and tiles have
	 * height, ceil(bounds height / tile height) screens' worth of rows times 3 times the column
	 * count, and symmetrically for unbounded columns. For example, height 480, tile height 120 and
	 * 4 columns give 4 * 3 * 4 = 48. A zero tile size in the open direction, or neither count
	 * being zero, falls back to 16.
	 */
	@Override
    public int getDefaultMoreCount() {
    	if (this.getNumberOfRows() == 0 && this.getTileSize().height > 0) {
    		return ((int)Math.ceil(this.getBounds().height / this.getTileSize().height)) * 3 * this.getNumberOfColumns();
    	} else if (this.getNumberOfColumns() == 0 && this.getTileSize().width > 0) {
    		return ((int)Math.ceil(this.getBounds().width / this.getTileSize().width)) * 3 * this.getNumberOfRows();
    	}
    	
    	return 16;
    }
    
	@Override
    public int getIndexOfCell(ShowcaseViewCell cell) {
		IndexPath indexPathForCell = this.getIndexPathForCell(cell);
		if (indexPathForCell != null) {
			return this.getIndexForTileAtIndexPath(indexPathForCell);
		}
		
		return BaseKit.NotFound;
    }
	
	@Override
	public int getNumberOfCells() {
		return this.getNumberOfTiles();
	}

	@Override
	public Size getSizeForCellAtIndex(int index) {
		return this.getTileSize();
	}

	@Override
	public ShowcaseViewCell getViewForCellAtIndex(int index) {
		// Indexes with no tile index path yield null.
		IndexPath indexPath = this.getIndexPathForTileAtIndex(index);
		if (indexPath != null) {
			return (ShowcaseViewCell)this.getCellForTileAtIndexPath(indexPath);
		}
		
		return null;
	}
	
    @Override
    protected void initAttributes() {
    	super.initAttributes();
    	this.setAutoresizingMask(18);
    }
    
	@Override
	public void insertCellAtIndex(int index, boolean animated) {
		this.insertTileAtIndex(index, animated);
	}

	@Override
	public void insertCellsAtIndexes(IndexSet indexes, boolean animated) {
		this.insertTilesAtIndexes(indexes, animated);
	}

	
	@Override
	public void scrollCellAtIndexToBottom(int index, boolean animated) {
		IndexPath indexPath = this.getIndexPathForTileAtIndex(index);
		if (indexPath != null) {
			this.scrollTileAtIndexPathToBottom(indexPath, animated);
		}
	}

	@Override
	public void scrollCellAtIndexToCenter(int index, boolean animated) {
		IndexPath indexPath = this.getIndexPathForTileAtIndex(index);
		if (indexPath != null) {
			this.scrollTileAtIndexPathToCenter(indexPath, animated);
		}
	}

	@Override
	public void scrollCellAtIndexToTop(int index, boolean animated) {
		IndexPath indexPath = this.getIndexPathForTileAtIndex(index);
		if (indexPath != null) {
			this.scrollTileAtIndexPathToTop(indexPath, animated);
		}
	}
	
	@Override
	public void scrollCellAtIndexToVisible(int index, boolean animated) {
		IndexPath indexPath = this.getIndexPathForTileAtIndex(index);
		if (indexPath != null) {
			this.scrollTileAtIndexPathToVisible(indexPath, animated);
		}
	}
	
	@Override
	public void scrollToBottom() {
		// Always animated; scrollToTop below does the same.
		this.scrollToBottomAnimated(true);
	}
	
	@Override
	public void scrollToTop() {
		this.scrollToTopAnimated(true);
	}
	
	@Override
	public void release() {
		super.release();
	}
	
	@Override
	public void unloadOffscreenCells() {
		this.unloadOffscreenTiles();
	}
}
