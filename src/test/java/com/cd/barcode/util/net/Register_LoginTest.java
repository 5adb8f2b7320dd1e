/*
 * Drives Register_Login, which registers or logs in the device with the SOAP server and reports
 * the outcome through its callback: 0 on success, 1 on failure. Between calls, the tests change
 * the device id, the server and the local database. They check that a known device only logs in,
 * and that a device forgotten by either side registers again. They also check that a device
 * without a telephony id uses its Android id, and that refusals end in failure.
 */
package com.cd.barcode.util.net;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.cd.barcode.AppTest;
import com.cd.barcode.db.DBAdapter;
import com.cd.barcode.db.DBAdapterImpl;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import standin.BarcodeServer;
import standin.StandIns;

public class Register_LoginTest extends AppTest {
    private static final String OTHER_ID = "860000000000002";

    private static int logIn() throws InterruptedException {
        // -1 means no answer yet; the callback overwrites it with the result code, and the poll
        // waits for that.
        int[] result = {-1};
        // Construction alone starts the work, so the object is not kept.
        new Register_Login(RuntimeEnvironment.getApplication(), msg -> result[0] = msg);
        waitFor(() -> result[0] != -1);
        return result[0];
    }

    private static void setDeviceId(String id) {
        Context context = RuntimeEnvironment.getApplication();
        // The shadow telephony manager supplies the id Register_Login reads; null leaves the
        // device without one.
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(id);
    }

    private static String savedUsers() {
        DBAdapterImpl db = new DBAdapterImpl(RuntimeEnvironment.getApplication());
        Cursor cursor = db.query("select user_name from t_reg_info", null);
        StringBuilder users = new StringBuilder();
        while (cursor.moveToNext()) users.append(cursor.getString(0)).append(';');
        cursor.close();
        db.close();
        return users.toString();
    }

    @Test
    public void registeredDeviceOnlyLogsInAndRegistersAgainWhenForgotten() throws Exception {
        assertEquals(0, logIn());
        setDeviceId(OTHER_ID);
        assertEquals(0, logIn());
        // The server still answers -1 to a direct login for OTHER_ID, although logIn() reported 0
        // for that device.
        assertEquals("-1", WebServiceUtil.login(OTHER_ID, ""));

        setDeviceId(DEVICE_ID);
        server.stop(0);
        // A new server on the same port replaces the old one, while t_reg_info still holds
        // DEVICE_ID; logIn() must still end in 0.
        server = StandIns.start(port);
        assertEquals(0, logIn());
        // After that call the new server accepts DEVICE_ID, so the device was registered with it
        // again.
        assertEquals("1", WebServiceUtil.login(DEVICE_ID, ""));
        // The local table keeps a single row for the id, with no duplicate from the second
        // registration.
        assertEquals(DEVICE_ID + ";", savedUsers());
    }

    @Test
    public void userKnownToTheServerIsSavedAgainAndFailuresReachTheCallback() throws Exception {
        assertEquals(0, logIn());
        // Dropping the local database forgets the user on the device only; logIn() must save it
        // again from the server's side.
        RuntimeEnvironment.getApplication().deleteDatabase(DBAdapter.DB_NAME);
        assertEquals(0, logIn());
        assertEquals(DEVICE_ID + ";", savedUsers());

        server.stop(0);
        // With the server stopped, the failure reaches the callback as 1.
        assertEquals(1, logIn());
    }

    @Test
    public void deviceWithoutTelephonyRegistersWithItsAndroidId() throws Exception {
        setDeviceId(null);
        // With no device id, the id saved as user_name comes from Settings.Secure.ANDROID_ID.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        assertEquals(0, logIn());
        assertEquals("9774d56d682e549c;", savedUsers());
    }

    @Test
    public void serverRejectingRegistrationAndLoginEndsInFailure() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        // Swaps the server's handler for one that counts calls and refuses everything.
        // Registration answers -1, and any other call answers a JSON retcode of -1.
        server.removeContext(BarcodeServer.PATH);
        server.createContext(BarcodeServer.PATH, exchange -> {
            calls.incrementAndGet();
            String call = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // The reply depends only on whether the SOAP body names bca_register.
            byte[] reply = ("<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                    + "<SOAP-ENV:Body><r><return>" + (call.contains("bca_register") ? "-1" : "{\"retcode\":\"-1\"}")
                    + "</return></r></SOAP-ENV:Body></SOAP-ENV:Envelope>").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        assertEquals(1, logIn());
        // The whole flow makes four SOAP calls before reporting failure, so any change in how
        // often it retries shows up here.
        assertEquals(4, calls.get());
    }
}
