/*
 * Static store for the board's address and port, shared by ConfigIP and MainActivity; the address
 * stays null until the scan stores one.
 */
package obbetra.ash.smarthome;

public class StatsData {
    private static String ipAddress;
    private static int portNo;

    public static String getIpAddress(){
        return ipAddress;
    }
    public static void setIpAddress(String ipAdd){
        ipAddress = ipAdd;
    }
    public static int getPortNo(){
        return portNo;
    }
    public static void setPortNo(int port){
        portNo = port;
    }
}
