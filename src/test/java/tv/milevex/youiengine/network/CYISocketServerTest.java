/*
 * Checks that CYISocketServer passes each line a client sends to the engine with its id, writes
 * the answer back on the same connection, closes on an empty line, and can be stopped afterwards.
 */
package tv.milevex.youiengine.network;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import tv.milevex.youiengine.LibCfl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CYISocketServerTest {
	@Test
	public void eachLineGoesToTheEngineAndItsAnswerComesBack() throws Exception {
		LibCfl.reset();
		int port;
		// Opening and closing a server on port 0 finds a free port for the server under test.
		try (ServerSocket probe = new ServerSocket(0)) {
			port = probe.getLocalPort();
		}
		// 5 is the id sent with every request, as the recorded calls show.
		CYISocketServer server = new CYISocketServer(5L, port);
		server._start();
		try (Socket client = new Socket(InetAddress.getLoopbackAddress(), port)) {
			// A 10 s read timeout makes a missing answer fail the test instead of hanging it.
			client.setSoTimeout(10000);
			BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));
			OutputStream out = client.getOutputStream();
			out.write("first\nsecond\n".getBytes("UTF-8"));
			assertEquals("first", in.readLine());
			assertEquals("second", in.readLine());
			out.write("\n".getBytes("UTF-8"));
			// After the empty line the connection is closed at the server's end, so readLine
			// returns null.
			assertNull(in.readLine());
		}
		assertEquals("[nativeHandleRequest(5, first), nativeHandleRequest(5, second)]", LibCfl.calls.toString());

		server._stop();
		assertFalse(server.isRunning());
		assertTrue(server.isClosed());
	}
}
