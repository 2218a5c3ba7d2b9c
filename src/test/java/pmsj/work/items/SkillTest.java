/*
 * Builds skills whose only nonzero effect is the cost slot. It then checks describeCost and
 * getUnusableReason against the equipped gear, which lives in Inventory's static equipment list.
 */
package pmsj.work.items;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import core.util.IntValue;
import core.util.Pair;
import game.work.main.GameTestRunner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** A skill's cost slot (tens digit the tier, ones digit "required") decides what gear it needs. */
@RunWith(GameTestRunner.class)
public class SkillTest {
    private static Skill withCost(int cost) {
        // Ten IntValue entries, all 0 except the one at COST_INDEX, so only the cost can change
        // the outcome.
        Pair[] effects = new Pair[10];
        for (int i = 0; i < effects.length; i++) {
            effects[i] = new IntValue(i == Skill.COST_INDEX ? cost : 0);
        }
        return new Skill(1, effects);
    }

    @After
    public void unequip() {
        // The sword added by the test would otherwise stay equipped for later tests.
        Inventory.getEquipment().removeAllElements();
    }

    @Test
    public void tiersNeedTheirCharmOnlyWhenRequiredAndSwordsAlways() {
        assertEquals("必须消耗黄符", withCost(21).describeCost());
        assertEquals("该技能未装备黄符不可使用", withCost(21).getUnusableReason());
        // Cost 20 is tier 2 without the ones digit set, so a missing charm does not block it.
        assertNull(withCost(20).getUnusableReason());
        assertEquals("该技能未装备剑不可使用", withCost(30).getUnusableReason());
        Equipment sword = new Equipment(1, 1);
        sword.slot = 10;
        sword.kind = 6;
        Inventory.getEquipment().addElement(sword);
        // Tier 4 counts as met by this gear in slot 10 with kind 6. With kind 5 in the same slot
        // it is refused again.
        assertNull(withCost(40).getUnusableReason());
        sword.kind = 5;
        assertEquals("该技能未装备剑不可使用", withCost(40).getUnusableReason());
    }
}
