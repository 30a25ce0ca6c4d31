package unnamed;

import java.util.Random;
import java.util.Vector;

/**
 * Picks a fighter's next action code on each decide call, or -1 for no action; all rolls share the
 * static RNG.
 */
public final class AiController
{
	// Shared RNG, seeded once with the start time
	public static Random random = new Random(System.currentTimeMillis());

	// ---- Fields ----
	public Fighter fighter;
	public boolean active = false;
	public byte level = 0;       // difficulty level
	public byte disabled = 0;    // 1 = AI decisions off

	// Start of the 2 s lockout checked by pickWithCooldown, -1 when none
	public long cooldownStart = -1;

	// Cached movement decision (refreshed every 2 s)
	public long moveCachedAt = -1;
	public byte cachedMove = -1;

	public AiController(Fighter fighter)
	{
		this.fighter = fighter;
	}

	// ---- Utility ----

	/** Returns a uniformly-distributed int in [min, max]. */
	private static int randomInt(int min, int max)
	{
		// The remainder lies in -(n-1)..n-1 with n = max - min + 1, and negating folds it into
		// 0..n-1; for (0, 4) a remainder of -3 gives 3. Level must keep max >= min, since n = 0
		// throws ArithmeticException.
		int roll = random.nextInt() % (max - min + 1);
		if (roll < 0) roll = -roll;
		return min + roll;
	}

	/** Returns true if the opponent is in state 19, 20 or 21. */
	private boolean isOpponentInHitReaction()
	{
		return fighter.opponent.currentState == 21
				|| fighter.opponent.currentState == 19
				|| fighter.opponent.currentState == 20;
	}

	// ---- Movement ----

	/**
	 * Returns a movement state from the set {0, 1, 2}.
	 * The result is cached for 2 seconds to avoid rapid oscillation.
	 */
	private byte randomMove()
	{
		if (disabled == 1) return -1;

		// Re-use cached decision if still fresh (<= 2 s)
		if (moveCachedAt != -1)
		{
			// Exactly 2000 ms still counts as fresh; only older entries are cleared and rerolled.
			if (System.currentTimeMillis() - moveCachedAt > 2000L)
			{
				moveCachedAt = -1;
				cachedMove = -1;
			}
			else
			{
				return cachedMove;
			}
		}

		// Every value 0..4 assigns cachedMove, so a fresh roll never returns -1.
		switch (randomInt(0, 4))
		{
			case 0:
			case 1:     // 40% weight
				moveCachedAt = System.currentTimeMillis();
				cachedMove = 0;
				break;

			case 2:
			case 3:     // 40% weight
				moveCachedAt = System.currentTimeMillis();
				cachedMove = 1;
				break;

			case 4:     // 20% weight
				moveCachedAt = System.currentTimeMillis();
				cachedMove = 2;
				break;
		}

		return cachedMove;
	}

	// ---- Threat Assessment ----

	/**
	 * Checks whether the opponent's active hit boxes or projectiles reach any of
	 * the AI's hurt boxes.
	 */
	private boolean canReachTarget()
	{
		Fighter opp = fighter.opponent;
		// True on the first overlap found; the opponent's move frames are checked first, then a
		// pending next state, then projectiles.
		Vector selfBoxes = fighter.getCurrentHurtBoxes();

		// Check hit boxes of the opponent's current move
		int[] hitIds = (int[]) ((Object[]) opp.frameData[opp.moveIndex[opp.currentState]])[1];
		for (int i = 0; i < hitIds.length; i++)
		{
			// Passes the sign-extended top byte of each frame entry along with that entry's
			// position.
			Vector atkBoxes = opp.buildHitBoxes(hitIds[i] >> 24, i);
			for (int a = 0; a < atkBoxes.size(); a++)
			{
				int[] atkRect = (int[]) atkBoxes.elementAt(a);
				for (int d = 0; d < selfBoxes.size(); d++)
				{
					if (Fighter.intersectRect(atkRect, (int[]) selfBoxes.elementAt(d)) != null)
						return true;
				}
			}
		}

		// A pending next state on the opponent also counts
		if (opp.nextState != -1) return true;

		// Check any standalone projectile objects fired by the opponent
		for (int i = 0; i < opp.animations.size(); i++)
		{
			Animation proj = (Animation) opp.animations.elementAt(i);
			Vector projBoxes = proj.getQuads();
			for (int a = 0; a < projBoxes.size(); a++)
			{
				int[] projRect = (int[]) projBoxes.elementAt(a);
				for (int d = 0; d < selfBoxes.size(); d++)
				{
					if (Fighter.intersectRect(projRect, (int[]) selfBoxes.elementAt(d)) != null)
						return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns true when the opponent's current move is blocked and its frame step is
	 * the frame after the last one with non-empty data (or that frame, if it is the final one).
	 */
	private boolean isOpponentRecovering()
	{
		// Stays -1 when every frame is empty, which makes the result false.
		int atkIdx = -1;
		Fighter opp = fighter.opponent;
		// Moves that are not blocked never count.
		if (!opp.isActionBlocked(opp.currentState)) return false;

		// Scan the move's frames from the end for the last one with non-empty data
		int[] hitIds = (int[]) ((Object[]) opp.frameData[opp.moveIndex[opp.currentState]])[1];
		for (int i = hitIds.length - 1; i >= 0; i--)
		{
			byte[] br = Fighter.intToBytes(hitIds[i]);
			boolean empty = ((int[]) ((Object[]) opp.frameTable[br[0]])[2]).length == 0;
			if (!empty)
			{
				// With 5 frames and the last non-empty one at index 2 the target step is 3; if
				// index 4 is non-empty it stays 4.
				atkIdx = i == hitIds.length - 1 ? i : i + 1;
				break;
			}
		}

		if (atkIdx != -1 && opp.frameStep == atkIdx)
			return true;

		return false;
	}

	/**
	 * Compares the horizontal gap with element 0 of each fighter's first-frame bounds; a gap of 40
	 * against bounds 25 and 20 (sum 45) is danger.
	 */
	private boolean isInDanger()
	{
		// Too close when the gap is below the sum of both fighters' first frame bounds
		int gap = Math.abs(fighter.posX - fighter.opponent.posX);

		int[] selfMoveAndHoldMoves = (int[]) ((Object[]) fighter.frameData[fighter.moveIndex[fighter.currentState]])[1];
		byte[] selfFrameArray = Fighter.intToBytes(selfMoveAndHoldMoves[0]);
		int[] selfHitBox = fighter.getFrameBounds(selfFrameArray[0]);

		int[] oppMoveAndHoldMoves = (int[]) ((Object[]) fighter.opponent.frameData[fighter.opponent.moveIndex[fighter.opponent.currentState]])[1];
		byte[] oppFrameArray = Fighter.intToBytes(oppMoveAndHoldMoves[0]);
		int[] oppHurtBox = fighter.opponent.getFrameBounds(oppFrameArray[0]);

		if (gap < selfHitBox[0] + oppHurtBox[0])
			return true;

		return false;
	}

	/**
	 * Cases 0-5 act only from states 0, 1, 2, 3, 17 or 18 and force state 0 before returning their
	 * code. At level 0, 7 of 16 rolls reach a case; at level 9, all 7 do.
	 */
	private byte chooseEvasion()
	{
		// A higher level narrows the roll, so a response is picked more often
		switch (randomInt(0, 15 - level))
		{
			case 0:
				if (fighter.currentState != 18
						&& fighter.currentState != 17
						&& fighter.currentState != 1
						&& fighter.currentState != 2
						&& fighter.currentState != 3
						&& fighter.currentState != 0)
					return -1;
				fighter.setState(0, true);
				return 7;

			case 1:
				if (fighter.currentState != 18
						&& fighter.currentState != 17
						&& fighter.currentState != 1
						&& fighter.currentState != 2
						&& fighter.currentState != 3
						&& fighter.currentState != 0)
					return -1;
				fighter.setState(0, true);
				return 9;

			case 2:
				if (fighter.currentState != 18
						&& fighter.currentState != 17
						&& fighter.currentState != 1
						&& fighter.currentState != 2
						&& fighter.currentState != 3
						&& fighter.currentState != 0)
					return -1;
				fighter.setState(0, true);
				return 8;

			case 3:
				if (fighter.currentState != 18
						&& fighter.currentState != 17
						&& fighter.currentState != 1
						&& fighter.currentState != 2
						&& fighter.currentState != 3
						&& fighter.currentState != 0)
					return -1;
				fighter.setState(0, true);
				return 10;

			case 4:
				if (fighter.currentState != 18
						&& fighter.currentState != 17
						&& fighter.currentState != 1
						&& fighter.currentState != 2
						&& fighter.currentState != 3
						&& fighter.currentState != 0)
					return -1;
				fighter.setState(0, true);
				return 11;

			case 5:
				if (fighter.currentState != 18
						&& fighter.currentState != 17
						&& fighter.currentState != 1
						&& fighter.currentState != 2
						&& fighter.currentState != 3
						&& fighter.currentState != 0)
					return -1;
				fighter.setState(0, true);
				return 4;

			case 6:
			{
				// The special pick is still subject to cooldown and meter, and must be a legal
				// transition from the current state.
				byte action = pickAction();
				if (action == -1) return -1;
				if (!Fighter.canTransition(fighter.currentState, action)) return -1;
				return action;
			}

			default:
				return -1;
		}
	}

	// ---- Decision ----

	/**
	 * Picks the next action, trying each strategy in turn.
	 * Returns -1 when the AI is inactive or nothing applies.
	 */
	public final byte decide()
	{
		// Strategies run in priority order and the first result other than -1 wins, so random
		// movement only runs when all others decline.
		if (!active) return -1;

		byte action = tryCounterAttack();
		if (action == -1) action = tryDodge();
		if (action == -1) action = tryDefend();
		if (action == -1) action = trySpecialOnHit();
		if (action == -1) action = randomMove();

		return action;
	}

	/**
	 * When the opponent's move is at the frame checked by isOpponentRecovering, picks an
	 * evasion at close range or, a little further away, action 4 or a special action.
	 */
	private byte tryCounterAttack()
	{
		if (disabled == 1) return -1;
		if (!isOpponentRecovering()) return -1;

		int[] selfMove = (int[]) ((Object[]) fighter.frameData[fighter.moveIndex[fighter.currentState]])[1];
		byte[] selfBytes = Fighter.intToBytes(selfMove[0]);
		int[] selfBox = fighter.getFrameBounds(selfBytes[0]);

		int[] oppMove = (int[]) ((Object[]) fighter.opponent.frameData[fighter.opponent.moveIndex[fighter.opponent.currentState]])[1];
		byte[] oppBytes = Fighter.intToBytes(oppMove[0]);
		int[] oppBox = fighter.opponent.getFrameBounds(oppBytes[0]);

		// With bounds 20 and 25, evasion applies below 75. The second band (2 * 20 + 25 = 65) adds
		// range only when the AI's bound exceeds 30.
		if (Math.abs(fighter.posX - fighter.opponent.posX) < selfBox[0] + oppBox[0] + 30)
			return chooseEvasion();

		if (Math.abs(fighter.posX - fighter.opponent.posX) < selfBox[0] * 2 + oppBox[0])
		{
			// At level 0 each outcome takes 4 of 22 rolls. Passing 27 makes any pickWithCooldown
			// hit return 27.
			switch (randomInt(0, 21 - level * 2))
			{
				case 0:
				case 1:
				case 2:
				case 3:
					return 4;

				case 4:
				case 5:
				case 6:
				case 7:
					return pickWithCooldown((byte) 27);
			}
		}

		return -1;
	}

	/**
	 * When the opponent can reach the AI, answers with state 17 or 18 depending on the
	 * attack's level; otherwise leaves states 17 and 18 for state 0.
	 */
	private byte tryDefend()
	{
		if (disabled == 1) return -1;

		if (canReachTarget())
		{
			// The level falls back from the current frame's to the move's to the last projectile with
			// quads; later projectiles overwrite earlier ones.
			int attackLevel = fighter.opponent.getAttackLevel();
			if (attackLevel == 0) attackLevel = fighter.opponent.getMoveAttackLevel();

			// Fall back to the level of the last projectile that has quads
			if (attackLevel == 0)
			{
				for (int i = 0; i < fighter.opponent.animations.size(); i++)
				{
					Animation proj = (Animation) fighter.opponent.animations.elementAt(i);
					Vector boxes = proj.getQuads();
					if (boxes.size() > 0) attackLevel = proj.getAttackLevel();
				}
			}

			// Only levels 1-3 get an answer; any other value gives -1.
			switch (attackLevel)
			{
				case 1:
				case 2:
					// Stays in 17 if already there; otherwise a roll above 5 (5 of 11) at level 0,
					// or above 2 (8 of 11) at higher levels, enters 17.
					return fighter.currentState == 17
							|| (fighter.currentState == 18
								? randomInt(0, 10) > (level == 0 ? 5 : 2)
								: randomInt(0, 10) > (level == 0 ? 5 : 2))
							? (byte) 17 : -1;

				case 3:
				{
					if (fighter.currentState == 18
							|| (fighter.currentState == 17
								? randomInt(0, 10) > (level == 0 ? 5 : 2)
								: randomInt(0, 10) > (level == 0 ? 5 : 2)))
						return 18;

					return -1;
				}
			}
			return -1;
		}

		// With no threat in reach, a guard state is released to state 0.
		if (fighter.currentState == 18
				|| fighter.currentState == 17)
			return 0;

		return -1;
	}

	/**
	 * When the opponent is in state 19, 20 or 21 and the AI's own move is not blocked,
	 * tries a special action.
	 */
	private byte trySpecialOnHit()
	{
		if (disabled == 1) return -1;
		if (!isOpponentInHitReaction()) return -1;

		boolean safeToCancel = false;
		// A special action is tried only while the AI's own move is not blocked.
		if (fighter.isActionBlocked(fighter.currentState))
		{
			int[] frameLinkIds = (int[]) ((Object[]) fighter.frameData[fighter.moveIndex[fighter.currentState]])[1];
			for (int i = frameLinkIds.length - 1; i >= 0; i--)
			{
				byte[] br = Fighter.intToBytes(frameLinkIds[i]);
				boolean empty = ((int[]) ((Object[]) fighter.frameTable[br[0]])[2]).length == 0;
				if (!empty)
				{
					break;
				}
			}
			safeToCancel = false;
		}
		else
		{
			safeToCancel = true;
		}

		if (safeToCancel)
		{
			return pickAction();
		}
		return -1;
	}

	/**
	 * Picks an evasion when the fighters overlap and the opponent is not in state 6.
	 */
	private byte tryDodge()
	{
		if (disabled == 1) return -1;
		if (!isInDanger()) return -1;
		// No dodge while the opponent is in state 6.
		if (fighter.opponent.currentState == 6) return -1;

		return chooseEvasion();
	}

	// ---- Special actions ----

	/** Generates a weighted random decision for special interactions. */
	private byte pickAction()
	{
		// An override of -1 returns the picked code unchanged.
		return pickWithCooldown((byte) -1);
	}

	/**
	 * Weighted random pick for special actions, gated by a 2 s cooldown and a meter of at least 30.
	 * An override other than -1 replaces the picked action.
	 */
	private byte pickWithCooldown(byte override)
	{
		// Within 2000 ms of cooldownStart nothing is picked; once that passes the lockout is
		// cleared.
		if (cooldownStart != -1)
		{
			if (System.currentTimeMillis() - cooldownStart > 2000L)
			{
				cooldownStart = -1;
			}
			else
			{
				return -1;
			}
		}

		if (fighter.meter >= 30)
		{
			// At level 0, 6 of 49 rolls pick (two each for 26, 27, 28); at level 5 the range is
			// 0..23, so 6 of 24.
			switch (randomInt(0, 48 - level * 5))
			{
				case 0:
				case 1:
					return override == -1 ? (byte) 26 : override;

				case 2:
				case 3:
					return override == -1 ? (byte) 27 : override;

				case 4:
				case 5:
					return override == -1 ? (byte) 28 : override;
			}
		}

		return -1;
	}
}
