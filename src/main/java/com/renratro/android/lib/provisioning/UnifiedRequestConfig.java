/*
 * Plain data holders for provisioning requests: request-type string constants plus one mutable
 * config class per operation. Callers fill in the public fields before passing a config on. String
 * fields start as null. Every extras map is final and created empty, so callers add entries rather
 * than replace the map. AuthenticateConfig has the widest field set and carries its own
 * requestType string.
 */
package com.renratro.android.lib.provisioning;

import java.util.HashMap;
import java.util.Map;

public class UnifiedRequestConfig {

    /**
     * Constant names and string values differ in places, for example ChangePassword is
     * "CHANGE_PASSWORD_OTP_VALIDATE" and VerifyEmail is "FORGOT_USERNAME_OTP_VALIDATE". Match on
     * the string value, not the constant name.
     */
    public static final class RequestType {
        public static final String Auto = "AUTO";
        public static final String SingleSignOn = "SSO";
        public static final String SubscriberAssociate = "SUBSCRIBER_ASSOCIATE";
        public static final String SubscriberAssociateValidate = "SUBSCRIBER_ASSOCIATE_VALIDATE";
        public static final String Email = "EMAIL";
        public static final String ForgotPassword = "FORGOT_PASSWORD";
        public static final String ChangePassword = "CHANGE_PASSWORD_OTP_VALIDATE";
        public static final String ForgotUsername = "FORGOT_USERNAME";
        public static final String VerifyEmail = "FORGOT_USERNAME_OTP_VALIDATE";
        public static final String Mdn = "MDN";
        public static final String MdnOtp = "MDN_OTP";
        public static final String MdnOtpValidate = "MDN_OTP_VALIDATE";
        public static final String EmailAssociate = "EMAIL_ASSOCIATE";
        public static final String AppSetupCompleted = "APP_SETUP_COMPLETED";
    }

    public static class SsoConfig {
        /**
         * Capacity 0 keeps unused maps small; the table is allocated on the first put. The final
         * field means callers change the contents and never swap the map.
         */
        public final Map<String, Object> applicationExtras = new HashMap<>(0);
        public final Map<String, Object> assetExtras = new HashMap<>(0);

        public String handshakeToken;
        public String identification;
        public String password;
    }

    public static class ForgotUsernameConfig {
        public String identification;
        public String phoneNumber;
    }

    /**
     * Same identification and phone fields as ForgotUsernameConfig, plus a customerExtras map.
     */
    public static class VerifyEmailConfig {
        public final Map<String, Object> customerExtras = new HashMap<>(0);

        public String identification;
        public String phoneNumber;
    }

    /**
     * Only a phone number and asset extras; no identification field.
     */
    public static class OtpConfig {
        public final Map<String, Object> assetExtras = new HashMap<>(0);

        public String phoneNumber;
    }

    public static class CheckEmailStatusConfig {
        public String identification;
    }

    public static class AssociateSubscriberConfig {
        public String phoneNumber;
    }

    /**
     * Pairs the code with the phone number; AssociateSubscriberConfig carries only the phone
     * number.
     */
    public static class ValidateSubscriberConfig {
        public String otpCode;
        public String phoneNumber;
    }

    public static class ForgotPasswordConfig {
        public String identification;
    }

    public static class AssociateCustomerConfig {
        public final Map<String, Object> customerExtras = new HashMap<>(0);

        public String identification;
        public String password;
    }

    /**
     * Combines fields seen across the other configs: four separate extras maps plus credentials,
     * phone, display name and handshake token.
     */
    public static class AuthenticateConfig {
        public final Map<String, Object> customerExtras = new HashMap<>(0);
        public final Map<String, Object> accountExtras = new HashMap<>(0);
        public final Map<String, Object> assetExtras = new HashMap<>(0);
        public final Map<String, Object> applicationExtras = new HashMap<>(0);

        public String displayName;
        public String handshakeToken;
        public String identification;
        public String password;
        public String phoneNumber;
        /**
         * A free-form string, not checked against RequestType; it stays null unless set.
         */
        public String requestType;
    }

    /**
     * Only display name and asset extras.
     */
    public static class AssetUpdateConfig {
        public final Map<String, Object> assetExtras = new HashMap<>(0);

        public String displayName;
    }

    /**
     * Only a handshake token and application extras; AppSetupCompletedConfig below carries the
     * token alone.
     */
    public static class ApplicationUpdateConfig {
        public final Map<String, Object> applicationExtras = new HashMap<>(0);

        public String handshakeToken;
    }

    public static class AppSetupCompletedConfig {
        public String handshakeToken;
    }
}
