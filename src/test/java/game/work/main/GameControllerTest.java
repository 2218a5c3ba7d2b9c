/*
 * Exercises GameController's rules directly on a small one-row map and the singleton PlayerData,
 * counting sent messages through SessionState.sentCount and checking windows 47 and 50 through the
 * WindowManager. The before-method closes both windows and clears Connection.instance, so each
 * test starts with neither window open.
 */
package game.work.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import core.util.IntValue;
import core.util.Pair;
import engine.util.SessionState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import pmsj.work.items.Blacklist;
import pmsj.work.items.Item;
import pmsj.work.items.Player;
import pmsj.work.items.PlayerData;
import pmsj.work.items.PlayerStats;
import pmsj.work.items.Skill;
import pmsj.work.widget.WindowManager;

/** The rules the map, skill and loot jobs rest on. */
@RunWith(GameTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameControllerTest {
    private final WindowManager windows = WindowManager.getInstance();
    private final PlayerData role = PlayerData.getInstance();

    @Before
    public void start() {
        Robolectric.buildActivity(MyMidlet.class).get();
        windows.closeWindow(47);
        windows.closeWindow(50);
        Connection.instance.clear();
    }

    /** A one-row map of 10 tiles, with the role on x 5 and the given tiles unwalkable. */
    private void map(int... blocked) {
        byte[] cells = new byte[10];
        for (int x : blocked) {
            // A cell value of 1 marks a tile unwalkable; all others stay 0.
            cells[x] = 1;
        }
        Player.getInstance().setMap(1, "m", 0, 10, 1, cells);
        role.tileX = 5;
        role.tileY = 0;
        Player.getInstance().attach(role);
    }

    @Test
    public void movingTowardsAnUnwalkableTileStopsBeforeIt() {
        map(7);
        // With tile 7 blocked, the walk from 5 ends on 6; with 6 and 7 blocked the role stays on 5
        // and window 50 is open afterwards.
        GameController.moveTowards(7, 0, true);
        assertEquals(6, role.tileX);
        map(6, 7);
        GameController.moveTowards(7, 0, true);
        assertEquals(5, role.tileX);
        assertNotNull(windows.findById(50));
    }

    /**
     * Builds a seven-effect skill with every effect 0 but the HP and MP costs, and returns how
     * many messages useSkill sent, 0 when refused.
     */
    private int sentFor(int hpCost, int mpCost) {
        Pair[] effects = new Pair[7];
        for (int i = 0; i < effects.length; i++) {
            effects[i] = new IntValue(0);
        }
        effects[Skill.HP_COST] = new IntValue(hpCost);
        effects[Skill.MP_COST] = new IntValue(mpCost);
        int before = SessionState.sentCount;
        GameController.useSkill(new Skill(3, effects));
        return SessionState.sentCount - before;
    }

    @Test
    public void aSkillTheRoleCannotPayForIsRefused() {
        role.setHp(10, 100);
        role.setMp(10, 100);
        // With 10 HP and 10 MP: an HP cost of 10 is refused and an MP cost of 11 is refused, but 9
        // HP with 10 MP is paid, so MP may be spent down to 0 while HP may not.
        assertEquals(0, sentFor(10, 0));
        assertEquals(0, sentFor(9, 11));
        assertNotNull(windows.findById(50));
        assertEquals(1, sentFor(9, 10));
    }

    @Test
    public void anItemsFlagsDecideWhoMayReceiveIt() {
        Blacklist.pets.removeAllElements();
        Item item = new Item(42, 1);
        // Flags 4 | 8 give 12. With no pets the loot goes out as one message and no window opens;
        // once a pet exists, window 47 opens instead and nothing more is sent.
        item.flags = 4 | 8;
        int before = SessionState.sentCount;
        GameController.showLootResult(item);
        assertEquals(before + 1, SessionState.sentCount);
        assertNull(windows.findById(47));
        Blacklist.pets.addElement(new PlayerStats(9));
        GameController.showLootResult(item);
        assertEquals(before + 1, SessionState.sentCount);
        assertNotNull(windows.findById(47));
        // The pet list is emptied again because Blacklist.pets is shared static state.
        Blacklist.pets.removeAllElements();
    }
}
