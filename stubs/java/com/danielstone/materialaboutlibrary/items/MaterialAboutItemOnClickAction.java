// Stand-in for material-about-library (not served; see README "stubs/"): what a row does on tap.
package com.danielstone.materialaboutlibrary.items;

public interface MaterialAboutItemOnClickAction {
    void onClick();
}
