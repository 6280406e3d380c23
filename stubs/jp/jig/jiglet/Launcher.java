// Launcher: does the phone host's part for the runtime stand-in. It creates the jiglet named by args[0],
// shows its screen and soft label in a window, runs its main() on a thread of its own and sends it the
// key codes and host events: Up 17, Down 19, Enter 20, F1 22 (soft key), Escape 24 (clear), F2 opens
// the jiglet's menu (item i sends 0x10000 + i), minimised 0x30000, restored 0x40000, activated 0x20000.
package jp.jig.jiglet;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPopupMenu;

public class Launcher {
    static final int[] KEYS = { KeyEvent.VK_UP, 17, KeyEvent.VK_DOWN, 19, KeyEvent.VK_ENTER, 20,
            KeyEvent.VK_F1, 22, KeyEvent.VK_ESCAPE, 24 };

    public static void main(String[] args) throws Exception {
        Jiglet jiglet = (Jiglet) Class.forName(args[0]).getDeclaredConstructor().newInstance();
        JFrame frame = new JFrame(args[0]);
        JComponent view = new JComponent() {
            protected void paintComponent(Graphics g) {
                g.drawImage(jiglet.screen, 0, 0, null);
                int w = g.getFontMetrics().stringWidth(jiglet.softLabel);
                g.drawString(jiglet.softLabel, jiglet.DW - w - 4, jiglet.DH + 18);
            }
        };
        view.setPreferredSize(new Dimension(jiglet.DW, jiglet.DH + 24));
        jiglet.view = view;
        frame.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                for (int i = 0; i < KEYS.length; i += 2) {
                    if (e.getKeyCode() == KEYS[i]) {
                        jiglet.postKey(KEYS[i + 1]);
                    }
                }
                if (e.getKeyCode() == KeyEvent.VK_F2) {
                    JPopupMenu menu = new JPopupMenu();
                    for (int i = 0; i < jiglet.menuItems.length; i++) {
                        int item = i;
                        menu.add(jiglet.menuItems[i]).addActionListener(a -> jiglet.postKey(0x10000 + item));
                    }
                    menu.show(view, 0, jiglet.DH);
                }
            }
        });
        frame.addWindowListener(new WindowAdapter() {
            public void windowIconified(WindowEvent e) {
                jiglet.postKey(0x30000);
            }

            public void windowDeiconified(WindowEvent e) {
                jiglet.postKey(0x40000);
            }

            public void windowActivated(WindowEvent e) {
                jiglet.postKey(0x20000);
            }
        });
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.add(view);
        frame.pack();
        frame.setVisible(true);
        new Thread(jiglet::main).start();
    }
}
