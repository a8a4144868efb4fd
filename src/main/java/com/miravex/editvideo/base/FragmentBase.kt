/*
 * Empty common parent for the app's fragments, adding no behaviour.
 */
package com.miravex.editvideo.base

import androidx.fragment.app.Fragment

abstract class FragmentBase : Fragment()
