/*
 * Holds one row of character settings per app widget, keyed by the widget id. Each visual part is
 * stored as a string name that a setter builds from a number, and a matching getter parses the
 * number back out. Face and costume names also carry a pattern number. getFacePattern and
 * getCostumePattern pick that number from the pattern field or, when pattern is 1, from
 * batteryLevel, so both fields must be set before setFace and setCostume run. The
 * HAIR_BACK*_WITH_OPTION1_FLAGS tables let canSetOption1 decide which option1 ids go with the
 * current hair back.
 */
package alnorio.y.mycharawidget.db;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

@Entity(tableName = "Character")
public class Character {
    public static final int COSTUME_NUM = 33;
    public static final int BATTERY_NUM = 5;
    public static final int PATTERN_NUM = 12;
    /**
     * Matches the length of each HAIR_BACK*_WITH_OPTION1_FLAGS table below, which all hold 16
     * entries.
     */
    public static final int OPTION1_NUM = 16;
    public static final int OPTION2_NUM = 11;
    /**
     * Matches the nine flag tables and the nine hair back ids that canSetOption1 checks; any other
     * id makes it return false.
     */
    public static final int HAIR_BACK_NUM = 9;
    public static final int DISPLAY_TYPE_NUM = 3;
    /**
     * Entry i is for option1 id i+1 and is read by canSetOption1 when the hair back id is 1; all
     * 16 entries here are true.
     */
    public static final boolean[] HAIR_BACK1_WITH_OPTION1_FLAGS =
            {true, true, true,
            true, true, true,
            true, true, true,
            true, true, true,
            true, true, true,
            true};
    public static final boolean[] HAIR_BACK2_WITH_OPTION1_FLAGS =
            {true, true, true,
            true, true, true,
            true, true, true,
            true, true, true,
            true, true, true,
            true};
    public static final boolean[] HAIR_BACK3_WITH_OPTION1_FLAGS =
            {true, true, true,
            true, true, true,
            true, true, true,
            true, true, true,
            true, true, true,
            true};
    /**
     * Same layout for hair back 4, but the entries for option1 ids 2 and 9 are false, so
     * canSetOption1 refuses those two here; the tables for hair backs 6 and 8 have the same two
     * false entries.
     */
    public static final boolean[] HAIR_BACK4_WITH_OPTION1_FLAGS =
            {true, false, true,
            true, true, true,
            true, true, false,
            true, true, true,
            true, true, true,
            true};
    public static final boolean[] HAIR_BACK5_WITH_OPTION1_FLAGS =
            {true, true, true,
            true, true, true,
            true, true, true,
            true, true, true,
            true, true, true,
            true};
    public static final boolean[] HAIR_BACK6_WITH_OPTION1_FLAGS =
            {true, false, true,
            true, true, true,
            true, true, false,
            true, true, true,
            true, true, true,
            true};
    public static final boolean[] HAIR_BACK7_WITH_OPTION1_FLAGS =
            {true, true, true,
            true, true, true,
            true, true, true,
            true, true, true,
            true, true, true,
            true};
    public static final boolean[] HAIR_BACK8_WITH_OPTION1_FLAGS =
            {true, false, true,
            true, true, true,
            true, true, false,
            true, true, true,
            true, true, true,
            true};
    public static final boolean[] HAIR_BACK9_WITH_OPTION1_FLAGS =
            {true, true, true,
            true, true, true,
            true, true, true,
            true, true, true,
            true, true, true,
            true};

    /**
     * There is one row per widget id, and the insert statement in CharacterDao_Impl uses INSERT OR
     * ABORT, so inserting a second Character with an existing id fails.
     */
    @PrimaryKey
    @ColumnInfo(name = "widget_id")
    public int appWidgetId;

    @ColumnInfo(name = "costume")
    public String costume;

    @ColumnInfo(name = "face")
    public String face;

    @ColumnInfo(name = "hair_back")
    public String hairBack;

    @ColumnInfo(name = "option1")
    public String option1;

    @ColumnInfo(name = "option2")
    public String option2;

    @ColumnInfo(name = "battery")
    public String battery;

    /**
     * No range check is applied here: values of 100 or more fall into the top band of the pattern
     * methods, and anything under 10, negatives included, falls into the bottom band.
     */
    @ColumnInfo(name = "battery_level")
    public int batteryLevel;

    /**
     * A value of 1 makes face and costume follow batteryLevel; any other value picks face pattern
     * - 1 and a costume pattern from a fixed table.
     */
    @ColumnInfo(name = "pattern")
    public int pattern;

    @ColumnInfo(name = "display_type")
    public int displayType;

    /**
     * Stored as 0 or 1, and getRunningAll returns only the rows where it is false.
     */
    @ColumnInfo(name = "disuse")
    public boolean disuse;

    @Ignore
    public Character() {
    }

    /**
     * Gives a new widget its defaults: with batteryLevel 100 and pattern 1, the face is head1_1,
     * hair back head2_1, costume costume1_1, option1 option0, option2 option_null and battery
     * battery_t1.
     */
    public Character(int appWidgetId) {
        this.appWidgetId = appWidgetId;
        // These two lines must come before setFace and setCostume, which read them; if pattern
        // were left at 0, setFace would store head1_-1.
        this.batteryLevel = 100;
        this.pattern = 1;
        this.setFace();
        this.setHairBack(1);
        this.setCostume(1);
        this.setOption1(0);
        this.setOption2(0);
        this.setBattery(1);
        this.setDisplayType(1);
        this.disuse = false;
    }

    /**
     * Takes the number after the underscore, so head1_3 gives 3, which is the face pattern. A null
     * field gives 0, and a name without an underscore or without a number there throws.
     */
    public int getFaceId() {
        if (this.face == null) {
            return 0;
        }
        return Integer.parseInt(this.face.split("_")[1]);
    }

    /**
     * Parses the id that setHairBack appends, so head2_4 gives 4.
     */
    public int getHairBackId() {
        if (this.hairBack == null) {
            return 0;
        }
        return Integer.parseInt(this.hairBack.split("_")[1]);
    }

    /**
     * Keeps the text before the first underscore and removes the word costume, so costume12_2
     * gives 12; the trailing costume pattern is ignored.
     */
    public int getCostumeId() {
        if (this.costume == null) {
            return 0;
        }
        return Integer.parseInt(this.costume.split("_")[0].replace("costume", ""));
    }

    /**
     * option5 gives 5, and the default option0 gives 0.
     */
    public int getOption1Id() {
        if (this.option1 == null) {
            return 0;
        }
        return Integer.parseInt(this.option1.replace("option", ""));
    }

    /**
     * Reverses setOption2: it strips option_ and maps the ten glasses names to 1 through 10, while
     * option_null or any unknown suffix gives 0.
     */
    public int getOption2Id() {
        if (this.option2 == null) {
            return 0;
        }
        String tmpSuffix = this.option2.replace("option_", "");
        int option2Id = 0;
        if (tmpSuffix.equals("glasses_blue")) {
            option2Id = 1;
        } else if (tmpSuffix.equals("glasses_green")) {
            option2Id = 2;
        } else if (tmpSuffix.equals("glasses_pink")) {
            option2Id = 3;
        } else if (tmpSuffix.equals("glasses_red")) {
            option2Id = 4;
        } else if (tmpSuffix.equals("glasses_yellow")) {
            option2Id = 5;
        } else if (tmpSuffix.equals("glasses2_blue")) {
            option2Id = 6;
        } else if (tmpSuffix.equals("glasses2_green")) {
            option2Id = 7;
        } else if (tmpSuffix.equals("glasses2_pink")) {
            option2Id = 8;
        } else if (tmpSuffix.equals("glasses2_red")) {
            option2Id = 9;
        } else if (tmpSuffix.equals("glasses2_yellow")) {
            option2Id = 10;
        }
        return option2Id;
    }

    /**
     * battery_t3 splits into t3, the t is removed, and the result is 3.
     */
    public int getBatteryId() {
        if (this.battery == null) {
            return 0;
        }
        return Integer.parseInt(this.battery.split("_")[1].replace("t", ""));
    }

    /**
     * When pattern is not 1 the result is pattern - 1, so pattern 5 gives face 4. When pattern is
     * 1 it goes by 10-point battery bands: 95 gives 2 and 85 gives 3, down to 11 for anything
     * under 10.
     */
    public int getFacePattern() {
        if (this.pattern != 1) {
            return this.pattern - 1;
        } else {
            if (batteryLevel < 100 && batteryLevel >= 90) {
                return 2;
            } else if (batteryLevel < 90 && batteryLevel >= 80) {
                return 3;
            } else if (batteryLevel < 80 && batteryLevel >= 70) {
                return 4;
            } else if (batteryLevel < 70 && batteryLevel >= 60) {
                return 5;
            } else if (batteryLevel < 60 && batteryLevel >= 50) {
                return 6;
            } else if (batteryLevel < 50 && batteryLevel >= 40) {
                return 7;
            } else if (batteryLevel < 40 && batteryLevel >= 30) {
                return 8;
            } else if (batteryLevel < 30 && batteryLevel >= 20) {
                return 9;
            } else if (batteryLevel < 20 && batteryLevel >= 10) {
                return 10;
            } else if (batteryLevel < 10) {
                return 11;
            }
        }
        // a full battery (100 and above) uses the first face
        return 1;
    }

    /**
     * When pattern is not 1: patterns 4 and 10 to 12 give 3, patterns 5 to 9 give 2, and 2, 3 or
     * any other value give 1. When pattern is 1: 90 to 99 gives 1, 80 to 89 gives 3, 30 to 79
     * gives 2, under 30 gives 3, and 100 or more falls through to 1.
     */
    public int getCostumePattern() {
        if (this.pattern != 1) {
            switch (this.pattern) {
                case 4:
                case 10:
                case 11:
                case 12:
                    return 3;
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                    return 2;
            }
            return 1;
        } else {
            if (batteryLevel < 100 && batteryLevel >= 90) {
                return 1;
            } else if (batteryLevel < 90 && batteryLevel >= 80) {
                return 3;
            } else if ((batteryLevel < 80 && batteryLevel >= 70)
                    || (batteryLevel < 70 && batteryLevel >= 60)
                    || (batteryLevel < 60 && batteryLevel >= 50)
                    || (batteryLevel < 50 && batteryLevel >= 40)
                    || (batteryLevel < 40 && batteryLevel >= 30)) {
                return 2;
            } else if (batteryLevel < 30 && batteryLevel >= 20) {
                return 3;
            } else if (batteryLevel < 20 && batteryLevel >= 10) {
                return 3;
            } else if (batteryLevel < 10) {
                return 3;
            }
        }
        return 1;
    }

    /**
     * The pattern is fixed into the name at call time, so after batteryLevel or pattern changes,
     * setFace must run again for the stored face to follow.
     */
    public void setFace() {
        this.face = "head1_" + this.getFacePattern();
    }

    public void setHairBack(int id) {
        this.hairBack = "head2_" + id;
    }

    /**
     * The costume pattern is also fixed at call time; for example, costumeId 7 with pattern 1 and
     * batteryLevel 85 stores costume7_3.
     */
    public void setCostume(int costumeId) {
        this.costume = "costume" + costumeId + "_" + this.getCostumePattern();
    }

    public void setOption1(int id) {
        this.option1 = "option" + id;
    }

    /**
     * Ids 1 to 10 choose a glasses name. Any other id, 0 included, stores option_null, which
     * getOption2Id reads back as 0.
     */
    public void setOption2(int id) {
        String tmpSuffix = "null";
        if (id == 1) {
            tmpSuffix = "glasses_blue";
        } else if (id == 2) {
            tmpSuffix = "glasses_green";
        } else if (id == 3) {
            tmpSuffix = "glasses_pink";
        } else if (id == 4) {
            tmpSuffix = "glasses_red";
        } else if (id == 5) {
            tmpSuffix = "glasses_yellow";
        } else if (id == 6) {
            tmpSuffix = "glasses2_blue";
        } else if (id == 7) {
            tmpSuffix = "glasses2_green";
        } else if (id == 8) {
            tmpSuffix = "glasses2_pink";
        } else if (id == 9) {
            tmpSuffix = "glasses2_red";
        } else if (id == 10) {
            tmpSuffix = "glasses2_yellow";
        }
        this.option2 = "option_" + tmpSuffix;
    }

    public void setBattery(int id) {
        this.battery = "battery_t" + id;
    }

    public void setDisplayType(int displayType) {
        this.displayType = displayType;
    }

    /**
     * Uses the flag table for the current hair back id. option1Id must be between 1 and 16,
     * because the lookup index is option1Id - 1. A hair back id outside 1 to 9, including 0 from a
     * null hairBack, returns false.
     */
    public boolean canSetOption1(int option1Id) {
        final int hairBackId = this.getHairBackId();
        if (hairBackId == 1) {
            return HAIR_BACK1_WITH_OPTION1_FLAGS[option1Id-1];
        } else if (hairBackId == 2) {
            return HAIR_BACK2_WITH_OPTION1_FLAGS[option1Id-1];
        } else if (hairBackId == 3) {
            return HAIR_BACK3_WITH_OPTION1_FLAGS[option1Id-1];
        } else if (hairBackId == 4) {
            return HAIR_BACK4_WITH_OPTION1_FLAGS[option1Id-1];
        } else if (hairBackId == 5) {
            return HAIR_BACK5_WITH_OPTION1_FLAGS[option1Id-1];
        } else if (hairBackId == 6) {
            return HAIR_BACK6_WITH_OPTION1_FLAGS[option1Id-1];
        } else if (hairBackId == 7) {
            return HAIR_BACK7_WITH_OPTION1_FLAGS[option1Id-1];
        } else if (hairBackId == 8) {
            return HAIR_BACK8_WITH_OPTION1_FLAGS[option1Id-1];
        } else if (hairBackId == 9) {
            return HAIR_BACK9_WITH_OPTION1_FLAGS[option1Id-1];
        }
        return false;
    }

    public void log(String str) {
        return;
    }
}
