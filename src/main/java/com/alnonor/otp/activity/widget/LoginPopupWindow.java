/*
 * Builds the drop-down menu from popup_menu, hands every item the same click listener and hides
 * items by screen type before sizing the window. The caller's listener tells items apart by view
 * id, so ITEM_IDS must match ids in the layout.
 */
package com.alnonor.otp.activity.widget;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;

import com.alnonor.otp.activity.R;

/**
 * Menu popup of the login ("login") and token ("otp") screens. The login screen shows only the
 * about item.
 */
public class LoginPopupWindow extends PopupWindow {

    private static final int[] ITEM_IDS = { R.id.ll_popmenu_pin, R.id.ll_popmenu_hpwd,
            R.id.ll_popmenu_login, R.id.ll_popmenu_token, R.id.ll_popmenu_unbind,
            R.id.ll_popmenu_about };

    public LoginPopupWindow(Activity activity, View.OnClickListener listener, int width,
            int height, String type) {
        super(activity);
        View menuView = LayoutInflater.from(activity).inflate(R.layout.popup_menu, null);
        // Each id is looked up in the inflated layout, so an id missing from popup_menu yields
        // null and the listener call throws.
        for (int id : ITEM_IDS) {
            View item = menuView.findViewById(id);
            item.setOnClickListener(listener);
            // Type "login" hides all but about; any other type, null included, leaves all six
            // shown.
            if ("login".equals(type) && id != R.id.ll_popmenu_about) {
                item.setVisibility(View.GONE);
            }
        }
        setContentView(menuView);
        setWidth(width);
        setHeight(height);
        // A transparent background keeps the layout's own look while outside touches are allowed
        // to close the menu.
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setOutsideTouchable(true);
    }
}
