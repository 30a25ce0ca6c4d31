package unnamed;

import org.junit.Test;

public class ScratchTest {
	static void show(String what) {
		Fighter a = MatchCanvas.instance.fighters[0], b = MatchCanvas.instance.fighters[1];
		System.out.println(what + ": p0 st=" + a.currentState + " x=" + a.posX + " y=" + a.posY + " hp=" + a.health + " m=" + a.meter + " f=" + a.facing
				+ " | p1 st=" + b.currentState + " x=" + b.posX + " y=" + b.posY + " hp=" + b.health + " m=" + b.meter + " f=" + b.facing + " att=" + b.attacks.size() + " scroll=" + MatchCanvas.instance.camera.scrollX + " rs=" + MatchCanvas.instance.roundStatus + " t=" + MatchCanvas.instance.roundTimer);
	}

	@Test
	public void explore() {
		MatchCanvas c = Phone.fight(1, 0, 1);
		c.fighters[0].posX = 100;
		c.fighters[1].posX = 150;
		Phone.frames(3);
		show("close");
		Phone.down('3');
		for (int i = 0; i < 16; i++) { Phone.frames(1); show("fjump " + i); }
		Phone.up('3');
		Phone.frames(10);
		show("after jump");
		Phone.tap('0'); Phone.tap('9');
		for (int i = 0; i < 30; i++) { Phone.frames(1); show("low " + i); }
		// guard
		c.fighters[0].posX = 100;
		c.fighters[1].posX = 150;
		Phone.frames(3);
		c.fighters[1].requestState(0x11);
		Phone.tap('5');
		for (int i = 0; i < 6; i++) { Phone.frames(1); show("guarded " + i); }
	}

	@Test
	public void ai() {
		MatchCanvas c = Phone.fight(0, 0, 1);
		for (int i = 0; i < 40; i++) { Phone.frames(10); show("ai " + i); }
	}
}
