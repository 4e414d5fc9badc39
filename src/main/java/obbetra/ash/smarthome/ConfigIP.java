/*
 * Finds the host on the local subnet that accepts TCP connections on the configured port and
 * records it as the board's address. On a background thread, doInBackground turns the gateway's
 * packed int into dotted form, tries each address sharing its first three octets in ascending
 * order, and stores the first that answers, or "WebServerNotFound", in StatsData. The port must
 * already be in StatsData when the task starts.
 */
package obbetra.ash.smarthome;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;

public class ConfigIP extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            // params[0] must print as a decimal int, such as the gateway from DhcpInfo; anything
            // else throws NumberFormatException here.
            String ipAddress = getWebserver(intToIp(Integer.parseInt(params[0].toString())),StatsData.getPortNo());
            StatsData.setIpAddress(ipAddress);
            return "Done";
        }

    // Probes hosts .1 to .254 of the given address's subnet for one accepting connections on the port
    public  String getWebserver(String ip , int port){
        String ipSub , serverIp;
        ipSub = ip.substring(0,ip.lastIndexOf('.'));
        // When nothing answers, the loop waits through up to 254 one-second timeouts, over four
        // minutes.
        for(int i=1;i<255;i++) {
            serverIp = ipSub+"."+i;
            if (hostAvailabilityCheck(serverIp, port)) {
                return serverIp;
            }
        }
        return  "WebServerNotFound";
    }
        public boolean hostAvailabilityCheck(String serverIp, int port) {
            // Any failure counts as unavailable, whether refused, unreachable or timed out after
            // 1000 ms; the socket is closed either way.
            try (Socket s = new Socket()) {
                s.connect(new InetSocketAddress(serverIp, port), 1000);
                return  true;
            } catch (Exception e) {
                return  false;
            }

        }

        // Lowest byte of the int is the first octet of the address
        public String intToIp(int i) {
            return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF) + "." + ((i >> 24) & 0xFF);
        }


        /**
         * Any exception while fetching or cutting the reply returns "NotFound".
         */
        private String getIPAddress(String enteredURL){
            String strIpAddress = "NotFound";
            URL url;
            StringBuilder response = new StringBuilder();
            try {
                url = new URL(enteredURL);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String line;
                while ((line = rd.readLine()) != null) {
                    response.append(line);
                }

                rd.close();
                strIpAddress = response.substring(response.indexOf("IP is '")+8,response.indexOf("'."));

            } catch (Exception e) {

            }
            return strIpAddress;
        }

}
