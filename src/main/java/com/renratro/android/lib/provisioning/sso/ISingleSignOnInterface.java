/*
 * Defines a Binder IPC contract with one call, create(apiKey), which returns a SingleSignOn or
 * null across process boundaries. Stub is the receiving side: it unpacks the key, calls the
 * implementer's create, and writes a presence flag followed by the parcelled result. Proxy is the
 * calling side and mirrors that exact layout. asInterface picks between the two, so both sides
 * must agree on DESCRIPTOR and on the flag-then-fields order.
 */
package com.renratro.android.lib.provisioning.sso;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface ISingleSignOnInterface extends IInterface {
	SingleSignOn create(String apiKey) throws RemoteException;

	public static abstract class Stub extends Binder implements
			ISingleSignOnInterface {
		private static final String DESCRIPTOR = "com.renratro.android.lib.provisioning.sso.ISingleSignOnInterface";
		static final int TRANSACTION_create = 1;

		public Stub() {
			// Registering the descriptor lets queryLocalInterface find this object when the caller
			// is in the same process, which skips the proxy.
			this.attachInterface(this, DESCRIPTOR);
		}

		public static ISingleSignOnInterface asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iface = obj.queryLocalInterface(DESCRIPTOR);
			if (iface != null && iface instanceof ISingleSignOnInterface) {
				return ((ISingleSignOnInterface) iface);
			}
			// A binder from another process is wrapped so that calls are marshalled through
			// transact.
			return new Proxy(obj);
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			switch (code) {
			case TRANSACTION_create:
				// Rejects parcels whose interface token does not match DESCRIPTOR, which
				// Proxy.create writes first.
				data.enforceInterface(DESCRIPTOR);
				String apiKey = data.readString();
				SingleSignOn result = create(apiKey);
				reply.writeNoException();
				// Writes 1 before the fields, or 0 alone for null. Proxy.create reads this int to
				// decide whether to unparcel.
				if (result != null) {
					reply.writeInt(1);
					result.writeToParcel(reply,
							Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				} else {
					reply.writeInt(0);
				}
				return true;
			// Answers the framework's descriptor query.
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;
			default:
				return super.onTransact(code, data, reply, flags);
			}
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		private static class Proxy implements ISingleSignOnInterface {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			@Override
			public SingleSignOn create(String apiKey) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(apiKey);
					mRemote.transact(TRANSACTION_create, data, reply, 0);
					// Rethrows an exception the remote side recorded in place of writeNoException.
					reply.readException();
					if (reply.readInt() != 0) {
						return SingleSignOn.CREATOR.createFromParcel(reply);
					} else {
						return null;
					}
				} finally {
					// Both parcels are recycled even when transact or unparcelling throws.
					reply.recycle();
					data.recycle();
				}
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}
		}
	}
}
