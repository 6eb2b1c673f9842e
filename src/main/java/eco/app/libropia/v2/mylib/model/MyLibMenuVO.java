/*
 * Describes one menu entry with string ids, a name, flags, a sort key and a book count, plus the
 * int and boolean fields index, categoryClass, addCell and open. It has plain getters and setters
 * only. parentsId is stored as text, and nothing here looks up the parent entry it refers to.
 */
package eco.app.libropia.v2.mylib.model;

public class MyLibMenuVO {

    private String menuId;
    private String parentsId;
    private String name;
    private String showYn;
    private String isDefaultYn;
    private String sortNo;
    /**
     * bookCount is text, so showing or summing counts needs parsing by the caller, and a null
     * count stays null.
     */
    private String bookCount;
    /**
     * Because of primitive defaults, a new entry reports index 0, categoryClass 0, and addCell and
     * open false. These read the same as values set explicitly.
     */
    private int index;
    private int categoryClass;
    private boolean addCell;
    private boolean open;

    public String getBookCount() {
        return bookCount;
    }

    public int getCategoryClass() {
        return categoryClass;
    }

    public int getIndex() {
        return index;
    }

    public String getIsDefaultYn() {
        return isDefaultYn;
    }

    public String getMenuId() {
        return menuId;
    }

    public String getName() {
        return name;
    }

    public String getParentsId() {
        return parentsId;
    }

    public String getShowYn() {
        return showYn;
    }

    public String getSortNo() {
        return sortNo;
    }

    public boolean isAddCell() {
        return addCell;
    }

    public boolean isOpen() {
        return open;
    }

    public void setAddCell(boolean addCell) {
        this.addCell = addCell;
    }

    public void setBookCount(String bookCount) {
        this.bookCount = bookCount;
    }

    public void setCategoryClass(int categoryClass) {
        this.categoryClass = categoryClass;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setIsDefaultYn(String isDefaultYn) {
        this.isDefaultYn = isDefaultYn;
    }

    public void setMenuId(String menuId) {
        this.menuId = menuId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }

    public void setParentsId(String parentsId) {
        this.parentsId = parentsId;
    }

    public void setShowYn(String showYn) {
        this.showYn = showYn;
    }

    public void setSortNo(String sortNo) {
        this.sortNo = sortNo;
    }
}
