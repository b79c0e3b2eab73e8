/* Stand-in for a Mule 3 runtime object that the tracers reach by reflection (no Mule runtime can run here): see stubs/README.md. */
package mulestandin.naming;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URI;

import org.mule.api.endpoint.ImmutableEndpoint;

/** An endpoint: its name and address; its protocol is the address's scheme, as its connector's would be. */
public class Endpoint {

	private final String name;
	private final URI address;

	public Endpoint(String name, String address) {
		this.name = name;
		this.address = URI.create(address);
	}

	public String getName() { return name; }
	public String getProtocol() { return address.getScheme(); }
	public String getAddress() { return address.toString(); }

	/** This endpoint as the real Mule type (a real endpoint can't be built without a running Mule): calls go to the methods above. */
	public ImmutableEndpoint asImmutableEndpoint() {
		return (ImmutableEndpoint) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { ImmutableEndpoint.class },
				new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
						return Endpoint.class.getMethod(method.getName(), method.getParameterTypes()).invoke(Endpoint.this, args);
					}
				});
	}
}
