/*
 * Routes taps in the left menu to the LeftMenuFragment that owns it. Navigation rows go to the
 * fragment's navigator, section headers toggle their expandable sections, and logout goes to
 * UserAccountManager. It also raises the fragment's package-private tap counters, which drive the
 * hidden debug gestures in handleDebugTaps.
 */
package com.dorsavia.passenger.fragment;

import android.view.View;

import com.cabmeapp.android.passenger.R;
import com.dorsavia.passenger.MainActivity;
import com.dorsavia.passenger.manager.UserAccountManager;

import utilslib.Log2;

class LeftMenuClickListener implements View.OnClickListener {

    final LeftMenuFragment menu;

    LeftMenuClickListener(LeftMenuFragment menu) {
        this.menu = menu;
    }

    public void onClick(View v) {
        int id = v.getId();

        // The promo image and the version text are left out of the flash, so the hidden tap
        // counting gives no visible feedback.
        if (id != R.id.image_login_promo && id != R.id.text_left_menu_about_version)
            menu.flashView(id);

        switch (id) {
            case R.id.image_login_promo:
                // Only counts. The count is acted on in handleDebugTaps, which runs when the
                // version text is tapped.
                menu.promoTaps++;
                break;

            case R.id.container_left_menu_home:
                menu.navigator.handleAction(MainActivity.ACTION.SHOW_MAIN_VIEW, null);
                break;

            case R.id.container_left_menu_user_profile_header:
                menu.navigator.handleAction(MainActivity.ACTION.SHOW_USER_PROFILE, null);
                break;

            case R.id.container_left_menu_payment:
                menu.navigator.handleAction(MainActivity.ACTION.SHOW_PAYMENT, null);
                break;

            case R.id.container_left_menu_contact_header:
                menu.toggleContactSection();
                break;

            case R.id.container_left_menu_about_header:
                menu.toggleAboutSection();
                break;

            case R.id.text_left_menu_about_version:
                menu.versionTaps++;
                menu.handleDebugTaps();
                break;

            case R.id.container_left_menu_logout:
                // Logout is called directly rather than through the navigator.
                UserAccountManager.getInstance(menu.getActivity()).logout(false);
                break;

            default:
                Log2.error("unhandled click");
        }

    }
}
