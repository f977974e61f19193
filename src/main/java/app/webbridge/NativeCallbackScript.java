/*
 * Holds one request's callback id and raw request, and builds the JavaScript that returns a reply
 * to the page. The useAbacusNative flag chooses one of two delivery scripts, and both embed values
 * through jsString.
 */
package app.webbridge;

import com.google.gson.reflect.TypeToken;

import biz.source_code.base64Coder.Base64Coder;

import java.lang.reflect.Type;
import java.util.HashMap;

public class NativeCallbackScript {
    /**
     * A Gson TypeToken Type for turning JSON into a HashMap of String to String.
     */
    public final static Type mapType = new TypeToken<HashMap<String, String>>(){}.getType();

    public final boolean useAbacusNative;
    public final String callbackId;
    public final String nativeRequest;

    public NativeCallbackScript ( String callbackId, String nativeRequest, boolean useAbacusNative ) {
        this.useAbacusNative = useAbacusNative;
        this.callbackId = callbackId;
        this.nativeRequest = nativeRequest;
    }

    /**
     * The response must be non-null, because trim runs before jsString's null check.
     */
    public static String respondScript ( String response ) {
        return "if ( document.getElementById(\"nativeRespond\") ) { "
                + "document.getElementById(\"nativeRespond\").innerHTML = \""
                + jsString(response.trim()) + "\"; } ";
    }

    /**
     * Escapes the characters that would end or break a quoted JavaScript literal; for example, a"b
     * followed by a newline becomes a\"b\n. A null value gives an empty string.
     */
    public static String jsString ( String value ) {
        if ( value == null ) {
            return "";
        }
        StringBuilder sb = new StringBuilder(value.length() + 16);
        for ( int i = 0; i < value.length(); i++ ) {
            char c = value.charAt(i);
            switch ( c ) {
                case '\\': sb.append("\\\\"); break;
                case '"': sb.append("\\\""); break;
                case '\'': sb.append("\\'"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\u2028': sb.append("\\u2028"); break;
                case '\u2029': sb.append("\\u2029"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    public String buildCallbackScript ( String errorMessage, String response ) {
        if ( this.useAbacusNative ) {
            // The error message is Base64-encoded instead of escaped, so it needs no escaping
            // inside the quotes.
            return "if (window && window.AbacusNative && window.AbacusNative.nativeCallBack) { "
                    + "AbacusNative.nativeCallBack(\"" + jsString(this.callbackId) + "\", \"" + Base64Coder.encodeString(errorMessage) + "\", \"" + jsString(response.trim()) + "\"); }";
        } else {
            // On this path the callback receives only the id, and the response travels through the
            // nativeRespond element's content.
            return NativeCallbackScript.respondScript(response)
                    + "if (window && window.nativeCallBack) { nativeCallBack(\"" + jsString(this.callbackId) + "\"); }";
        }
    }

}
