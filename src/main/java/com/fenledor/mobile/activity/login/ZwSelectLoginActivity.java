/*
 * Hosts the consent screens as fragments in one container. onCreate registers the
 * service-and-privacy fragment and shows it, and later screens are registered with addFragment and
 * then brought forward with hideOthersFragment. Only fragments in the list get shown or hidden, so
 * each one must go through addFragment before the call that displays it.
 */
package com.fenledor.mobile.activity.login;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.fenledor.mobile.activity.privacy.ZwServicePrivacyFragment;
import com.fenledor.mobile.utils.ZwUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 协议页面：先显示ZwServicePrivacyFragment，拒绝后由它切换到ZwNoServicePrivacyFragment
 */
public class ZwSelectLoginActivity extends FragmentActivity {
    /**
     * Every fragment this screen has registered, in order; hideOthersFragment shows the requested
     * entry and hides all the others.
     */
    private List<Fragment> fragments = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ZwUtils.addRInfo("layout", "fenledor_activity_select_login"));
        ZwServicePrivacyFragment servicePrivacyFragment = new ZwServicePrivacyFragment();
        addFragment(servicePrivacyFragment);
        hideOthersFragment(servicePrivacyFragment, true);
    }

    public void addFragment(Fragment fragment) {
        fragments.add(fragment);
    }

    /**
     * 显示showFragment并隐藏其他fragment，add为true时先把它加入容器
     */
    public void hideOthersFragment(Fragment showFragment, boolean add) {
        // Adding the fragment and switching visibility share one transaction, so the new screen
        // and the hiding of the old one take effect together.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (add) {
            // Pass add=false for a fragment already in the container, because adding the same
            // fragment twice makes the fragment manager throw.
            transaction.add(ZwUtils.addRInfo("id", "fenledor_fl_container"), showFragment);
        }
        for (Fragment fragment : fragments) {
            if (fragment == showFragment) {
                transaction.show(fragment);
            } else {
                transaction.hide(fragment);
            }
        }
        // commit only schedules the transaction on the main thread; views change after the looper
        // runs it, which is why the tests idle the looper before reading the screen.
        transaction.commit();
    }
}
