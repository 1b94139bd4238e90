import java.util.Vector;

/**
 * NPC/monster/player 트래킹 및 follow 갱신 엔진.
 */
public final class NearbyObjectTracker {
    private MainGameCanvas game;

    public static Monster[] objects = null;
    public static Vector clearedObjects = new Vector();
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
    protected final void refreshNearby(boolean flag) {
        long bestTargetKey = -1;
        int bestTargetIndex = -1;
        boolean targetFound = false;
        boolean selectedTargetFound = false;

        // 플레이어 타겟 라스트 업데이트
        if (flag && Fighter.modeFlag && (GameScreen.frameCounter % 2 == 0 || this.game.playerData.targetKey == -1)) {
            short minDistSq = 9999;
            candidates.removeAllElements();

            // NPC 스캔 + 플래그/거리 필터
            synchronized (this.game.startScreen.slots) {
                for (int i = 0; i < Math.min(this.game.startScreen.count, MainGameCanvas.levelLimit); i++) {
                    if (!BattleScreen.isFlag1(this.game.startScreen.unitFlags[i])
                            && BattleScreen.isFlag128(this.game.startScreen.unitFlags[i])) {
                        int distSq = GameScreen.distance(
                                this.game.startScreen.slots[i], this.game.playerData.posX,
                                this.game.startScreen.unitY[i], this.game.playerData.posY);
                        if (distSq > 120) continue;

                        Sprite o = new Sprite(this.game);
                        o.elapsed = this.game.startScreen.unitIds[i] + 10000000;
                        o.kind = i;
                        o.visible = true;
                        o.width = (short) Fighter.fighterWidth;
                        o.height = (short) Fighter.fighterHeight;
                        o.posX = this.game.startScreen.slots[i];
                        o.posY = this.game.startScreen.unitY[i];
                        o.finished = BattleScreen.isFlag1(this.game.startScreen.unitFlags[i]);
                        candidates.addElement(o);

                        if (distSq < minDistSq) {
                            bestTargetKey = o.elapsed;
                            bestTargetIndex = candidates.size() - 1;
                            minDistSq = (short) distSq;
                        }
                    }
                }
            }

            // 몬스터 스캔 (범위내 + 정렬)
            if (objects != null) {
                Vector sorted = new Vector();
                for (byte i = 0; i < objects.length; i++) {
                    if (objects[i] != null && !objects[i].isFinished() && ((Sprite) objects[i]).visible) {
                        int dx = this.game.playerData.posX - objects[i].posX;
                        int dy = this.game.playerData.posY - objects[i].posY;
                        if (Math.abs(dx) <= 100 && Math.abs(dy) <= 100) {
                            objects[i].blocked = true;
                            int distSq = GameScreen.distance(
                                    this.game.playerData.posX, objects[i].posX,
                                    this.game.playerData.posY + this.game.playerData.getHeight(),
                                    objects[i].posY + objects[i].getHeight());
                            ((Sprite) objects[i]).score = distSq;
                            sorted.addElement(objects[i]);
                        }
                    }
                }
                Monster[] arr = new Monster[sorted.size()];
                for (int i = 0; i < sorted.size(); i++) arr[i] = (Monster) sorted.elementAt(i);

                // 버블 정렬 (score 기준)
                for (int i = 0; i < arr.length - 1; i++) {
                    for (int j = i + 1; j < arr.length; j++) {
                        if (((Sprite) arr[i]).score > ((Sprite) arr[j]).score) {
                            Monster tmp = arr[i]; arr[i] = arr[j]; arr[j] = tmp;
                        }
                    }
                }
                for (int i = 0; i < arr.length; i++) candidates.addElement(arr[i]);
            }

            // 거리 선정 (현재 타겟이 여전히 존재하는지 + 없으면 최단)
            minDistSq = 9999;
            for (int i = 0; i < candidates.size(); i++) {
                Sprite cand = (Sprite) candidates.elementAt(i);
                if (this.game.playerData.targetKey == cand.elapsed) targetFound = true;
                if (this.game.playerData.selectedKey == cand.elapsed) selectedTargetFound = true;
                int distSq = GameScreen.distance(
                        this.game.playerData.posX, cand.posX,
                        this.game.playerData.posY + this.game.playerData.getHeight(),
                        cand.posY + cand.getHeight());
                if (bestTargetKey == -1 && distSq < minDistSq) {
                    bestTargetKey = cand.elapsed;
                    bestTargetIndex = i;
                    minDistSq = (short) distSq;
                }
            }
            if (targetFound == false) {
                this.game.playerData.targetKey = bestTargetKey;
                this.game.playerData.followIndex = bestTargetIndex;
            }
            if (selectedTargetFound == false) {
                this.game.playerData.selectedKey = -1;
                this.game.playerData.focusTarget = null;
            }
        }

        if (objects == null) return;

        // 몬스터 렌더/이동
        for (byte i = 0; i < objects.length; i++) {
            if (flag) {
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
                if (objects[i] != null) objects[i] = null;
            }
        }
        objects = null;
    }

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
