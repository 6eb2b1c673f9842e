/*
 * Public string fields for one download request, set and read directly by callers, with no methods
 * or checks.
 */
package eco.app.libropia.v2.ebook.model;

public class AladinDownloadInfo
{
    public String user_id; 
    public String drmHmac; 
    public String ebookId; 
    public String lib_id; 
    public String returnContentType; 
    public String returnPath; 
    public String sellerURL; 
    public String returnUuid; 
    public String lib_drm_seller_seq;
}
