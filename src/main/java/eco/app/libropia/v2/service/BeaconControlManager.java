/*
 * Tracks a previous and a current beacon for one shared listener and reports the pair to it when
 * both are set, both carry the expected first identifier, and the two differ. Each call to
 * setPrevBeacon or setCurrentBeacon runs the check again, so setting both fields in turn can
 * notify the listener twice for the same pair. clearBeacon resets both to null, so no pair is
 * reported until both are set again.
 */
package eco.app.libropia.v2.service;

import eco.app.libropia.v2.common.util.LibropiaLog;
import eco.app.libropia.v2.common.variable.GlobalVariable;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.altbeacon.beacon.Beacon;

public class BeaconControlManager {
	private static BeaconControlManager sInstance;
	private BeaconListener listener;
	private boolean isBeaconProcessing = false;
	public static Beacon lastDectectBeacon;
	private Beacon currentBeacon = null;
 	private Beacon prevBeacon = null;
	
	private BeaconControlManager(BeaconListener listener) {
		this.listener = listener;
		
	}

	// 이전비콘과 현재비콘이 모두 A1200001-EABC-9876-D001-E00000000001 이고 서로 다른 경우 리스너 호출
	private void beaconCheck() {
		if(getPrevBeacon() != null && getCurrentBeacon() != null && getCurrentBeacon().getId1().toString().equalsIgnoreCase("A1200001-EABC-9876-D001-E00000000001")
			&& getPrevBeacon().getId1().toString().equalsIgnoreCase("A1200001-EABC-9876-D001-E00000000001") && !(getCurrentBeacon().equals(getPrevBeacon()))) {
			listener.onBeaconProcess(this.getPrevBeacon(), this.getCurrentBeacon());
		}
	}
	
	/**
	 * Creates the shared instance on the first call; the listener passed then is kept, and the
	 * listener argument of every later call is ignored.
	 */
	public static BeaconControlManager getInstance(BeaconListener listener) {
		if (sInstance == null) {
			sInstance = new BeaconControlManager(listener);
		}
		
		return sInstance;
	}
	
	public void clearBeacon(){
		this.currentBeacon = null;
		this.prevBeacon = null;
	}
	
	@Override
	public boolean equals(Object o) {
		if(!(o instanceof Beacon)) {
			return false;
		}
		Beacon b = (Beacon)o;
		return (b.getId1().toString().equals(this.currentBeacon.getId1().toString()) && b.getId2().toString().equals(this.currentBeacon.getId2().toString()) && b.getId3().toString().equals(this.currentBeacon.getId3().toString()));
	}
	

	public Beacon getCurrentBeacon() {
		return currentBeacon;
	}
	public Beacon getPrevBeacon() {
		return prevBeacon;
	}
	
	
	
	public boolean isBeaconProcessing() {
		return isBeaconProcessing;
	}
	
	
	public void setCurrentBeacon(Beacon currentBeacon) {
		this.currentBeacon = currentBeacon;
		// 마지막으로 비콘을 감지한 시간 기록
		GlobalVariable.LAST_BEACON_DETECT_TIME = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(System.currentTimeMillis()));
		LibropiaLog.show(GlobalVariable.LAST_BEACON_DETECT_TIME);
		
		// 이전 / 현재 비콘 비교, 동일하면 패스
		beaconCheck();
	}
	

	public void setIsBeaconProcessing(boolean isBeaconProcessing) {
	}
	
	public void setPrevBeacon(Beacon prevBeacon) {
		this.prevBeacon = prevBeacon;
		
		// 이전 / 현재 비콘 비교, 동일하면 패스
		beaconCheck();
	}
}
