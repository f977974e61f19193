/*
 * Plain data holder pairing a header with its content text.
 */
package hk.com.torvoria.android.lib.data.pz;

public class Headline {
    public String header;
    public String content;
}
