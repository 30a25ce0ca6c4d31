/*
 * Drives decided fights to the end of a round by setting health, the round timer or a requested
 * state, then checks the banners MatchCanvas shows and the rounds each fighter has won.
 * bannersUntilNextRound first waits for roundStatus to leave 2, the round in play. It then samples
 * bannerText while the status is above 2 and subState is positive, keeping each change once. It
 * stops when the status returns to 2, the battle screen closes or 20 seconds pass.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** MatchCanvas's round bookkeeping: perfect rounds, ties, rounds and matches lost. */
public class RoundTest {

	/** Collects the banners shown until the next round starts or the match ends. */
	private static List<String> bannersUntilNextRound(final MatchCanvas canvas) {
		List<String> banners = new ArrayList<String>();
		Phone.waitFor("the round to end", 5000, new Phone.Check() {
			public boolean ok() {
				return canvas.roundStatus != 2;
			}
		});
		long end = System.currentTimeMillis() + 20000;
		while (canvas.roundStatus != 2 && Phone.screen() == -2 && System.currentTimeMillis() < end) {
			Object text = Phone.get(MatchCanvas.class, "bannerText");
			// The intro's last banner may still stand for a moment when the first result opens.
			boolean stale = "开始".equals(text);
			// Only a text that differs from the last one kept is added, so a banner that stands
			// over many samples counts once.
			if (!stale && canvas.subState > 0 && canvas.roundStatus > 2 && (banners.isEmpty() || !banners.get(banners.size() - 1).equals(text))) {
				banners.add((String) text);
			}
			Phone.sleep(1);
		}
		return banners;
	}

	@Test
	public void aKnockoutAtFullHealthIsPerfect() {
		MatchCanvas canvas = FightTest.decidedFight(1, 0, 1);
		// With the opponent at 1 health, the '5' tap is expected to end the round while the player
		// is still untouched.
		FightTest.opponent().health = 1;
		Phone.tap('5');
		assertEquals("[胜利, 完美]", bannersUntilNextRound(canvas).toString());
		assertEquals(1, FightTest.player().roundsWon);
	}

	@Test
	public void aTimeOutAtEqualHealthScoresNobody() {
		MatchCanvas canvas = FightTest.decidedFight(1, 0, 1);
		// The round clock counts milliseconds, so 100 runs out almost at once, with both fighters
		// still at equal health.
		canvas.roundTimer = 100;
		assertEquals("[时间到, 平手]", bannersUntilNextRound(canvas).toString());
		assertEquals(0, FightTest.player().roundsWon);
		assertEquals(0, FightTest.opponent().roundsWon);
		// The round number advances even though nobody scored.
		assertEquals(2, canvas.roundNumber);
	}

	@Test
	public void losingTheLastRoundLosesTheMatch() {
		MatchCanvas canvas = FightTest.decidedFight(0, 0, 1);
		FightTest.player().health = 1;
		FightTest.opponent().requestState(7);
		assertEquals("[失败]", bannersUntilNextRound(canvas).toString());
		// Screen 6 is the one that Phone.toTitle leaves with OK for the fight-select screen.
		assertEquals(6, Phone.screen());
		assertEquals(1, FightTest.opponent().roundsWon);
		assertEquals(0, FightTest.player().roundsWon);
	}
}
