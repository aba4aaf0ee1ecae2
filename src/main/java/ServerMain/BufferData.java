package ServerMain;

import ServerMain.Manager.Client.Console;
import ServerMain.Manager.Manager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;

public class BufferData extends Thread {

	private Socket socket;

	public BufferData(Socket socketOfServer) {
		this.socket = socketOfServer;
	}

	@Override
	public void run() {
		try {
			BufferedReader is = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			while (!socket.isClosed()) {
				String line = is.readLine();
				if (line == null) {
					// peer closed the connection; handled like any other connection error
					throw new IOException("Connection closed");
				}
				if (socket.getInetAddress().getHostAddress().equals("127.0.0.1")) {
					// The -1 limit keeps trailing empty fields, so "CONNECT:" yields ["CONNECT",
					// ""] rather than a one-element array.
					String[] DULIEU = line.split(":", -1);
					final String LOAI_DULIEU = DULIEU[0];

					if (LOAI_DULIEU.equals("CONNECT")) {
						// Putting by name means a server reconnecting under the same name replaces
						// its old socket; every online server is then re-announced to all players.
						Manager.getSocketServer().put(DULIEU[1], socket);
						Console.addLogTb("SERVER > Máy chủ " + DULIEU[1] + " đã OPEN");
						Manager.getSocketServer().entrySet().forEach(k -> {
							if (Manager.IsOnlineSocketServer(k.getKey())) {
								Manager.writerPlayers("LIST_SERVER:" + k.getKey());
							}
						});
					}
					if (LOAI_DULIEU.equals("PLAYER_QUIT")) {
						final String IP_PLAYER = DULIEU[1];
						if (Manager.getSocketPlayer().containsKey(IP_PLAYER)) {
							Manager.writerSocket(Manager.getSocketPlayer().get(IP_PLAYER), "PLAYER_QUIT:ON");
						}
					}
					if (LOAI_DULIEU.equals("DULIEU")) {
						final String IP_PLAYER = DULIEU[2];
						if (DULIEU[1].equals("MAP_PLAYER")) {
							if (Manager.getSocketPlayer().containsKey(IP_PLAYER)) {
								Manager.writerSocket(Manager.getSocketPlayer().get(IP_PLAYER),
										"MAP_PLAYER:" + DULIEU[3] + ":" + DULIEU[4]);
							}
						}
						if (DULIEU[1].equals("STATUS")) {
							if (Manager.getSocketPlayer().containsKey(IP_PLAYER)) {
								Manager.writerSocket(Manager.getSocketPlayer().get(IP_PLAYER),
										"STATUS:" + DULIEU[3] + ":" + DULIEU[4] + ":" + DULIEU[5]);
							}
						}
						if (DULIEU[1].equals("OFF")) {
							if (Manager.getSocketPlayer().containsKey(IP_PLAYER)) {
								Manager.writerSocket(Manager.getSocketPlayer().get(IP_PLAYER), "SELECT_SERVER:OFFLINE");
							}
						}
						if (DULIEU[1].equals("ON")) {
							if (Manager.getSocketPlayer().containsKey(IP_PLAYER)) {
								Manager.writerSocket(Manager.getSocketPlayer().get(IP_PLAYER), "SELECT_SERVER:ONLINE");
							}
						}
					}
				} else {
					String[] DULIEU = line.split(":", -1);
					if (DULIEU[0].equals("CONNECT")) {
						Manager.getPlayers().add(socket);
						// Players are keyed by IP, so two clients from one address share one map
						// entry and the later one wins, while the Players list holds both.
						Manager.getSocketPlayer().put(socket.getInetAddress().getHostAddress(), socket);
						Console.addLogTb("SERVER > " + socket.getInetAddress().getHostAddress() + " đã kết nối");
						Manager.getSocketServer().entrySet().forEach(k -> {
							if (Manager.IsOnlineSocketServer(k.getKey())) {
								Manager.writerSocket(socket, "LIST_SERVER:" + k.getKey());
							}
						});
					}
					if (DULIEU[0].equals("DULIEU")) {
						if (Manager.getSocketServer().containsKey(DULIEU[1])) {
							if (!Manager.getSocketServer().get(DULIEU[1]).isClosed()) {
								Manager.writerSocket(Manager.getSocketServer().get(DULIEU[1]),
										"DULIEU:" + socket.getInetAddress().getHostAddress() + ":" + DULIEU[2] + ":"
												+ DULIEU[3] + ":" + DULIEU[4]);
							}
						}
					}
					if (DULIEU[0].equals("SELECT_SERVER")) {
						if (Manager.getSocketServer().containsKey(DULIEU[1])) {
							if (!Manager.getSocketServer().get(DULIEU[1]).isClosed()) {
								Manager.writerSocket(Manager.getSocketServer().get(DULIEU[1]),
										"SELECT_SERVER:" + socket.getInetAddress().getHostAddress());
							}
						}
					}
				}
			}
		} catch (IOException | RuntimeException e) {
			if (socket.getInetAddress().getHostAddress().equals("127.0.0.1")) {
				Manager.getSocketServer().entrySet().forEach(k -> {
					// Identity comparison finds the name this socket registered under; removing
					// during forEach is permitted on ConcurrentHashMap.
					if (k.getValue() == socket) {
						Manager.getSocketServer().remove(k.getKey());
						Console.addLogTb("SERVER > Máy chủ " + k.getKey() + " đã tắt");
						Manager.writerPlayers("LIST_SERVER_REMOVE:" + k.getKey());
					} else {
						if (Manager.IsOnlineSocketServer(k.getKey())) {
							Manager.writerPlayers("LIST_SERVER:" + k.getKey());
						}
					}
				});
			} else {
				Manager.getPlayers().remove(socket);
				// removeSocketPlayer is an instance method, hence the throwaway Manager.
				new Manager().removeSocketPlayer(socket.getInetAddress().getHostAddress());
				Console.addLogTb("SERVER > " + socket.getInetAddress().getHostAddress() + ": " + e.getMessage());
			}
			try {
				socket.close();
			} catch (IOException e1) {
			}
		}
	}

}
