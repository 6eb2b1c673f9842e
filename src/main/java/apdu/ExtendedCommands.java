/*
 * Adds longer frames in which byte 2 is always 0x04 (INS_CTRL_A0) after the instruction byte. Two
 * builders place p1 and p2 before the payload and p3 and p4 after it. Two others carry only the
 * payload. As in BaseCommands, an empty payload leaves the sized array all zeros.
 */
package apdu;

public class ExtendedCommands extends BaseCommands{
    public static final int HEADER_LEN2 = 4;
    public static final byte INS_CTRL_A0 = (byte)0x04;
    public static final byte INS_CTRL_A1 = (byte)0xA0;
    public static final byte INS_CTRL_A2 = (byte)0xA1;
    public static final byte INS_CTRL_A3 = (byte)0xA2;
    public static final byte INS_CTRL_A4 = (byte)0xA3;
    public static final byte INS_CTRL_A5 = (byte)0xA4;
    public static final byte INS_CTRL_A6 = (byte)0xA5;
    
       
    /**
     * Layout is cla, INS_CTRL_A2 (0xA1), 0x04, p1, p2, buf, p3, p4, so the length is buf.length +
     * 7. buf {0x11} gives 8 bytes with p3 at index 6.
     */
    public static byte[] buildCommandA0(byte cla, byte p1, byte p2, byte[] buf, byte p3, byte p4){    
        byte[] ret=new byte[buf.length+HEADER_LEN2+3];
        if(buf.length>0){
            ret[0]=cla;
            ret[1]=INS_CTRL_A2;
            ret[2]=INS_CTRL_A0;
            ret[3]=p1;
            ret[4]=p2;
            for(int i=0; i<buf.length; i++){
                ret[i+5]=buf[i];
            }
            ret[buf.length+5]=p3;
            ret[buf.length+6]=p4;
        } 
        return ret;      
    }


    /**
     * Same layout as buildCommandA0, but byte 1 is INS_CTRL_A1 (0xA0).
     */
    public static byte[] buildCommandA1(byte cla, byte p1, byte p2, byte[] buf, byte p3, byte p4){    
        byte[] ret=new byte[buf.length+HEADER_LEN2+3];
        if(buf.length>0){
            ret[0]=cla;
            ret[1]=INS_CTRL_A1;
            ret[2]=INS_CTRL_A0;
            ret[3]=p1;
            ret[4]=p2;
            for(int i=0; i<buf.length; i++){
                ret[i+5]=buf[i];
            }
            ret[buf.length+5]=p3;
            ret[buf.length+6]=p4;
        } 
        return ret;      
    }
    
    /**
     * Frame is cla, INS_CTRL_A4 (0xA3), 0x04, then buf. HEADER_LEN2 - 1 makes the length
     * buf.length + 3.
     */
    public static byte[] buildCommandA2(byte cla, byte[] buf){    
        byte[] ret=new byte[buf.length+HEADER_LEN2-1];
        if(buf.length>0){
            ret[0]=cla;
            ret[1]=INS_CTRL_A4;
            ret[2]=INS_CTRL_A0;
            for(int i=0; i<buf.length; i++){
                ret[i+3]=buf[i];
            }            
        }
        return ret;      
    }    

    /**
     * Same as buildCommandA2, with INS_CTRL_A3 (0xA2) in byte 1.
     */
    public static byte[] buildCommandA3(byte cla, byte[] buf){    
        byte[] ret=new byte[buf.length+HEADER_LEN2-1];
        if(buf.length>0){
            ret[0]=cla;
            ret[1]=INS_CTRL_A3;
            ret[2]=INS_CTRL_A0;
            for(int i=0; i<buf.length; i++){
                ret[i+3]=buf[i];
            }            
        }
        return ret;      
    }    
}
