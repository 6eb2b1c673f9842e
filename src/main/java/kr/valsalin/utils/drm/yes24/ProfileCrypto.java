package kr.valsalin.utils.drm.yes24;

import android.app.Activity;

import dorlato.drm.client.IdsClientApi;

import eco.app.libropia.v2.common.util.LibropiaUtil;

/**
 * IDS 클라이언트 API 의 안드로이드 구현: 프로파일 키와 로그인의 sys-info 에 쓰이는 기기 정보를 준다.
 */
public class ProfileCrypto extends IdsClientApi {

	private final Activity activity;

	public ProfileCrypto(Activity activity) {
		this.activity = activity;
	}

	/**
	 * 기기 정보: 앱이 기기를 가리키는 데 쓰는 기기 id (ANDROID_ID).
	 */
	@Override
	public String _getAndroidDeviceInfo() {
		return LibropiaUtil.getOriginDeviceId(activity);
	}
}
