/*
 * Constant string tables looked up by index. Several are parallel to one another or repeat one
 * another's entries, as noted at each, so changing one entry may call for the same change in its
 * partner. The entries of gradeStyleCodes are "*n" markers that TextLayout.layout reads as style
 * n.
 */
package pmsj.work.data;

public class TextTables {
	/**
	 * Entries 2 and 3 end with the text of entry 1, and entry 0 equals sectNames[0].
	 */
	public static final String[] spiritPowerNames = {"\u65e0", "\u7075\u529b", "\u4e3b\u7075\u529b", "\u4ed9\u7075\u529b"};
	/**
	 * Five entries, in the same order as the prefixes of elementPowerLabels.
	 */
	public static final String[] elementNames = {"\u91d1", "\u6728", "\u6c34", "\u706b", "\u571f"};
	/**
	 * Each label is the elementNames entry at the same index followed by one shared suffix.
	 */
	public static final String[] elementPowerLabels = {"\u91d1\u5c5e\u6027\u7075\u529b\uff1a", "\u6728\u5c5e\u6027\u7075\u529b\uff1a", "\u6c34\u5c5e\u6027\u7075\u529b\uff1a", "\u706b\u5c5e\u6027\u7075\u529b\uff1a", "\u571f\u5c5e\u6027\u7075\u529b\uff1a"};
	
	/**
	 * Ten fixed phrases, indexed 0 to 9.
	 */
	public static final String[] quickChatPhrases = {	
	"\u60a8\u597d\u554a", 
	"\u54e6\uff0c\u77e5\u9053\u4e86", 
	"\u597d\u7684", 
	"\u5927\u5bb6\u597d\u554a\uff0c\u6211\u662f\u65b0\u6765\u7684\u8bf7\u591a\u5173\u7167", 
	"\u53ef\u4ee5\u7ec4\u6211\u4e00\u8d77\u505a\u4efb\u52a1\u5417", 
	"\u60a8\u5728\u54ea", 
	"\u6211\u8981\u5148\u4e0b\u4e86\uff0c\u4e0b\u6b21\u518d\u4e00\u8d77\u73a9\u5427\uff0c\u62dc\u62dc",
	"\u5e2e\u6211\u52a0\u8840", 
	"\u5feb\u70b9\u5427\uff0c\u82b1\u90fd\u8981\u8c22\u4e86", 
	"\u60a8\u662f\u54ea\u4f4d"};
	
	/**
	 * 28 entries: 1 to 13 repeat weaponTypeNames in order, 14 to 22 repeat equipSlotNames 1 to 9,
	 * 23 repeats equipSlotNames[11], 24 repeats equipSlotNames[17] and 25 repeats
	 * equipSlotNames[16].
	 */
	public static final String[] itemCategoryNames = {
	"\u6240\u6709\u6b66\u5668", 
	"\u957f\u67aa", 
	"\u6298\u6247", 
	"\u73af\u5668", 
	"\u68cd\u6756", 
	"\u53cc\u5203", 
	"\u722a\u523a", 
	"\u5251", 
	"\u5200", 
	"\u7b14", 
	"\u957f\u65a7", 
	"\u706f\u67aa", 
	"\u534a\u6708", 
	"\u53cc\u65a7", 
	"\u5934\u76d4", 
	"\u80a9\u7532", 
	"\u94e0\u7532", 
	"\u8170\u5e26", 
	"\u817f\u7532", 
	"\u9879\u94fe", 
	"\u62ab\u98ce", 
	"\u62a4\u8155", 
	"\u978b\u5b50", 
	"\u6212\u6307", 
	"\u5750\u9a91", 
	"\u5916\u5957", 
	"\u9053\u5177", 
	"\u6750\u6599"};
	
	/**
	 * 13 entries, where index i equals itemCategoryNames[i + 1].
	 */
	public static final String[] weaponTypeNames = {	
	"\u957f\u67aa", 
	"\u6298\u6247", 
	"\u73af\u5668", 
	"\u68cd\u6756", 
	"\u53cc\u5203", 
	"\u722a\u523a", 
	"\u5251", 
	"\u5200", 
	"\u7b14", 
	"\u957f\u65a7", 
	"\u706f\u67aa", 
	"\u534a\u6708", 
	"\u53cc\u65a7"};
	
	/**
	 * 22 entries indexed by slot number, with empty strings at slots 0, 12, 13, 15 and 19.
	 */
	public static final String[] equipSlotNames = {	
	"", 
	"\u5934\u76d4", 
	"\u80a9\u7532", 
	"\u94e0\u7532", 
	"\u8170\u5e26", 
	"\u817f\u7532", 
	"\u9879\u94fe", 
	"\u62ab\u98ce", 
	"\u62a4\u8155", 
	"\u978b\u5b50", 
	"\u6b66\u5668", 
	"\u6212\u6307", 
	"", 
	"", 
	"\u6cd5\u5b9d", 
	"", 
	"\u5916\u5957", 
	"\u5750\u9a91", 
	"\u7fc5\u8180", 
	"", 
	"\u7ea2\u7b26", 
	"\u9ec4\u7b26"};
	
	/**
	 * Twelve entries in keypad order 1 to 9, *, 0, #, each being the key character followed by one
	 * shared suffix.
	 */
	public static final String[] keyNames = {	
	"1\u952e",
	"2\u952e",
	"3\u952e",
	"4\u952e",
	"5\u952e",
	"6\u952e",
	"7\u952e",
	"8\u952e",
	"9\u952e",
	"*\u952e",
	"0\u952e",
	"#\u952e"};
	
	/**
	 * Index i starts with digit i, followed by that key's letters in upper then lower case; keys 7
	 * and 9 carry four letters each, and keys 0 and 1 carry none.
	 */
	public static final String[] keypadLetters = {
	"0", 
	"1", 
	"2AaBbCc", 
	"3DdEeFf", 
	"4GgHhIi", 
	"5JjKkLl", 
	"6MmNnOo", 
	"7PpQqRrSs", 
	"8TtUuVv", 
	"9WwXxYyZz"};
	
	/**
	 * Ten bracketed tags, indexed 0 to 9.
	 */
	public static final String[] chatChannelTags = {
	"[\u4e16]", 
	"[\u79c1]", 
	"[\u516c]", 
	"[\u5e2e]", 
	"[\u961f]", 
	"[\u53cb]", 
	"[\u6d3b]", 
	"[\u5587\u53ed]", 
	"[\u7cfb\u7edf]", 
	"[\u63d0\u793a]"};
	
	/**
	 * Five grades, indexed 0 to 4; entry 0 matches petGradeNames[0], and gradeStyleCodes has one
	 * code per grade.
	 */
	public static final String[] equipGradeNames = {	
	"\u666e\u901a",
	"\u7075\u5668",
	"\u4ed9\u5668",
	"\u53e4\u4ed9\u5668",
	"\u795e\u5668"};
	
	/**
	 * Same length as equipGradeNames and shares its entry 0.
	 */
	public static final String[] petGradeNames = {
	"\u666e\u901a",
	"\u7075\u517d",
	"\u4ed9\u517d",
	"\u53e4\u4ed9\u517d",
	"\u795e\u517d"};
	
	/**
	 * One "*n" per grade index 0 to 4. Prefixed to a grade name, "*3" makes TextLayout.layout draw
	 * the following text in style 3 until the next "*n".
	 */
	public static final String[] gradeStyleCodes = {
	"*0",
	"*3",
	"*4",
	"*7",
	"*5"};
	
	/**
	 * attributeLabels holds these five names in the same order, each with ':' appended.
	 */
	public static final String[] attributeNames = {	
	"\u529b\u91cf", 
	"\u8010\u529b", 
	"\u654f\u6377", 
	"\u667a\u529b", 
	"\u7cbe\u795e"};
	
	/**
	 * The same five labels as attributeLabels, with the entry at index 2 moved to the end.
	 */
	public static final String[] attributeLabelsAgilityLast = {	
	"\u529b\u91cf:", 
	"\u8010\u529b:", 
	"\u667a\u529b:", 
	"\u7cbe\u795e:", 
	"\u654f\u6377:"};
	
	public static final String[] attributeLabels = {	
	"\u529b\u91cf:",
	"\u8010\u529b:",
	"\u654f\u6377:",
	"\u667a\u529b:",
	"\u7cbe\u795e:"};
	
	public static final String[] combatStatNames = {	
	"\u7269\u653b", 
	"\u7269\u9632", 
	"\u6cd5\u653b", 
	"\u6cd5\u9632"};
	
	/**
	 * Six entries; each aptitudeShortNames entry is the entry here with its last character
	 * removed.
	 */
	public static final String[] aptitudeNames = {	
	"\u4f53\u8d44\u8d28", 
	"\u653b\u8d44\u8d28", 
	"\u9632\u8d44\u8d28", 
	"\u6cd5\u8d44\u8d28", 
	"\u7cbe\u8d44\u8d28", 
	"\u901f\u8d44\u8d28"};
	
	public static final String[] aptitudeShortNames = {	
	"\u4f53\u8d44", 
	"\u653b\u8d44", 
	"\u9632\u8d44", 
	"\u6cd5\u8d44", 
	"\u7cbe\u8d44", 
	"\u901f\u8d44"};
	
	/**
	 * Three entries, parallel to raceDescriptions.
	 */
	public static final String[] raceNames = {
	"\u4eba",
	"\u4ed9",
	"\u5996"};
	
	/**
	 * 20 entries; entry 0 also opens battleActionNames and basicBattleActionNames.
	 */
	public static final String[] shortcutActionNames = {
	"\u672a\u8bbe\u7f6e",
	"\u7269\u54c1\u80cc\u5305",
	"\u5411\u4e0a",
	"\u4eba\u7269\u88c5\u5907",
	"\u5411\u5de6",
	"OK\u952e",
	"\u5411\u53f3",
	"\u4efb\u52a1",
	"\u5411\u4e0b",
	"NPC\u5bfb\u8def",
	"\u804a\u5929",
	"\u753b\u8d28",
	"\u5207\u6362\u9009\u62e9\u5bf9\u8c61",
	"\u5c0f\u5730\u56fe",
	"\u5ba0\u7269\u5217\u8868",
	"\u961f\u4f0d\u4fe1\u606f",
	"\u597d\u53cb",
	"\u4e16\u754c\u5730\u56fe",
	"\u67e5\u8be2\u73a9\u5bb6",
	"\u7cfb\u7edf\u8bbe\u7f6e"};
	
	/**
	 * 13 entries; basicBattleActionNames keeps entries 0 to 5 of this table.
	 */
	public static final String[] battleActionNames = {
	"\u672a\u8bbe\u7f6e",
	"\u653b\u51fb",
	"\u6280\u80fd",
	"\u7269\u54c1",
	"\u9632\u5fa1",
	"\u4fdd\u62a4",
	"\u6355\u6349",
	"\u53ec\u5ba0",
	"\u53ec\u56de",
	"\u9003\u8dd1",
	"\u804a\u5929",
	"\u67e5\u770b",
	"\u81ea\u52a8"};
	
	/**
	 * Same length as battleActionNames, with entries 6 to 12 replaced by copies of entry 0, so one
	 * index works in either table.
	 */
	public static final String[] basicBattleActionNames = {
	"\u672a\u8bbe\u7f6e",
	"\u653b\u51fb",
	"\u6280\u80fd",
	"\u7269\u54c1",
	"\u9632\u5fa1",
	"\u4fdd\u62a4",
	"\u672a\u8bbe\u7f6e",
	"\u672a\u8bbe\u7f6e",
	"\u672a\u8bbe\u7f6e",
	"\u672a\u8bbe\u7f6e",
	"\u672a\u8bbe\u7f6e",
	"\u672a\u8bbe\u7f6e",
	"\u672a\u8bbe\u7f6e"};
	
	public static final String[] raceDescriptions = {
	"\u4eba\u65cf\u4efb\u4fa0\u597d\u4e49\uff0c\u8010\u529b\u4e0d\u4fd7\uff0c\u53ef\u9009\u95e8\u6d3e\u6709\u8f69\u8f95\u3001\u5d02\u5c71\u3001\u8700\u5c71\u3001\u5973\u513f\u56fd\u3002",
	"\u4ed9\u65cf\u535a\u96c5\u777f\u667a\uff0c\u7cbe\u64c5\u672f\u6cd5\uff0c\u53ef\u9009\u95e8\u6d3e\u6709\u6606\u4ed1\u3001\u7384\u90fd\u3001\u7476\u6c60\u3001\u84ec\u83b1\u5c9b\u3002",
	"\u5996\u65cf\u5ac9\u6076\u5982\u4ec7\uff0c\u884c\u52a8\u654f\u6377\uff0c\u53ef\u9009\u95e8\u6d3e\u6709\u78a7\u6e38\u5bab\u3001\u5211\u5929\u6d1e\u3001\u5e7d\u51a5\u5730\u5e9c\u3001\u5170\u82e5\u5bfa\u3002"};
	
	/**
	 * 14 entries; entry 0 equals spiritPowerNames[0].
	 */
	public static final String[] sectNames = {
	"\u65e0",
	"\u6606\u4ed1\u5c71",
	"\u7384\u90fd\u6d1e",
	"\u7476\u6c60",
	"\u84ec\u83b1\u5c9b",
	"\u8f69\u8f95\u5bab",
	"\u5d02\u5c71",
	"\u8700\u5c71",
	"\u5973\u513f\u56fd",
	"\u78a7\u6e38\u5bab",
	"\u5211\u5929\u6d1e",
	"\u5e7d\u51a5\u5730\u5e9c",
	"\u5170\u82e5\u5bfa",
	"\u53e4\u4ed9\u4eba"};
	
	/**
	 * Eleven entries, indexed 0 to 10.
	 */
	public static final String[] chineseNumerals = {
	"\u96f6",
	"\u4e00",
	"\u4e8c",
	"\u4e09",
	"\u56db",
	"\u4e94",
	"\u516d",
	"\u4e03",
	"\u516b",
	"\u4e5d",
	"\u5341"};
}
