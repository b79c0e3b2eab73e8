/* Stand-in for a Mule 3 runtime object that the tracers reach by reflection (no Mule runtime can run here): see stubs/README.md. */
package mulestandin;

/** A work manager, named like Mule's: "[flow].name.work.manager". */
public class WorkManager {

	private final String name;

	public WorkManager(String name) {
		this.name = name;
	}
}
