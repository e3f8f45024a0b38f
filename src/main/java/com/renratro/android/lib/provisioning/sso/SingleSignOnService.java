package com.renratro.android.lib.provisioning.sso;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.renratro.android.lib.common.Common;
import com.renratro.android.lib.common.configuration.BeanFactory;

/**
 * Endpoint other apps bind to by this class name.
 */
public class SingleSignOnService extends Service {
	private final SingleSignOnInterface mBinder = new SingleSignOnInterface();

	/**
	 * A partner's bind may start this process before any module ran, so the library and the
	 * provider bean are set up here when missing.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		Common.initialize(this);
		if (BeanFactory.getInstance().opt("UnifiedSingleSignOnProvider") == null)
			BeanFactory.getInstance().put("UnifiedSingleSignOnProvider", SingleSignOnProvider.class);
	}

	@Override
	public IBinder onBind(Intent i) {
		return mBinder;
	}

	private class SingleSignOnInterface extends ISingleSignOnInterface.Stub {
		@Override
		public SingleSignOn create(String apiKey) throws RemoteException {
			try {
				BeanFactory factory = BeanFactory.getInstance();
				SingleSignOnProvider provider = (SingleSignOnProvider) factory.create("UnifiedSingleSignOnProvider");
				return provider.create(apiKey);
			} finally {
				// The service stops itself after every request, whether create returned or threw.
				stopSelf();
			}
		}
	}
}
