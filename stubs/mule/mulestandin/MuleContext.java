/* Stand-in for a Mule 3 runtime object that the tracers reach by reflection (no Mule runtime can run here): see stubs/README.md. */
package mulestandin;

/** The Mule context of an application: its configuration (id) and work manager. */
public class MuleContext {

	private final MuleConfiguration configuration;
	private final WorkManager workManager;

	public MuleContext(String applicationId, String workManagerName) {
		this.configuration = new MuleConfiguration(applicationId);
		this.workManager = new WorkManager(workManagerName);
	}

	public MuleConfiguration getConfiguration() { return configuration; }
	public WorkManager getWorkManager() { return workManager; }

	public static class MuleConfiguration {
		private final String id;

		MuleConfiguration(String id) {
			this.id = id;
		}

		public String getId() { return id; }
	}
}
