/*
 * Integration tests that start the relay once on a free port in a background thread, then drive it
 * over raw sockets bound to chosen loopback addresses. The relay identifies each peer by that
 * source address. Checks go through the relay's log model, Console.modeltb, and Manager's socket
 * maps. The relay and its state persist across all tests, so each test uses its own server names
 * and player addresses. gameServer and player return only after the log confirms registration, so
 * later sends cannot overtake it.
 */
package ServerMain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ServerMain.Manager.Client.Console;
import ServerMain.Manager.Manager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;

// Plays the game servers (from 127.0.0.1) and the players (from other loopback addresses) with plain sockets.
public class RelayTest {

	/**
	 * Free port chosen in startRelay; it must be set before any Peer is built, since Peer connects
	 * to it.
	 */
	static int port;
	// keeps every peer reachable, so that none is closed by the garbage collector mid-test
	static List<Peer> peers = new ArrayList<Peer>();

	static class Peer {
		final Socket socket = new Socket();
		final BufferedReader in;

		Peer(String address) throws IOException {
			// Binding before connect fixes the source address the relay sees; port 0 lets the OS
			// choose the local port.
			socket.bind(new InetSocketAddress(address, 0));
			socket.connect(new InetSocketAddress("127.0.0.1", port));
			// A 5000 ms read timeout makes a blocking readLine throw instead of hanging, which
			// fails the test.
			socket.setSoTimeout(5000);
			in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			peers.add(this);
		}

		void send(String line) throws IOException {
			socket.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
		}

		// reads until every line has come; a read timeout fails the test
		void await(String... lines) throws IOException {
			// A set ignores the order and duplicates of the expected lines; unexpected lines are
			// read and discarded.
			Set<String> missing = new HashSet<String>(Arrays.asList(lines));
			while (!missing.isEmpty()) {
				missing.remove(in.readLine());
			}
		}
	}

	/**
	 * Polls up to 100 times at 50 ms, about 5 s in all, then checks once more so a condition met
	 * late still passes.
	 */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		assertTrue(done.getAsBoolean());
	}

	static void awaitLog(String line) throws InterruptedException {
		waitFor(() -> Console.modeltb.contains(line));
	}

	static Peer gameServer(String name) throws Exception {
		Peer server = new Peer("127.0.0.1");
		server.send("CONNECT:" + name);
		// Waiting for the log line ensures the relay knows the server before the caller sends
		// SELECT_SERVER or DULIEU for it.
		awaitLog("SERVER > Máy chủ " + name + " đã OPEN");
		return server;
	}

	static Peer player(String address) throws Exception {
		Peer player = new Peer(address);
		player.send("CONNECT");
		awaitLog("SERVER > " + address + " đã kết nối");
		return player;
	}

	@BeforeClass
	public static void startRelay() throws Exception {
		// The port is only learned here; try-with-resources releases it before the relay binds it.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		Server.PORT = port;
		// The background thread lets the test go on; the probe below retries until the relay
		// accepts a connection.
		new Thread(new Server().new Run()).start();
		waitFor(() -> {
			try (Socket probe = new Socket("127.0.0.1", port)) {
				return true;
			} catch (IOException e) {
				return false;
			}
		});
	}

	@Test
	public void loadConfigReadsTitleAndPort() {
		// loadConfig sets Server.PORT to 7777; takenPortIsLogged sets PORT itself, so test order
		// does not matter here.
		new Manager().loadConfig();
		assertEquals("SERVER MARIO", Server.TITLE);
		assertEquals(7777, Server.PORT);
	}

	@Test
	public void registeredServerIsListedToPlayers() throws Exception {
		Peer player = player("127.0.0.2");
		Peer server = gameServer("Reg");
		// The player connected first, so it receives the list as a broadcast when the server
		// registers.
		player.await("LIST_SERVER:Reg");
		// players connecting while the server's lists are broadcast to the players
		Thread broadcasts = new Thread(() -> {
			try {
				// A hundred re-registrations race with thirty new players from 127.0.1.x; passing
				// requires only that the relay still handles CONNECT:Reg2 afterwards.
				for (int i = 0; i < 100; i++) {
					server.send("CONNECT:Reg");
				}
			} catch (IOException e) {
			}
		});
		broadcasts.start();
		for (int i = 1; i <= 30; i++) {
			new Peer("127.0.1." + i).send("CONNECT");
		}
		broadcasts.join();
		server.send("CONNECT:Reg2");
		awaitLog("SERVER > Máy chủ Reg2 đã OPEN");
	}

	@Test
	public void connectingPlayerGetsServerList() throws Exception {
		gameServer("Lobby");
		player("127.0.0.3").await("LIST_SERVER:Lobby");
	}

	@Test
	public void selectServerReachesThatServerOnly() throws Exception {
		Peer server = gameServer("Pick");
		Peer player = player("127.0.0.4");
		// The unknown name must not reach Pick, so the first line Pick reads carries the player's
		// address in place of the server name.
		player.send("SELECT_SERVER:Nowhere");
		player.send("SELECT_SERVER:Pick");
		assertEquals("SELECT_SERVER:127.0.0.4", server.in.readLine());
	}

	@Test
	public void playerDataIsRelayedWithItsAddress() throws Exception {
		Peer server = gameServer("Data");
		Peer player = player("127.0.0.5");
		// The relay replaces the target server name with the sender's address; the trailing empty
		// field survives.
		player.send("DULIEU:Data:a:b:c");
		player.send("DULIEU:Data:a:b:");
		assertEquals("DULIEU:127.0.0.5:a:b:c", server.in.readLine());
		assertEquals("DULIEU:127.0.0.5:a:b:", server.in.readLine());
	}

	@Test
	public void serverAnswersReachThePlayer() throws Exception {
		Peer server = gameServer("Ans");
		Peer player = player("127.0.0.6");
		server.send("DULIEU:MAP_PLAYER:127.0.0.99:0:0");
		server.send("DULIEU:MAP_PLAYER:127.0.0.6:3:4");
		server.send("DULIEU:STATUS:127.0.0.6:a:b:c");
		server.send("DULIEU:STATUS:127.0.0.6:a:b:");
		server.send("DULIEU:OFF:127.0.0.6");
		server.send("DULIEU:ON:127.0.0.6");
		server.send("PLAYER_QUIT:127.0.0.6");
		player.await("MAP_PLAYER:3:4", "STATUS:a:b:c", "STATUS:a:b:", "SELECT_SERVER:OFFLINE", "SELECT_SERVER:ONLINE",
				"PLAYER_QUIT:ON");
	}

	@Test
	public void serverGoingDownIsRemovedAndClosed() throws Exception {
		gameServer("Up");
		Peer down = gameServer("Down");
		// Taken before the close, because the map entry is removed afterwards; its closed state is
		// checked at the end.
		Socket relaySide = Manager.getSocketServer().get("Down");
		Peer player = player("127.0.0.7");
		down.socket.close();
		player.await("LIST_SERVER_REMOVE:Down", "LIST_SERVER:Up");
		awaitLog("SERVER > Máy chủ Down đã tắt");
		assertFalse(Manager.getSocketServer().containsKey("Down"));
		waitFor(relaySide::isClosed);
	}

	@Test
	public void leavingPlayerIsRemoved() throws Exception {
		player("127.0.0.8").socket.close();
		awaitLog("SERVER > Remove 127.0.0.8 thành công");
		assertFalse(Manager.getSocketPlayer().containsKey("127.0.0.8"));
		// a line missing its fields drops the player as a lost connection does
		Peer malformed = player("127.0.0.9");
		malformed.send("SELECT_SERVER");
		awaitLog("SERVER > Remove 127.0.0.9 thành công");
		// reads up to the end of stream that the relay's close gives; a read timeout fails the test
		while (malformed.in.readLine() != null) {
		}
	}

	@Test
	public void clearLogEmptiesItAndUnknownPlayerIsLogged() {
		Console.addLogTb("cleared line");
		Console.ClearLogTb();
		assertFalse(Console.modeltb.contains("cleared line"));
		// An address that never connected is only logged as not existing.
		new Manager().removeSocketPlayer("127.0.0.250");
		assertTrue(Console.modeltb.contains("SERVER > 127.0.0.250 Không tồn tại"));
	}

	@Test
	public void takenPortIsLogged() {
		// The running relay already holds this port, so binding fails; run is called on the test
		// thread and must return after logging.
		Server.PORT = port;
		new Server().new Run().run();
		assertTrue(Console.modeltb.contains("SERVER > Lỗi tạo kết nối"));
	}
}
