/*
 * Loads the config, opens the log window, then a background thread accepts connections on PORT and
 * gives each socket its own BufferData thread. If the server socket cannot open or accept fails,
 * the error is logged and no further clients are accepted.
 */
package ServerMain;

import ServerMain.Manager.Client.Console;
import ServerMain.Manager.Manager;

import java.net.ServerSocket;
import java.net.Socket;

public class Server {
	public static int PORT;
	public static String TITLE;

	public class Run implements Runnable {

		@Override
		public void run() {
			try {
				ServerSocket serverSock = new ServerSocket(PORT);
				while (true) {
					Socket clientSock = serverSock.accept();
					new BufferData(clientSock).start();
				}
			} catch (Exception ex) {
				Console.addLogTb("SERVER > Lỗi tạo kết nối");
				return;
			}
		}
	}

	public static void main(String[] args) {
		new Manager().loadConfig();
		new Server().Start();

	}

	public void Start() {
		new Console();
		Thread starter = new Thread(new Run());
		starter.start();
	}
}
