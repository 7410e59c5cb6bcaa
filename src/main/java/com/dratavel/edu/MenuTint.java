/*
 * Builder that records an optional colour and alpha; apply then walks the menu recursively, giving
 * each icon its own mutable copy before changing it. A colour is drawn with SRC_IN, which keeps
 * the icon's shape and replaces its colours; a value left unset leaves that property untouched.
 */
package com.dratavel.edu;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;

import com.dratavel.lib.diag.Logger;

/**
 * Tints the icons of a menu, e.g. MenuTint.on(menu).setMenuItemIconColor(c).setMenuItemIconAlpha(204).apply(this).
 */
public class MenuTint {
    private static final String mClass = "MenuTint";

    private final Menu mMenu;
    /**
     * Boxed so null can mean not set.
     */
    private Integer mIconColour;
    private Integer mIconAlpha;

    private MenuTint(Menu menu) {
        mMenu = menu;
    }

    public static MenuTint on(Menu menu) {
        return new MenuTint(menu);
    }

    public MenuTint setMenuItemIconColor(int colour) {
        mIconColour = colour;
        return this;
    }

    // 0..255
    public MenuTint setMenuItemIconAlpha(int alpha) {
        mIconAlpha = alpha;
        return this;
    }

    public void apply(Activity activity) {
        Logger logger = new Logger(mClass, "apply");
        // A null menu only logs a warning and changes nothing.
        if (mMenu == null) {
            logger.warn("No menu for " + activity);
            return;
        }
        tint(mMenu);
    }

    // Items of sub-menus are tinted too
    private void tint(Menu menu) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            Drawable icon = item.getIcon();
            if (icon != null) {
                // mutate gives this icon its own state; without it the filter would reach every
                // drawable sharing that constant state.
                icon = icon.mutate();
                if (mIconColour != null) icon.setColorFilter(mIconColour, PorterDuff.Mode.SRC_IN);
                if (mIconAlpha != null) icon.setAlpha(mIconAlpha);
                item.setIcon(icon);
            }
            if (item.hasSubMenu()) tint(item.getSubMenu());
        }
    }
}
