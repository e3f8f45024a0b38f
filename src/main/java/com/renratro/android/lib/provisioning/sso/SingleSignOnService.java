package com.renratro.android.lib.provisioning.sso;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.renratro.android.lib.common.configuration.BeanFactory;

public class SingleSignOnService extends Service {
	private final SingleSignOnInterface mBinder = new SingleSignOnInterface();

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
				stopSelf();
			}
		}
	}
}
