/*
 * Pairs the PC and mobile page types with the codes "1" and "2" and lowercase labels.
 */
package kd.bos.login.enums;

public enum HtmlTypeEnum {
    PC("1","pc"),
    MOBILE("2","mobile");

    private String code;
    private String desc;

    private HtmlTypeEnum(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }
}
