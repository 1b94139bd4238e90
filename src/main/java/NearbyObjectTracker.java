/*
 * Keeps the monsters of the current scene in a shared static array and picks the player's target
 * from nearby units and monsters. When called with behindPlayer in fighter mode, refreshNearby
 * rebuilds a candidate list and stores a target key and follow index on the player data; it then
 * runs think and update on the monsters that fall on its side of the player's bottom edge. The
 * release methods drop the array and Monster's shared tables.
 */
import java.util.Vector;

/**
 * NPC/monster/player 트래킹 및 follow 갱신 엔진.
 */
public final class NearbyObjectTracker {
    private MainGameCanvas game;

    /**
     * A null array means no monsters; every loop also skips null slots.
     */
    public static Monster[] objects = null;
    public static Vector clearedObjects = new Vector();
    /**
     * Rebuilt on each scan: reachable units first in unit order, then monsters in ascending
     * distance, and followIndex indexes into this list.
     */
    Vector candidates = new Vector();

    public NearbyObjectTracker(MainGameCanvas game) {
        this.game = game;
    }

    // ===================== clearObjects =====================
    protected static void clearObjects() {
        if (objects != null) {
            clearedObjects.removeAllElements();
            for (byte i = 0; i < objects.length; i++) {
                if (objects[i] != null) {
                    objects[i].renderInfo();
                }
            }
        }
    }

    // ===================== refreshNearby =====================
    protected final void refreshNearby(boolean behindPlayer) {
        // Stays -1 when no candidate qualifies, and -1 can then be written into targetKey and
        // followIndex.
        long bestTargetKey = -1;
        int bestTargetIndex = -1;
        boolean targetFound = false;
        boolean selectedTargetFound = false;

        // 플레이어 타겟 라스트 업데이트
        if (behindPlayer && Fighter.modeFlag && (GameScreen.frameCounter % 2 == 0 || this.game.playerData.targetKey == -1)) {
            // A short sentinel, so a distance of 9999 or more never becomes the best.
            short minDistSq = 9999;
            candidates.removeAllElements();

            // NPC 스캔 + 플래그/거리 필터
            synchronized (this.game.startScreen.unitX) {
                // Holds the unitX array's monitor, so code locking that same array cannot run
                // during the scan.
                for (int i = 0; i < Math.min(this.game.startScreen.unitCount, MainGameCanvas.levelLimit); i++) {
                    if (!BattleScreen.isHidden(this.game.startScreen.unitFlags[i])
                            && BattleScreen.isSelectable(this.game.startScreen.unitFlags[i])) {
                        int distSq = GameScreen.distance(
                                this.game.startScreen.unitX[i], this.game.playerData.posX,
                                this.game.startScreen.unitY[i], this.game.playerData.posY);
                        if (distSq > GameScreen.NPC_REACH) continue;

                        Sprite unit = new Sprite(this.game);
                        // The unit id plus 10000000 is the key matched against targetKey and
                        // selectedKey, and kind records the unit's index.
                        unit.key = this.game.startScreen.unitIds[i] + 10000000;
                        unit.kind = i;
                        unit.visible = true;
                        unit.width = Fighter.fighterWidth;
                        unit.height = Fighter.fighterHeight;
                        unit.posX = this.game.startScreen.unitX[i];
                        unit.posY = this.game.startScreen.unitY[i];
                        // Always false here, because hidden units were already filtered out above.
                        unit.finished = BattleScreen.isHidden(this.game.startScreen.unitFlags[i]);
                        candidates.addElement(unit);

                        // Once a reachable unit sets bestTargetKey, the later pass never overrides
                        // it, so the nearest unit wins over any monster.
                        if (distSq < minDistSq) {
                            bestTargetKey = unit.key;
                            bestTargetIndex = candidates.size() - 1;
                            minDistSq = (short) distSq;
                        }
                    }
                }
            }

            // 몬스터 스캔 (범위내 + 정렬)
            if (objects != null) {
                Vector inRange = new Vector();
                for (byte i = 0; i < objects.length; i++) {
                    if (objects[i] != null && !objects[i].isFinished() && ((Sprite) objects[i]).visible) {
                        int dx = this.game.playerData.posX - objects[i].posX;
                        int dy = this.game.playerData.posY - objects[i].posY;
                        // Only monsters within 100 on both axes are marked blocked and ranked.
                        if (Math.abs(dx) <= 100 && Math.abs(dy) <= 100) {
                            objects[i].blocked = true;
                            // Measures between bottom edges (posY plus height), and the result
                            // becomes the sort score.
                            int distSq = GameScreen.distance(
                                    this.game.playerData.posX, objects[i].posX,
                                    this.game.playerData.posY + this.game.playerData.getHeight(),
                                    objects[i].posY + objects[i].getHeight());
                            ((Sprite) objects[i]).score = distSq;
                            inRange.addElement(objects[i]);
                        }
                    }
                }
                Monster[] ranked = new Monster[inRange.size()];
                for (int i = 0; i < inRange.size(); i++) ranked[i] = (Monster) inRange.elementAt(i);

                // 버블 정렬 (score 기준)
                for (int i = 0; i < ranked.length - 1; i++) {
                    for (int j = i + 1; j < ranked.length; j++) {
                        if (((Sprite) ranked[i]).score > ((Sprite) ranked[j]).score) {
                            Monster tmp = ranked[i]; ranked[i] = ranked[j]; ranked[j] = tmp;
                        }
                    }
                }
                for (int i = 0; i < ranked.length; i++) candidates.addElement(ranked[i]);
            }

            // 거리 선정 (현재 타겟이 여전히 존재하는지 + 없으면 최단)
            minDistSq = 9999;
            for (int i = 0; i < candidates.size(); i++) {
                Sprite cand = (Sprite) candidates.elementAt(i);
                // Also records whether the current target and the current selection still appear
                // among the candidates.
                if (this.game.playerData.targetKey == cand.key) targetFound = true;
                if (this.game.playerData.selectedKey == cand.key) selectedTargetFound = true;
                int distSq = GameScreen.distance(
                        this.game.playerData.posX, cand.posX,
                        this.game.playerData.posY + this.game.playerData.getHeight(),
                        cand.posY + cand.getHeight());
                if (bestTargetKey == -1 && distSq < minDistSq) {
                    bestTargetKey = cand.key;
                    bestTargetIndex = i;
                    minDistSq = (short) distSq;
                }
            }
            // A target that is still listed is kept even if it is no longer the nearest; otherwise
            // the best candidate replaces it.
            if (targetFound == false) {
                this.game.playerData.targetKey = bestTargetKey;
                this.game.playerData.followIndex = bestTargetIndex;
            }
            // The selection and its focus are dropped once the selected key is no longer among the
            // candidates.
            if (selectedTargetFound == false) {
                this.game.playerData.selectedKey = -1;
                this.game.playerData.focusTarget = null;
            }
        }

        if (objects == null) return;

        // 몬스터 렌더/이동
        for (byte i = 0; i < objects.length; i++) {
            // This pass draws aim for every monster but updates only those whose bottom is at or
            // above the player's; the other pass takes the ones strictly below, so with unchanged
            // positions each monster moves in exactly one pass.
            if (behindPlayer) {
                if (objects[i] != null) objects[i].drawAim();
                if (objects[i] != null && objects[i].posY + ((Sprite) objects[i]).height
                        <= this.game.playerData.posY + this.game.playerData.getHeight()) {
                    objects[i].think();
                    objects[i].update();
                }
            } else if (objects[i] != null && objects[i].posY + ((Sprite) objects[i]).height
                    > this.game.playerData.posY + this.game.playerData.getHeight()) {
                objects[i].think();
                objects[i].update();
            }
        }
    }

    // ===================== releaseObjects / releaseSharedResources =====================
    public static void releaseObjects() {
        if (objects != null) {
            for (int i = 0; i < objects.length; i++) {
                // Emptying the slots first also clears them for any other reference to this same
                // array.
                if (objects[i] != null) objects[i] = null;
            }
        }
        objects = null;
    }

    /**
     * Sets each of Monster's shared static tables to null; they stay null until something assigns
     * them again.
     */
    public static void releaseSharedResources() {
        Monster.frames = null;
        Monster.maxHealth = null;
        Monster.names = null;
        Monster.attackValues = null;
        Monster.defense = null;
        Monster.speedBase = null;
        Monster.unusedValues = null;
        Monster.armorValues = null;
        Monster.widths = null;
        Monster.heights = null;
    }
}
