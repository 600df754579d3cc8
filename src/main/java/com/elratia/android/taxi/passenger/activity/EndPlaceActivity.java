/*
 * Picks a taxi destination through the shared place picker and turns the pick into a current order
 * that starts at the current address. The order is sent on a background thread over the location
 * service's socket. The outcome comes back through handler to handleMessage, which closes the
 * progress dialog and either returns RESULT_OK or shows a toast.
 */
package com.elratia.android.taxi.passenger.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.elratia.android.socket.RenrenSocket;
import com.elratia.android.socket.ThreadManager;
import com.elratia.android.taxi.passenger.R;
import com.elratia.android.taxi.passenger.entity.AddressInfo;
import com.elratia.android.taxi.passenger.entity.Passenger;
import com.elratia.android.taxi.passenger.entity.TaxiOrder;
import com.elratia.android.taxi.passenger.service.ServiceBdLocation;

import java.net.Socket;
import java.util.List;

/**
 * Destination of a taxi called now (HomeActivity, request 903). The picked place becomes the
 * end of a new current order that starts at MyApp's current address; the order is uploaded on
 * the order socket (as HomeActivity.voiceOrderSubmit does, control code "00") and RESULT_OK
 * sends the caller to the waiting screen. The "carCode" extra (a plate asked for; HomeActivity
 * passes null, its request 902 that would carry one is never started) is not used: the order
 * has no setter for its plate.
 */
public class EndPlaceActivity extends PlacePickerActivity implements Handler.Callback {

	/**
	 * Codes the upload thread posts to handleMessage.
	 */
	private static final int UPLOADED = 1;
	private static final int UPLOAD_FAILED = 2;

	private ProgressDialog dialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Assigned after super.onCreate because the base class never sets handler, and the upload
		// thread posts to it.
		handler = new Handler(this);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.end_place;
	}

	@Override
	protected List<AddressInfo> getKnownPlaces() {
		// Saved addresses followed by the locally stored "endAddr" entries.
		return savedPlaces(myApp.getLocalAddress("endAddr"));
	}

	@Override
	protected void onPlacePicked(String name, String lati, String longi) {
		AddressInfo start = myApp.getCurAddressInfo();
		// Without a start address that has both coordinates, no order is built and the picker
		// stays open.
		if (start == null || start.getLati() == null || start.getLongi() == null) {
			myApp.displayToast("尚未获取到您的位置。");
			return;
		}
		// Reset before reading so the fields set below go into the new current order rather than a
		// leftover one.
		myApp.setCurTaxiOrder(null);
		final TaxiOrder taxiOrder = myApp.getCurTaxiOrder();
		taxiOrder.setStartAddr(start.getName());
		taxiOrder.setStartLat(start.getLati());
		taxiOrder.setStartLng(start.getLongi());
		taxiOrder.setEndAddr(name);
		taxiOrder.setEndLat(lati);
		taxiOrder.setEndLng(longi);
		taxiOrder.setType("p");
		myApp.setCurTaxiOrder(taxiOrder);

		dialog = ProgressDialog.show(this, null, "正在发送订单…");
		new Thread(new Runnable() {
			public void run() {
				boolean sent = false;
				ThreadManager threadManager = ServiceBdLocation.getSocketThreadManager();
				Passenger passenger = myApp.getCurPassenger();
				// A missing socket manager, passenger or socket counts as a failure, so a message
				// is always posted and the dialog always closes.
				if (threadManager != null && passenger != null) {
					Socket socket = threadManager.getSocket();
					if (socket != null) {
						sent = RenrenSocket.uploadOrder(socket, taxiOrder, passenger, "00", myApp);
					}
				}
				Message msg = new Message();
				msg.what = sent ? UPLOADED : UPLOAD_FAILED;
				handler.sendMessage(msg);
			}
		}).start();
	}

	@Override
	public boolean handleMessage(Message msg) {
		// The dialog is closed before either outcome is shown.
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
		// On failure the picker stays open so the user can pick again.
		if (msg.what == UPLOADED) {
			setResult(RESULT_OK);
			finish();
		} else if (msg.what == UPLOAD_FAILED) {
			myApp.displayToast("订单发送失败，请重试。");
		}
		return false;
	}
}
