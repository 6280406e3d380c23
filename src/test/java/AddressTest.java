/*
 * Drives Address's main loop from a script instead of a user. Book feeds it key codes, text
 * entries and dialog answers in order, and stops the run when the next item is not a key. Each
 * test seeds or builds a book in the scratchpad file. It then checks data, cursor, state and
 * launched URLs on that run or on a fresh Book, which loads what the last one saved. Key codes
 * follow the Launcher map: 17 Up, 19 Down, 20 Enter, 22 soft key, 24 clear.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class AddressTest {
    /**
     * Unwinds main() out of its key loop so the test can inspect the Book afterwards.
     */
    static class Stop extends RuntimeException {
    }

    /** Address as the host runs it: keys (Integer), text entries (String) and yes/no answers (Boolean) in turn. */
    static class Book extends Address {
        /**
         * Order must match the calls Address makes; a wrong type at the head makes the cast in
         * inputText or showDialog throw ClassCastException and fail the test.
         */
        final Deque<Object> script = new ArrayDeque<>();
        final List<String> launched = new ArrayList<>();

        Book(Object... script) {
            this.script.addAll(Arrays.asList(script));
        }

        public int getKey() {
            // peek() on an empty deque gives null, so running out of script also stops the run, as
            // does a String or Boolean left at the head.
            if (!(script.peek() instanceof Integer)) {
                throw new Stop();
            }
            return (Integer) script.poll();
        }

        public String inputText(String s, int mode) {
            return (String) script.poll();
        }

        public int showDialog(String msg, int type) {
            // Maps true to 0 and false to 1, the JOptionPane YES_OPTION and NO_OPTION values that
            // the stub's showDialog returns.
            return (Boolean) script.poll() ? 0 : 1;
        }

        public void launch(String url, int a, int b) {
            launched.add(url);
        }

        public void sleep(int ms) {
        }

        Book run() {
            try {
                main();
            } catch (Stop e) {
            }
            return this;
        }
    }

    /**
     * Jiglet names its scratchpad after getClass().getName(), which for this nested class is
     * AddressTest$Book, so this is the file every Book reads and writes.
     */
    static final File SP = new File("AddressTest$Book.sp");

    /**
     * Runs before and after each test, so each one starts with no stored book and leaves none
     * behind.
     */
    @Before
    @After
    public void clean() {
        SP.delete();
    }

    /**
     * Stores the records through Address's own save(), so the next Book loads them as a user would
     * find them.
     */
    static void seed(String[]... records) {
        Book b = new Book();
        b.data = records;
        b.save();
    }

    /**
     * The fifth field is the memo that bookSurvivesRestart fills; seeded records leave it empty.
     */
    static String[] rec(String name, String kana, String tel, String mail) {
        return new String[] { name, kana, tel, mail, "" };
    }

    @Test
    public void startsEmptyThenListsTheStoredBook() {
        Book b = new Book().run();
        assertEquals(0, b.data.length);
        assertEquals(0, b.state);
        seed(rec("A", "a", "", ""), rec("B", "b", "", ""));
        assertEquals("B", new Book().run().data[1][0]);
    }

    @Test
    public void browsingWrapsAndScrolls() {
        String[][] many = new String[40][];
        for (int i = 0; i < many.length; i++) {
            many[i] = rec("n" + i, String.format("k%02d", i), "", "");
        }
        seed(many);
        // Up from the first of 40 entries wraps to index 39 and scrolls the view; Up then Down
        // comes back to 0, and Down alone goes to 1.
        Book b = new Book(17).run();
        assertEquals(39, b.cursor0);
        assertTrue(b.view0 > 0);
        assertEquals(0, new Book(17, 19).run().cursor0);
        assertEquals(1, new Book(19).run().cursor0);
    }

    @Test
    public void newEntryIsAddedSortedAndSelected() {
        seed(rec("A", "あ", "", ""), rec("W", "わ", "", ""));
        // Adds a name and a kana; "かとう" sorts between "あ" and "わ", so the new record lands at
        // index 1 and the cursor follows it.
        Book b = new Book(22, 20, "加藤", 19, 20, "かとう", 22).run();
        assertEquals("加藤", b.data[1][0]);
        assertEquals(1, b.cursor0);
        assertEquals(3, new Book().run().data.length);
        // Opening and closing a new entry without typing anything leaves the count at 3.
        assertEquals(3, new Book(22, 22).run().data.length);
    }

    @Test
    public void editResortsAndCursorFollows() {
        seed(rec("A", "あ", "", ""), rec("W", "わ", "", ""));
        // Changing A's kana to "ん" sorts it after "わ", so A moves to index 1 and the cursor moves
        // with it.
        Book b = new Book(20, 19, 20, "ん", 24).run();
        assertEquals("A", b.data[1][0]);
        assertEquals(1, b.cursor0);
        assertEquals("ん", new Book().run().data[1][1]);
    }

    @Test
    public void callMenuLaunchesOrEdits() {
        seed(rec("A", "あ", "0123", ""));
        Book b = new Book(20, 20, 20, 20, 19, 20, 20, 19, 19, 20, "0999").run();
        assertEquals(List.of("tel:0123", "tel-av:0123"), b.launched);
        assertEquals("0999", b.data[0][2]);
        seed(rec("A", "あ", "", ""));
        b = new Book(20, 19, 19, 20, "0555", 22).run();
        assertEquals("0555", b.data[0][2]);
        assertEquals(0, b.launched.size());
    }

    @Test
    public void mailMenuLaunchesOrEdits() {
        seed(rec("A", "あ", "", "a@example.org"));
        Book b = new Book(20, 19, 19, 19, 20, 20, 20, 19, 20, "b@example.org").run();
        assertEquals(List.of("mailto:a@example.org"), b.launched);
        assertEquals("b@example.org", b.data[0][3]);
    }

    @Test
    public void deleteAsksAndRemoves() {
        seed(rec("A", "あ", "", ""), rec("W", "わ", "", ""));
        Book b = new Book(19, 20, 17, 20, true).run();
        assertEquals(1, b.data.length);
        assertEquals(0, b.cursor0);
        assertEquals("A", new Book().run().data[0][0]);
        b = new Book(20, 17, 20, false).run();
        assertEquals(1, b.data.length);
        assertEquals(1, b.state);
    }

    @Test
    public void bookSurvivesRestart() {
        new Book(22, 20, "山田 太郎", 19, 20, "やまだ", 19, 20, "090", 19, 20, "t@example.org", 19, 20, "メモ", 22)
                .run();
        assertArrayEquals(new String[] { "山田 太郎", "やまだ", "090", "t@example.org", "メモ" },
                new Book().run().data[0]);
    }

    @Test
    public void sortOrdersByKanaAndDropsTheNullRecord() {
        Book b = new Book();
        // The record with a null name is dropped, and the rest are ordered by kana: い (A) before う
        // (C).
        b.data = new String[][] { rec("C", "う", "", ""), rec(null, "あ", "", ""), rec("A", "い", "", "") };
        b.sort();
        assertEquals(2, b.data.length);
        assertEquals("A", b.data[0][0]);
        assertEquals("C", b.data[1][0]);
    }

    @Test
    public void scratchpadLayout() {
        seed(rec("a", "b", "", ""));
        // These bytes fix the exact stored layout, so any change to how save() encodes records
        // must change them too.
        byte[] expected = { 0, 0, 1, 5, 0, 1, 'a', 0, 1, 'b', 0, 0, 0, 0, 0, 0, 0, 0 };
        assertArrayEquals(expected, new Book().readSP(0, expected.length));
    }

    @Test
    public void softKeyClosesMenuWithoutAction() {
        seed(rec("A", "あ", "0123", ""));
        // Opening the menu and closing it with the soft key launches nothing, clears menu and
        // leaves the record unchanged.
        Book b = new Book(20, 20, 22).run();
        assertEquals(0, b.launched.size());
        assertNull(b.menu);
        assertEquals(1, b.state);
        assertEquals("0123", b.data[0][2]);
    }
}
