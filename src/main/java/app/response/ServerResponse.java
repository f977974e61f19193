/*
 * Turns a markup server reply into a key/value map, or throws when the reply holds an exception
 * element. Each responseresult element adds the text content of its first key and first value
 * child to the shared results map.
 */
package app.response;

import java.util.HashMap;
import java.util.List;

import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.Source;

public class ServerResponse {

    public final HashMap<String, String> results = new HashMap<>();

    public ServerResponse () {

    }

    public static ServerResponse parse(String data) throws Exception {
        Source src = new Source(data);

        // The first exception element wins over any results, and its full markup, tags included,
        // becomes the thrown message.
        List<Element> elements = src.getAllElements("exception");
        ServerResponse response = new ServerResponse();
        if ( elements != null && !elements.isEmpty() ) {
            Element element = elements.get(0);
            throw new Exception( element.toString() );
        }
        elements = src.getAllElements("responseresult");
        if ( elements != null ) {
            for (Element element : elements) {
                List<Element> key = element.getAllElements("key");
                List<Element> value = element.getAllElements("value");

                // get(0) throws when a responseresult lacks a key or value child; any extra
                // children are ignored.
                Element keyElm = key.get(0);
                Element valElm = value.get(0);
                String key_str = keyElm.getContent().toString();
                String val_str = valElm.getContent().toString();

                // A repeated key overwrites the earlier value, so the last matching responseresult
                // wins.
                response.results.put( key_str, val_str );
            }
        }
        return response;
    }

}
