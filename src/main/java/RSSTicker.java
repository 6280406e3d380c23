/*
 * Runs a news ticker that scrolls text made from RSS channel and item titles across the bottom of
 * the screen, 10 pixels every 300 ms. makeTicker builds the string and parallel tables of URLs,
 * item ids and cumulative widths, and main uses these to track the item passing the screen centre.
 * Key 20 marks that item as read and launches its URL. Key 22 refreshes the feeds and rebuilds the
 * tables, and a system event opens a configuration screen that paint draws by checking drawState.
 */
import jp.jig.jiglet.Image;
import jp.jig.jiglet.Jiglet;

public class RSSTicker extends Jiglet {

    String tickString = null; // 表示対象文字列
    String[] urlList; // 表示対象IDのURL
    String[] idList; // 表示対象ID
    /**
     * w[k] is the right edge of segment k, measured from the start of the string; w[0] stays 0 so
     * segment 1 starts at 0.
     */
    int[] wList; // 表示対象IDのまでの幅
    int scrollX; // 横位置
    int tickWidth; // 横幅
    boolean allRepaint = true; // 全再描画

    private static final int DRAW_STATE_MAIN = 0;

    private static final int DRAW_STATE_CONFIG = 1;

    int drawState = DRAW_STATE_MAIN; // 画面状態

    public void main() {
	
	clearKey();
	setMenu(new String[] { "設定" }, new String[] { "RSSTickerの設定をします。" });

	makeTicker();
	scrollX = DW;
	tickWidth = stringWidth(tickString);

	setSoftLabel("更新");
	allRepaint = true;
	repaint();

	// Starts at 1 because the selection test reads wList[i - 1].
	int beforei = 1;
	int len = wList.length;
	int x = DW / 2;
	// メインループ
	for (;;) {
	    // キー処理
	    int key = getKey();
	    if (key == 22) {
		// 更新
		updateRSS();
		makeTicker();
		len = wList.length;
		scrollX = DW;
		tickWidth = stringWidth(tickString);
		clearKey();
		beforei = 1;
		allRepaint = true;
	    } else if (key == 20) {
		// リンク
		if (beforei < idList.length && idList[beforei] != null) {
		    setRSSItemFlag(idList[beforei], false);
		    flushRSS();
		    launch(urlList[beforei], 0, 1);
		}
	    } else if (key == 24) {
		setState(1, 2);
	    } else if (key > 0xFFFF) {
		// システムイベント
		if (key == 0x30000) {
		    setState(1, 3);
		} else if (key == 0x40000) {
		    setState(1, 2);
		    // 全再描画
		    allRepaint = true;
		} else if (key == 0x20000) {
		    // 全再描画
		    allRepaint = true;
		} else if (key == 0x10000) {
		    // メニュー「設定」
		    configMode();
		}
	    }
	    // ティッカー処理
	    if ((scrollX -= 10) + tickWidth <= 0) {
		// 繰り返し
		scrollX = 0;
		// Once the whole string has scrolled off, it restarts at the left edge and selection
		// scanning starts over.
		beforei = 1;
	    }
	    // リンク選択
	    for (int i = beforei; i < len; i++) {
		// Example: widths 0, 80, 200 with scrollX -50 and centre 120 give segment 2 (30 to 150).
		// Scanning starts at beforei, so the selection only moves forward until it is reset.
		if (wList[i - 1] + scrollX < x && wList[i] + scrollX > x && idList[i] != null) {
		    beforei = i;
		    break;
		}
	    }
	    // 描画・待ち
	    repaint();
	    sleep(300);
	}
    }

    /**
     * 設定モード処理。 暫定処理としてはキー入力待ち。
     */
    private void configMode() {
	// Blocks until any positive key arrives, then returns to the main screen with a full redraw.
	drawState = DRAW_STATE_CONFIG;
	repaint();
	while (true) {
	    if (getKey() > 0) {
		break;
	    }
	    sleep(100);
	}
	clearKey();
	drawState = DRAW_STATE_MAIN;
	allRepaint = true;
    }

    /**
     * RSSフィードを取得し、ティッカー用文字列を生成する
     */
    private void makeTicker() {

	// The first pass counts shown channels and items to size the tables, and the extra slot is
	// index 0. The second pass fills the tables, visiting each channel's items from last to first.
	String s = "";

	String[][] chData = getRSSChannels();

	// 対象となるアイテム件数を算出
	int dataLength = 0;

	for (int i = 0; i < chData.length; i++) {
	    // チャンネルの表示フラグ判定
	    if ("1".equals(chData[i][2])) {
		dataLength++;
		String[][] itemData = getRSSItems(chData[i][0]);
		for (int j = itemData.length - 1; j >= 0; j--) {
		    // アイテムの表示フラグ判定
		    if ("1".equals(itemData[j][5])) {
			dataLength++;
		    }
		}
		itemData = null;
	    }
	}
	// スペース分追加
	dataLength++;

	int x = 0;
	// 当日判定用の日付
	String todayStr = getTodayStr();
	// URL,ID,Wテーブル用変数
	String[] u = new String[dataLength];
	String[] id = new String[dataLength];
	int[] w = new int[dataLength];

	int count = 1;
	for (int i = 0; i < chData.length; i++) {
	    if ("1".equals(chData[i][2])) {
		// Channel titles get a width entry but leave the URL and id null.
		String s1 = "  ＜" + chData[i][1] + "＞ "; // チャンネルTitle
		w[count] = x + stringWidth(s1);
		x = w[count++];
		s += s1;

		String[][] itemData = getRSSItems(chData[i][0]);
		for (int j = itemData.length - 1; j >= 0; j--) {
		    if ("1".equals(itemData[j][5])) {
			s1 = ""; // アイテムTitle
			s1 += itemData[j][1] + "(";

			// Shows the time field for items dated today and the date field otherwise.
			if (todayStr.equals(itemData[j][3])) {
			    s1 += itemData[j][4]; // 当日であれば時刻(時:分)
			} else {
			    s1 += itemData[j][3]; // 当日以外は，日付（月/日）
			}

			s1 += ")  ";

			// URLとIDを保持（IDは既読設定用）
			u[count] = itemData[j][2];

			id[count] = itemData[j][0];

			w[count] = x + stringWidth(s1);
			x = w[count++];
			s += s1;
		    }
		}
		itemData = null;
	    }
	}
	// 入れ替え
	tickString = s;
	urlList = u;
	idList = id;
	wList = w;

    }

    /**
     * 今日の日付を「月/日」にして返す
     * 
     * @return 2桁の月日
     */
    private static String getTodayStr() {
	// A single-digit month or day gets a leading zero, so 7 becomes "07".
	String s = "";
	int month = getTime(1) + 1;
	if (month < 10) {
	    s = "0";
	}

	s += month + "/";

	int day = getTime(2);
	if (day < 10) {
	    s += "0";
	}

	s += day;
	return s;
    }

    /**
     * 画面更新。
     *
     * @param fullUpdateFlag
     *            全更新フラグ。
     */
    public void paint(boolean fullUpdateFlag) {
	setFont(0);
	if (drawState == DRAW_STATE_MAIN) {
	    setColor(0, 0, 0);
	    // The background and centred image are redrawn only on a full update; the ticker strip is
	    // redrawn every time.
	    if (allRepaint || fullUpdateFlag) {

		fillRect(0, 0, DW, DH);

		Image concierge = getConciergeImage();

		drawImage(concierge, (DW - concierge.getWidth()) / 2, (DH - concierge.getHeight()) / 2);

		allRepaint = false;

	    }

	    // The strip is the font height plus 4 pixels tall, and the text baseline sits 2 pixels
	    // above the bottom.
	    int d = 4 + getFontHeight();

	    fillRect(0, DH - d, DW, d);
	    setColor(255, 255, 255);

	    if (tickString != null) {

		// 通常の描画
		drawString(tickString, scrollX, DH - 2);

		// scrollX + tickWidth < DW の時、空のスペースがでるので
		// その時はループ用描画
		if (scrollX + tickWidth < DW) {
		    // Draws a second copy right after the first so the strip never shows a gap while it
		    // wraps.
		    drawString(tickString, scrollX + tickWidth, DH - 2);
		}

	    }

	} else if (drawState == DRAW_STATE_CONFIG) {

	    setColor(192, 192, 192);
	    fillRect(20, 20, DW - 40, DH - 40);
	    draw3DButton(20, 20, DW - 40, DH - 40);

	    setColor(0, 0, 0);
	    drawString("設定", 22, 22 + getFontHeight());

	}

    }

}
