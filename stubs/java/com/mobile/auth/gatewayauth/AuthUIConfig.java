/*
 * Stand-in for Aliyun one-key login's AuthUIConfig (com.mobile.auth.gatewayauth): the look of
 * PhoneNumberAuthHelper's login page. The stand-in's page is a dialog with the registered layout,
 * the masked number and the login button, centred at their default size; it has no nav bar, logo,
 * slogan, switch-account link, checkbox, privacy line or page animations. Setters for those, and
 * for positions and the button's size, are accepted and ignored.
 */
package com.mobile.auth.gatewayauth;

public class AuthUIConfig {

    final String mPageBackgroundPath;
    final int mDialogWidth;
    final int mDialogHeight;
    final boolean mDialogBottom;
    final int mNumberSize;
    final String mLogBtnBackgroundPath;
    final String mLogBtnText;
    final int mLogBtnTextColor;

    private AuthUIConfig(Builder b) {
        mPageBackgroundPath = b.mPageBackgroundPath;
        mDialogWidth = b.mDialogWidth;
        mDialogHeight = b.mDialogHeight;
        mDialogBottom = b.mDialogBottom;
        mNumberSize = b.mNumberSize;
        mLogBtnBackgroundPath = b.mLogBtnBackgroundPath;
        mLogBtnText = b.mLogBtnText;
        mLogBtnTextColor = b.mLogBtnTextColor;
    }

    public static class Builder {
        private String mPageBackgroundPath;
        private int mDialogWidth;
        private int mDialogHeight;
        private boolean mDialogBottom;
        private int mNumberSize = 20;
        private String mLogBtnBackgroundPath;
        private String mLogBtnText = "一键登录";
        private int mLogBtnTextColor = 0xFF000000;

        /** Name of a drawable used as the dialog's background. */
        public Builder setPageBackgroundPath(String path) { mPageBackgroundPath = path; return this; }

        /** Dialog width in dp; 0 leaves the default. */
        public Builder setDialogWidth(int dp) { mDialogWidth = dp; return this; }

        /** Dialog height in dp; 0 leaves the default. */
        public Builder setDialogHeight(int dp) { mDialogHeight = dp; return this; }

        /** true puts the dialog at the bottom of the screen, false centres it. */
        public Builder setDialogBottom(boolean bottom) { mDialogBottom = bottom; return this; }

        public Builder setAuthPageActIn(String enterAnim, String exitAnim) { return this; }

        public Builder setAuthPageActOut(String enterAnim, String exitAnim) { return this; }

        public Builder setNavHidden(boolean hidden) { return this; }

        public Builder setCheckboxHidden(boolean hidden) { return this; }

        public Builder setLogoHidden(boolean hidden) { return this; }

        public Builder setSloganHidden(boolean hidden) { return this; }

        public Builder setSwitchAccHidden(boolean hidden) { return this; }

        public Builder setNumberLayoutGravity(int gravity) { return this; }

        public Builder setNumFieldOffsetY(int dp) { return this; }

        /** Text size of the masked number, in sp. */
        public Builder setNumberSize(int sp) { mNumberSize = sp; return this; }

        /** Name of a drawable used as the login button's background. */
        public Builder setLogBtnBackgroundPath(String path) { mLogBtnBackgroundPath = path; return this; }

        public Builder setLogBtnLayoutGravity(int gravity) { return this; }

        public Builder setLogBtnOffsetY(int dp) { return this; }

        public Builder setLogBtnWidth(int dp) { return this; }

        public Builder setLogBtnHeight(int dp) { return this; }

        public Builder setLogBtnText(String text) { mLogBtnText = text; return this; }

        public Builder setLogBtnTextColor(int color) { mLogBtnTextColor = color; return this; }

        public Builder setProtocolGravity(int gravity) { return this; }

        public Builder setPrivacyOffsetY_B(int dp) { return this; }

        public Builder setAppPrivacyOne(String name, String url) { return this; }

        public Builder setAppPrivacyColor(int baseColor, int linkColor) { return this; }

        public Builder setVendorPrivacyPrefix(String prefix) { return this; }

        public Builder setVendorPrivacySuffix(String suffix) { return this; }

        public AuthUIConfig create() {
            return new AuthUIConfig(this);
        }
    }
}
