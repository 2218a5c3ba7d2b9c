package pmsj.work.data;

import android.graphics.Typeface;
import javax.microedition.lcdui.Font;

/** Shared look and input constants: fonts, metrics, colours, text colour codes, key codes and name tables. */
public final class Colors {
	// Fonts
	/** The normal text font. */
	public static final Font font = Font.getDefaultFont();
	/** A smaller font for slot labels. */
	public static final Font LABEL_FONT = new Font(Typeface.DEFAULT, 12);

	// Metrics
	/** Line advance of the normal font. */
	public static final int lineHeight = font.getHeight() + 2;
	/** Default grid row height. */
	public static final int ROW_HEIGHT = lineHeight + 6;
	/** Minimum x for appended text. */
	public static final int defaultIndent = 2;

	// RGB colours (0xRRGGBB)
	public static final int BG_COLOR = 0x3C5A78;
	public static final int BORDER_COLOR = 0x8A6A2A;
	public static final int LINE_COLOR = 0xC8B070;
	public static final int TEXT_COLOR = 0xFFFFFF;
	public static final int SELECTED_TEXT_COLOR = 0x202020;
	public static final int SELECTED_BORDER_COLOR = 0xFFE060;
	public static final int HIGHLIGHT_COLOR = 0xF0D890;
	public static final int FILL = 0xFFE060;
	public static final int highlightColor = 0xFFFF40;
	public static final int primaryColor = 0x70B8FF;
	public static final int secondaryColor = 0xFF7060;
	public static final int connectorColor = 0xFFFFFF;
	public static final int cursorColor = 0x000000;
	public static final int selectedBoxColor = 0xF8F4E0;
	public static final int fieldColor = 0xF8F8A0;
	public static final int buttonColor = 0xFFFFFF;
	public static final int outlineColor = 0x000000;
	public static final int primaryBonusColor = 0xFFD040;
	public static final int secondaryBonusColor = 0x60FF60;

	/** RGB for each text colour code 0..9; [10] fills edit boxes and frames progress bars. */
	public static final int[] palette = {
		0xFFFFFF, // 0 normal
		0xFF5050, // 1 red
		0x60FF60, // 2 green
		0x70B8FF, // 3 blue
		0xFFD040, // 4 yellow
		0xD090FF, // 5 purple
		0xFF9A40, // 6 orange
		0x50E8E8, // 7 cyan
		0xB0B0B0, // 8 grey
		0xF0E0B0, // 9 label
		0xF8F8F0, // 10 box fill and bar frame
	};

	public static int getColor(byte code) {
		return palette[code];
	}

	// Text colour codes, appended after '*' in text markup
	public static final byte normalColor = 0;
	public static final byte alertColor = 1;
	public static final byte greenColor = 2;
	public static final byte negative = 8;
	public static final byte offlineColor = 8;
	public static final byte colorHigher = 2;
	public static final byte colorLower = 1;
	public static final byte colorSame = 0;
	public static final byte onColorCode = 2;
	public static final byte offColorCode = 8;
	public static final byte WORLD_COLOR = 4;
	public static final byte PRIVATE_COLOR = 5;
	public static final byte TEAM_COLOR = 3;
	public static final byte GUILD_COLOR = 2;
	public static final byte NEARBY_COLOR = 0;
	public static final byte SYSTEM_COLOR = 1;
	public static final byte CAMP_COLOR = 6;
	public static final byte NOTICE_COLOR = 7;

	/** Colour and sign put before a value v/100: green "+" for a gain, red for a loss. */
	public static String prefixFor(int v) {
		if (v > 0) {
			return "*" + greenColor + "+";
		}
		if (v < 0) {
			return "*" + alertColor;
		}
		return "";
	}

	// Keys: Android KeyEvent codes by logical index
	/**
	 * 0 back, 1 left soft key / OK, 2 left, 3 right, 4 up, 5 down, 6 fire, 7 star, 8 pound,
	 * 9..18 digits 0..9, 28 and 39 second keys for 8 and 7, 29..38 keypad digits, 45 and 46 delete.
	 * -1 marks an unused index.
	 */
	public static final int[] KEY_CODES = {
		4, 66, 21, 22, 19, 20, 23, 17, 18,
		7, 8, 9, 10, 11, 12, 13, 14, 15, 16,
		-1, -1, -1, -1, -1, -1, -1, -1, -1,
		62,
		144, 145, 146, 147, 148, 149, 150, 151, 152, 153,
		155,
		-1, -1, -1, -1, -1,
		112, 67,
	};
	/** KEY_CODES indices of the keypad digits 0..9. */
	public static final byte[] KEY_GROUP = {29, 30, 31, 32, 33, 34, 35, 36, 37, 38};
	/** KEY_CODES indices of the digits 0..9. */
	public static final byte[] digitKeys = {9, 10, 11, 12, 13, 14, 15, 16, 17, 18};
	/** Multi-tap letters for each digit key. */
	public static final String[] keyChars = {
		" 0", ".,?!1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9",
	};

	// Name tables
	public static final String[] attributeNames = {"力量", "体质", "敏捷", "智力", "精神"};
	public static final String[] attrNames = {"攻击", "防御", "生命", "法力", "命中", "闪避"};
	public static final String[] itemAttrNames = {"攻击", "防御", "生命", "法力", "速度"};
	public static final String[] aptitudeNames = {"攻资", "防资", "体资", "法资", "速资", "成长"};
	public static final String[] pillEffectNames = {"攻击", "防御", "生命", "法力", "速度"};
	public static final String[] statNames = {"攻击", "防御", "生命", "法力", "命中", "闪避"};
	/** Labels of the totals 41 and 43-48 (the role's attribute and gear windows). */
	public static final String[] totalNames = {"生命", "法力", "攻击", "防御", "速度", "命中", "闪避"};
	public static final String[] groupNames = {"甲", "乙", "丙", "丁"};
	public static final String[] commandLabels = {"查看", "使用", "出战", "休息", "放生"};
	/** Labels of the chat types, in ChatManager.typeCodes order. */
	public static final String[] CHANNEL_LABELS = {"世界", "私聊", "公聊", "帮派", "队伍", "好友", "活动", "喇叭", "系统", "公告"};
	/** Quick-chat phrases used until the player saves their own. */
	public static final String[] DEFAULT_SHORTCUTS = {"你好", "谢谢", "组队吗", "稍等", "再见"};
	public static final String[] qualityNames = {"普通", "优秀", "精良", "史诗", "传说", "神话", "神话", "神话"};
	public static final String[] specialQualityNames = {"一阶", "二阶", "三阶", "四阶", "五阶", "六阶", "七阶", "八阶"};
	public static final String[] elementNames = {"金", "木", "水", "火", "土"};
	/** Indexed by id / 100000 % 100. */
	public static final String[] subTypeNames = numbered("子类", 100);
	/** Indexed by id / 10000000 % 100. */
	public static final String[] typeNames = numbered("类", 100);
	/** Asset folders: [0] images and data, [1] .ui layouts. */
	public static final String[] resourcePaths = {"res/", "ui/"};

	// Ids and state
	/** Distribution channel id: channel of assets/server.properties, read at start (MyMidlet.onCreate). */
	public static int channel = 0;
	/** Client code sent with login and role packets. */
	public static short clientCode = 1;
	public static int status = 0;
	public static int loginState = 0;
	public static String exitUrl = null;
	public static String forumUrl = "http://forum.example/";
	/** Window ids opened from the quick bar: [2], [3], [4], [5], [6]. */
	public static final int[] colorPalette = {0, 0, 8, 103, 139, 318, 400};
	public static final int[] iconSetA = {602424, 602424, 602424, 602424, 602424, 602424, 602424, 602424, 602424, 602424, 602424, 602424, 602424};
	public static final int[] iconSetB = iconSetA;
	public static final int[] iconSetC = iconSetA;
	/** Icon id by sect. */
	public static final int[] sectIcons = {602424, 602424, 602424, 602424, 602424, 602424};
	/** GM data command: DATA_INDEX[n] picks an entry of DATA_VALUES. */
	public static final int[] DATA_INDEX = {0};
	public static final int[] DATA_VALUES = {0};

	private static String[] numbered(String prefix, int count) {
		String[] names = new String[count];
		for (int i = 0; i < count; i++) {
			names[i] = prefix + i;
		}
		return names;
	}
}
