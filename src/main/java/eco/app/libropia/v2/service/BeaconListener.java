/*
 * Callback that receives the previous and the current beacon as a pair.
 */
package eco.app.libropia.v2.service;

import org.altbeacon.beacon.Beacon;

public interface BeaconListener {
	
	
	// 이전비콘, 현재비콘을 전달한다.
	void onBeaconProcess(Beacon prevBeacon, Beacon currentBeacon);
}
