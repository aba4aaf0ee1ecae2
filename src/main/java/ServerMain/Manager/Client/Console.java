/*
 * Swing log window that shows server messages in a list. All its state is static, so any
 * connection thread can log through addLogTb without a frame reference. The constructor only
 * schedules building the frame on the event dispatch thread and returns at once, so Server.TITLE
 * must be loaded before construction. addLogTb works even before the frame exists because the list
 * and its model are created statically.
 */
package ServerMain.Manager.Client;

import ServerMain.Server;

import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;

public class Console extends JFrame {

	public static JPanel cp;
	public static JScrollPane logtb;
	public static JLabel Text_TT;
	public static DefaultListModel<String> model = new DefaultListModel<String>();
	public static DefaultListModel<String> modelsv = new DefaultListModel<String>();
	public static DefaultListModel<String> modeltb = new DefaultListModel<String>();
	public static JList<String> listtb = new JList<String>();

	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				try {
					Console frame = new Console();
					frame.setVisible(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

	}

	/**
	 * Create the frame.
	 */
	public Console() {
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				Image icon = new ImageIcon(Console.class.getClassLoader().getResource("res/icon-mario.png")).getImage();
				setTitle(Server.TITLE);
				setIconImage(icon);
				setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				// The null layout set below means every child needs explicit bounds, as logtb gets
				// with 490x400 inside the 505x442 frame.
				setBounds(650, 300, 505, 442);
				setVisible(true);
				cp = new JPanel();
				cp.setBorder(new EmptyBorder(5, 5, 5, 5));
				setContentPane(cp);
				cp.setLayout(null);

				logtb = new JScrollPane();
				logtb.setBounds(0, 0, 490, 400);
				logtb.setToolTipText("");
				cp.add(logtb);

				JButton ClearServertb = new JButton("XÓA LOG");
				// The clear button sits in the scroll pane's column header, so it stays visible
				// while the log scrolls.
				logtb.setColumnHeaderView(ClearServertb);
				ClearServertb.addMouseListener(new MouseAdapter() {
					@Override
					public void mouseClicked(MouseEvent e) {
						ClearLogTb();
					}

				});
				ClearServertb.setFont(new Font("Tahoma", Font.PLAIN, 12));

				logtb.setViewportView(listtb);

				addWindowListener(new WindowAdapter() {
					@Override
					public void windowClosing(WindowEvent e) {
						System.exit(0);
					}
				});
			}
		});
	}

	public static void addLogTb(String s) {
		// Called from socket threads as well as the UI; setting the same model again keeps the
		// list bound to modeltb.
		modeltb.addElement(s);
		listtb.setModel(modeltb);
	}

	public static void ClearLogTb() {
		modeltb.clear();
		listtb.setModel(modeltb);
	}

}
