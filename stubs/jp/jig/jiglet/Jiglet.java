// Stand-in for the phone browser's jiglet runtime (a host program that can't be had here): only the
// members that the jiglets call. It draws into an offscreen image that the Launcher shows, takes key
// codes from a queue, keeps the scratchpad in a file and reads RSS feeds with ROME.
package jp.jig.jiglet;

import com.rometools.rome.feed.synd.SyndEntry;
import com.rometools.rome.feed.synd.SyndFeed;
import com.rometools.rome.io.SyndFeedInput;
import com.rometools.rome.io.XmlReader;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import javax.swing.JOptionPane;

/**
 * Drawing calls paint a 240 by 320 offscreen RGB image through one Graphics2D; repaint runs the
 * subclass's paint(false), then repaints the component in view when it is set. Posted key codes
 * wait in a concurrent queue, and getKey takes one or gives 0 when none waits. The scratchpad is a
 * 16384-byte file named after the instance's class name, and writeSP rewrites all of it. RSS calls
 * fetch each non-blank URL listed in the file named by the jiglet.rss property, rss.txt by
 * default, numbering the channels read without error from 0; read ids stay in memory until
 * flushRSS writes them to a .read file beside it.
 */
public abstract class Jiglet {
    protected final int DW = 240, DH = 320;
    final BufferedImage screen = new BufferedImage(DW, DH, BufferedImage.TYPE_INT_RGB);
    final Graphics2D gr = screen.createGraphics();
    final Queue<Integer> keys = new ConcurrentLinkedQueue<>();
    final File sp = new File(getClass().getName() + ".sp");
    Component view;
    String softLabel = "";
    String[] menuItems = {};

    public abstract void main();

    public abstract void paint(boolean fullUpdateFlag);

    // 画面
    public void setFont(int font) {
        gr.setFont(new Font(Font.DIALOG, Font.PLAIN, 12));
    }

    public int getFontHeight() {
        return gr.getFontMetrics().getHeight();
    }

    public int stringWidth(String s) {
        return gr.getFontMetrics().stringWidth(s);
    }

    public void setColor(int r, int g, int b) {
        gr.setColor(new Color(r, g, b));
    }

    public void setColor(int rgb) {
        gr.setColor(new Color(rgb));
    }

    public int getSystemColor(int i) {
        switch (i) {
        case 8: // selected text
        case 10: // background
            return 0xFFFFFF;
        case 9: // selection
            return 0x3060C0;
        case 17: // scroll-bar track
            return 0xC0C0C0;
        case 18: // scroll-bar thumb
            return 0x606060;
        default: // 7: text
            return 0x000000;
        }
    }

    public void fillRect(int x, int y, int w, int h) {
        gr.fillRect(x, y, w, h);
    }

    public void drawString(String s, int x, int y) {
        gr.drawString(s, x, y);
    }

    public void drawImage(Image image, int x, int y) {
        gr.drawImage(image.image, x, y, null);
    }

    public void draw3DButton(int x, int y, int w, int h) {
        gr.setColor(Color.LIGHT_GRAY);
        gr.fill3DRect(x, y, w, h, true);
    }

    public void repaint() {
        paint(false);
        if (view != null) {
            view.repaint();
        }
    }

    // The host's art is missing: a blank placeholder.
    public Image getConciergeImage() {
        return new Image(new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB));
    }

    // キー
    public void postKey(int key) {
        keys.add(key);
    }

    public int getKey() {
        Integer key = keys.poll();
        return key == null ? 0 : key;
    }

    public void clearKey() {
        keys.clear();
    }

    public void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public void setSoftLabel(String label) {
        softLabel = label;
        if (view != null) {
            view.repaint();
        }
    }

    public void setMenu(String[] items, String[] helps) {
        menuItems = items;
    }

    // ホスト
    public String inputText(String s, int mode) {
        String t = JOptionPane.showInputDialog(view, "", s);
        return t == null ? s : t;
    }

    public int showDialog(String msg, int type) {
        return JOptionPane.showConfirmDialog(view, msg, "", JOptionPane.YES_NO_OPTION);
    }

    public void launch(String url, int a, int b) {
        System.out.println(url);
    }

    public void setState(int a, int b) {
        System.out.println("setState " + a + " " + b);
    }

    public static int getTime(int field) {
        return Calendar.getInstance().get(field == 1 ? Calendar.MONTH : Calendar.DAY_OF_MONTH);
    }

    public static void arraycopy(Object src, int srcPos, Object dest, int destPos, int length) {
        System.arraycopy(src, srcPos, dest, destPos, length);
    }

    // スクラッチパッド
    public int getLengthSP() {
        return 16384;
    }

    public byte[] readSP(int offset, int length) {
        byte[] all = new byte[getLengthSP()];
        try {
            if (sp.exists()) {
                byte[] f = Files.readAllBytes(sp.toPath());
                System.arraycopy(f, 0, all, 0, f.length);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return Arrays.copyOfRange(all, offset, offset + length);
    }

    public void writeSP(int offset, byte[] data) {
        byte[] all = readSP(0, getLengthSP());
        System.arraycopy(data, 0, all, offset, data.length);
        try {
            Files.write(sp.toPath(), all);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // RSS: the subscription file holds one feed URL a line; read ids are kept beside it.
    List<String[]> channels;
    final Map<String, List<String[]>> items = new HashMap<>();
    Set<String> read;
    File readFile;

    public void updateRSS() {
        File file = new File(System.getProperty("jiglet.rss", "rss.txt"));
        readFile = new File(file.getPath() + ".read");
        if (read == null) {
            read = new HashSet<>(lines(readFile));
        }
        channels = new ArrayList<>();
        items.clear();
        SimpleDateFormat day = new SimpleDateFormat("MM/dd"), time = new SimpleDateFormat("HH:mm");
        for (String url : lines(file)) {
            if (url.isBlank()) {
                continue;
            }
            try (XmlReader reader = new XmlReader(new URL(url).openStream())) {
                SyndFeed feed = new SyndFeedInput().build(reader);
                String id = String.valueOf(channels.size());
                List<String[]> list = new ArrayList<>();
                for (SyndEntry e : feed.getEntries()) {
                    Date d = e.getPublishedDate() != null ? e.getPublishedDate() : e.getUpdatedDate();
                    list.add(new String[] { e.getUri(), e.getTitle(), e.getLink(),
                            d == null ? "" : day.format(d), d == null ? "" : time.format(d), "1" });
                }
                channels.add(new String[] { id, feed.getTitle(), "1" });
                items.put(id, list);
            } catch (Exception e) {
                System.err.println(url + ": " + e);
            }
        }
    }

    public String[][] getRSSChannels() {
        if (channels == null) {
            updateRSS();
        }
        return channels.toArray(new String[0][]);
    }

    public String[][] getRSSItems(String id) {
        if (channels == null) {
            updateRSS();
        }
        for (String[] item : items.get(id)) {
            item[5] = read.contains(item[0]) ? "0" : "1";
        }
        return items.get(id).toArray(new String[0][]);
    }

    public void setRSSItemFlag(String id, boolean unread) {
        if (unread) {
            read.remove(id);
        } else {
            read.add(id);
        }
    }

    public void flushRSS() {
        try {
            Files.write(readFile.toPath(), read);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static List<String> lines(File file) {
        try {
            return file.exists() ? Files.readAllLines(file.toPath()) : List.of();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
