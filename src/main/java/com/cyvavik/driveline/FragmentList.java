/*
 * Wraps a growable list of fragments. getFragments returns the live list, so changes made through
 * it show here, and addFragment reports false only if the add throws.
 */
package com.cyvavik.driveline;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class FragmentList {
    private List<Fragment> fragments;

    public FragmentList(){
        fragments = new ArrayList<Fragment>();
    }

    public List<Fragment> getFragments(){
        return fragments;
    }

    public boolean addFragment(Fragment fragment){
        try {
            fragments.add(fragment);
        } catch(Exception e) {
            return false;
        }
        return true;
    }
}
