/*
 * Keeps the single Application in a static field and, when the process starts, readies the app's
 * singletons in a fixed order before any screen runs.
 */
package com.solmerex.app;

import android.app.Application;

import com.solmerex.app.model.XLModelDataInterface;
import com.solmerex.business.manager.loginmanager.LoginAccountInfo;
import com.solmerex.business.manager.loginmanager.LoginManager;
import com.solmerex.business.manager.webservice.AuthorizeManager;
import com.solmerex.business.manager.webservice.NewDownloadDataManager;

/**
 * The app's Application (named in AndroidManifest.xml). The managers take their context from
 * getInstance(); onCreate hands it to the parts that broadcast their replies and creates the
 * account info that the static switch getters read.
 */
public class XLApplication extends Application {

	private static XLApplication instance;

	public static XLApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before any manager is touched: DBManager's constructor reads its context through
		// getInstance(), which returns null until this line has run.
		instance = this;
		LoginAccountInfo.getInstance();
		XLModelDataInterface.getInstance().init(this);
		AuthorizeManager.getInstance().init(this);
		NewDownloadDataManager.getInstance().init(this);
		LoginManager.getInstance().init(this);
	}
}
