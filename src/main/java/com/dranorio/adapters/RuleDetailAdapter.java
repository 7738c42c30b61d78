package com.dranorio.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;

/** The pages of the rule detail screen, each with its tab title. */
public class RuleDetailAdapter extends FragmentPagerAdapter {

    private final ArrayList<Fragment> moFragments = new ArrayList<>();
    private final ArrayList<String> moTitles = new ArrayList<>();

    public RuleDetailAdapter(FragmentManager fm) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    public void addFragments(Fragment fragment, String title) {
        moFragments.add(fragment);
        moTitles.add(title);
    }

    @Override
    public Fragment getItem(int position) {
        return moFragments.get(position);
    }

    @Override
    public int getCount() {
        return moFragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return moTitles.get(position);
    }
}
