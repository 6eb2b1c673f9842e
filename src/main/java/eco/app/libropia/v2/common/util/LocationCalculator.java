/*
 * Computes the great-circle bearing and distance between two latitude/longitude points given in
 * degrees, using the spherical law of cosines, and splits a distance along a bearing into east and
 * north parts. No state is kept, and clampCos holds every acos argument inside [-1, 1] so that
 * rounding cannot produce NaN.
 */
package eco.app.libropia.v2.common.util;

public class LocationCalculator {
	
	private double deg2rad(double deg)
	{
		return (deg*Math.PI/180);
	}
	
	private double rad2deg(double rad) { 
		return (rad / Math.PI * 180);
	}

	private double clampCos(double value) {
		return Math.max(-1.0, Math.min(1.0, value));
	}

	public double bearingP1toP2(double P1_latitude, double P1_longitude, double P2_latitude, double P2_longitude)
	{
		// Current position: convert latitude and longitude to radians
		double Cur_Lat_radian = P1_latitude * (Math.PI / 180);
		double Cur_Lon_radian = P1_longitude * (Math.PI / 180);
 
    	// Destination: convert latitude and longitude to radians
    	double Dest_Lat_radian = P2_latitude * (Math.PI / 180);
    	double Dest_Lon_radian = P2_longitude * (Math.PI / 180);
        
        // Angular distance in radians
        double radian_distance = 0.0;    	
        // Identical points give 0 here, and the bearing step then returns 0 instead of dividing by
        // sin(0).
        radian_distance = Math.acos(clampCos(Math.sin(Cur_Lat_radian) * Math.sin(Dest_Lat_radian) + 
        		Math.cos(Cur_Lat_radian) * Math.cos(Dest_Lat_radian) * Math.cos(Cur_Lon_radian - Dest_Lon_radian)));
        
        // Direction towards the destination (polar angle, in radians)
    	double radian_bearing = radian_distance == 0 ? 0 : Math.acos(clampCos((Math.sin(Dest_Lat_radian) - Math.sin(Cur_Lat_radian) * Math.cos(radian_distance))
    				/ (Math.cos(Cur_Lat_radian) * Math.sin(radian_distance))));
        
        double result = 0;
    	
    	// acos only yields 0 to 180 degrees, so the sign of the longitude difference picks the
    	// side: P1 (0,0) to P2 (0,-1) gives acos(0) = 90, and 360 - 90 = 270.
    	if (Math.sin(Dest_Lon_radian - Cur_Lon_radian) < 0)
    	{
    		// Destination lies to the west: measure the bearing from 360 degrees
    		double temp = radian_bearing * (180 / Math.PI);
    		temp = 360-temp;
    		result = temp;
    	}			
    	else
    	{
    		// Destination lies to the east (or on the same meridian)
    		result = radian_bearing * (180 / Math.PI);
    	}				
    	return result;
        }
 
public double getDistance(double P1_latitude, double P1_longitude, double P2_latitude, double P2_longitude, String unit) { 
	double theta = P1_longitude - P2_longitude; 
	double dist = Math.sin(deg2rad(P1_latitude)) * Math.sin(deg2rad(P2_latitude)) + Math.cos(deg2rad(P1_latitude)) * Math.cos(deg2rad(P2_latitude)) * Math.cos(deg2rad(theta)); 
	
	dist = Math.acos(clampCos(dist)); 
	dist = rad2deg(dist); 
	
	// Each degree of arc is 60 nautical miles, and multiplying by 1.1515 gives statute miles.
	// Miles are returned for any unit other than "K" (kilometres) or "N" (nautical), and a null
	// unit throws NullPointerException.
	dist = dist * 60 * 1.1515;
	
	if (unit.equals("K")) { 
		dist = dist * 1.609344; 
		} 
	else if(unit.equals("N")){ 
		dist = dist * 0.8684; 
		}
	return (dist); 
}

/**
 * The bearing is measured clockwise from north, so X is the east part: dis 10 at bearing 90 gives
 * X 10 and Y about 0.
 */
public double getX(double dis, double bearing)
{
	return dis * Math.sin( bearing*Math.PI/180 );
}
public double getY(double dis, double bearing)
{
	return dis * Math.cos( bearing*Math.PI/180 );
}


}
