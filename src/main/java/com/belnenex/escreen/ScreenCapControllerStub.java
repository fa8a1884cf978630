/*
 * The Binder side of the controller. It unpacks incoming transactions by code and calls the
 * matching IScreenCapController method on the subclass. Replies follow the usual AIDL layout: an
 * exception marker, then any result. attachInterface lets callers in the same process get this
 * object back from queryLocalInterface and call it directly.
 */
package com.belnenex.escreen;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class ScreenCapControllerStub extends Binder implements IScreenCapController {

	/**
	 * Token that callers must write first; enforceInterface rejects transactions carrying any
	 * other token.
	 */
	private static final String DESCRIPTOR = "com.belnenex.escreen.ScreenCapController";

	static final int TRANSACTION_isRunning = 1;
	static final int TRANSACTION_startCapture = 2;
	static final int TRANSACTION_stopCapture = 3;
	static final int TRANSACTION_setQuality = 4;
	static final int TRANSACTION_getQuality = 5;
	
	/**
	 * Construct the stub and attach it to the interface.
	 */
	public ScreenCapControllerStub() {
		this.attachInterface(this, DESCRIPTOR);
	}
	
	public IBinder asBinder() {
		return this;
	}

	public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
			throws RemoteException {
		switch (code) {
		case INTERFACE_TRANSACTION: {
			reply.writeString(DESCRIPTOR);
			return true;
		}
		case TRANSACTION_setQuality: {
			data.enforceInterface(DESCRIPTOR);
			int _arg0;
			_arg0 = data.readInt();
			this.setQuality(_arg0);
			reply.writeNoException();
			return true;
		}

		case TRANSACTION_isRunning: {
			data.enforceInterface(DESCRIPTOR);
			boolean _result = this.isRunning();
			reply.writeNoException();
			// Booleans travel as an int, 1 for true and 0 for false.
			reply.writeInt(_result ? 1 : 0);
			return true;
		}

		case TRANSACTION_startCapture: {
			data.enforceInterface(DESCRIPTOR);
			this.startCapture();
			reply.writeNoException();
			return true;
		}

		case TRANSACTION_stopCapture: {
			data.enforceInterface(DESCRIPTOR);
			this.stopCapture();
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_getQuality: {
			data.enforceInterface(DESCRIPTOR);
			int _result = this.getQuality();
			reply.writeNoException();
			reply.writeInt(_result);
			return true;
		}

		}
		// Unknown codes fall back to Binder's default handling.
		return super.onTransact(code, data, reply, flags);
	}

}
