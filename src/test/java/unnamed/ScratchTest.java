package unnamed;

import org.junit.Test;
import static unnamed.Emulator.*;

public class ScratchTest {
	static void show(String what) { System.out.println("=== " + what + " [" + (current()==null?null:current().getClass().getSimpleName()) + "]\n" + screenState()); }
	@Test
	public void explore() throws Exception {
		start();
		press("DOWN"); press("SELECT"); Thread.sleep(800); show("register");
		type("zoe"); press("DOWN"); type("zoepw"); press("DOWN"); type("6512345"); press("DOWN"); show("filled");
		press("DOWN"); show("down");
		press("SELECT"); Thread.sleep(800); show("short phone");
		press("SELECT"); Thread.sleep(800); show("short phone2");
		press("UP"); press("UP"); show("up");
		type("6789"); press("DOWN"); press("DOWN"); press("SELECT"); 
		for (int i=0;i<5;i++){Thread.sleep(600); show("reg"+i);}
		System.out.println(server.received);
		press("SELECT"); Thread.sleep(500); show("login sel"); press("SELECT"); 
		for (int i=0;i<3;i++){Thread.sleep(1000); show("login"+i);}
		System.out.println(server.received);
	}
}
