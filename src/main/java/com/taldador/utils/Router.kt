/*
 * Wraps a FragmentManager, taken from a fragment or an activity, to add or replace a fragment in a
 * container with an open transition, unless that tag is already present.
 */
package com.taldador.utils

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction

class Router {
    private val fragmentManager: FragmentManager

    constructor(fragment: Fragment) {
        // Throws at construction if the fragment has no fragment manager yet.
        fragmentManager = fragment.fragmentManager!!
    }

    constructor(activity: AppCompatActivity) {
        fragmentManager = activity.supportFragmentManager
    }

    fun startFragment(container: Int, fragment: Fragment, tag: String) {
        // A repeat call with the same tag does nothing, and add stacks over the container's
        // current fragments.
        if (fragmentManager.findFragmentByTag(tag) == null) {
            fragmentManager.beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .add(container, fragment, tag)
                .commit()
        }
    }

    fun showFragment(container: Int, fragment: Fragment, tag: String) {
        // Unlike startFragment, replace first removes fragments already in the container.
        if (fragmentManager.findFragmentByTag(tag) == null) {
            fragmentManager.beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .replace(container, fragment, tag)
                .commit()
        }
    }
}
