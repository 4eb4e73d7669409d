// Stand-in for material-about-library (not served; see README "stubs/"): a row with icon, text,
// sub text and a tap action. Texts are given as strings or string resources.
package com.danielstone.materialaboutlibrary.items;

import android.content.Context;

public final class MaterialAboutActionItem {

    private final CharSequence text;
    private final int textRes;
    private final CharSequence subText;
    private final int subTextRes;
    private final int icon;
    private final MaterialAboutItemOnClickAction onClickAction;

    private MaterialAboutActionItem(Builder b) {
        text = b.text;
        textRes = b.textRes;
        subText = b.subText;
        subTextRes = b.subTextRes;
        icon = b.icon;
        onClickAction = b.onClickAction;
    }

    /**
     * Resolves a text resource here with the context given; the library's getText takes no context
     * and leaves the resource id to getTextRes.
     */
    public CharSequence getText(Context context) {
        return textRes != 0 ? context.getText(textRes) : text;
    }

    public CharSequence getSubText(Context context) {
        return subTextRes != 0 ? context.getText(subTextRes) : subText;
    }

    public int getIcon() {
        return icon;
    }

    public MaterialAboutItemOnClickAction getOnClickAction() {
        return onClickAction;
    }

    public static final class Builder {
        private CharSequence text;
        private int textRes;
        private CharSequence subText;
        private int subTextRes;
        private int icon;
        private MaterialAboutItemOnClickAction onClickAction;

        public Builder text(CharSequence text) {
            this.text = text;
            textRes = 0;
            return this;
        }

        public Builder text(int textRes) {
            return textRes(textRes);
        }

        public Builder textRes(int textRes) {
            this.textRes = textRes;
            return this;
        }

        public Builder subText(CharSequence subText) {
            this.subText = subText;
            subTextRes = 0;
            return this;
        }

        public Builder subTextRes(int subTextRes) {
            this.subTextRes = subTextRes;
            return this;
        }

        public Builder icon(int icon) {
            this.icon = icon;
            return this;
        }

        public Builder setOnClickAction(MaterialAboutItemOnClickAction onClickAction) {
            this.onClickAction = onClickAction;
            return this;
        }

        public MaterialAboutActionItem build() {
            return new MaterialAboutActionItem(this);
        }
    }
}
