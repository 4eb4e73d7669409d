// Stand-in for material-about-library (not served; see README "stubs/"): a card of rows with an
// optional title.
package com.danielstone.materialaboutlibrary.model;

import com.danielstone.materialaboutlibrary.items.MaterialAboutActionItem;

import java.util.ArrayList;
import java.util.List;

public final class MaterialAboutCard {

    private final int titleRes;
    private final boolean outline;
    private final List<MaterialAboutActionItem> items;

    private MaterialAboutCard(Builder b) {
        titleRes = b.titleRes;
        outline = b.outline;
        items = b.items;
    }

    public int getTitleRes() {
        return titleRes;
    }

    public boolean isOutline() {
        return outline;
    }

    public List<MaterialAboutActionItem> getItems() {
        return items;
    }

    public static final class Builder {
        private int titleRes;
        private boolean outline = true;
        private final List<MaterialAboutActionItem> items = new ArrayList<>();

        /**
         * Only a string resource can be a title here; the library's builder also takes a
         * CharSequence.
         */
        public Builder title(int titleRes) {
            this.titleRes = titleRes;
            return this;
        }

        public Builder outline(boolean outline) {
            this.outline = outline;
            return this;
        }

        public Builder addItem(MaterialAboutActionItem item) {
            items.add(item);
            return this;
        }

        public MaterialAboutCard build() {
            return new MaterialAboutCard(this);
        }
    }
}
