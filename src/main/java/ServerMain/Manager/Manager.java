/*
 * Shared registries for the relay: game servers by name, players by IP, and a list of player
 * sockets used for broadcasts. Concurrent collections are used because each connection's thread
 * reads and changes them. Each message is one line written through a fresh writer and flushed at
 * once, so nothing stays buffered between calls. loadConfig fills Server's port and title and must
 * run first.
 */
package ServerMain.Manager;

import ServerMain.Manager.Client.Console;
import ServerMain.Server;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Manager {

	public static ConcurrentHashMap<String, Socket> SocketServer = new ConcurrentHashMap<String, Socket>();

	public static ConcurrentHashMap<String, Socket> SocketPlayer = new ConcurrentHashMap<String, Socket>();

	public static List<Socket> Players = new CopyOnWriteArrayList<Socket>();

	public static ConcurrentHashMap<String, Socket> getSocketPlayer() {
		return SocketPlayer;
	}

	public void removeSocketPlayer(String ip) {
		if (getSocketPlayer().containsKey(ip)) {
			getSocketPlayer().remove(ip);
			Console.addLogTb("SERVER > Remove " + ip + " thành công");
		} else {
			Console.addLogTb("SERVER > " + ip + " Không tồn tại");
		}
	}

	public static List<Socket> getPlayers() {
		return Players;
	}

	public static ConcurrentHashMap<String, Socket> getSocketServer() {
		return SocketServer;
	}

	public static void removeSocketServer(String name) {
		if (getSocketServer().containsKey(name)) {
			getSocketServer().remove(name);
		}
	}

	/**
	 * True only when the name is registered and its socket is not closed; a closed socket still in
	 * the map counts as offline.
	 */
	public static boolean IsOnlineSocketServer(String name) {
		if (getSocketServer().containsKey(name)) {
			if (!getSocketServer().get(name).isClosed()) {
				return true;
			}
		}
		return false;
	}

	public static void writerPlayers(final String msg) {
		// CopyOnWriteArrayList iterates a snapshot, so sockets added or removed during a broadcast
		// do not disturb it; a failed write is logged and the loop goes on.
		for (Socket socket : getPlayers()) {
			if (!socket.isClosed()) {
				try {
					BufferedWriter os = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
					os.write(msg);
					os.newLine();
					os.flush();
				} catch (IOException e) {
					Console.addLogTb("SERVER > Socket không hoạt động Socket " + e.getMessage());
				}
			}
		}
	}

	public static void writerSocket(final Socket socket, final String msg) {
		try {
			BufferedWriter os = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
			os.write(msg);
			os.newLine();
			os.flush();
		} catch (IOException e) {
			Console.addLogTb("SERVER > Socket không hoạt động Socket " + e.getMessage());
		}
	}

	public void loadConfig() {
		InputStream is = getClass().getResourceAsStream("/res/config.txt");
		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		String line = null;
		try {
			while ((line = br.readLine()) != null) {
				System.out.println(line);
				// Example: "Port = 7777" sets PORT to 7777. The catch sits outside the loop, so a
				// bad port number stops reading all later lines, and PORT stays 0 if never set.
				if (line.contains("Title")) {
					Server.TITLE = line.replace("Title = ", "");
				}
				if (line.contains("Port")) {
					Server.PORT = Integer.parseInt(line.replace("Port = ", ""));
				}
			}
		} catch (NumberFormatException | IOException e) {
		}
	}
}
