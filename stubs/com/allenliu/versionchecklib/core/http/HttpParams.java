/*
 * Stand-in for versionchecklib (not served): the parameters sent with the version request.
 */
package com.allenliu.versionchecklib.core.http;

import java.util.LinkedHashMap;

public class HttpParams extends LinkedHashMap<String, Object> {
}
