package app.network;

import request.Endpoint;
import request.Param;

import kr.valsalin.models.rest.LoadLicenseResponse;

import retrofit2.Call;

public interface LicenseService {
    @Endpoint("/Homepage/FirstLicense.do")
    Call<LoadLicenseResponse> loadFirstLicense(@Param("loanKey") String code,
                                               @Param("cert") String cert);

    @Endpoint("/ebookPlatform/Homepage/FirstLicense.do")
    Call<LoadLicenseResponse> loadFirstLicenseV2(@Param("loanKey") String code,
                                                 @Param("cert") String cert);

    @Endpoint("/ebookPlatform/Homepage/FirstLicense.do")
    Call<LoadLicenseResponse> loadFirstLicenseV3(@Param("loanKey") String code,
                                                 @Param("cert") String cert);

    @Endpoint("/ebookPlatform/Homepage/FirstLicense.do")
    Call<LoadLicenseResponse> loadFirstLicenseV4(@Param("loanKey") String code,
                                                 @Param("cert") String cert);
}
