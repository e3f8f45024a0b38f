/*
 * Sets up the provisioning library. initialize initializes the common layer, registers the
 * configuration provider and binds bean names to classes; start starts the common layer. Each of
 * the two runs its body at most once, guarded by a static flag under the class lock, so repeated
 * or concurrent calls return early. start neither checks nor calls initialize. The static setters
 * write endpoint URLs and keys into the persistent UnifiedProvisioningSetting store under fixed
 * string keys.
 */
package com.renratro.android.lib.provisioning;

import android.content.Context;

import com.renratro.android.lib.common.Common;
import com.renratro.android.lib.common.configuration.BeanFactory;
import com.renratro.android.lib.common.configuration.ConfigurationManager;
import com.renratro.android.lib.provisioning.configuration.UnifiedProvisioningConfigurationProvider;
import com.renratro.android.lib.provisioning.sso.SingleSignOnProvider;

public class UnifiedProvisioning {

    //region method

    private static boolean sInitialized;
    /**
     * Tracked apart from sInitialized, so start and initialize can be called in either order.
     */
    private static boolean sStarted;


    public static synchronized void initialize(Context context) {
        if (sInitialized) {
            return;
        }

        // Set before the steps below, so a later call returns early even if one of those steps
        // threw.
        sInitialized = true;

        Common.initialize(context);

        ConfigurationManager.getInstance().addProvider(new UnifiedProvisioningConfigurationProvider());

        // UnifiedRestClient creates a bean by the exact name "UnifiedSessionProvider", passing a
        // Context, and casts the result to UnifiedSessionProvider. Renaming either side, or
        // binding a class without that constructor, breaks session handling.
        BeanFactory.getInstance().put("UnifiedSingleSignOnProvider", SingleSignOnProvider.class);
        BeanFactory.getInstance().put("UnifiedSessionProvider", UnifiedSessionProvider.class);
    }


    public static synchronized void start(Context context) {
        if (sStarted) {
            return;
        }

        sStarted = true;

        Common.start(context);
    }


    /**
     * UnifiedRestClient reads "UnifiedApiKey", "UnifiedCarrierId" and "UnifiedAppName" from
     * ConfigurationManager under these same strings, so keep the key names in step.
     */
    public static void setApiKey(String key) {
        UnifiedProvisioningSetting.getInstance().setValue("UnifiedApiKey", key);
    }


    public static void setCarrierId(String carrierId) {
        UnifiedProvisioningSetting.getInstance().setValue("UnifiedCarrierId", carrierId);
    }


    public static void setAppName(String appName) {
        UnifiedProvisioningSetting.getInstance().setValue("UnifiedAppName", appName);
    }


    /**
     * Setters store values as given, with no format check.
     */
    public static void setAuthenticateUrl(String url) {
        UnifiedProvisioningSetting.getInstance().setValue("UnifiedAuthenticateUrl", url);
    }

    /**
     * The key is "UnifiedAuthenticateRefreshUrl", not one derived from the method name; readers
     * must use this exact string.
     */
    public static void setRefreshUrl(String url) {
        UnifiedProvisioningSetting.getInstance().setValue("UnifiedAuthenticateRefreshUrl", url);
    }

    public static void setApplicationUpdateUrl(String url) {
        UnifiedProvisioningSetting.getInstance().setValue("UnifiedApplicationUpdateUrl", url);
    }
    public static void setAccountDetailsUrl(String url) {
        UnifiedProvisioningSetting.getInstance().setValue("UnifiedAccountDetailsUrl", url);
    }


    /**
     * Stored apart from "UnifiedApiKey", so the single sign-on key and the header API key can
     * differ.
     */
    public static void setSsoApiKey(String key) {
        UnifiedProvisioningSetting.getInstance().setValue("UnifiedSsoApiKey", key);
    }

    public static void setEmailVerificationUrl(String url) {
        UnifiedProvisioningSetting.getInstance().setValue("UnifiedEmailVerificationUrl", url);
    }
    //endregion method


}
