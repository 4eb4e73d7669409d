// Stand-in for material-about-library (not served; see README "stubs/"): the cards of an about page.
package com.danielstone.materialaboutlibrary.model;

import java.util.ArrayList;
import java.util.List;

public final class MaterialAboutList {

    private final List<MaterialAboutCard> cards;

    private MaterialAboutList(List<MaterialAboutCard> cards) {
        this.cards = cards;
    }

    public List<MaterialAboutCard> getCards() {
        return cards;
    }

    public static final class Builder {
        private final List<MaterialAboutCard> cards = new ArrayList<>();

        public Builder addCard(MaterialAboutCard card) {
            cards.add(card);
            return this;
        }

        public MaterialAboutList build() {
            return new MaterialAboutList(cards);
        }
    }
}
