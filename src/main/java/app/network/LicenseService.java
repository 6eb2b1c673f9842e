/*
 * Declares the license endpoints, one per region. Each one is a form-encoded POST of loanKey and
 * cert that returns a LoadLicenseResponse.
 */
package app.network;

import kr.valsalin.models.rest.LoadLicenseResponse;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface LicenseService {
    /**
     * Only this path lacks the /ebookPlatform prefix. Because the path starts with a slash,
     * Retrofit resolves it from the host root and drops any path in the base URL.
     */
    @FormUrlEncoded
    @POST("/Homepage/FirstLicense.do")
    Call<LoadLicenseResponse> loadLicenseCne(@Field("loanKey") String code,
                                               @Field("cert") String cert);

    /**
     * This path and the two below are identical, so the three calls differ only by the host the
     * service was built for.
     */
    @FormUrlEncoded
    @POST("/ebookPlatform/Homepage/FirstLicense.do")
    Call<LoadLicenseResponse> loadLicenseJh(@Field("loanKey") String code,
                                                 @Field("cert") String cert);

    @FormUrlEncoded
    @POST("/ebookPlatform/Homepage/FirstLicense.do")
    Call<LoadLicenseResponse> loadLicenseBp(@Field("loanKey") String code,
                                                 @Field("cert") String cert);

    @FormUrlEncoded
    @POST("/ebookPlatform/Homepage/FirstLicense.do")
    Call<LoadLicenseResponse> loadLicenseGd(@Field("loanKey") String code,
                                                 @Field("cert") String cert);
}
