/* Stand-in for a Mule 3 runtime object that the tracers reach by reflection (no Mule runtime can run here): see stubs/README.md. */
package mulestandin;

/** The API gateway's processor that leads a "proxy" flow. */
public class ProxyRequestHeadersProcessor {
}
