package obbetra.ash.smarthome;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Background task that sends a GET to the URL it is given and returns the reply's text. A request
 * that fails returns what was read, so a toggle sent while the board is away is simply lost.
 */
public class ConnectToNetworkActivity extends AsyncTask {

    @Override
    protected Object doInBackground(Object[] params) {
        StringBuilder response = new StringBuilder();
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(params[0].toString()).openConnection();
            conn.setRequestMethod("GET");
            BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line;
            while ((line = rd.readLine()) != null) {
                response.append(line);
            }
            rd.close();
        } catch (Exception e) {

        }
        return response.toString();
    }
}
