/**
 * One fighter, driven by state tables: the common ones GameCanvas loads (stand, walk, jump,
 * guard, being hit, falling, lying, poses and the learned skills) and the fighter's own attacks.
 * An index row is a state: number, action code, body action, kind, next state, x and y velocity
 * and power cost. Its trigger entries are kind, keys, target state and first tick; its data
 * entries are tick, event type and the event's values.
 */
public class Fighter {
    // state kinds: free to act, busy on the ground, in the air, stunned, lying, posing
    static final int FREE = 0;
    /**
     * Kind 1: in updateAnimation a BUSY state moves to its next state (def[4]) once the body
     * animation has finished, and setState puts the fighter on layer 1 while in it.
     */
    static final int BUSY = 1;
    static final int AIR = 2;
    static final int STUNNED = 3;
    static final int LYING = 4;
    static final int POSE = 5;
    /**
     * The floor's y. A smaller posY is higher up, so posY < GROUND means airborne, and
     * updateMotion puts a falling fighter back at exactly this value.
     */
    static final int GROUND = 168;
    /**
     * Added to velY on each moving tick in the air, so a jump with velY -9 rises for 9 ticks
     * before it starts to fall.
     */
    static final int GRAVITY = 1;
    // hits in a row that a move without a launch can land
    static final int HIT_LIMIT = 5;
    /**
     * Each mask joins several key bits. readInput and think swap the two when facing is negative,
     * so trigger kinds 2 to 5 and the AI's walking keys always mean toward or away from the
     * opponent.
     */
    static final int FORWARD_KEYS = 0x2008;
    static final int BACK_KEYS = 0x804;

    int charId;
    int stage;
    int round;
    int wins;
    int hp;
    int maxHp = 100;
    int power;
    int maxPower = 3000;
    /**
     * Slots used here: 6 is the guard gauge (0 to 100), 7 turns on guarding while standing in
     * state 0, 9 is the AI's reaction percent, and 45 and 46 are the learned skills, negative when
     * none.
     */
    int[] attrs = new int[48];
    /**
     * Filled by setState with the first eight shorts of the current index row.
     */
    int[] actionInfo = new int[8];
    /**
     * Stays -1 until the first successful setState. Until then def is null and kind() reports
     * POSE.
     */
    int stateNo = -1;
    int action;
    /**
     * 1 runs the intro countdown, 2 is the fight (the only phase in which triggers and hits work),
     * and 3 is set for both fighters by endRound.
     */
    int fightPhase;
    // 1 reads the keys; GameCanvas makes the opponent 2, the computer
    int control = 1;
    int posX;
    int posY = GROUND;
    int velX;
    int velY;
    /**
     * +1 or -1. It multiplies velX, box x and effect offsets, so state tables are written as if
     * the fighter faced right.
     */
    int facing = 1;
    int layer;
    boolean busy;
    int combo;
    int hitCount;
    /**
     * Ticks of hit stop. While positive, updateMotion does nothing and updateAnimation only counts
     * it down, so both fighters hang for a moment on contact.
     */
    int hitStop;
    int stunTime;
    int freezeTime;
    /**
     * Ticks of the pose held during a super's pause (data event 5), counted down in
     * updateAnimation.
     */
    int holdTime;
    /**
     * Ticks this fighter stays grabbed. While positive it does not move, read triggers or leave
     * its state, and the last tick throws it.
     */
    int heldTime;
    int heldOffsetX;
    int heldOffsetY;
    /**
     * Lowered by 5 a tick during phase 1, so 100 gives a 20-tick intro before the fighter stands
     * and the fight may start.
     */
    int introTimer;
    int idleTime;
    int koFlag;
    int timeUpFlag;
    int drawFlag;
    int perfectFlag;
    int projCount;
    Fighter opponent;
    Animation body;
    /**
     * Four effect slots. Single values sit at index i and x,y pairs at i*2 and i*2+1, and an
     * active value of 0 marks a free slot.
     */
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
    /**
     * Six projectile slots, laid out the same way as the effects.
     */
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
    /**
     * Sparks from this fighter's landed hits, which use effect action 0.
     */
    int[] hitFxActive = new int[4];
    int[] hitFxFrame = new int[4];
    boolean[] hitFxFlip = new boolean[4];
    int[] hitFxPos = new int[8];
    Animation[] hitFxAnim = new Animation[4];
    /**
     * Guard sparks shown on this fighter when it blocks, which use effect action 1.
     */
    int[] hurtFxActive = new int[4];
    int[] hurtFxFrame = new int[4];
    boolean[] hurtFxFlip = new boolean[4];
    int[] hurtFxPos = new int[8];
    Animation[] hurtFxAnim = new Animation[4];

    /**
     * The three tables are read in one row order, so row i of defIndex, triggers and data belong
     * to the same state.
     */
    short[][] defIndex;
    int[][][] triggers;
    int[][][] data;
    short[] def;
    int[][] stateTriggers;
    int[][] stateData;
    /**
     * Ticks since the last setState. It is raised before data events are checked, so an event at
     * tick 1 fires on the state's first update.
     */
    int stateTime;
    // the armed hit: damage, stun, push, launch, guard damage, heavy; null when none is armed
    int[] attack;
    boolean attackDone;
    boolean holdingBack;
    boolean wonRound;
    /**
     * lastTap and tapTimer find double taps. A tap sets the timer to 6, and readInput lowers it
     * before it looks at the next tap, so the same direction pressed again within 5 calls counts
     * as a double tap, but not on the 6th.
     */
    int lastTap;
    int tapTimer;
    /**
     * The computer's keys now and on the last tick; the difference gives the new presses.
     */
    int aiKeys;
    int aiPrev;
    int aiTimer;

    /**
     * Starts with full health and a full guard gauge, and copies the two learned skills saved for
     * this character.
     */
    Fighter(int charId) {
        this.charId = charId;
        hp = maxHp;
        attrs[6] = 100;
        attrs[45] = GameCanvas.savedSkills[charId][0];
        attrs[46] = GameCanvas.savedSkills[charId][1];
    }

    /**
     * The readers return null on a read error, and setState then fails when it looks in the
     * missing table.
     */
    void load(String path) {
        defIndex = DataLoader.readIndex(path + "defIndex.bin");
        triggers = DataLoader.readTriggers(path + "trigger.bin");
        data = DataLoader.readData(path + "data.bin");
    }

    // The fighter's own row for a state number first, then the common one; -1 row when none.
    private int find(short[][] index, int number) {
        // A linear scan on column 0 that returns the first match. A null index gives -1.
        for (int i = 0; index != null && i < index.length; i++) {
            if (index[i][0] == number) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Looks for the number among the fighter's own states first, then among the common ones. An
     * unknown number leaves the state as it was, and a found one resets the state clock, the armed
     * attack and the velocities from the row.
     */
    final void setState(int number) {
        int row = find(defIndex, number);
        if (row >= 0) {
            def = defIndex[row];
            stateTriggers = triggers[row];
            stateData = data[row];
        } else {
            row = find(GameCanvas.defIndex, number);
            if (row < 0) {
                return;
            }
            def = GameCanvas.defIndex[row];
            stateTriggers = GameCanvas.triggers[row];
            stateData = GameCanvas.commonData[row];
        }
        stateNo = number;
        for (int i = 0; i < actionInfo.length; i++) {
            actionInfo[i] = def[i];
        }
        action = def[1];
        velX = def[5];
        // A zero y velocity in the row keeps the current velY, so momentum carries across states
        // such as a jump into its air state.
        if (def[6] != 0) {
            velY = def[6];
        }
        stateTime = 0;
        idleTime = 0;
        attack = null;
        attackDone = false;
        layer = def[3] == BUSY ? 1 : 0;
        // Before a body animation is attached, only the tables change.
        if (body != null) {
            body.setAction(def[2]);
        }
    }

    final int kind() {
        // With no state yet, the fighter counts as posing, which strike and grab refuse to hit.
        return def == null ? POSE : def[3];
    }

    void readInput() {
        int held;
        int pressed;
        // Player 1 reads the shared keys unless input is locked. pressed keeps only the keys that
        // are down now but were not down on the last frame.
        if (control == 1 && !GameCanvas.inputLocked) {
            held = GameCanvas.keys;
            pressed = GameCanvas.keys & ~GameCanvas.keysPrev;
        } else if (control == 2) {
            think();
            held = aiKeys;
            pressed = aiKeys & ~aiPrev;
        } else {
            return;
        }
        int forward = facing > 0 ? FORWARD_KEYS : BACK_KEYS;
        int back = facing > 0 ? BACK_KEYS : FORWARD_KEYS;
        holdingBack = (held & back) != 0;
        boolean doubleForward = false;
        boolean doubleBack = false;
        if (tapTimer > 0) {
            tapTimer--;
        }
        // The direction is taken from this tick's new presses, and forward wins if both are
        // pressed.
        if ((pressed & (forward | back)) != 0) {
            int tap = (pressed & forward) != 0 ? forward : back;
            doubleForward = tap == forward && lastTap == forward && tapTimer > 0;
            doubleBack = tap == back && lastTap == back && tapTimer > 0;
            lastTap = tap;
            tapTimer = 6;
        }
        // Tap tracking still runs above, but below this point only a fighter in the fight phase,
        // free of hit stop, stun and grabs, changes state.
        if (fightPhase != 2 || hitStop > 0 || stunTime > 0 || heldTime > 0 || def == null) {
            return;
        }
        // Triggers are tried in table order and the first one that matches, is ready and is
        // affordable wins. Kind 1 needs a new press of any of its keys, and kinds 2 to 5 need
        // forward or back held or double tapped.
        for (int i = 0; stateTriggers != null && i < stateTriggers.length; i++) {
            int[] trigger = stateTriggers[i];
            boolean matched;
            switch (trigger[0]) {
                case 1:
                    matched = (pressed & trigger[1]) != 0;
                    break;
                case 2:
                    matched = (held & forward) != 0;
                    break;
                case 3:
                    matched = (held & back) != 0;
                    break;
                case 4:
                    matched = doubleForward;
                    break;
                default:
                    matched = doubleBack;
                    break;
            }
            // trigger[3] is the earliest state tick at which the trigger may fire.
            if (!matched || stateTime < trigger[3]) {
                continue;
            }
            int target = trigger[2];
            // -45 and -46 name the learned skills kept in those attribute slots
            if (target < 0) {
                // A negative slot means no skill was learned. Otherwise skill n becomes state 6000
                // + n, so 2 in attrs[45] goes to state 6002.
                if (attrs[-target] < 0) {
                    continue;
                }
                target = 6000 + attrs[-target];
            }
            // A trigger for the current state ends the input pass without restarting the state or
            // falling back to stand.
            if (target == stateNo) {
                return;
            }
            int cost = costOf(target);
            // A state missing from both tables gives -1 and is skipped. A state the fighter can't
            // afford lets later triggers be tried.
            if (cost < 0 || power < cost) {
                continue;
            }
            power -= cost;
            setState(target);
            return;
        }
        // letting go of a walk key stands
        if (kind() == FREE && stateNo != 0) {
            setState(0);
        }
    }

    private int costOf(int number) {
        // Uses the same lookup order as setState, so the power charged is the cost of the row that
        // setState will load.
        int row = find(defIndex, number);
        if (row >= 0) {
            return defIndex[row][7];
        }
        row = find(GameCanvas.defIndex, number);
        return row >= 0 ? GameCanvas.defIndex[row][7] : -1;
    }

    /**
     * The computer's keys. attrs[9] is how often, in percent, it reacts at all; at 0 it stands
     * still. A reaction walks in, attacks in reach, guards, jumps, or spends power.
     */
    final void think() {
        // aiPrev is saved first, so readInput sees only the keys newly chosen this tick as
        // pressed.
        aiPrev = aiKeys;
        int level = attrs[9];
        if (level <= 0) {
            aiKeys = 0;
            return;
        }
        // a tapped key is let go on the next frame so that the next tap is a new press
        if (aiKeys != 0 && (aiKeys & (FORWARD_KEYS | BACK_KEYS)) == 0) {
            aiKeys = 0;
            return;
        }
        // Between decisions the last keys stay held, so a walk continues.
        if (--aiTimer > 0) {
            return;
        }
        // The pause grows as the level falls: level 60 waits 1 + 40/10 = 5 ticks, and level 100
        // waits 1.
        aiTimer = 1 + (100 - level) / 10;
        aiKeys = 0;
        // It reacts at all with a chance of level percent.
        if (GameCanvas.randomInt(0, 100) >= level) {
            return;
        }
        int distance = Math.abs(opponent.posX - posX);
        int forward = facing > 0 ? FORWARD_KEYS : BACK_KEYS;
        int back = facing > 0 ? BACK_KEYS : FORWARD_KEYS;
        int roll = GameCanvas.randomInt(0, 100);
        // The branches go from first to last: it guards against an armed, unspent attack in reach;
        // spends power when close; then picks by distance; and at close range it attacks, with the
        // roll choosing the key.
        if (opponent.attack != null && !opponent.attackDone && distance < 110 && roll < level) {
            aiKeys = back;
        } else if (power >= 1000 && distance < 90 && roll < level / 3) {
            aiKeys = 0x20000;
        } else if (distance > 110) {
            aiKeys = roll < level / 4 ? 0x4000 : forward;
        } else if (distance > 70) {
            aiKeys = roll < 10 ? 0x100 : forward;
        } else if (roll < level / 4) {
            aiKeys = 0x10000;
        } else if (roll < level / 2) {
            aiKeys = 0x8002;
        } else {
            aiKeys = 0x1010;
        }
    }

    // Body, attack and push boxes (0, 1, 2) of the shown frame as x, y, w, h in the stage.
    final boolean box(int which, int[] out) {
        if (body == null || Animation.boxData[body.id] == null) {
            return false;
        }
        int frame = body.currentFrame();
        if (frame < 0) {
            return false;
        }
        short[] boxes = Animation.boxData[body.id];
        // Twelve shorts a frame and four a box, so the attack box of frame 3 starts at 3*12 + 4 =
        // 40.
        int at = frame * 12 + which * 4;
        // A width of zero or less means the frame has no box of that kind.
        if (boxes[at + 2] <= 0) {
            return false;
        }
        // Facing left mirrors the box about posX. With posX 100, x 10 and width 20, it covers 70
        // to 90 instead of 110 to 130.
        out[0] = facing > 0 ? posX + boxes[at] : posX - boxes[at] - boxes[at + 2];
        out[1] = posY + boxes[at + 1];
        out[2] = boxes[at + 2];
        out[3] = boxes[at + 3];
        return true;
    }

    static boolean overlap(int[] a, int[] b) {
        // Edges only touching don't count as an overlap.
        return a[0] < b[0] + b[2] && b[0] < a[0] + a[2] && a[1] < b[1] + b[3] && b[1] < a[1] + a[3];
    }

    // Both fighters' attacks and projectiles against the other's body; a fighter knocked out in
    // this frame deals no more.
    void checkHits() {
        hitOpponent();
        if (opponent.hp > 0) {
            opponent.hitOpponent();
        }
    }

    private void hitOpponent() {
        int[] hit = new int[4];
        int[] hurt = new int[4];
        // An opponent whose frame has no body box can't be hit by anything this frame.
        if (!opponent.box(0, hurt)) {
            return;
        }
        if (attack != null && !attackDone && box(1, hit) && overlap(hit, hurt)) {
            // Marked before striking, so an armed attack lands at most once, even when strike
            // refuses it.
            attackDone = true;
            strike(attack, hit, facing);
        }
        for (int i = 0; i < projActive.length; i++) {
            if (projActive[i] != 0 && projAttack[i] != null) {
                short[] size = projBoxes[i];
                // A projectile's box is centred on its position.
                hit[0] = projPos[i * 2] - size[0] / 2;
                hit[1] = projPos[i * 2 + 1] - size[1] / 2;
                hit[2] = size[0];
                hit[3] = size[1];
                // a projectile that lands ends into its follow-up action
                if (overlap(hit, hurt) && strike(projAttack[i], hit, projFlip[i] ? -1 : 1)) {
                    projAttack[i] = null;
                    projDelay[i] = 0;
                }
            }
        }
    }

    /**
     * Lands one hit (damage, stun, push, launch, guard damage, heavy) on the opponent from the
     * given side. Returns false when it doesn't connect.
     */
    final boolean strike(int[] values, int[] where, int side) {
        Fighter target = opponent;
        // No hit lands on a knocked-out, lying or posing opponent, or outside the fight phase.
        if (target.hp <= 0 || target.kind() == LYING || target.kind() == POSE || target.fightPhase != 2) {
            return false;
        }
        boolean launches = values[3] > 0;
        // Without a launch, the sixth hit in a row misses. A launch resets the count.
        if (!launches && target.hitCount >= HIT_LIMIT) {
            return false;
        }
        // The spark goes at the front edge of the hit box, at half its height.
        int contactX = side > 0 ? where[0] + where[2] : where[0];
        int contactY = where[1] + where[3] / 2;
        boolean standing = target.kind() == FREE && target.posY >= GROUND;
        boolean assisted = target.attrs[7] == 1 && target.stateNo == 0;
        // Grouped as (standing and (holding back or assisted)) or already in state 120, so a
        // fighter already guarding keeps blocking wherever it is.
        if (standing && (target.holdingBack || assisted) || target.stateNo == 120) {
            // Guard damage drains the gauge, and a blocked hit pushes back by the push value and
            // gives both fighters a little power.
            target.attrs[6] -= values[4];
            target.velX = -values[2];
            addPower(this, 20);
            addPower(target, 30);
            spark(target.hurtFxActive, target.hurtFxAnim, target.hurtFxPos, target.hurtFxFrame, target.hurtFxFlip, 1, contactX, contactY, side < 0);
            if (target.attrs[6] <= 0) {
                // guard crash: stunned a while, then the gauge is whole again
                target.attrs[6] = 0;
                target.setState(140);
                target.stunTime = 45;
            } else {
                target.setState(120);
                target.stunTime = 8;
            }
            // The attacker and the target freeze for the same number of ticks.
            hitStop = target.hitStop = 3;
            return true;
        }
        // Health is lowered by the damage but never goes below 0.
        target.hp = target.hp - values[0] < 0 ? 0 : target.hp - values[0];
        // The combo goes on only while the target is stunned, or in the air with action 1280. Any
        // other hit starts it again at 1.
        combo = target.kind() == STUNNED || target.kind() == AIR && target.action == 1280 ? combo + 1 : 1;
        target.hitCount = launches ? 0 : target.hitCount + 1;
        addPower(this, values[0] * 15);
        addPower(target, values[0] * 10);
        spark(hitFxActive, hitFxAnim, hitFxPos, hitFxFrame, hitFxFlip, 0, contactX, contactY, side < 0);
        // A launch, a hit in the air or a knockout sends the target into state 5050 and up;
        // otherwise it goes into state 5000 and is pushed back.
        if (launches || target.posY < GROUND || target.hp <= 0) {
            target.setState(5050);
            target.velY = launches ? -values[3] : -8;
            target.velX = -3;
        } else {
            target.setState(5000);
            target.velX = -values[2];
        }
        target.stunTime = values[1];
        // A heavy hit doubles the hit stop to 6 ticks and shakes and flashes the screen.
        hitStop = target.hitStop = values[5] > 0 ? 6 : 3;
        if (values[5] > 0) {
            GameCanvas.shakeTimer = 6;
            GameCanvas.shakeAmount = 3;
            GameCanvas.flashTimer = 2;
            GameCanvas.flashLayer = 0;
            GameCanvas.flashRed = GameCanvas.flashGreen = GameCanvas.flashBlue = 248;
        }
        return true;
    }

    static void addPower(Fighter fighter, int amount) {
        // Adds the amount but stops at maxPower: with 2950 and a gain of 100, power becomes 3000.
        fighter.power = fighter.power + amount > fighter.maxPower ? fighter.maxPower : fighter.power + amount;
    }

    private static void spark(int[] active, Animation[] anims, int[] pos, int[] frames, boolean[] flip, int effectAction, int x, int y, boolean flipped) {
        // Takes the first free slot. When all four are busy, the spark is not shown.
        for (int i = 0; i < active.length; i++) {
            if (active[i] == 0) {
                active[i] = 1;
                anims[i] = new Animation(-1, -1, 23, effectAction, GameCanvas.effectSheet, false);
                pos[i * 2] = x;
                pos[i * 2 + 1] = y;
                frames[i] = 0;
                flip[i] = flipped;
                return;
            }
        }
    }

    void updateMotion() {
        if (hitStop > 0 || def == null) {
            return;
        }
        if (heldTime > 0) {
            // a grab lets go into a throw
            if (--heldTime == 0) {
                setState(5050);
                velY = -9;
                velX = -4;
            }
            return;
        }
        // velX is relative to facing, so a positive value always moves forward.
        posX += velX * facing;
        // The y velocity is used only in the air or when it points up, so a fighter on the floor
        // stays still until it gets an upward velocity.
        if (posY < GROUND || velY < 0) {
            posY += velY;
            velY += GRAVITY;
            if (posY >= GROUND) {
                posY = GROUND;
                velY = 0;
                land();
            }
        }
        // Stun slows horizontal motion by 1 a tick toward zero, so a push of -5 dies out over 5
        // ticks.
        if (kind() == STUNNED && velX != 0) {
            velX += velX < 0 ? 1 : -1;
        }
        // the one 97-row stage is 600 wide, the others 560
        int width = GameCanvas.bgHeight == 97 ? 600 : 560;
        // both fighters stay on the screen together and inside the stage
        if (posX > opponent.posX + 200) {
            posX = opponent.posX + 200;
        } else if (posX < opponent.posX - 200) {
            posX = opponent.posX - 200;
        }
        // Stage edges are 20 in from each side.
        posX = posX < 20 ? 20 : posX > width - 20 ? width - 20 : posX;
        int gap = posX - opponent.posX;
        // Grounded fighters closer than 40 are pushed apart by half the overlap, rounded up. A gap
        // of 10 gives (40 - 10 + 1)/2 = 15. A grabbed opponent is not pushed.
        if (Math.abs(gap) < 40 && posY >= GROUND - 40 && opponent.posY >= GROUND - 40 && opponent.heldTime <= 0) {
            int push = (40 - Math.abs(gap) + 1) / 2;
            // When both stand at the same spot, a fighter facing right steps left.
            posX += gap < 0 || gap == 0 && facing > 0 ? -push : push;
        }
        if (kind() == FREE && posY >= GROUND) {
            // Only a free fighter on the ground turns to face the opponent, so attacks and jumps
            // keep their direction.
            facing = opponent.posX >= posX ? 1 : -1;
        }
        // Centres the pair on the 240-wide screen, with the scroll kept between 0 and 240 - width,
        // so -360 on the 600 stage.
        int camera = 120 - (posX + opponent.posX) / 2;
        GameCanvas.sceneX = camera > 0 ? 0 : camera < 240 - width ? 240 - width : camera;
    }

    private void land() {
        // A thrown or launched fighter lands in 5100. Other air states land in their next state.
        if (stateNo == 5050) {
            setState(5100);
        } else if (kind() == AIR) {
            setState(def[4]);
        }
    }

    void updateAnimation() {
        // With no state yet, the fighter starts in 190, the state that the fight phase turns into
        // standing.
        if (def == null) {
            setState(190);
        }
        if (hitStop > 0) {
            hitStop--;
            return;
        }
        if (holdTime > 0) {
            holdTime--;
        }
        if (fightPhase == 1) {
            intro();
        } else if (fightPhase == 2) {
            if (stateNo == 190) {
                setState(0);
            }
            if (hp <= 0 || opponent.hp <= 0 || timeUp()) {
                endRound();
            }
        } else if (fightPhase == 3 && kind() == FREE) {
            if ((wonRound || drawFlag == 1) && posY >= GROUND && !opponent.busy && hp > 0) {
                setState(180);
            } else if (stateNo != 0) {
                setState(0);
            }
        }
        // Every data entry whose tick equals the new stateTime runs, in table order, so two events
        // on the same tick both fire.
        stateTime++;
        for (int i = 0; stateData != null && i < stateData.length; i++) {
            if (stateData[i][0] == stateTime) {
                event(stateData[i]);
            }
        }
        for (int i = 0; i < projActive.length; i++) {
            if (projActive[i] != 0 && projHold[i] > 0) {
                projHold[i]--;
            }
        }
        // A grabbed fighter doesn't leave its state by itself; updateMotion throws it when the
        // hold ends.
        if (heldTime > 0) {
            return;
        }
        switch (kind()) {
            case BUSY:
                if (body != null && body.finished) {
                    setState(def[4]);
                }
                break;
            case STUNNED:
                // On the last stun tick the fighter moves to the next state. Leaving state 140,
                // the guard crash, refills the guard gauge.
                if (--stunTime <= 0) {
                    stunTime = 0;
                    if (stateNo == 140) {
                        attrs[6] = 100;
                    }
                    setState(def[4]);
                }
                break;
            case LYING:
                // Lying ends after 20 ticks, and never when health is gone.
                if (hp > 0 && stateTime > 20) {
                    setState(def[4]);
                }
                break;
            case FREE:
                // out of the opponent's combo: the counts start again
                opponent.combo = 0;
                hitCount = 0;
                // The guard gauge regains 1 point every 10 ticks while free.
                if (attrs[6] < 100 && stateTime % 10 == 0) {
                    attrs[6]++;
                }
                break;
            default:
                break;
        }
        // A knocked-out fighter counts as busy only for its first 9 ticks of lying.
        busy = kind() == BUSY || kind() == AIR || kind() == STUNNED || kind() == LYING && (hp > 0 || stateTime < 10) || posY < GROUND;
    }

    private boolean timeUp() {
        // Time runs out only when the clock is at 0 and neither the time setting nor the game mode
        // exempts the round.
        return GameCanvas.timeLeft <= 0 && GameCanvas.timeSetting != 2 && GameCanvas.gameMode != 3 && GameCanvas.gameMode != 4;
    }

    private void intro() {
        if (introTimer > 0) {
            // State 190 marks that the reset has been done, so the rest of the intro only counts
            // down.
            if (stateNo != 190) {
                // a new round: everything of the last one is cleared
                velX = velY = 0;
                hitStop = stunTime = heldTime = holdTime = freezeTime = 0;
                combo = hitCount = 0;
                attrs[6] = 100;
                wonRound = false;
                setState(190);
            }
            introTimer -= 5;
            if (introTimer <= 0) {
                setState(0);
                GameCanvas.readyToFight = true;
            }
        }
    }

    // Ends the round for both: KO when a fighter has no health left, otherwise time up; the one
    // with more health wins, and equal health is a draw. The flags exclude each other but for a
    // perfect KO, as the round's closing text shows them one after the other.
    final void endRound() {
        Fighter other = opponent;
        int ko = hp <= 0 || other.hp <= 0 ? 1 : 0;
        // Equal health gives no winner, which is a draw.
        Fighter winner = hp > other.hp ? this : other.hp > hp ? other : null;
        // A perfect round needs a KO with the winner at full health.
        int perfect = ko == 1 && winner != null && winner.hp == winner.maxHp ? 1 : 0;
        for (int i = 0; i < 2; i++) {
            Fighter f = i == 0 ? this : other;
            f.fightPhase = 3;
            f.koFlag = ko;
            f.timeUpFlag = ko == 0 && winner != null ? 1 : 0;
            f.drawFlag = winner == null ? 1 : 0;
            f.perfectFlag = perfect;
            f.wonRound = f == winner;
            f.round++;
            // A loser on time who is free to act goes into state 170.
            if (f != winner && winner != null && ko == 0 && f.kind() == FREE) {
                f.setState(170);
            }
        }
        if (winner != null) {
            winner.wins++;
        }
        if (ko == 1) {
            GameCanvas.stopMusicRequest = true;
        }
    }

    // Runs one data entry of the state at its tick.
    private void event(int[] e) {
        switch (e[1]) {
            case 1:
                // Event values 2 to 7 become the hit: damage, stun, push, launch, guard damage and
                // heavy.
                attack = new int[] {e[2], e[3], e[4], e[5], e[6], e[7]};
                attackDone = false;
                break;
            case 2:
                startEffect(e);
                break;
            case 3:
                startProjectile(e);
                break;
            case 4:
                // Sets both velocities outright; x stays relative to facing.
                velX = e[2];
                velY = e[3];
                break;
            case 5:
                // the super's pause: both stop while this fighter holds its pose
                freezeTime = opponent.freezeTime = e[2];
                holdTime = e[3];
                GameCanvas.superPause = true;
                GameCanvas.flashScreen = true;
                break;
            case 6:
                grab(e);
                break;
            default:
                break;
        }
    }

    private void grab(int[] e) {
        Fighter target = opponent;
        // The opponent must be within e[2] on x, on the ground, and neither lying, posing nor
        // knocked out.
        if (Math.abs(target.posX - posX) > e[2] || target.posY < GROUND || target.kind() == LYING || target.kind() == POSE || target.hp <= 0) {
            return;
        }
        // Damage counts at once; the throw itself comes in updateMotion once e[3] held ticks have
        // passed.
        target.hp = target.hp - e[6] < 0 ? 0 : target.hp - e[6];
        target.setState(5000);
        target.heldTime = e[3];
        target.heldOffsetX = e[4];
        target.heldOffsetY = e[5];
        combo = 1;
        addPower(this, e[6] * 15);
        addPower(target, e[6] * 10);
    }

    private void startEffect(int[] e) {
        // Uses the first free slot and drops the effect when all are busy. The animation loops
        // unless its life is -2.
        for (int i = 0; i < effectActive.length; i++) {
            if (effectActive[i] == 0) {
                effectActive[i] = 1;
                effectAnim[i] = new Animation(-1, -1, 23, e[2], GameCanvas.effectSheet, e[3] != -2);
                effectLife[i] = e[3];
                effectMotion[i] = e[4];
                effectAnchor[i] = e[5];
                effectOffset[i * 2] = e[6];
                effectOffset[i * 2 + 1] = e[7];
                effectDir[i] = e[8];
                effectLayer[i] = e[9];
                effectEndsOnHit[i] = e[10];
                effectIgnoresFreeze[i] = e[11];
                effectVel[i * 2] = e[12];
                effectVel[i * 2 + 1] = e[13];
                effectAccel[i * 2] = e[14];
                effectAccel[i * 2 + 1] = e[15];
                effectFrame[i] = 0;
                anchorEffect(this, effectPos, e[5], e[6], e[7], i * 2);
                return;
            }
        }
    }

    private void startProjectile(int[] e) {
        for (int i = 0; i < projActive.length; i++) {
            if (projActive[i] == 0) {
                projActive[i] = 1;
                projAnim[i] = new Animation(-1, -1, 23, e[2], GameCanvas.effectSheet, false);
                projNextAction[i] = e[3];
                projDelay[i] = e[4];
                projHold[i] = e[5];
                // Offsets, velocities and accelerations on x are mirrored by facing, and those on
                // y are not.
                projPos[i * 2] = posX + e[6] * facing;
                projPos[i * 2 + 1] = posY + e[7];
                projVel[i * 2] = e[8] * facing;
                projVel[i * 2 + 1] = e[9];
                projAccel[i * 2] = e[10] * facing;
                projAccel[i * 2 + 1] = e[11];
                projLayer[i] = e[12];
                // The box width and height are kept as shorts, and the box is centred on the
                // projectile when it hits.
                projBoxes[i] = new short[] {(short) e[13], (short) e[14]};
                projAttack[i] = new int[] {e[15], e[16], e[17], e[18], e[19], e[20]};
                projFrame[i] = 0;
                projFlip[i] = facing < 0;
                return;
            }
        }
    }

    // Puts pos[index], pos[index + 1] at the fighter (anchor 0) or its opponent (anchor 1), offset
    // forward and down.
    void anchorEffect(Fighter owner, int[] pos, int anchor, int offsetX, int offsetY, int index) {
        Fighter base = anchor == 1 ? owner.opponent : owner;
        // The offset follows the owner's facing even when the effect is anchored on the opponent.
        pos[index] = base.posX + offsetX * owner.facing;
        pos[index + 1] = base.posY + offsetY;
    }
}
