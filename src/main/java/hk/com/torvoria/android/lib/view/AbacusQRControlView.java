/*
 * Holds the state of a QR scanning overlay: a close button, a mode, a scanning ID, a reading flag,
 * a loading dialog and two failure channels. Clicking close reports an empty failure message to
 * the single-scan callback in mode 1 or to the CallbackHandler otherwise, then calls onAction on
 * the handler cast to QrControlListener. Callbacks must be set before a click, or the failure call
 * throws NullPointerException.
 */
package hk.com.torvoria.android.lib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import app.ui.LoadingDialog;
import app.webbridge.CallbackHandler;
import app.webbridge2.QrControlListener;

public class AbacusQRControlView extends RelativeLayout {
	public QrScanCallback scanQrCallBackSingleHandler;
	public CallbackHandler callBackHandler;

	/**
	 * Does nothing when no dialog has been assigned.
	 */
	public void dismissDialog() {
		if (this.loadingDialog != null) {
			this.loadingDialog.dismiss();
		}
	}
	public interface QrScanCallback{
		void onResult(String params);
		void onFailure(String message);
	}
	public interface QRResultListener {
		void onConfirmed(String result);
		void onDialogResult(String result);
	}
	
	public CallbackHandler getCallBackHandler() { return this.callBackHandler; }
	public ImageButtonEx getCloseButton() { return closeButton; }
	public int getCurrentMode(){ return this.currentMode; }
	public boolean getIsReading(){ return reading; }
	public QrScanCallback getScanQRCallBackSingleHandler(){ return scanQrCallBackSingleHandler; }
	public String getScanningID(){ return scanningID ; }

	
	/**
	 * No methods; setCloseButtonActionHandler casts the handler to QrControlListener, so callers
	 * must pass one.
	 */
	public interface CloseButtonHandler {
	}
	/**
	 * Passed as the ID to CallbackHandler.onFailure when close is clicked outside mode 1.
	 */
	public String scanningID = "0";
	public boolean reading = false;
	public ImageButtonEx closeButton = null;
	public void setCallBackHandler(CallbackHandler handler) { this.callBackHandler  = handler; }

	
	/**
	 * The failure is reported before onAction runs, and a null handler skips both. Example: with
	 * the defaults (mode 2, ID "0"), a click calls callBackHandler.onFailure("0", "") and then
	 * onAction.
	 */
	public void setCloseButtonActionHandler(final CloseButtonHandler handler) {
		closeButton.setOnClickListener(new OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	if (handler != null) {		    		
		    		String message = "";
		    		// mode 1 is a single scan, otherwise a background scan
		    		if(currentMode == 1){
		    			scanQrCallBackSingleHandler.onFailure(message);
		    		}else{
						callBackHandler.onFailure(scanningID, message);
		    		}
	    			((QrControlListener)handler).onAction();
		    	}
		    	
		    }
		});
	}
	public void setCloseButtonVisible(boolean visible) {
		closeButton.setVisibility((visible) ? View.VISIBLE : View.INVISIBLE);
	}
	/**
	 * Defaults to 2, so close reports through callBackHandler until mode 1 is set.
	 */
	public int currentMode = 2;
	public void setCurrentMode(int mode){ this.currentMode = mode; }
	public void setReading(boolean flag){ this.reading = flag; }
	public void setScanQRCodeCallBackSingleHandler(QrScanCallback handler){ this.scanQrCallBackSingleHandler = handler;}
	public void setScanningID(String scanningID){ this.scanningID = scanningID; }
	
	
	public LoadingDialog loadingDialog;
	public AbacusQRControlView(Context context) {
		super(context);
		
	}
	
	public AbacusQRControlView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public AbacusQRControlView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
