/*
 * Filters a list of libraries with string coordinates down to those inside a 5 km-wide distance
 * band from the current position and returns them as LibInfoVO entries sorted by distance.
 * getCalculatedLibList computes each great-circle distance with distance, keeps libraries that
 * fall in the band, copies their service flags, formats the distance to one decimal, and sorts the
 * result with DistanceCompare.
 */
package eco.app.libropia.v2.lib.add;

import android.content.Context;

import eco.app.libropia.v2.AppResources;
import eco.app.libropia.v2.common.util.LibropiaLog;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.lib.model.LibInfoVO;
import eco.app.libropia.v2.lib.model.LibLatLngVO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class LibDistanceCalc {
	private Context context = null;
	private ArrayList<LibLatLngVO> mLibList;
	
	public LibDistanceCalc(Context context, ArrayList<LibLatLngVO> mLibList) {
		this.mLibList = mLibList;
		this.context = context;
	}
	
	/**
	 * Spherical law of cosines: the central angle in degrees times 60 gives nautical miles, times
	 * 1.1515 statute miles. 'K' converts to kilometres, 'N' to nautical miles, and any other unit
	 * leaves statute miles.
	 */
	public double distance(double lat1, double lon1, double lat2, double lon2, char unit) {
		double theta = lon1 - lon2;
		// The cosine is clamped to [-1, 1] because rounding can push it slightly outside, which
		// would make acos return NaN for identical or opposite points.
		double dist = Math.acos(Math.max(-1.0, Math.min(1.0, Math.sin(deg2rad(lat1)) * Math.sin(deg2rad(lat2)) + Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2)) * Math.cos(deg2rad(theta)))));
		dist = rad2deg(dist);
		dist = dist * 60 * 1.1515;
		if (unit == 'K') { // 킬로미터
			dist = dist * 1.609344;
		} else if (unit == 'N') { // Nautical Mile(해상.항공용 거리단위)
			dist = dist * 0.8684;
		}
		return dist;
	}
	
	// Decimal degrees을 Radians로 변환
	// : Radians는 각이 호와 같은 길이일 때의 Degrees 각이다.
	public double deg2rad(double deg) {
		return (deg * Math.PI / 180.0);
	}
	
	// Radians을 Decimal degrees로 변환
	public double rad2deg(double rad) {
		return (rad * 180 / Math.PI);
	}
	
	//시설별 거리값 계산 시작
	public ArrayList<LibInfoVO> getCalculatedLibList(String currentLat, String currentLon, String distance) {
		// The band is (distance - 5, distance] km: "10" keeps libraries farther than 5 and at most
		// 10 km away, and a null or blank value means (0, 5]. A non-integer string makes
		// Integer.valueOf throw NumberFormatException.
		if (distance == null || (distance != null && distance.trim().length() == 0)) {
			distance = "5";
		}
		String disPerFive = String.valueOf(Integer.valueOf(distance).intValue() - 5);
		if (this.mLibList == null || (this.mLibList != null && this.mLibList.size() == 0)) 
			return new ArrayList<>();
		
		ArrayList<LibInfoVO> calLibList = new ArrayList<>();
		for (int i = 0; i < this.mLibList.size(); i++) {
			LibInfoVO libInfo = new LibInfoVO();

			String libraryCode = this.mLibList.get(i).getLibraryCode();
			String libraryName = this.mLibList.get(i).getLibraryName();
			String installLatitude = this.mLibList.get(i).getLibraryLatitude();
			String installLongitude = this.mLibList.get(i).getLibraryLongitude();

			String joinYn = this.mLibList.get(i).getIsJoinYn();
			String ebookServiceYn = this.mLibList.get(i).getIsEbookServiceYn();
			String seatServiceYn = this.mLibList.get(i).getIsSeatServiceYn();
			String unitedYn ="";
			unitedYn = this.mLibList.get(i).getIsUnitedYn();
			String searchYn = this.mLibList.get(i).getIsSearchYn();

			//계산된 거리
			if(installLatitude.length() != 0 && installLongitude.length() != 0) {
				// Reached only when both coordinates are non-empty; libraries missing either are
				// skipped entirely.
				double desLatitude = Double.valueOf(installLatitude);
				double desLongitude = Double.valueOf(installLongitude);
				double calDistance = distance(Double.valueOf(currentLat), Double.valueOf(currentLon), desLatitude, desLongitude,
						'K');
				if (Double.valueOf(disPerFive) < calDistance && Double.valueOf(distance) >= calDistance) { 
					String calStr = String.valueOf(calDistance);
					int index = calStr.indexOf('.');
					// Keeps one decimal digit without rounding: 3.4567 becomes "3.4".
					if (index != -1) { 
						calStr = calStr.substring(0, index + 2);
					}
					
					libInfo.setLibCode(libraryCode);
					libInfo.setLibName(libraryName);
					libInfo.setCertifyId("N");
					
					libInfo.setYnUnited(unitedYn);
					libInfo.setYnAgree(joinYn);
					libInfo.setYnBookSearch(searchYn);
					libInfo.setYnSeat(seatServiceYn);
					
					libInfo.setIsTempCardUseYn("N");
					libInfo.setDistanceDetail(calStr);
					
					libInfo.setIsEbookCertifyYn(ebookServiceYn);
					libInfo.setIsWifiCertifyYn("N");
					libInfo.setIsSmsAuthUseYn("N");
					libInfo.setYnEbook(ebookServiceYn);

					// Fills the lib_add_url string resource with the user id and the library code.
					libInfo.setAddUrl(this.context.getString(AppResources.string.lib_add_url, LibropiaUtil.getUserId(context, true, false), libraryCode));

					calLibList.add(libInfo);
				}
			}
		}
		
		return getDistanceSort(calLibList);
	}

	/**
	 * The number of libraries with a latitude and longitude, that is every library that some band
	 * of getCalculatedLibList lists.
	 */
	public int getLocatedLibCount() {
		int count = 0;
		if (this.mLibList != null) {
			for (int i = 0; i < this.mLibList.size(); i++) {
				if (this.mLibList.get(i).getLibraryLatitude().length() != 0 && this.mLibList.get(i).getLibraryLongitude().length() != 0) {
					count++;
				}
			}
		}
		return count;
	}

	public ArrayList<LibInfoVO> getDistanceSort(ArrayList<LibInfoVO> list){
		// Sorts the list in place and returns the same list object.
		Collections.sort(list, new DistanceCompare());
		return list;
	}

	public class DistanceCompare implements Comparator<Object> {
		@Override
		public int compare(Object o1, Object o2) {
			int retval = 0;

			// Compares the formatted distance strings as text, then library names when they are
			// equal; e.g. "2.3" precedes "4.1". Any exception, such as from a null field, is
			// logged and the pair counts as equal.
			LibInfoVO left = (LibInfoVO)o1;
			LibInfoVO right = (LibInfoVO)o2;

			try {
				//거리순으로 정렬
				retval = left.getDistanceDetail().compareTo(right.getDistanceDetail());
				
				//거리가 동일한 경우 도서관명으로 정렬
				if(retval == 0) {
					retval = left.getLibName().compareTo(right.getLibName());
				}
			}catch (Exception e) {
				LibropiaLog.show(e.getMessage());
			}
			return retval;
		}
	}
}
