/*
 * Launches the main activity with receiving switched on and a fixed port, then checks that its
 * views, title, colour and strings resolve. After the main looper is pumped, it checks that the
 * receive service is running and that the empty-list hint shows. tearDown stops whatever StartApp
 * started, so no service carries over into later tests.
 */
package tech.zalneno.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @After public void tearDown() { StartApp.stopAll(); }

    @Test public void launchesWithItsViewsAndResources() throws Exception {
        new Prefs(RuntimeEnvironment.getApplication()).recvEnabled(true);
        // The port is written straight into the preferences file before launch, so the service
        // that starts from the activity binds a known port. commit() rather than apply() makes the
        // write land before the activity reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("zalneno_share", 0).edit().putInt("port", 48050).commit();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("tech.zalneno.share");
        // setup() drives the activity through create, start, resume and visible, so the views are
        // inflated before findViewById is called.
        MainActivity a = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        int[] ids = {R.id.tabDevices, R.id.tabHistory, R.id.tabReceive, R.id.tabSettings, R.id.btnSend,
                R.id.deviceList, R.id.radar, R.id.pairPane, R.id.qrPane, R.id.settingsPane, R.id.xferPane};
        for (int id : ids) assertNotNull(a.findViewById(id));
        assertEquals("Zalneno Share", ((TextView) a.findViewById(R.id.title)).getText().toString());
        // The QR pane starts hidden; only the devices tab content is meant to show on first
        // launch.
        assertEquals(View.GONE, a.findViewById(R.id.qrPane).getVisibility());
        assertEquals(0xFF6D5DFC, a.getColor(R.color.ac));
        assertTrue(a.getString(R.string.ready).length() > 0);
        // onLayoutReady ran: receiving was asked for and the first-run view is up
        StartApp.pump(200);
        assertTrue(RecvService.running);
        assertEquals(View.VISIBLE, a.findViewById(R.id.emptyHint).getVisibility());
    }
}
