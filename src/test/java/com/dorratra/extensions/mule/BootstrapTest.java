/*
 * Checks the bootstrap tracer that runs on Mule container start. It reads a Maven pom.properties
 * file from the classpath path it is given, writes the Mule major version into the agent's
 * settings and sets the static Mule 3 flag. It also sets the sockets clamp to 0 unless a value was
 * already given. Three cases are covered: the version taken from the mule-core jar, version 4.2.1
 * from a temporary file, and a file that cannot be found.
 */
package com.dorratra.extensions.mule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorratra.extensions.mule.util.MuleUtils;
import com.dorratra.introscope.agent.IndexedProperties;
import com.dorratra.introscope.agent.StandInAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLClassLoader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BootstrapTest {

	private static final String NIO_CLAMP = "com.dorratra.introscope.agent.sockets.clamp.level";
	private static final String MULE_VERSION = "introscope.agent.mule.version";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Builds a fresh agent, runs MuleContainer.start once through the tracer, and returns the
	 * settings the tracer wrote into.
	 */
	private static IndexedProperties bootstrap(String mavenPropertiesPath, String... settings) {
		StandInAgent agent = StandInAgent.withSettings(settings);
		MuleBootstrapTracer tracer = new MuleBootstrapTracer(agent, new AttributeListing("mavenPropertiesPath", mavenPropertiesPath),
				new ProbeIdentification("org.mule.module.launcher.MuleContainer", "start"), null);
		StandInAgent.call(new InvocationData(tracer.getProbe(), null), null, tracer);
		return agent.IAgent_getIndexedProperties();
	}

	@Test
	public void theBootstrapClampsNioToZeroAndFindsMule3InMuleCore() {
		// The flag is set to the opposite of the expected result, so the assertion shows that the
		// tracer changed it.
		MuleUtils.setIsMule3(false);
		IndexedProperties settings = bootstrap("META-INF/maven/org.mule/mule-core/pom.properties");
		assertEquals("0", settings.getProperty(NIO_CLAMP));
		assertEquals("3", settings.getProperty(MULE_VERSION));
		assertTrue(MuleUtils.isIsMule3());
	}

	@Test
	public void anotherMuleVersionIsNotMule3AndAGivenNioClampIsKept() throws Exception {
		MuleUtils.setIsMule3(true);
		File properties = new File(folder.newFolder("mule"), "pom.properties");
		FileOutputStream out = new FileOutputStream(properties);
		// ISO-8859-1 is the encoding java.util.Properties uses when it loads from a byte stream.
		out.write("version=4.2.1\n".getBytes("ISO-8859-1"));
		out.close();
		ClassLoader previous = Thread.currentThread().getContextClassLoader();
		// Puts the temporary folder on the thread's context class loader, so "mule/pom.properties"
		// can be found there; the finally block restores the previous loader for later tests.
		Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[] { folder.getRoot().toURI().toURL() }, previous));
		try {
			// The clamp is already given as "2", so the tracer must keep it, and of 4.2.1 only the
			// major version "4" is kept.
			IndexedProperties settings = bootstrap("mule/pom.properties", NIO_CLAMP, "2");
			assertEquals("2", settings.getProperty(NIO_CLAMP));
			assertEquals("4", settings.getProperty(MULE_VERSION));
			assertFalse(MuleUtils.isIsMule3());
		} finally {
			Thread.currentThread().setContextClassLoader(previous);
		}
	}

	@Test
	public void aVersionThatCannotBeReadFallsBackToMule3() {
		MuleUtils.setIsMule3(false);
		// No such resource exists, so the version falls back to "3" and the flag is set to true.
		assertEquals("3", bootstrap("META-INF/maven/org.mule/no-such-module/pom.properties").getProperty(MULE_VERSION));
		assertTrue(MuleUtils.isIsMule3());
	}
}
