/*
 * Turns key presses into action codes for a fighter whose facing mirrors the horizontal codes.
 * press and release translate device keys through MatchCanvas, keeping held codes in pendingKeys
 * and a timestamped trail of presses in pressTimes. resolveKey prunes the trail to a recent burst
 * and asks the decoder to match its trailing keys. Failing a match, it maps whatever is held and
 * combines a held pair of codes 0-3 into one code. While enabled is false, nothing is recorded and
 * resolveKey returns -1.
 */
package unnamed;

import java.util.Vector;

public final class KeyHistory {

    private Fighter decoder;
    /**
     * maxGap is the widest pause in ms between presses that stay together; windowMs is the age at
     * which prune drops a press.
     */
    private int maxGap = 400;
    private int windowMs = 2000;
    private Vector pressTimes = new Vector();
    /**
     * Held codes in press order; a code pressed twice without a release appears twice, and each
     * release removes one copy.
     */
    private Vector pendingKeys = new Vector();
    public boolean enabled = false;

    public KeyHistory(Fighter decoder) {
        this.decoder = decoder;
    }

    // low byte holds the key code, the upper bits a millisecond timestamp
    private void recordKey(int key) {
        int entry = key | currentTimeBits() << 8;
        this.pressTimes.addElement(new Integer(entry));
    }

    public final void clear() {
        this.pressTimes.removeAllElements();
        this.pendingKeys.removeAllElements();
    }

    private void prune() {
        int now = currentTimeBits();
        int expired;
        // Entries are oldest first, so counting stops at the first press younger than windowMs.
        for (expired = 0; expired < this.pressTimes.size() &&
                (now - (((Integer) this.pressTimes.elementAt(expired)).intValue() >>> 8) & 16777215) >= this.windowMs; ++expired) {
        }

        if (expired > 0) {
            for (int k = 0; k < expired; ++k) {
                this.pressTimes.removeElementAt(0);
            }
        }

        // Walks back from the newest press and stops at the first gap wider than maxGap, leaving
        // cut on the older press of that gap, or -1 when there is none. For example, stamps 1100,
        // 1700 and 1800 stop at 1100, and removeOldest(0) keeps 1700 and 1800.
        int prevTime = 0;
        int cut;
        for (cut = this.pressTimes.size() - 1; cut >= 0; --cut) {
            int time = ((Integer) this.pressTimes.elementAt(cut)).intValue() >>> 8;
            if (prevTime != 0 && (prevTime - time & 16777215) > this.maxGap) {
                break;
            }

            prevTime = time;
        }

        this.removeOldest(cut);
    }

    public final int resolveKey() {
        if (!this.enabled) {
            return -1;
        } else {
            this.prune();
            if (this.pressTimes.size() > 1) {
                // Offers trailing runs of at least two keys, longest first. For example, codes 3,
                // 2, 1 are tried as [3, 2, 1] and then as [2, 1].
                for (int start = 0; start < this.pressTimes.size() - 1; ++start) {
                    byte[] bytes = new byte[this.pressTimes.size() - start];

                    int j;
                    for (j = start; j < this.pressTimes.size(); ++j) {
                        bytes[j - start] = (byte) (((Integer) this.pressTimes.elementAt(j)).intValue() & 0xFF);
                    }

                    int value;
                    if ((value = this.decoder.matchInput(bytes)) != -1) {
                        // Removes the first key of the matched run and everything before it; the
                        // later keys of the run stay in the trail.
                        this.removeOldest(start);
                        return value;
                    }
                }
            }

            if (this.pendingKeys.size() == 0) {
                return 0;
            } else if (this.pendingKeys.size() == 1) {
                int first = ((Integer) this.pendingKeys.elementAt(0)).intValue();
                // Keys that isHoldKey accepts stay pending until released and resolve on every
                // call. Other keys are consumed and fire once.
                if (!this.isHoldKey(first)) {
                    this.pendingKeys.removeElementAt(0);
                }

                return this.mapToAction(first);
            } else if (this.pendingKeys.size() == 2) {
                int first = ((Integer) this.pendingKeys.elementAt(0)).intValue();
                int second = ((Integer) this.pendingKeys.elementAt(1)).intValue();
                int shifted;
                if (second > first) {
                    shifted = second;
                    second = first;
                    first = shifted;
                }

                if (first >= 0 && first <= 3 && second >= 0 && second <= 3) {
                    // Holding codes 1 and 3 in either order gives 3 << 16 | 1 = 196609, which
                    // mapToAction resolves by facing; the pair stays pending.
                    shifted = first << 16;
                    int combined = shifted | second;
                    return this.mapToAction(combined);
                } else {
                    return this.mapToAction(first);
                }
            } else {
                // With three or more keys held, only the most recent press counts.
                return this.pendingKeys.size() > 2 ? this.mapToAction(((Integer) this.pendingKeys.elementAt(
                        this.pendingKeys.size() - 1)).intValue()) : -1;
            }
        }
    }

    private static int currentTimeBits() {
        // Stamps wrap every 16,777,216 ms; prune takes their differences modulo that, so ages
        // hold across a wrap.
        return (int) (System.currentTimeMillis() & 16777215L);
    }

    /**
     * Codes 0-3, 12-15 and 17 always stay held, 18 stays held unless facing is 1, and 20 stays
     * held only when facing is 1.
     */
    private boolean isHoldKey(int key) {
        if (key != 0 && key != 3 && key != 2 && key != 1 && key != 12 && key != 13 && key != 14 && key != 15 && key != 17) {
            if (this.decoder.facing == 1) {
                if (key == 20) {
                    return true;
                }
            } else if (key == 18) {
                return true;
            }

            return false;
        } else {
            return true;
        }
    }

    public final void press(int key) {
        if (this.enabled) {
            int code;
            if ((code = lookupCode(key)) == -1) {
                code = lookupKey(key);
            }

            if (code != -1) {
                this.pendingKeys.addElement(new Integer(code));
                this.recordKey(code);
            }
        }
    }

    /**
     * Leaves pressTimes untouched, so released keys still count toward sequences until pruned.
     */
    public final void release(int key) {
        if (this.enabled) {
            int code;
            if ((code = lookupCode(key)) == -1) {
                code = lookupKey(key);
            }

            if (code != -1) {
                this.pendingKeys.removeElement(new Integer(code));
            }
        }
    }

    /**
     * Facing 0 and 1 mirror each other here. 2/15 and 3/17 swap results 3 and 1, and 12/131072 and
     * 14/196608 swap 33 and 32. 18 and 20 give 18 only for facing 0 and 1 respectively.
     */
    private int mapToAction(int key) {
        switch (key) {
            case 0:
            case 13:
                return 6;
            case 1:
                return 25;
            case 2:
            case 15:
                if (this.decoder.facing == 0) {
                    return 3;
                } else {
                    if (this.decoder.facing == 1) {
                        return 1;
                    }
                    break;
                }
            case 3:
            case 17:
                if (this.decoder.facing == 0) {
                    return 1;
                } else {
                    if (this.decoder.facing == 1) {
                        return 3;
                    }
                    break;
                }
            case 12:
            case 131072:
                if (this.decoder.facing == 0) {
                    return 33;
                } else {
                    if (this.decoder.facing == 1) {
                        return 32;
                    }
                    break;
                }
            case 14:
            case 196608:
                if (this.decoder.facing == 0) {
                    return 32;
                } else {
                    if (this.decoder.facing == 1) {
                        return 33;
                    }
                    break;
                }
            case 16:
                return 7;
            case 18:
                if (this.decoder.facing == 0) {
                    return 18;
                }

                return -1;
            case 19:
                return 8;
            case 20:
                if (this.decoder.facing == 1) {
                    return 18;
                }

                return -1;
            case 131073:
                if (this.decoder.facing == 0) {
                    return 18;
                }

                if (this.decoder.facing == 1) {
                    return 25;
                }
            case 196609:
                if (this.decoder.facing == 1) {
                    return 18;
                } else if (this.decoder.facing == 0) {
                    return 25;
                } else {
                    return -1;
                }
            default:
                return -1;
        }

        // Reached only through the breaks above, when facing is neither 0 nor 1.
        return 25;
    }

    private static int lookupCode(int key) {
        return MatchCanvas.toDirection(key, false);
    }

    private static int lookupKey(int key) {
        return MatchCanvas.keyToAction(key);
    }

    /**
     * Removes count + 1 entries from the front, so -1 removes none; count must be below the list
     * size.
     */
    private void removeOldest(int count) {
        for (int k = 0; k <= count; ++k) {
            this.pressTimes.removeElementAt(0);
        }

    }
}
