/*
 * Keeps a position within an ordered list of sync blocks, which can be moved by identifier, by
 * time within a media, to the first block, or to the next block. There are two cursors:
 * mCurrentBlock holds the result of the latest move and becomes null when that move finds nothing,
 * while mLastBlock keeps the latest non-null block and is where moveToNextBlock steps from. The
 * list passed in is kept as is and returned by getBlocks.
 */
package net.jalsavo.papyrus;

import java.util.ArrayList;

import net.jalsavo.papyrus.basekit.BKArrayList;

@SuppressWarnings("unused")
public class PapyrusMediaSyncher {

    protected ArrayList<PapyrusMediaSyncBlock> mBlocks;

    private PapyrusMediaSyncBlock mCurrentBlock;
    /**
     * Starts at the first block, so the first moveToNextBlock goes to index 1 rather than 0.
     */
    private PapyrusMediaSyncBlock mLastBlock;

    public PapyrusMediaSyncher(ArrayList<PapyrusMediaSyncBlock> blocks) {
        mBlocks = blocks;

        // 첫 번째 블록으로 초기화한다.
        if (mBlocks.size() > 0) {
            mLastBlock = mBlocks.get(0);
        }
    }

    /**
     * This is a linear scan that returns the first match, and identifier must be non-null because
     * it is the receiver of equals.
     */
    private PapyrusMediaSyncBlock queryBlockForIdentifier(String identifier) {
        for (PapyrusMediaSyncBlock block : mBlocks) {
            if (identifier.equals(block.getIdentifier())) {
                return block;
            }
        }
        return null;
    }

    /**
     * When intervals overlap for the same media, list order decides which block is returned.
     */
    private PapyrusMediaSyncBlock queryBlockForTime(long time, String mediaName) {
        for (PapyrusMediaSyncBlock block : mBlocks) {
            if (mediaName.equals(block.getMediaName()) && block.containsTime(time)) {
                return block;
            }
        }
        return null;
    }

    public ArrayList<PapyrusMediaSyncBlock> getBlocks() {
        return mBlocks;
    }

    public PapyrusMediaSyncBlock getCurrentBlock() {
        return mCurrentBlock;
    }

    public PapyrusMediaSyncBlock getFirstBlock() {
        if (mBlocks.size() > 0) {
            return mBlocks.get(0);
        } else {
            return null;
        }
    }

    public int getIndexOfBlock(PapyrusMediaSyncBlock block) {
        return mBlocks.indexOf(block);
    }

    public PapyrusMediaSyncBlock getLastBlock() {
        return mLastBlock;
    }

    public void moveToBlockForIdentifier(String identifier) {
        PapyrusMediaSyncBlock block = queryBlockForIdentifier(identifier);
        if (block != null) {
            mLastBlock = block;
        }
        mCurrentBlock = block;
    }

    public void moveToFirstBlock() {
        PapyrusMediaSyncBlock block = null;
        if (mBlocks.size() > 0) {
            block = mBlocks.get(0);
        }

        if (block != null) {
            mLastBlock = block;
        }

        mCurrentBlock = block;
    }

    public void moveToNextBlock() {
        // Integer.MAX_VALUE - 1 marks the case of no last block, which sends nextIndex to 0. For
        // example, with the last block at index 2 of 3, nextIndex is 3 and no block is found, so
        // the current block becomes null while the last block stays at index 2, and repeated calls
        // keep yielding null.
        int index = (mLastBlock != null ? BKArrayList.getIndexOfObject(mBlocks, mLastBlock): Integer.MAX_VALUE - 1);

        int nextIndex = (index != Integer.MAX_VALUE - 1 ? index + 1 : 0);

        PapyrusMediaSyncBlock block = null;
        if (mBlocks.size() > nextIndex) {
            block = mBlocks.get(nextIndex);
        }

        if (block != null) {
            mLastBlock = block;
        }

        mCurrentBlock = block;
    }

    /**
     * A time outside every block of that media clears the current block but keeps the last block,
     * so moveToNextBlock still resumes from it.
     */
    public void setTimeForMediaName(long time, String mediaName) {
        PapyrusMediaSyncBlock block = queryBlockForTime(time, mediaName);
        if (block != null) {
            mLastBlock = block;
        }
        mCurrentBlock = block;
    }
}
