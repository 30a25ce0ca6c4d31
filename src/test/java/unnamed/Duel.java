package unnamed;

/**
 * Two fighters loaded from the shipped files and set up as the fight load sets them, kept apart
 * from the running game, so a test steps them itself as updateBattleLogic does.
 */
final class Duel {
	final Fighter left;
	final Fighter right;

	Duel() throws Exception {
		Phone.boot();
		left = CharacterDataTest.load("/0.c");
		right = CharacterDataTest.load("/1.c");
		right.flipFacing();
		left.opponent = right;
		right.opponent = left;
		place(0);
	}

	/** Both standing on the floor, the given gap between the sprites. */
	void place(int gap) {
		left.reset();
		right.reset();
		right.flipFacing();
		left.hitCooldown = -1;
		right.hitCooldown = -1;
		left.posX = 40;
		right.posX = 40 + 30 + gap + 30;
	}

	/** One frame: both tick, then the collision is resolved. */
	void step() {
		left.tick();
		right.tick();
		Fighter.resolveCollision(left, right);
	}

	/** Steps until the fighter is back in state 0, at most the given number of frames. */
	void until(Fighter f, int state, int frames) {
		for (int i = 0; i < frames && f.currentState != state; i++) {
			step();
		}
	}

	/** Starts a move and plays it out. */
	void play(Fighter f, int state) {
		f.requestState(state);
		step();
		until(f, 0, 60);
	}
}
