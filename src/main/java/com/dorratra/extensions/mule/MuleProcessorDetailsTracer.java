package com.dorratra.extensions.mule;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IInvocationDataParameterCallback;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.hc2.BlamePointTracer;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Set;

/**
 * Tracer that reflectively inspects Processor for annotations and attempts to
 * place them inline into the ComponentTracer parameters.
 * 
 */
public class MuleProcessorDetailsTracer extends BlamePointTracer implements IInvocationDataParameterCallback {

	/**
	 * Set to true after the first lookup attempt, whether or not it succeeds, so the lookup is not
	 * retried.
	 */
	static private volatile boolean initialized;

	// reflective class lookups
	static private Class<?> annotatedObjectClass;

	private Module module = new Module("MuleESB");

	public MuleProcessorDetailsTracer(IAgent agent, AttributeListing params, ProbeIdentification pid,
			Object sampleTracedObject) {
		super(agent, params, pid, sampleTracedObject);
	}

	// initialize reflective access for Annotated Objects
	private synchronized static void setAnnotatedObjectClass(Object processor) throws ClassNotFoundException {
		// initialize=false loads the class without running its static initializers. The
		// processor's class loader is used because the Mule API class may not be visible to the
		// agent's loader.
		annotatedObjectClass = Class.forName("org.mule.api.AnnotatedObject", false,
				processor.getClass().getClassLoader());
	}

	public synchronized static void setInitialized(boolean initialize) {
		MuleProcessorDetailsTracer.initialized = initialize;
	}

	/**
	 * Override of ComponentTracer's startTrace method triggered on Processor
	 * invocations. This method will reflectively fetch the map of annotations
	 * for AnnotatedObject and place them as PBDs of the ComponentTracer.
	 */
	public void ITracer_startTrace(int bciOffset, InvocationData invocationData) {

		super.ITracer_startTrace(bciOffset, invocationData);

		// register for the completion of the parameter resolution phase
		invocationData.setParameterCallback(this);

		Object processor = invocationData.getInvocationObject();

		// resolve the AnnotatedObject class once, using the processor's
		// class loader
		if (!initialized) {
			// The check and the set are separate steps, so concurrent first calls may each run the
			// lookup.
			initializeClasses(processor);
		}

		// If the lookup failed, annotatedObjectClass stays null and no processor's annotations are
		// read from then on.
		if (annotatedObjectClass != null && annotatedObjectClass.isAssignableFrom(processor.getClass())) {
			try {
				Method getAnnotationsMethod = annotatedObjectClass.getMethod("getAnnotations");
				getAnnotationsMethod.setAccessible(true);

				@SuppressWarnings("rawtypes")
				Map annotations = (Map) getAnnotationsMethod.invoke(processor);

				@SuppressWarnings("rawtypes")
				Set<Map.Entry> entries = annotations.entrySet();

				for (Map.Entry entry : entries) {
					// Keys and values are added through toString, so a null value throws and is
					// caught below, ending the loop.
					getComponentTracer().addExtraParameter(entry.getKey().toString(), entry.getValue().toString());
				}

			} catch (Exception e) {
				getAgent().IAgent_getModuleFeedback()
						.error(module, "Error analyzing annotations" + e.getMessage());
				if (getAgent().IAgent_getModuleFeedback().isDebugEnabled(module)) {
					getAgent().IAgent_getModuleFeedback().debug(module, e.getMessage(), e);
				}
			}
		}
	}

	private void initializeClasses(Object processor) {
		try {
			setAnnotatedObjectClass(processor);
		} catch (ClassNotFoundException e) {
			IModuleFeedbackChannel feedback = getAgent().IAgent_getModuleFeedback();
			feedback.error(module, "Error looking up annotation class: " + e.getMessage());

			if (feedback.isDebugEnabled(module)) {
				feedback.debug(module, e.getMessage(), e);
			}
		} finally {
			// Runs in finally so that a failed lookup also counts as initialized and is not
			// repeated on every invocation.
			setInitialized(true);
		}
	}

	@Override
	public void IInvocationDataParameterCallback_addParameters(InvocationData invocationData, @SuppressWarnings("rawtypes") Map parameterMap) {
		// "Actual Path" is copied only when present, so the parameter map never gets a null entry.
		String actualPath = (String) invocationData.get("Actual Path");

		if (actualPath != null) {
			parameterMap.put("Actual Path", actualPath);
		}
	}
}
