/* Stand-in for a Mule 3 runtime object that the tracers reach by reflection (no Mule runtime can run here): see stubs/README.md. */
package mulestandin.async;

/** A piece of work handed to a Mule work manager and run later on one of its threads. */
public class Work implements Runnable {

	private final Runnable body;

	public Work(Runnable body) {
		this.body = body;
	}

	public void run() {
		body.run();
	}
}
