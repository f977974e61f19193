/*
 * Child profile record; Gson serializes its public fields by name when AbacusActivityView saves
 * app parameters.
 */
package hk.com.torvoria.android.lib.data.pz;

public class Kid {
    public int userUID;
    public String birthday;
    public String engName;
    public String chiName;
    public String gender;
    public boolean readingPen;
    public String profileServerPath;
    public String profileLocalPath;
    public String profile;
}
