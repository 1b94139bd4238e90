public class ScriptFighter extends Player {

    // size of a character's body box (drawn figure, hit box, preview panels)
    public static final short fighterWidth = 20;
    public static final short fighterHeight = 40;
    // the target marker under the selected monster
    public static boolean showMarkers = true;
    // what a monster does when this skill hits it, per skill id: {mode, effect, chance in percent}
    static byte[][] skillEffects = new byte[Fighter.SKILL_COUNT][3];

    public Sprite lockedTarget = null;
    public String lockedName = null;

    public ScriptFighter(MainGameCanvas _game) {
        super(_game);
    }

    public static byte getSkillMode(short skillId) {
        return skillEffects[skillId][0];
    }

    public static byte getSkillEffect(short skillId) {
        return skillEffects[skillId][1];
    }

    public static byte getSkillEffectChance(short skillId) {
        return skillEffects[skillId][2];
    }
}
