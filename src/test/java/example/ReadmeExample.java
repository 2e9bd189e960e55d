package example;

import com.selrobex.common.base.Durations2;
import com.selrobex.common.util.concurrent.locks.PreciseMultiLock;

/** The README's example. */
public class ReadmeExample {
	public static void main(String[] args) {
		PreciseMultiLock aLocks = new PreciseMultiLock();
		aLocks.lock(7);
		System.out.println("lock 7 held by thread " + aLocks.heldBy(7) + ", timeout " + Durations2.parse("2m") + " ms");
		aLocks.unlock(7);
		System.out.println(aLocks);
	}
}
