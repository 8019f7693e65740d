/** Stand-in for the operator's desktop-link provider behind Game.linkProvider: this build has no desktop link. */
package com.fs.arpg;

/**
 * MainMenuScreen asks isDesktopLink() first and uses the name and the link only when it is true,
 * so the login panel falls back to Game.defaultLinkName and Game.loginUrl.
 */
public class LinkProvider {

    /** There is no desktop link. */
    public boolean isDesktopLink() {
        return false;
    }

    /** No desktop link, so no name. */
    public String desktopLinkName() {
        return "";
    }

    /** No desktop link, so no address. */
    public String desktopLink() {
        return "";
    }
}
