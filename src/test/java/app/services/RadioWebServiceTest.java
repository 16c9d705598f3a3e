/*
 * Checks that a dead-stream report, started as a service command, reaches the local server, which
 * records the host, radio_id and stream_id. The finally block stops the server even when the
 * assertion fails.
 */
package app.services;

import static org.junit.Assert.assertEquals;

import app.ServiceRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class RadioWebServiceTest {

    @Test
    public void deadStreamReportReachesTheServer() throws Exception {
        final LocalServer server = LocalServer.startAsProxy();
        try {
            // As RadioChannelPlayerService reports a stream that fails.
            RadioWebService.ReportChannelDownRequest.create(RuntimeEnvironment.getApplication(), 1002, 5003).start();
            // A fresh ServiceRunner runs the queued report request to its end before the server's
            // records are read.
            new ServiceRunner().runStartedServices();

            assertEquals("[www.service-two.example radio_id=1002 stream_id=5003]", server.getDeadStreamReports().toString());
        } finally {
            server.stop();
        }
    }
}
