/*
 * Maps four authentication methods to a string code ("1" to "4") and a lowercase description.
 * getAuthMethod scans the constants in declaration order and returns the one whose code equals the
 * argument. It returns null when nothing matches, including for a null argument, because the
 * comparison calls equals on the constant's code.
 */
package kd.bos.session;

public enum AuthMethodEnum {
    AUTH_CODE("1", "auth_code"),
    GUEST_AUTH_CODE("2", "guest_auth_code"),
    GUEST_KDEDCBA("3", "guest_kdedcba"),
    AUTH_CODE_API("4", "auth_code_api");

    private final String code;
    private final String desc;

    AuthMethodEnum(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    public static AuthMethodEnum getAuthMethod(String code) {
        for (AuthMethodEnum authMethodEnum : AuthMethodEnum.values()) {
            if (authMethodEnum.code.equals(code)) {
                return authMethodEnum;
            }
        }
        return null;
    }
}
