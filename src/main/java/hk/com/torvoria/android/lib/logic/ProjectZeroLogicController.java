/*
 * Holds the signed-in user info, the selected kid, the analytics callback and a login-mode flag in
 * one instance reached through getInstance. AbacusActivityView reads the user info and kid from it
 * when saving app parameters.
 */
package hk.com.torvoria.android.lib.logic;

import hk.com.torvoria.android.lib.data.pz.AnalyticsInterface;
import hk.com.torvoria.android.lib.data.pz.Kid;
import hk.com.torvoria.android.lib.data.pz.UserInfo;

public class ProjectZeroLogicController {
    private static ProjectZeroLogicController instance=null;
    private UserInfo userInfo=null;
    private Kid kid=null;
    private AnalyticsInterface analyticsInterface;
    /**
     * Starts true and this class has no setter for it, so isUsePZLogin always returns true.
     */
    private boolean usePZLogin=true;

    public static ProjectZeroLogicController getInstance(){
        if (ProjectZeroLogicController.instance==null){
            ProjectZeroLogicController.instance=new ProjectZeroLogicController();
        }

        return ProjectZeroLogicController.instance;
    }

    /**
     * Drops only the user info and selected kid; the analytics interface and usePZLogin keep their
     * values.
     */
    public void clearAllSettings(){
        this.userInfo=null;
        this.kid=null;
    }

    public AnalyticsInterface getAnalyticsInterface() {
        return analyticsInterface;
    }

    public Kid getSelectedKid() {
        return kid;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public boolean isUsePZLogin() {
        return usePZLogin;
    }

    public void setAnalyticsInterface(AnalyticsInterface initInterface) {
        this.analyticsInterface = initInterface;
    }

    public void setSelectedKid(Kid kid) {
        this.kid = kid;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }
}
