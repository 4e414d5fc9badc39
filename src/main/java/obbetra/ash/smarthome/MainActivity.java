/*
 * Lets the user switch four outputs of a board on the local network and read their states.
 * onCreate fixes the port and starts ConfigIP on the DHCP gateway address, and each handler then
 * rebuilds the base URL from StatsData. Toggles pass "/pin=1" plus a two-digit code to
 * ConnectToNetworkActivity without waiting. Status reads pass "/pin=2" plus the code and wait on
 * get() for the reply before setting the matching switch. The codes are 10 for the fan, 11 tube,
 * 12 hall bulb and 13 gallery bulb.
 */
package obbetra.ash.smarthome;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import java.util.concurrent.ExecutionException;

public class MainActivity extends AppCompatActivity {

    /**
     * Rebuilt from StatsData before every request, so it follows whatever address is stored.
     * Concatenation writes "null" when none is stored yet, hence the checks before sending.
     */
    static String urlEsp8266;
    WifiManager wifiManager;
    DhcpInfo dhcpInfo;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
           setConfigInBackground();
        }

        public  void setConfigInBackground(){
            // Must be stored before the task starts, because ConfigIP reads the port on its
            // background thread.
            StatsData.setPortNo(333);
            wifiManager= (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // The gateway is a packed int with the first octet in its low byte, the layout intToIp
            // expects.
            dhcpInfo = wifiManager.getDhcpInfo();
            // The result arrives asynchronously. Until the scan stores an address, StatsData's
            // address is null and the controls send nothing.
            new ConfigIP().execute(dhcpInfo.gateway);

        }

    /**
     * Reads the hall bulb's state, code 12, into its switch.
     */
    public void viewStatusB1(View view) {
        TextView lblStatus  = findViewById(R.id.lblStatus);
        lblStatus.setText("Updating status..");
        loadInitialStatus("12");
        lblStatus.setText("Status updated..");
    }


    /**
     * Code 13, the gallery bulb.
     */
    public void viewStatusB2(View view) {
        TextView lblStatus  = findViewById(R.id.lblStatus);
        lblStatus.setText("Updating status..");
        loadInitialStatus("13");
        lblStatus.setText("Status updated..");
    }

    /**
     * Code 11, the tube.
     */
    public void viewStatusTube(View view) {
        TextView lblStatus  = findViewById(R.id.lblStatus);
        lblStatus.setText("Updating status..");
        loadInitialStatus("11");
        lblStatus.setText("Status updated..");
    }

    /**
     * Code 10, the fan.
     */
    public void viewStatusFan(View view) {
        TextView lblStatus = findViewById(R.id.lblStatus);
        lblStatus.setText("Updating status..");
        loadInitialStatus("10");
        lblStatus.setText("Status updated..");
    }

    /**
     * Sends "/pin=112", the toggle prefix 1 followed by the hall bulb's code 12, without awaiting
     * the reply.
     */
    public void toggleHallBulb(View view) {
        urlEsp8266 = "http://"+StatsData.getIpAddress()+":"+StatsData.getPortNo();
        TextView lblStatus  = findViewById(R.id.lblStatus);
        if (!addressFound(view))
            return;
        new ConnectToNetworkActivity().execute(urlEsp8266+"/pin=112");
        lblStatus.setText("Hall bulb clicked....");
    }

    /**
     * Pauses the calling thread for two seconds whatever the task's state; an interrupt prints its
     * trace and ends the pause early.
     */
    private  void waitForTaskToFinish(AsyncTask task){
        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }

    // Until the scan stores an address, a toggle sends nothing and its switch goes back.
    private boolean addressFound(View toggled) {
        if (StatsData.getIpAddress() != null)
            return true;
        ((Switch) toggled).toggle();
        ((TextView) findViewById(R.id.lblStatus)).setText("Searching for the board..");
        // False makes the calling handler return before sending.
        return false;
    }

    /**
     * Blocks its caller on get() until ConnectToNetworkActivity finishes, then sets the switch for
     * pinNo from the reply. For example "12" requests "/pin=212", and a reply containing "HIGH"
     * checks the hall bulb switch. Codes outside 10 to 13 still send a request but change no
     * switch.
     */
    public void loadInitialStatus(String pinNo){

        // Stays at this value if get() is interrupted or the task fails. A reply with neither state
        // leaves the switch as it is.
        String r = "Not executed";
        urlEsp8266 = "http://"+StatsData.getIpAddress()+":"+StatsData.getPortNo();
        // With no stored address the method returns before any request, leaving every switch
        // unchanged.
        if (StatsData.getIpAddress() == null)
            return;
        try {
            // Run beside the scan's task, not queued behind it on the serial executor.
            r = new ConnectToNetworkActivity().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlEsp8266+"/pin=2"+pinNo).get().toString();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        // Replies are matched by substring; one containing both words is treated as LOW in the
        // cases below.
        if (!r.contains("LOW") && !r.contains("HIGH"))
            return;

        switch (pinNo) {
            case "10":
            {
                Switch switchFan = findViewById(R.id.switchFan);
                // "LOW" sets the switch off, "HIGH" on.
                if(r.contains("LOW"))
                    switchFan.setChecked(false);
                else
                    switchFan.setChecked(true);
                break;
            }
            case "11":
            {
                Switch switchTube = findViewById(R.id.switchTube);
                if (r.contains("LOW"))
                    switchTube.setChecked(false);
                else
                    switchTube.setChecked(true);
                break;
            }
            case "12":
            {
                Switch switchBulb1 = findViewById(R.id.swicthHallBulb);
                if (r.contains("LOW"))
                    switchBulb1.setChecked(false);
                else
                    switchBulb1.setChecked(true);
                break;
            }
            case "13":
            {
                Switch switchBulb2 = findViewById(R.id.switchGalaryBulb);
                if (r.contains("LOW"))
                    switchBulb2.setChecked(false);
                else
                    switchBulb2.setChecked(true);
                break;

            }

        }
    }

    /**
     * Sends "/pin=113" for the gallery bulb, setting the label before the request starts rather
     * than after.
     */
    public void toggleGalaryBulb(View view) {
        urlEsp8266 = "http://"+StatsData.getIpAddress()+":"+StatsData.getPortNo();
        TextView lblStatus  = findViewById(R.id.lblStatus);
        if (!addressFound(view))
            return;
        lblStatus.setText("Gallary Bulb Clicked");
        new ConnectToNetworkActivity().execute(urlEsp8266+"/pin=113");
    }

    /**
     * Sends "/pin=111" for the tube.
     */
    public void toggleTube  (View view) {
        urlEsp8266 = "http://"+StatsData.getIpAddress()+":"+StatsData.getPortNo();
        TextView lblStatus  = findViewById(R.id.lblStatus);
        if (!addressFound(view))
            return;
        new ConnectToNetworkActivity().execute(urlEsp8266+"/pin=111");
        lblStatus.setText("Tube clicked....");

    }

    /**
     * Sends "/pin=110" for the fan.
     */
    public void toggleFan(View view) {
        urlEsp8266 = "http://"+StatsData.getIpAddress()+":"+StatsData.getPortNo();
        TextView lblStatus  = findViewById(R.id.lblStatus);
        if (!addressFound(view))
            return;
        new ConnectToNetworkActivity().execute(urlEsp8266+"/pin=110");
        lblStatus.setText("Fan clicked....");
    }
}
