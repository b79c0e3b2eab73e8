/*
 * Substitutes request handler values into metric names. formatText reads a map stored in the
 * invocation data under the request handler key and replaces {APP}, {URL} and {Request URI} with
 * its entries. It then hands the map's Parameters sub-map to an angle-bracket scan, which replaces
 * each <name> with the matching parameter value, or with "unknown-name" when no value exists.
 */
package com.dorratra.extensions.mule.formatter;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

public class MuleRequestHandlerReplacer {

    @SuppressWarnings("unused")
	public MuleRequestHandlerReplacer(IAgent agent) {

    }

    /*
     * =================================================================
     * METHODS TO REPLACE PLACEHOLDERS WITH VALUES IN ORIGINAL METRIC TEXT
     * =================================================================
     */
    
    @SuppressWarnings("unchecked")
	public String formatText(String name, InvocationData data) {


        // Precondition: the invocation data holds this map, and the map holds a Parameters entry
        // whenever the name contains <...> placeholders.
        Map<String,Object> map = (Map<String,Object>) data.get("com.dorratra.extensions.mule.requestHandler");
        // Values substituted for <name> placeholders
        Map<String, String> requestMap = (Map<String, String>) map.get("Parameters");

        if (name.contains("{APP}")) {
            String appName = (String) map.get("Application Name");
            name = StringUtils.replace(name, "{APP}",	appName);
        }
        if (name.contains("{URL}")) {
            String url = (String) map.get("Normalized URL");
            name = StringUtils.replace(name, "{URL}", url);
        }
        if (name.contains("{Request URI}")) {
            String url = (String) map.get("Request URI");
            name = StringUtils.replace(name, "{Request URI}", url);
        }  
        name = replaceHeaders(name, requestMap);
        return name;
    }

    private String replaceHeaders(String name,
    		Map<String, String> requestMap) {
        char[] workSequence = name.toCharArray();
        char charToSearch = '<';
        int lastStartPosition = 0;
        name = replaceHeaderValues(name, requestMap, workSequence,
                charToSearch, lastStartPosition);
        return name;
    }

    private String replaceHeaderValues(String name,
    		Map<String, String> requestMap,
            char[] workSequence, char charToSearch, int lastStartPosition) {

        Map<String, String> replacementValues = new HashMap<String, String>();
        // A single pass over a char copy of the still-unchanged name, so the indices found here
        // stay valid for substring; replacements are only applied after the scan. While waiting
        // for '>', a further '<' does not start a new key, so "<a<b>" yields the key "a<b".
        for (int i = 0; i < workSequence.length; i++) {
            char searchChar = workSequence[i];
            if (searchChar == charToSearch) {
                if (charToSearch == '<') {
                    lastStartPosition = i;
                    charToSearch = '>';
                }

                /*
                 * End of a <name> placeholder found
                 */
                else if (charToSearch == '>') {
                    String searchParam = name
                            .substring(lastStartPosition + 1, i);
                    // Each distinct key is looked up only once, even when it appears several times
                    // in the name.
                    if (!replacementValues.containsKey(searchParam)) {
                        String headerParam = requestMap.get(searchParam);
                        // For example, with Parameters {Host=api}, "Req|<Host>|<Id>" becomes
                        // "Req|api|unknown-Id".
                        if (headerParam == null)
                            headerParam = "unknown" + "-" + searchParam;
                        replacementValues.put(searchParam, headerParam);
                    }
                    charToSearch = '<';
                    lastStartPosition = 0;
                }

            }
        }

        // A '<' with no closing '>' produces no key and stays in the name as written.
        for (Map.Entry<String, String> replacementValue : replacementValues
                .entrySet()) {
            name = StringUtils.replace(name,
                    "<" + replacementValue.getKey() + ">",
                    replacementValue.getValue());
        }

        return name;
    }

}
