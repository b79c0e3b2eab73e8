package com.dorratra.extensions.mule;

import com.dorratra.extensions.mule.util.MuleUtils;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

/**
 * Class to set the Mule version and the NIO clamp level when the extension is deployed.
 *
 */
public class MuleBootstrapTracer extends ASingleInstanceTracerFactoryHC {

	/* agent object to manipulate at introscope    */
	private IAgent fAgent;
	/* path to Maven properties file associated with the Mule */
	private String mavenPropertiesPath;

	// property indicating a system level NIO clamp value
	private static final String NIO_CLAMP_LEVEL_PROPERTY = "com.dorratra.introscope.agent.sockets.clamp.level";

	/**
	 * mavenPropertiesPath may be absent from the init parameters; setMuleVersion then takes its
	 * fallback path.
	 */
	public MuleBootstrapTracer(IAgent agent,
			AttributeListing initParams, ProbeIdentification probe,
			Object backend) {
		super(agent, initParams, probe, backend);
		// store agent since we will need to use it later
		fAgent = agent;
		mavenPropertiesPath = initParams.get("mavenPropertiesPath");
	}

	protected void doOnAbortedTransactionEndTrace(int index, IStackElement stackElement) {
	}

	/**
	 * Any matching class in Mule where this tracer is present gets the method call to 
	 * ITracer_startTrace executed. During this method call, we set the NIO clamp level
	 * (defaulting to zero) and set the Mule version properties
	 *
	 */
	public void ITracer_startTrace(int index, InvocationData data) {
		// Log a message to the feedback, so we know that
		// this method was invoked
		getModuleFeedback().info(module, "Disabling NIO by clamping it to zero "
				+ "to optimize MuleESB monitoring performance");
		// retrieve the system level clamp, zero if not set
		int nioClampValue = fAgent.IAgent_getIndexedProperties().getIntProperty(NIO_CLAMP_LEVEL_PROPERTY, 0);
		// apply the clamp value
		getAgent().IAgent_getIndexedProperties().setProperty(
				NIO_CLAMP_LEVEL_PROPERTY, String.valueOf(nioClampValue));
		// Runs on every matching invocation, so the properties file is read again each time this
		// tracer fires.
		setMuleVersion();
	}

	public void ITracer_finishTrace(int index, InvocationData data) {
	}

	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return ReentrancyLevel.kNone;
	}

	/**
	 * Never shut off, because the Mule version flag that other tracers check is set from here.
	 */
	public boolean ITracerFactory_isShutoff() {
		return false;
	}

	public void doOnEndTrace(int index, IStackElement stackElement,
			ITransactionElement transactionElement) {
	}

	public void doOnStartTrace(int index, IStackElement stackElement,
			ITransactionElement transactionElement) {
	}

	/**
	 * Reads the Maven properties file to read the Mule version and sets the correct Mule version property.
	 * There are two different properties for this, one is used in metric naming (introscope.agent.mule.version) 
	 * and the other is used internally in the Mule extension code MuleUtils.isIsMule3()  
	 * falls back to "3" when the file or its version can't be read
	 */
    private void setMuleVersion() {
        InputStream fStream = null;
        // Any failure here, including a null mavenPropertiesPath or a resource that cannot be
        // found, lands in the catch and falls back to MULE_VERSION_VALUE with isMule3 set to true.
        try {
           	URL mavenPropertiesUrl = Thread.currentThread().getContextClassLoader().getResource(mavenPropertiesPath);
            Properties p = new Properties();
            fStream = mavenPropertiesUrl.openStream();
            p.load(fStream);
            String muleVersion = p.getProperty("version");
            // Get major version position from version string - ussually the version value would be ##.##.####
            getAgent().IAgent_getIndexedProperties().setProperty(
                    MuleUtils.MULE_VERSION, muleVersion == null ? MuleUtils.MULE_VERSION_VALUE : muleVersion.split("\\.")[0]);
            // isMule3 is derived from the stored property, not the raw version, so the fallback
            // value and a real major version equal to MULE_VERSION_VALUE give the same result. For
            // example, "3.9.0" is stored as "3" and "4.2.1" as "4".
            MuleUtils.setIsMule3(MuleUtils.MULE_VERSION_VALUE.equals(getAgent().IAgent_getIndexedProperties().getProperty(MuleUtils.MULE_VERSION)));
        } catch (Exception e) {
            // Fallback path: the property and the flag are both written, so later reads never see
            // a missing version.
            getAgent().IAgent_getIndexedProperties().setProperty(MuleUtils.MULE_VERSION, MuleUtils.MULE_VERSION_VALUE);
            MuleUtils.setIsMule3(true);
        } finally {
            // The stream is opened only after the resource is found, so it can still be null here.
            if (fStream != null) {
                try {
                    fStream.close();
                } catch (IOException e) {
                }
            }
        }
        // Logs whichever value ended up stored, whether it was read from the file or taken from
        // the fallback.
        getModuleFeedback().info(module, "MuleVersion property Set to: " + getAgent().IAgent_getIndexedProperties() //$NON-NLS-1$
                .getProperty(MuleUtils.MULE_VERSION)); //$NON-NLS-1$
    }
    
    /* Module feeddback object to deal at Module log level */
    private Module module = new Module("MuleESB");
}
