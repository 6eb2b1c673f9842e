package eco.app.libropia.v2.model;

/**
 * Wraps one server call. nextwrokSuccess tells whether the request itself succeeded, while
 * resultCode and resultMsg carry the server's verdict. content and the option fields are untyped,
 * so each caller casts them to whatever its service returns.
 */
public class LibropiaDataVO {
    private Object content;
    private String resultCode;
    private String resultMsg;
    private String totalCount;

    private Object option;
    private Object option1;
    private Object option2;
    /**
     * This defaults to false, so a result never explicitly marked reads as a network failure.
     */
    private boolean nextwrokSuccess;
    private String isReturnDelayLibUseYn;
    /**
     * @return the content
     */
    public Object getContent() {
        return content;
    }
    public String getIsReturnDelayLibUseYn() {
        return isReturnDelayLibUseYn;
    }

    /**
     * @return the option
     */
    public Object getOption() {
        return option;
    }
    /**
     * @return the option1
     */
    public Object getOption1() {
        return option1;
    }

    /**
     * @return the option2
     */
    public Object getOption2() {
        return option2;
    }

    /**
     * @return the resultCode
     */
    public String getResultCode() {
        return resultCode;
    }

    /**
     * @return the resultMsg
     */
    public String getResultMsg() {
        return resultMsg;
    }

    /**
     * @return the totalCount
     */
    public String getTotalCount() {
        return totalCount;
    }

    /**
     * @return the nextwrokSuccess
     */
    public boolean isNextwrokSuccess() {
        return nextwrokSuccess;
    }

    /**
     * @param content the content to set
     */
    public void setContent(Object content) {
        this.content = content;
    }
    public void setIsReturnDelayLibUseYn(String isReturnDelayLibUseYn) {
        this.isReturnDelayLibUseYn = isReturnDelayLibUseYn;
    }


    /**
     * @param nextwrokSuccess the nextwrokSuccess to set
     */
    public void setNextwrokSuccess(boolean nextwrokSuccess) {
        this.nextwrokSuccess = nextwrokSuccess;
    }

    /**
     * @param option the option to set
     */
    public void setOption(Object option) {
        this.option = option;
    }

    /**
     * @param option the option1 to set
     */
    public void setOption1(Object option) {
        this.option1 = option;
    }

    /**
     * @param option the option2 to set
     */
    public void setOption2(Object option) {
        this.option2 = option;
    }

    /**
     * @param resultCode the resultCode to set
     */
    public void setResultCode(String resultCode) {
        this.resultCode = resultCode;
    }

    /**
     * @param resultMsg the resultMsg to set
     */
    public void setResultMsg(String resultMsg) {
        this.resultMsg = resultMsg;
    }

    /**
     * @param totalCount the totalCount to set
     */
    public void setTotalCount(String totalCount) {
        this.totalCount = totalCount;
    }
}
