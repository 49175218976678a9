/*
 * Checks Character's plain-Java rules without any Android host. It covers how pattern and battery
 * level choose the face and costume variants, how part names turn back into their numbers, the
 * option2 name table, and which hair backs refuse certain option1 numbers.
 */
package alnorio.y.mycharawidget;

import static org.junit.Assert.*;

import org.junit.Test;

import alnorio.y.mycharawidget.db.Character;

/** Character's part rules: faces and costumes by pattern and level, names and their numbers. */
public class CharacterTest {

    /**
     * Sets pattern and level first, then lets setFace and setCostume(7) derive the names from
     * them. For example, at(5, 45) yields head1_4 and costume7_2.
     */
    static Character at(int pattern, int level) {
        Character chara = new Character(1);
        chara.pattern = pattern;
        chara.batteryLevel = level;
        chara.setFace();
        chara.setCostume(7);
        return chara;
    }

    @Test
    public void fixedPatternsChooseFaceAndCostume() {
        // Patterns 5, 4, 12 and 2 are checked at a single level each; patterns 4 and 12 both give
        // the _3 costume at 95%.
        assertEquals("head1_4", at(5, 45).face);
        assertEquals("costume7_2", at(5, 45).costume);
        assertEquals("costume7_3", at(4, 95).costume);
        assertEquals("costume7_3", at(12, 95).costume);
        assertEquals("head1_1", at(2, 5).face);
        assertEquals("costume7_1", at(2, 5).costume);
    }

    @Test
    public void patternOneFollowsTheBattery() {
        // Level boundaries for pattern 1: 100 and 90 keep costume _1 while the face moves from
        // head1_1 to head1_2, and 89 switches to head1_3 with costume _3. 30 gives _2 but 29 gives
        // _3, so the costume cut-offs sit between 90/89 and 30/29.
        assertEquals("head1_1", at(1, 100).face);
        assertEquals("costume7_1", at(1, 100).costume);
        assertEquals("head1_2", at(1, 90).face);
        assertEquals("costume7_1", at(1, 90).costume);
        assertEquals("head1_3", at(1, 89).face);
        assertEquals("costume7_3", at(1, 89).costume);
        assertEquals("head1_7", at(1, 45).face);
        assertEquals("costume7_2", at(1, 30).costume);
        assertEquals("costume7_3", at(1, 29).costume);
        assertEquals("head1_11", at(1, 9).face);
        assertEquals("costume7_3", at(1, 0).costume);
    }

    @Test
    public void namesGiveBackTheirNumbers() {
        // Each setter builds a name from its number and each getter parses it back; a hand-set
        // face of head1_11 gives 11.
        Character chara = new Character(1);
        chara.setHairBack(9);
        chara.setCostume(33);
        chara.setOption1(15);
        chara.setBattery(5);
        chara.face = "head1_11";
        assertEquals(9, chara.getHairBackId());
        assertEquals(33, chara.getCostumeId());
        assertEquals(15, chara.getOption1Id());
        assertEquals(5, chara.getBatteryId());
        assertEquals(11, chara.getFaceId());

        // A Character built with no id and no setters gives 0 from its getters and refuses option1
        // id 1.
        Character empty = new Character();
        assertEquals(0, empty.getCostumeId());
        assertEquals(0, empty.getOption2Id());
        assertFalse(empty.canSetOption1(1));
    }

    @Test
    public void option2TableRoundTrips() {
        Character chara = new Character(1);
        String[] names = {"option_null", "option_glasses_blue", "option_glasses_green", "option_glasses_pink",
                "option_glasses_red", "option_glasses_yellow", "option_glasses2_blue", "option_glasses2_green",
                "option_glasses2_pink", "option_glasses2_red", "option_glasses2_yellow"};
        // Ids 0 to 10 map one to one onto the names and back; 11 is outside the table and yields
        // option_null.
        for (int id = 0; id <= 10; id++) {
            chara.setOption2(id);
            assertEquals(names[id], chara.option2);
            assertEquals(id, chara.getOption2Id());
        }
        chara.setOption2(11);
        assertEquals("option_null", chara.option2);
    }

    @Test
    public void someHairBacksRefuseOption1() {
        Character chara = new Character(1);
        for (int hairBack = 1; hairBack <= 9; hairBack++) {
            chara.setHairBack(hairBack);
            // Only hair backs 4, 6 and 8 refuse option1 ids 2 and 9; every other pair in 1..9 by
            // 1..16 is allowed.
            boolean refusing = hairBack == 4 || hairBack == 6 || hairBack == 8;
            for (int option1Id = 1; option1Id <= 16; option1Id++) {
                assertEquals(!(refusing && (option1Id == 2 || option1Id == 9)), chara.canSetOption1(option1Id));
            }
        }
    }
}
