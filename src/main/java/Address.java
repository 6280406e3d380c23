/*
 * Keeps an address book of records held as five-string arrays (name, kana, phone, mail, memo),
 * stored in the scratchpad and reloaded at start. main runs load and then list, whose loop never
 * returns; list calls detail to edit a record, and detail calls menu for phone and mail actions,
 * each running its own key loop. The loops share the fields state, data1, cursor0, cursor1, menu
 * and label, and paint reads them to draw whichever screen is active. After any change, sort drops
 * a deleted record, reorders by kana and calls save.
 */
import jp.jig.jiglet.Jiglet;

public class Address extends Jiglet {
    // 名前, フナガナ, TEL, MAIL, メモ
    String[][] data;

    /**
     * Removes only the first record whose name is null, which is how detail marks a deletion. It
     * then selection-sorts by the kana field using String.compareTo, so every remaining record
     * needs a non-null kana.
     */
    void sort() {
        // 該当データの削除
        for (int i = 0; i < data.length; i++) {
            if (data[i][0] == null) {
                String[][] d2 = new String[data.length - 1][];
                // Example: with length 4 and i = 1, index 0 is copied, then indices 2 and 3 move
                // to 1 and 2.
                arraycopy(data, 0, d2, 0, i);
                arraycopy(data, i + 1, d2, i, data.length - i - 1);
                data = d2;
                break;
            }
        }
        // かなの順に全部の要素をソート
        for (int i = 0; i < data.length - 1; i++) {
            for (int j = i + 1; j < data.length; j++) {
                if (data[i][1].compareTo(data[j][1]) > 0) {
                    String[] u = data[i];
                    data[i] = data[j];
                    data[j] = u;
                }
            }
        }
        // Saving after every sort keeps the stored order the same as the in-memory order.
        save();
    }

    /**
     * Compares array identity, not contents, so after sort it finds where the same record object
     * ended up. It returns -1 when sort removed that object.
     */
    int find(String[] d) {
        for (int i = 0; i < data.length; i++) {
            if (d == data[i]) {
                return i;
            }
        }
        return -1;
    }

    // 画面状態 (0: 一行リスト全体表示, 1: 詳細表示)
    int state = 0;
    /**
     * The record open in the detail screen. It is the same array object held in data, so inputText
     * results are written straight into the list entry.
     */
    String[] data1;

    // 画面描画用
    int cursor0 = 0, view0 = 0;
    /**
     * Row index into DETAIL, from 0 to 6.
     */
    int cursor1 = 0;
    /**
     * Current soft-key label; menu and detail save it and restore it when they return.
     */
    String label;

    /**
     * load must run before list, because list reads data.
     */
    public void main() {
        load();
        clearKey();
        list();
    }

    /**
     * Written as the first byte by save; load ignores stored data whose first byte differs.
     */
    int version = 0;

    /**
     * Layout: one version byte, a 2-byte big-endian record count, then per record one field-count
     * byte, then per field a 2-byte big-endian byte length and the bytes. Example: one record with
     * "A" and four empty fields takes 3 + 1 + 3 + 8 = 15 bytes.
     */
    void save() {
        byte[] bytes = new byte[getLengthSP()];
        int i = 0;
        bytes[i++] = (byte) version;
        // The byte casts keep the low 8 bits, so 300 records are written as 0x01, 0x2C.
        bytes[i++] = (byte) (data.length >> 8);
        bytes[i++] = (byte) data.length;
        for (int idx0 = 0; idx0 < data.length; idx0++) {
            String[] data0 = data[idx0];
            bytes[i++] = (byte) data0.length;
            for (int idx1 = 0; idx1 < data0.length; idx1++) {
                byte[] sd = data0[idx1].getBytes();
                bytes[i++] = (byte) (sd.length >> 8);
                bytes[i++] = (byte) sd.length;
                arraycopy(sd, 0, bytes, i, sd.length);
                i += sd.length;
            }
        }
        writeSP(0, bytes);
    }

    void load() {
        byte[] bytes = readSP(0, getLengthSP());
        int i = 0;
        if (bytes[i++] != version) {
            return;
        }
        // The & 0xFF masks undo sign extension, and Java evaluates the operands left to right, so
        // 0x01, 0x2C reads back as 300.
        int d0len = ((bytes[i++] & 0xFF) << 8) | (bytes[i++] & 0xFF);
        String[][] data0 = new String[d0len][];
        for (int idx0 = 0; idx0 < data0.length; idx0++) {
            int d1len = bytes[i++] & 0xFF;
            String[] data00 = new String[d1len];
            data0[idx0] = data00;
            for (int idx1 = 0; idx1 < data00.length; idx1++) {
                int sl = ((bytes[i++] & 0xFF) << 8) | (bytes[i++] & 0xFF);
                // Uses the default charset, matching getBytes in save.
                data00[idx1] = new String(bytes, i, sl);
                i += sl;
            }
        }
        // data is only replaced once the whole buffer has been parsed.
        data = data0;
    }

    void list() {
        state = 0;
        label = "新規";
        setSoftLabel(label);
        for (;;) {
            // キー処理
            int key = getKey();
            // Keys 17 and 19 move the cursor up and down, wrapping from first to last and back.
            if (key == 17) {
                if (cursor0 == 0) {
                    cursor0 = data.length - 1;
                } else {
                    cursor0--;
                }
            } else if (key == 19) {
                if (cursor0 == data.length - 1) {
                    cursor0 = 0;
                } else {
                    cursor0++;
                }
            } else if (key == 20) {
                // Keeps detail from being opened on an empty list.
                if (data.length > 0) {
                    String[] m = data[cursor0];
                    // detail returns true only when something changed, so the list is re-sorted
                    // only then. If the record was deleted, the cursor is clamped instead: 5
                    // records with cursor 4, one deleted, leaves cursor0 at 3.
                    if (detail(m)) {
                        sort();
                        int i = find(m);
                        if (i != -1) {
                            cursor0 = i;
                        } else if (cursor0 >= data.length) {
                            cursor0 = data.length - 1;
                        }
                    }
                }
            } else if (key == 22) {
                // Empty strings rather than nulls, because detail calls length() and equals on the
                // fields.
                String[] m = { "", "", "", "", "" };
                if (detail(m)) {
                    // A new record deleted inside detail comes back with a null name and is never
                    // added.
                    if (m[0] != null) {
                        // 新規作成
                        String[][] d2 = new String[data.length + 1][];
                        arraycopy(data, 0, d2, 0, data.length);
                        d2[data.length] = m;
                        data = d2;
                        sort();
                        cursor0 = find(m);
                    }
                }
            }
            // 描画
            repaint();
            // Each pass repaints and then sleeps briefly before reading the next key.
            sleep(1);
        }
    }

    /**
     * Items of the popup currently shown; null means no popup, so menu(null) from paint draws
     * nothing.
     */
    String[] menu;
    int cursorm = 0;
    /**
     * Width of the widest item and total height, both computed when the popup opens.
     */
    int menuw, menuh;

    /**
     * メニューを表示してキー入力待ちを行う。
     *
     * @param items
     *            メニューの項目.
     * @return 選択されたメニューの項番。ソフトキー選択の場合は-1。
     */
    int menu(String[] items) {
        // Non-null items run a modal key loop. Null is the drawing call from paint, which draws
        // the popup from the saved fields.
        if (items != null) {
            String label0 = label;
            label = "戻る";
            setSoftLabel(label);
            // 描画用データ算出
            menuw = 0;
            int x;
            for (int i = 0; i < items.length; i++) {
                if ((x = stringWidth(items[i])) > menuw) {
                    menuw = x;
                }
            }
            // Rows are font height + 2 apart: 3 items at font height 12 give 3*14+1 = 43 pixels.
            menuh = items.length * (getFontHeight() + 2) + 1;
            // 画面状態の設定
            menu = items;
            // メニューの実装。
            cursorm = 0;
            for (;;) {
                // キー処理
                int key = getKey();
                if (key == 17) {
                    if (cursorm == 0) {
                        cursorm = menu.length - 1;
                    } else {
                        cursorm--;
                    }
                } else if (key == 19) {
                    if (cursorm == menu.length - 1) {
                        cursorm = 0;
                    } else {
                        cursorm++;
                    }
                } else if (key == 20) {
                    // Key 20 returns the highlighted index and key 22 returns -1. Both clear menu
                    // so paint stops drawing it, and both restore the previous label.
                    menu = null;
                    label = label0;
                    setSoftLabel(label);
                    return cursorm;
                } else if (key == 22) {
                    cursorm = -1;
                    menu = null;
                    label = label0;
                    setSoftLabel(label);
                    return cursorm;
                }
                // 描画
                repaint();
                sleep(1);
            }
        } else {
            // 画面の状態からメニュー描画
            if (menu == null) {
                return 0;
            }
            int fndh = getFontHeight();
            int h = fndh + 2;
            // Centres the popup: DW 240 and menuw 100 give mx 70.
            int mx = (DW - menuw) / 2;
            int my = (DH - menuh) / 2;
            draw3DButton(mx, my, menuw, menuh);
            for (int i = 0; i < menu.length; i++) {
                if (i == cursorm) {
                    setColor(getSystemColor(9));
                    // The highlight bar is one pixel taller than the row spacing.
                    fillRect(mx, my + h * i, menuw, h + 1);
                    setColor(getSystemColor(8));
                } else {
                    setColor(getSystemColor(7));
                }
                drawString(menu[i], mx, my + h * i + fndh);
            }
            return 0;
        }
    }

    // 詳細
    int bkstate = 0;

    /**
     * Returns whether any field changed or the record was deleted. Each exit restores state and
     * label for the calling screen.
     */
    boolean detail(String[] d) {
        // 変更された
        boolean changed = false;
        // ソフトラベルの設定
        String label0 = label;
        label = "戻る";
        setSoftLabel(label);
        // 画面状態の設定
        data1 = d;
        // カーソル設定
        bkstate = state;
        // Starts on the phone row when a number is stored, otherwise on the name row.
        cursor1 = (data1[2].length() > 0) ? 2 : 0;
        state = 1;
        for (;;) {
            // キー処理
            int key = getKey();
            if (key == 17) {
                if (cursor1 == 0) {
                    cursor1 = DETAIL.length - 1;
                } else {
                    cursor1--;
                }
            } else if (key == 19) {
                if (cursor1 == DETAIL.length - 1) {
                    cursor1 = 0;
                } else {
                    cursor1++;
                }
            } else if (key == 20) {
                // Rows 0, 1 and 4 are edited directly. For rows 2 and 3 a popup is shown only when
                // the field is non-empty; otherwise i keeps the edit choice and editing starts at
                // once. A popup result of -1 does nothing.
                if (cursor1 == 0 || cursor1 == 1 || cursor1 == 4) {
                    // 名前、カナ、メモ
                    String s = data1[cursor1];
                    data1[cursor1] = inputText(s, 2);
                    // The |= keeps changed true once any edit differs.
                    changed |= !s.equals(data1[cursor1]);
                } else if (cursor1 == 2) {
                    // TEL
                    // メニュー
                    int i = 2;
                    if (data1[cursor1].length() > 0) {
                        i = menu(new String[] { "電話する", "テレビ電話する", "編集する" });
                    }
                    if (i == 0) {
                        launch("tel:" + data1[cursor1], 0, 0);
                    } else if (i == 1) {
                        launch("tel-av:" + data1[cursor1], 0, 0);
                    } else if (i == 2) {
                        // 編集
                        String s = data1[cursor1];
                        data1[cursor1] = inputText(s, 0);
                        changed |= !s.equals(data1[cursor1]);
                    }
                } else if (cursor1 == 3) {
                    // MAIL
                    // メニュー
                    int i = 1;
                    if (data1[cursor1].length() > 0) {
                        i = menu(new String[] { "メールする", "編集する" });
                    }
                    if (i == 0) {
                        launch("mailto:" + data1[cursor1], 0, 0);
                    } else if (i == 1) {
                        // 編集
                        String s = data1[cursor1];
                        data1[cursor1] = inputText(s, 0);
                        changed |= !s.equals(data1[cursor1]);
                    }
                } else if (cursor1 == 5) {
                    // 戻る
                    state = bkstate;
                    label = label0;
                    setSoftLabel(label);
                    return changed;
                } else if (cursor1 == 6) {
                    // Only a dialog result of 0 deletes; the null name is what sort later removes.
                    if (showDialog("削除しますか？", 1) == 0) {
                        d[0] = null;
                        changed = true;
                        state = bkstate;
                        label = label0;
                        setSoftLabel(label);
                        return changed;
                    }
                }
            } else if (key == 24 || key == 22) {
                // ソフトキーで詳細ページを終了する
                state = bkstate;
                label = label0;
                setSoftLabel(label);
                return changed;
            }
            // 描画
            repaint();
            sleep(1);
        }
    }

    // 名前, フナガナ, TEL, MAIL, メモ, > 戻る,> 削除
    String[] DETAIL = { "名前", "かな", "電話", "MAIL", "メモ", "> 戻る", "> 削除" };

    /**
     * 常時表示。画面更新イベントを処理する。
     *
     * @param fullUpdateFlag
     *            全更新フラグ。
     */
    public void paint(boolean fullUpdateFlag) {
        // 全描画
        if (data == null) {
            // Nothing is drawn while data is null, which covers the time before load fills it.
            return;
        }
        setFont(0);
        setColor(getSystemColor(10));
        fillRect(0, 0, DW, DH);
        // 共通描画用事前計算
        int fndh = getFontHeight();
        int h = fndh + 2;
        if (state == 0) {
            // data
            if (data.length == 0) {
                setColor(getSystemColor(7));
                drawString("アドレスデータがありません", 0, h * 0 + fndh);
                drawString("[新規]メニューで入力してください", 0, h * 1 + fndh);
            } else {
                // max is the number of rows that fit. Example with max 14 and 30 records: moving
                // the cursor to row view0 + 14 scrolls by one, and wrapping from 0 to 29 sets
                // view0 to 16 so rows 16 to 29 show.
                int max = DH / h, i;
                // スクロール調整
                if (view0 + max == cursor0) {
                    view0++;
                } else if (view0 == cursor0 + 1) {
                    view0--;
                } else if (view0 == 0 && cursor0 > view0 + max) {
                    view0 = data.length - max;
                } else if (cursor0 < view0 || cursor0 > view0 + max) {
                    view0 = cursor0;
                }
                // The bounds also stop drawing past the last record when fewer than max remain.
                for (i = 0; i < max && i + view0 >= 0 && i + view0 < data.length; i++) {
                    if (i + view0 == cursor0) {
                        setColor(getSystemColor(9));
                        fillRect(0, h * i, DW, h + 1);
                        setColor(getSystemColor(8));
                    } else {
                        setColor(getSystemColor(7));
                    }
                    drawString(data[i + view0][0], 0, h * i + fndh);
                }
                // スクロールバー
                // The scroll bar is drawn only when the entries outnumber the visible rows, which
                // also keeps data.length - max above zero. For example, DH=200, max=10 and 40
                // entries give a 50-pixel thumb, and view0=15 places it at 150*15/30 = 75.
                if ((i = DH * max / data.length) < DH) {
                    setColor(getSystemColor(17));
                    fillRect(DW - 3, 0, 3, DH);
                    setColor(getSystemColor(18));
                    fillRect(DW - 3, (DH - i) * view0 / (data.length - max), 3, i);
                }
            }
        } else if (state == 1) {
            // detail
            int x = fndh * 2 + fndh / 2;
            for (int i = 0; i < DETAIL.length; i++) {
                if (i == cursor1) {
                    setColor(getSystemColor(9));
                    fillRect(x, h * i, DW - x, h + 1);
                    setColor(getSystemColor(8));
                } else {
                    setColor(getSystemColor(7));
                }
                String s2;
                String s1;
                // The action rows show their text in the value column with no label.
                if (i < DETAIL.length - 2) {
                    s2 = data1[i];
                    s1 = DETAIL[i];
                } else {
                    s2 = DETAIL[i];
                    s1 = "";
                }
                drawString(s2, x, h * i + fndh);
                // 項目名
                setColor(getSystemColor(7));
                drawString(s1, 0, h * i + fndh);
            }
        }
        // メニュー描画
        menu(null);
    }
}
