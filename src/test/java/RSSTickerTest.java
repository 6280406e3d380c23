/*
 * Drives RSSTicker's main loop with scripted key codes and checks its ticker text, scroll
 * position, launched links, setState calls and paints. Before each test a subscription file in a
 * temporary folder lists one feed file, and the jiglet.rss property points at it, so the stub's
 * updateRSS reads that feed with ROME. Tests rewrite the feed as RSS 2.0 with chosen item dates.
 * Read item ids persist in rss.txt.read beside the subscription file, so a fresh Ticker sees what
 * an earlier one marked read.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RSSTickerTest {
    /**
     * Unwinds main() once the script is used up.
     */
    static class Stop extends RuntimeException {
    }

    /** RSSTicker as the host runs it: key codes in turn, launches, states and paints recorded. */
    static class Ticker extends RSSTicker {
        final Deque<Integer> script = new ArrayDeque<>();
        final List<String> launched = new ArrayList<>();
        final List<String> states = new ArrayList<>();
        final List<String> painted = new ArrayList<>();

        /**
         * Each wait turn is a 0 key, which the stub's getKey also returns when no key is queued.
         * For example Ticker(25, 20, 22) gives 25 idle turns, then Enter, then the soft key.
         */
        Ticker(int wait, Integer... keys) {
            script.addAll(Collections.nCopies(wait, 0));
            script.addAll(List.of(keys));
        }

        public int getKey() {
            // Throwing here, rather than returning 0 like the stub, is what ends each run.
            if (script.isEmpty()) {
                throw new Stop();
            }
            return script.poll();
        }

        public void launch(String url, int a, int b) {
            launched.add(url);
        }

        public void setState(int a, int b) {
            states.add(a + " " + b);
        }

        public void paint(boolean fullUpdateFlag) {
            // Records the draw state before super.paint runs.
            painted.add(drawState + (allRepaint ? " full" : ""));
            super.paint(fullUpdateFlag);
        }

        public void sleep(int ms) {
        }

        Ticker run() {
            try {
                main();
            } catch (Stop e) {
            }
            return this;
        }
    }

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    File feed;

    @Before
    public void subscribe() throws Exception {
        feed = dir.newFile("feed.xml");
        File subscriptions = dir.newFile("rss.txt");
        Files.writeString(subscriptions.toPath(), feed.toURI() + "\n");
        // The property stays set for the whole JVM, but this method resets it to each test's own
        // temporary folder.
        System.setProperty("jiglet.rss", subscriptions.getPath());
    }

    void write(String title, Date... dates) throws Exception {
        // US locale keeps day and month names in English whatever the default locale is.
        SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < dates.length; i++) {
            items.append("<item><title>item" + i + "</title><link>http://localhost/" + i + "</link><guid>g" + i
                    + "</guid><pubDate>" + rfc822.format(dates[i]) + "</pubDate></item>");
        }
        Files.writeString(feed.toPath(), "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>" + title
                + "</title><link>http://localhost/</link><description>d</description>" + items + "</channel></rss>");
    }

    /**
     * A date of today makes the ticker show the time (09:30), while older items show MM/dd.
     */
    static Date todayAt930() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 9);
        c.set(Calendar.MINUTE, 30);
        return c.getTime();
    }

    static final Date MARCH_7 = new Date(1583582400000L); // 2020-03-07 12:00 UTC

    @Test
    public void startsScrollingUnreadItemsLedByChannelTitle() throws Exception {
        write("News", MARCH_7, todayAt930());
        Ticker t = new Ticker(1).run();
        // The newer item leads, and the channel title comes first in full-width brackets; after
        // one idle turn scrollX is 230, 10 less than the 240-pixel screen width.
        assertEquals("  ＜News＞ item1(09:30)  item0(03/07)  ", t.tickString);
        assertEquals(240 - 10, t.scrollX);
    }

    @Test
    public void updateReadsTheFeedsAgain() throws Exception {
        write("News", MARCH_7);
        Ticker t = new Ticker(1).run();
        write("News", MARCH_7, MARCH_7);
        // Reuses the same Ticker; the soft key makes main re-read the feed, which now has two
        // items.
        t.script.add(22);
        t.run();
        assertEquals("  ＜News＞ item1(03/07)  item0(03/07)  ", t.tickString);
    }

    @Test
    public void selectOpensTheCentreItemOnce() throws Exception {
        write("N", MARCH_7);
        // After 25 idle turns item0 sits at the centre; Enter launches its link and marks it read,
        // so it leaves the ticker, and a fresh Ticker still omits it.
        Ticker t = new Ticker(25, 20, 22).run();
        assertEquals(List.of("http://localhost/0"), t.launched);
        assertEquals("  ＜N＞ ", t.tickString);
        assertEquals("  ＜N＞ ", new Ticker(0).run().tickString);
    }

    @Test
    public void settingsBoxShowsUntilAnyKey() throws Exception {
        write("N", MARCH_7);
        // 0x10000 is menu item 0 and shows the settings box (drawState 1); any later key, here 5,
        // returns to state 0 with a full repaint.
        Ticker t = new Ticker(0, 0x10000).run();
        assertEquals(1, t.drawState);
        assertEquals("1", t.painted.get(t.painted.size() - 1));
        t = new Ticker(0, 0x10000, 5).run();
        assertEquals("0 full", t.painted.get(t.painted.size() - 1));
    }

    @Test
    public void hostEventsSetStateAndRedraw() throws Exception {
        write("N", MARCH_7);
        // Clear (24) is followed by the host events minimised (0x30000), restored (0x40000) and
        // activated (0x20000), with an idle turn between them; the asserted setState calls and
        // paints are the expected responses.
        Ticker t = new Ticker(0, 24, 0x30000, 0x40000, 0, 0x20000).run();
        assertEquals(List.of("1 2", "1 3", "1 2"), t.states);
        assertEquals(List.of("0 full", "0", "0", "0 full", "0", "0 full"), t.painted);
    }

    @Test
    public void readItemsAndChannelTitlesAreNotOpened() throws Exception {
        write("N", MARCH_7, MARCH_7);
        // With item0 marked read and no wait, the channel title is under the centre, so Enter
        // launches nothing.
        Files.writeString(new File(dir.getRoot(), "rss.txt.read").toPath(), "g0\n");
        Ticker t = new Ticker(0, 20).run();
        assertEquals("  ＜N＞ item1(03/07)  ", t.tickString);
        assertEquals(0, t.launched.size());
    }
}
