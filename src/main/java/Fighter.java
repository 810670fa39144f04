// Declared for the build; the fight's behaviour comes with the fight issue.
public class Fighter {
    int charId;
    int stage;
    int round;
    int wins;
    int hp;
    int maxHp = 100;
    int power;
    int maxPower = 3000;
    int[] attrs = new int[48];
    int[] actionInfo = new int[8];
    int stateNo;
    int action;
    int fightPhase;
    int control;
    int posX;
    int posY;
    int facing = 1;
    int layer;
    boolean busy;
    int combo;
    int hitCount;
    int hitStop;
    int stunTime;
    int freezeTime;
    int holdTime;
    int heldTime;
    int heldOffsetX;
    int heldOffsetY;
    int introTimer;
    int idleTime;
    int koFlag;
    int timeUpFlag;
    int drawFlag;
    int perfectFlag;
    int projCount;
    Fighter opponent;
    Animation body;
    int[] effectActive = new int[4];
    int[] effectLife = new int[4];
    int[] effectMotion = new int[4];
    int[] effectFrame = new int[4];
    int[] effectAnchor = new int[4];
    int[] effectLayer = new int[4];
    int[] effectDir = new int[4];
    int[] effectIgnoresFreeze = new int[4];
    int[] effectEndsOnHit = new int[4];
    boolean[] effectFlip = new boolean[4];
    int[] effectPos = new int[8];
    int[] effectVel = new int[8];
    int[] effectAccel = new int[8];
    int[] effectOffset = new int[8];
    Animation[] effectAnim = new Animation[4];
    int[] projActive = new int[6];
    int[] projLayer = new int[6];
    int[] projDelay = new int[6];
    int[] projNextAction = new int[6];
    int[] projHold = new int[6];
    int[] projFrame = new int[6];
    boolean[] projFlip = new boolean[6];
    int[] projPos = new int[12];
    int[] projVel = new int[12];
    int[] projAccel = new int[12];
    short[][] projBoxes = new short[6][];
    int[][] projAttack = new int[6][];
    Animation[] projAnim = new Animation[6];
    int[] hitFxActive = new int[4];
    int[] hitFxFrame = new int[4];
    boolean[] hitFxFlip = new boolean[4];
    int[] hitFxPos = new int[8];
    Animation[] hitFxAnim = new Animation[4];
    int[] hurtFxActive = new int[4];
    int[] hurtFxFrame = new int[4];
    boolean[] hurtFxFlip = new boolean[4];
    int[] hurtFxPos = new int[8];
    Animation[] hurtFxAnim = new Animation[4];

    Fighter(int charId) {
        this.charId = charId;
    }

    void load(String path) {}

    void readInput() {}

    void checkHits() {}

    void updateMotion() {}

    void updateAnimation() {}

    void anchorEffect(Fighter owner, int[] pos, int anchor, int offsetX, int offsetY, int index) {}
}
