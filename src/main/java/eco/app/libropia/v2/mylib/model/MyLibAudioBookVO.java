/*
 * Carries eight independent string values through getters and setters, with no validation or
 * derived state: two file type and info pairs, part name and number, and window height and width.
 * MyLibEbookVO keeps a list of these in its audioPlayList.
 */
package eco.app.libropia.v2.mylib.model;

public class MyLibAudioBookVO {
    /**
     * The pcFileType/pcFileInfo pair is stored separately from fileType/fileInfo. Setting one pair
     * never changes the other, so callers choose which pair to read.
     */
    private String pcFileType;
    private String pcFileInfo;
    private String fileType;
    private String fileInfo;
    private String partName;
    private String partNum;
    /**
     * Height and width are strings, so a caller that sizes a window must parse them and handle
     * null or non-numeric text itself.
     */
    private String winHeight;
    private String winWidth;

    public String getFileInfo() {
        return fileInfo;
    }

    public String getFileType() {
        return fileType;
    }

    public String getPartName() {
        return partName;
    }

    public String getPartNum() {
        return partNum;
    }

    public String getPcFileInfo() {
        return pcFileInfo;
    }

    public String getPcFileType() {
        return pcFileType;
    }

    public String getWinHeight() {
        return winHeight;
    }

    public String getWinWidth() {
        return winWidth;
    }

    public void setFileInfo(String fileInfo) {
        this.fileInfo = fileInfo;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public void setPartName(String partName) {
        this.partName = partName;
    }

    public void setPartNum(String partNum) {
        this.partNum = partNum;
    }

    public void setPcFileInfo(String pcFileInfo) {
        this.pcFileInfo = pcFileInfo;
    }

    public void setPcFileType(String pcFileType) {
        this.pcFileType = pcFileType;
    }

    public void setWinHeight(String winHeight) {
        this.winHeight = winHeight;
    }

    public void setWinWidth(String winWidth) {
        this.winWidth = winWidth;
    }
}
