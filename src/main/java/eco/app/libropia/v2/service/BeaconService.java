/*
 * Runs a started background service that ranges nearby beacons under one UUID and turns the
 * sightings into library arrival and departure events. onStartCommand configures and binds the
 * beacon manager. onBeaconServiceConnect then installs a range notifier that reports every
 * sighting to the server and broadcasts it. After enough sightings it asks the server whether the
 * user has arrived, and it feeds listed beacons into BeaconControlManager as current and previous.
 * onBeaconProcess receives a beacon pair and sends it to the server in entry or exit order, chosen
 * by libArrival. Replies from the AsyncTasks, handled on the main thread, flip libArrival and post
 * the arrival notice or start the seat lookup behind the departure notice, while canDataLoad stops
 * a new pair request from starting while one is pending.
 */
package eco.app.libropia.v2.service;

import eco.app.libropia.v2.LibropiaApplication;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import androidx.core.app.NotificationCompat;

import eco.app.libropia.v2.LibropiaActivity;
import eco.app.libropia.v2.LibropiaData;
import eco.app.libropia.v2.AppResources;
import eco.app.libropia.v2.ShowPushActivity;
import eco.app.libropia.v2.common.http.LibropiaJsonNetwork;
import eco.app.libropia.v2.common.util.LibropiaLog;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.model.LibropiaDataVO;

import java.io.Serializable;
import java.util.Collection;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.service.RangedBeacon;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.json.JSONObject;

/**
 * onBeaconProcess is the BeaconListener callback; the BeaconConsumer methods connect the service
 * to the AltBeacon scanning service.
 */
public class BeaconService extends Service implements BeaconConsumer, BeaconListener {
	/**
	 * Null until onStartCommand runs, so onDestroy and onBeaconServiceConnect rely on a prior
	 * start.
	 */
	private BeaconManager beaconManager = null;
	
	private String TAG = "BeaconService" ;
	
	private int counter = 0 ;
	
	/**
	 * Cleared in onPreExecute of both BeasonAsyncTask and LibArrivalAsyncTask and restored when
	 * either finishes or is cancelled; onBeaconProcess only starts a pair request while it is
	 * true.
	 */
	private boolean canDataLoad = true ;
	
	/**
	 * Obtained in onStartCommand; holds the current and previous beacon and the processing flag
	 * that the range notifier consults.
	 */
	private BeaconControlManager bcm = null ;
	
	/**
	 * Read once in onCreate and sent with the sighting, arrival and seat requests, so a library
	 * change takes effect only on a new service instance.
	 */
	private String libCode = "";
	
	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients can only start this service, never bind to it.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		libCode = LibropiaUtil.getSharedData(this, this.getString(AppResources.string.last_user_use_lib_code)) ;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Both calls need bcm and beaconManager, which onStartCommand sets; destroying a service
		// that was never started would dereference null.
		bcm.clearBeacon();
		beaconManager.unbind(this);
	}

	/**
	 * this will be called when beacon data detected
	 * @param first This is first beacon at range
	 * @param second This is second beacon at range
	 */
	@Override
	public void onBeaconProcess(Beacon first, Beacon second) {
		// Clears the shared beacon state before the pair is classified, so the next ranging
		// callback starts a fresh current beacon.
		bcm.clearBeacon();
		
		// Restarts the sighting count that gates the arrival check in the range notifier.
		detectCount = 0;
		
		// the listed major/minor pairs mark outer beacons
		if((first.getId2().toString().equals("57827") && first.getId3().toString().equals("49016")) ||
				(first.getId2().toString().equals("1734") && first.getId3().toString().equals("55964")) ||
				(first.getId2().toString().equals("65213") && first.getId3().toString().equals("4995")) ||
				(first.getId2().toString().equals("8297") && first.getId3().toString().equals("4811"))){
			innerBeacon = second ;
			outerBeacon = first ;

		}else{
			outerBeacon = second ;
			innerBeacon = first ;
		}
		
		// This test assigns both fields in both branches, so it decides the outcome: second is
		// outer when its pair is listed, otherwise first is outer and second inner.
		if((second.getId2().toString().equals("57827") && second.getId3().toString().equals("49016")) ||
				(second.getId2().toString().equals("1734") && second.getId3().toString().equals("55964")) ||
				(second.getId2().toString().equals("65213") && second.getId3().toString().equals("4995")) ||
				(second.getId2().toString().equals("8297") && second.getId3().toString().equals("4811"))){
			outerBeacon = second ;
			innerBeacon = first ;
		}else{
			innerBeacon = second ;
			outerBeacon = first ;
		}

		// While a request is in flight canDataLoad is false and the pair is dropped rather than
		// queued.
		if (canDataLoad && outerBeacon != null && innerBeacon != null) {
			if(!libArrival){
				inFlag = true ;
				// Before arrival the pair is sent outer first, i.e. in the order of walking in.
				new BeaconService.BeasonAsyncTask().execute(
						outerBeacon.getId2().toString(), outerBeacon.getId3().toString(),
						innerBeacon.getId2().toString(), innerBeacon.getId3().toString());
			}else{
				outFlag = true ;
				// After arrival the order is reversed, inner first, matching a walk out.
				new BeaconService.BeasonAsyncTask().execute(
						innerBeacon.getId2().toString(), innerBeacon.getId3().toString(),
						outerBeacon.getId2().toString(), outerBeacon.getId3().toString()   );
			}
		}
	}

	/**
	 * Set by onBeaconProcess and reset to null after each IN or OUT reply is applied.
	 */
	private Beacon outerBeacon = null;
	private Beacon innerBeacon = null;
	
	private Beacon firstBeacon = null ;
	
	private boolean inFlag = false ;
	private boolean outFlag = false ;
	/**
	 * True between an IN reply and the following OUT reply; it picks the pair order and whether an
	 * OUT reply has any effect.
	 */
	private boolean libArrival = false ;

	private Messenger messenger = null ;
	
	@Override
	public void onBeaconServiceConnect() {		
		
		Handler handler = new Handler(getApplicationContext().getMainLooper());
        
		// The notifier runs for each ranging cycle of the region started below.
		beaconManager.setRangeNotifier(new RangeNotifier() {
			@Override
			public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
				
				// A cycle with no beacons does nothing, so detectCount is not reset by gaps in
				// detection.
				if(beacons.size() > 0){
					
					detectCount++;
					nDetectCount = 0;

					// Takes the first element in the collection's order; nothing here sorts by
					// RSSI or distance.
					firstBeacon = beacons.toArray(new Beacon[]{})[0] ;

					// Caps the count at 10: a value of 11 drops back to 10, so after a reset it
					// takes at most five empty-free cycles less than the cap to fall below the
					// arrival threshold of 6 again.
					if(detectCount > 10){
						detectCount--;
					}

					// Publishes the latest sighting app-wide through LibropiaUtil.
					LibropiaUtil.setCurrentBeacon(firstBeacon);
					
					// serviceName is appended with no separator, so the base URL resource must
					// already end where a query parameter can start.
					StringBuffer requestAddress = new StringBuffer( BeaconService.this.getString(AppResources.string.url_libropia_web) ) ;
					
					requestAddress.append("serviceName=MB_25_03_03_SERVICE" ) ;
					requestAddress.append("&deviceNumber=" + LibropiaUtil.getOriginDeviceId(BeaconService.this)) ;
					requestAddress.append("&libCode=" + libCode ) ;
					requestAddress.append("&uuid=" + firstBeacon.getId1().toString()) ;
					requestAddress.append("&major=" + firstBeacon.getId2().toString()) ;
					requestAddress.append("&minor=" + firstBeacon.getId3().toString());
					requestAddress.append("&rssi=" + firstBeacon.getRssi());
					requestAddress.append("&accuracy=" + firstBeacon.getDistance());
					requestAddress.append("&deviceType=003") ;
					
					LibropiaJsonNetwork jNetwork = new LibropiaJsonNetwork() ;
					// Every non-empty cycle reports the first beacon, its RSSI and distance; the
					// return value is not used.
					jNetwork.getJsonData(requestAddress.toString()) ;
					
					// Receivers of this action read the beacon from the "beacons" extra as a
					// Serializable.
					Intent intent = new Intent("eco.app.libropia.beacon.detect");
		    		intent.putExtra("beacons", (Serializable)firstBeacon);    		    	    		
		    		sendBroadcast(intent);   
							
					LibropiaLog.show( "beacon : " + beacons.toString() );
					
					for( int index = 0; index < beacons.toArray().length; index++ ) {
						
						LibropiaLog.show( " beacon : " + firstBeacon.getRssi());
					}
					
					// Before arrival nothing below runs until six non-empty cycles have been
					// counted since the last reset; e.g. counts 1 to 5 return here and count 6
					// starts the arrival check.
					if( !libArrival ) {
						
						if( detectCount >= 6 ) {
							
							inFlag = true ;
							
							// No canDataLoad check here, so each further cycle at count 6 or more
							// starts another check until an IN reply sets libArrival or resets
							// detectCount.
							new LibArrivalAsyncTask().execute() ;
						}
						else {
							
							return ;
						}
					}
					
					if( !bcm.isBeaconProcessing()) { //if beacon is processing, do not process this beacon data
						
						if( bcm.getCurrentBeacon() == null ) { //if current beacon is null
							
							// Readings with RSSI 0 are skipped and never become the current
							// beacon.
							if( beacons.toArray(new Beacon[]{})[0].getRssi() != 0 ) {

								Beacon sBeacon = beacons.toArray(new Beacon[]{})[0];
								// Only these eleven major/minor pairs can become current; the
								// first four are the same pairs onBeaconProcess treats as outer.
								if ((sBeacon.getId2().toString().equals("57827") && sBeacon.getId3().toString().equals("49016")) ||
										(sBeacon.getId2().toString().equals("1734") && sBeacon.getId3().toString().equals("55964")) ||
										(sBeacon.getId2().toString().equals("65213") && sBeacon.getId3().toString().equals("4995")) ||
										(sBeacon.getId2().toString().equals("8297") && sBeacon.getId3().toString().equals("4811")) ||
										(sBeacon.getId2().toString().equals("46962") && sBeacon.getId3().toString().equals("58118")) ||
										(sBeacon.getId2().toString().equals("54811") && sBeacon.getId3().toString().equals("15446")) ||
										(sBeacon.getId2().toString().equals("54827") && sBeacon.getId3().toString().equals("8279")) ||
										(sBeacon.getId2().toString().equals("56653") && sBeacon.getId3().toString().equals("44982")) ||
										(sBeacon.getId2().toString().equals("58871") && sBeacon.getId3().toString().equals("15528")) ||
										(sBeacon.getId2().toString().equals("60036") && sBeacon.getId3().toString().equals("29301")) ||
										(sBeacon.getId2().toString().equals("63735") && sBeacon.getId3().toString().equals("56408"))) {

									bcm.setCurrentBeacon(sBeacon);
								}
							}
							
						}
						else if( bcm.getCurrentBeacon() != null ) { //if current beacon is not null
							
							// A sighting equal to the current beacon leaves the state unchanged,
							// so the previous beacon only moves when a different listed beacon is
							// seen.
							if( !bcm.getCurrentBeacon().equals(beacons.toArray(new Beacon[]{})[0]) ) {
								
								if( beacons.toArray(new Beacon[]{})[0].getRssi() != 0 ) {

									Beacon sBeacon = beacons.toArray(new Beacon[]{})[0];
									if ((sBeacon.getId2().toString().equals("57827") && sBeacon.getId3().toString().equals("49016")) ||
											(sBeacon.getId2().toString().equals("1734") && sBeacon.getId3().toString().equals("55964")) ||
											(sBeacon.getId2().toString().equals("65213") && sBeacon.getId3().toString().equals("4995")) ||
											(sBeacon.getId2().toString().equals("8297") && sBeacon.getId3().toString().equals("4811")) ||
											(sBeacon.getId2().toString().equals("46962") && sBeacon.getId3().toString().equals("58118")) ||
											(sBeacon.getId2().toString().equals("54811") && sBeacon.getId3().toString().equals("15446")) ||
											(sBeacon.getId2().toString().equals("54827") && sBeacon.getId3().toString().equals("8279")) ||
											(sBeacon.getId2().toString().equals("56653") && sBeacon.getId3().toString().equals("44982")) ||
											(sBeacon.getId2().toString().equals("58871") && sBeacon.getId3().toString().equals("15528")) ||
											(sBeacon.getId2().toString().equals("60036") && sBeacon.getId3().toString().equals("29301")) ||
											(sBeacon.getId2().toString().equals("63735") && sBeacon.getId3().toString().equals("56408"))) {
										// The old current is saved as previous before being
										// replaced; reversing these two calls would make both the
										// same beacon.
										bcm.setPrevBeacon(bcm.getCurrentBeacon());
										bcm.setCurrentBeacon(sBeacon);
									}
								}
							}
						}
					}
				}
			}
		});
	
		try {
			// Null second and third identifiers match any major and minor under the configured
			// UUID; if the call throws, the error is logged and no ranging starts.
			beaconManager.startRangingBeaconsInRegion(new Region("test", Identifier.parse(BeaconService.this.getString(AppResources.string.ys_beacon_uuid)), null, null));
		}
		catch (RemoteException e) {
			LibropiaLog.show( e.getMessage() );
		}
	}

	/**
	 * Asks the server for the seat still allotted to the user and, if there is one, posts a
	 * departure notice that leads to ShowPushActivity.
	 */
	private class BeaconOutAsyncTask extends AsyncTask<Beacon, Integer, LibropiaDataVO > {
		
		@Override
		protected LibropiaDataVO doInBackground(Beacon... beacons ) {
				
			StringBuffer requestAddress = new StringBuffer( BeaconService.this.getString(AppResources.string.url_libropia_web) );
			// Sends library code, user id and library user number only; no beacon data goes with
			// this request.
			requestAddress.append("serviceName=MB_25_01_12_SERVICE" ) ;
			requestAddress.append("&libCode="+libCode) ;
			requestAddress.append("&userId=" + LibropiaUtil.getUserId(BeaconService.this, true, true)) ;	
			requestAddress.append("&encryptFromId=Y") ;
			requestAddress.append("&userNo="+LibropiaUtil.getUserLibNumber(BeaconService.this, libCode));
			requestAddress.append("&deviceType=003") ;
			
			LibropiaDataVO beaconData = LibropiaData.getBeaconProcessData(requestAddress.toString()) ;
			
    		return beaconData;
    	}
		
		@Override
	    protected void onPostExecute(LibropiaDataVO result) {
	        super.onPostExecute(result);
	        
	        if( result != null ) {
	            	            
	            // The reply content is expected to be a JSONObject; any other type would fail this
	            // cast.
	            JSONObject holeObject = (JSONObject)result.getContent();
	            
	            if( holeObject != null ) {          
		            
		            // optString yields an empty string for a missing key, so absent fields produce
		            // blank text rather than null.
		            String roomNo = holeObject.optString("RoomNo");
		            String roomName = holeObject.optString("RoomName");
		            String seatNo = holeObject.optString("SeatNo");
		            String seatName = holeObject.optString("SeatName"); 
		            
		            String allotStartTime = holeObject.optString("AllotStartTime");
		            String allotEndTime = holeObject.optString("AllotEndTime"); 
		            
		            String outButtonServiceURL = holeObject.optString("SeatOutServiceUrl");
		            String extendServiceURL = holeObject.optString("SeatExtendServiceUrl");
		            
		            String firstBrk = roomName + " " + seatName + "번 좌석";
					String secondBrk = "시작시간 : " + allotStartTime;
					String thirdBrk = "종료시간 : " + allotEndTime;
		            		            		            
		            // An empty allot start time is read as no seat in use, and no notice is
		            // posted.
		            if( allotStartTime.trim().length() != 0 ) {
		            	
		            	String titleString = "도서관 떠남 알림";
		            	String contentString = "배정중인 좌석이 있습니다. 끌어서 정보 보기";
		            	
		            	// Only the stored value "N", in any case, turns notices off; any other
		            	// value, empty included, leaves them on.
		            	if( !LibropiaUtil.getSharedData(BeaconService.this,
		            			BeaconService.this.getString(AppResources.string.show_libropia_push_use)).equalsIgnoreCase("N") ) {
		            		
			            	NotificationManager optOutNotification = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
	
			        		Intent optOutIntent = new Intent(BeaconService.this, ShowPushActivity.class);

					  		Bundle extras = new Bundle();  
				    	  	// ShowPushActivity gets the action "libOut" plus room, seat and
				    	  	// display text through these extras.
				    	  	extras.putString("action", "libOut");
				    	  	extras.putString("roomNo", roomNo);
				    	  	extras.putString("seatNo", seatNo);
				    	  	extras.putString("seatName", seatName);
				    	  			
				    	  	extras.putString("title", "이용중인 열람실 정보가 있습니다." ) ;
				    	  	extras.putString("content", firstBrk + "\n" +
				    	  								secondBrk + "\n" +
				    	  								thirdBrk + "\n\n" +
				    	  								BeaconService.this.getString(AppResources.string.msg_exit, seatName) ) ;	    	    
				    	  
				    	  	optOutIntent.putExtras(extras) ;
	
			        		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and
			        		// replaces its extras, so the latest seat info is what the tap opens.
			        		PendingIntent optOutPendingIntent = PendingIntent.getActivity(BeaconService.this, 0, optOutIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
							 
			        		NotificationCompat.Builder optNotiBuilder = new NotificationCompat.Builder(BeaconService.this, LibropiaApplication.channelIdLib);
			        			
		        			NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle(); 
		        			style.setSummaryText("퇴실처리 하시려면 터치해 주세요") ;
		        			style.addLine("이용중 열람실 정보"); 
		        			style.addLine(firstBrk) ;
		        			style.addLine(secondBrk) ;
		        			style.addLine(thirdBrk) ;
		        			optNotiBuilder.setStyle(style) ;
			        		optNotiBuilder.setSmallIcon( AppResources.drawable.icon_libropia_app ) ;
			        		optNotiBuilder.setTicker(titleString);		        		
			        		optNotiBuilder.setWhen(System.currentTimeMillis());
			        		optNotiBuilder.setContentTitle("도서관을 나갔습니다");
			        		optNotiBuilder.setContentText(contentString);
			        		// 3 combines the default sound and vibration flags, and priority 2 is
			        		// the highest notification priority.
			        		optNotiBuilder.setDefaults(3) ;
			        		optNotiBuilder.setContentIntent( optOutPendingIntent ) ;
			        		optNotiBuilder.setAutoCancel(true) ;
			        		optNotiBuilder.setPriority(2) ;
		            		        		
			        		// Id 11 differs from the arrival notice id 111, so the departure
			        		// notice does not replace an arrival notice still shown.
			        		optOutNotification.notify( 11, optNotiBuilder.build() );	
		            	}
		            }		           
	            }
	        }
	    }
	}
	
	/**
	 * Counts non-empty ranging cycles, kept between 0 and 10 by the cap in the notifier.
	 */
	private int detectCount = 0 ;
	private int nDetectCount = 0 ;
	
	/**
	 * Resets detectCount and looks up the seat still allotted, for the departure notice. It is
	 * called when an OUT reply ends the arrival state.
	 */
	private void libOutNotification( )
	{			
		// Resetting here means a later arrival check needs six new sightings after leaving.
		detectCount = 0 ;
		new BeaconOutAsyncTask().execute() ;
	}
		
    
	/**
	 * Sends an ordered beacon pair to the server, whose MoveInOut reply drives the arrival and
	 * departure state.
	 */
	private class BeasonAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO > {
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Runs on the main thread before the request, blocking further pair requests from
			// onBeaconProcess.
			canDataLoad = false ;
		}

		@Override
		protected LibropiaDataVO doInBackground(String ... beaconStr ) {
            
			LibropiaDataVO beaconData = null;    
			
			if (beaconStr != null) {
				
				StringBuffer requestAddress = new StringBuffer( BeaconService.this.getString(AppResources.string.url_libropia_web) ) ;
				requestAddress.append("serviceName=MB_25_03_02_SERVICE" ) ;
				requestAddress.append("&userId=" + LibropiaUtil.getUserId(BeaconService.this, true, true)) ;
				requestAddress.append("&encryptFromId=Y") ;
				requestAddress.append("&userNo="+LibropiaUtil.getUserLibNumber(BeaconService.this, libCode)) ;
				requestAddress.append("&uuid=" + BeaconService.this.getString(AppResources.string.ys_beacon_uuid)) ;
				// Indexes 0 to 3 must be present; onBeaconProcess always passes four strings.
				requestAddress.append("&firstMajor="+beaconStr[0]) ;
				requestAddress.append("&firstMinor="+beaconStr[1]) ;
				requestAddress.append("&secondMajor=" + beaconStr[2]) ;
				requestAddress.append("&secondMinor=" + beaconStr[3]) ;
				requestAddress.append("&deviceType=003") ;
				                
            	beaconData = LibropiaData.getBeaconProcessData(requestAddress.toString());                
            }
			
    		return beaconData;
    	}

		/**
		 * Both cancel overloads restore canDataLoad, since onPostExecute is not called for a
		 * cancelled task.
		 */
		@Override
		protected void onCancelled(LibropiaDataVO result) {
			super.onCancelled(result);

			canDataLoad = true;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();

			canDataLoad = true;
		}
		
		@Override
	    protected void onPostExecute(LibropiaDataVO result) {
	        super.onPostExecute(result);
	        
	        // Restored before the reply is checked, so even a null result lets the next pair
	        // through.
	        canDataLoad = true;
	        
	        if( result != null ) {
	            	            
	            JSONObject holeObject = (JSONObject)result.getContent();

				if (holeObject != null) {

					// A missing MoveInOut becomes an empty string, which matches neither IN nor
					// OUT and changes nothing.
					String moveInOut = holeObject.optString("MoveInOut");

					if (!LibropiaUtil.getSharedData(BeaconService.this,
							BeaconService.this.getString(AppResources.string.show_libropia_push_use)).equalsIgnoreCase("N")) {

						String titleString = "";
						String contentString = "";

						if (moveInOut.equalsIgnoreCase("IN")) {

							// A repeated IN reply while already arrived posts no second notice but
							// still clears the pair below.
							if (!libArrival) {

								inFlag = false;

								NotificationManager inNotification = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

								Intent inIntent = new Intent(BeaconService.this, LibropiaActivity.class);
								PendingIntent inPendingIntent = PendingIntent.getActivity(BeaconService.this, 0, inIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

								NotificationCompat.Builder inNotiBuilder = new NotificationCompat.Builder(BeaconService.this, LibropiaApplication.channelIdLib);

								titleString = "도서관 도착 알림";
								contentString = "앱을 실행하시려면 터치해 주세요";

								inNotiBuilder.setSmallIcon(AppResources.drawable.icon_libropia_app);
								inNotiBuilder.setTicker(titleString);
								inNotiBuilder.setWhen(System.currentTimeMillis());
								inNotiBuilder.setContentTitle("도서관에 도착하였습니다");
								inNotiBuilder.setContentText(contentString);
								inNotiBuilder.setDefaults(3);
								inNotiBuilder.setContentIntent(inPendingIntent);
								inNotiBuilder.setAutoCancel(true);

								inNotification.notify(111, inNotiBuilder.build());

								libArrival = true;
							}

							outerBeacon = null;
							innerBeacon = null;

						} else if (moveInOut.equalsIgnoreCase("OUT")) {

							// An OUT reply before any arrival is ignored and leaves the pair in
							// place.
							if (libArrival) {

								outFlag = false;

								libArrival = false;
								// libArrival is cleared before the seat lookup starts, so the next
								// pair goes out in entry order.
								libOutNotification();

								outerBeacon = null;
								innerBeacon = null;
							}
						}
					} else if (moveInOut.equalsIgnoreCase("IN")) {

						// With push notices off the arrival and the departure are kept as above,
						// without the arrival notice; the departure's seat notice checks the
						// setting itself.
						libArrival = true;
						outerBeacon = null;
						innerBeacon = null;
					} else if (moveInOut.equalsIgnoreCase("OUT") && libArrival) {

						libArrival = false;
						libOutNotification();
						outerBeacon = null;
						innerBeacon = null;
					}
				}
	        }
	    }
	}
	
	
	/**
	 * Asks the server, without any beacon ids, whether the user has arrived at the library; the
	 * range notifier starts it after six sightings.
	 */
	private class LibArrivalAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO > {
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			canDataLoad = false;
		}

		@Override
		protected LibropiaDataVO doInBackground(String ... beaconStr ) {
            
			LibropiaDataVO beaconData = null;    
			
			// execute() with no arguments passes an empty array, not null, so the request is
			// always built.
			if (beaconStr != null) {
				
				StringBuffer requestAddress = new StringBuffer( BeaconService.this.getString(AppResources.string.url_libropia_web) ) ;
				requestAddress.append("serviceName=MB_25_03_05_SERVICE" ) ;
				requestAddress.append("&userId=" + LibropiaUtil.getUserId( BeaconService.this, true, true )) ;
				requestAddress.append("&encryptFromId=Y" ) ;
				requestAddress.append("&userNo="+LibropiaUtil.getUserLibNumber( BeaconService.this, libCode ) ) ;
				requestAddress.append("&libCode="+libCode) ;
				requestAddress.append("&deviceType=003") ;
				
            	beaconData = LibropiaData.getBeaconProcessData(requestAddress.toString());                
            }
			
    		return beaconData;
    	}

		@Override
		protected void onCancelled(LibropiaDataVO result) {
			super.onCancelled(result);

			canDataLoad = true;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();

			canDataLoad = true;
		}
		
		@Override
	    protected void onPostExecute(LibropiaDataVO result) {
	        super.onPostExecute(result);
	        
	        canDataLoad = true;
	        
	        if( result != null ) {
	            	            
	            JSONObject holeObject = (JSONObject)result.getContent();

				if (holeObject != null) {

					// Only an IN reply is handled; OUT or an empty value leaves libArrival
					// untouched.
					String moveInOut = holeObject.optString("MoveInOut");

					if (!LibropiaUtil.getSharedData(BeaconService.this,
							BeaconService.this.getString(AppResources.string.show_libropia_push_use)).equalsIgnoreCase("N")) {

						String titleString = "";
						String contentString = "";

						if (moveInOut.equalsIgnoreCase("IN")) {

							if (!libArrival) {

								inFlag = false;

								NotificationManager inNotification = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

								Intent inIntent = new Intent(BeaconService.this, LibropiaActivity.class);
								PendingIntent inPendingIntent = PendingIntent.getActivity(BeaconService.this, 0, inIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

								NotificationCompat.Builder inNotiBuilder = new NotificationCompat.Builder(BeaconService.this, LibropiaApplication.channelIdLib);

								titleString = "도서관 도착 알림";
								contentString = "앱을 실행하시려면 터치해 주세요";

								inNotiBuilder.setSmallIcon(AppResources.drawable.icon_libropia_app);
								inNotiBuilder.setTicker(titleString);
								inNotiBuilder.setWhen(System.currentTimeMillis());
								inNotiBuilder.setContentTitle("도서관에 도착하였습니다");
								inNotiBuilder.setContentText(contentString);
								inNotiBuilder.setDefaults(3);
								inNotiBuilder.setContentIntent(inPendingIntent);
								inNotiBuilder.setAutoCancel(true);

								inNotification.notify(111, inNotiBuilder.build());

								libArrival = true;
							}

							// Resetting the count after an IN reply stops the notifier from
							// starting more arrival checks from stale sightings.
							detectCount = 0;
							outerBeacon = null;
							innerBeacon = null;
						}
					} else if (moveInOut.equalsIgnoreCase("IN")) {

						// With push notices off the arrival is kept as above, without its notice.
						libArrival = true;
						detectCount = 0;
						outerBeacon = null;
						innerBeacon = null;
					}
				}
	        }
	    }
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start command fetches bcm and the manager again before binding.
        bcm = BeaconControlManager.getInstance(this);
        	
        beaconManager = BeaconManager.getInstanceForApplication(this);
    	     
		// The layout matches the prefix bytes 0 to 3, then reads a 16-byte first identifier, two
		// 2-byte identifiers used as major and minor, and a power byte at 24.
		beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("m:0-3=4c000215,i:4-19,i:20-21,i:22-23,p:24-24"));
		
		// Sightings older than one second drop out of the averaged samples, so RSSI and distance
		// follow recent readings.
		RangedBeacon.setSampleExpirationMilliseconds(1000L) ;
		
		beaconManager.setBackgroundMode(true);
		// A one-second scan with zero pause between scans keeps the background scan running
		// continuously.
		beaconManager.setBackgroundScanPeriod(1000L);
        beaconManager.setBackgroundBetweenScanPeriod(0L);
        
        try {
			
			// Applies the new periods to a running scanner; a RemoteException is only logged.
			beaconManager.updateScanPeriods();
	    }
		catch (RemoteException e) {
			
			LibropiaLog.show( e.getMessage() );
		}
        
        // Binding leads the library to call onBeaconServiceConnect, which installs the notifier
        // and starts ranging.
        beaconManager.bind(this);    
                
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Stores msg.obj as the messenger; a message whose obj is not a Messenger would throw on the
	 * cast.
	 */
	private class BeaconHandler extends Handler {
	    @Override
	    public void handleMessage(Message msg) {
	        messenger = (Messenger)msg.obj;
	    }
	}
}
