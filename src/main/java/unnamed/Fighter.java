/*
 * Runs one fighter of a match: its move state machine, position, health, meter and hit and hurt
 * boxes, all driven by data that loadResources reads from a binary resource. loadResources fills
 * tileSet, frameTable (per-frame tiles, attack and guard levels and boxes), frameData (per-move
 * step lists) and frameEvents and moveIndex, and these must be loaded before setState, tick, draw
 * or the collision code run. Per tick, tick counts down the current step, advances it, moves the
 * fighter, pushes against the opponent and advances spawned Animations, while setState and
 * requestState switch moves and spawn event animations. resolveCollision decides which side is
 * active and applyHits applies damage, meter, hit reactions and knockdowns. Two fighters point at
 * each other through opponent, and screen positions come from MatchCanvas camera scrolling.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Fighter {
    /**
     * Input patterns for matchInput: every byte but the last must match the start of the input,
     * and the last byte is the state number returned. The Right and Six sets join rightKeyPatterns
     * and the Left and Four sets join leftKeyPatterns, after the special-move patterns that
     * readCharacterInfo builds, so specials are tried first.
     */
    public static final byte[] forwardDashRightKeys = {3, 3, 2};
    public static final byte[] forwardDashSixKeys = {17, 17, 2};
    public static final byte[] backDashLeftKeys = {2, 2, 4};
    public static final byte[] backDashFourKeys = {15, 15, 4};
    public static final byte[] heavyPunchKeys = {11, 16, 9};
    public static final byte[] heavyKickKeys = {11, 19, 10};
    public static final byte[] crouchKickSevenKeys = {11, 18, 11};
    public static final byte[] forwardDashLeftKeys = {2, 2, 2};
    public static final byte[] forwardDashFourKeys = {15, 15, 2};
    public static final byte[] backDashRightKeys = {3, 3, 4};
    public static final byte[] backDashSixKeys = {17, 17, 4};
    public static final byte[] crouchKickNineKeys = {11, 20, 11};
    /**
     * canTransition lets a fighter leave any of these states for any other state.
     */
    public static final byte[] transitionStates = {0x01, 0x03, 0x02, 0x00, 0x19, 0x12, 0x11};
    /**
     * From these attack states canTransition allows only the special states 0x1A to 0x1C.
     */
    public static final byte[] attackStates = {0x07, 0x08, 0x09, 0x0A};
    /**
     * When a move in one of these states runs past its last step, tick restarts it at step 0
     * instead of returning to state 0.
     */
    public static final byte[] loopStates = {0x01, 0x02, 0x03, 0x00, 0x19, 0x12, 0x11};
    /**
     * Jump states: attack requests are queued in nextState, dx and dy follow an arc in tick, and
     * an airborne defender is knocked down by body hits.
     */
    public static final byte[] airborneStates = {0x06, 0x20, 0x21};
    /**
     * In these states tick moves the opponent by the same dx when the two bodies overlap, instead
     * of stopping this fighter.
     */
    public static final byte[] pushingStates = {0x01, 0x02, 0x1A, 0x1B, 0x1C};
    /**
     * isActionBlocked checks these; setState turns a request for 0x03 into 0x11 while the opponent
     * is in one of them.
     */
    public static final byte[] actionStates = {0x07, 0x08, 0x09, 0x0A, 0x0C, 0x0D, 0x0B, 0x1A, 0x1B, 0x1C};
    /**
     * matchesExitState checks these against the opponent's current or queued state; a match
     * lengthens the first step of a hit reaction by 2 ticks.
     */
    public static final byte[] exitStates = {0x0A, 0x09, 0x0C, 0x0D, 0x0B};
    public String characterName;
    /**
     * Per-move damage values read by readCharacterInfo and chosen by getMoveStep; applyHits splits
     * a value over the move's hit frames, so 12 over 3 hit frames deals 4 per connection.
     */
    public byte lightPunchStep;
    public byte heavyPunchStep;
    public byte lightKickStep;
    public byte heavyKickStep;
    public byte airPunchStep;
    public byte airKickStep;
    public byte crouchKickStep;
    public byte special2Step;
    public byte special3Step;
    public byte special1Step;
    /**
     * World coordinates; screen x is posX minus camera.scrollX, and posY starts on
     * MatchCanvas.floorY.
     */
    public int posX;
    public int posY;
    /**
     * 0 or 1; 1 mirrors the x offsets of tiles, step offsets and boxes around posX.
     */
    public byte facing = 0;
    /**
     * matchInput uses rightKeyPatterns when facing is 0 and leftKeyPatterns otherwise.
     */
    public Vector rightKeyPatterns = new Vector();
    public Vector leftKeyPatterns = new Vector();
    /**
     * Kept from 0 to 100; applyDamage clamps at 0.
     */
    public byte health = 100;
    /**
     * Capped at 90 by addMeter; each special state costs 30 in setState.
     */
    public byte meter = 0;
    public byte roundsWon = 0;
    public boolean knockedOut = false;
    /**
     * tick lets a knocked-down fighter get up only while this is true.
     */
    public boolean canRestart = true;
    /**
     * Damage actually taken by the last hit, which is less than the hit when health runs out.
     */
    public int lastDamage = 0;
    /**
     * One Object[5] per frame: [0] packed tile words, [1] Short whose high byte is the attack
     * level and low byte the guard level, [2] hit box words, [3] hurt box words, [4] Integer
     * holding the single box used for body collision.
     */
    public Object[] frameTable;
    /**
     * -1 when idle; beginKnockdown sets 0x12 and tick lowers it each tick, so it is back at -1
     * after 19 ticks, and applyHits skips this fighter as defender until then.
     */
    public byte hitCooldown = -1;
    /**
     * Maps a state number to its index in frameData; entries 0x20 and 0x21 copy entry 6, so those
     * two jumps share its move data.
     */
    public byte[] moveIndex;
    /**
     * -1 when no knockdown is being counted; tick counts up from 0 once one runs.
     */
    private byte knockdownTicks;
    public byte currentState = 0;
    /**
     * Attack queued during a jump, 0x0C or 0x0D, or -1 for none; tick clears it when the jump's
     * last step is reached or passed.
     */
    public byte nextState = -1;
    /**
     * Index into frameTable of the frame drawn and tested for boxes.
     */
    public int currentFrame = 0;
    /**
     * Index into the current move's step list in frameData.
     */
    public byte frameStep = 0;
    /**
     * Ticks left on the current step; tick advances the step once it drops below 0.
     */
    public byte frameTimer = 0;
    /**
     * True only while in state 0x02; setState ignores requests for 0x01 while it is set.
     */
    public boolean dashing = false;
    /**
     * One Object[3] per move: [0] Integer movement word holding dx and dy, [1] int[] step words
     * (frame, x offset, y offset, duration bytes), [2] Byte knockdown step or -1.
     */
    public Object[] frameData;
    /**
     * State number to the int[] event words that setState turns into Animations on entering that
     * state.
     */
    public Hashtable frameEvents;
    public String resourcePath;
    /**
     * Gives the camera bounds used by tick and getBodyBox.
     */
    private MatchCanvas stage;
    public Fighter opponent;
    /**
     * Live Animations owned by this fighter: event animations and the hit sparks it receives as
     * defender; tick removes finished ones.
     */
    public Vector animations = new Vector();
    /**
     * Set when a jump carries this fighter across the opponent; both fighters flip facing when the
     * move ends.
     */
    public boolean pendingFacingSwap = false;
    /**
     * Once set, applyHits skips this fighter's body attack and tick pauses knockdown counting;
     * tick clears it on step advances with nothing queued, and beginKnockdown clears it.
     */
    public boolean attackLanded = false;
    public Sprite tileSet;
    /**
     * Loading percentage from 0 to 100, written as loadResources reads.
     */
    public int loadProgress;

    /**
     * Resources are not loaded here; loadResources must run before any state, drawing or collision
     * call.
     */
    public Fighter(String path, MatchCanvas stage) {
        knockdownTicks = -1;
        this.resourcePath = path;
        this.stage = stage;
        posX = 0;
        posY = MatchCanvas.floorY;
    }

    // --- Move state transition logic ---

    public static boolean canTransition(byte fromState, byte toState) {
        // Any move is allowed from a state in transitionStates, whatever the target. Otherwise
        // only a special (0x1A to 0x1C) from an attack state passes, so 0x07 to 0x1B is true and
        // 0x07 to 0x08 is false.
        for (int i = 0; i < transitionStates.length; i++) {
            if (transitionStates[i] == fromState) {
                return true;
            }
        }
        if (toState >= 0x1A && toState <= 0x1C) {
            for (int i = 0; i < attackStates.length; i++) {
                if (attackStates[i] == fromState) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * tick uses this to decide whether a move carries the opponent along.
     */
    private static boolean isPushingState(byte state) {
        for (int i = 0; i < pushingStates.length; i++) {
            if (pushingStates[i] == state) return true;
        }
        return false;
    }

    /**
     * meter is a signed byte, so the cap reads it unsigned: 80 plus 60 wraps to -116, which reads
     * as 140 and is capped to 90, and 80 plus 20 reads as 100 and is capped to 90 too.
     */
    private void addMeter(int amount) {
        meter += amount;
        if ((meter & 0xFF) > 90) {
            meter = 90;
        }
    }

    // --- Hit detection ---

    public static Fighter resolveCollision(Fighter attacker, Fighter defender) {
        // A side is active when its current frame has hit boxes or any of its animations has
        // quads. Hits are applied only when exactly one side is active; when both or neither are,
        // nothing is applied and attacker is returned.
        Vector attackerHitBoxes = attacker.buildHitBoxes(attacker.currentFrame, attacker.frameStep);
        Vector defenderHitBoxes = defender.buildHitBoxes(defender.currentFrame, defender.frameStep);
        attacker.getCurrentHurtBoxes();
        defender.getCurrentHurtBoxes();
        Vector attackerHurtBoxes = attacker.collectHitBoxes();
        Vector defenderHurtBoxes = defender.collectHitBoxes();
        if ((attackerHitBoxes.size() != 0 || attackerHurtBoxes.size() != 0) && defenderHitBoxes.size() == 0 && defenderHurtBoxes.size() == 0) {
            applyHits(attacker, defender);
            return attacker;
        }
        if (attackerHitBoxes.size() == 0 && attackerHurtBoxes.size() == 0 && (defenderHitBoxes.size() != 0 || defenderHurtBoxes.size() != 0)) {
            applyHits(defender, attacker);
            return defender;
        }
        return attacker;
    }

    /**
     * forceReset bypasses canTransition and restarts the current state; the 0x03 substitution,
     * jump queuing, the dash rule and the special meter cost still apply.
     */
    public final void setState(int targetState, boolean forceReset) {
        // A knocked-out fighter ignores every request, forced ones included.
        if (knockedOut) return;
        // Needs opponent set; a request for 0x03 becomes 0x11 while the opponent is in an action
        // state or has animations with quads.
        if (targetState == 0x03 && opponent.isActionBlocked(opponent.currentState)) {
            targetState = 0x11;
        }
        // A request for -1 or for the current state only goes ahead when forced.
        if (targetState == -1 || targetState == currentState) {
            if (!forceReset) return;
        }
        // Attack requests in a jump are queued: 0x07 or 0x09 queue 0x0C, 0x08 or 0x0A queue 0x0D,
        // and the first one queued stays. canTransition refuses every move out of a jump state, so
        // unless forced the jump goes on with the attack queued.
        if (isAirborneState(currentState)) {
            if (targetState == 0x07 || targetState == 0x09) {
                if (nextState == -1) {
                    nextState = 0x0C;
                }
            } else if (targetState == 0x08 || targetState == 0x0A) {
                if (nextState == -1) {
                    nextState = 0x0D;
                }
            }
        }
        if (dashing && targetState == 0x01) return;
        if (forceReset || canTransition(currentState, (byte) targetState)) {
            // A special below 30 meter is dropped with no state change; with 45 meter it goes
            // ahead and leaves 15.
            if (targetState == 0x1A || targetState == 0x1B || targetState == 0x1C) {
                if (meter < 30) return;
                meter -= 30;
            }
            currentState = (byte) targetState;
            dashing = (targetState == 0x02);
            // The first step word gives the frame in byte 0 and the duration in byte 3; a move
            // with no steps keeps the old frame, step and timer.
            int[] frameIndices = (int[]) ((Object[]) frameData[moveIndex[currentState]])[1];
            if (frameIndices.length > 0) {
                byte[] frameBytes = intToBytes(frameIndices[0]);
                frameTimer = frameBytes[3];
                // Hit reactions 0x13 to 0x15 hold their first step 2 ticks longer when the
                // opponent is in or has queued an exit state, so a duration of 4 becomes 6.
                if ((targetState == 0x14 || targetState == 0x15 || targetState == 0x13) && opponent.matchesExitState(opponent.currentState)) {
                    frameTimer = (byte) (frameTimer + 2);
                }
                frameStep = 0;
                currentFrame = frameBytes[0];
            }
            // Events are looked up by state number, and each one spawns an Animation at the
            // fighter's current position. moveStep keeps the move step at spawn time for damage
            // when that animation hits.
            int[] stateEvents = (int[]) frameEvents.get(new Integer(currentState));
            if (stateEvents != null && stateEvents.length > 0) {
                for (int i = 0; i < stateEvents.length; i++) {
                    byte[] eventBytes = intToBytes(stateEvents[i]);
                    // The top bit of the first event byte becomes the boolean argument and the low
                    // seven bits the first number, so 0x85 gives 5 and true.
                    boolean flag = ((eventBytes[0] & 0xFF) >> 7) == 1;
                    Animation anim = new Animation(this, eventBytes[0] & 0x7F, eventBytes[1], eventBytes[2], eventBytes[3], posX, posY, flag);
                    anim.moveStep = getMoveStep();
                    animations.addElement(anim);
                }
            }
        }
    }

    /**
     * Non-forced setState, so canTransition, the meter cost and the same-state check all apply.
     */
    public final void requestState(int targetState) {
        setState(targetState, false);
    }

    /**
     * Version 2 data holds a skipped short, a frame count and per frame two ints and one unsigned
     * byte; version 1 holds unsigned count, width and height bytes and one short per frame. Any
     * other version returns null.
     */
    private static Sprite loadTileSet(byte[] imageBytes, byte[] tileData) throws IOException {
        Image img = Image.createImage(imageBytes, 0, imageBytes.length);
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(tileData));
        byte version = dis.readByte();
        int[][] rawFrameData;
        if (version == 2) {
            dis.readShort();
            int numFrames = dis.readShort();
            rawFrameData = new int[numFrames][3];
            for (int i = 0; i < numFrames; i++) {
                rawFrameData[i][0] = dis.readInt();
                rawFrameData[i][1] = dis.readInt();
                rawFrameData[i][2] = (short) (dis.readByte() & 0xFF);
            }
            return new Sprite(img, rawFrameData);
        } else if (version == 1) {
            int numRawFrames = dis.readByte() & 0xFF;
            short sheetWidth = (short) (dis.readByte() & 0xFF);
            short sheetHeight = (short) (dis.readByte() & 0xFF);
            short[] rawData = new short[numRawFrames];
            for (int i = 0; i < numRawFrames; i++) {
                rawData[i] = dis.readShort();
            }
            return new Sprite(img, sheetWidth, sheetHeight, rawData);
        }
        return null;
    }

    /**
     * health is a byte: at 10 health a 25-point hit leaves -15, so lastDamage becomes 25 minus 15,
     * which is 10, and health is set to 0.
     */
    private void applyDamage(int hitDamage) {
        health -= hitDamage;
        lastDamage = hitDamage;
        if (health < 0) {
            lastDamage += health;
            health = 0;
        }
    }

    /**
     * Runs the attacker's body hit boxes, then its animations, against the defender's hurt boxes,
     * applying sparks, reactions, damage, meter and knockdowns.
     */
    private static void applyHits(Fighter attacker, Fighter defender) {
        boolean didHit = false;
        boolean attHit = false;
        Vector currentHits = attacker.buildHitBoxes(attacker.currentFrame, attacker.frameStep);
        Vector defCurrentHits = defender.getCurrentHurtBoxes();
        // While the defender's post-knockdown cooldown runs, both the body and animation checks
        // are skipped.
        if (defender.hitCooldown != -1) return;
        if (!attacker.attackLanded) {
            for (int i = 0; i < currentHits.size(); i++) {
                int[] rect = (int[]) currentHits.elementAt(i);
                for (int j = 0; j < defCurrentHits.size(); j++) {
                    int[] rect2 = (int[]) defCurrentHits.elementAt(j);
                    int[] intersection = intersectRect(rect, rect2);
                    if (intersection != null) {
                        Animation hitFx;
                        // Body hits by jump attacks and specials spark with 0x1D, those by 0x08,
                        // 0x0A and 0x0B with 0x1E, and blocked ones with 0x1F; other attacker
                        // states spawn no spark but still reach the reaction switch.
                        switch (attacker.currentState) {
                            case 0x06:
                            case 0x07:
                            case 0x09:
                            case 0x20:
                            case 0x21:
                            case 0x1A:
                            case 0x1B:
                            case 0x1C: {
                                // A jump with nothing queued leaves applyHits at once, so its
                                // animations are not checked this call either.
                                if ((attacker.currentState == 0x06 || attacker.currentState == 0x20 || attacker.currentState == 0x21) && attacker.nextState == -1) {
                                    return;
                                }
                                int[] hitEvts;
                                int spark = 0x1F;
                                if (isHitAllowed(attacker.getAttackLevel(), defender.getGuardLevel())) {
                                    spark = 0x1D;
                                    hitEvts = (int[]) ((Object[]) defender.frameData[defender.moveIndex[0x1D]])[1];
                                    didHit = true;
                                } else {
                                    hitEvts = (int[]) ((Object[]) defender.frameData[defender.moveIndex[0x1F]])[1];
                                }
                                int[] hitBounds = defender.getFrameBounds(intToBytes(hitEvts[0])[0]);
                                // The spark sits at the middle of the overlap, converted back to
                                // world x, and lowered by half the height of the reaction move's
                                // first frame: overlap {100,40,120,60}, scroll 50 and height 30
                                // give x 160 and y 65.
                                hitFx = new Animation(defender, defender.moveIndex[spark], 0, 0, 0, MatchCanvas.instance.camera.scrollX + (intersection[0] + intersection[2]) / 2, (intersection[1] + intersection[3]) / 2 + hitBounds[1] / 2, false);
                                defender.animations.addElement(hitFx);
                                attacker.attackLanded = true;
                                break;
                            }
                            case 0x08:
                            case 0x0A:
                            case 0x0B: {
                                int[] hitEvtsX;
                                int spark = 0x1F;
                                if (isHitAllowed(attacker.getAttackLevel(), defender.getGuardLevel())) {
                                    spark = 0x1E;
                                    hitEvtsX = (int[]) ((Object[]) defender.frameData[defender.moveIndex[0x1E]])[1];
                                    didHit = true;
                                } else {
                                    hitEvtsX = (int[]) ((Object[]) defender.frameData[defender.moveIndex[0x1F]])[1];
                                }
                                int[] hitBounds = defender.getFrameBounds(intToBytes(hitEvtsX[0])[0]);
                                hitFx = new Animation(defender, defender.moveIndex[spark], 0, 0, 0, MatchCanvas.instance.camera.scrollX + (intersection[0] + intersection[2]) / 2, (intersection[1] + intersection[3]) / 2 + hitBounds[1] / 2, false);
                                defender.animations.addElement(hitFx);
                                attacker.attackLanded = true;
                                break;
                            }
                        }
                        // Each overlapping box pair runs this switch, so several pairs on one call
                        // each apply a reaction and damage.
                        switch (defender.currentState) {
                            // An airborne defender is knocked down even when the hit is guarded,
                            // and the attacker gains twice the damage as meter.
                            case 0x06:
                            case 0x20:
                            case 0x21:
                                defender.beginKnockdown();
                                defender.applyDamage(attacker.getMoveStep() / attacker.countHitFrames());
                                if (attacker.currentState != 0x1A && attacker.currentState != 0x1B && attacker.currentState != 0x1C) {
                                    attacker.addMeter(attacker.getMoveStep() / attacker.countHitFrames() << 1);
                                }
                                didHit = true;
                                continue;
                            // These defender states react with 0x15 when the hit gets through; a
                            // guarded hit does nothing more.
                            case 0x0B:
                            case 0x12:
                            case 0x19:
                                if (!isHitAllowed(attacker.getAttackLevel(), defender.getGuardLevel())) continue;
                                defender.setState(0x15, true);
                                defender.applyDamage(attacker.getMoveStep() / attacker.countHitFrames());
                                if (attacker.currentState != 0x1A && attacker.currentState != 0x1B && attacker.currentState != 0x1C) {
                                    // Unless the attacker is in a special, the attacker gains four
                                    // times the damage and the defender twice: step 12 over 3 hit
                                    // frames deals 4, giving 16 and 8 meter.
                                    attacker.addMeter(attacker.getMoveStep() / attacker.countHitFrames() << 2);
                                    defender.addMeter((attacker.getMoveStep() / attacker.countHitFrames() << 2) >> 1);
                                }
                                didHit = true;
                                continue;
                        }
                        // Any other defender state reacts with 0x13 when the hit gets through.
                        if (!isHitAllowed(attacker.getAttackLevel(), defender.getGuardLevel())) continue;
                        defender.setState(0x13, true);
                        defender.applyDamage(attacker.getMoveStep() / attacker.countHitFrames());
                        if (attacker.currentState != 0x1A && attacker.currentState != 0x1B && attacker.currentState != 0x1C) {
                            attacker.addMeter(attacker.getMoveStep() / attacker.countHitFrames() << 2);
                            defender.addMeter((attacker.getMoveStep() / attacker.countHitFrames() << 2) >> 1);
                        }
                        didHit = true;
                    }
                }
            }
        }
        attacker.collectHitBoxes();
        // Each animation that has not yet hit is tested quad by quad against the defender's hurt
        // boxes computed above.
        for (int i = 0; i < attacker.animations.size(); i++) {
            Animation anim = (Animation) attacker.animations.elementAt(i);
            if (anim.hasHit) continue;
            Vector animBounds = anim.getQuads();
            for (int j = 0; j < animBounds.size() && !anim.hasHit; j++) {
                int[] rect = (int[]) animBounds.elementAt(j);
                for (int k = 0; k < defCurrentHits.size(); k++) {
                    int[] rect2 = (int[]) defCurrentHits.elementAt(k);
                    int[] intersection = intersectRect(rect, rect2);
                    if (intersection != null) {
                        // Static animations are taken out of the list on contact, whether or not
                        // the hit gets through.
                        if (anim.isStatic) {
                            attacker.animations.removeElement(anim);
                        }
                        int[] hitEvtsX;
                        int spark = 0x1F;
                        // The spark is placed even for a guarded hit, but only a hit that gets
                        // through marks hasHit and applies a reaction.
                        if (isHitAllowed(anim.getAttackLevel(), defender.getGuardLevel())) {
                            spark = 0x1D;
                            hitEvtsX = (int[]) ((Object[]) defender.frameData[defender.moveIndex[0x1D]])[1];
                            attHit = true;
                        } else {
                            hitEvtsX = (int[]) ((Object[]) defender.frameData[defender.moveIndex[0x1F]])[1];
                        }
                        int[] rectx = defender.getFrameBounds(intToBytes(hitEvtsX[0])[0]);
                        Animation animx = new Animation(defender, defender.moveIndex[spark], 0, 0, 0, MatchCanvas.instance.camera.scrollX + (intersection[0] + intersection[2]) / 2, (intersection[1] + intersection[3]) / 2 + rectx[1] / 2, false);
                        defender.animations.addElement(animx);
                        if (isHitAllowed(anim.getAttackLevel(), defender.getGuardLevel())) {
                            // hasHit marks an animation that has already hit, so later ticks skip
                            // it.
                            anim.hasHit = true;
                            switch (defender.currentState) {
                                // An airborne defender is knocked down by an animation without
                                // damage being applied here.
                                case 0x06:
                                case 0x20:
                                case 0x21:
                                    defender.beginKnockdown();
                                    break;
                                case 0x0B:
                                case 0x12:
                                case 0x19:
                                    defender.setState(0x15, true);
                                    // Animation damage is the spawn-time move step split over the
                                    // animation's drawable frames.
                                    defender.applyDamage(anim.moveStep / anim.countDrawableFrames());
                                    attHit = true;
                                    break;
                                default:
                                    defender.setState(0x13, true);
                                    defender.applyDamage(anim.moveStep / anim.countDrawableFrames());
                                    attHit = true;
                                    break;
                            }
                            // Leaves the hurt-box loop; the quad loop then ends because hasHit is
                            // set.
                            break;
                        }
                    }
                }
            }
            // attHit is not reset per animation, so once one animation hits, every later animation
            // in this call also gets the knockdown-step check.
            if (attHit) {
                byte exitHit = anim.getKnockdownStep();
                // Knocks down when the animation's frame offset from its start equals its
                // knockdown step.
                if (exitHit != -1 && anim.frameIndex - anim.startFrame == exitHit) {
                    defender.beginKnockdown();
                }
            }
        }
        if (didHit) {
            // The move's knockdown step from frameData [2]; a body hit on exactly that step knocks
            // the defender down, so a value of 2 knocks down on frameStep 2 and -1 never does.
            byte exitHit = ((Byte) ((Object[]) attacker.frameData[attacker.moveIndex[attacker.currentState]])[2]).byteValue();
            if (exitHit != -1 && attacker.frameStep == exitHit) {
                defender.beginKnockdown();
            }
        }
    }

    public final void draw(Graphics g) {
        drawFrame(g, currentFrame);
    }

    /**
     * Frame tiles come from frameIndex, but the x and y offsets come from the current step, with
     * the x offset mirrored when facing is 1.
     */
    private void drawFrame(Graphics g, int frameIndex) {
        int[] frameTimings = (int[]) ((Object[]) frameData[moveIndex[currentState]])[1];
        byte[] stepBytes = intToBytes(frameTimings[frameStep]);
        int drawY = posY + stepBytes[2];
        int drawX = posX + (facing == 1 ? -stepBytes[1] : stepBytes[1]) - MatchCanvas.instance.camera.scrollX;
        drawTiles(g, frameIndex, drawX, drawY);
        if (animations.size() != 0) {
            for (int i = 0; i < animations.size(); i++) {
                Animation anim = (Animation) animations.elementAt(i);
                // An animation's currentFrame holds the frame, its world x and its y; null means
                // nothing to draw yet.
                if (anim.currentFrame != null) {
                    drawTiles(g, anim.currentFrame[0], anim.currentFrame[1] - MatchCanvas.instance.camera.scrollX, anim.currentFrame[2]);
                }
            }
        }
    }

    /**
     * Tile words pack the tile index in the high 16 bits and signed x and y bytes below it; tiles
     * are drawn from last to first and shifted by the frame's minimum corner so that corner lands
     * on the base point.
     */
    private void drawTiles(Graphics g, int frameIndex, int baseX, int baseY) {
        int[] tiles = (int[]) ((Object[]) frameTable[frameIndex])[0];
        int[] bounds = getFrameBounds(frameIndex);
        int minX = bounds[2];
        int minY = bounds[3];
        for (int i = tiles.length - 1; i >= 0; i--) {
            byte x = (byte) ((tiles[i] & 0xFF00) >> 8);
            byte y = (byte) (tiles[i] & 0xFF);
            int tileIdx = tiles[i] >> 16;
            int tileW = tileSet.getFrameWidth(tileIdx);
            if (facing == 1) {
                // Mirrored tiles start at -(x + width), so a tile at x 10 and 20 wide starts at
                // -30; transform 2 is passed to draw the tile flipped.
                tileSet.drawFrame(g, tileIdx, (byte) (-(x + tileW)) - minX + baseX, y - minY + baseY, 2);
            } else {
                tileSet.drawFrame(g, tileIdx, x - minX + baseX, y - minY + baseY);
            }
        }
    }

    /**
     * Lifts a grounded fighter, forces the falling state 0x16 and starts the hit cooldown; tick
     * then runs the fall and get-up.
     */
    public final void beginKnockdown() {
        // knockdownTicks is -1 until the knockdown sequence starts counting in tick, so a fighter
        // already counting down ignores further knockdowns.
        if (knockdownTicks != -1) return;
        // The 30-pixel lift gives tick a fall to play even when the fighter was standing.
        if (posY == MatchCanvas.floorY) {
            posY -= 30;
        }
        attackLanded = false;
        setState(0x16, true);
        hitCooldown = 0x12;
    }

    /**
     * Flattens the quads of every animation into one Vector.
     */
    private Vector collectHitBoxes() {
        Vector hitBoxes = new Vector();
        for (int i = 0; i < animations.size(); i++) {
            Animation anim = (Animation) animations.elementAt(i);
            Vector quads = anim.getQuads();
            for (int j = 0; j < quads.size(); j++) {
                hitBoxes.addElement(quads.elementAt(j));
            }
        }
        return hitBoxes;
    }

    /**
     * Returns the high byte of the first nonzero level word among the move's frames; a jump with
     * an attack queued looks in the queued move instead, and 0 means no frame had a level.
     */
    public final int getMoveAttackLevel() {
        int[] frameIndices = (int[]) ((Object[]) frameData[moveIndex[currentState]])[1];
        for (int i = 0; i < frameIndices.length; i++) {
            // The top byte of a step word is the frame index.
            int frameIdx = frameIndices[i] >> 24;
            short timing = ((Short) ((Object[]) frameTable[frameIdx])[1]).shortValue();
            if (timing != 0) {
                return timing >> 8;
            }
        }
        if ((currentState == 0x06 || currentState == 0x21 || currentState == 0x20) && nextState != -1) {
            int[] frameIndicesX = (int[]) ((Object[]) frameData[moveIndex[nextState]])[1];
            for (int i = 0; i < frameIndicesX.length; i++) {
                int frameIdx = frameIndicesX[i] >> 24;
                short timing = ((Short) ((Object[]) frameTable[frameIdx])[1]).shortValue();
                if (timing != 0) {
                    return timing >> 8;
                }
            }
            return 0;
        }
        return 0;
    }

    /**
     * The step must be a valid index into the current move. Box words are signed bytes left, top,
     * right, bottom relative to the tile origin, moved to screen coordinates by subtracting the
     * frame's minimum corner and adding the position plus the step offset minus the scroll.
     */
    public final Vector buildHitBoxes(int frameIdx, int step) {
        int[] hitBoxTiles = (int[]) ((Object[]) frameTable[frameIdx])[2];
        int[] frameBounds = getFrameBounds(frameIdx);
        int minX = frameBounds[2];
        int minY = frameBounds[3];
        int[] frameTimings = (int[]) ((Object[]) frameData[moveIndex[currentState]])[1];
        byte[] stepBytes = intToBytes(frameTimings[step]);
        int absY = posY + stepBytes[2];
        int absX = posX - MatchCanvas.instance.camera.scrollX;
        if (facing == 0) {
            absX += stepBytes[1];
        } else if (facing == 1) {
            absX -= stepBytes[1];
        }
        Vector result = new Vector();
        for (int i = 0; i < hitBoxTiles.length; i++) {
            byte[] hitBoxBytes = intToBytes(hitBoxTiles[i]);
            int hbLeft = hitBoxBytes[0];
            byte hbTop = hitBoxBytes[1];
            int hbRight = hitBoxBytes[2];
            byte hbBottom = hitBoxBytes[3];
            // Mirroring swaps and negates the edges so left stays below right: left 5 and right 15
            // become -15 and -5.
            if (facing == 1) {
                hbLeft = -hitBoxBytes[2];
                hbRight = -hitBoxBytes[0];
            }
            int[] rectangle = new int[4];
            rectangle[0] = hbLeft - minX + absX;
            rectangle[1] = hbTop - minY + absY;
            rectangle[2] = hbRight - minX + absX;
            rectangle[3] = hbBottom - minY + absY;
            result.addElement(rectangle);
        }
        return result;
    }

    // --- Frame timing and bounds ---

    public final int getAttackLevel() {
        // The attack level is the high byte of the current frame's level word, so 0x0302 gives 3.
        short frameTiming = ((Short) ((Object[]) frameTable[currentFrame])[1]).shortValue();
        return frameTiming >> 8;
    }

    /**
     * Builds the single body box from frameTable [4] with the same transform as buildHitBoxes,
     * using the current frame and step.
     */
    private int[] getHurtBox() {
        int[] rect = new int[4];
        byte[] hurtBytes = intToBytes(((Integer) ((Object[]) frameTable[currentFrame])[4]).intValue());
        int[] frameBounds = getFrameBounds(currentFrame);
        int minX = frameBounds[2];
        int minY = frameBounds[3];
        int[] frameTimings = (int[]) ((Object[]) frameData[moveIndex[currentState]])[1];
        byte[] stepBytes = intToBytes(frameTimings[frameStep]);
        int absY = posY + stepBytes[2];
        int absX = posX - MatchCanvas.instance.camera.scrollX;
        if (facing == 0) {
            absX += stepBytes[1];
        } else if (facing == 1) {
            absX -= stepBytes[1];
        }
        int hbLeft;
        int hbRight;
        byte hbTop;
        byte hbBottom;
        if (facing == 1) {
            hbLeft = -hurtBytes[2];
            hbRight = -hurtBytes[0];
        } else {
            hbLeft = hurtBytes[0];
            hbRight = hurtBytes[2];
        }
        hbTop = hurtBytes[1];
        hbBottom = hurtBytes[3];
        rect[0] = hbLeft - minX + absX;
        rect[1] = hbTop - minY + absY;
        rect[2] = hbRight - minX + absX;
        rect[3] = hbBottom - minY + absY;
        return rect;
    }

    /**
     * A queued jump attack counts as one hit frame, so it deals its whole step. Otherwise every
     * step whose frame has hit boxes counts, repeats included, and a move with none gives 0.
     */
    private int countHitFrames() {
        if (nextState != -1) return 1;
        int count = 0;
        int[] frameTimings = (int[]) ((Object[]) frameData[moveIndex[currentState]])[1];
        for (int i = 0; i < frameTimings.length; i++) {
            int frameIdx = frameTimings[i] >> 24;
            int[] hitBoxes = (int[]) ((Object[]) frameTable[frameIdx])[2];
            if (hitBoxes.length > 0) {
                count++;
            }
        }
        return count;
    }

    private int getMoveStep() {
        byte stateToCheck = currentState;
        // The jumps (0x06, 0x20, 0x21) take their step from the queued attack, so a jump with
        // nothing queued deals 0.
        if (isAirborneState(stateToCheck)) {
            switch (nextState) {
                case 0x0C: return airPunchStep;
                case 0x0D: return airKickStep;
                case -1: return 0;
                default: return special1Step;
            }
        } else {
            // Ground states with no attack value deal 0.
            switch (stateToCheck) {
                case 0x0A: return heavyKickStep;
                case 0x1A: return special1Step;
                case 0x1B: return special2Step;
                case 0x09: return heavyPunchStep;
                case 0x1C: return special3Step;
                case 0x0B: return crouchKickStep;
                case 0x07: return lightPunchStep;
                case 0x08: return lightKickStep;
                default: return 0;
            }
        }
    }

    /**
     * Same transform as buildHitBoxes, but from the current frame's hurt box words in frameTable
     * [3].
     */
    public final Vector getCurrentHurtBoxes() {
        int[] hurtBoxTiles = (int[]) ((Object[]) frameTable[currentFrame])[3];
        int[] frameBounds = getFrameBounds(currentFrame);
        int minX = frameBounds[2];
        int minY = frameBounds[3];
        int[] frameTimings = (int[]) ((Object[]) frameData[moveIndex[currentState]])[1];
        byte[] stepBytes = intToBytes(frameTimings[frameStep]);
        int absY = posY + stepBytes[2];
        int absX = posX - MatchCanvas.instance.camera.scrollX;
        if (facing == 0) {
            absX += stepBytes[1];
        } else if (facing == 1) {
            absX -= stepBytes[1];
        }
        Vector result = new Vector();
        for (int i = 0; i < hurtBoxTiles.length; i++) {
            byte[] hurtBoxBytes = intToBytes(hurtBoxTiles[i]);
            int hbLeft;
            int hbRight;
            byte hbTop;
            byte hbBottom;
            if (facing == 1) {
                hbLeft = -hurtBoxBytes[2];
                hbRight = -hurtBoxBytes[0];
            } else {
                hbLeft = hurtBoxBytes[0];
                hbRight = hurtBoxBytes[2];
            }
            hbTop = hurtBoxBytes[1];
            hbBottom = hurtBoxBytes[3];
            int[] rect = new int[4];
            rect[0] = hbLeft - minX + absX;
            rect[1] = hbTop - minY + absY;
            rect[2] = hbRight - minX + absX;
            rect[3] = hbBottom - minY + absY;
            result.addElement(rect);
        }
        return result;
    }

    /**
     * The guard level is the low byte of the current frame's level word, so 0x0302 gives 2.
     */
    private int getGuardLevel() {
        short frameTiming = ((Short) ((Object[]) frameTable[currentFrame])[1]).shortValue();
        return frameTiming & 0xFF;
    }

    /**
     * Returns {width, height, minX, minY} of the union of the frame's tiles: a tile at x -10 that
     * is 20 wide and one at x 5 that is 10 wide give minX -10 and width 25. A frame with no tiles
     * gives width and height of -20000.
     */
    public final int[] getFrameBounds(int frameIdx) {
        int[] tiles = (int[]) ((Object[]) frameTable[frameIdx])[0];
        int minX = 10000;
        int minY = 10000;
        int maxX = -10000;
        int maxY = -10000;
        for (int i = 0; i < tiles.length; i++) {
            byte x = (byte) ((tiles[i] & 0xFF00) >> 8);
            byte y = (byte) (tiles[i] & 0xFF);
            int tileIdx = (tiles[i] >> 16) & 0xFFFF;
            int tileW = tileSet.getFrameWidth(tileIdx);
            int tileH = tileSet.getFrameHeight(tileIdx);
            if (x < minX) minX = x;
            if (y < minY) minY = y;
            if (maxX < x + tileW) maxX = x + tileW;
            if (maxY < y + tileH) maxY = y + tileH;
        }
        int[] bounds = new int[4];
        bounds[0] = maxX - minX;
        bounds[1] = maxY - minY;
        bounds[2] = minX;
        bounds[3] = minY;
        return bounds;
    }

    /**
     * Returns {width, height, world left, top} of the body box, adding the scroll back so tick can
     * compare it with world positions.
     */
    private int[] getBodyBox() {
        int[] hurtBox = getHurtBox();
        int[] bodyBox = new int[4];
        bodyBox[0] = hurtBox[2] - hurtBox[0];
        bodyBox[1] = hurtBox[3] - hurtBox[1];
        bodyBox[2] = hurtBox[0] + stage.camera.scrollX;
        bodyBox[3] = hurtBox[1];
        return bodyBox;
    }

    /**
     * True while in an action state or while any animation has quads.
     */
    public final boolean isActionBlocked(byte state) {
        for (int i = 0; i < actionStates.length; i++) {
            if (actionStates[i] == state) return true;
        }
        for (int i = 0; i < animations.size(); i++) {
            Animation anim = (Animation) animations.elementAt(i);
            if (anim.getQuads().size() != 0) return true;
        }
        return false;
    }

    /**
     * Also true when this fighter's queued attack is an exit state, so a jump with 0x0C or 0x0D
     * queued matches.
     */
    private boolean matchesExitState(byte state) {
        for (int i = 0; i < exitStates.length; i++) {
            if (exitStates[i] == state || exitStates[i] == nextState) return true;
        }
        return false;
    }

    private static boolean isAirborneState(byte state) {
        for (int i = 0; i < airborneStates.length; i++) {
            if (airborneStates[i] == state) return true;
        }
        return false;
    }

    private static boolean isLoopingState(byte state) {
        for (int i = 0; i < loopStates.length; i++) {
            if (loopStates[i] == state) return true;
        }
        return false;
    }

    /**
     * Level 4 always gets through; guard 0 is beaten by any nonzero level, guard 1 only by 3,
     * guard 2 only by 1, and guard 3 or above by nothing but 4. For example attack 3 against guard
     * 2 is guarded.
     */
    private static boolean isHitAllowed(int attackLevel, int reaction) {
        if (attackLevel == 4) return true;
        switch (reaction) {
            case 0: return attackLevel != 0;
            case 1: return attackLevel == 3;
            case 2: return attackLevel == 1;
            case 3: return false;
            default: return false;
        }
    }

    // --- Resource loading ---

    public final void loadResources() throws Exception {
        // The reads must follow the resource layout: skipped header bytes, total size, version, a
        // skipped block, two strings, two int-length blocks, then the image, tile, frame table,
        // move table and character sections, plus an extra image for version 1.
        DataInputStream dis = null;
        try {
            dis = new DataInputStream(MatchCanvas.openResourceStream(resourcePath));
            dis.skip(4L);
            int totalSize = dis.readInt();
            short version = dis.readShort();
            dis.readShort();
            int bytesRead = 0;

            int len1 = dis.readShort();
            dis.skip(len1);
            bytesRead += len1;
            // Progress is bytesRead times 100 over totalSize: 2500 of 10000 bytes gives 25.
            loadProgress = (bytesRead * 10000 / totalSize) / 100;
            // The short sleeps between sections give other threads time to run while loading.
            Thread.sleep(10L);

            // this length only counts towards the progress, its bytes are not skipped
            int len2 = dis.readShort();
            bytesRead += len2;
            loadProgress = (bytesRead * 10000 / totalSize) / 100;

            dis.readUTF();
            dis.readUTF();

            int firstLen = dis.readInt();
            byte[] firstBlock = new byte[firstLen];
            for (int i = 0; i < firstLen; i++) {
                firstBlock[i] = dis.readByte();
                bytesRead++;
                loadProgress = (bytesRead * 10000 / totalSize) / 100;
            }
            Thread.sleep(10L);

            int secondLen = dis.readInt();
            byte[] secondBlock = new byte[secondLen];
            for (int i = 0; i < secondLen; i++) {
                secondBlock[i] = dis.readByte();
                bytesRead++;
                loadProgress = (bytesRead * 10000 / totalSize) / 100;
            }
            Thread.sleep(10L);

            int imgLen = dis.readShort();
            byte[] imgData = new byte[imgLen];
            for (int i = 0; i < imgLen; i++) {
                imgData[i] = dis.readByte();
                bytesRead++;
                loadProgress = (bytesRead * 10000 / totalSize) / 100;
            }
            Thread.sleep(10L);

            int tileLen = dis.readShort();
            byte[] tileData = new byte[tileLen];
            for (int i = 0; i < tileLen; i++) {
                tileData[i] = dis.readByte();
                bytesRead++;
                loadProgress = (bytesRead * 10000 / totalSize) / 100;
            }
            // tileSet is needed before any frame bounds or drawing, since getFrameBounds measures
            // tiles through it.
            tileSet = loadTileSet(imgData, tileData);
            Thread.sleep(10L);

            int frameTableLen = dis.readShort();
            byte[] frameTableBytes = new byte[frameTableLen];
            for (int i = 0; i < frameTableLen; i++) {
                frameTableBytes[i] = dis.readByte();
                bytesRead++;
                loadProgress = (bytesRead * 10000 / totalSize) / 100;
            }
            frameTable = readFrameTable(frameTableBytes);
            Thread.sleep(10L);

            int frameDataLen = dis.readShort();
            byte[] frameDataBytes = new byte[frameDataLen];
            for (int i = 0; i < frameDataLen; i++) {
                frameDataBytes[i] = dis.readByte();
                bytesRead++;
                loadProgress = (bytesRead * 10000 / totalSize) / 100;
            }
            frameData = readMoveTable(frameDataBytes);
            Thread.sleep(10L);

            int charLen = dis.readShort();
            byte[] charData = new byte[charLen];
            for (int i = 0; i < charLen; i++) {
                charData[i] = dis.readByte();
                bytesRead++;
                loadProgress = (bytesRead * 10000 / totalSize) / 100;
            }
            // Also fills the name, move steps, key patterns and moveIndex as side effects.
            frameEvents = readCharacterInfo(charData);
            Thread.sleep(10L);

            if (version == 1) {
                int extraImageLen = dis.readShort();
                byte[] extraImageData = new byte[extraImageLen];
                for (int i = 0; i < extraImageLen; i++) {
                    extraImageData[i] = dis.readByte();
                    bytesRead++;
                    loadProgress = (bytesRead * 10000 / totalSize) / 100;
                }
                Image.createImage(extraImageData, 0, extraImageData.length);
            }
            // Set to 100 at the end, whatever the running count reached.
            loadProgress = 100;
        } finally {
            // The stream is closed even when loading fails, and an error while closing is ignored.
            if (dis != null) {
                try {
                    dis.close();
                } catch (IOException ex) {
                }
            }
        }
    }

    // --- Animation tick ---

    public final void tick() {
        // A knocked-out fighter is frozen: no timers, movement or animations.
        if (knockedOut) return;

        // Steps change only when the timer drops below 0, so a duration of 3 holds a step for 4
        // ticks.
        frameTimer--;
        if (hitCooldown != -1) {
            hitCooldown--;
        }

        if (frameTimer < 0) {
            if (currentState == 0x16 || currentState == 0x17) {
                // While attackLanded is set, knockdown counting and movement wait.
                if (attackLanded) return;
                knockdownTicks++;

                // knockdownTicks counts the ticks after the current frame's timer has run out. Ticks
                // 0-5, or any tick while still above the ground, drop the fighter 7 px and slide
                // it 10 px towards its own screen edge.
                if (knockdownTicks >= 6 && posY >= MatchCanvas.floorY) {
                    // The fighter gets up on the 15th tick if it is grounded and canRestart allows
                    // it. Setting knockdownTicks back to -1 re-arms beginKnockdown.
                    if (knockdownTicks > 14 && posY == MatchCanvas.floorY && canRestart) {
                        setState(0, true);
                        knockdownTicks = -1;
                    }
                } else {
                    if (posY < MatchCanvas.floorY) {
                        posY += 7;
                        if (posY > MatchCanvas.floorY) {
                            posY = MatchCanvas.floorY;
                        }
                    }
                    if (facing == 1) {
                        int limit = stage.camera.scrollX + stage.camera.viewWidth;
                        if (posX < limit) {
                            posX += 10;
                            if (posX > limit) {
                                posX = limit;
                            }
                        }
                    } else {
                        if (posX > MatchCanvas.instance.camera.scrollX) {
                            posX += -10;
                            if (posX < MatchCanvas.instance.camera.scrollX) {
                                posX = MatchCanvas.instance.camera.scrollX;
                            }
                        }
                    }
                }

                // Switching to 0x17 resets frameTimer to that move's first duration, so counting
                // pauses until it runs out again.
                if (knockdownTicks == 6) {
                    setState(0x17, true);
                }
            } else {
                // Normal moves advance one step; past the end, looping states restart at step 0
                // and others swap facing if pending and return to state 0.
                int[] frameTimings = (int[]) ((Object[]) frameData[moveIndex[currentState]])[1];
                frameStep++;

                if (frameStep >= frameTimings.length) {
                    nextState = -1;
                    if (isLoopingState(currentState)) {
                        frameStep = 0;
                    } else {
                        if (pendingFacingSwap) {
                            flipFacing();
                            opponent.flipFacing();
                            pendingFacingSwap = false;
                        }
                        setState(0, true);
                        // Returning here also skips this tick's animation update.
                        return;
                    }
                }

                byte[] timingBytes = intToBytes(frameTimings[frameStep]);

                // A queued jump attack ends on the jump's last step.
                if (frameStep >= frameTimings.length - 1 && nextState != -1) {
                    nextState = -1;
                    attackLanded = false;
                }

                // While an attack is queued, the queued move's first frame is shown and its boxes
                // are used in place of the jump's own frame.
                if (nextState != -1) {
                    int[] pendingFrameStep = (int[]) ((Object[]) frameData[moveIndex[nextState]])[1];
                    currentFrame = intToBytes(pendingFrameStep[0])[0];
                } else {
                    currentFrame = timingBytes[0];
                    attackLanded = false;
                }

                // dx is bits 20 to 27 as a signed byte and dy is bits 4 to 11: 0x00300050 gives dx
                // 3 and dy 5.
                int movementInfo = ((Integer) ((Object[]) frameData[moveIndex[currentState]])[0]).intValue();
                byte dx = (byte) (movementInfo >> 20);
                byte dy = (byte) ((movementInfo & 0xFFFF) >> 4);

                if (isAirborneState(currentState)) {
                    // 0x06 jumps straight up, 0x21 moves against dx and 0x20 keeps dx.
                    switch (currentState) {
                        case 6: dx = 0; break;
                        case 33: dx = (byte) (-dx); break;
                    }

                    // The arc uses dy for the first half, then -dy: with 6 steps, step 1 uses dy,
                    // step 2 uses 0 and steps 3 to 5 use -dy; with 5 steps, steps 1 and 2 use dy
                    // and steps 3 and 4 use -dy.
                    if (frameTimings.length % 2 == 0) {
                        if (frameStep >= frameTimings.length / 2 - 1) {
                            dy = (byte) (frameStep == frameTimings.length / 2 - 1 ? 0 : -dy);
                        }
                    } else if (frameStep > frameTimings.length / 2) {
                        dy = (byte) (-dy);
                    }
                }

                posY += dy;

                if (facing == 1) {
                    posX -= dx;
                    int[] bodyBox = getBodyBox();
                    int[] opponentBox = opponent.getBodyBox();
                    int[] hurtBox = getHurtBox();
                    // The bodies overlap when this fighter is grounded, or when it is airborne and
                    // low enough while still past the opponent's left edge. States in pushingStates
                    // carry the opponent along by dx; otherwise this fighter is pushed back,
                    // unless the opponent is airborne.
                    if ((!isAirborneState(currentState) || posY + bodyBox[1] > opponent.posY && bodyBox[2] > opponentBox[2])
                            && bodyBox[2] < opponentBox[2] + opponentBox[0]) {
                        if (isPushingState(currentState)) {
                            Fighter fighter = opponent;
                            fighter.posX -= dx;
                            // An opponent pushed past the left screen edge is held there and this
                            // fighter stops against it.
                            if (opponent.posX < stage.camera.scrollX) {
                                opponent.posX = stage.camera.scrollX;
                                // Puts this fighter's box's left edge on the opponent's right
                                // edge, keeping posX's offset from the box.
                                posX = bodyBox[0] + opponentBox[2] + opponentBox[0] + (posX - hurtBox[2] - stage.camera.scrollX);
                            }
                        } else if (!isAirborneState(opponent.currentState)) {
                            posX = bodyBox[0] + opponentBox[2] + opponentBox[0] + (posX - hurtBox[2] - stage.camera.scrollX);
                        }
                    }
                    // Crossing the opponent in a jump marks both fighters to flip when this move
                    // ends.
                    if (isAirborneState(currentState) && posY + bodyBox[1] > opponent.posY && posX - bodyBox[0] < opponent.posX) {
                        pendingFacingSwap = true;
                    }
                    // Keeps the fighter on screen: a box past the left edge moves posX to one
                    // frame width from the edge, and posX past the right edge is clamped.
                    if (bodyBox[2] < stage.camera.scrollX) {
                        posX = getFrameBounds(currentFrame)[0] + stage.camera.scrollX;
                    } else if (posX > stage.camera.scrollX + stage.camera.viewWidth) {
                        posX = stage.camera.scrollX + stage.camera.viewWidth;
                    }
                } else if (facing == 0) {
                    posX += dx;
                    int[] bodyBox = getBodyBox();
                    int[] opponentBox = opponent.getBodyBox();
                    int[] hurtBox = getHurtBox();
                    byte[] hurtData = intToBytes(((Integer) ((Object[]) frameTable[currentFrame])[4]).intValue());
                    if ((!isAirborneState(currentState) || posY + bodyBox[1] > opponent.posY && bodyBox[2] + bodyBox[0] < opponentBox[2] + opponentBox[0])
                            && bodyBox[2] + bodyBox[0] > opponentBox[2]) {
                        if (isPushingState(currentState)) {
                            Fighter fighter = opponent;
                            fighter.posX += dx;
                            if (opponent.posX > stage.camera.scrollX + stage.camera.viewWidth) {
                                opponent.posX = stage.camera.scrollX + stage.camera.viewWidth;
                                // Puts this fighter's box's right edge on the opponent's left
                                // edge, keeping posX's offset from the box.
                                posX = opponentBox[2] - bodyBox[0] - (hurtBox[0] + stage.camera.scrollX - posX);
                            }
                        } else if (!isAirborneState(opponent.currentState)) {
                            posX = opponentBox[2] - bodyBox[0] - (hurtBox[0] + stage.camera.scrollX - posX);
                        }
                    }
                    if (isAirborneState(currentState) && posY + bodyBox[1] > opponent.posY && posX + bodyBox[0] > opponent.posX) {
                        pendingFacingSwap = true;
                    }
                    if (posX < stage.camera.scrollX) {
                        posX = stage.camera.scrollX;
                    } else if (bodyBox[2] + bodyBox[0] > stage.camera.scrollX + stage.camera.viewWidth) {
                        // Pulls posX back so the box's right edge stays on screen.
                        posX = stage.camera.scrollX + stage.camera.viewWidth - bodyBox[0] - hurtData[0];
                    }
                }

                // The new step's duration starts its countdown.
                frameTimer = timingBytes[3];
            }
        }

        if (animations.size() != 0) {
            // Animations advance over a copy, so removing finished ones from the Vector does not
            // skip any; a frame result starting with -1 marks one finished.
            Object[] quadArray = new Object[animations.size()];
            animations.copyInto(quadArray);
            for (int i = 0; i < quadArray.length; i++) {
                Animation anim = (Animation) quadArray[i];
                int[] advance = anim.nextFrame();
                if (advance != null && advance[0] == -1) {
                    animations.removeElement(anim);
                }
            }
        }
    }

    // --- Data section readers ---

    private static Object[] readMoveTable(byte[] frameTableData) throws IOException {
        // Layout: a skipped short, a move count, then per move a step count, a knockdown step
        // byte, a movement int and the step ints. Entries are stored as movement, steps, knockdown
        // step to match frameData's indexing.
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(frameTableData));
        dis.readShort();
        byte itemCount = dis.readByte();
        Object[] result = new Object[itemCount];
        for (int i = 0; i < itemCount; i++) {
            byte quadCount = dis.readByte();
            Byte statusCode = new Byte(dis.readByte());
            int statusData = dis.readInt();
            Object[] item = new Object[3];
            item[0] = new Integer(statusData);
            int[] quadData = new int[quadCount];
            for (int j = 0; j < quadCount; j++) {
                quadData[j] = dis.readInt();
            }
            item[1] = quadData;
            item[2] = statusCode;
            result[i] = item;
        }
        return result;
    }

    /**
     * Reads the name and move steps, skipping the unread bytes between them, then three special
     * input lists and per-state move indices with their event lists.
     */
    private Hashtable readCharacterInfo(byte[] characterData) throws IOException {
        Hashtable table = new Hashtable();
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(characterData));
        dis.readByte();
        characterName = dis.readUTF();
        dis.readShort();
        lightPunchStep = dis.readByte();
        heavyPunchStep = dis.readByte();
        lightKickStep = dis.readByte();
        heavyKickStep = dis.readByte();
        crouchKickStep = dis.readByte();
        dis.readByte();
        airPunchStep = dis.readByte();
        dis.readByte();
        airKickStep = dis.readByte();
        special1Step = dis.readByte();
        special2Step = dis.readByte();
        special3Step = dis.readByte();
        dis.readByte();
        // Special i maps to state 0x1A plus i; its first and third variants go to the facing-0
        // list and its second and fourth to the other list.
        for (int i = 0; i < 3; i++) {
            byte keyCount = dis.readByte();
            byte[] keyData = new byte[keyCount];
            dis.readFully(keyData);
            byte[][] generated = buildKeyPatterns(keyData, (byte) (0x1A + i));
            rightKeyPatterns.addElement(generated[0]);
            rightKeyPatterns.addElement(generated[2]);
            leftKeyPatterns.addElement(generated[1]);
            leftKeyPatterns.addElement(generated[3]);
        }
        rightKeyPatterns.addElement(forwardDashRightKeys);
        rightKeyPatterns.addElement(forwardDashSixKeys);
        rightKeyPatterns.addElement(backDashLeftKeys);
        rightKeyPatterns.addElement(backDashFourKeys);
        rightKeyPatterns.addElement(heavyPunchKeys);
        rightKeyPatterns.addElement(heavyKickKeys);
        rightKeyPatterns.addElement(crouchKickNineKeys);
        leftKeyPatterns.addElement(forwardDashLeftKeys);
        leftKeyPatterns.addElement(forwardDashFourKeys);
        leftKeyPatterns.addElement(backDashRightKeys);
        leftKeyPatterns.addElement(backDashSixKeys);
        leftKeyPatterns.addElement(heavyPunchKeys);
        leftKeyPatterns.addElement(heavyKickKeys);
        leftKeyPatterns.addElement(crouchKickSevenKeys);
        byte moveCount = dis.readByte();
        moveIndex = new byte[moveCount + 2];
        for (int i = 0; i < moveCount; i++) {
            moveIndex[i] = dis.readByte();
            // Entry 6 is also copied to 0x20 and 0x21, so the array must reach past 0x21.
            if (i == 6) {
                moveIndex[0x20] = moveIndex[i];
                moveIndex[0x21] = moveIndex[i];
            }
            byte eventCount = dis.readByte();
            // An event count of -1 means the state has no events and gets no table entry.
            if (eventCount != -1) {
                int[] events = new int[eventCount];
                for (int j = 0; j < eventCount; j++) {
                    events[j] = dis.readInt();
                }
                // Keys are state numbers, matching setState's lookup by currentState.
                table.put(new Integer(i), events);
            }
        }
        return table;
    }

    /**
     * Per frame: tile count, tiles, level short, body box int, then hit boxes and hurt boxes, each
     * preceded by a count byte.
     */
    private static Object[] readFrameTable(byte[] moveTableData) throws IOException {
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(moveTableData));
        dis.readShort();
        byte itemCount = dis.readByte();
        Object[] result = new Object[itemCount];
        for (int i = 0; i < itemCount; i++) {
            byte tileCount = dis.readByte();
            Object[] item = new Object[5];
            int[] tiles = new int[tileCount];
            item[0] = tiles;
            for (int j = 0; j < tileCount; j++) {
                // A tile packs as index<<16 | x<<8 | y; index 5, x -3 and y 4 give 0x0005FD04.
                tiles[j] = dis.readShort() << 16;
                short b1 = dis.readByte();
                short b2 = dis.readByte();
                tiles[j] |= (b1 & 0xFF) << 8;
                tiles[j] |= b2 & 0xFF;
            }
            short timing = dis.readShort();
            item[1] = new Short(timing);
            int timingExtra = dis.readInt();
            item[4] = new Integer(timingExtra);
            byte hitBoxCount = dis.readByte();
            int[] hitBoxes = new int[hitBoxCount];
            for (int j = 0; j < hitBoxCount; j++) {
                hitBoxes[j] = dis.readInt();
            }
            item[2] = hitBoxes;
            byte hurtBoxCount = dis.readByte();
            int[] hurtBoxes = new int[hurtBoxCount];
            for (int j = 0; j < hurtBoxCount; j++) {
                hurtBoxes[j] = dis.readInt();
            }
            item[3] = hurtBoxes;
            result[i] = item;
        }
        return result;
    }

    /**
     * Splits a word big-endian into signed bytes: 0x0A14F003 gives {10, 20, -16, 3}.
     */
    public static byte[] intToBytes(int value) {
        byte[] result = new byte[4];
        result[0] = (byte) (value >> 24);
        result[1] = (byte) ((value >> 16) & 0xFF);
        result[2] = (byte) ((value & 0xFF00) >> 8);
        result[3] = (byte) (value & 0xFF);
        return result;
    }

    /**
     * For base {13,15,19} and terminator 0x1A the results are {13,15,19,26}, {13,17,19,26},
     * {0,2,1,26} and {0,3,1,26}.
     */
    private static byte[][] buildKeyPatterns(byte[] baseKeys, byte terminator) {
        byte[][] results = new byte[4][];
        int len = baseKeys.length;

        // Result 0: original keys + terminator
        results[0] = new byte[len + 1];
        System.arraycopy(baseKeys, 0, results[0], 0, len);
        results[0][len] = terminator;

        // Result 1: keys 15 and 17 swapped
        results[1] = new byte[len + 1];
        for (int i = 0; i < len; i++) {
            switch (baseKeys[i]) {
                case 15: results[1][i] = 17; break;
                case 17: results[1][i] = 15; break;
                default: results[1][i] = baseKeys[i]; break;
            }
        }
        results[1][len] = terminator;

        // Result 2: keys 13, 15, 17, 19 mapped to 0, 2, 3, 1
        results[2] = new byte[len + 1];
        for (int i = 0; i < len; i++) {
            switch (baseKeys[i]) {
                case 13: results[2][i] = 0; break;
                case 15: results[2][i] = 2; break;
                case 17: results[2][i] = 3; break;
                case 19: results[2][i] = 1; break;
                default: results[2][i] = baseKeys[i]; break;
            }
        }
        results[2][len] = terminator;

        // Result 3: keys 13, 15, 17, 19 mapped to 0, 3, 2, 1
        results[3] = new byte[len + 1];
        for (int i = 0; i < len; i++) {
            switch (baseKeys[i]) {
                case 13: results[3][i] = 0; break;
                case 15: results[3][i] = 3; break;
                case 17: results[3][i] = 2; break;
                case 19: results[3][i] = 1; break;
                default: results[3][i] = baseKeys[i]; break;
            }
        }
        results[3][len] = terminator;
        return results;
    }

    /**
     * Rects are {left, top, right, bottom} with inclusive edges, so touching counts: {0,0,10,10}
     * and {5,5,20,20} give {5,5,10,10}, and {0,0,10,10} and {10,0,20,10} give {10,0,10,10}. null
     * means no overlap.
     */
    public static int[] intersectRect(int[] rect1, int[] rect2) {
        if (rect1[3] < rect2[1]) return null;
        if (rect1[1] > rect2[3]) return null;
        if (rect1[2] < rect2[0]) return null;
        if (rect1[0] > rect2[2]) return null;
        int[] intersection = new int[4];
        intersection[0] = (rect1[0] > rect2[0] ? rect1 : rect2)[0];
        intersection[1] = (rect1[1] > rect2[1] ? rect1 : rect2)[1];
        intersection[2] = (rect1[2] > rect2[2] ? rect2 : rect1)[2];
        intersection[3] = (rect1[3] > rect2[3] ? rect2 : rect1)[3];
        return intersection;
    }

    /**
     * Restores health and flags for a new round; meter, roundsWon and posX are kept, apart from
     * the shift a facing flip makes.
     */
    public final void reset() {
        health = 100;
        knockedOut = false;
        canRestart = true;
        knockdownTicks = -1;
        // knockedOut is cleared first because setState ignores every request from a knocked-out
        // fighter.
        setState(0, true);
        posY = MatchCanvas.floorY;
        if (facing == 1) {
            flipFacing();
        }
    }

    public final int matchInput(byte[] inputKeys) {
        // The list follows facing so the same physical input matches the mirrored pattern.
        Vector keyPatterns = facing == 0 ? rightKeyPatterns : leftKeyPatterns;
        // Input matches when it begins with all but the last byte of a pattern; extra input keys
        // are ignored. The first match in list order wins, and -1 means no match. For example,
        // {11,16,5} matches heavyPunchKeys and returns 9.
        int i = 0;
        while (i < keyPatterns.size()) {
            byte[] pattern = (byte[]) keyPatterns.elementAt(i);
            boolean matched = true;
            for (int k = 0; k < pattern.length - 1; k++) {
                if (k == inputKeys.length) {
                    matched = false;
                    break;
                }
                if (pattern[k] != inputKeys[k]) {
                    matched = false;
                    break;
                }
            }
            if (matched) {
                return pattern[pattern.length - 1];
            }
            i++;
        }
        return -1;
    }

    /**
     * Shifts posX by the frame width because mirrored tiles are drawn to the left of posX: a
     * 40-wide frame moves posX by +40 when turning to 1 and by -40 when turning back.
     */
    private void setFacing(int newFacing) {
        facing = (byte) newFacing;
        int[] bounds = getFrameBounds(currentFrame);
        if (newFacing == 1) {
            posX += bounds[0];
        } else {
            posX -= bounds[0];
        }
    }

    public final void flipFacing() {
        // Any facing other than 1 becomes 1.
        int newFacing = facing == 1 ? 0 : 1;
        setFacing(newFacing);
    }
}
