package com.dorratra.extensions.mule;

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
 * 
 * Bootstrap class which will be invoked as soon as mule agent get start. This will be used to set significant properties for mule extension.
 * 
 * 
 */
public class MuleBootstrapTracer  extends ASingleInstanceTracerFactoryHC{
	
	/* Module feeddback object to deal at Module log level */
	private Module module = new Module("MuleESB");

	/* thios property "com.dorratra.introscope.agent.sockets.clamp.level" helps to identify the enable and disable the NIO */
	private static final String NIO_CLAMP_LEVEL_PROPERTY = "com.dorratra.introscope.agent.sockets.clamp.level";
	/* path to Maven properties file associated with the Mule */
	private String mavenPropertiesPath;
	/* agent object to manipulate at introscope    */
	private IAgent fAgent;
	
	/* Constrcutor which will be called at the time of Instrumentation */
	public MuleBootstrapTracer(IAgent paramIAgent,
			AttributeListing paramAttributeListing,
			ProbeIdentification paramProbeIdentification, Object paramObject) {
		super(paramIAgent, paramAttributeListing, paramProbeIdentification,
				paramObject);
		fAgent=paramIAgent;
		this.mavenPropertiesPath = paramAttributeListing.get("mavenPropertiesPath");  //read and injects the attribute  
	}

	/**
	 * 
	 * its called when trace will start
	 */
	public void ITracer_startTrace(int paramInt, InvocationData paramInvocationData) {
		getModuleFeedback().info(module, "Disabling NIO by clamping it to zero to optimize MuleESB monitoring performance");
        int nioClampValue = fAgent.IAgent_getIndexedProperties().getIntProperty(NIO_CLAMP_LEVEL_PROPERTY, 0);
        getAgent().IAgent_getIndexedProperties().setProperty(NIO_CLAMP_LEVEL_PROPERTY, String.valueOf(nioClampValue));
        setMuleVersion();
	}

	protected void doOnAbortedTransactionEndTrace(int paramInt, IStackElement paramIStackElement) {	
	}

	public void doOnStartTrace(int paramInt, IStackElement paramIStackElement, ITransactionElement paramITransactionElement) {	
		
	}

	public void doOnEndTrace(int paramInt, IStackElement paramIStackElement, ITransactionElement paramITransactionElement) {
	}

	public void ITracer_finishTrace(int paramInt, InvocationData paramInvocationData) {
	}

	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		 return ReentrancyLevel.kNone;
	}

	public boolean ITracerFactory_isShutoff() {
		return false;
	}
	 
	/**
	 * 
	 * this method helps to find and set then mule version based on the maven properties file path;
	 * falls back to "3" when the file or its version can't be read
	 */
	private void setMuleVersion() {
		InputStream in = null;
		try {
			URL url = Thread.currentThread().getContextClassLoader().getResource(mavenPropertiesPath);
			Properties properties = new Properties();
			in = url.openStream();
			properties.load(in);
			String muleVersion = properties.getProperty("version");
			// Get major version position from version string - ussually the version value would be ##.##.####
			getAgent().IAgent_getIndexedProperties().setProperty("introscope.agent.mule.version", muleVersion == null ? "3" : muleVersion.split("\\.")[0]);
		} catch (Exception e) {
			getAgent().IAgent_getIndexedProperties().setProperty("introscope.agent.mule.version", "3");
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
