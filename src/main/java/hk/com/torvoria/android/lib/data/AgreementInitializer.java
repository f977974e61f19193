/*
 * One-method callback told whether accepting the agreement requires a reload.
 */
package hk.com.torvoria.android.lib.data;

public interface AgreementInitializer {
    public void acceptAgreement(boolean needReload);
}
